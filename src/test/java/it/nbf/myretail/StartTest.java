/*
 * Checks the app's start path under Robolectric: LoginActivity's field check, mail link and
 * language button, the round trip through MainActivity's CONFIG load, the slide menu and password
 * recovery. Most tests go through TestSupport.logIn, which returns the intent MainActivity started
 * once it finished, either the first section or login with an error. The slide menu test then
 * starts that section, taps its header button with real touch events and reads the rows the menu
 * built from menu_data. The last test feeds handleDocument directly, once with a host error reply
 * and once with a failed request, to check what login receives in each case.
 */
package it.nbf.myretail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.w3c.dom.Document;

import backend.Backend;
import it.nbf.evoapplibrary.XmlReader;
import it.nbf.evoslidemenu.SlideMenu;

/**
 * The start: login screen and its checks and links, MainActivity's configuration load (menu, images,
 * first section, errors back to login), the slide menu, and FORGOTPWD.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loginScreenChecksFieldsAndOffersMailAndOneLanguage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The error line starts hidden and shows only after a failed check.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_txtErrors).getVisibility());
        ((EditText) login.findViewById(R.id.login_txtLogin)).setText("operatore");
        // With only the login filled in, the check fails locally: the message appears and no
        // activity starts.
        login.findViewById(R.id.login_btnLogin).performClick();
        assertEquals(login.getString(R.string.msg_alert_completare_login), text(login, R.id.login_txtErrors));
        assertNull(shadowOf(login).getNextStartedActivity());

        // una sola lingua: il pulsante resta nascosto
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_btnLang).getVisibility());

        // The mail link starts a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT
        // extra.
        login.findViewById(R.id.login_invioEmailLayout).performClick();
        Intent mail = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals(login.getString(R.string.lbl_loginemail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void wrongPasswordComesBackToLoginWithServerErrorAndNoPassword() {
        // A wrong password makes the server refuse CONFIG, and MainActivity hands back to login.
        Intent back = TestSupport.logIn(TestSupport.LOGIN, "sbagliata");
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // Building login from the returned intent shows what it receives: the server's message,
        // the login kept and the password cleared.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_txtErrors).getVisibility());
        assertEquals("Login o password non validi", text(login, R.id.login_txtErrors));
        assertEquals(TestSupport.LOGIN, text(login, R.id.login_txtLogin));
        assertEquals("", text(login, R.id.login_txtPwd));
    }

    @Test
    public void operatorReachesFirstSectionAndSlideMenuOpensAnother() {
        // A device name with an ampersand and an accented letter checks that dispnome reaches the
        // server unchanged.
        ShadowBuild.setDevice("Cassa 1 & più");
        Backend backend = TestSupport.backend();
        Intent first = TestSupport.logIn(TestSupport.LOGIN, TestSupport.PASSWORD);
        assertEquals("it.nbf.myretail.MovimentoMainActivity", first.getComponent().getClassName());
        assertEquals("Cassa 1 & più", backend.last("CONFIG").get("dispnome"));
        assertEquals("Movimento", first.getStringExtra("TITOLO"));
        // The names are built as PARAM0 plus the digit, covering PARAM01 to PARAM06.
        for (int i = 1; i <= 6; i++) assertTrue(first.hasExtra("PARAM0" + i));

        // immagini della configurazione: scaricate tra i file privati con il nome tenuto nelle preferenze
        Activity section = TestSupport.start(first);
        // Each preference holds a file name; the file must be non-empty, so a download that left
        // an empty file also fails.
        for (String pref : new String[] { "pref_menuicon", "pref_menulogo", "pref_infologo" }) {
            String name = PreferenceManager.getDefaultSharedPreferences(section).getString(pref, "");
            assertTrue(pref + " " + name, new File(section.getFilesDir(), name).length() > 0);
        }
        // This icon is checked by its fixed name, since no preference holds it.
        assertTrue(new File(section.getFilesDir(), "ic_menu_url.png").exists());

        // il pulsante menu dell'intestazione apre il menu laterale e, ancora visibile, lo richiude
        SlideMenu menu = TestSupport.find(section.getWindow().getDecorView(), SlideMenu.class, null);
        // touch dispatches real events from the window root rather than calling performClick, so
        // the tap reaches whatever the header does with touches.
        touch(section, section.findViewById(R.id.movimento_menuButton));
        assertEquals(View.VISIBLE, menu.getVisibility());
        touch(section, section.findViewById(R.id.movimento_menuButton));
        assertEquals(View.GONE, menu.getVisibility());

        // il menu laterale legge menu_data: sezioni e voci nell'ordine della configurazione
        List<String> shown = new ArrayList<>();
        // The first LinearLayout inside the menu holds its rows; collect walks it depth first, so
        // the list follows the order on screen.
        LinearLayout rows = TestSupport.find(menu, LinearLayout.class, null);
        collect(rows, shown);
        assertEquals("Operazioni", shown.get(0));
        assertEquals("Movimento", shown.get(1));
        // Passing the list as message shows the whole menu when an order check fails.
        assertTrue(shown.toString(), shown.indexOf("Consultazione") < shown.indexOf("Statistiche"));
        assertTrue(shown.toString(), shown.contains("Sito web"));

        // Opening another section from the first one checks that the menu works after the app has
        // started.
        Activity info = TestSupport.openSection(section, "CREDITS");
        assertEquals("InfoActivity", info.getClass().getSimpleName());
        assertEquals("Informazioni", info.getIntent().getStringExtra("TITOLO"));
    }

    /** A finger's tap where the view stands on screen, dispatched from the window's root. */
    private static void touch(Activity a, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Location in the window plus half the size gives the view's centre; for example a 40x40
        // view at (10, 20) is hit at (30, 40).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and then an UP 50 ms later at the same point make a tap; dispatching from the
        // decor view lets the hierarchy route it as a real touch would be.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs what the tap posted, such as showing or hiding the menu.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View v, List<String> out) {
        // Parent before children: a TextView is added, then any ViewGroup's children are visited
        // in index order.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void forgottenPasswordForKnownAndUnknownEmail() {
        Backend backend = TestSupport.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // A known address gets a confirmation naming it, and the address is sent as v01 of
        // FORGOTPWD.
        AlertDialog shown = askPassword(login, "operatore@server.example");
        assertEquals("operatore@server.example", backend.last("FORGOTPWD").get("v01"));
        assertTrue(shadowOf(shown).getMessage().toString().contains("operatore@server.example"));
        assertEquals("Recupero password", shadowOf(shown).getTitle().toString());

        shown = askPassword(login, "nessuno@server.example");
        // An unknown address gets the server's refusal message verbatim.
        assertEquals("Nessun operatore registrato con l'indirizzo nessuno@server.example", shadowOf(shown).getMessage().toString());
    }

    private static AlertDialog askPassword(LoginActivity login, String email) {
        login.findViewById(R.id.login_btnRecuperaPassword).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The input dialog's custom view is a LinearLayout whose first child is the email field.
        EditText field = (EditText) ((LinearLayout) shadowOf(ask).getView()).getChildAt(0);
        // Masking with TYPE_MASK_CLASS compares only the class bits, so variations such as an
        // email variant still pass.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        field.setText(email);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK must close the input dialog before the request runs.
        assertFalse(ask.isShowing());
        // Waits for a newer dialog that is neither the input dialog nor the progress dialog shown
        // during the request, and that is showing: the server's answer.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void hostErrorOrFailedRequestGoBackToLoginKeepingThePassword() throws Exception {
        // Only restarts the backend with its data reloaded; the returned backend is unused.
        TestSupport.backend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(main::isFinishing);  // its own CONFIG, without credentials, is refused
        // Consumes the login intent from that refusal, so the next read returns the one caused by
        // handleDocument.
        shadowOf(main).getNextStartedActivity();
        // A host error built with code -12 is expected at login as its message followed by the
        // code written as 0012.
        String reply = Backend.hostError(-12, "Servizio sospeso");
        Document doc = new XmlReader().parse(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
        // Called directly with true and the parsed reply, this reaches the error path without a
        // network request.
        main.handleDocument(true, doc, "CONFIG", "");
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Servizio sospeso\n (Codice errore: 0012)", back.getStringExtra("ERRDESCR"));
        // No CLEARPW extra: unlike a refused login, these errors keep the password.
        assertNull(back.getStringExtra("CLEARPW"));

        // false with no document stands for a failed request; the message passed in is forwarded
        // to login as ERRDESCR.
        main.handleDocument(false, null, "CONFIG", main.getString(R.string.str_dialog_connessione));
        back = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.str_dialog_connessione), back.getStringExtra("ERRDESCR"));
        assertNull(back.getStringExtra("CLEARPW"));
    }
}
