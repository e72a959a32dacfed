// Stand-in for CameraX (androidx.camera), which no registry here serves, over no camera device:
// the scene is the picture that the system property "camera.image" names, read for each frame.
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {
    /** Where the preview goes; PreviewView gives one. Each frame that the lens sees is handed to it. */
    public interface SurfaceProvider {
        /**
         * CameraX's SurfaceProvider instead gets a SurfaceRequest and hands it a Surface to draw
         * on.
         */
        void onFrame(Bitmap frame);
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
        if (camera != null) camera.requestFrame();
    }

    void show(Bitmap frame) {
        if (surfaceProvider != null) surfaceProvider.onFrame(frame);
    }

    public static final class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
