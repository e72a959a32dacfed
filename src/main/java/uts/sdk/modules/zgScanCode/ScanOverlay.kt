/*
 * Full-screen view drawn over the scanner that sweeps a glowing green line across a fixed frame,
 * shows a tap-to-focus box, and shows a prompt when addRect reports several codes. addRect and
 * closeOverly stop the sweep by cancelling the shared animator and clearing showLine, so onDraw no
 * longer draws the line. getBarcodesInfo turns one detected barcode into either a toast or a
 * success callback through defaultParams, tagged by its value type. It then finishes the host
 * activity unless scanning is continuous, and host is set only by addRect and cleared by
 * closeOverly.
 */
package uts.sdk.modules.zgScanCode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Toast

import com.google.mlkit.vision.barcode.common.Barcode

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console

import java.io.UnsupportedEncodingException

class ScanOverlay constructor(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var paint2: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var paint3: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Boxes passed in by addRect; onDraw only looks at their count and shows the multi-code prompt
     * when there are two or more.
     */
    private var resultRect: UTSArray<RectF>? = null
    /**
     * Null until addRect sets it and null again after closeOverly; while it is null,
     * getBarcodesInfo finishes nothing.
     */
    private var host: Activity? = null // 调用 addRect 方法的对象 用于当多个二维码时关闭时

    private var barCodes: List<Barcode>? = null


    /**
     * Starts true; addRect and closeOverly set it false and nothing here sets it back, so the
     * sweep does not restart.
     */
    private var showLine: Boolean = true

    // 浮点型的位置
    private var floatYFraction: Number = 3
    private var cRadius: Float = 50F
    private var cNRadius: Float = 40F
    private var bitmap: Bitmap? = null

    // 包含多码时 不同颜色 的 二维码位置信息

    private var circleInfo: Map<Number, CicleType> = Map()


    // 动画效果相关
    private var animator: ValueAnimator? = null
    /**
     * Offset of the scan line below the frame top, written by the animator's update listener and
     * read by onDraw.
     */
    private var moveY: Float = 0F
    /**
     * Frame bounds recorded on the first draw with the line shown; the animator's range is read
     * from them once, when getAnimator builds it.
     */
    private var bottomPoint: Float = 0F
    private var topPoint: Float = 0F


  // 聚焦动画矩形绘制画笔
  private var mFocusPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  // 是否聚焦
  private var mIsFocusing = false
  // 聚焦动画
  private var mFocusAnimator: ValueAnimator? = null
  // 聚焦矩形位置
  private var mFocusRect = Rect()
  // 聚焦矩形的大小
  private var mFocusSize = 10 * 15
  // 聚焦矩形的圆角
  private var mFocusRadius = 10f

  // 上下文
  private var ctx: Context?;

    init {
      ctx = context;
      // Yellow 3px outline for the focus box; the stroke style leaves its inside see-through so
      // the camera preview stays visible.
      this.mFocusPaint.color = Color.YELLOW
      this.mFocusPaint.style = Paint.Style.STROKE
      this.mFocusPaint.strokeWidth = 3f
      this.mFocusPaint.isAntiAlias = true
      
    }

  // 收起扫码框 并不处理二维码内容
    fun closeOverly() {
        // Stops the sweep and drops host, so a later getBarcodesInfo call closes no activity.
        this.getAnimator().cancel()
        showLine = false;
        this.host = null
        this.invalidate()
    }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    return super.onTouchEvent(event)
  }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (this.resultRect != null) {

            // Only the count matters here; the prompt is drawn in pixels converted from the
            // configured dp size.
            if (this.resultRect!!.length > 1)  { // 多于一个二维码时 在底部出现文字提示
                val textPaint = Paint()
                val moreQrCodeSelectTextColor: String =  defaultParams.moreQrCodeSelectTextColor!!
                textPaint.color = Color.parseColor(moreQrCodeSelectTextColor)
                val moreQrCodeSelectTextSize: Number =  defaultParams.moreQrCodeSelectTextSize!!
                textPaint.textSize =  this.dpToPx( moreQrCodeSelectTextSize.toInt() ).toFloat()
                textPaint.textAlign = Paint.Align.CENTER

                val moreQrCodeSelectText: String =  defaultParams.moreQrCodeSelectText!!
                val x = ( this.width / 2 ).toFloat()
                // The baseline sits 350px above the bottom, adjusted by the font metrics; with
                // height 2000, ascent -30 and descent 8 this gives 2000 - 8 + 30 - 350 = 1672.
                val y = this.height - textPaint.descent() - textPaint.ascent() - 250 - 100
                canvas.drawText( moreQrCodeSelectText, x, y, textPaint )
            }
        }

      if (this.mIsFocusing){ // 显示聚焦框
        canvas.drawRoundRect(
          this.mFocusRect.left.toFloat(), this.mFocusRect.top.toFloat(), this.mFocusRect.right.toFloat(), this.mFocusRect.bottom.toFloat(), this.mFocusRadius, this.mFocusRadius, this.mFocusPaint
        )
      }

        if (this.showLine) { // 是否显示扫码线
            val wCenter = this.width / 2
            val hCenter = this.height / 2

            // The frame is 800px wide and 1200px tall around the view center; with height 2000 it
            // runs from y 300 to y 1500.
            val top = hCenter - 700
            val bottom = hCenter + 500
            val left = wCenter - 400
            val right = wCenter + 400


            // Bounds are stored before getAnimator builds the animator, since its range is fixed
            // from them at creation and only the first draw reaches this.
            if (this.animator == null) {
                this.bottomPoint = bottom.toFloat()
                this.topPoint = top.toFloat()
                this.getAnimator().start()
            }

            // With top 300, moveY runs 0 to 1200, so the line moves between y 310 and y 1510.
            val pointToMove = top + this.moveY + 10


            // Horizontal fade, transparent at both ends and solid green from 20% to 80%; with
            // width 1080 the frame spans x 140 to 940 and is fully green from 300 to 780.
            val shader = LinearGradient(left.toFloat(), pointToMove, right.toFloat(), pointToMove,
                intArrayOf(Color.TRANSPARENT, Color.GREEN, Color.GREEN, Color.TRANSPARENT),
                 floatArrayOf(0f, 0.2f, 0.8f, 1f),
                 Shader.TileMode.CLAMP);



            // Three passes in array order onto the same line, each with its own width, alpha and
            // optional blur; the last drawn sits on top.
            val styles = arrayOf(
                Paints(30f,20f,80),
                Paints(18f,10f,120),
                Paints(8f,3f,255),
            )
            for (style in styles) {
                val paintTrail = Paint(Paint.ANTI_ALIAS_FLAG)
                paintTrail.setShader(shader)
                paintTrail.setStrokeWidth(style.width)
                paintTrail.setAlpha(style.alpha as Int)
                if (style.blur > 0) {
                    paintTrail.setMaskFilter(BlurMaskFilter(style.blur, BlurMaskFilter.Blur.NORMAL))
                }
                canvas.drawLine(left.toFloat(), pointToMove, right.toFloat(), pointToMove, paintTrail)
            }


        }
    }

    /**
     * Builds the animator once and returns the same instance afterwards; each 2000 ms pass covers
     * the whole frame height and then reverses, forever, and every update stores moveY and
     * redraws.
     */
    private fun getAnimator(): ValueAnimator {
      if (null == this.animator) {
        this.animator = ValueAnimator.ofFloat(0f, this.bottomPoint - this.topPoint)//整个移动的距离
        this.animator!!.duration = 2000 //时间可以自己调整
        this.animator!!.repeatCount = ValueAnimator.INFINITE //无限循环
        this.animator!!.repeatMode = ValueAnimator.REVERSE //往返移动

        this.animator!!.addUpdateListener { animation ->
          this.moveY = animation.animatedValue as Float //获取更新值
          invalidate()
        }
      }
      return this.animator!!
    }


  // 像素转dp
  private fun pxToDp(px: Int): Int {
    val scale = this.resources.displayMetrics.density
    // Divides by density and truncates, so 100px at density 2.75 gives 36.
    return (px / scale).toInt()
  }

  // dp转像素
  private fun dpToPx(dp: Int): Int {
    val scale = this.resources.displayMetrics.density
    // Adding 0.5 rounds to nearest; 14dp at density 2.75 gives 38.5 + 0.5 = 39px.
    return (dp * scale + 0.5).toInt()
  }

  // 从 扫码组件中调用  用于处理多二维码时美图像上方是否出现多个二维码 1.数组存储二维码box信息 2.调用重绘
    fun addRect(rect: UTSArray<RectF>, barCodesList: List<Barcode>, activity: Activity?) {
        this.host = activity; // 传入调用的扫码对象
        this.resultRect = rect;
        this.barCodes = barCodesList
        // Also creates the animator if it does not exist yet, so the cancel is safe to call before
        // any draw.
        this.getAnimator().cancel()
        this.showLine = false

        this.invalidate()


    }

  // 开始聚焦动画
  fun startFocusAnimation(x: Float, y: Float) {
    // 开始聚焦动画，矩形变框
    if (this.mFocusAnimator != null && this.mFocusAnimator!!.isRunning()) {
      // A running animation is cancelled so that two listeners never resize the shared rect at
      // once; its end listener goes first, so it does not hide the new box early.
      this.mFocusAnimator!!.removeAllListeners()
      this.mFocusAnimator!!.cancel()
    }
    // mFocusSize is 150, so half is 75; a tap at (500, 800) gives the box 425..575 by 725..875.
    val half: Float = (this.mFocusSize / 2).toFloat()
    this.mFocusRect.set(
      x.toInt() - half.toInt(), y.toInt() - half.toInt(), x.toInt() + half.toInt(), y.toInt() + half.toInt()
    );
    this.mIsFocusing = true

    // Draws the box at its base size right away, before the first animation frame.
    this.invalidate();
    // 缩放动画
    this.mFocusAnimator = ValueAnimator.ofFloat(1.3f, 1.0f);
    this.mFocusAnimator!!.setDuration(300);
    this.mFocusAnimator!!.setInterpolator(DecelerateInterpolator());
    this.mFocusAnimator!!.addUpdateListener {
      val scaleValue = it.animatedValue as Float

      // 聚焦中心点不变
      val centerX = this.mFocusRect.centerX()
      val centerY = this.mFocusRect.centerY()

      // 进行缩放
      val newHalf: Float = (half * scaleValue)
      // Center is re-read from the current rect each frame; each set is symmetric around it, so it
      // stays at the tap point while the half side shrinks from about 97 to 75.
      this.mFocusRect.set(
        centerX - newHalf.toInt(), centerY - newHalf.toInt(), centerX + newHalf.toInt(), centerY + newHalf.toInt()
      );
      this.invalidate();
    }
    this.mFocusAnimator!!.addListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator) {
        // 动画结束后延时隐藏聚焦框
        this@ScanOverlay.getHandler().postDelayed(HandlerRunnable {
          this@ScanOverlay.mIsFocusing = false;
          this@ScanOverlay.invalidate();
        }, 600)
      }
    });
    this.mFocusAnimator!!.start();
  }

    /**
     * Turns each character into one byte through ISO-8859-1 and decodes those bytes as GBK;
     * returns an empty string if that exception is caught.
     */
    private fun decodeBarcodeData(rawData: String): String {
        try {
            // 尝试将原始数据重新解码为 GBK
            return String(rawData.toByteArray(Charsets.ISO_8859_1), charset("GBK"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            return ""
        }
    }


    // 不同类型的返回值处理
    fun getBarcodesInfo(currentBarcodes: Barcode, continuous: Boolean) {

        val valueType = currentBarcodes.valueType
        // Mutable because the text case may replace it with the display value.
        var rawValue: String? = currentBarcodes.rawValue

        val displayValue: String? = currentBarcodes.displayValue

        console.log("display======", displayValue)

        // Contact, license, SMS and calendar types only show a toast, while email, ISBN, phone,
        // product, text, URL, WiFi and unknown report through defaultParams.success; other types
        // do nothing.
        when (valueType) {
            Barcode.TYPE_CONTACT_INFO -> {

                val contactInfo: Barcode.ContactInfo? = currentBarcodes.contactInfo
                val address = contactInfo?.addresses
                val emails = contactInfo?.emails
                val name = contactInfo?.name?.formattedName
                val nameOrganization= contactInfo?.organization

                // The toast joins the addresses, emails, formatted name and organization, any of
                // which may print as null.
                Toast.makeText(UTSAndroid.getAppContext() as Context, "名片信息==="+address+"--"+emails+"--"+name+"--"+nameOrganization , Toast.LENGTH_LONG).show()

            }
            Barcode.TYPE_DRIVER_LICENSE -> {

                Toast.makeText(UTSAndroid.getAppContext() as Context, "驾照信息", Toast.LENGTH_LONG).show()

            }
            Barcode.TYPE_EMAIL -> {
                val address = currentBarcodes.email?.address

                // The email address fills both the first and the seventh position.
                defaultParams.success(
                  CallbackValType("email",
                    OptionType(
                      address, null, null, null, null, null, address
                    )
                  )
                )

            }
            Barcode.TYPE_ISBN -> {
                defaultParams.success(
                  CallbackValType("ISBN",
                    OptionType(
                      rawValue
                    )
                  )
                )
            }
            Barcode.TYPE_PHONE -> {
                val phoneNumber = currentBarcodes.phone?.number

                // The phone number fills both the first and the fifth position.
                defaultParams.success(
                  CallbackValType("phone",
                    OptionType(
                      phoneNumber, null, null, null, phoneNumber
                    )
                  )
                )

            }
            Barcode.TYPE_PRODUCT -> {
                val product = currentBarcodes.displayValue

                defaultParams.success(
                  CallbackValType("product",
                    OptionType(
                      product, null, null, null, null, product
                    )
                  )
                )

            }
            Barcode.TYPE_SMS -> {
                Toast.makeText(UTSAndroid.getAppContext() as Context, "短信信息", Toast.LENGTH_LONG).show()

            }
            Barcode.TYPE_TEXT -> {
                // 原始值为空或与显示值不一致时 使用显示值

                if ( rawValue == null || rawValue == "" || rawValue != displayValue ) {
                    // Raw "abc" with display "abc" keeps raw; raw null with display null becomes
                    // an empty string.
                    rawValue = displayValue ?: ""
                }

                defaultParams.success(
                  CallbackValType("text",
                    OptionType(
                      rawValue
                    )
                  )
                )

            }
            Barcode.TYPE_URL -> {
                val url = currentBarcodes.url?.url

                // Passes the raw text first and the parsed URL in the fourth position.
                defaultParams.success(
                  CallbackValType("url",
                    OptionType(
                      rawValue,null,null,url
                    )
                  )
                )

            }
            Barcode.TYPE_WIFI -> {

                val ssid = currentBarcodes.wifi?.ssid
                val password = currentBarcodes.wifi?.password

                // Passes raw text, then SSID and password, any of which may be null.
                defaultParams.success(
                  CallbackValType("wifi",
                    OptionType(
                      rawValue,ssid,password
                    )
                  )
                )

            }
            Barcode.TYPE_UNKNOWN -> {
                defaultParams.success(
                  CallbackValType("UNKNOWN",
                    OptionType(
                      rawValue
                    )
                  )
                )
            }

            Barcode.TYPE_CALENDAR_EVENT -> {
              Toast.makeText(UTSAndroid.getAppContext() as Context, "日历事件", Toast.LENGTH_LONG).show()

            }
            else -> {}

        }

        // Single-shot scans close the host activity after reporting, even when the type only
        // showed a toast; continuous scans keep it open.
        if (!continuous) {
            val activity = this.host
            if (activity != null) {
                activity.finish()
            }
        }

    }
}
