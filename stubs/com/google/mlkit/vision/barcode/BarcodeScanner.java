// Stand-in for ML Kit barcode scanning (com.google.mlkit), whose detector is a native Android
// library that does not load on the JVM; the decoding is handed on to ZXing.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BarcodeScanner implements AutoCloseable {
    private static final Executor DETECTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "barcode-detector");
        thread.setDaemon(true);
        return thread;
    });
    private static final BarcodeFormat[] FORMATS = {
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
        BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
        BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC
    };

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private volatile boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // When every format is asked for, this stub sets no format hint, so ZXing also tries
        // formats outside these thirteen, such as RSS-14. ML Kit reports only its own thirteen
        // formats.
        if (options.formats != Barcode.FORMAT_ALL_FORMATS) {
            EnumSet<BarcodeFormat> possible = EnumSet.noneOf(BarcodeFormat.class);
            for (int bit = 0; bit < FORMATS.length; bit++) {
                if ((options.formats & (1 << bit)) != 0) possible.add(FORMATS[bit]);
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        }
    }

    /** Every code in the image, off the main thread; an empty list when there is none. */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("BarcodeScanner is closed"));
        return Tasks.call(DETECTOR, () -> detect(image));
    }

    private List<Barcode> detect(InputImage image) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false)));
        List<Barcode> barcodes = new ArrayList<>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                barcodes.add(new Barcode(result, 1 << Arrays.asList(FORMATS).indexOf(result.getBarcodeFormat())));
            }
        } catch (NotFoundException e) {
            // no code in sight
        }
        return barcodes;
    }

    @Override
    public void close() {
        closed = true;
    }
}
