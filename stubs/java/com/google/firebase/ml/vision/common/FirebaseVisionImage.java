package com.google.firebase.ml.vision.common;

/**
 * Stand-in for Firebase ML Kit's FirebaseVisionImage (not served): one camera frame in NV21
 * (YUV 4:2:0, the luminance plane first) and its size.
 */
public class FirebaseVisionImage {
    public final byte[] data;
    public final int width;
    public final int height;

    /**
     * ML Kit has no such public constructor: its frames come from factories such as fromByteArray,
     * with metadata.
     */
    public FirebaseVisionImage(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }
}
