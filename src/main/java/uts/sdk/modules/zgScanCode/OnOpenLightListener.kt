/*
 * Callback for flashlight taps, implemented by FlashlightToggleListener and called from
 * OpenLightListener.
 */
package uts.sdk.modules.zgScanCode

interface OnOpenLightListener {
    fun OnOpenLight()
}
