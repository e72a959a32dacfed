/*
 * Sets up the scanner's camera once the activity's cameraProviderFuture is ready. It builds
 * preview, image-analysis and capture use cases, picks a lens and rebinds all three to the
 * activity's lifecycle. It then wires the preview surface, zoom limit, autofocus, touch handler
 * and bottom buttons. Results are stored in fields of activity, while the analyzer and the preview
 * touch listener are inner classes created on outer. All steps run in order inside one try, so any
 * throw, such as no camera matching the chosen lens, is logged and skips every later step,
 * including the button setup.
 */
package uts.sdk.modules.zgScanCode

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase

import io.dcloud.uni_modules.zg_scan_code.R
import io.dcloud.uts.console

internal class IntentRunableCameraProvid(
    private val activity: MyMlkitScanActivity,
    private val outer: MyMlkitScanActivity,
    private val cameraList: Array<String>,
    private val cameraManager: CameraManager
) : Runnable {
    override fun run() {
        try {
            // 相机提供者初始化
            activity.cameraProvider = activity.cameraProviderFuture?.get()
            // 预览对象
            activity.preview = Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .build()

            // 图像分析用例
            activity.mImageAnalysis = ImageAnalysis.Builder()
                .setTargetResolution(Size(activity.device_w, activity.device_h))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .build()

            // yuv数据流
            val analysis: ImageAnalysis = activity.mImageAnalysis!!
            // ImgAnalysis 为内部类
            analysis.setAnalyzer(activity.analysisExecutor,
                outer.ImgAnalysis(activity.mPreviewView, activity.scanBoxOverlay))
            // 拍照用例
            activity.imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()

            // CameraCharacteristics and CameraSelector number the lenses alike; the back lens is the
            // default.
            var facing = CameraSelector.LENS_FACING_BACK

            // 只有一个摄像头时使用它的朝向
            if (cameraList.size == 1) {
                // With a single camera its own facing is read, so a device with only a front
                // camera still binds; the !! throws if the characteristic is absent.
                val characteristics = cameraManager.getCameraCharacteristics(cameraList[0])
                facing = characteristics.get(CameraCharacteristics.LENS_FACING)!!
            }
            
            val lens: Int

            // With several cameras and a cameraType, "FRONT" selects the front lens and any other
            // value the back. Otherwise the facing found above is used: the only camera's own, or
            // the back.
            if(defaultParams.cameraType != null && cameraList.size != 1){
                if(defaultParams.cameraType == "FRONT"){
                    lens = CameraSelector.LENS_FACING_FRONT;
                } else {
                    lens = CameraSelector.LENS_FACING_BACK;
                }
            } else {
                lens = facing;
            }

            val cameraSelector: CameraSelector = CameraSelector.Builder()
                .requireLensFacing(lens)
                .build()

            // 解绑所有用例
            activity.cameraProvider?.unbindAll()

            // 需要绑定的用例
            val useCases = mutableListOf<UseCase>()
            // All three use cases go into one bindToLifecycle call after unbindAll, so any earlier
            // binding is cleared and the set is bound together; imageCapture and preview must
            // already be built, or !! throws.
            useCases.add(activity.imageCapture!!)
            useCases.add(analysis)
            useCases.add(activity.preview!!)

            // 统一绑定用例，确保预览一致
            activity.mCameraInfo = activity.cameraProvider?.bindToLifecycle(
                activity,
                cameraSelector,
                *useCases.toTypedArray()
            )

            // The surface is attached after binding, taken from the activity's preview view; a
            // null mPreviewView passes null, which leaves the preview with no surface.
            activity.preview?.setSurfaceProvider(activity.mPreviewView?.surfaceProvider)
            console.log("✅相机已绑定预览")
            // 放大倍率
            activity.maxZoomRatio = activity.mCameraInfo?.cameraInfo?.zoomState?.value?.maxZoomRatio as Float

            // 触发自动对焦
            activity.triggerAutoFocus()

            activity.mPreviewView?.setOnTouchListener(outer.OnPriviewTouchListenerClass())

            // 打开闪光灯按钮
            val flashlightText = activity.findViewById<TextView>(R.id.text_flashlight)
            // The label starts as the turn-on text; FlashlightToggleListener swaps it on each tap.
            flashlightText.text = activity.lightOnText
            val flashlight = activity.findViewById<ImageView>(R.id.flashlight)
            val openLightListener = OpenLightListener(activity)
            // Clicks on the flashlight icon reach OpenLightListener, which forwards them to
            // FlashlightToggleListener to flip the torch.
            openLightListener.setOnOpenLightListener(FlashlightToggleListener(activity, flashlight, flashlightText))

            flashlight?.setOnClickListener(openLightListener)
            // 打开相册按钮
            if (defaultParams.photoText != null && defaultParams.photoText != "" && defaultParams.showPhotoAlbum == true) {
                // The album label is only replaced when photoText is non-empty and showPhotoAlbum
                // is true; otherwise the layout's own text stays.
                val albumText = activity.findViewById<TextView>(R.id.text_asml)
                albumText?.text = defaultParams.photoText
            }
            // 隐藏闪光灯按钮
            if (defaultParams.showLamplight != null && defaultParams.showLamplight == false) {
                (flashlight.getParent() as LinearLayout).setVisibility(View.GONE);
            }
        } catch (e: Throwable) {
            // Errors are only logged and not rethrown, so the caller is never told that setup
            // failed.
            console.log(e);
        }
    }
}
