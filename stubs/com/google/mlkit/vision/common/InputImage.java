// Stand-in for ML Kit barcode scanning (com.google.mlkit), whose detector is a native Android
// library that does not load on the JVM; the decoding is handed on to ZXing.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;
import java.nio.ByteBuffer;

/** An image as its luminance, turned upright by its rotation. */
public final class InputImage {
    public final byte[] luminance;
    public final int width;
    public final int height;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        // Any angle is reduced to quarter turns here, so 45 gives no turn and -90 gives three,
        // while ML Kit accepts only 0, 90, 180 or 270 and throws IllegalArgumentException for any
        // other value.
        int turns = ((rotationDegrees / 90) % 4 + 4) % 4;
        for (int t = 0; t < turns; t++) {
            byte[] turned = new byte[luminance.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) turned[x * height + (height - 1 - y)] = luminance[y * width + x];
            }
            luminance = turned;
            int w = width;
            width = height;
            height = w;
        }
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] luminance = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            luminance[i] = (byte) ((299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000);
        }
        return new InputImage(luminance, w, h, rotationDegrees);
    }

    /** A YUV_420_888 image: its first plane is the luminance. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int w = image.getWidth(), h = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] luminance = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) luminance[y * w + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
        }
        return new InputImage(luminance, w, h, rotationDegrees);
    }
}
