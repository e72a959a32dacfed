/*
 * Subclass of BoxView that exposes its draw, result-storing, barcode-reporting, closing and bounds
 * methods under ByJs names. Each wrapper passes its arguments unchanged to the BoxView method and
 * returns that method's result, so behavior and call order match BoxView.
 */
package uts.sdk.modules.zgScanCode

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet

import com.google.mlkit.vision.barcode.common.Barcode

import io.dcloud.uts.UTSArray

open class BoxViewByJs : BoxView{


    constructor(
      context: Context, attrs: AttributeSet?
    ) : super(context, attrs){}


    open fun onDrawByJs(canvas: Canvas){
      onDraw(canvas);
    }

    open fun addRectByJs(rect: UTSArray<RectF>,
                          barCodesList: List<Barcode>,
                          activity: Activity){
      addRect(rect,barCodesList,activity)
    }

    open fun getBarcodesInfoByJs(currentBarcodes: Barcode, continuous: Boolean){
      getBarcodesInfo(currentBarcodes,continuous)
    }

    open fun closeOverlyByJs(){
      closeOverly()
    }

    open fun getScanPointByJs(): BoxViewPoiType{
      return getScanPoint()
    }
}
