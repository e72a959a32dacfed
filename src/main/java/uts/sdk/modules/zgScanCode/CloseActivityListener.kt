/*
 * Default close handler: it stops the activity's Interval timer if one is set and hides ivPic if
 * present.
 */
package uts.sdk.modules.zgScanCode

import android.view.View

import io.dcloud.uts.clearInterval

/**
 * 默认的扫码关闭事件
 */
internal class CloseActivityListener: OnCloseActivityListener {
    lateinit private var activity: MyMlkitScanActivity

    constructor(activity: MyMlkitScanActivity) {
        this.activity = activity
    }

    override fun onCloseActivity() {
        activity.Interval?.let { clearInterval(it) }
        if ( activity.ivPic != null ) {
            activity.ivPic?.setVisibility(View.GONE)
        }
    }
}
