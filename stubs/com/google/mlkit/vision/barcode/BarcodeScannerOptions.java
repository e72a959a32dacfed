// Stand-in for ML Kit barcode scanning (com.google.mlkit), whose detector is a native Android
// library that does not load on the JVM; the decoding is handed on to ZXing.
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {
    /** The formats to read, as Barcode.FORMAT_* bits; 0 reads every format. */
    final int formats;

    BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static final class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) formats |= f;
            return this;
        }

        /** Taken as given and not used: ZXing makes no zoom suggestions. */
        public Builder setZoomSuggestionOptions(ZoomSuggestionOptions zoomSuggestionOptions) {
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
