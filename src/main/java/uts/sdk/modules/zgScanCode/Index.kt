/*
 * Starts, stops and configures the barcode scan activity for Kotlin and JS callers. openCamera
 * merges caller options into the shared defaultParams and checks that MyMlkitScanActivity
 * resolves. It then requests camera permission through a promise and, once granted, runs
 * IntentRunable on the UI thread. The ByJs functions convert or forward their arguments to the
 * Kotlin functions, while closeCamera and setContinuousScanStatus act on the activity's current
 * instance, if any.
 */
package uts.sdk.modules.zgScanCode

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast

import com.google.mlkit.vision.barcode.common.Barcode

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

/**
 * Mutable, module-wide options: openCamera replaces only the entries the caller supplies non-null,
 * so a value from one call stays in effect for later calls that omit it.
 */
var defaultParams = InitParamsType(

  /**
   * 是否弹出提示框-Toast
   */
  showToast = false,

  /**
   * 扫描成功后，toast 文本
   */
  showToastText = "识别成功",

  /**
   * 未识别 提示
   */
  customFailToatText = "未识别到二维码！",

  /**
   * 相机类型
   */
  cameraType = "BACK",

  /**
   * 是否连续识别
   */
  continuous = false,

  /**
   * 连续模式识别延迟
   */
  continuousDelay = 800,

  /**
   * 自动调整
   */
  autoZoom = false,

  /**
   *  是否显示相册
   */
  showPhotoAlbum = true,

  /**
   * 是否显示闪光灯
   */
  showLamplight = true,

  /**
   * 扫描框标题显示哪些码
   */
  markeTitle = "",

  /**
   * 开灯时显示的文字
   */
  lightOnText = "",

  /**
   * 关灯时显示的文字
   */
  lightOffText = "",

  /**
   * 相册
   */
  photoText = "",

  /**
   * 要识别的码
   */
  formatsVal = "0",

  styleFollowIos = true,
  /**
   *  是否显示扫码框
   */
  scanBox = false,
  /**
   * 扫描框标题
   */
  scanBoxTitle = "将码放入取景框，即可自动扫描",

  /**
   * 扫描框标题颜色
   */
  scanBoxTitleColor = "#ffffffff",
  /**
   * 扫描框标题字体大小
   */
  scanBoxTitleSize = 16,

  /**
   * 扫描框高度
   */
  scanBoxHeight = 200,

  /**
   * 识别成功的回调
   */
  success = { type: CallbackValType -> console.log("**********识别成功**********", type) },

  /**
   * 错误回调
   */
  error = { type: ErrorCallbackValType -> console.log("*********识别不到二维码*********", type) },

  /**
   * 取消扫码回调
   */
  cancel = {
    console.log("***********取消扫码**********")
  },

  /**
   * 多个二维码选择提示框文字
   */
  moreQrCodeSelectText = "识别到多个二维码，请选择一个打开",

  /**
   * 多个二维码选择提示框文字颜色
   */
  moreQrCodeSelectTextColor = "#ffffff",

  /**
   * 多个二维码选择提示框文字大小
   */
  moreQrCodeSelectTextSize = 16,

  /**
   * 输出所有码内容
   */
  outputAllCodeData = false
)

/**
 * Maps a formatsVal string to an ML Kit format constant; keys are decimal strings, so a lookup
 * needs the exact text, e.g. "256" yields FORMAT_QR_CODE.
 */
val barCodeFomat: Map<String, Int> = Map<String, Int>().apply {
  set("256", Barcode.FORMAT_QR_CODE)
  set("128", Barcode.FORMAT_ITF)
  set("1", Barcode.FORMAT_CODE_128)
  set("2", Barcode.FORMAT_CODE_39)
  set("4", Barcode.FORMAT_CODE_93)
  set("8", Barcode.FORMAT_CODABAR)
  set("32", Barcode.FORMAT_EAN_13)
  set("64", Barcode.FORMAT_EAN_8)
  set("512", Barcode.FORMAT_UPC_A)
  set("1024", Barcode.FORMAT_UPC_E)
  set("2048", Barcode.FORMAT_PDF417)
  set("16", Barcode.FORMAT_DATA_MATRIX)
  set("4096", Barcode.FORMAT_AZTEC)
  // "0" is the default formatsVal.
  set("0", Barcode.FORMAT_ALL_FORMATS)
}

/**
 * Lists the four two-dimensional formats among those in barCodeFomat.
 */
val qrCodeFormat = _uA<Number>(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_PDF417, Barcode.FORMAT_AZTEC)


/**
 * Reports Perssion(passed, denied, granted); a full grant gives no denials and the whole request
 * as granted.
 */
fun getSystemPermission(perssionList: UTSArray<String>, callback: (perssion: Perssion) -> Unit) {
	UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, perssionList, { allRight: Boolean, given: UTSArray<String> ->
		if (allRight) {
			callback(Perssion(true, UTSArray<String>(), perssionList))
		} else {
			// Denied is requested minus granted, e.g. asking for CAMERA and RECORD_AUDIO with only
			// CAMERA granted denies RECORD_AUDIO.
			val errorPerssion = perssionList.filter { v, _ -> !given.includes(v) }
			callback(Perssion(false, errorPerssion, given))
		}
	}, { doNotAskAgain: Boolean, givePerssions: UTSArray<String> ->
    console.log("doNotAskAgain===", doNotAskAgain)
    // With "don't ask again", every reported permission counts as denied and the granted list is
    // null: Android will not ask the user again.
    if(doNotAskAgain){
      callback(Perssion(false, givePerssions, null))
    }else{
      // Reports a plain denial only when the denied list is as long as the request.
      if (numberEquals(givePerssions.length, perssionList.length)) {
        // 用户点击拒绝了所有提交的权限
        callback(Perssion(false, givePerssions, UTSArray<String>()))
      }
    }
	})
}


