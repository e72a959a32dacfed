/*
 * Default torch handler: each call flips the activity's isFlashlightOn flag, then brings the icon,
 * the camera torch and the label in line with the new state. The label always offers the opposite
 * action, so with the torch on it shows lightOffText.
 */
package uts.sdk.modules.zgScanCode

import android.widget.ImageView
import android.widget.TextView

import io.dcloud.uni_modules.zg_scan_code.R

/**
 * 默认的开灯事件
 */
internal class FlashlightToggleListener : OnOpenLightListener {
    lateinit private var activity: MyMlkitScanActivity
    private var flashlightText: TextView? = null
    private var flashlight: ImageView? = null

    constructor(activity: MyMlkitScanActivity, flashlight: ImageView?, text: TextView?) {
        this.activity = activity
        this.flashlightText = text
        this.flashlight = flashlight
    }

    override fun OnOpenLight() {
        activity.isFlashlightOn = !activity.isFlashlightOn
        if (activity.isFlashlightOn) {
            // The icon set comes from config: flashlight_on/off when styleFollowIos or scanBox is
            // true, otherwise light_open/close.
            if ((defaultParams.styleFollowIos != null && defaultParams.styleFollowIos == true) || (defaultParams.scanBox != null && defaultParams.scanBox == true)) {
                flashlight?.setImageResource(R.drawable.flashlight_on)
            } else {
                flashlight?.setImageResource(R.drawable.light_open)
            }
            // Safe calls make this a no-op while no camera is bound, though the flag, icon and
            // label still change.
            activity.mCameraInfo?.cameraControl?.enableTorch(true)
            flashlightText?.text = activity.lightOffText
        } else {
            if ((defaultParams.styleFollowIos != null && defaultParams.styleFollowIos == true) || (defaultParams.scanBox != null && defaultParams.scanBox == true)) {
                flashlight?.setImageResource(R.drawable.flashlight_off)
            } else {
                flashlight?.setImageResource(R.drawable.light_close)
            }
            activity.mCameraInfo?.cameraControl?.enableTorch(false)
            flashlightText?.text = activity.lightOnText
        }
    }
}
