/*
 * Carries a scan result to the success callback; type and option are non-null, while optionArr and
 * scanCodeType may be null.
 */
package uts.sdk.modules.zgScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class CallbackValType (
  /**
   * 结果类型
   */
  @JsonNotNull
  var type: String,
  /**
   * 扫码结果
   */
  @JsonNotNull
  var option: OptionType,
  /**
   * 当扫码结果是多个码的时候，将其他码都放入
   */
  var optionArr: UTSArray<OptionType>? = null,

  /**
   * 码类型
   */
  var scanCodeType: String? = null
): UTSObject() {}
