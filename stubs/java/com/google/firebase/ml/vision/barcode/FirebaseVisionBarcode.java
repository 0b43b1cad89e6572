package com.google.firebase.ml.vision.barcode;

/**
 * Stand-in for Firebase ML Kit's FirebaseVisionBarcode (not served): a code read in a frame, and
 * the format codes of the formats that the app asks for.
 */
public class FirebaseVisionBarcode {
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    public FirebaseVisionBarcode(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The code's text as read. */
    public String getRawValue() {
        return rawValue;
    }
}
