package com.google.firebase.d.b.c;

/**
 * Stand-in for Firebase ML Kit's obfuscated FirebaseVisionImage (com.google.firebase.d.b.c.a): one
 * camera frame in NV21 (YUV 4:2:0, the luminance plane first) and its size.
 */
public class a {
    public final byte[] data;
    public final int width;
    public final int height;

    public a(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }
}
