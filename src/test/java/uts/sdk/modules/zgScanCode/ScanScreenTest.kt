/*
 * Robolectric tests that drive the scan screen end to end. Each test calls ScanSupport.open with
 * JSON params and a generated scene picture, advances the main looper with run until a callback or
 * state appears, and then checks the recorded callbacks, the screen's views, or shadows for
 * toasts, vibration, media and started intents. The camera feeds the scene to the detector on
 * every frame, so results depend on where codes sit in the 600 x 800 picture. Callbacks and the
 * camera.image property are reset by each open, so every check sees only what happened since the
 * last open.
 */
package uts.sdk.modules.zgScanCode

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import example.ScanHostActivity
import java.io.File
import org.json.JSONObject
import io.dcloud.uni_modules.zg_scan_code.R
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.zgScanCode.ScanSupport.Code
import uts.sdk.modules.zgScanCode.ScanSupport.count
import uts.sdk.modules.zgScanCode.ScanSupport.open
import uts.sdk.modules.zgScanCode.ScanSupport.picture
import uts.sdk.modules.zgScanCode.ScanSupport.results
import uts.sdk.modules.zgScanCode.ScanSupport.run

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class ScanScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val hello = Code("hello", 180, 280)

    /**
     * Reads option.textVal from a success result; a missing key throws JSONException.
     */
    private fun text(result: JSONObject) = result.getJSONObject("option").getString("textVal")
    /**
     * The two not-null assertions throw NullPointerException if the camera has not been bound or
     * has no zoom state yet.
     */
    private fun zoom(scan: MyMlkitScanActivity) = scan.mCameraInfo!!.cameraInfo.zoomState.value!!.zoomRatio

    /**
     * The view must already be laid out, because a zero width or height makes createBitmap throw
     * IllegalArgumentException.
     */
    private fun snapshot(view: View) =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /**
     * Counts pixels that are not 0, meaning anything other than fully transparent black, so an
     * untouched overlay counts 0.
     */
    private fun painted(bitmap: Bitmap) = IntArray(bitmap.width * bitmap.height)
        .also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }.count { it != 0 }

    /**
     * Builds an event with time 0 and meta state 0 and dispatches it straight to the view,
     * bypassing the window.
     */
    private fun tap(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun opensTheScreenWithEachLayout() {
        // BASE sets styleFollowIos to true, so this opening gets the overlay layout.
        val ios = open("""{"markeTitle":"QR","photoText":"album"}""")!!
        run(200)
        assertNotNull(ios.findViewById<ScanOverlay>(R.id.overlay))
        assertEquals("QR", ios.findViewById<TextView>(R.id.footer_recognition).text.toString())
        // With lightOnText empty from BASE, the label keeps the layout's own text.
        assertEquals("轻触点亮", ios.findViewById<TextView>(R.id.text_flashlight).text.toString())
        assertEquals("album", ios.findViewById<TextView>(R.id.text_asml).text.toString())

        // scanBox together with styleFollowIos false swaps the overlay for the BoxView layout.
        val box = open("""{"styleFollowIos":false,"scanBox":true,"markeTitle":"Box"}""")!!
        assertNotNull(box.findViewById<BoxView>(R.id.scan_box_wrap))
        assertNull(box.findViewById<View>(R.id.overlay))
        assertEquals("Box", box.findViewById<TextView>(R.id.footer_recognition).text.toString())

        val plain = open("""{"styleFollowIos":false,"markeTitle":"Plain",
            "showLamplight":false,"showPhotoAlbum":false}""")!!
        run(200)
        assertNotNull(plain.findViewById<ScanOverlay>(R.id.overlay))
        assertEquals("Plain", plain.findViewById<TextView>(R.id.footer_recognition).text.toString())
        // The non-iOS layout carries a different built-in light label.
        assertEquals("轻触打开", plain.findViewById<TextView>(R.id.text_flashlight).text.toString())
        // Hiding is checked on the parent container of each control, not on the icon itself.
        assertEquals(View.GONE, (plain.findViewById<View>(R.id.flashlight).parent as View).visibility)
        assertEquals(View.GONE, (plain.findViewById<View>(R.id.footer_asml).parent as View).visibility)
        // the camera is bound and its preview shows the scene (a grey frame without a picture)
        val preview = snapshot(plain.mPreviewView!!)
        // With no camera.image set, the camera shows a plain grey frame, so the centre pixel
        // proves that frames reach the preview.
        assertEquals(Color.GRAY, preview.getPixel(preview.width / 2, preview.height / 2))
    }

    @Test
    fun refusesWithoutTheScanScreenDeclared() {
        // With the scan activity gone from the package manager, no scan screen can start, so open
        // returns null.
        shadowOf(app.packageManager).removeActivity(ComponentName(app, MyMlkitScanActivity::class.java))
        assertNull(open())
        assertEquals("请打自定义基座后再运行", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun permissionRefusedAsksAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // With grant false, CAMERA stays denied and open returns null without looking for a
        // screen, leaving the host's permission request pending.
        assertNull(open(grant = false))
        // A rationale of true marks a refusal after which the user may still be asked again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        ScanSupport.answerPermission(PackageManager.PERMISSION_DENIED)
        assertNull(ScanSupport.started())
        // asked again: a second request is pending
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // This answers the second request, which the earlier denial caused to be posted.
        ScanSupport.answerPermission(PackageManager.PERMISSION_GRANTED)
        assertNotNull(ScanSupport.started())
        // refused with "don't ask again": not asked again, the error callback is told
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        open(grant = false)
        // A rationale of false after a denial is how Android signals "don't ask again".
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        ScanSupport.answerPermission(PackageManager.PERMISSION_DENIED)
        // If no new permission request is pending, nextStartedActivityForResult is null and the
        // safe calls yield null, which passes this check.
        assertNotEquals("android.content.pm.action.REQUEST_PERMISSIONS",
            shadowOf(ScanSupport.host).nextStartedActivityForResult?.intent?.action)
        // single() also proves that the error callback fired exactly once.
        assertEquals("未获得相机权限", results("error").single().getString("msg"))
    }

    @Test
    fun nullParamKeepsItsDefault() {
        open("""{"showToastText":"first"}""")
        // BASE has no showToastText, so the first opening's value survives in the shared
        // defaultParams, and a JSON null leaves it in place.
        open("""{"showToastText":null}""")
        assertEquals("first", defaultParams.showToastText)
    }

    @Test
    fun readsOneCodeWithSoundAndVibrationThenCloses() {
        // Gives the shadow player a 100 ms clip with no preparation delay for the scan sound's
        // resource URI, so the player can be set up with that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.scan_audio}"),
            ShadowMediaPlayer.MediaInfo(100, 0))
        val scan = open(scene = picture(hello))!!
        // frames on which the detector fails are let go, so the next frames still come
        val detector = MyMlkitScanActivity::class.java.getDeclaredField("detector").apply { isAccessible = true }
        val working = detector.get(scan)
        // A closed client makes every frame's detection fail; 1000 ms is 20 looper ticks of
        // failing frames.
        detector.set(scan, BarcodeScanning.getClient(BarcodeScannerOptions.Builder().build()).apply { close() })
        run(1000)
        // Restoring the working detector shows that frames keep coming after failures.
        detector.set(scan, working)
        assertTrue(run(10000) { count("success") > 0 })
        val result = results("success").single()
        assertEquals("text", result.getString("type"))
        assertEquals("hello", text(result))
        // A QR text code gives scanCodeType 1, whereas other tests expect 2 for barcodes and 0 for
        // unknown values.
        assertEquals("1", result.getString("scanCodeType"))
        assertTrue(scan.isFinishing)
        assertEquals(200L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        val player = MyMlkitScanActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(scan)
        // Either state is accepted, because the 100 ms clip may already have finished during the
        // looper ticks.
        assertTrue(shadowOf(player as MediaPlayer).state in
            setOf(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED))
    }

    @Test
    fun eachValueTypeIsReportedWithItsFields() {
        // Continuous mode with a 100 ms delay keeps one screen open while the loop swaps scenes
        // under it.
        open("""{"continuous":true,"continuousDelay":100}""", picture(hello))!!
        // Each expected string is a type followed by field=value pairs separated by spaces, so no
        // value may contain a space. For example, "wifi ssid=home password=secret" means type wifi
        // with ssid home and password secret.
        val reported = listOf(
            Code("https://example.com/a", 180, 280) to "url url=https://example.com/a textVal=https://example.com/a",
            Code("WIFI:S:home;T:WPA;P:secret;;", 180, 280) to "wifi ssid=home password=secret",
            Code("mailto:a@example.com", 180, 280) to "email emailAddress=a@example.com",
            Code("tel:+4912345", 180, 280) to "phone phone=+4912345",
            Code("4006381333931", 120, 300, 360, BarcodeFormat.EAN_13) to "product proNumber=4006381333931",
            Code("9780306406157", 120, 300, 360, BarcodeFormat.EAN_13) to "ISBN textVal=9780306406157")
        for ((code, expected) in reported) {
            // The camera rereads this property on every frame, so the new scene shows without
            // reopening.
            System.setProperty("camera.image", picture(code).path)
            val type = expected.substringBefore(' ')
            assertTrue(type, run(10000) { results("success").any { it.getString("type") == type } })
            // Continuous mode keeps reporting the same scene, so the last success of this type is
            // the one to inspect.
            val option = results("success").last { it.getString("type") == type }.getJSONObject("option")
            for (field in expected.split(' ').drop(1)) {
                assertEquals(field, field.substringAfter('='), option.getString(field.substringBefore('=')))
            }
        }
        // These contents give a toast rather than a success result, and only the start of the
        // toast is compared because its details follow.
        val toasted = listOf("MECARD:N:Doe,John;;" to "名片信息===", "smsto:123:hi" to "短信信息",
            "BEGIN:VEVENT\r\nSUMMARY:x\r\nDTSTART:20261216T100000Z\r\nEND:VEVENT" to "日历事件")
        for ((content, toast) in toasted) {
            System.setProperty("camera.image", picture(Code(content, 180, 280)).path)
            ScanHostActivity.callbacks.clear()
            assertTrue(toast, run(10000) { ShadowToast.getTextOfLatestToast()?.startsWith(toast) == true })
        }
    }

    @Test
    fun textPrefersRawOnlyWhenItEqualsDisplayAndUnknownIsScanCodeType0() {
        // No scene is set, so the grey frame finds nothing and getBarcodesInfo is fed by hand.
        val scan = open()!!
        val raw = Result("raw", null, arrayOf(), BarcodeFormat.QR_CODE)
        // The display value differs from the raw one, so the reported text must be the display
        // value.
        scan.getBarcodesInfo(object : Barcode(raw, FORMAT_QR_CODE) {
            override fun getDisplayValue() = "shown"
        })
        scan.getBarcodesInfo(object : Barcode(raw, FORMAT_QR_CODE) {
            override fun getValueType() = TYPE_UNKNOWN
        })
        // The destructuring relies on the two calls above reporting in order.
        val (text, unknown) = results("success")
        assertEquals("shown", text(text))
        assertEquals("UNKNOWN", unknown.getString("type"))
        assertEquals("raw", text(unknown))
        assertEquals("0", unknown.getString("scanCodeType"))
    }

    @Test
    fun formatsValKeepsOtherFormatsOutAndBarcodesAreScanCodeType2() {
        // The text code sits at the top and the EAN-13 code at (120, 500), 360 x 180 pixels. With
        // formatsVal "32", the single product result shows that only the EAN-13 code is reported.
        open("""{"formatsVal":"32"}""", picture(Code("hello", 180, 20), Code("4006381333931", 120, 500, 360, BarcodeFormat.EAN_13)))
        assertTrue(run(10000) { count("success") > 0 })
        val result = results("success").single()
        assertEquals("product", result.getString("type"))
        assertEquals("2", result.getString("scanCodeType"))
    }

    @Test
    fun severalCodesFreezeAndATapReportsThatCode() {
        // The code boxes span x 20 to 260 and 320 to 560 on the same rows, so both codes fall in
        // one frame.
        val scan = open("""{"moreQrCodeSelectText":"pick one"}""", picture(Code("left", 20, 280), Code("right", 320, 280)))!!
        // Two codes in one frame are recorded and frozen on ivPic instead of being reported.
        assertTrue(run(10000) { scan.recordBarCodes.size == 2 })
        assertNotNull(scan.ivPic!!.drawable)
        assertTrue(painted(snapshot(scan.overlay!!)) > 0)
        assertEquals(0, count("success"))
        val box = scan.recordBarCodes.first { it.rawValue == "right" }.boundingBox!!
        // boundingBox is in scene pixels of the 600 x 800 picture, so it is scaled to the screen.
        // If device_w were 1080, a centre near x 440 would map to about 792.
        val x = box.exactCenterX() * scan.device_w / 600
        val y = box.exactCenterY() * scan.device_h / 800
        // A down followed by an up at the same point makes a tap.
        tap(scan.ivPic!!, MotionEvent.ACTION_DOWN, x, y)
        tap(scan.ivPic!!, MotionEvent.ACTION_UP, x, y)
        assertEquals("right", text(results("success").single()))
        assertTrue(scan.isFinishing)
    }

    @Test
    fun outputAllCodeDataReportsEveryCodeAtOnce() {
        val scan = open("""{"outputAllCodeData":true}""", picture(Code("left", 20, 280), Code("right", 320, 280)))!!
        assertTrue(run(10000) { count("success") > 0 })
        // Both codes arrive in one success under optionArr; their order is not fixed, so the texts
        // are compared as a set.
        val all = results("success").single().getJSONArray("optionArr")
        assertEquals(setOf("left", "right"), (0 until all.length()).map { all.getJSONObject(it).getString("textVal") }.toSet())
        assertEquals("text", all.getJSONObject(0).getString("type"))
        assertTrue(scan.isFinishing)
    }

    @Test
    fun continuousReportsEachHitAfterTheDelayAndPausesOnRequest() {
        val scan = open("""{"continuous":true,"continuousDelay":1000,"showToast":true,"showToastText":"got it"}""", picture(hello))!!
        assertTrue(run(10000) { count("success") == 1 })
        // SystemClock here advances with the looper's idle time, not wall time, so the gap below
        // measures looper time.
        val first = SystemClock.uptimeMillis()
        assertEquals("got it", ShadowToast.getTextOfLatestToast())
        assertTrue(run(10000) { count("success") == 2 })
        // The second hit came no sooner than continuousDelay after the first.
        assertTrue(SystemClock.uptimeMillis() - first >= 1000)
        assertFalse(scan.isFinishing)
        setContinuousScanStatusByJs(true)
        // The first 3000 ms lets any frame already in flight report before the count is taken.
        run(3000)
        val paused = count("success")
        run(3000)
        // Another 3000 ms while paused must add no success.
        assertEquals(paused, count("success"))
        setContinuousScanStatusByJs(false)
        assertTrue(run(10000) { count("success") > paused })
    }

    @Test
    fun scanBoxReadsOnlyInsideTheBoxAndClosesLater() {
        val params = """{"styleFollowIos":false,"scanBox":true,"scanBoxHeight":600}"""
        // A 200 pixel code at y 20 sits above the 600 pixel high box, so 5000 ms pass with no
        // success.
        open(params, picture(Code("outside", 200, 20, 200)))!!
        assertFalse(run(5000) { count("success") > 0 })
        val scan = open(params, picture(Code("inside", 200, 300, 200)))!!
        assertTrue(run(10000) { count("success") > 0 })
        assertEquals("inside", text(results("success").single()))
        // In box mode the screen reports first and closes later; 400 ms, or 8 ticks, is enough for
        // it to close.
        assertFalse(scan.isFinishing)
        run(400)
        assertTrue(scan.isFinishing)

        val byJs = open(params)!!
        // BoxViewByJs is built directly with a null second argument, and the box is fed one
        // hand-made code.
        val box = BoxViewByJs(byJs, null)
        val code = Barcode(Result("by js", null, arrayOf(), BarcodeFormat.QR_CODE), Barcode.FORMAT_QR_CODE)
        box.addRectByJs(UTSArray(), listOf(code), byJs)
        box.getBarcodesInfoByJs(code, false)
        assertEquals("by js", text(results("success").single()))
        run(400)
        assertTrue(byJs.isFinishing)
    }

    @Test
    fun readsAPickedPictureOrToastsWhenItHoldsNone() {
        // customFailToatText becomes the toast shown when a picked file holds no code.
        val scan = open("""{"styleFollowIos":false,"customFailToatText":"nothing here"}""")!!
        val note = File.createTempFile("note", ".txt").apply { writeText("not a picture") }
        // The order matters: note and empty each expect the toast, and the reset after note makes
        // the empty picture's toast a fresh match.
        for ((name, scene) in listOf("note" to note, "empty" to picture(), "hello" to picture(hello))) {
            scan.findViewById<View>(R.id.footer_asml).performClick()
            // Tapping the album footer starts a pick for a result.
            val pick = shadowOf(scan).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            val uri = Uri.parse("content://pictures/$name")
            // Registering the stream makes the URI from the pick result open to this scene's
            // bytes.
            shadowOf(scan.contentResolver).registerInputStream(uri, scene.inputStream())
            shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
            if (name != "hello") assertTrue(run(10000) { ShadowToast.getTextOfLatestToast() == "nothing here" })
            if (name == "note") ShadowToast.reset()
        }
        assertTrue(run(10000) { count("success") > 0 })
        assertEquals("hello", text(results("success").single()))
        // As in box mode, the screen closes only some time after reporting the picture's code.
        run(600)
        assertTrue(scan.isFinishing)
    }

    @Test
    fun lightButtonSwapsIconAndLabel() {
        val scan = open("""{"lightOnText":"on","lightOffText":"off"}""")!!
        run(200)
        val light = scan.findViewById<ImageView>(R.id.flashlight)
        val label = scan.findViewById<TextView>(R.id.text_flashlight)
        assertEquals("on", label.text.toString())
        light.performClick()
        assertTrue(scan.isFlashlightOn)
        assertEquals("off", label.text.toString())
        // createdFromResId shows which drawable resource the icon was set from.
        assertEquals(R.drawable.flashlight_on, shadowOf(light.drawable).createdFromResId)
        light.performClick()
        assertFalse(scan.isFlashlightOn)
        assertEquals("on", label.text.toString())
        assertEquals(R.drawable.flashlight_off, shadowOf(light.drawable).createdFromResId)
    }

    @Test
    fun closeButtonBackKeyAndHostCloseTheScreen() {
        val button = open()!!
        button.findViewById<View>(R.id.header_back).performClick()
        assertTrue(button.isFinishing)
        // The count is 1 because open cleared the callbacks for this screen.
        assertEquals(1, count("cancel"))
        val back = open()!!
        back.onBackPressed()
        assertTrue(back.isFinishing)
        assertEquals(1, count("cancel"))
        val host = open()!!
        // closeCameraByJs finishes the open scan screen from outside, with no view interaction.
        closeCameraByJs()
        assertTrue(host.isFinishing)
    }

    @Test
    fun errorAfterTheTicksRunOutWhileAutoZoomStepsUp() {
        val scan = open("""{"autoZoom":true}""")!!
        // With only grey frames, no error arrives during the first 15 s, while autoZoom raises the
        // zoom above 1.
        assertFalse(run(15000) { count("error") > 0 })
        assertTrue(zoom(scan) > 1f)
        // The error must arrive within another 10 s, so the limit falls between 15 and 25 s of
        // looper time.
        assertTrue(run(10000) { count("error") > 0 })
        val error = results("error").single()
        assertEquals("error", error.getString("type"))
        assertEquals("未识别到二维码！", error.getString("msg"))
        assertTrue(scan.isFinishing)
    }

    @Test
    fun tapShowsTheFocusBoxAndZoomsIn() {
        val scan = open()!!
        run(200)
        // A single down event on the preview at (300, 500) steps the zoom to 1.1 at once, because
        // zoom changes take effect synchronously here.
        tap(scan.mPreviewView!!, MotionEvent.ACTION_DOWN, 300f, 500f)
        assertEquals(1.1f, zoom(scan), 0.001f)
        run(400)
        val overlay = snapshot(scan.overlay!!)
        // Column 225, rows 430 to 570 around the tap's y of 500, must hold more than 50 yellow
        // pixels of the focus box.
        assertTrue((430..570).count { overlay.getPixel(225, it) == Color.YELLOW } > 50)
    }

    @Test
    fun rereadsGbkText() {
        // GBK bytes read as ISO-8859-1 give a garbled string, which stringCharsetFormate must turn
        // back into the original text; null gives an empty string.
        assertEquals("中文", NativeCode.stringCharsetFormate(String("中文".toByteArray(charset("GBK")), Charsets.ISO_8859_1)))
        assertEquals("", NativeCode.stringCharsetFormate(null))
    }
}
