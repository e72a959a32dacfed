/*
 * Drives the scanner off-device as a Robolectric test. The host builds under a 360dp by 640dp
 * xxhdpi configuration with native graphics, so the final draw produces real pixels. Three system
 * properties steer the run: scan.params gives the JSON that the host passes on, scan.seconds
 * bounds the wait, and scan.screenshot names the output file.
 */
package example

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.zgScanCode.MyMlkitScanActivity

/**
 * Runs the host page as Android would: grants CAMERA, starts the host, opens the scan screen that
 * the host started, runs the main looper until a callback has come and the screen has closed (or
 * for scan.seconds), and saves a picture of the scan screen to scan.screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class ScanExample {
    @Test
    fun run() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val params = System.getProperty("scan.params", "{}")
        val host = Robolectric.buildActivity(ScanHostActivity::class.java,
            Intent().putExtra(ScanHostActivity.PARAMS, params)).setup().get()
        // If the host started no activity, the run prints a note and ends without a picture.
        // Otherwise the intent the host asked for is built into a real scan screen.
        val started = shadowOf(host).nextStartedActivity ?: return println("no scan screen was started")
        val scan = Robolectric.buildActivity(MyMlkitScanActivity::class.java, started).setup().get()
        // Each tick idles 50 ms of looper time, so 20 ticks make one second; the default of 30
        // gives 600 ticks.
        val ticks = System.getProperty("scan.seconds", "30").toLong() * 20
        for (tick in 0 until ticks) {
            // Both conditions must hold, because a callback can arrive while the screen is still
            // open.
            if (ScanHostActivity.callbacks.isNotEmpty() && scan.isFinishing) break
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        val screen = scan.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        val file = File(System.getProperty("scan.screenshot", "target/scan-screen.png"))
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("scan screen saved to $file; closed: ${scan.isFinishing}")
    }
}
