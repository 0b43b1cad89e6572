package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the support library's obfuscated ContextCompat (class android.support.v4.a.a, under
 * the name a_2 that the app uses): hands on to the served android.support.v4.content.ContextCompat.
 */
public class a_2 {

    /** checkSelfPermission(Context, String): PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
