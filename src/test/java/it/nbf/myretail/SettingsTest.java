/*
 * Drives the settings, profile and info screens under Robolectric, each reached by logging in
 * through TestSupport and tapping a slide-menu entry, and checks both what the screens show and
 * which requests the test backend recorded. Tests that need some server state edit the backend's
 * XML elements first, such as adding a second operator or a push token, and then read the
 * backend's last request of a given kind with last(...). Each test starts from startApp or
 * backend(), which restart the backend with its data reloaded, so edits made in one test do not
 * carry into the next. Asynchronous replies are awaited with waitUntil, which idles the main
 * looper.
 */
package it.nbf.myretail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import backend.Backend;

/**
 * Settings (Save and Logout through PUSHUNREG), profile and info, each opened from the app's start
 * through the slide menu, and their offline dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Reads a view's current text; the id must name a TextView, EditText included, or the cast
     * throws.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Logs in and opens the SETTINGS entry; the cast holds only while that entry starts
     * PreferenceActivity.
     */
    private static PreferenceActivity openSettings() {
        return (PreferenceActivity) TestSupport.openSection(TestSupport.startApp(), "SETTINGS");
    }

    @Test
    public void saveWithNewCredentialsReloadsThroughMainActivityWithThem() {
        PreferenceActivity settings = openSettings();
        Backend backend = TestSupport.backend();
        // a second operator on the server, and a push token for the first one
        Element other = (Element) backend.first("operator").cloneNode(true);
        other.setAttribute("login", "cassa2");
        other.setAttribute("pwd", "pw2");
        // Appending the clone to operators lets the later CONFIG accept the new credentials; the
        // token is set only after cloning, so only the original operator carries it.
        backend.first("operators").appendChild(other);
        backend.first("operator").setAttribute("token", "tok-1");

        assertEquals("Impostazioni", text(settings, R.id.pref_txtTitle));
        assertEquals(TestSupport.LOGIN, text(settings, R.id.pref_txtLogin));
        ((EditText) settings.findViewById(R.id.pref_txtLogin)).setText("cassa2");
        ((EditText) settings.findViewById(R.id.pref_txtPwd)).setText("pw2");
        settings.findViewById(R.id.pref_btnSave).performClick();
        // Waiting on isFinishing covers the asynchronous PUSHUNREG round trip, so the request can
        // be checked only after the wait.
        TestSupport.waitUntil(settings::isFinishing);

        // Unregistration is sent for the old login, not the new one, and it empties that
        // operator's token on the server.
        assertEquals(TestSupport.LOGIN, backend.last("PUSHUNREG").get("user"));
        assertEquals("", backend.first("operator").getAttribute("token"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // The default passed here is 0 while -1 is expected, so a missing key fails the check
        // instead of passing by accident.
        assertEquals(-1, prefs.getLong("onServerExpirationTimeMs", 0));
        assertEquals("IT", prefs.getString("pref_lang", ""));
        // the camera stored is the one the screen showed (a phone: the rear one)
        assertEquals(settings.getString(R.string.lbl_retro), text(settings, R.id.pref_txtCamera));
        assertEquals("R", prefs.getString("pref_cameramode", ""));

        // Save reloads through an intent to MainActivity; building MainActivity from that intent
        // replays the configuration load with the saved credentials.
        Intent reload = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, reload).setup().get();
        TestSupport.waitUntil(main::isFinishing);
        // CONFIG carrying the new user and password shows that the reload read the saved values,
        // and reaching MovimentoMainActivity shows that the server accepted them.
        assertEquals("cassa2", backend.last("CONFIG").get("user"));
        assertEquals("pw2", backend.last("CONFIG").get("pwd"));
        assertEquals(MovimentoMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveWithEmptyFieldOrRefusedUnregistrationKeepsEverything() {
        PreferenceActivity settings = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        ((EditText) settings.findViewById(R.id.pref_txtPwd)).setText("");
        settings.findViewById(R.id.pref_btnSave).performClick();
        // An empty password fails the local check: the error text appears, the screen stays open
        // and the stored password keeps its earlier value.
        TestSupport.waitUntil(() -> text(settings, R.id.pref_txtErrors).equals(settings.getString(R.string.msg_alert_parametri_non_validi)));
        assertFalse(settings.isFinishing());
        assertEquals(TestSupport.PASSWORD, prefs.getString("pref_password", ""));

        // the server refuses the operator: its reason is shown and nothing is cleared
        TestSupport.backend().first("operator").setAttribute("pwd", "cambiata");
        // Logout unregisters first; with the operator's password changed on the server, the
        // refusal is shown as a dialog carrying the server's reason and the screen stays open.
        settings.findViewById(R.id.pref_btnEsci).performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Login o password non validi".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(settings.isFinishing());
        // The login survives the refused logout, unlike the successful one below.
        assertEquals(TestSupport.LOGIN, prefs.getString("pref_login", ""));
    }

    @Test
    public void logoutClearsCredentialsAndFilesAndLandsOnLogin() {
        PreferenceActivity settings = openSettings();
        Backend backend = TestSupport.backend();
        // The token is given so the test can see logout empty it on the server.
        backend.first("operator").setAttribute("token", "tok-1");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // The device id is read before logout to check that it survives while the login is wiped.
        String dispId = prefs.getString("s_dispid", "");
        // menu_data must exist first, or its absence after logout would prove nothing.
        assertTrue(new File(settings.getFilesDir(), "menu_data").exists());

        settings.findViewById(R.id.pref_btnEsci).performClick();
        TestSupport.waitUntil(settings::isFinishing);
        assertEquals("", backend.first("operator").getAttribute("token"));
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs.getString("pref_login", ""));
        assertEquals(dispId, prefs.getString("s_dispid", ""));
        // Logout deletes the menu file along with the credentials.
        assertFalse(new File(settings.getFilesDir(), "menu_data").exists());
    }

    @Test
    public void profileShowsThePointOfSaleOfTheConfiguration() {
        Activity profile = TestSupport.openSection(TestSupport.startApp(), "PROFILE");
        assertEquals("Profilo", text(profile, R.id.profile_txtTitle));
        // These values come from the point of sale in the backend's configuration data.
        assertEquals("1", text(profile, R.id.profile_txtCodice));
        assertEquals("Bottega Rossi snc", text(profile, R.id.profile_txtRagSoc));
        assertEquals("Via Roma 12", text(profile, R.id.profile_txtIndirizzo));
        assertEquals("Milano", text(profile, R.id.profile_txtCitta));
        assertEquals("T0001", text(profile, R.id.profile_txtIdTerm));
        // The label comes from the app's resources, not from the server, unlike the values above.
        assertEquals(profile.getString(R.string.lbl_ragsoc), text(profile, R.id.profile_lblRagSoc));
    }

    @Test
    public void infoShowsTheCreditsOfTheConfiguration() {
        Activity info = TestSupport.openSection(TestSupport.startApp(), "CREDITS");
        assertEquals("Informazioni", text(info, R.id.info_txtTitle));
        // The description and contact lines come from the credits in the configuration, not from
        // resources.
        assertEquals("MyRetail: il programma fedeltà di Bottega Rossi", text(info, R.id.info_lblDescr));
        assertEquals("Per assistenza scrivere a assistenza@server.example", text(info, R.id.info_lblEmail));
    }

    /** Opened offline: one dialog (again when the screen comes back), no slide menu, OK leads to login. */
    @Test
    public void offlineSettingsProfileAndInfoShowOneDialogLeadingToLogin() throws Exception {
        Activity first = TestSupport.startApp();
        // Dropping the active network after the app started leaves the menu usable while each
        // screen opens offline.
        shadowOf((ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (String code : new String[] { "SETTINGS", "PROFILE", "CREDITS" }) {
            Intent open = TestSupport.tapSection(first, code);
            // Built through the controller rather than TestSupport.start so it can later be paused
            // and resumed.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
            // Pressing home offline must not add a second dialog; onlyDialog fails on any count
            // but one.
            screen.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            // Cancelling dismisses the dialog, so the resume below must show it again for
            // onlyDialog to find one.
            onlyDialog(code).cancel();
            screen.pause().resume();
            onlyDialog(code).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling runs the work the OK click posted, so the start of login is recorded before
            // it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(LoginActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static AlertDialog onlyDialog(String screen) {
        // getShownDialogs keeps every dialog shown during the test, so only those still showing
        // are counted.
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) showing.add(d);
        // The screen code is the assertion message, naming which of the three screens failed.
        assertEquals(screen, 1, showing.size());
        return (AlertDialog) showing.get(0);
    }
}
