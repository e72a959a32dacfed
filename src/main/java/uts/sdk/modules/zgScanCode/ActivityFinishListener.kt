/*
 * Click handler that, on each click, notifies the optional close listener, finishes the host
 * activity, calls defaultParams' cancel callback if present, then clears host so later clicks
 * finish nothing.
 */
package uts.sdk.modules.zgScanCode

import android.app.Activity
import android.view.View

open class ActivityFinishListener : View.OnClickListener {

  open var host: Activity? = null

  private var onCloseActivityListener: OnCloseActivityListener? = null;

  constructor(activity: Activity) {
    host = activity;
  }

  open fun setOnCloseActivity(listener: OnCloseActivityListener) {
    onCloseActivityListener = listener;
  }

  override fun onClick(v: View?) {

    onCloseActivityListener?.onCloseActivity()

    if (this.host != null) {
      this.host!!.finish();
    }

    defaultParams.let {
      it.cancel?.let { cancel ->
        cancel();
      }
    }
    this.host = null

  }

}
