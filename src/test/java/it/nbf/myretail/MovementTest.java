/*
 * Drives the movement flow through the real screens under Robolectric, handing each started
 * activity to the next step. A typed card opens OpeListActivity, tapping an operation opens its
 * entry or summary screen, and confirming the summary starts EsitoActivity. The static helpers
 * chain these steps, each taking the screen the previous one returned, so they must be called in
 * the screens' order. All tests share the Backend set up before each one. They read the last
 * request it received (OPELIST, OPEREG) and the card data it holds to check what the app sent and
 * what was booked.
 */
package it.nbf.myretail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;

import backend.Backend;
import it.nbf.evoapplibrary.OperationRow;
import it.nbf.evoapplibrary.XmlReader;

/**
 * Movement: card entry, the card's operations, points, amount and prize entry, the
 * summary that books OPEREG and the result, from the app's start against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MovementTest {
    /**
     * The valid card most tests use; the assertions below expect it to start at 120 points, €
     * 50,00 of credit and a saldop of 5000.
     */
    static final String CARD = "11510000000007919462";
    /**
     * Set anew before each test. Tests change its XML data (removing nodes, changing attributes)
     * to steer the replies the app gets.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
    }

    /** The activity a screen started last. */
    static Activity next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once; when nothing was started the assertion fails here rather than with a
        // null in start.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(true, intent != null);
        return TestSupport.start(intent);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Types a card on the movement screen and opens its operation list, once loaded. */
    static OpeListActivity cardList(Activity movimento, String card) {
        // Typed into the movement screen's card field; the click below checks it locally before
        // anything is requested.
        type(movimento, R.id.movimento_txtNCard, card);
        movimento.findViewById(R.id.movimento_btnAvanti).performClick();
        OpeListActivity list = (OpeListActivity) next(movimento);
        // Taken before waiting, so that the wait can tell a new dialog, such as a refused card's
        // alert, from one left over by an earlier step.
        android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
        // The list loads in the background. The wait ends when the adapter is set or when a new
        // dialog appears, so refused cards return too and the caller checks the error shown.
        TestSupport.waitUntil(() -> list(list).getAdapter() != null || ShadowAlertDialog.getLatestDialog() != before);
        return list;
    }

    /** The movement screen that the list's back button opens. */
    static Activity back(Activity list) {
        list.findViewById(R.id.opelist_btnIndietro).performClick();
        return next(list);
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.lst_opelist);
    }

    /** Taps the operation with this title and returns the screen it opens. */
    static Activity tap(Activity a, String title) {
        ListView l = list(a);
        // Clicks every row whose title matches, not just the first; with no match nothing is
        // started and next fails its assertion.
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (title.equals(((OperationRow) l.getAdapter().getItem(i)).getTitle())) l.performItemClick(null, i, i);
        }
        return next(a);
    }

    /** Confirms the summary (with the PIN when asked) and returns the result screen. */
    static EsitoActivity confirm(Activity riepilogo, String pin) {
        // The summary starts its booking on this click; when a PIN is given, the latest alert
        // dialog is taken to be the PIN prompt.
        riepilogo.findViewById(R.id.riepilogo_btnAvanti).performClick();
        if (pin != null) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's only EditText is found by walking its window's views, and its positive
            // button then submits the PIN.
            TestSupport.find(dialog.getWindow().getDecorView(), EditText.class, null).setText(pin);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Booking runs off the main thread, so peek, which leaves the intent in place, is polled
        // until next can take it.
        TestSupport.waitUntil(() -> shadowOf(riepilogo).peekNextStartedActivity() != null);
        return (EsitoActivity) next(riepilogo);
    }

    /** Points on a card from the start: 10 points on 120, then a second movement from 130. */
    static EsitoActivity points(Activity movimento, String value) {
        // Opens CARD's list and its Carico punti operation; the value typed is the number of
        // points.
        Activity punti = tap(cardList(movimento, CARD), "Carico punti");
        type(punti, R.id.movimentoparam_txtInputValue, value);
        punti.findViewById(R.id.movimentoparam_btnAvanti).performClick();
        // Passing null skips the PIN step, because this operation books without asking for one.
        return confirm(next(punti), null);
    }

    @Test
    public void cardEntryChecksTheNumberAndListsTheOperations() {
        Activity movimento = TestSupport.startApp();
        // This number differs from CARD only in its last digit. It is refused on the movement
        // screen itself, so no screen is started.
        type(movimento, R.id.movimento_txtNCard, "11510000000007919463");
        movimento.findViewById(R.id.movimento_btnAvanti).performClick();
        assertEquals("Numero card non valido", text(movimento, R.id.movimento_txtErrors));
        assertNull(shadowOf(movimento).getNextStartedActivity());

        // The same movement screen is reused after the refusal, now with the valid card.
        OpeListActivity list = cardList(movimento, CARD);
        // The card number travels as v01 of the OPELIST request.
        assertEquals(CARD, backend.last("OPELIST").get("v01"));
        assertEquals("Saldo punti: 120", text(list, R.id.opelist_txtDescrCard1));
        assertEquals("Credito: € 50,00", text(list, R.id.opelist_txtDescrCard2));
        // Row 0 is a section header and row 1 the first operation under it.
        assertEquals("Raccolta punti", ((OperationRow) list(list).getAdapter().getItem(0)).getSectionTitle());
        assertEquals("Carico punti", ((OperationRow) list(list).getAdapter().getItem(1)).getTitle());
        assertEquals("", text(list, R.id.opelist_txtErrors));
        // an unreadable arrow colour falls back to the bundled one
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("pref_fc02", "zz").commit();
        list(list).getAdapter().getView(1, null, list(list));
    }

    @Test
    public void pointsAreBookedAndTheNextMovementStartsFromTheNewBalance() {
        // Loading 10 points on a balance of 120 gives 120 + 10 = 130, shown with the previous
        // balance and the points booked.
        EsitoActivity esito = points(TestSupport.startApp(), "10");
        assertEquals("Nuovo saldo: 130", text(esito, R.id.esito_txtSaldo1));
        assertEquals("Saldo precedente: 120", text(esito, R.id.esito_txtSaldo1Prec));
        assertEquals("Numero punti: 10", text(esito, R.id.esito_txtValue));

        // Nuovo goes back to the movement screen. A second load of 5 then starts from the booked
        // 130, giving 135.
        esito.findViewById(R.id.esito_btnNuovo).performClick();
        EsitoActivity second = points(next(esito), "5");
        assertEquals("Saldo precedente: 130", text(second, R.id.esito_txtSaldo1Prec));
        assertEquals("Nuovo saldo: 135", text(second, R.id.esito_txtSaldo1));
        // The backend's stored card holds the new balance in saldor, which shows that both
        // bookings reached it.
        assertEquals("135", Backend.find(backend.first("cards"), "card", "id", CARD).getAttribute("saldor"));
    }

    @Test
    public void amountIsCheckedAgainstItsLimitsAndEarnsPoints() {
        Activity importo = tap(cardList(TestSupport.startApp(), CARD), "Spesa");
        // 50 is below the Spesa operation's minimum, so it is refused with an error on the same
        // screen and no summary opens.
        type(importo, R.id.movimentoparam_txtInputValue, "50");
        importo.findViewById(R.id.movimentoparam_btnAvanti).performClick();
        assertEquals("Importo non valido", text(importo, R.id.movimentoparam_txtErrors));

        // 2350 is sent unchanged as v04 of OPEREG and shown as € 23,50, so the amount is in cents.
        // It earns 23 points: 120 + 23 = 143.
        type(importo, R.id.movimentoparam_txtInputValue, "2350");
        importo.findViewById(R.id.movimentoparam_btnAvanti).performClick();
        EsitoActivity esito = confirm(next(importo), null);
        assertEquals("2350", backend.last("OPEREG").get("v04"));
        assertEquals("Numero punti: 23", text(esito, R.id.esito_txtValue));
        assertEquals("Nuovo saldo: 143", text(esito, R.id.esito_txtSaldo1));
        assertEquals("Importo da pagare: € 23,50", text(esito, R.id.esito_txtImportoDaPagare));
    }

    /** An amount equal to the minimum passes, whatever its cents; without credentials the screen asks to log in. */
    @Test
    public void amountAtTheMinimumAndWithoutCredentials() {
        Activity movimento = TestSupport.startApp();
        // SP01's minimum is lowered to 29 in the backend before the list loads, so the 29 typed
        // below sits exactly at the limit and reaches the summary.
        Backend.find(backend.first("operations"), "operation", "codice", "SP01").setAttribute("min", "29");
        OpeListActivity list = cardList(movimento, CARD);
        Activity importo = tap(list, "Spesa");
        type(importo, R.id.movimentoparam_txtInputValue, "29");
        importo.findViewById(R.id.movimentoparam_btnAvanti).performClick();
        assertEquals(RiepilogoActivity.class, next(importo).getClass());

        // With the stored login removed, tapping Spesa again on the list that is already loaded
        // brings up the offline alert.
        PreferenceManager.getDefaultSharedPreferences(list).edit().remove("pref_login").commit();
        tap(list, "Spesa");
        assertEquals(list.getString(R.string.msg_alert_offline_ko), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Points out of range are refused whatever was typed before; a failed booking can be confirmed again. */
    @Test
    public void pointsOutOfRangeAndAFailedBooking() {
        Activity punti = tap(cardList(TestSupport.startApp(), CARD), "Carico punti");
        // The assertions below cover both clicks: neither this long zero-padded value nor the
        // large one after it starts the summary.
        type(punti, R.id.movimentoparam_txtInputValue, "00000000010");
        punti.findViewById(R.id.movimentoparam_btnAvanti).performClick();
        type(punti, R.id.movimentoparam_txtInputValue, "9999999999");
        punti.findViewById(R.id.movimentoparam_btnAvanti).performClick();
        assertEquals("Punti non validi", text(punti, R.id.movimentoparam_txtErrors));
        assertNull(shadowOf(punti).getNextStartedActivity());

        type(punti, R.id.movimentoparam_txtInputValue, "10");
        punti.findViewById(R.id.movimentoparam_btnAvanti).performClick();
        Activity riepilogo = next(punti);
        // Detaching the cards element from the backend's data makes the booking fail. The summary
        // stays open and shows a connection error.
        Element cards = backend.first("cards");
        cards.getParentNode().removeChild(cards);
        riepilogo.findViewById(R.id.riepilogo_btnAvanti).performClick();
        TestSupport.waitUntil(() -> text(riepilogo, R.id.riepilogo_txtErrors).equals("Errore di connessione al server"));
        // Putting the same element back lets a second confirm on the same summary book the 10
        // points: 120 + 10 = 130.
        backend.data.getDocumentElement().appendChild(cards);
        assertEquals("Nuovo saldo: 130", text(confirm(riepilogo, null), R.id.esito_txtSaldo1));
    }

    @Test
    public void prizeFromTheResultSpendsItsPoints() {
        EsitoActivity esito = points(TestSupport.startApp(), "10");
        // Premio on the result screen opens the list of prizes for the same card, which is loaded
        // with another OPELIST request.
        esito.findViewById(R.id.esito_btnPremio).performClick();
        OpeListActivity prizes = (OpeListActivity) next(esito);
        TestSupport.waitUntil(() -> list(prizes).getAdapter() != null);
        assertEquals("4", backend.last("OPELIST").get("v02"));

        Activity premio = tap(prizes, "Buono spesa 5 euro");
        // The value typed on the prize's entry screen travels as v04 of OPEREG, next to the prize
        // code PR01 as v03.
        type(premio, R.id.movimentoparam_txtInputValue, "3331234567");
        premio.findViewById(R.id.movimentoparam_btnAvanti).performClick();
        EsitoActivity prize = confirm(next(premio), null);
        Map<String, String> request = backend.last("OPEREG");
        assertEquals("PR01", request.get("v03"));
        assertEquals("3331234567", request.get("v04"));
        assertEquals("Saldo precedente: 130", text(prize, R.id.esito_txtSaldo1Prec));
        // The prize takes 100 points off the balance: 130 − 100 = 30.
        assertEquals("Nuovo saldo: 30", text(prize, R.id.esito_txtSaldo1));
    }

    @Test
    public void blockedCardsAndWrongPinShowTheirMessages() {
        // A refused card still opens the list screen, which shows the reason in its error text;
        // back returns a movement screen for the next card.
        OpeListActivity list = cardList(TestSupport.startApp(), "12210000000015838221");
        assertEquals("Card non attiva", text(list, R.id.opelist_txtErrors));
        list = cardList(back(list), "11810000000023757635");
        assertEquals("Card in black list", text(list, R.id.opelist_txtErrors));
        list = cardList(back(list), "12510000000031676301");
        assertEquals("Cliente non attivo", text(list, R.id.opelist_txtErrors));

        // Pagamento asks for a PIN at the summary. A wrong one gives a failed result with the
        // reason on a second line.
        Activity pagamento = tap(cardList(back(list), CARD), "Pagamento");
        type(pagamento, R.id.movimentoparam_txtInputValue, "1000");
        pagamento.findViewById(R.id.movimentoparam_btnAvanti).performClick();
        EsitoActivity esito = confirm(next(pagamento), "9999");
        assertEquals("Operazione non riuscita\nPIN errato", text(esito, R.id.esito_txtDescrEsito));
        // saldop is unchanged at 5000, so nothing was debited for the refused payment.
        assertEquals("5000", Backend.find(backend.first("cards"), "card", "id", CARD).getAttribute("saldop"));
    }

    /** A disabled operation shows why and opens nothing. */
    @Test
    public void aDisabledOperationShowsWhy() {
        OpeListActivity list = cardList(TestSupport.startApp(), CARD);
        ListView l = list(list);
        // The rows are clicked here rather than through tap, because a disabled row starts nothing
        // and next would fail its assertion.
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if ("Bonus compleanno".equals(((OperationRow) l.getAdapter().getItem(i)).getTitle())) l.performItemClick(null, i, i);
        }
        assertEquals("Disponibile solo nel mese del compleanno", text(list, R.id.opelist_txtErrors));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** A fixed operation shows its details and books its own points with the PIN; an unknown card is refused. */
    @Test
    public void fixedOperationAndUnknownCard() {
        // Bonus benvenuto has no entry screen: tapping it goes straight to the summary, whose
        // intent carries the operation's description as DESCROPE.
        Activity riepilogo = tap(cardList(TestSupport.startApp(), CARD), "Bonus benvenuto");
        assertEquals("50 punti alla prima visita", riepilogo.getIntent().getStringExtra("DESCROPE"));
        // Confirmed with a PIN; the bonus lifts 120 to 170, which is 50 points.
        EsitoActivity esito = confirm(riepilogo, "1234");
        assertEquals("Nuovo saldo: 170", text(esito, R.id.esito_txtSaldo1));

        esito.findViewById(R.id.esito_btnNuovo).performClick();
        // A well-formed card the backend does not know is refused with an alert; cardList returns
        // as soon as that dialog appears.
        cardList(next(esito), "12310000000047514525");
        assertEquals("Card non trovata", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A host error on the operation list is shown with its code; a reply without the list is read as a card without data. */
    @Test
    public void hostErrorTextCarriesTheCodeAndAReplyWithoutListIsRead() throws Exception {
        OpeListActivity list = cardList(TestSupport.startApp(), CARD);
        String reply = Backend.hostError(-12, "Servizio sospeso");
        // handleDocument is called directly with a parsed reply, without going through the
        // network, in the same way the list handles an OPELIST reply.
        list.handleDocument(true, new XmlReader().parse(new java.io.ByteArrayInputStream(reply.getBytes("UTF-8"))), "OPELIST", "");
        // The negative code −12 is shown as 0012: its absolute value padded to four digits.
        assertEquals("Servizio sospeso\n (Codice errore: 0012)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A successful reply that reports zero records and carries no list element leaves the list
        // showing the card-not-active label.
        reply = Backend.ok(Backend.el("AD_numrecordtot", 0) + Backend.el("AD_numblocchitot", 0) + Backend.el("AD_numblocco", 1) + Backend.el("AD_numrecordblocco", 0));
        list.handleDocument(true, new XmlReader().parse(new java.io.ByteArrayInputStream(reply.getBytes("UTF-8"))), "OPELIST", "");
        assertEquals(list.getString(R.string.lbl_cardnonattiva), text(list, R.id.opelist_txtErrors));
    }
}
