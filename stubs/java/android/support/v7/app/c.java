package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's obfuscated AppCompatActivity (android.support.v7.app.c) that
 * BarcodeScanActivity extends: the framework's Activity, with g() = getSupportActionBar().
 */
public class c extends Activity {

    /** The action bar of this activity (getSupportActionBar). */
    public a g() {
        return new a(getActionBar());
    }
}
