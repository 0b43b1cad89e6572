package com.google.firebase.d.b.a;

/**
 * Stand-in for Firebase ML Kit's obfuscated FirebaseVisionBarcode (com.google.firebase.d.b.a.a): a
 * code read in a frame.
 */
public class a {
    private final String rawValue;

    public a(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The code's text as read (getRawValue). */
    public String a() {
        return rawValue;
    }
}
