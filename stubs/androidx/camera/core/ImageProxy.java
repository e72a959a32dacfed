// Stand-in for CameraX (androidx.camera), which no registry here serves, over no camera device:
// the scene is the picture that the system property "camera.image" names, read for each frame.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;

/** One frame of the stand-in camera, upright (rotation 0), as YUV_420_888 and as a bitmap. */
public final class ImageProxy implements AutoCloseable {
    private final Bitmap frame;
    private final Runnable onClose;
    private boolean closed;

    ImageProxy(Bitmap frame, Runnable onClose) {
        this.frame = frame;
        this.onClose = onClose;
    }

    public int getWidth() {
        return frame.getWidth();
    }

    public int getHeight() {
        return frame.getHeight();
    }

    public ImageInfo getImageInfo() {
        return new ImageInfo(0);
    }

    public Bitmap toBitmap() {
        return frame.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Builds a new Image from the bitmap on every call, where CameraX returns the camera's own
     * image.
     */
    public Image getImage() {
        int w = getWidth(), h = getHeight();
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h], u = new byte[(w / 2) * (h / 2)], v = new byte[u.length];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = argb[row * w + col], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[row * w + col] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if (row % 2 == 0 && col % 2 == 0 && row / 2 < h / 2 && col / 2 < w / 2) {
                    int i = (row / 2) * (w / 2) + col / 2;
                    u[i] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                    v[i] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                }
            }
        }
        return new YuvImage(w, h, new Image.Plane[] {new YuvPlane(y, w), new YuvPlane(u, w / 2), new YuvPlane(v, w / 2)});
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        onClose.run();
    }

    private static final class YuvImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        YuvImage(int width, int height, Plane[] planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // Always 0 here, where a camera image carries its capture time.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Does nothing, unlike Image.close, which frees the image.
         */
        @Override
        public void close() {
        }
    }

    private static final class YuvPlane extends Image.Plane {
        private final byte[] data;
        private final int rowStride;

        YuvPlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(data);
        }
    }
}
