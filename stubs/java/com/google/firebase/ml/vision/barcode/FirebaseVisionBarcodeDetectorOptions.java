package com.google.firebase.ml.vision.barcode;

/**
 * Stand-in for Firebase ML Kit's FirebaseVisionBarcodeDetectorOptions (not served): the barcode
 * formats a detector reads, as FirebaseVisionBarcode's format codes.
 */
public class FirebaseVisionBarcodeDetectorOptions {
    final int[] formats;

    FirebaseVisionBarcodeDetectorOptions(int[] formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int[] formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = new int[moreFormats.length + 1];
            formats[0] = format;
            System.arraycopy(moreFormats, 0, formats, 1, moreFormats.length);
            return this;
        }

        /**
         * Without setBarcodeFormats, formats stays null here, unlike ML Kit, whose builder
         * defaults to all formats.
         */
        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(formats);
        }
    }
}
