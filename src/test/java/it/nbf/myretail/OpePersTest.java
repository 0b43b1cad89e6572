/*
 * Runs the personalised operation from the app's start. openSection opens the entry screen, and
 * send types a code, accepts a confirmation dialog when one is showing and waits for the result
 * screen. The tests check both the screens and the last OPEPERSREG request the backend received.
 * One Backend object serves every test in the class, because startApp reloads its data.
 */
package it.nbf.myretail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/**
 * The personalised operation from the app's start: a code goes through the app's check to the
 * stand-in's OPEPERSREG, and the result screen shows ok with its messages or ko with its reason.
 */
@RunWith(RobolectricTestRunner.class)
public class OpePersTest {
    /** The stand-in (one object; startApp reloads its data). */
    private final Backend stub = TestSupport.backend();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the code, taps Avanti (confirming when asked) and returns the result screen. */
    private static Activity send(Activity entry, String code) {
        ((EditText) entry.findViewById(R.id.opepers_txtCodice)).setText(code);
        entry.findViewById(R.id.opepers_btnAvanti).performClick();
        // Only some operations ask for confirmation. A dialog that is showing is taken as that
        // prompt and accepted, and isShowing keeps a dialog left over from an earlier step from
        // being clicked.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (confirm != null && confirm.isShowing()) confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The request runs off the main thread, so the started intent is polled with peek before
        // it is taken.
        TestSupport.waitUntil(() -> shadowOf(entry).peekNextStartedActivity() != null);
        return TestSupport.start(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void validCodeShowsTheStandInMessagesAndNewReturnsToEntry() {
        Activity entry = TestSupport.openSection(TestSupport.startApp(), "OPEPERS");
        assertTrue(entry instanceof OpePersActivity);
        Activity esito = send(entry, "PROMO2024");
        // v02 of OPEPERSREG names the section the entry screen was opened from.
        assertEquals("OPEPERS", stub.last("OPEPERSREG").get("v02"));
        assertEquals("Esito timbro", text(esito, R.id.opepersesito_txtTitle));
        assertEquals("Timbro fedeltà registrato", text(esito, R.id.opepersesito_txtMessaggio01));
        assertEquals("Codice PROMO2024: 1 di 10", text(esito, R.id.opepersesito_txtMessaggio02));
        // The reply has two message lines, so the third view is hidden rather than left empty.
        assertEquals(View.GONE, esito.findViewById(R.id.opepersesito_txtMessaggio03).getVisibility());

        // Nuovo (as PARAM01 names it) reopens the same operation; a second stamp counts on.
        assertEquals("Nuovo timbro", text(esito, R.id.opepersesito_btnNuovo));
        // Nuovo starts the entry screen again. The same code sent a second time counts from 1 to
        // 2, so the backend keeps the count between requests.
        esito.findViewById(R.id.opepersesito_btnNuovo).performClick();
        Activity again = TestSupport.start(shadowOf(esito).getNextStartedActivity());
        assertTrue(again instanceof OpePersActivity);
        assertEquals("Codice PROMO2024: 2 di 10", text(send(again, "PROMO2024"), R.id.opepersesito_txtMessaggio02));
    }

    @Test
    public void unknownCodeShowsKoWithTheDescription() {
        // OPEPERS01 asks for confirmation and takes cards only: a well-formed card the stand-in
        // does not know is refused.
        Activity entry = TestSupport.openSection(TestSupport.startApp(), "OPEPERS01");
        Activity esito = send(entry, "12310000000047514525");
        assertEquals("OPEPERS01", stub.last("OPEPERSREG").get("v02"));
        // A ko reply puts the ko label and the backend's description together in the first message
        // line and hides the second.
        assertEquals(esito.getString(R.string.lbl_esitoko) + "\nCodice sconosciuto: 12310000000047514525", text(esito, R.id.opepersesito_txtMessaggio01));
        assertEquals(View.GONE, esito.findViewById(R.id.opepersesito_txtMessaggio02).getVisibility());
    }

    /**
     * The entry screen opens from an intent without extras, and from a PARAM01 whose type is not a
     * number on a device with an autofocus camera: then every mode is on and the scanner waits for
     * its button.
     */
    @Test
    public void entryOpensWithoutExtrasAndWithAnUnreadableType() {
        Activity main = TestSupport.startApp();
        // With no extras, the title is built from the Nuovo label and the screen's title joined by
        // a space.
        Activity bare = TestSupport.start(new Intent(main, OpePersActivity.class));
        assertEquals(bare.getString(R.string.lbl_nuovo) + " " + bare.getString(R.string.title_opepers), text(bare, R.id.opepers_txtTitle));

        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        Intent intent = TestSupport.tapSection(main, "OPEPERS");
        // Only the first character of PARAM01 is replaced with x, so its other fields stay as
        // tapSection set them while the type can no longer be read.
        intent.putExtra("PARAM01", "x" + intent.getStringExtra("PARAM01").substring(1));
        Activity entry = TestSupport.start(intent);
        // The scan button is shown and typing stays enabled, yet nothing starts: the check below
        // finds no scanner opened at start.
        assertEquals(View.VISIBLE, entry.findViewById(R.id.opepers_btnRileva).getVisibility());
        assertTrue(entry.findViewById(R.id.opepers_txtCodice).isEnabled());
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void invalidCodeIsStoppedByTheAppsCheck() {
        Activity entry = TestSupport.openSection(TestSupport.startApp(), "OPEPERS");
        ((EditText) entry.findViewById(R.id.opepers_txtCodice)).setText("12345");
        entry.findViewById(R.id.opepers_btnAvanti).performClick();
        assertEquals("Codice non valido: card o codice promozionale", text(entry, R.id.opepers_txtErrors));
        assertNull(stub.last("OPEPERSREG"));
        assertNull(shadowOf(entry).getNextStartedActivity());
    }
}
