/*
 * Draws a full-view scan overlay and turns ML Kit barcode results into success callbacks. The box
 * is centered in the view; its half-height comes from defaultParams.scanBoxHeight and its
 * half-width from the screen width in dp, and onDraw and getScanPoint derive the same bounds from
 * these. The first draw starts an endless ValueAnimator whose updates move the scan line and
 * invalidate the view. addRect and closeOverly stop that animator and blank the overlay.
 * getBarcodesInfo reports a result and, outside continuous mode, finishes the activity passed to
 * addRect.
 */
package uts.sdk.modules.zgScanCode

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.common.Barcode

import io.dcloud.uni_modules.zg_scan_code.R
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout

open class BoxView(
  context: Context, attrs: AttributeSet?
) : View(context, attrs) {

  private val ctx = context;

  // 初始化画笔
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  // 判断是否显示矩形框
  private var showLine = true

  private val floatYFraction: Number = 3

  private val cRadius = 50f// 外层圆半径
  private val cNRadius = 40f// 内层圆半径

  private val circleInfo = Map<Number, CicleType>() //正方形四个角的圆信息

  /**
   * Half the box height in pixels. init replaces this default with scanBoxHeight / 2, so a
   * scanBoxHeight of 400 gives a box from height/2 − 200 to height/2 + 200.
   */
  private var offsetY: Number = 270;

  /**
   * Half the box width, used as pixels even though init fills it with the screen width in dp. On a
   * 1080 px screen at density 3 it becomes 360, so the box spans 180 to 900 on a 1080-wide view.
   */
  private var offsetX: Number = 411;

  private var cornerLineLen = 60f;


  /**
   * Id of the pending timer that finishes the host after a non-continuous result. getBarcodesInfo
   * clears it before scheduling a new timer.
   */
  open var scanboxContinuousTime: Number = 0;

  /**
   * Created lazily by getAnimator and never reset to null, so onDraw uses the null state to start
   * the sweep at most once.
   */
  private var animator: ValueAnimator? = null

  private var bitmap: Bitmap? = null

  private var resultRect: UTSArray<RectF>? = null

  private var barCodes: List<Barcode>? = null

  /**
   * Set by addRect and finished by the delayed timer in getBarcodesInfo. closeOverly clears it, so
   * a pending timer then finishes nothing.
   */
  private var host: Activity? = null;

  /**
   * Box edges captured on the first draw. topPoint and bottomPoint set the animator's range.
   */
  private var topPoint: Float = 0.0f

  private var rightPoint: Float = 0.0f

  private var leftPoint: Float = 0.0f

  private var bottomPoint: Float = 0.0f

  /**
   * Current scan-line offset below top + 10, written by the animator's update listener.
   */
  private var moveY = 0.0f

  private fun getScreenWidth(): Int {
    val windowManager = getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(displayMetrics)
    return displayMetrics.widthPixels
  }

  /**
   * Truncates toward zero, so 1080 px at density 2.75 gives 392 rather than 393.
   */
  private fun pxToDp(px: Int): Int {
    val density = resources.displayMetrics.density
    return (px / density).toInt()
  }

  private fun dpToPx(dp: Int): Int {
    val density = resources.displayMetrics.density
    return (dp * density + 0.5).toInt()
  }

  init {
    val screenWidth = getScreenWidth()

    // The !! throws if scanBoxHeight is null, so defaultParams must be filled before this view is
    // constructed.
    offsetY = (defaultParams.scanBoxHeight!! / 2)

    // Boxes 200 px tall or less get 30 px corner arms instead of 60. At a height of 120, two 60 px
    // arms from top and bottom would meet in the middle.
    if (offsetY <= 100) {
      cornerLineLen = 30f;
    }
    // A width of 0 or less keeps the 411 default half-width.
    if (screenWidth > 0) {
      offsetX = pxToDp(screenWidth);
    }

  }

  override fun onDraw(canvas: Canvas) {

    super.onDraw(canvas)

    // Once addRect or closeOverly clears showLine, every later draw stops here and the view draws
    // nothing of its own.
    if (!showLine) {
      return
    }


    // 绘制镂空背景
    paint.color = Color.parseColor("#40000000");

    // Same formulas as getScanPoint. With height 1600 and offsetY 200, the box runs from 600 to
    // 1000.
    val top = height / 2 - offsetY

    val bottom = height / 2 + offsetY;

    val left = width / 2 - offsetX

    val right = width / 2 + offsetX;

    // The first draw captures the edges and starts the animator. getAnimator stores it in the
    // field, so later draws skip this block even though the local below shadows that field.
    if (animator == null) {
      // 开启 滚动区域数值
      topPoint = top.toFloat()
      rightPoint = (right - left - 10).toFloat()
      bottomPoint = bottom.toFloat()
      leftPoint = left.toFloat()

      val animator = getAnimator()

      animator.start()
    }


    // 绘制矩形框
    canvas.drawColor(Color.TRANSPARENT) // 设置画布透明


    // 绘制四个镂空的边框
    canvas.drawRect(0f, 0f, width.toFloat(), top.toFloat(), paint)// 上部分镂空
    canvas.drawRect(0f, bottom.toFloat(), width.toFloat(), height.toFloat(), paint)// 底部分镂空
    // The top and bottom bands span the full width, while the side bands fill only between top and
    // bottom, so no area is dimmed twice.
    canvas.drawRect(0f, top.toFloat(), left.toFloat(), bottom.toFloat(), paint)// 左边镂空
    canvas.drawRect(right.toFloat(), top.toFloat(), width.toFloat(), bottom.toFloat(), paint)// 右边镂空


    // 绘制四个角的线条
    paint.color = ContextCompat.getColor(ctx, R.color.colorAccent)

    paint.style = Paint.Style.STROKE

    paint.strokeWidth = 14f


    // Half of the 14 px stroke. Each horizontal arm starts 7 px outside the box edge, so it covers
    // the outer half of the vertical arm's stroke and the corner fills square.
    val offset = 7f;


    // 左上角上下两个点
    canvas.drawLine((left.toFloat() - offset), top.toFloat(), (left + cornerLineLen).toFloat(), top.toFloat(), paint);
    canvas.drawLine(left.toFloat(), top.toFloat(), left.toFloat(), (top + cornerLineLen).toFloat(), paint);

    // 右上角上下点
    canvas.drawLine((right.toFloat() + offset), top.toFloat(), (right - cornerLineLen).toFloat(), top.toFloat(), paint);
    // Right-side arms mirror the left ones: they extend outward by adding offset and inward by
    // subtracting cornerLineLen.
    canvas.drawLine(right.toFloat(), top.toFloat(), right.toFloat(), (top + cornerLineLen).toFloat(), paint);

    // 左下角上下两个点
    canvas.drawLine((left.toFloat() - offset), bottom.toFloat(), (left + cornerLineLen).toFloat(), bottom.toFloat(), paint);
    canvas.drawLine(left.toFloat(), bottom.toFloat(), left.toFloat(), (bottom - cornerLineLen).toFloat(), paint);

    // 右下角上下点
    canvas.drawLine((right.toFloat() + offset), bottom.toFloat(), (right - cornerLineLen).toFloat(), bottom.toFloat(), paint);
    canvas.drawLine(right.toFloat(), bottom.toFloat(), right.toFloat(), (bottom - cornerLineLen).toFloat(), paint);

    //添加扫描线
    // 绘制移动线

    // 扫描线从顶部下移10开始
    val moveLineTop = top + moveY + 10

    // The green band covers 20% to 80% of the line and fades to transparent at both ends.
    val colors = intArrayOf(
      Color.TRANSPARENT,          // 开始位置为透明
      Color.GREEN, // 0.2 位置为绿色
      Color.GREEN, // 0.8 位置为绿色
      Color.TRANSPARENT          // 结束位置为透明
    )

    val positions = floatArrayOf(
      0f,        // 开始位置
      0.2f,       // 0.2 位置
      0.8f,       // 0.8 位置
      1f          // 结束位置
    )

    // The gradient spans the same x range as the line, left + 70 to right − 70, at the current
    // scan-line y. It is rebuilt every frame because that y moves.
    val shader = LinearGradient(
      (left + 70).toFloat(), moveLineTop.toFloat(),
      (right - 70).toFloat(), moveLineTop.toFloat(),
      colors, positions, Shader.TileMode.CLAMP
    )

    // 定义各层扫描线的宽度、模糊和透明度

    val attr = _uA(
      Paints(
        30f, 20f, 80
      ),
      Paints(
        18f, 10f, 120
      ),
      Paints(
        8f, 3f, 255
      )
    );

    // Three passes layer the same gradient: a wide, faint, heavily blurred stroke, then a medium
    // one, then a thin opaque stroke on top, which together give a glowing line.
    for (paintAttr: Paints in attr) {

      // A fresh Paint for each pass keeps blur and alpha off the shared paint used for the box and
      // the title.
      val p = Paint(Paint.ANTI_ALIAS_FLAG)

      p.shader = shader

      p.strokeWidth = paintAttr.width

      p.alpha = paintAttr.alpha as Int

      if (paintAttr.blur > 0) {
        p.maskFilter = BlurMaskFilter(paintAttr.blur, BlurMaskFilter.Blur.NORMAL)
      }

      canvas.drawLine(
        (left + 70).toFloat(),
        moveLineTop.toFloat(),
        (right - 70).toFloat(),
        moveLineTop.toFloat(),
        p
      )
    }

    // 清除效果
    paint.maskFilter = null


    //渲染文本
    paint.color = Color.parseColor(defaultParams.scanBoxTitleColor)
    // The title size is scanBoxTitleSize scaled by density and rounded, so 16 at density 3 becomes
    // 48.
    paint.textSize = htmlPxToAndroidPx(defaultParams.scanBoxTitleSize!!.toInt()).toFloat()
    paint.strokeWidth = 1f
    // Restoring FILL also matters for the next frame, whose dim bands reuse this paint without
    // setting a style.
    paint.style = Paint.Style.FILL
    paint.textAlign = Paint.Align.CENTER

    // Centered horizontally, with its baseline 80 px above the box top.
    canvas.drawText(defaultParams.scanBoxTitle!!, (width / 2).toFloat(), top.toFloat() - 80, paint)

  }

  private fun getAnimator(): ValueAnimator {
    if (animator == null) {
      // The range is the box height minus 10. For a 400 px box the offset runs 0 to 390, so with
      // the +10 in onDraw the line sweeps from top + 10 to the bottom edge and back, taking 2 s
      // each way.
      animator = ValueAnimator.ofFloat(0f, bottomPoint - topPoint - 10).apply {
        duration = 2000 // 设置动画执行时间为 2 秒
        repeatCount = ValueAnimator.INFINITE // 设置无限循环
        repeatMode = ValueAnimator.REVERSE
        addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
          override fun onAnimationUpdate(animation: ValueAnimator) {
            // Each update moves the line and requests a redraw, which is what keeps onDraw running
            // while scanning.
            moveY = animation.animatedValue as Float
            // 当 moveY 的值发生变化时，更新绘制内容
            invalidate()
          }
        })
      }
    }

    return this.animator!!
  }

  private fun htmlPxToAndroidPx(htmlPx: Int): Int {
    // Uses the application context's density, not this view's resources.
    val density = (UTSAndroid.getAppContext() as Context).resources.displayMetrics.density
    return (htmlPx * density + 0.5).toInt() // 转换公式
  }

  open fun addRect(
    rect: UTSArray<RectF>,
    barCodesList: List<Barcode>,
    activity: Activity,
  ) {
    this.host = activity
    this.resultRect = rect
    this.barCodes = barCodesList
    // Stopping the animator and clearing showLine makes the next draw blank. The rectangles and
    // barcodes are only stored here.
    getAnimator().cancel()
    showLine = false
    invalidate()
  }


  /**
   * Builds a CallbackValType from the barcode's value type and passes it to defaultParams.success.
   * Calendar, contact, SMS and driver-licence codes only show a toast, and other unlisted types
   * report nothing, yet the delayed finish below still runs for them.
   */
  open fun getBarcodesInfo(currentBarcodes: Barcode, continuous: Boolean) {

    val valueType = currentBarcodes.valueType;

    var result: CallbackValType;

    var option: OptionType;

    var barcodeTypeVal = "2";


    // barcodeTypeVal is "1" for formats in qrCodeFormat and "2" otherwise. TYPE_UNKNOWN always
    // reports "0".
    if (qrCodeFormat.includes(currentBarcodes.format)) {
      barcodeTypeVal = "1";
    }


    when (valueType) {
      Barcode.TYPE_UNKNOWN -> {
        // 未知类型的 dataCode 固定为 "0"
        option = OptionType(currentBarcodes.rawValue)

        result = CallbackValType(type = "UNKNOWN", option = option, scanCodeType = "0")

        defaultParams.success(result)
      }

      Barcode.TYPE_WIFI -> {
        var rawValue = currentBarcodes.rawValue;

        // Both stay null when the barcode carries no Wi-Fi payload.
        var ssid = currentBarcodes.wifi?.ssid
        var password = currentBarcodes.wifi?.password



        option = OptionType(
          rawValue,
          ssid = ssid,
          password = password
        )

        result = CallbackValType(type = "wifi", option = option,scanCodeType = barcodeTypeVal)

        defaultParams.success(result)

      }

      Barcode.TYPE_TEXT -> {
        var rawValue = currentBarcodes.rawValue

        var displayValue = currentBarcodes.displayValue;

        // The value always ends up equal to displayValue: a null, empty or differing rawValue is
        // replaced, and a matching one already equals it. Raw null with display "x" gives "x".
        if (rawValue == null || rawValue == "" || (rawValue != displayValue)) {
          rawValue = displayValue;
        }

        // If both values are null, the result is an empty string rather than null.
        rawValue = rawValue ?: ""

        option = OptionType(rawValue)

        result = CallbackValType(type = "text", option = option,scanCodeType = barcodeTypeVal)

        defaultParams.success(result)
      }

      Barcode.TYPE_PRODUCT -> {
        val displayValue = currentBarcodes.displayValue;

        // The display value is reported both as the main value and as proNumber.
        option = OptionType(displayValue, proNumber = displayValue)

        result = CallbackValType(type = "product", option = option,scanCodeType = barcodeTypeVal)


        defaultParams.success(result)


      }

      Barcode.TYPE_ISBN -> {

        option = OptionType(currentBarcodes.rawValue)

        result = CallbackValType(type = "ISBN", option = option,scanCodeType = barcodeTypeVal)


        defaultParams.success(result)

      }

      Barcode.TYPE_URL -> {
        // 此二维码/条形码包含规范化网址。
        // 包含网址
        val url = currentBarcodes.url?.url

        option = OptionType(currentBarcodes.rawValue, url = url)

        result = CallbackValType(type = "url", option = option,scanCodeType = barcodeTypeVal)

        defaultParams.success(result)

      }

      Barcode.TYPE_CALENDAR_EVENT -> {
        Toast.makeText(UTSAndroid.getAppContext() as Context, "日历事件", Toast.LENGTH_LONG).show()
      }

      Barcode.TYPE_EMAIL -> {
        val address = currentBarcodes.email?.address


        // The address serves as both the main value and emailAddress, the same pattern phone
        // follows below.
        option = OptionType(address, emailAddress = address)

        result = CallbackValType(type = "email", option = option,scanCodeType = barcodeTypeVal)

        defaultParams.success(result)
      }

      Barcode.TYPE_CONTACT_INFO -> {

        val addresses = currentBarcodes.contactInfo?.addresses
        val emails = currentBarcodes.contactInfo?.emails
        val name = currentBarcodes.contactInfo?.name?.formattedName

        val organization = currentBarcodes.contactInfo?.organization

        Toast.makeText(
          UTSAndroid.getAppContext() as Context,
          "名片信息===${addresses}--${emails}--${name}--${organization}",
          Toast.LENGTH_LONG
        ).show()

      }

      Barcode.TYPE_PHONE -> {

        val number = currentBarcodes.phone?.number

        option = OptionType(number, phone = number)

        result = CallbackValType(type = "phone", option = option,scanCodeType = barcodeTypeVal)


        defaultParams.success(result)

      }
      Barcode.TYPE_SMS -> {
        Toast.makeText(UTSAndroid.getAppContext() as Context, "短信信息", Toast.LENGTH_LONG).show()
      }

      Barcode.TYPE_DRIVER_LICENSE -> {
        // 此条码包含驾驶照信息
        Toast.makeText(UTSAndroid.getAppContext() as Context, "驾照信息", Toast.LENGTH_LONG).show()
      }

      else -> {
      }
    }

    // Outside continuous mode, the host is finished 300 ms after the result. Clearing the previous
    // id first means rapid repeat results leave only one pending finish.
    if (!continuous) {

      clearTimeout(scanboxContinuousTime)
      scanboxContinuousTime = setTimeout({
        // host is read when the timer fires, so a closeOverly call within those 300 ms prevents
        // the finish.
        this.host?.let { h ->
          h.finish()
        }
      }, 300)


    }

  }

  /**
   * Blanks the overlay like addRect, but also drops the host.
   */
  open fun closeOverly() {
    getAnimator().cancel()
    showLine = false
    this.host = null

    invalidate()
  }

  /**
   * Recomputes the box from the current view size, so it follows layout changes. Before layout,
   * width and height are 0 and top comes out as −offsetY.
   */
  open fun getScanPoint(): BoxViewPoiType {
    val width = getWidth()
    val height = getHeight()

    val top = height / 2 - offsetY
    val bottom = height / 2 + offsetY;
    val left = width / 2 - offsetX
    val right = width / 2 + offsetX

    return BoxViewPoiType(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
  }

}
