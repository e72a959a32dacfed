// Stand-in for ML Kit barcode scanning (com.google.mlkit), whose detector is a native Android
// library that does not load on the JVM; the decoding is handed on to ZXing.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
