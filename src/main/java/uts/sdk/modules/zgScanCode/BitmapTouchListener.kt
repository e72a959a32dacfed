/*
 * Handles taps on the activity's ivPic image view, mapping a released touch to the recorded
 * barcode whose scaled bounding box contains it. The touch is first shifted into the bitmap's own
 * coordinates, with the bitmap taken as centered at its natural size. It is then tested against
 * each box in recordBarCodes, scaled by scaleX and scaleY, and the first hit goes to
 * currentActivity.getBarcodesInfo.
 */
package uts.sdk.modules.zgScanCode

import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View

import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc

internal class BitmapTouchListener(private val activity: MyMlkitScanActivity, private val scaleX: Float, private val scaleY: Float,
    private val currentActivity: MyMlkitScanActivity) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Only the finger-up event is handled; down and move events fall through to the final
        // return true.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 获取touch在ImageView中的坐标
            val x: Float = event.getX()
            val y: Float = event.getY()

            // 计算touch点到是否在Bitmap上
            val ivPic = activity.ivPic!!
            val drawable: BitmapDrawable = ivPic.getDrawable() as BitmapDrawable
            if (drawable.bitmap == null) {
                // 如果没有Bitmap,不进行相应
                return false
            }
            val width: Int = drawable.bitmap!!.getWidth()
            val height: Int = drawable.bitmap!!.getHeight()

            // 获取居中的Bitmap在ImageView中的偏移
            val centerX: Int = (ivPic.getWidth() - width) / 2
            // Offsets assume the bitmap is drawn unscaled and centered: a 1080-wide view showing a
            // 720-wide bitmap gives centerX 180, so a tap at x 300 lands at relativeX 120.
            val centerY: Int = (ivPic.getHeight() - height) / 2

            // 计算touch点是否在Bitmap中
            val relativeX: Float = x - centerX
            val relativeY: Float = y - centerY
            if (relativeX >= 0 && relativeX < width && relativeY >= 0 && relativeY < height) {
                // touch点在Bitmap上
                var index: Number = 0
                // Boxes are checked in list order, so where two overlap the earlier barcode wins;
                // entries with a null bounding box are skipped.
                while(index < activity.recordBarCodes.size){
                    val boundingBox = activity.recordBarCodes[index.toInt()].getBoundingBox()
                    boundingBox?.let { box ->
                        // 将条形码边界转换为屏幕坐标
                        val transformedRect = RectF(
                            box.left * scaleX,
                            box.top * scaleY,
                            box.right * scaleX,
                            box.bottom * scaleY
                        )
                        
                        // 检查触摸点是否在转换后的条形码范围内
                        if (transformedRect.contains(relativeX, relativeY)) {
                            // 点击在条码以内,执行操作并退出循环
                            currentActivity.getBarcodesInfo(activity.recordBarCodes[index.toInt()])
                            return true
                        }
                    }
                    index++;
                }
            } else {
                // touch点在Bitmap外
                console.log("点击在Bitmap范围外")
                // 点击Bitmap或者空白区域，不做处理
            }
        }
        return true // 注意这里返回true，保证了无论touch点在Bitmap内还是外，都不会再响应底下的View的点击事件
    }
}
