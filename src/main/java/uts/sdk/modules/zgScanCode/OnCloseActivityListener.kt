/*
 * Callback run when the scan activity closes; CloseActivityListener gives the default behaviour.
 */
package uts.sdk.modules.zgScanCode

fun interface OnCloseActivityListener {
    fun onCloseActivity()
}
