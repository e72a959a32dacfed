/*
 * Holds the same scan options as InitParamsType, under the same names, in a UTSJSONObject
 * subclass. Its fields are set after construction rather than passed to a constructor. Callbacks
 * are typed UTSCallback instead of Kotlin function types.
 */
package uts.sdk.modules.zgScanCode

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * All settings start as null. success and error are lateinit with no initial value, so reading
 * either before it is assigned throws UninitializedPropertyAccessException; cancel may stay null.
 * Unlike InitParamsType, nothing stops an instance being created without its two required
 * callbacks. Nothing here checks field values, so any number or text is kept as given.
 */
open class InitParamsTypeJSONObject : UTSJSONObject() {
    /**
     * 是否显示土司
     */
    var showToast: Boolean? = null
    /**
     * 土司文本
     */
    var showToastText: String? = null
    /**
     * 自定义失败提示文本
     */
    var customFailToatText: String? = null
    /**
     * 使用前置摄像头还是后置摄像头进行扫码
     */
    var cameraType: String? = null
    /**
     * 启用连续扫码功能
     */
    var continuous: Boolean? = null
    /**
     * 连续扫码间隔时间
     */
    var continuousDelay: Number? = null
    /**
     * 自动缩放至扫码区域
     */
    var autoZoom: Boolean? = null
    /**
     * 显示图册
     */
    var showPhotoAlbum: Boolean? = null
    /**
     * 显示开灯
     */
    var showLamplight: Boolean? = null
    /**
     * 标题内容
     */
    var markeTitle: String? = null
    /**
     * 开启闪光灯文字内容
     */
    var lightOnText: String? = null
    /**
     * 关闭闪光灯文字内容
     */
    var lightOffText: String? = null
    /**
     * 开启图册文字内容
     */
    var photoText: String? = null
    /**
     * 支持识别的二维码和条形码类型
     */
    var formatsVal: String? = null
    /**
     * iOS 端是否支持系统微信扫码界面 UI 样式
     */
    var styleFollowIos: Boolean? = null
    /**
     * 是否开启绘制扫码框功能
     */
    var scanBox: Boolean? = null
    /**
     * 扫码区域上方文本内容
     */
    var scanBoxTitle: String? = null
    /**
     * 扫码框标题文字颜色
     */
    var scanBoxTitleColor: String? = null
    /**
     * 扫码框标题文字大小
     */
    var scanBoxTitleSize: Number? = null
    /**
     * 扫码区域的高度
     */
    var scanBoxHeight: Number? = null
    /**
     * 扫描成功返回
     */
    lateinit var success: UTSCallback
    /**
     * 扫描失败返回
     */
    lateinit var error: UTSCallback
    /**
     * 用户主动取消扫码时的回调函数
     */
    var cancel: UTSCallback? = null
    /**
     * 设置选择多码的时候面板文字的内容
     */
    var moreQrCodeSelectText: String? = null
    /**
     * 设置选择多码的时候面板文字的颜色
     */
    var moreQrCodeSelectTextColor: String? = null
    /**
     * 设置选择多码的时候面板文字的大小
     */
    var moreQrCodeSelectTextSize: Number? = null
    /**
     * 设置进入扫码界面的时候首先使用的镜头是广角摄像头还是超广角摄像头
     */
    var firstUseUltraWideCamera: Boolean? = null
    /**
     * 是否输出所有扫码数据
     */
    var outputAllCodeData: Boolean? = null
}
