package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for Firebase ML Kit's FirebaseVisionBarcodeDetector (not served): reads a frame's
 * luminance with ZXing core on a worker thread, limited to the formats of its options (all formats
 * when they hold FORMAT_ALL_FORMATS); the Task hands the outcome to its listeners on the main thread.
 */
public class FirebaseVisionBarcodeDetector implements Closeable {
    private static final Executor WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "barcode-detector");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<BarcodeFormat> possibleFormats = new ArrayList<BarcodeFormat>();
        for (int format : options.formats) {
            switch (format) {
                case FirebaseVisionBarcode.FORMAT_ALL_FORMATS:
                    // no limit
                    return;
                case FirebaseVisionBarcode.FORMAT_CODE_128:
                    possibleFormats.add(BarcodeFormat.CODE_128);
                    break;
                case FirebaseVisionBarcode.FORMAT_CODE_39:
                    possibleFormats.add(BarcodeFormat.CODE_39);
                    break;
                case FirebaseVisionBarcode.FORMAT_EAN_13:
                    possibleFormats.add(BarcodeFormat.EAN_13);
                    break;
                case FirebaseVisionBarcode.FORMAT_QR_CODE:
                    possibleFormats.add(BarcodeFormat.QR_CODE);
                    break;
                // Other ML Kit codes, such as EAN-8 or Data Matrix, are dropped here. If no known
                // code is left, ZXing gets an empty list and tries every format, where ML Kit
                // reads only the formats asked for.
                default:
                    break;
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
    }

    /** The codes found in the frame, none when it holds no readable one. */
    public Task<List<FirebaseVisionBarcode>> detectInImage(final FirebaseVisionImage image) {
        return Tasks.call(WORKER, new Callable<List<FirebaseVisionBarcode>>() {
            @Override
            public List<FirebaseVisionBarcode> call() {
                List<FirebaseVisionBarcode> barcodes = new ArrayList<FirebaseVisionBarcode>();
                try {
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                            0, 0, image.width, image.height, false);
                    // Gives at most one code per frame, the one ZXing's MultiFormatReader decodes,
                    // while ML Kit returns every barcode it finds in the frame.
                    barcodes.add(new FirebaseVisionBarcode(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText()));
                } catch (ReaderException e) {
                    // no code in this frame
                }
                return barcodes;
            }
        });
    }

    /** Each read uses its own reader, so there is nothing to free. */
    @Override
    public void close() throws IOException {
    }
}
