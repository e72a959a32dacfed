// Stand-in for the host app's script runtime and Android bridge (io.dcloud.uts), which the host
// hands to a module it loads and no registry serves: console, timers on the main looper, promises,
// script callbacks, and UTSAndroid (host activity, main dispatcher, runtime permissions).
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun warn(vararg args: Any?) = println(args.joinToString(" "))
    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
private val timerIds = AtomicInteger()
private val timers = ConcurrentHashMap<Int, Runnable>()

fun setTimeout(callback: () -> Unit, timeout: Number): Number {
    val id = timerIds.incrementAndGet()
    timers[id] = Runnable { if (timers.remove(id) != null) callback() }
    mainHandler.postDelayed(timers[id]!!, timeout.toLong())
    return id
}

fun setInterval(callback: () -> Unit, timeout: Number): Number {
    val id = timerIds.incrementAndGet()
    timers[id] = object : Runnable {
        override fun run() {
            if (timers[id] !== this) return
            mainHandler.postDelayed(this, timeout.toLong())
            callback()
        }
    }
    mainHandler.postDelayed(timers[id]!!, timeout.toLong())
    return id
}

fun clearTimeout(id: Number?) {
    timers.remove(id?.toInt())?.let { mainHandler.removeCallbacks(it) }
}

fun clearInterval(id: Number?) = clearTimeout(id)

/** What the host hands over for a script function. */
open class UTSCallback(private val fn: (args: Array<out Any?>) -> Any?) {
    fun invoke(vararg args: Any?): Any? = fn(args)
}

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var resolved = false
    private var value: T? = null
    private val waiting = mutableListOf<(T) -> Unit>()

    init {
        // In this stub the reject given to the executor does nothing and then takes no rejection
        // handler, so a rejected promise never settles; a resolved promise also runs a later then
        // callback at once, where a script promise always defers it.
        executor({ v ->
            if (!resolved) {
                resolved = true
                value = v
                waiting.forEach { it(v) }
                waiting.clear()
            }
        }, {})
    }

    @Suppress("UNCHECKED_CAST")
    fun then(onFulfilled: (T) -> Unit) {
        if (resolved) onFulfilled(value as T) else waiting.add(onFulfilled)
    }
}

object UTSAndroid {
    private var uniActivity: Activity? = null
    private var pending: PermissionRequest? = null
    private const val PERMISSION_REQUEST_CODE = 0x5a5a

    private class PermissionRequest(
        val activity: Activity,
        val permissions: UTSArray<String>,
        val success: (allRight: Boolean, granted: UTSArray<String>) -> Unit,
        val fail: (doNotAskAgain: Boolean, denied: UTSArray<String>) -> Unit
    )

    class Dispatcher {
        fun async(action: () -> Unit) {
            mainHandler.post(action)
        }
    }

    /** The host hands in the activity of its page. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = uniActivity?.applicationContext

    /**
     * The name is ignored and every dispatcher posts to the main looper.
     */
    fun getDispatcher(name: String): Dispatcher = Dispatcher()

    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, granted: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, denied: UTSArray<String>) -> Unit
    ) {
        if (permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            success(true, permissions)
            return
        }
        pending = PermissionRequest(activity, permissions, success, fail)
        activity.requestPermissions(permissions.toTypedArray(), PERMISSION_REQUEST_CODE)
    }

    /** The host activity forwards Android's answer here; an empty answer (the request was cancelled) refuses. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val request = pending ?: return
        if (requestCode != PERMISSION_REQUEST_CODE) return
        pending = null
        val granted = request.permissions.filter { p, _ ->
            grantResults.getOrNull(permissions.indexOf(p)) == PackageManager.PERMISSION_GRANTED
        }
        val denied = request.permissions.filter { p, _ -> !granted.includes(p) }
        when {
            denied.isEmpty() -> request.success(true, granted)
            granted.isNotEmpty() -> request.success(false, granted)
            else -> request.fail(denied.any { !request.activity.shouldShowRequestPermissionRationale(it) }, denied)
        }
    }
}
