package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's obfuscated ActivityCompat (android.support.v4.app.a): hands on
 * to the served android.support.v4.app.ActivityCompat.
 */
public class a {

    /** requestPermissions(Activity, String[], int). */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * ActivityCompat.OnRequestPermissionsResultCallback, under the name a_2 that the app uses.
     */
    public interface a_2 extends ActivityCompat.OnRequestPermissionsResultCallback {
    }
}
