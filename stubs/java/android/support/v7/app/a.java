package android.support.v7.app;

import android.app.ActionBar;

/**
 * Stand-in for the support library's obfuscated ActionBar (android.support.v7.app.a) returned by
 * c.g(): wraps the framework's action bar, which a theme without one leaves null.
 */
public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Hides the action bar (hide()). */
    public void b() {
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
