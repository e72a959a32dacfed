/*
 * Click listener that forwards each click to the registered OnOpenLightListener; clicks made
 * before one is set are ignored.
 */
package uts.sdk.modules.zgScanCode

import android.app.Activity
import android.view.View

open class OpenLightListener : View.OnClickListener {
    private var onOpenLightListener: OnOpenLightListener? = null
    lateinit var host: Activity

    constructor(activity: Activity) {
        host = activity;
    }

    fun setOnOpenLightListener(listener: OnOpenLightListener) {
        onOpenLightListener = listener
    }

    override fun onClick(v: View) {
        onOpenLightListener?.OnOpenLight()
    }
}
