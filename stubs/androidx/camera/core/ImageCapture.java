// Stand-in for CameraX (androidx.camera), which no registry here serves, over no camera device:
// the scene is the picture that the system property "camera.image" names, read for each frame.
package androidx.camera.core;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/** Takes the current frame as a JPEG file. */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAMERA_CLOSED = 3;

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
    }

    /**
     * Writes the JPEG on the calling thread before returning, and only the callbacks go to the
     * executor, where CameraX saves in the background and returns at once.
     */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        if (camera == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ERROR_CAMERA_CLOSED, "not bound", null)));
            return;
        }
        Bitmap frame = Camera.scene();
        try (OutputStream out = new FileOutputStream(options.file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ERROR_FILE_IO, e.getMessage(), e)));
        }
    }

    public static final class Builder {
        /**
         * The mode is ignored here, unlike in CameraX.
         */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
