/*
 * Opens MyMlkitScanActivity from the current uni activity when run; throws if none exists.
 */
package uts.sdk.modules.zgScanCode

import android.content.Intent

import io.dcloud.uts.UTSAndroid

open class IntentRunable : Runnable {
    override fun run() {
        val intent = Intent(UTSAndroid.getUniActivity(), MyMlkitScanActivity::class.java)
        UTSAndroid.getUniActivity()!!.startActivity(intent)
    }
}
