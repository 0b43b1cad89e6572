package com.google.firebase.d.b;

import com.google.firebase.d.b.a.b;
import com.google.firebase.d.b.a.c;

/**
 * Stand-in for Firebase ML Kit's obfuscated FirebaseVision (class com.google.firebase.d.b.a, named
 * a_2 in the app): the source of barcode detectors.
 */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    /** getInstance(). */
    public static a_2 a() {
        return INSTANCE;
    }

    /** getVisionBarcodeDetector(options): a detector of the formats of the options. */
    public b b(c options) {
        return new b(options);
    }
}
