// Stand-in for CameraX (androidx.camera), which no registry here serves, over no camera device:
// the scene is the picture that the system property "camera.image" names, read for each frame.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.Arrays;
import java.util.List;

/**
 * The camera device: it runs while its owner is at least STARTED, and on each frame shows the
 * scene in the preview and hands it to the analyzer (one frame at a time).
 */
public final class Camera implements CameraControl, CameraInfo, LifecycleEventObserver {
    /**
     * Fixed here, whereas CameraX reads the maximum zoom from the device.
     */
    private static final float MAX_ZOOM_RATIO = 8f;
    private static final long FRAME_INTERVAL_MS = 33;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LifecycleOwner owner;
    private final List<UseCase> useCases;
    private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(new ZoomState(1f, MAX_ZOOM_RATIO));
    private boolean running;
    private boolean frameOut;
    private final Runnable frameTask = this::frame;

    /** Binds the use cases; the caller is ProcessCameraProvider, on the main thread. */
    public Camera(LifecycleOwner owner, UseCase... useCases) {
        this.owner = owner;
        this.useCases = Arrays.asList(useCases);
        for (UseCase useCase : useCases) useCase.camera = this;
        owner.getLifecycle().addObserver(this);
    }

    public CameraControl getCameraControl() {
        return this;
    }

    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            unbind();
            return;
        }
        running = source.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        requestFrame();
    }

    /** Stops the camera and frees its use cases. */
    public void unbind() {
        running = false;
        main.post(() -> owner.getLifecycle().removeObserver(this));
        for (UseCase useCase : useCases) {
            if (useCase.camera == this) useCase.camera = null;
        }
    }

    void requestFrame() {
        main.removeCallbacks(frameTask);
        main.postDelayed(frameTask, FRAME_INTERVAL_MS);
    }

    private void frame() {
        if (!running) return;
        Bitmap scene = scene();
        for (UseCase useCase : useCases) {
            if (useCase.camera != this) continue;
            if (useCase instanceof Preview) ((Preview) useCase).show(scene);
            if (useCase instanceof ImageAnalysis && !frameOut) {
                ImageAnalysis analysis = (ImageAnalysis) useCase;
                ImageAnalysis.Analyzer analyzer = analysis.analyzer;
                if (analyzer == null) continue;
                frameOut = true;
                ImageProxy proxy = new ImageProxy(scene, () -> main.post(() -> {
                    frameOut = false;
                    requestFrame();
                }));
                analysis.executor.execute(() -> analyzer.analyze(proxy));
            }
        }
    }

    /** What is in front of the lens: the picture that "camera.image" names, or a plain grey frame. */
    static Bitmap scene() {
        String path = System.getProperty("camera.image");
        Bitmap picture = path == null || path.isEmpty() ? null : BitmapFactory.decodeFile(path);
        if (picture != null) return picture.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap grey = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        return grey;
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        // The flag is ignored and nothing changes, unlike CameraX, which switches the torch.
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        // Clamps to the range 1 to 8 and always succeeds, whereas CameraX fails the future for a
        // ratio outside the camera's range.
        zoomState.setValue(new ZoomState(Math.max(1f, Math.min(ratio, MAX_ZOOM_RATIO)), MAX_ZOOM_RATIO));
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Integer> setExposureCompensationIndex(int value) {
        // Accepts any index and echoes it back, whereas CameraX fails the future for an index
        // outside the supported range.
        return Futures.immediateFuture(value);
    }

    @Override
    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        // Always reports success at once, whereas CameraX focusing can end unsuccessfully.
        return Futures.immediateFuture(new FocusMeteringResult(true));
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }
}
