/*
 * Robolectric tests of card registration, checked against the Backend from TestSupport, which
 * records what each call sent and keeps the stored registrations. They start the app, open the
 * REGCARD section and enter a card code. They then drive the form by finding each input next to
 * its label text. Screens are chained by waiting for the next started activity and starting it,
 * because the code screen opens the form only after its reply arrives. Other tests build
 * CARDANAGLIST replies directly to check the form checks, the field order of what is sent, the
 * DataResponse text round trip and AppUtils.isValidCode.
 */
package it.nbf.myretail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import backend.Backend;

import it.nbf.evoapplibrary.AppUtils;
import it.nbf.evoapplibrary.BaseActivity;
import it.nbf.evoapplibrary.DataResponse;
import it.nbf.evoapplibrary.MenuEntry;

/**
 * Card registration (menu code REGCARD): card code, form, result; and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CardRegistrationTest {
    /**
     * A code that passes the configured card check and opens the form.
     */
    private static final String CARD = "10610000000039595776";

    /** Types a code on the card code screen, taps Avanti and returns the form it opens. */
    private static Activity sendCode(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.registracardinserisci_txtCodice)).setText(code);
        screen.findViewById(R.id.registracardinserisci_btnAvanti).performClick();
        // The form is started only after the backend reply, so the test polls for the started
        // activity before taking it.
        TestSupport.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return TestSupport.start(shadowOf(screen).getNextStartedActivity());
    }

    /** The input beside the form label with this text. */
    private static View input(Activity form, String label) {
        // Finds the label TextView inside the field list; the input is the second child of that
        // label's LinearLayout row, so this depends on the label coming first in each row.
        View text = TestSupport.find(form.findViewById(R.id.registracardcampianagraficalista_LinearLayout), TextView.class, label);
        return ((LinearLayout) text.getParent()).getChildAt(1);
    }

    private static String text(Activity form, String label) {
        return ((EditText) input(form, label)).getText().toString();
    }

    /**
     * Fills every required field. Sesso index 2 is the option that the reopen test later reads
     * back as F, and the surname and birth date are the same in every call.
     */
    private static void fill(Activity form, String name, String email) {
        ((EditText) input(form, "Nome")).setText(name);
        ((EditText) input(form, "Cognome")).setText("Ferri");
        ((Spinner) input(form, "Sesso")).setSelection(2);
        ((EditText) input(form, "Data di nascita")).setText("01/02/1980");
        ((EditText) input(form, "E-mail")).setText(email);
        ((CheckBox) input(form, "Consenso al trattamento dei dati")).setChecked(true);
        // Tapping Conferma runs the form checks and, when they pass, sends the registration.
        TestSupport.find(form.getWindow().getDecorView(), Button.class, "Conferma").performClick();
    }

    /** A CARDANAGLIST reply with these form rows, read as the code screen reads it. */
    private static DataResponse reply(String rows) throws Exception {
        // The counts declare two records in one block, and the rows are placed unchanged inside
        // the cardanaglist array.
        String xml = "<Reply><HostData><HD_stato>0</HD_stato></HostData><ApplicationData><AD_stato>0</AD_stato>"
                + "<AD_numrecordtot>2</AD_numrecordtot><AD_numblocchitot>1</AD_numblocchitot><AD_numblocco>1</AD_numblocco>"
                + "<AD_numrecordblocco>2</AD_numrecordblocco><AD_ArrayOf_cardanaglist>" + rows
                + "</AD_ArrayOf_cardanaglist></ApplicationData></Reply>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // DataResponse is built from the parsed document plus an activity, here a bare
        // BaseActivity.
        return new DataResponse(doc, Robolectric.buildActivity(BaseActivity.class).create().get());
    }

    /** A new card's code opens an empty form; filled, it is stored and shows ok; the code again opens it filled. */
    @Test
    public void newCardIsRegisteredAndReopensWithWhatWasStored() {
        Backend backend = TestSupport.backend();
        // The CARD code leads to an empty form whose Card field already shows the code.
        Activity form = sendCode(TestSupport.openSection(TestSupport.startApp(), "REGCARD"), CARD);
        assertEquals(CARD, text(form, "Card"));
        assertEquals("", text(form, "Nome"));
        assertFalse(((CheckBox) input(form, "Consenso al trattamento dei dati")).isChecked());

        fill(form, "Marta", "marta.ferri@server.example");
        TestSupport.waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        Activity result = TestSupport.start(shadowOf(form).getNextStartedActivity());
        assertEquals("Card registrata", ((TextView) result.findViewById(R.id.registracardesito_txtMessaggio01)).getText().toString());
        // The backend keeps registrations as XML elements keyed by their card attribute, with form
        // values as upper-case attributes.
        Element stored = Backend.find(backend.first("registrations"), "registration", "card", CARD);
        assertEquals("Marta", stored.getAttribute("NOME"));

        // Nuovo goes back to the code screen, where the same code is sent again.
        result.findViewById(R.id.registracardesito_btnNuovo).performClick();
        Activity again = sendCode(TestSupport.start(shadowOf(result).getNextStartedActivity()), CARD);
        assertEquals("Marta", text(again, "Nome"));
        assertEquals("01/02/1980", text(again, "Data di nascita"));
        assertEquals("F", ((Spinner) input(again, "Sesso")).getSelectedItem());
        assertTrue(((CheckBox) input(again, "Consenso al trattamento dei dati")).isChecked());
    }

    /** A required field left empty and a bad e-mail each show their message, and nothing is sent. */
    @Test
    public void formChecksShowTheirMessagesWithoutSending() throws Exception {
        Backend backend = TestSupport.backend();
        Activity form = sendCode(TestSupport.openSection(TestSupport.startApp(), "REGCARD"), CARD);
        // An empty Nome and an e-mail without a domain fail two checks, and both messages appear
        // in one dialog.
        fill(form, "", "marta.ferri@");
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Nome: campo obbligatorio"));
        assertTrue(message, message.contains("E-mail: indirizzo e-mail non valido"));
        // Waits long enough for any send to have reached the backend before checking that no
        // CARDREG call was recorded.
        Thread.sleep(1500);
        assertNull(backend.last("CARDREG"));
    }

    /**
     * A section that comes back after a field without one, and a SELECT without options: each input
     * is checked against its own field, and names and values are sent in step.
     */
    @Test
    public void formChecksAndSendsEachFieldInItsPlace() throws Exception {
        Backend backend = TestSupport.backend();
        // Each row fills the section code, field code, title, param01, param02 and param07, with
        // param03 always S.
        String row = "<r><AD_sezcodice>%s</AD_sezcodice><AD_seztitolo>Dati</AD_seztitolo><AD_codice>%s</AD_codice>"
                + "<AD_titolo>%s</AD_titolo><AD_param01>%s</AD_param01><AD_param02>%s</AD_param02><AD_param03>S</AD_param03>"
                + "<AD_param07>%s</AD_param07></r>";
        // NOTE has an empty section code between two fields of section A, and TIPO is a SELECT
        // with no options; the reply's text is what the form screen receives as CAMPICARD.
        String campi = reply(String.format(row, "A", "NOME", "Nome", "INPUT", "TEXT", "Nome")
                + String.format(row, "", "NOTE", "Note", "INPUT", "TEXT", "Note")
                + String.format(row, "A", "EMAIL", "E-mail", "INPUT", "EMAIL", "E-mail")
                + String.format(row, "A", "TIPO", "Tipo", "SELECT", "", "Tipo")).toString();
        // Starts the form screen directly with the extras the code screen would pass: the field
        // list, the card id and OPE ADD.
        Activity form = TestSupport.start(new Intent(TestSupport.startApp(), RegistraCardCampiAnagraficaListaActivity.class)
                .putExtra("CAMPICARD", campi).putExtra("IDCARD", CARD).putExtra("OPE", "ADD"));
        ((EditText) input(form, "Nome")).setText("Marta");
        ((EditText) input(form, "Note")).setText("Nota");
        ((EditText) input(form, "E-mail")).setText("marta.ferri@");
        Button confirm = TestSupport.find(form.getWindow().getDecorView(), Button.class, "Conferma");
        confirm.performClick();
        // The dialog carries only the e-mail message: Nome and Note are filled and pass, so each
        // check was applied to its own input.
        assertEquals("E-mail: indirizzo e-mail non valido", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) input(form, "E-mail")).setText("marta.ferri@server.example");
        confirm.performClick();
        TestSupport.waitUntil(() -> backend.last("CARDREG") != null);
        Map<String, String> sent = backend.last("CARDREG");
        // v03 lists the field codes and v04 their values, each joined by '|' in form order; the
        // empty SELECT sends an empty last value, which leaves a trailing bar.
        assertEquals("NOME|NOTE|EMAIL|TIPO", sent.get("v03"));
        assertEquals("Marta|Nota|marta.ferri@server.example|", sent.get("v04"));
    }

    /** The card code screen opens without any extras, and with an operations field that is not a number. */
    @Test
    public void codeScreenOpensWithoutExtrasAndWithNonNumericOperations() {
        Activity screen = TestSupport.openSection(TestSupport.startApp(), "REGCARD");
        // An activity built with no extras still accepts the code and opens the form with it.
        assertEquals(CARD, text(sendCode(Robolectric.buildActivity(RegistraCardInserisciActivity.class).setup().get(), CARD), "Card"));

        // With autofocus reported as present, the test expects the Rileva button to be visible on
        // the reopened screen.
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        String param01 = screen.getIntent().getStringExtra("PARAM01");
        // PARAM01 keeps its text from the first '|' onwards, with everything before it replaced by
        // x; for example "3|A" becomes "x|A", so that first field is not a number.
        Activity again = TestSupport.start(new Intent(screen.getIntent()).putExtra("PARAM01", "x" + param01.substring(param01.indexOf('|'))));
        assertEquals(View.VISIBLE, again.findViewById(R.id.registracardinserisci_btnRileva).getVisibility());
        // The screen must open without starting any other activity.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** A code that fails the configured card check shows the configured message. */
    @Test
    public void invalidCardCodeShowsTheMessage() {
        Activity screen = TestSupport.openSection(TestSupport.startApp(), "REGCARD");
        ((EditText) screen.findViewById(R.id.registracardinserisci_txtCodice)).setText("11810000000023757636");
        screen.findViewById(R.id.registracardinserisci_btnAvanti).performClick();
        assertEquals("Numero card non valido", ((TextView) screen.findViewById(R.id.registracardinserisci_txtErrors)).getText().toString());
    }

    /** The form's fields travel from the code screen to the form screen as DataResponse's text; no list, no fields. */
    @Test
    public void formDefinitionSurvivesTheHandOffBetweenScreens() throws Exception {
        String row = "<r><AD_sezcodice>%s</AD_sezcodice><AD_seztitolo>S</AD_seztitolo><AD_codice>%s</AD_codice>"
                + "<AD_titolo>L</AD_titolo><AD_valore>%s</AD_valore><AD_param01>SELECT</AD_param01>"
                + "<AD_param08>%s</AD_param08></r>";
        // The first row holds the card id as the IDCARD field's value with empty options; the
        // second row has the options |M|F in param08.
        DataResponse read = reply(String.format(row, "A", "IDCARD", "11810000000023757635", "")
                + String.format(row, "B", "SESSO", "F", "|M|F"));
        List<MenuEntry> sent = read.getEntries();
        List<MenuEntry> back = new DataResponse(read.toString()).getEntries();

        // Headers come back ahead of their fields, in order, which is why index 3 is the SESSO
        // field.
        assertEquals(4, back.size()); // two section headers, two fields
        // Entries are compared by toString, so the text form must keep everything that toString
        // prints.
        for (int i = 0; i < sent.size(); i++) assertEquals(sent.get(i).toString(), back.get(i).toString());
        assertEquals("|M|F", back.get(3).getOptionsText());
        // getIdCard reads the IDCARD field's value from the entries.
        assertEquals("11810000000023757635", read.getIdCard());

        // a reply without the field list gives an empty form
        String none = Backend.ok(Backend.el("AD_numrecordtot", 0) + Backend.el("AD_numblocchitot", 0) + Backend.el("AD_numblocco", 1) + Backend.el("AD_numrecordblocco", 0));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(none.getBytes(StandardCharsets.UTF_8)));
        assertEquals("", new DataResponse(doc, Robolectric.buildActivity(BaseActivity.class).create().get()).toString());
    }

    /** AppUtils.isValidCode: '*'-separated formats and lengths matched by position. */
    @Test
    public void cardCodeCheckFollowsTheConfiguredFormats() {
        String card = "11810000000023757635";
        // A blank code fails even when no formats are configured.
        assertFalse(AppUtils.isValidCode("  ", "", "", ""));
        assertTrue(AppUtils.isValidCode("abc", "CARD_NBF1", "", "20"));          // a list empty: no check
        assertTrue(AppUtils.isValidCode("20000000000000000018", "COUPON_NBF1", "20", "20"));
        // The 7-character code fails both formats: CARD_NBF1 requires 20 characters, and NONE
        // allows at most 6.
        assertFalse(AppUtils.isValidCode("1234567", "CARD_NBF1*NONE", "20*3", "20*6"));
        assertFalse(AppUtils.isValidCode("12345", "NONE", "x", "6"));            // bad minimum rejects
        assertTrue(AppUtils.isValidCode("12345", "NONE", "3", "x"));             // bad maximum is ignored
        assertFalse(AppUtils.isValidCode("12345", "CARD_NBF1*NONE", "20", "20")); // lists out of step
        // The right length alone is not enough: a 20-character code still fails under the PERS
        // format.
        assertFalse(AppUtils.isValidCode(card, "PERS", "20", "20"));
    }
}
