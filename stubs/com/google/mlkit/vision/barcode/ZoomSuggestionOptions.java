// Stand-in for ML Kit barcode scanning (com.google.mlkit), whose detector is a native Android
// library that does not load on the JVM; the decoding is handed on to ZXing.
package com.google.mlkit.vision.barcode;

/** Taken as given and not used: ZXing makes no zoom suggestions. */
public final class ZoomSuggestionOptions {
    public interface ZoomCallback {
        boolean setZoom(float zoomRatio);
    }

    public static final class Builder {
        public Builder(ZoomCallback zoomCallback) {
        }

        public Builder setMaxSupportedZoomRatio(float maxSupportedZoomRatio) {
            return this;
        }

        public ZoomSuggestionOptions build() {
            return new ZoomSuggestionOptions();
        }
    }
}
