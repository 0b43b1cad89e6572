/*
 * Helpers the tests share to drive the app under Robolectric with the test backend. logIn builds
 * LoginActivity, types the credentials, builds MainActivity from the intent login started, waits
 * until it finishes and returns its next intent; start builds whatever activity an intent names;
 * tapSection finds a slide-menu row by its label from menu_data and clicks it. waitUntil
 * alternates real sleeps with main looper idling, so work finishing in real time can post its
 * results to the main thread and have them run.
 */
package it.nbf.myretail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import backend.Backend;
import it.nbf.evoapplibrary.MenuItem2;
import it.nbf.evoslidemenu.SlideMenu;

/**
 * Shared by the tests: the backend stand-in, waiting for a request's reply on the main looper, and
 * the app's start (login, MainActivity, first menu section) and slide menu.
 */
public final class TestSupport {
    /** The stand-in operator (stubs/server/data.xml). */
    public static final String LOGIN = "operatore";
    public static final String PASSWORD = "password";

    private TestSupport() {
    }

    /**
     * Starts (and reloads) the stand-in, logs in from LoginActivity with the stand-in operator,
     * runs MainActivity and returns the activity of the first menu section.
     */
    public static Activity startApp() {
        // The returned activity is whatever MainActivity started, so with the shared credentials
        // it is the first section.
        return start(logIn(LOGIN, PASSWORD));
    }

    /**
     * Starts (and reloads) the stand-in, types login and password in LoginActivity, taps Entra, runs
     * MainActivity until it hands over, and returns the intent it started (first section or login).
     */
    public static Intent logIn(String login, String password) {
        // Restarting first makes each login begin from the reloaded data.
        backend();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.login_txtLogin)).setText(login);
        ((EditText) screen.findViewById(R.id.login_txtPwd)).setText(password);
        screen.findViewById(R.id.login_btnLogin).performClick();
        // MainActivity is built from the intent login started, so the credentials that intent
        // carries reach CONFIG.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // MainActivity finishes once it hands over, on success or error, so isFinishing marks the
        // end of the configuration load.
        waitUntil(main::isFinishing);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps the slide menu entry with this code and returns the activity it started. */
    public static Activity openSection(Activity activity, String code) {
        return start(tapSection(activity, code));
    }

    /** Taps the slide menu entry with this code and returns the intent it started. */
    public static Intent tapSection(Activity activity, String code) {
        String label = null;
        // The label is looked up in menu_data by code, keeping only entries whose flag is N; when
        // several match, the last one wins.
        for (MenuItem2 item : ((MenuActivity) activity).readMenuItems("menu_data")) {
            if (item.getCode().equals(code) && item.getFlag().equals("N")) label = item.getDescription();
        }
        SlideMenu menu = find(activity.getWindow().getDecorView(), SlideMenu.class, null);
        // The entry is found by its visible label, and the click goes to the TextView's parent,
        // the row view.
        View text = label == null || menu == null ? null : find(menu, TextView.class, label);
        if (text == null) throw new AssertionError("no slide menu entry " + code);
        ((View) text.getParent()).performClick();
        // Idling runs the posted start, so getNextStartedActivity sees it.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The activity an intent names, built from it. */
    public static Activity start(Intent intent) {
        try {
            // The intent needs an explicit component; the class is loaded by name and must be an
            // Activity.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first view of this type below root (with this text, when text is not null). */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth first, root before children, so the first match in child order is returned; with
        // text given, a match that is not a TextView makes the cast throw.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The backend stand-in, started once and with its data reloaded. */
    public static Backend backend() {
        try {
            // Called at the start of each test, this restarts the backend with its data reloaded,
            // so every test sees the initial server state.
            return Backend.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    public static void waitUntil(BooleanSupplier condition) {
        // A wall-clock deadline: each round idles, checks, sleeps 50 ms and advances the looper's
        // clock 50 ms, so about 400 rounds at most before failing.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked right after idling, so results already posted count before any sleep.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on until the deadline.
                Thread.currentThread().interrupt();
            }
            // idleFor advances the looper's clock, so delayed messages become due as well as
            // immediate ones.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("condition not met in time");
    }
}
