/*
 * Runs a full-screen camera scanner that feeds CameraX frames to an ML Kit barcode detector and
 * reports decoded codes through the defaultParams success, error and cancel callbacks. onCreate
 * picks one of three layouts from defaultParams, builds the detector from a comma-separated list
 * of format names, and hands camera setup to IntentRunableCameraProvid once the provider future
 * completes. Camera frames pass through ImgAnalysis.analyze and picked album images through
 * onActivityResult; both end in OnSuccessListenerClass, which tells them apart by whether it holds
 * an ImageProxy. State shared by these paths lives in fields: the detector, the retry timer
 * Interval with its tick count TimeoutNum, the isFinish flag and the static weakActivity, which
 * delayed callbacks check before they touch the activity.
 */
package uts.sdk.modules.zgScanCode

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ExifInterface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import io.dcloud.uni_modules.zg_scan_code.R
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.*

import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Acts as its own LifecycleOwner, so camera use cases bound to it follow the events this activity
 * forwards to mLifecycleRegistry.
 */
open class MyMlkitScanActivity : Activity(), LifecycleOwner  {
	companion object {
		/**
		 * Set in onCreate and cleared in onDestroy. Delayed frame callbacks and the zoom
		 * suggestion callback read it, so they stop once the screen is gone, and the static field
		 * does not keep the activity alive.
		 */
		private var weakActivity : WeakReference<MyMlkitScanActivity>? = null
		fun getInstance(): MyMlkitScanActivity?{
			// Returns null before onCreate, after onDestroy, or once the activity has been
			// collected.
			return if(weakActivity!= null){
				weakActivity!!.get()
			}else {
				null
			}
		}
	}
	var overlay: ScanOverlay? = null
	var scanBoxOverlay: BoxView? = null
	/**
	 * Id of the 800 ms retry timer that starts after a frame with no codes; it is null while no
	 * timer runs. TimeoutNum counts the timer's ticks. A no-code result that arrives after 20 or
	 * more ticks ends the scan with an error.
	 */
	var Interval : Number? = null;
	var TimeoutNum: Number = 0
	/**
	 * Both are setTimeout ids, and clearSetInterval sets them back to 0 after clearing them. Each
	 * one is cleared before it is rescheduled, so no more than one of each is ever pending.
	 */
	var continuousTimeout: Number = 0
	var finishTimeout: Number = 0
	var toastIns: Toast? = null
	/**
	 * Set to true when a frame or picked image yields at least one code, and back to false in
	 * onDestroy.
	 */
	var ivStatus: Boolean = false // 标记是否正在识别图片
	/**
	 * Read only in continuous mode. While it is true, found codes are dropped and the frame is
	 * released without any report; setContinuousScanStatus sets it.
	 */
	var continuousScanIsStop: Boolean = false // 是否继续连续扫
	private var barcodeScanner: BarcodeScanner? = null; // 二维码检测器
	private var bottomLinearLayout: LinearLayout? = null
	var cameraProvider: ProcessCameraProvider? = null
	var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null;
	/**
	 * Built in onCreate and used by both the camera and album paths. It is closed and nulled after
	 * the first non-continuous result, on timeout and on destroy; after that, process calls
	 * through ?. create no task, so nothing further is reported.
	 */
	private var detector: BarcodeScanner? = null;  // 二维码检测器
	private var flashlightWrapLayout: LinearLayout? = null
	private var footerAsml: ImageView? = null
	var imageCapture: ImageCapture? = null //导出图片文件
	private var initialFocusCompleted: Boolean = false;
	/**
	 * Becomes true once codes are found. From then on, OnPriviewTouchListenerClass ignores taps on
	 * the preview.
	 */
	private var isFinish: Boolean = false
	var isFlashlightOn: Boolean = false; //  闪光灯状态
	var ivPic: ImageView? = null; // 生成的图片显示组件
	var mCameraInfo: Camera? = null
	var mImageAnalysis: ImageAnalysis? = null
	var mPreviewView: PreviewView? = null
	private var mediaPlayer: MediaPlayer? = null; // 扫码成功音效
	/**
	 * Shut down in onDestroy, and only after the analyzer has been cleared from mImageAnalysis.
	 */
	val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor() // 图像分析线程
	private var moreCodeImageProxy: ImageProxy? = null;
	var preview: Preview? = null //提供摄像机预览的用例。
	/**
	 * Upper zoom bound used by triggerAutoSetZoomRatio. Automatic zoom steps stop once the current
	 * ratio reaches half of this value.
	 */
	var maxZoomRatio:Float = 1F
	/**
	 * getLifecycle hands out this registry, which follows the activity's own lifecycle, so camera
	 * use cases tied to this owner run while the screen is started.
	 */
	private var mLifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)
	// 图像到预览的坐标转换参数
	private var scaleX: Number = 0 //图像到预览的水平缩放因子
	/**
	 * scaleX above and scaleY here are written only by initScale and read by translateX and
	 * translateY.
	 */
	private var scaleY: Number = 0 //图像到预览的垂直缩放因子
	private var offsetX: Number = 0 //水平偏移量（用于居中裁剪）
	private var offsetY: Number = 0 //垂直偏移量（用于居中裁剪）
	/**
	 * Labels for the flashlight toggle. onCreate first changes them for the iOS-style layout and
	 * then applies any non-empty defaultParams texts, so the parameters take precedence.
	 */
	var lightOnText: String = "轻触打开"
	var lightOffText: String = "轻触关闭"
	/**
	 * Holds the ratios applied by automatic zoom. Once it has three entries,
	 * triggerAutoSetZoomRatio stops stepping, and it is emptied when a ratio is set directly.
	 */
	private var zoomValList : UTSArray<Number> = UTSArray() // 自动缩放倍率集合
	/**
	 * Doubled at each automatic zoom step, giving 2, 4 and then 8 from the starting value of 1.
	 */
	private var addZoomVal: Number = 1;
	/**
	 * Holds the codes of a frame that contained several codes while the user picks one. It is
	 * cleared before each such frame and in onDestroy.
	 */
	var recordBarCodes:MutableList<Barcode> = UTSArray()
	/**
	 * Radii of the outer white circle (cRadius) and the inner accent circle (cNRadius) that
	 * createCodeMarkers draws over each code.
	 */
	private var cRadius: Float = 50F
	private var cNRadius: Float = 40F
	/**
	 * Filled by createCodeMarkers, mapping each barcode's index to the center of its bounding box
	 * in screen-scaled coordinates.
	 */
	private var circleInfo:Map<Number, CicleType> = Map()

	/**
	 * Defaults that onCreate replaces with the window size. The multi-code freeze frame is
	 * stretched to exactly this size.
	 */
	var device_w: Int = 1280 // 设备宽度
	var device_h: Int = 720  // 设备高度
	override fun getLifecycle(): Lifecycle {
		return mLifecycleRegistry
	}
	/**
	 * Only logs the display size; it changes no state.
	 */
	private fun getScreenBoundsWithDecor() {
		val displayMetrics = DisplayMetrics()
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
		val left = 0
		val top = 0
		val right = displayMetrics.widthPixels
		val bottom = displayMetrics.heightPixels
		console.log("ScreenBounds", "Left: $left, Top: $top, Right: $right, Bottom: $bottom")
	}
    //生命周期-加载
	@SuppressLint("MissingInflatedId")
	open override fun onCreate(savedInstanceState: Bundle?) {
		// hideTitleAndStatusBar calls requestWindowFeature, which only takes effect before
		// setContentView, so it has to stay ahead of the layout choice.
		super.onCreate(savedInstanceState)
		// The lifecycle callbacks forward their events to mLifecycleRegistry. Create, start and
		// resume are sent after super; pause, stop and destroy are sent before super.
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
		this.hideTitleAndStatusBar()
		// styleFollowIos takes precedence over scanBox, and only one layout is ever set. A null
		// flag counts the same as false.
		if(defaultParams.styleFollowIos!=null &&  defaultParams.styleFollowIos==true){
			this.setContentView(R.layout.scan_code_activity_fllow_ios);//ios 仿 微信布局
			lightOnText = "轻触点亮"
			lightOffText = "轻触关闭"
		}else if(defaultParams.scanBox!=null && defaultParams.scanBox==true){
			this.setContentView(R.layout.scan_code_activity_tm);//区域扫码布局
		}else {
			this.setContentView(R.layout.scan_code_activity);// 默认样式
		}


		// Each of the three layouts must contain ivPic, because it is dereferenced with !! right
		// after lookup.
		bottomLinearLayout = this.findViewById(R.id.bottom_content)
		flashlightWrapLayout = this.findViewById(R.id.flashlight_wrap)
		// Set before the detector and the provider listener are built, because their callbacks
		// look up the activity through this reference.
		weakActivity = WeakReference(this)
		 mediaPlayer = MediaPlayer.create(this,R.raw.scan_audio)
		// Only the overlay for the active mode is looked up and the other stays null. Later code
		// checks scanBox before it uses either one.
		if(defaultParams.scanBox!=null && defaultParams.scanBox==true){
			 scanBoxOverlay = this.findViewById<BoxView>(R.id.scan_box_wrap);
		}else{
			overlay = this.findViewById(R.id.overlay);
		}
		ivPic = this.findViewById(R.id.ivPic);
		ivPic!!.setScaleType(ImageView.ScaleType.CENTER)
		mPreviewView = this.findViewById(R.id.camera_preview);


		// 设置 扫码区域文本 title
		if(defaultParams.markeTitle !=null && defaultParams.markeTitle!= ""){ // 设置扫码区域标题
			val footer_recognition = this.findViewById<TextView>(R.id.footer_recognition)
			footer_recognition.setText(defaultParams.markeTitle);
		}
		if(defaultParams.lightOnText !=null && defaultParams.lightOnText!= ""){ // 设置 打开文本
			lightOnText = defaultParams.lightOnText!!
		}
		if(defaultParams.lightOffText !=null && defaultParams.lightOffText!= ""){ //设置 关闭文本
			lightOffText = defaultParams.lightOffText!!
		}

		// 获取屏幕宽高
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			// Uses the current window bounds on API levels above R and the resource display
			// metrics below that. Either size later scales the multi-code freeze frame.
			val windowMetrics = this.getWindowManager().getCurrentWindowMetrics();
			val bounds = windowMetrics.getBounds();
			device_w = bounds.width()
			device_h = bounds.height()
		}else{
			@Suppress("DEPRECATION")
			val displayMetrics = DisplayMetrics()
			this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
			val metricsNew = this.getResources().getDisplayMetrics()
			device_w = metricsNew.widthPixels
			device_h = metricsNew.heightPixels
		}
		this.cameraProviderFuture  = ProcessCameraProvider.getInstance(this)
		// For example, "QR_CODE,EAN_13" splits into two names, and namesToMask ORs their flags.
		// Names not found in barCodeFomat are skipped with a warning.
		val formatsVal = defaultParams.formatsVal!!
		val formatVals = formatsVal.split(",")
		val finalVal = this.namesToMask(formatVals)
		// The zoom suggestion callback ignores the suggested ratio. It answers true only while
		// weakActivity still points to an activity that is not destroyed, and suggestions are
		// capped at a ratio of 10.
		val options =  BarcodeScannerOptions.Builder()
			.setBarcodeFormats(finalVal.toInt())
			.setZoomSuggestionOptions(
				ZoomSuggestionOptions.Builder { zoomRatio: kotlin.Float ->
					if(weakActivity!=null){
						val thisVal = weakActivity!!.get()
						if(thisVal!=null && !thisVal.isDestroyed){
							true
						}else{
							false
						}
					}
					else{
						false
					}
				}
					.setMaxSupportedZoomRatio(10.0f)
					.build())
			.build()

		this.detector = BarcodeScanning.getClient(options)
		// 获取 CameraManager
		val cameraManager = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager

		// 遍历相机
		val cameraIdList = cameraManager.getCameraIdList()
		// Reads each camera's facing. The id list and the CameraManager are then passed to
		// IntentRunableCameraProvid, which runs on the main executor once the provider future
		// completes.
		for (i in cameraIdList.indices){
			val cameraId = cameraIdList[i]
			val characteristics = cameraManager.getCameraCharacteristics(cameraId)
			val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
			if(facing!=null && (facing == CameraCharacteristics.LENS_FACING_FRONT || facing == CameraCharacteristics.LENS_FACING_BACK))  {

			}
		}
		// 异步初始化相机 provider
		this.cameraProviderFuture?.addListener(IntentRunableCameraProvid(this, this, cameraIdList, cameraManager), ContextCompat.getMainExecutor(this))

		// 点击关闭按钮
		val header_back = this.findViewById<ImageView>(R.id.header_back)
		// When the back button closes the screen, this callback also drops cameraProviderFuture.
		val finishListener = ActivityFinishListener(activity = this)
		finishListener.setOnCloseActivity(OnCloseActivityListener { 
			this@MyMlkitScanActivity.cameraProviderFuture = null
		})
		header_back.setOnClickListener(finishListener);

		// Opens the album through PhotoAlbumListener. The chosen image comes back in
		// onActivityResult under PhotoAlbumListener.REQUEST_CODE.
		this.footerAsml = this.findViewById(R.id.footer_asml)
		// footerAsml 点击事件（回调 相册页面）
		this.footerAsml!!.setOnClickListener(PhotoAlbumListener(activity = this))
       
		// 判断是否 需要手电筒功能
		if(defaultParams.showLamplight !=null &&  defaultParams.showLamplight==false){
			// Hides the whole flashlight container, but only when showLamplight is explicitly
			// false; a null value keeps it visible.
			val flashlightWrap = this.findViewById<ImageView>(R.id.flashlight)
			val parent = flashlightWrap.getParent() as LinearLayout
			parent.setVisibility(View.GONE)
		}

		// 判断是 区域扫码
		if(defaultParams.scanBox!=null && defaultParams.scanBox == true){
			 // The album button is hidden in area-scan mode, because OnSuccessListenerClass only
			 // logs a message for album images in that mode.
			 this.footerAsml?.setVisibility(View.GONE)
		}
		// 判断是否需要 相册
		if(defaultParams.showPhotoAlbum !=null &&  defaultParams.showPhotoAlbum==false){
			  // The iOS-style and area-scan layouts hide just the button, while the default layout
			  // hides the button's parent container.
			  if((defaultParams.styleFollowIos !=null  && defaultParams.styleFollowIos==true)||
				  (defaultParams.scanBox !=null  && defaultParams.scanBox==true)
			){
				this.footerAsml?.setVisibility(View.GONE)
			}else{
				(this.footerAsml?.getParent() as LinearLayout).setVisibility(View.GONE)
			}
		}

	}

	open override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only successful results that carry data for the album request code are handled;
		// everything else is ignored.
		if (requestCode == PhotoAlbumListener.REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
			val uri: Uri? = data.getData()
			uri?.let {
				try {
					val imageStream = this.getContentResolver().openInputStream(uri)
					val bitmap  = imageStream?.use { BitmapFactory.decodeStream(it) }
					// A file that is no picture holds no code either.
					if (bitmap == null) {
						this.toastIns = Toast.makeText(UTSAndroid.getAppContext(), defaultParams.customFailToatText!!, Toast.LENGTH_SHORT)
						this.toastIns?.show()
						return@let
					}
					// The bitmap is passed with rotation 0, as decoded, and its EXIF orientation
					// is not applied. The null ImageProxy below sends OnSuccessListenerClass down
					// its album path: a failure toast if no code is found, or a report followed by
					// finishing after 500 ms.
					val image = InputImage.fromBitmap(bitmap, 0 )
					val task = this.detector?.process(image);
					val img_w = bitmap.getWidth();
					val img_h = bitmap.getHeight()
					task?.addOnSuccessListener(this.OnSuccessListenerClass(null, img_w ,img_h ,this))
					task?.addOnFailureListener(this.OnFailureListenerClass())
					task?.addOnCompleteListener(this.OnCompleteListenerClass(null))
				} catch (e: FileNotFoundException) {
					e.printStackTrace()
				}
			}
		}
	}
	open override fun onStart() {
		super.onStart()
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
	}
	open override fun onResume() {
		super.onResume()
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
	}
	open override fun onPause() {
		// Pause and stop reach the registry before super, so camera use cases bound to this owner
		// see them while the activity is still pausing.
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
		super.onPause()
	}
	open override fun onStop() {
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
		super.onStop()
	}
    open override fun onBackPressed(){
		 // Reports cancellation to the caller before the default back handling finishes the
		 // activity.
		 defaultParams.cancel?.invoke()
        super.onBackPressed()
    }

	// 生命周期-销毁页面（释放资源）
	open override fun onDestroy() {
		// Resources are released in this order: the analyzer is cleared before its executor shuts
		// down, then the detector is closed, the camera unbound, the preview surface detached, and
		// the timers and media player released. Anything thrown skips the rest of this block and
		// is only logged.
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
		super.onDestroy()
		 // 解绑相机
		 try {
			 if(this.mImageAnalysis != null){
				 console.log("---✅清理分析器-----")
				 this.mImageAnalysis!!.clearAnalyzer()
				 this.mImageAnalysis = null
			 }
			 this.analysisExecutor.shutdown()
			 if(this.detector !=null) {
				 console.log("---✅清理图像解析器-----")
				 this.detector!!.close()
				 this.detector = null
			 }
			 if(this.cameraProvider!=null){
				 console.log("✅释放摄像头绑定")
				 this.cameraProvider?.unbindAll()
				 this.cameraProvider = null
			 }
			 if(this.preview!=null){
				 console.log("✅释放预览")
				 this.preview?.setSurfaceProvider(null)
				 this.preview = null
			 }
			 this.mCameraInfo = null
			 clearSetInterval()
			 this.mediaPlayer?.release()
			 this.mediaPlayer = null
			 System.gc(); // 请求垃圾回收
		}catch(err: Throwable){
			 console.error("❌unbindAll error:", err)
		 }
		try {
			barcodeScanner?.close()
			barcodeScanner = null;
		}catch(err: Throwable){
			console.error("barcodeScanner close error:", err)
		}

		// Once this is cleared, pending postDelayed frame callbacks and the zoom suggestion
		// callback find no activity and do nothing.
		if(weakActivity!=null) {
			weakActivity!!.clear()
			weakActivity = null
		}
		if(overlay!=null){
			overlay!!.closeOverly()
		}
		if(scanBoxOverlay!=null){
			scanBoxOverlay?.closeOverly()
		}
		cameraProviderFuture = null
		overlay = null
		scanBoxOverlay = null;
		ivStatus = false
		recordBarCodes.clear()
		moreCodeImageProxy = null;
	}
    // 清除 interval
	private fun clearSetInterval(){
		// TimeoutNum is reset only when an interval existed, while both timeout ids are cleared in
		// every case.
		if(this.Interval!=null){
			clearInterval(this.Interval!!)
			Interval = null
			TimeoutNum = 0
		}
		clearTimeout(continuousTimeout)
		continuousTimeout = 0
		clearTimeout(finishTimeout)
		finishTimeout = 0
	}
	/**
	 * ORs the format flag of every known name into one mask. For example, names mapping to 1 and
	 * 32 give 33; an empty list, or a list with only unknown names, gives 0.
	 */
	private fun namesToMask(names: UTSArray<String>): Number {
		var mask = 0
		for (name in names) {
			val format: Int? = barCodeFomat[name]
			mask = if (format != null) {
				mask or format
			} else {
				// 处理未找到的情况
				console.warn("未找到扫码格式: $name")
				mask
			}
		}
		return mask
	}
   private fun hideTitleAndStatusBar(){
	   this.requestWindowFeature(Window.FEATURE_NO_TITLE)
	   this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
   }
	// 触发自动对焦
	fun triggerAutoFocus() {
		// Runs on the main dispatcher and focuses on three normalized points near the center
		// (0.45, 0.55 and 0.5). disableAutoCancel keeps the focus region in place until another
		// focus action replaces it, and exposure compensation is reset to 0 first.
		try{
			if(this.mPreviewView!= null) {
				 UTSAndroid.getDispatcher("main").async({
					 val factors = this.mPreviewView!!.getMeteringPointFactory()
					 val point1 = factors.createPoint(0.45f, 0.45f);//优先半径0.05
					 val point2 = factors.createPoint(0.55f, 0.55f);//最小半径 0.1
					 val point3 = factors.createPoint(0.5f, 0.5f);//中心点 最小半径 0.1
					 // 设置测光区域（焦点区域更大，测光区域小）
					 val autoFocusAction = FocusMeteringAction.Builder(point1)
						 .addPoint(point2)
						 .addPoint(point3)
						 .disableAutoCancel()
						 .build();

					 val cameraControl = this.mCameraInfo?.getCameraControl()
					
					 // 对焦测量区域
					 cameraControl?.setExposureCompensationIndex(0)
					 val resultFuture: ListenableFuture<FocusMeteringResult>? = cameraControl?.startFocusAndMetering(autoFocusAction)
					 // AutoFocusDoneRunnable runs on the main executor once the focus result
					 // completes, whether focus succeeded or not.
					 resultFuture?.addListener(AutoFocusDoneRunnable(), ContextCompat.getMainExecutor(this))
				})
			}
		} catch (e: Exception) {
			console.error("Focus", "Auto focus failed", e)
		}
	}
	 // 自动设置缩放倍率
	 private fun  triggerAutoSetZoomRatio(zoomRateVal: Number?) {
		 // With a given ratio, it sets that ratio directly and empties zoomValList. With null, it
		 // steps the zoom only on timer ticks that are multiples of 3: ticks 3, 6 and 9 give
		 // ratios 2, 4 and 8, and then the three-entry cap stops further steps.
		 try{
			 if(this.mPreviewView!= null) {
				 UTSAndroid.getDispatcher("main").async({
					 val cameraControl = this.mCameraInfo?.getCameraControl()
					 cameraControl?.setExposureCompensationIndex(0)
					 // Falls back to 1 when there is no camera or no zoom state yet.
					 val currentZoomRatio: Number = this.mCameraInfo?.getCameraInfo()?.getZoomState()?.getValue()?.getZoomRatio() ?: 1
					 if(zoomRateVal != null){
						 this.zoomValList = UTSArray()
						 cameraControl?.setZoomRatio(zoomRateVal.toFloat())
					 }
					 else{
						 // 当前倍率大于 1/2 时候，不在继续增大
						 if(currentZoomRatio >= (this.maxZoomRatio / 2)){
							return@async
						 }
						 // 增大倍率3次后，便不再默认在增大了
						 if(numberEquals(this.zoomValList.length, 3)) return@async
						 // 识图倍数才需要 自动改变
						 if(numberEquals(this.TimeoutNum % 3, 0)){
							 this.addZoomVal = this.addZoomVal * 2
							 this.zoomValList.push(this.addZoomVal)
							 cameraControl?.setZoomRatio(this.addZoomVal.toFloat())
						 }
					 }
				 })
			 }
		 } catch (e: Exception) {
			 console.error("Focus", "Auto focus failed", e)
		 }
	 }
	 /**
	  * Reports a single code through defaultParams.success according to its value type. Contact,
	  * SMS, calendar and driver-licence codes only show a toast and trigger no callback. The
	  * activity finishes afterwards only when continuous is explicitly false; a null value keeps
	  * it open.
	  */
	 fun getBarcodesInfo(currentBarcodes: Barcode ) {
		val valueType = currentBarcodes.getValueType()
		val rawVal = currentBarcodes.getRawValue(); // 原始格式 获取条码中嵌入的原始二进制数据
		val displayVal = currentBarcodes.getDisplayValue() //将条码值转换为人类可读格式
		val format = currentBarcodes.getFormat()
		var barcodeTypeVal = "2";
		// scanCodeType is "1" for formats in qrCodeFormat and "2" for every other format, except
		// TYPE_UNKNOWN, which always reports "0".
		if(qrCodeFormat.includes(format)) barcodeTypeVal = "1"

		when (valueType) {
			Barcode.TYPE_UNKNOWN  ->{
				defaultParams.success(CallbackValType("UNKNOWN", OptionType(textVal=rawVal),  scanCodeType="0"))
			}
			Barcode.TYPE_ISBN ->{
				// 国际标准书号 (ISBN)
				defaultParams.success(CallbackValType("ISBN", OptionType(textVal=rawVal),  scanCodeType=barcodeTypeVal))
			}
			//1、名片信息
			Barcode.TYPE_CONTACT_INFO  ->{
				// 1、地址 获取联系人地址信息
				 //2、地址 邮件
				//3、1、联系人姓名 -- formattedName
				//4、组织
				//5、头衔
				val contactInfo = currentBarcodes.getContactInfo()
				val addresses = contactInfo?.getAddresses()
				val emails = contactInfo?.getEmails() // 		List<Barcode.Email!>?
				val formattedName = contactInfo?.getName()?.getFormattedName()
				val organization = contactInfo?.getOrganization()
				Toast.makeText(UTSAndroid.getAppContext(), "名片信息===${addresses}--${emails}--${formattedName}--${organization}", Toast.LENGTH_LONG).show()
			}
			//2、邮件信息
			Barcode.TYPE_EMAIL ->{
				// 地址
				val emailVal = currentBarcodes.getEmail()?.getAddress()
				defaultParams.success(CallbackValType("email",  OptionType(textVal= emailVal, emailAddress=emailVal),  scanCodeType=barcodeTypeVal))
				//地址 电子邮件
			}
			//3、电话 数据 电话
			Barcode.TYPE_PHONE ->{
				// 电话号码
				val phoneVal = currentBarcodes.getPhone()?.getNumber()
				defaultParams.success(CallbackValType("phone", OptionType(textVal=phoneVal, phone=phoneVal),  scanCodeType=barcodeTypeVal))
			}
			//4、商品信息
			Barcode.TYPE_PRODUCT  ->{
				defaultParams.success(CallbackValType("product", OptionType(textVal=displayVal, proNumber=displayVal),  scanCodeType=barcodeTypeVal))
				// 商品代码
			}
			//5、短信信息
			Barcode.TYPE_SMS  ->{
				Toast.makeText(UTSAndroid.getAppContext(), "短信信息", Toast.LENGTH_LONG).show()
				//短信 电话
			}
			//6、文本信息
			Barcode.TYPE_TEXT  ->{
				// 纯文本
				var textVal: String = ""
				// The raw value is used only when it is non-empty and equal to the display value.
				// For example, raw "abc" with display "abc" gives "abc"; a null raw value gives
				// the display value, or "" if that is null too.
				if(rawVal != null && rawVal!="" && rawVal == displayVal){
					textVal= rawVal;
				}else{
					textVal= displayVal ?: ""
				}
				defaultParams.success(CallbackValType("text", OptionType(textVal=textVal),  scanCodeType=barcodeTypeVal))
			}
			//7、url链接 信息
			Barcode.TYPE_URL  ->{
				var urlVal = currentBarcodes.getUrl()?.getUrl()
				// url 标题 url
				defaultParams.success(CallbackValType("url", OptionType(textVal=rawVal, url=urlVal),  scanCodeType=barcodeTypeVal))
			}
			//8、wifi信 息
			Barcode.TYPE_WIFI ->{
				// 账号 密码 加密类型
				var wifiAccount = currentBarcodes.getWifi()?.getSsid()
				var wifiPassword = currentBarcodes.getWifi()?.getPassword()
				defaultParams.success(CallbackValType("wifi", OptionType(textVal=rawVal, ssid=wifiAccount,  password=wifiPassword), scanCodeType=barcodeTypeVal))
			}
			//10、 日历事件 信息
			Barcode.TYPE_CALENDAR_EVENT  ->{
				Toast.makeText(UTSAndroid.getAppContext(), "日历事件", Toast.LENGTH_LONG).show()
			}
			//11、 驾照信息
			Barcode.TYPE_DRIVER_LICENSE  ->{
				Toast.makeText(UTSAndroid.getAppContext(), "驾照信息", Toast.LENGTH_LONG).show()
			}
		}
		// continuous must be explicitly false here; a null value does not finish the activity.
		if(defaultParams.continuous !=null && defaultParams.continuous==false){
			this.finish();
		}
	}

	// 清除 页面 布局
	private fun clearPageView(){
		// Hides the bottom controls and unbinds every use case, so the live preview and analysis
		// stop.
		this.bottomLinearLayout?.setVisibility(View.GONE)
		this.flashlightWrapLayout?.setVisibility(View.GONE)
		this.footerAsml?.setVisibility(View.GONE)
		if(this.cameraProvider!=null) this.cameraProvider!!.unbindAll()
	}

	/**
	 * Collects every code into one array, sends it in a single success callback as optionArr with
	 * an empty main OptionType, and then finishes. Types that only show a toast are left out, so
	 * the array can be shorter than barCodes.
	 */
	private fun outputAllCodeData(barCodes: List<Barcode>){
		this.clearPageView()
		val barCodeDatas:UTSArray<OptionType> = UTSArray()
		for (i in barCodes) {
			val valueType = i.getValueType()
			val rawVal = i.getRawValue(); // 原始格式 获取条码中嵌入的原始二进制数据
			val displayVal = i.getDisplayValue() //将条码值转换为人类可读格式
			val format = i.getFormat()
			var barcodeTypeVal = "2";
			if(qrCodeFormat.includes(format)) barcodeTypeVal = "1"

			when (valueType) {
				Barcode.TYPE_UNKNOWN  ->{
					barCodeDatas.push(OptionType(textVal=rawVal, scanCodeType="0", type = "UNKNOWN"));
				}
				Barcode.TYPE_ISBN ->{
					barCodeDatas.push(OptionType(textVal=rawVal, type = "ISBN", scanCodeType=barcodeTypeVal))
				}
				//1、名片信息
				Barcode.TYPE_CONTACT_INFO  ->{
					val contactInfo = i.getContactInfo()
					val addresses = contactInfo?.getAddresses()
					val emails = contactInfo?.getEmails() // 		List<Barcode.Email!>?
					val formattedName = contactInfo?.getName()?.getFormattedName()
					val organization = contactInfo?.getOrganization()
					Toast.makeText(UTSAndroid.getAppContext(), "名片信息===${addresses}--${emails}--${formattedName}--${organization}", Toast.LENGTH_LONG).show()
				}
				Barcode.TYPE_EMAIL ->{
					// 地址
					val emailVal = i.getEmail()?.getAddress()
					barCodeDatas.push(OptionType(textVal= emailVal, emailAddress=emailVal,  scanCodeType=barcodeTypeVal,type = "email"))
					//地址 电子邮件
				}
				//3、电话 数据 电话
				Barcode.TYPE_PHONE ->{
					// 电话号码
					val phoneVal = i.getPhone()?.getNumber()
					barCodeDatas.push(OptionType(textVal=phoneVal, phone=phoneVal, type = "phone",scanCodeType=barcodeTypeVal))
				}
				//4、商品信息
				Barcode.TYPE_PRODUCT  ->{
					barCodeDatas.push(OptionType(textVal=displayVal, proNumber=displayVal, type = "product",scanCodeType=barcodeTypeVal))
					// 商品代码
				}
				//5、短信信息
				Barcode.TYPE_SMS  ->{
					Toast.makeText(UTSAndroid.getAppContext(), "短信信息", Toast.LENGTH_LONG).show()
					//短信 电话
				}
				//6、文本信息
				Barcode.TYPE_TEXT  ->{
					// 纯文本
					var textVal: String = ""
					if(rawVal != null && rawVal!="" && rawVal == displayVal){
						textVal= rawVal;
					}else{
						textVal= displayVal ?: ""
					}
					barCodeDatas.push(OptionType(textVal=textVal, type = "text", scanCodeType=barcodeTypeVal))
				}
				//7、url链接 信息
				Barcode.TYPE_URL  ->{
					var urlVal = i.getUrl()?.getUrl()
					// url 标题 url
					barCodeDatas.push(OptionType(textVal=rawVal, url=urlVal, type = "url",scanCodeType=barcodeTypeVal))
				}
				//8、wifi信 息
				Barcode.TYPE_WIFI ->{
					// 账号 密码 加密类型
					var wifiAccount = i.getWifi()?.getSsid()
					var wifiPassword = i.getWifi()?.getPassword()
					barCodeDatas.push(OptionType(textVal=rawVal,ssid = wifiAccount, password=wifiPassword, type = "wifi",scanCodeType=barcodeTypeVal))
				}
				//10、 日历事件 信息
				Barcode.TYPE_CALENDAR_EVENT  ->{
					Toast.makeText(UTSAndroid.getAppContext(), "日历事件", Toast.LENGTH_LONG).show()
				}
				//11、 驾照信息
				Barcode.TYPE_DRIVER_LICENSE  ->{
					Toast.makeText(UTSAndroid.getAppContext(), "驾照信息", Toast.LENGTH_LONG).show()
				}
			}
		}
		defaultParams.success(CallbackValType("", OptionType(), optionArr=barCodeDatas))
		this.finish()
	}

	/**
	 * Draws a marker (white circle, accent circle and white arrow) at the center of each code's
	 * bounding box, using the same factors the freeze frame was stretched by, and records each
	 * center in circleInfo under the code's index. Codes without a bounding box are skipped.
	 */
	private fun  createCodeMarkers(
		canvas:Canvas,
		barCodes: List<Barcode>,
		scaleX: Float,
		scaleY: Float
		)
	{
		val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG);
		val circlePaint2 = Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(ContextCompat.getColor(this, R.color.colorWhite));
		circlePaint.setStrokeWidth(3F);
		circlePaint2.setStyle(Paint.Style.FILL);
		circlePaint2.setColor(ContextCompat.getColor(this, R.color.colorAccent));
		circlePaint2.setStrokeWidth(3F);
		val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
		linePaint.setStyle(Paint.Style.FILL)
		linePaint.color = ContextCompat.getColor(this, R.color.colorWhite)
		linePaint.strokeWidth = 2f
		for(i in 0 until barCodes.size){
			val rect = barCodes[i].getBoundingBox()
			if(rect!= null){
				// The center is the scaled midpoint of the box. For example, with left 100, right
				// 300 and scaleX 2, the result is 200 + (600 − 200) / 2 = 400.
				val centerX = rect.left * scaleX + ((rect.right * scaleX) - (rect.left * scaleX))  / 2
				val centerY = rect.top * scaleY + (( rect.bottom * scaleY)- (rect.top * scaleY)) / 2
				val center: CicleType  = CicleType(centerX, centerY)
				circleInfo.set(i, center)
				//画大圆
				canvas.drawCircle(centerX - cRadius / 2, centerY, cRadius, circlePaint)
				//画小圆
				canvas.drawCircle(centerX - cRadius / 2, centerY, cNRadius, circlePaint2)
				// 画箭头
				val path = Path()
				// Every shape is shifted left by cRadius / 2, which is 25 px. The path is a 20×20
				// square ending at that x, followed by a triangle whose tip lies 20 px to the
				// right of it, forming a right-pointing arrow inside the circle.
				path.moveTo(centerX - cRadius / 2 - 20F, centerY - 10F)
				path.lineTo(centerX - cRadius / 2, centerY - 10F)
				path.lineTo(centerX - cRadius / 2, centerY - 10F + 20F)
				path.lineTo(centerX - cRadius / 2 - 20F, centerY - 10F + 20F)
				path.lineTo(centerX - cRadius / 2 - 20F, centerY - 10F)

				path.moveTo(centerX - cRadius / 2, centerY - 10F)
				path.lineTo(centerX - cRadius / 2, centerY - 10F -10F)
				path.lineTo(centerX - cRadius / 2 + 20F, centerY)
				path.lineTo(centerX - cRadius / 2, centerY + 20F)
				path.lineTo(centerX - cRadius / 2, centerY + 10F )
				path.close()
				canvas.drawPath(path, linePaint)
			}
		}
	}
	 /**
	  * For 0 degrees it returns a mutable ARGB_8888 copy. Any other angle returns a new rotated
	  * bitmap; for example, 640×480 at 90 degrees becomes 480×640.
	  */
	 private fun rotateBitmap(original: Bitmap, degrees: Int): Bitmap {
		 if (degrees == 0) return original.copy(Bitmap.Config.ARGB_8888, true)
		 val matrix = Matrix().apply {
			 postRotate(degrees.toFloat())
		 }
		 return Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
	 }
	private fun translateX(x: Float): Float {
		// Multiplies by the factor that initScale stored; until initScale runs, that factor is 0.
		return (x * this.scaleX).toFloat()
	}
	private fun translateY(y: Float): Float {
		return (y * this.scaleY).toFloat()
	}

    private  fun translateRect(rect: Rect): RectF{
		// Maps each edge on its own, so the rectangle only scales and is not rotated.
		console.log("原始矩形:", rect)
		return RectF(
			this.translateX(rect.left.toFloat()),
			this.translateY(rect.top.toFloat()),
			this.translateX(rect.right.toFloat()),
			this.translateY(rect.bottom.toFloat())
		)
	}

	// 记算 X/Y 方向的 缩放比例
	private fun initScale(imageWidth : Int, imageHeight : Int){
		// Area-scan mode leaves the factors unchanged. In portrait, the image width is matched to
		// the overlay height. For example, an overlay of 1080×2160 with a 640×480 image gives
		// scaleY 2160/640 = 3.375 and scaleX 1080/480 = 2.25.
		if(defaultParams.scanBox !=null && defaultParams.scanBox==true){

		}else{
			if (this.isPortraitMode(this)) {
				// 竖屏模式：交换宽高
				console.log("overlay-width", this.overlay!!.getWidth())
				console.log("overlay-height", this.overlay!!.getHeight())
				console.log("imageWidth", imageWidth)
				console.log("imageHeight", imageHeight)
				this.scaleY = this.overlay!!.getHeight().toFloat() / imageWidth
				this.scaleX = this.overlay!!.getWidth().toFloat() / imageHeight
			} else {
				// 横屏模式
				this.scaleY = this.overlay!!.getHeight().toFloat() / imageHeight
				this.scaleX = this.overlay!!.getWidth().toFloat() / imageWidth
			}
		}

	}
	// 检测是否为竖屏模式
	private fun isPortraitMode(context: Context): Boolean {
		// Square and undefined orientations count as not portrait.
		val configuration = context.getResources().getConfiguration()
		// 获取当前设备的方向
		return configuration.orientation == Configuration.ORIENTATION_PORTRAIT
	}
	// 拍照 文件
	private fun takePhoto() {
		// Always writes to the same photo.jpg in the app's pictures folder, so each capture
		// replaces the last one. imageCapture must already be set, and the callback runs on the
		// main executor.
		val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg")
		val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()
		this.imageCapture!!.takePicture(
			outputOptions,
			ContextCompat.getMainExecutor(this),
			ImageCapturedCallback(file)
		)
	}
	/**
	 * Handles one detector result. A non-null imgProxy marks a camera frame that this listener
	 * must close, while null marks an album image; host is the activity to finish. In
	 * non-continuous mode, the first found code ends analysis by closing the detector.
	 */
	inner class OnSuccessListenerClass(
		imgProxy: ImageProxy?,
		w:Number,
		h:Number,
		activity: Activity,
	):  OnSuccessListener<MutableList<Barcode>> {
		var imageProxy = imgProxy;
		var img_w = w
		var img_h = h
		var host: Activity = activity ;
		override fun onSuccess(barCodes: MutableList<Barcode>) {
			// Stops the retry timer, because a result has been found.
			if(barCodes.size>0 ){
				ivStatus = true
				isFinish = true
				if(Interval !=null){
					clearInterval(Interval!!)
					Interval = null
					TimeoutNum = 0
				}
				if(defaultParams.continuous!=null && defaultParams.continuous==true) { // 连续扫码
					// While continuous scanning is paused, the frame is released and the zoom
					// reset to 1, with no report, sound or vibration.
					if(continuousScanIsStop== true){
						this@MyMlkitScanActivity.toastIns?.cancel()
						this.imageProxy?.close()
						this@MyMlkitScanActivity.triggerAutoSetZoomRatio(1)
						return
					}
					// In continuous mode only the first code in the list is reported.
					if(defaultParams.scanBox!=null && defaultParams.scanBox==true){
						scanBoxOverlay?.getBarcodesInfo(barCodes[0], true)
					}else{
						this@MyMlkitScanActivity.getBarcodesInfo(barCodes[0])
					}
					if(defaultParams.showToast!=null && defaultParams.showToast==true){
						this@MyMlkitScanActivity.toastIns = Toast.makeText(UTSAndroid.getAppContext(), defaultParams.showToastText, Toast.LENGTH_SHORT)
						this@MyMlkitScanActivity.toastIns?.show()
					}
					// The frame stays open for continuousDelay, which holds back the next frame,
					// and then it is released and the zoom returns to 1.
					clearTimeout(this@MyMlkitScanActivity.continuousTimeout)
					this@MyMlkitScanActivity.continuousTimeout =  setTimeout({
						this@MyMlkitScanActivity.toastIns?.cancel()
						this.imageProxy?.close()
						this@MyMlkitScanActivity.triggerAutoSetZoomRatio(1)
					}, defaultParams.continuousDelay!!)
				}else{ // 不是连续扫码
					// Camera frame in non-continuous mode. Area-scan mode draws and reports the
					// first code; a single code is reported and the camera unbound; several codes
					// become a freeze frame to pick from.
					if(this.imageProxy!=null){

						val instance = MyMlkitScanActivity.getInstance()
						if(defaultParams.scanBox!=null &&  defaultParams.scanBox==true){// 区域识别
							scanBoxOverlay?.addRect(UTSArray(), barCodes, host)
							scanBoxOverlay?.getBarcodesInfo(barCodes[0], false)
						}else if (barCodes.size == 1) {
							overlay?.addRect(UTSArray(), barCodes, null)
							if(instance!=null && defaultParams.outputAllCodeData==true){
								overlay!!.addRect(UTSArray(), barCodes, null)
								instance.outputAllCodeData(barCodes)
								return
							}
							else{
								this@MyMlkitScanActivity.getBarcodesInfo(barCodes[0])
								// 关闭摄像头
								this@MyMlkitScanActivity.cameraProvider?.unbindAll()
								console.log("已解绑摄像头")
							}
						} else {// 多个二维码
							// If outputAllCodeData is true, every code is reported at once and the
							// method returns before the detector is closed and before the sound
							// plays.
							this@MyMlkitScanActivity.recordBarCodes.clear()
							if(instance!=null &&  defaultParams.outputAllCodeData==true){
								overlay!!.addRect(UTSArray(), barCodes, null)
								instance.outputAllCodeData(barCodes)
								return
							}else{
								this@MyMlkitScanActivity.recordBarCodes = barCodes // 保存识别的 类型、内容、二维码 及 识别区域 到全局
								var rectList: UTSArray<RectF> = UTSArray()
								for (i in 0 until barCodes.size) {
									val boundingBox = barCodes[i].getBoundingBox()
									rectList.push(
										RectF(
											boundingBox?.left!!.toFloat(),
											boundingBox?.top!!.toFloat(),
											boundingBox?.right!!.toFloat(),
											boundingBox?.bottom!!.toFloat()
										)
									)
								}
								// The frame is turned into a bitmap and rotated upright.
								// clearPageView then unbinds the camera so the preview stops
								// behind the still image.
								var bitmap: Bitmap? = this.imageProxy?.toBitmap()
								val rotationDegrees= this.imageProxy!!.getImageInfo().getRotationDegrees()
								this@MyMlkitScanActivity.clearPageView()
								bitmap = this@MyMlkitScanActivity.rotateBitmap(bitmap!!, rotationDegrees)
								val bitmapWidth = bitmap.getWidth()
								val bitmapHeight = bitmap.getHeight()
								if(instance!=null){
									// For example, a 1080×2400 screen over a rotated 480×640
									// bitmap gives scaleX 2.25 and scaleY 3.75.
									val scaleX = instance.device_w / bitmapWidth.toFloat() // 图像坐标转视图坐标 x X轴系数
									val scaleY = instance.device_h / bitmapHeight.toFloat() // 图像坐标转视图坐标 y Y轴系数

									// The bitmap shown in ivPic is the one the canvas draws the
									// markers on, so the markers land on the stretched codes. The
									// overlay receives the unscaled image-space rectangles.
									val mutableBitmap: Bitmap =  Bitmap.createScaledBitmap(bitmap, instance.device_w, instance.device_h, true )
									val canvas = Canvas(mutableBitmap);
									this@MyMlkitScanActivity.ivPic!!.setImageBitmap(mutableBitmap)
									overlay!!.addRect(rectList, barCodes, null)
									instance.createCodeMarkers(canvas, barCodes, scaleX, scaleY)
									this@MyMlkitScanActivity.ivPic!!.post{

									}
									// A tap on a marked code reports that code; every touch is consumed
									// so none reaches the preview underneath.
									this@MyMlkitScanActivity.ivPic!!.setOnTouchListener(BitmapTouchListener(instance, scaleX, scaleY, this@MyMlkitScanActivity))
								}

							}
						}

					}else{
						// Album image. Area-scan mode only logs a message; otherwise the first
						// code is reported and the screen finishes after 500 ms.
						if(defaultParams.scanBox!=null && defaultParams.scanBox==true){
							console.log("区域识别不支持相册图片识别")
						}else{
							// 单个二维码直接关闭 系统
							overlay!!.closeOverly()
							this@MyMlkitScanActivity.getBarcodesInfo(barCodes[0])
						}

						clearTimeout(this@MyMlkitScanActivity.finishTimeout)
						this@MyMlkitScanActivity.finishTimeout = setTimeout({
							this.host.finish()
						}, 500)
					}
					// onSuccess 回调 只生效一个
					this@MyMlkitScanActivity.detector?.close()
					this.imageProxy?.close()
					this@MyMlkitScanActivity.detector = null
				}
				// 触发声音
				this@MyMlkitScanActivity.mediaPlayer?.start()
				// 触发扫码 震动
				openVibrator()
			}else{
				// A toast for an empty result appears only for album images; empty camera frames
				// simply move on to the next frame.
				if(this.imageProxy == null){
					this@MyMlkitScanActivity.toastIns = Toast.makeText(UTSAndroid.getAppContext(), defaultParams.customFailToatText!!, Toast.LENGTH_SHORT)
					this@MyMlkitScanActivity.toastIns?.show()
				}
				// The timeout is checked only when a result comes back empty while the timer is
				// running. At 800 ms per tick, 20 ticks are about 16 seconds. The activity
				// finishes first, and then the error is reported.
				if(this@MyMlkitScanActivity.Interval!=null && this@MyMlkitScanActivity.TimeoutNum >=20){
					this@MyMlkitScanActivity.detector?.close()
					this@MyMlkitScanActivity.detector = null
					clearInterval(this@MyMlkitScanActivity.Interval!!)
					this@MyMlkitScanActivity.Interval = null
					this@MyMlkitScanActivity.TimeoutNum = 0
					this.host.finish()
					defaultParams.error(ErrorCallbackValType("error", "未识别到二维码！"))
					return;
				}

				// Starts the timer only once. In area-scan mode its ticks still count toward the
				// timeout but never zoom. Auto zoom needs a camera frame, autoZoom set to true and
				// continuous explicitly false, and it uses the proxy of the listener that started
				// the timer.
				if(this@MyMlkitScanActivity.Interval == null){
					this@MyMlkitScanActivity.Interval = setInterval( {
							this@MyMlkitScanActivity.TimeoutNum = this@MyMlkitScanActivity.TimeoutNum + 1
							if(defaultParams.scanBox!=null && defaultParams.scanBox==true){ // 区域识别
								return@setInterval
							}
							if(this.imageProxy!=null && defaultParams.autoZoom!=null && defaultParams.autoZoom==true && (defaultParams.continuous!=null && defaultParams.continuous==false)){
								this@MyMlkitScanActivity.triggerAutoSetZoomRatio(null);
							}
						},
						800)
				}

				// Releasing the frame lets CameraX deliver the next one for analysis.
				this.imageProxy?.close()
			}
		}
	}
	/**
	 * Only logs the error; OnCompleteListenerClass releases the frame of a failed task.
	 */
	private inner class OnFailureListenerClass: OnFailureListener {
		override fun onFailure(e: Exception) {
			console.log( "-----onFailure---:" + e)
		}
	}
	private inner class OnCompleteListenerClass(var imageProxy: ImageProxy?) : OnCompleteListener<List<Barcode>>{
		override fun onComplete(task: Task<List<Barcode>>) {
			//调用成功或者失败时都会执行
			// A failed frame is released here, so analysis delivers the next one.
			if (!task.isSuccessful()) this.imageProxy?.close()
		}
	}
	/**
	 * On ACTION_DOWN it plays the overlay's focus animation, focuses (autofocus only) on the
	 * touched point and raises the zoom by 0.1, for example from 1.0 to 1.1. Taps are ignored
	 * after a result and in area-scan mode, and every touch is consumed.
	 */
	inner class OnPriviewTouchListenerClass: View.OnTouchListener {
		override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
			when (motionEvent.getAction()) {
				MotionEvent.ACTION_DOWN ->{
					val touchX = motionEvent.getX()
					val touchY = motionEvent.getY()
					// 二维码已经识别完成，此时活页面不能触摸
					if(this@MyMlkitScanActivity.isFinish) return true
					if(defaultParams.scanBox!=null &&  defaultParams.scanBox==true){ // 区域识别
						return true
					}
					// 触发对焦动画
					overlay?.startFocusAnimation(touchX, touchY)
					val factory : MeteringPointFactory? =  this@MyMlkitScanActivity.mPreviewView?.getMeteringPointFactory()
					val focusPoint  = factory?.createPoint(motionEvent.getX(), motionEvent.getY())
					val cameraControl = this@MyMlkitScanActivity.mCameraInfo?.getCameraControl()
					cameraControl?.setExposureCompensationIndex(0)
					var focusAction = FocusMeteringAction.Builder(focusPoint!!, FocusMeteringAction.FLAG_AF).build()
					cameraControl?.startFocusAndMetering(focusAction)
					val currentZoomRatio = this@MyMlkitScanActivity.mCameraInfo?.getCameraInfo()?.getZoomState()?.getValue()?.getZoomRatio() as Float
					cameraControl?.setZoomRatio((currentZoomRatio + 0.1).toFloat())
				}
			}
			// 返回true表示事件已处理
			return true

		}
	}
	/**
	 * After a capture is saved, it shows the photo rotated in ivPic, hides the bottom controls and
	 * unbinds the camera.
	 */
	private inner class ImageCapturedCallback(imgFile:File): ImageCapture.OnImageSavedCallback {
		var file: File  = imgFile;
		override fun onImageSaved( outputFileResults: ImageCapture.OutputFileResults ) {
			if (this@MyMlkitScanActivity.ivPic != null) {
				val bitmap = BitmapFactory.decodeFile(this.file.getAbsolutePath())
				val rotation = this@MyMlkitScanActivity.getWindowManager().getDefaultDisplay().getRotation().toInt()
				// Adds the display's getRotation value to the EXIF degrees and takes the sum
				// modulo 360.
				val rotationDegrees = (rotation + getImageRotation(this.file)) % 360
				val metrics = DisplayMetrics()
				this@MyMlkitScanActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics)
				val matrix = Matrix()
				matrix.postRotate(rotationDegrees.toFloat())
				val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
				this@MyMlkitScanActivity.ivPic?.setImageBitmap(rotatedBitmap)
				// 隐藏 底部日容器
				this@MyMlkitScanActivity.bottomLinearLayout?.setVisibility(View.GONE)
				this@MyMlkitScanActivity.flashlightWrapLayout?.setVisibility(View.GONE)
				this@MyMlkitScanActivity.footerAsml?.setVisibility(View.GONE)
			}

			this@MyMlkitScanActivity.cameraProvider?.unbindAll()
		}

		// 在扫码遮罩上绘制识别区域
		private fun createCircle(barCodes: UTSArray<RectF>) {
			// Requires weakActivity to be set and forwards the rectangles to the overlay with no
			// barcodes.
			val activity: MyMlkitScanActivity = MyMlkitScanActivity.weakActivity?.get()!!
			this@MyMlkitScanActivity.overlay?.addRect(barCodes, UTSArray(), activity)
		}

		override fun onError( exception: ImageCaptureException ) {
			console.log("======", "拍照失败=---:" + exception.imageCaptureError)
		}

		// 获取图片的旋转角度
		private fun getImageRotation(file: File): Int {
			// Only the three plain EXIF rotation tags give 90, 180 or 270 degrees; every other
			// tag, mirrored ones included, gives 0.
			var rotation = 0
			val exif = ExifInterface(file.getAbsolutePath())
			val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
			when (orientation) {
				ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90
				ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180
				ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270
			}
			return rotation
		}
	}



	fun setContinuousScanStatus(stop: Boolean) {
		// Passing true pauses reporting in continuous mode until false is passed again.
		this.continuousScanIsStop = stop
	}

	/**
	 * Crops each frame to the scan box when both previewView and scanBox are given, and uses the
	 * full frame otherwise. The no-argument Handler binds to the Looper of the thread that
	 * constructs it, so the delayed posts run there.
	 */
	inner class ImgAnalysis(private var previewView: PreviewView?, private var scanBox: BoxView?  ): ImageAnalysis.Analyzer {
		private var handler: Handler = Handler()
		private var delay: Number = 200 // 延迟 200 毫秒执行
		/**
		 * Returns null, so the analyzer requests no particular target resolution.
		 */
		override fun getDefaultTargetResolution(): Size? {
			 return null
		}

		/**
		 * Each frame goes to the detector after a 200 ms delay on the handler's looper. The
		 * ImageProxy stays open until OnSuccessListenerClass closes it (OnCompleteListenerClass when
		 * the detector fails), which paces the flow of frames.
		 */
		override fun analyze(imageProxy: ImageProxy) {
			// Width and height of the frame before rotation, passed on to the success listener.
			val imgWidth = imageProxy.getWidth();
			val imgHeight = imageProxy.getHeight();
			try {
				if(this.previewView == null || this.scanBox == null){
					// A frame without an image is closed at once, so analysis keeps receiving
					// frames.
					if (imageProxy.getImage() != null &&  imageProxy.getImageInfo().getRotationDegrees() >= 0) {
						val image = imageProxy.getImage()
						val inputImage = InputImage.fromMediaImage(image!!, imageProxy.getImageInfo().getRotationDegrees())
						this.handler.postDelayed({
							val activity = weakActivity?.get()
							if(activity!=null && !activity.isDestroyed) {
								var task =  activity.detector?.process(inputImage)
                                task?.addOnSuccessListener(OnSuccessListenerClass(imageProxy, imgWidth, imgHeight, activity))
								task?.addOnFailureListener(OnFailureListenerClass())
								task?.addOnCompleteListener(OnCompleteListenerClass(imageProxy))
							}
						}, delay.toLong())
					} else {
						console.log("error---Invalid parameters for InputImage")
						imageProxy.close()
					}
				}else{
					// 只识别扫码框内的区域
					val bitmap = this.cropToScanArea(imageProxy, this.scanBox!!, this.previewView!!)

					if(bitmap == null) {
						console.log("error---Invalid parameters for InputImage")
						imageProxy.close()
						return
					}
					// cropToScanArea has already turned the bitmap upright.
					val inputImage = InputImage.fromBitmap(bitmap, 0)

					this.handler.postDelayed({
						val activity = weakActivity?.get()
						if(activity!=null && !activity.isDestroyed){
							var task =  activity.detector?.process(inputImage)
							task?.addOnSuccessListener(OnSuccessListenerClass(imageProxy, imgWidth, imgHeight, activity))
							task?.addOnFailureListener(OnFailureListenerClass())
							task?.addOnCompleteListener(OnCompleteListenerClass(imageProxy))
						}
					}, delay.toLong())
				}
			} catch (e: Exception){
				console.log("fail---------", e)
			}
		}
		/**
		 * Converts the box's scan rectangle into preview coordinates by using the screen-position
		 * difference between the two views. For example, a box at (0, 300) with the preview at (0,
		 * 100) and a scanPoint of (140, 200, 940, 1000) gives (140, 400, 940, 1200).
		 */
		private fun getBoxViewInPreviewCoordinates(boxView: BoxView, previewView: View): Rect {
			// 获取两个View的全局坐标位置
			val boxViewLocation = IntArray(2)
			boxView.getLocationOnScreen(boxViewLocation)

			val previewViewLocation = IntArray(2)
			previewView.getLocationOnScreen(previewViewLocation)

			// 计算BoxView在预览视图中的相对位置
			val left = boxViewLocation[0] - previewViewLocation[0]
			val top = boxViewLocation[1] - previewViewLocation[1]

			// 获取scanPoint中的坐标
			val scanPoint = boxView.getScanPoint()

			// 计算最终位置（在预览视图中的绝对位置）
			val finalLeft = left + scanPoint.getLeft().toInt()
			val finalTop = top + scanPoint.getTop().toInt()
			val finalRight = left + scanPoint.getRight().toInt()
			val finalBottom = top + scanPoint.getBottom().toInt()

			return Rect(finalLeft, finalTop, finalRight, finalBottom)
		}
		/**
		 * Maps the scan box into image coordinates for the frame's rotation, clamps the result to
		 * the bitmap, crops it and turns the crop upright. It returns null on any error or when
		 * the crop is too small, and the caller then closes the frame.
		 */
		private fun cropToScanArea(imageProxy: ImageProxy, boxView: BoxView, previewView: PreviewView): Bitmap? {
			try {
				// 1. 获取预览视图的宽高
				val previewViewWidth = previewView.width;
				val previewViewHeight = previewView.height

				// 2. 获取图像的宽高
				val imageWidth = imageProxy.getWidth()
				val imageHeight = imageProxy.getHeight()

				// 3. 从View获取扫描区域（预览视图坐标系中的位置）
				val boxViewInPreview = this.getBoxViewInPreviewCoordinates(boxView, previewView)
				// 获取设备的旋转角度（这个值可能需要调整）
				val rotationDegrees = imageProxy.getImageInfo().getRotationDegrees()

				// 将预览坐标转换为图像坐标
				val imageRect = calculateImageRectWithRotation(
					boxViewInPreview,
					previewViewWidth,
					previewViewHeight,
					imageWidth,
					imageHeight,
					rotationDegrees
				)
				// 5. 将ImageProxy转换为Bitmap
				val fullBitmap = imageProxy.toBitmap()

				// 6. 确保裁剪区域在bitmap范围内
				val finalImageRect = this.ensureRectInBounds(
					imageRect,
					fullBitmap.getWidth(),
					fullBitmap.getHeight()
				)

				// 7. 验证裁剪区域是否有效
				if (finalImageRect.width() <= 10 || finalImageRect.height() <= 10) {
					// A crop of 10 px or less on either side is rejected.
					console.error("截取区域太小:", finalImageRect.width(), finalImageRect.height())
					return null
				}

				// 8. 裁剪bitmap
				val croppedBitmap = Bitmap.createBitmap(
					fullBitmap,
					finalImageRect.left,
					finalImageRect.top,
					finalImageRect.width(),
					finalImageRect.height()
				)

				// 9. 如果有需要，根据旋转角度调整bitmap
				val rotatedBitmap = if (rotationDegrees != 0) {
					// Only 90, 180 and 270 degrees are rotated; any other value keeps the crop as
					// it is.
					this.rotateBitmap(croppedBitmap, rotationDegrees)
				} else {
					croppedBitmap
				}

				return rotatedBitmap

			} catch (e: Throwable) {
				console.error("截取失败:", e)
				return null
			}
		}

		/**
		 * Scales preview coordinates into image coordinates and swaps the axes for 90 and 270
		 * degrees. For example, with a 1080×1920 preview, a 960×540 image and a rotation of 90,
		 * both scales are 0.5, and the box (240, 660, 840, 1260) maps to (330, 120, 630, 420).
		 * Rotation 0 and any unexpected value use the unrotated mapping; every edge is rounded
		 * down.
		 */
		private fun calculateImageRectWithRotation(
			previewRect: Rect,
			previewWidth: Number,
			previewHeight: Number,
			imageWidth: Number,
			imageHeight: Number,
			rotation: Number
		): Rect {

			// 基础缩放比例
			val scaleX = imageWidth / previewWidth
			val scaleY = imageHeight / previewHeight

			return when (rotation) {
				90 -> {
					val scaleXRotated = imageWidth / previewHeight
					val scaleYRotated = imageHeight / previewWidth

					Rect(
						Math.floor(previewRect.top * scaleXRotated).toInt(),
						Math.floor((previewWidth - previewRect.right) * scaleYRotated).toInt(),
						Math.floor(previewRect.bottom * scaleXRotated).toInt(),
						Math.floor((previewWidth - previewRect.left) * scaleYRotated).toInt()
					)
				}
				270 -> {
					val scaleXRotated = imageWidth / previewHeight
					val scaleYRotated = imageHeight / previewWidth
					Rect(
						Math.floor((previewHeight - previewRect.bottom) * scaleXRotated).toInt(),
						Math.floor(previewRect.left * scaleYRotated).toInt(),
						Math.floor((previewHeight - previewRect.top) * scaleXRotated).toInt(),
						Math.floor(previewRect.right * scaleYRotated).toInt()
					)
				}
				180 -> {
					Rect(
						Math.floor((previewWidth - previewRect.right) * scaleX).toInt(),
						Math.floor((previewHeight - previewRect.bottom) * scaleY).toInt(),
						Math.floor((previewWidth - previewRect.left) * scaleX).toInt(),
						Math.floor((previewHeight - previewRect.top) * scaleY).toInt()
					)
				}
				0 -> {
					Rect(
						Math.floor(previewRect.left * scaleX).toInt(),
						Math.floor(previewRect.top * scaleY).toInt(),
						Math.floor(previewRect.right * scaleX).toInt(),
						Math.floor(previewRect.bottom * scaleY).toInt()
					)
				}
				else -> {
					Rect(
						Math.floor(previewRect.left * scaleX).toInt(),
						Math.floor(previewRect.top * scaleY).toInt(),
						Math.floor(previewRect.right * scaleX).toInt(),
						Math.floor(previewRect.bottom * scaleY).toInt()
					)
				}
			}
		}

		// 旋转bitmap
		private fun rotateBitmap(bitmap: Bitmap, rotation: Number): Bitmap {
			// Unlike the activity's own rotateBitmap, this returns the input bitmap itself, not a
			// copy, for angles other than 90, 180 and 270.
			val matrix = Matrix()
			when (rotation) {
				90 -> matrix.postRotate(90f)
				180 -> matrix.postRotate(180f)
				270 -> matrix.postRotate(270f)
				else -> return bitmap
			}
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
		}

		// 确保矩形在bitmap范围内
		private fun ensureRectInBounds(rect: Rect, maxWidth: Number, maxHeight: Number): Rect  {
			// Keeps at least 1 px of width and height inside the bitmap. For example, (−20, 100,
			// 700, 600) on a 640×480 bitmap becomes (0, 100, 640, 480).
			val left = Math.max(0, Math.min(rect.left, maxWidth - 1))
			val top = Math.max(0, Math.min(rect.top, maxHeight - 1))
			val right = Math.max(left + 1, Math.min(rect.right, maxWidth))
			val bottom = Math.max(top + 1, Math.min(rect.bottom, maxHeight))

			return Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
		}
	}
}
