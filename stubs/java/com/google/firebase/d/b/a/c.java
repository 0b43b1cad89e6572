package com.google.firebase.d.b.a;

/**
 * Stand-in for Firebase ML Kit's obfuscated FirebaseVisionBarcodeDetectorOptions
 * (com.google.firebase.d.b.a.c, with its Builder as c.a): the barcode formats a detector reads, as
 * ML Kit's format codes (0 all formats, 1 CODE_128, 2 CODE_39, 32 EAN_13, 256 QR_CODE).
 */
public class c {
    final int[] formats;

    c(int[] formats) {
        this.formats = formats;
    }

    /** The Builder. */
    public static class a {
        private int[] formats;

        /** setBarcodeFormats(int, int...). */
        public a a(int format, int... moreFormats) {
            formats = new int[moreFormats.length + 1];
            formats[0] = format;
            System.arraycopy(moreFormats, 0, formats, 1, moreFormats.length);
            return this;
        }

        /** build(). */
        public c a() {
            return new c(formats);
        }
    }
}
