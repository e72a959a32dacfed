// Stand-in for ML Kit barcode scanning (com.google.mlkit), whose detector is a native Android
// library that does not load on the JVM; the decoding is handed on to ZXing.
package com.google.mlkit.vision.barcode;

/** Kept as given; ZXing makes no zoom suggestions. */
public final class ZoomSuggestionOptions {
    public interface ZoomCallback {
        boolean setZoom(float zoomRatio);
    }

    final ZoomCallback zoomCallback;
    final float maxSupportedZoomRatio;

    ZoomSuggestionOptions(ZoomCallback zoomCallback, float maxSupportedZoomRatio) {
        this.zoomCallback = zoomCallback;
        this.maxSupportedZoomRatio = maxSupportedZoomRatio;
    }

    public static final class Builder {
        private final ZoomCallback zoomCallback;
        private float maxSupportedZoomRatio = 1f;

        public Builder(ZoomCallback zoomCallback) {
            this.zoomCallback = zoomCallback;
        }

        public Builder setMaxSupportedZoomRatio(float maxSupportedZoomRatio) {
            this.maxSupportedZoomRatio = maxSupportedZoomRatio;
            return this;
        }

        public ZoomSuggestionOptions build() {
            return new ZoomSuggestionOptions(zoomCallback, maxSupportedZoomRatio);
        }
    }
}
