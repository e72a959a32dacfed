package uts.sdk.modules.zgScanCode

import io.dcloud.uts.UTSObject

/**
 * Scan result object. Every field is optional and defaults to null, so readers must null-check
 * each one. scanCodeType separates barCode from qrCode.
 */
open class OptionType : UTSObject {
    // 以下为默认属性，可以更换为你需要的字符串，用以匹配返回值
    open var textVal: String? = null; // 文本扫码扫出的内容
    open var ssid: String? = null; // WiFi的ssid
    open var password: String? = null; // WiFi密码
    open var url: String? = null; // 扫码的URL
    open var phone: String? = null; // 电话扫码的号码
    open var proNumber: String? = null; // 商品/外卖类扫码的号码
    open var emailAddress: String? = null; // 邮件的邮箱地址
    open var type: String? = null; // 扫码返回的内容如何处理
    open var scanCodeType: String? = null; // 返回的是二维码还是条形码，用barCode/qrCode区分
    constructor(textVal: String? = null, ssid: String? = null, password: String? = null, url: String? = null, phone: String? = null, proNumber: String? = null, emailAddress: String? = null, type: String? = null, scanCodeType: String? = null) {
        this.textVal = textVal
        this.ssid = ssid
        this.password = password
        this.url = url
        this.phone = phone
        this.proNumber = proNumber
        this.emailAddress = emailAddress
        this.type = type
        this.scanCodeType = scanCodeType
    }
}
