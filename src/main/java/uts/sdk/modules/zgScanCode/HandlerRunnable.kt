/*
 * Adapts a no-argument lambda to Runnable; run() invokes the stored callback.
 */
package uts.sdk.modules.zgScanCode

open class HandlerRunnable (callback: (() -> Unit)) : Runnable {

  private var cb: (() -> Unit)? = callback

  override fun run() {
    this.cb?.invoke()
  }
}
