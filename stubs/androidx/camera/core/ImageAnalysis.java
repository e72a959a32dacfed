// Stand-in for CameraX (androidx.camera), which no registry here serves, over no camera device:
// the scene is the picture that the system property "camera.image" names, read for each frame.
package androidx.camera.core;

import android.util.Size;
import java.util.concurrent.Executor;

/** Hands one frame at a time to the analyzer; the next only once the last ImageProxy is closed. */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);

        default Size getDefaultTargetResolution() {
            return null;
        }
    }

    Executor executor;
    Analyzer analyzer;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
        if (camera != null) camera.requestFrame();
    }

    public void clearAnalyzer() {
        analyzer = null;
        executor = null;
    }

    /**
     * Every setter ignores its argument, where CameraX applies the requested resolution,
     * backpressure strategy and output format.
     */
    public static final class Builder {
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setOutputImageFormat(int format) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
