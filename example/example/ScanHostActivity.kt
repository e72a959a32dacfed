/*
 * Acts as the scanner's caller. onCreate turns the intent's JSON into InitParamsTypeJSONObject,
 * attaches three recording callbacks and calls openCameraByJs, and permission results are
 * forwarded to UTSAndroid. The recorded list lives in the companion object, so it outlives each
 * activity and is shared by every host that a test builds.
 */
package example

import android.app.Activity
import android.os.Bundle

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

import uts.sdk.modules.zgScanCode.InitParamsTypeJSONObject
import uts.sdk.modules.zgScanCode.openCameraByJs

/**
 * The host's page: it hands itself to UTSAndroid and opens the scanner with the params that its
 * intent carries as JSON. Each callback is printed and kept in callbacks as "name JSON".
 */
class ScanHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.setUniActivity(this)
        val given = JSON.parse(intent.getStringExtra(PARAMS) ?: "{}") as UTSJSONObject
        val params = InitParamsTypeJSONObject()
        // Copies every given key first; the three callbacks set below then overwrite any success,
        // error or cancel keys that the JSON held.
        UTSJSONObject.keys(given).forEach { params[it] = given[it] }
        params.success = report("success")
        params.error = report("error")
        params.cancel = report("cancel")
        openCameraByJs(params)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        UTSAndroid.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        const val PARAMS = "params"
        val callbacks = mutableListOf<String>()

        /**
         * Only the first callback argument is recorded; any further arguments are dropped.
         */
        private fun report(name: String) = UTSCallback { args ->
            val line = "$name ${JSON.stringify(args.firstOrNull())}"
            println(line)
            callbacks.add(line)
        }
    }
}
