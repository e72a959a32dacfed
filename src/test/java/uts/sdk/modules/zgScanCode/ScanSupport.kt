/*
 * Test helpers for ScanScreenTest. open starts a fresh ScanHostActivity with BASE merged with the
 * test's params and passes the scene file through the camera.image property; started then turns
 * the host's start request into a running scan screen. run advances the main looper until a
 * condition holds, and results and count read the host's shared callback list. State lives in
 * statics (host, the property and the list), so each open resets them, and open must come before
 * answerPermission or started.
 */
package uts.sdk.modules.zgScanCode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import example.ScanHostActivity
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens the scanner as the host does (the example's host page), runs the main looper, and makes scenes with ZXing. */
object ScanSupport {
    /** Every param at its default, so what one test sets does not carry into the next. */
    private const val BASE = """{"showToast":false,"continuous":false,"continuousDelay":800,"autoZoom":false,
        "showPhotoAlbum":true,"showLamplight":true,"markeTitle":"","formatsVal":"0","styleFollowIos":true,
        "scanBox":false,"outputAllCodeData":false,"lightOnText":"","lightOffText":"","photoText":""}"""

    /**
     * x and y place the top-left corner in the 600 x 800 scene, and size is the width. Codes other
     * than QR are half as tall, so an EAN-13 code of size 360 is 360 x 180.
     */
    class Code(val text: String, val x: Int, val y: Int, val size: Int = 240, val format: BarcodeFormat = BarcodeFormat.QR_CODE)

    /** A 600 x 800 scene holding the codes. */
    fun picture(vararg codes: Code): File {
        val image = BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB)
        /**
         * Paints all 480,000 pixels with one background colour before any code is drawn.
         */
        for (y in 0 until 800) for (x in 0 until 600) image.setRGB(x, y, 0xE8E4D8)
        for (code in codes) {
            val height = if (code.format == BarcodeFormat.QR_CODE) code.size else code.size / 2
            val matrix = MultiFormatWriter().encode(code.text, code.format, code.size, height)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                // There is no bounds check, so a code must fit inside the scene. For example, x
                // 120 with width 360 ends at 480 within 600; going past the edge makes setRGB
                // throw.
                image.setRGB(code.x + x, code.y + y, if (matrix[x, y]) 0x101010 else 0xFFFFFF)
            }
        }
        /**
         * The camera decodes this file by path on every frame.
         */
        return File.createTempFile("scene", ".png").also { ImageIO.write(image, "png", it) }
    }

    /**
     * Holds the host from the latest open; reading it before any open throws
     * UninitializedPropertyAccessException.
     */
    lateinit var host: ScanHostActivity

    /** The host page calls openCameraByJs with params over BASE; gives the scan screen it started, if any. */
    fun open(params: String = "{}", scene: File? = null, grant: Boolean = true): MyMlkitScanActivity? {
        // An empty path makes the camera show its plain grey frame.
        System.setProperty("camera.image", scene?.path ?: "")
        // Clearing the list means results and count see only this opening's callbacks.
        ScanHostActivity.callbacks.clear()
        // The grant must come before the host's onCreate, which opens the scanner.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val json = JSONObject(BASE)
        // Given keys replace BASE's, so {"continuous":true} changes only that key. A JSON null
        // stays in as JSONObject.NULL rather than removing the key.
        JSONObject(params).let { given -> given.keys().forEach { json.put(it, given.get(it)) } }
        host = Robolectric.buildActivity(ScanHostActivity::class.java,
            Intent().putExtra(ScanHostActivity.PARAMS, json.toString())).setup().get()
        // Without a grant no screen is looked for; tests use answerPermission and then started.
        return if (grant) started() else null
    }

    /** Answers the host's pending permission request as Android does. */
    fun answerPermission(result: Int) {
        // This takes the pending request off the queue; with none pending, request is null and the
        // next line throws NullPointerException.
        val request = shadowOf(host).nextStartedActivityForResult
        // check throws IllegalStateException if the pending start is not a permission request.
        check(request.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS")
        // The reply always names CAMERA alone, with the one given result.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    /** Does what Android does with the activity that the host started. */
    fun started(): MyMlkitScanActivity? = generateSequence { shadowOf(host).nextStartedActivity }
        .firstOrNull { it.component?.className == MyMlkitScanActivity::class.java.name }
        ?.let { Robolectric.buildActivity(MyMlkitScanActivity::class.java, it).setup().get() }

    /** Runs the main looper 50 ms at a time, for ms at most, leaving the camera's and detector's threads time. */
    fun run(ms: Long, done: () -> Boolean = { false }): Boolean {
        // ms / 50 ticks truncated, so 10000 gives 200 ticks and anything under 50 gives none,
        // leaving only the final check.
        repeat((ms / 50).toInt()) {
            // Checking before each tick returns true without advancing the looper if the condition
            // already holds.
            if (done()) return true
            // The real sleep gives background threads time, and idleFor then runs every
            // main-thread task due within the next 50 ms, such as the 33 ms camera frames.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // The last check follows the final tick, so false means the condition never held within
        // ms.
        return done()
    }

    /**
     * Matching on the name plus a space keeps one name from matching a longer name that starts
     * with it. An argument that is not a JSON object makes JSONObject throw JSONException.
     */
    fun results(name: String): List<JSONObject> =
        ScanHostActivity.callbacks.filter { it.startsWith("$name ") }.map { JSONObject(it.substringAfter(' ')) }

    /**
     * Counts without parsing, so entries whose argument is not an object still count.
     */
    fun count(name: String): Int = ScanHostActivity.callbacks.count { it.startsWith("$name ") }
}
