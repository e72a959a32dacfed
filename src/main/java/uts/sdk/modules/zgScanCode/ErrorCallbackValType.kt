/*
 * Carries a result type and message to error callbacks, such as openCamera's
 * missing-camera-permission report.
 */
package uts.sdk.modules.zgScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ErrorCallbackValType (
  @JsonNotNull
  var type: String,
  @JsonNotNull
  var msg: String,
): UTSObject() {}
