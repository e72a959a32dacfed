/*
 * Runnable that only logs a fixed focus-complete message to the console.
 */
package uts.sdk.modules.zgScanCode

import io.dcloud.uts.console

internal class AutoFocusDoneRunnable : Runnable {
    override fun run() {
        console.log("对焦完成")
    }
}
