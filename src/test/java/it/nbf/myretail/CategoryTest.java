/*
 * Drives the movement flow under Robolectric from the app's start, reusing MovementTest's helpers
 * for picking the card, tapping, typing and following each started screen, then checks both the
 * screens and the Backend's records. Each test walks the amount screen, then either the category
 * list or the card-credit screen, then the summary and the outcome screen. The operation name
 * given to amount decides which screen follows the amount. Assertions read the OPEREG request the
 * app sent and the stored movements and cards the booking changed.
 */
package it.nbf.myretail;

import static it.nbf.myretail.MovementTest.CARD;
import static it.nbf.myretail.MovementTest.cardList;
import static it.nbf.myretail.MovementTest.confirm;
import static it.nbf.myretail.MovementTest.next;
import static it.nbf.myretail.MovementTest.tap;
import static it.nbf.myretail.MovementTest.text;
import static it.nbf.myretail.MovementTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import it.nbf.evoapplibrary.Category;

/**
 * Category choice and card credit in a movement, from the app's start: the categories
 * come with the configuration, the credit bounds from the amount and the card's credit.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    /**
     * Backend from TestSupport, read for the last request of an operation and for the stored
     * movements and cards.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // Taken before each test; every assertion on requests and stored data goes through it.
        backend = TestSupport.backend();
    }

    /** Types an amount on the amount screen of an operation and returns the next screen. */
    private static Activity amount(String operation, String value) {
        // Starts the app, picks CARD from the card list and taps the named operation, which lands
        // on the amount screen.
        Activity importo = tap(cardList(TestSupport.startApp(), CARD), operation);
        type(importo, R.id.movimentoparam_txtInputValue, value);
        // Avanti starts the following screen, and next builds it from the started intent, so the
        // caller casts the result to the screen its operation leads to.
        importo.findViewById(R.id.movimentoparam_btnAvanti).performClick();
        return next(importo);
    }

    @Test
    public void categoryFlagListsTheCategoriesAndBooksTheChosenOne() {
        // "Spesa per reparto" with an amount of 2000 leads to the category screen.
        CategoriaActivity categorie = (CategoriaActivity) amount("Spesa per reparto", "2000");
        ListView list = (ListView) categorie.findViewById(R.id.lst_categorie);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("ALI", ((Category) list.getAdapter().getItem(0)).getCode());
        // An unreadable colour is stored after the list is built; the row at position 1 must still
        // render with its code, so a bad stored colour cannot break getView.
        PreferenceManager.getDefaultSharedPreferences(categorie).edit().putString("pref_fc02", "none").commit();
        assertEquals("CAS", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.categorialistrow_txtTitolo)).getText().toString());
        // Choosing position 1, the CAS row, books that category and moves on to the summary.
        list.performItemClick(null, 1, 1);

        Activity riepilogo = next(categorie);
        assertEquals(": CAS - Casa", text(riepilogo, R.id.riepilogo_txtCategoria));
        EsitoActivity esito = confirm(riepilogo, null);
        // The request's v05 carries P002 for the chosen category rather than the CAS code shown on
        // screen; the stored movement keeps the same P002 under categoria.
        assertEquals("P002", backend.last("OPEREG").get("v05"));
        assertEquals("Numero punti: 40", text(esito, R.id.esito_txtValue));
        // The newest stored movement is the last child, which is the one just booked.
        java.util.List<org.w3c.dom.Element> movements = Backend.children(backend.first("movements"), "movement");
        assertEquals("P002", movements.get(movements.size() - 1).getAttribute("categoria"));
    }

    /** Fixed credit limits in hundredths keep their cents, on the credit screen and back from the summary. */
    @Test
    public void fixedCreditLimitsKeepTheirCents() {
        Activity importo = tap(cardList(TestSupport.startApp(), CARD), "Acquisto");
        // Bounds are set on the amount screen before Avanti, both of type V, with values read as
        // hundredths: 25 shows as € 0,25 and 50 as € 0,50 on the credit screen.
        PreferenceManager.getDefaultSharedPreferences(importo).edit().putString("pref_movcond_minvaltipo", "V").putString("pref_movcond_minvalvalore", "25")
                .putString("pref_movcond_maxvaltipo", "V").putString("pref_movcond_maxvalvalore", "50").commit();
        type(importo, R.id.movimentoparam_txtInputValue, "2000");
        importo.findViewById(R.id.movimentoparam_btnAvanti).performClick();
        MovimentoCondizActivity credit = (MovimentoCondizActivity) next(importo);
        assertEquals("Importo minimo: € 0,25", text(credit, R.id.movimentocondiz_txtMinVal));
        assertEquals("Importo massimo: € 0,50", text(credit, R.id.movimentocondiz_txtMaxVal));

        // 0,40 lies between 0,25 and 0,50, so Avanti passes and the summary opens.
        type(credit, R.id.movimentocondiz_txtInputValue, "0,40");
        credit.findViewById(R.id.movimentocondiz_btnAvanti).performClick();
        Activity riepilogo = next(credit);
        riepilogo.findViewById(R.id.riepilogo_btnIndietro).performClick();
        // Indietro from the summary starts the credit screen again, not the amount screen.
        assertEquals(MovimentoCondizActivity.class.getName(), shadowOf(riepilogo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardCreditIsBoundedBookedAndShown() {
        // Acquisto goes to the credit screen. With no fixed limits the maximum is € 20,00, the
        // smaller of the amount (2000 hundredths) and the card's credit; the saldop check below
        // shows that credit was 5000 before this booking.
        MovimentoCondizActivity credit = (MovimentoCondizActivity) amount("Acquisto", "2000");
        assertEquals("Importo massimo: € 20,00", text(credit, R.id.movimentocondiz_txtMaxVal));
        // 25 is above the 20,00 maximum, so the error shows and the test stays on the same screen.
        type(credit, R.id.movimentocondiz_txtInputValue, "25");
        credit.findViewById(R.id.movimentocondiz_btnAvanti).performClick();
        assertEquals("Il credito da usare deve stare tra il minimo e il massimo", text(credit, R.id.movimentocondiz_txtErrors));

        type(credit, R.id.movimentocondiz_txtInputValue, "5");
        credit.findViewById(R.id.movimentocondiz_btnAvanti).performClick();
        Activity riepilogo = next(credit);
        assertEquals("Credito consumato: € 5,00", text(riepilogo, R.id.riepilogo_txtCreditoConsumato));
        EsitoActivity esito = confirm(riepilogo, null);
        Map<String, String> request = backend.last("OPEREG");
        // With credit used, v05 carries S in place of a category, and v06 the credit in
        // hundredths: 5 euro becomes 500.
        assertEquals("S", request.get("v05"));
        assertEquals("500", request.get("v06"));
        assertEquals("Credito consumato: € 5,00", text(esito, R.id.esito_txtCreditoConsumato));
        // New balance 50 - 5 = 45 euro; still to pay 20 - 5 = 15 euro.
        assertEquals("Nuovo saldo: € 45,00", text(esito, R.id.esito_txtSaldo1));
        assertEquals("Importo da pagare: € 15,00", text(esito, R.id.esito_txtImportoDaPagare));
        // The card's saldop is in hundredths: 5000 - 500 = 4500.
        assertEquals("4500", Backend.find(backend.first("cards"), "card", "id", CARD).getAttribute("saldop"));
    }
}
