package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's obfuscated activity base that NavigationActivity extends
 * (a FragmentActivity in the library): here the framework's plain Activity.
 */
public class h extends Activity {
}