// 申请权限
fun initPerssion(permissions: UTSArray<String>): UTSPromise<Perssion> {
	// Resolves with the Perssion in every reported outcome, granted or not; callers read isPass
	// rather than expecting a rejection.
	return UTSPromise<Perssion> { resolve, _ ->
		getSystemPermission(permissions) { perssion ->
				resolve(perssion)
		}
	}
}

/**
 * One 200 ms vibration, using VibrationEffect from API 26 and the older vibrate(long) below it.
 */
fun openVibrator() {
  val vibrator: Vibrator = (UTSAndroid.getAppContext() as Context).getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
  } else {
    vibrator.vibrate(200)
  }
}

// 打开摄像头
fun openCamera(paramas: InitParamsType) {
  // Round-trips the options through JSON to collect their property names as strings, which then
  // index both objects; the callbacks are copied separately below.
  val keys = UTSJSONObject.keys(JSON.parse(JSON.stringify(paramas)) as UTSJSONObject)
  var i: Number = 0
  while (i < keys.length) {
		// Null means not supplied, so the current value is kept.
		if(paramas[keys[i]] != null){
			defaultParams[keys[i]] = paramas[keys[i]]
		}
		i++
	}
	
	if(paramas.success != null){
		defaultParams.success = paramas.success
	}
	
	if(paramas.error != null){
		defaultParams.error = paramas.error
	}
  if(paramas.cancel != null){
    defaultParams.cancel = paramas.cancel
  }
  var isExist = false
  try {
    // Zero resolving activities means the scan activity is not declared in the running app; an
    // exception is logged and also leaves isExist false.
    isExist = UTSAndroid.getUniActivity()!!.getPackageManager().queryIntentActivities(
      Intent(UTSAndroid.getUniActivity(), MyMlkitScanActivity::class.java), 0
    ).size != 0
  } catch (e: Throwable) {
    console.log(e)
  }

  // Without the activity the user sees only a toast, and the function returns without calling any
  // callback.
  if (!isExist) {
    Toast.makeText(UTSAndroid.getAppContext() as Context, "请打自定义基座后再运行", Toast.LENGTH_SHORT).show()
    return
  }
  initPerssion(_uA("android.permission.CAMERA")).then(fun(perssion: Perssion) {
    if (perssion.isPass) {
      // 获取intent实例
      UTSAndroid.getUniActivity()!!.runOnUiThread(IntentRunable())
    } else if (perssion.successList != null) {
      openCamera(paramas)
    } else {
      defaultParams.error(ErrorCallbackValType("error", "未获得相机权限"))
    }
  })
}

// 关闭摄像头
fun closeCamera() {
  try {
    // Does nothing when getInstance() is null; a thrown error is only logged.
    MyMlkitScanActivity.getInstance()?.finish()
  } catch (e: Throwable) {
    console.log("close scanView fail: ", e)
  }
}
fun setContinuousScanStatus(status: Boolean){
  try{
    // Same null and error handling as closeCamera.
    MyMlkitScanActivity.getInstance()?.setContinuousScanStatus(status)
  } catch(e: Throwable){
    console.log("close scanView fail: ", e)
  }
}
/**
 * 将 JS 传入的参数转换为 InitParamsType 后打开摄像头
 */
fun openCameraByJs(paramas: InitParamsTypeJSONObject) {
  // Wrapping lets the JS object's functions receive typed results; cancel is called with ?. so an
  // absent JS cancel handler does nothing.
  openCamera(InitParamsType(
    showToast = paramas.showToast,
    showToastText = paramas.showToastText,
    customFailToatText = paramas.customFailToatText,
    cameraType = paramas.cameraType,
    continuous = paramas.continuous,
    continuousDelay = paramas.continuousDelay,
    autoZoom = paramas.autoZoom,
    showPhotoAlbum = paramas.showPhotoAlbum,
    showLamplight = paramas.showLamplight,
    markeTitle = paramas.markeTitle,
    lightOnText = paramas.lightOnText,
    lightOffText = paramas.lightOffText,
    photoText = paramas.photoText,
    formatsVal = paramas.formatsVal,
    styleFollowIos = paramas.styleFollowIos,
    scanBox = paramas.scanBox,
    scanBoxTitle = paramas.scanBoxTitle,
    scanBoxTitleColor = paramas.scanBoxTitleColor,
    scanBoxTitleSize = paramas.scanBoxTitleSize,
    scanBoxHeight = paramas.scanBoxHeight,
    success = { type: CallbackValType -> paramas.success.invoke(type) },
    error = { type: ErrorCallbackValType -> paramas.error.invoke(type) },
    cancel = {
      paramas.cancel?.invoke()
    },
    moreQrCodeSelectText = paramas.moreQrCodeSelectText,
    moreQrCodeSelectTextColor = paramas.moreQrCodeSelectTextColor,
    moreQrCodeSelectTextSize = paramas.moreQrCodeSelectTextSize,
    firstUseUltraWideCamera = paramas.firstUseUltraWideCamera,
    outputAllCodeData = paramas.outputAllCodeData
  ))
}
fun closeCameraByJs(){
  closeCamera()
}

/**
 * Lets JS set the continuous-scan flag of the open scan activity.
 */
fun setContinuousScanStatusByJs(status: Boolean){
  setContinuousScanStatus(status)
}
