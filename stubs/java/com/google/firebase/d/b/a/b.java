package com.google.firebase.d.b.a;

import com.google.android.gms.h.g;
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

/**
 * Stand-in for Firebase ML Kit's obfuscated FirebaseVisionBarcodeDetector
 * (com.google.firebase.d.b.a.b): reads a frame's luminance with ZXing core, limited to the formats
 * of its options (all formats when they hold 0).
 */
public class b implements Closeable {
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

    public b(c options) {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<BarcodeFormat> possibleFormats = new ArrayList<BarcodeFormat>();
        for (int format : options.formats) {
            switch (format) {
                case 0:
                    // all formats: no limit
                    return;
                case 1:
                    possibleFormats.add(BarcodeFormat.CODE_128);
                    break;
                case 2:
                    possibleFormats.add(BarcodeFormat.CODE_39);
                    break;
                case 32:
                    possibleFormats.add(BarcodeFormat.EAN_13);
                    break;
                case 256:
                    possibleFormats.add(BarcodeFormat.QR_CODE);
                    break;
                default:
                    break;
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
    }

    /** detectInImage: the codes found in the frame, none when it holds no readable one. */
    public g<List<a>> a(final com.google.firebase.d.b.c.a image) {
        return new g<List<a>>(new Callable<List<a>>() {
            @Override
            public List<a> call() {
                List<a> barcodes = new ArrayList<a>();
                try {
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                            0, 0, image.width, image.height, false);
                    barcodes.add(new a(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText()));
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
