/*
 * Exercises the coupon screens from the app's start. Before each test the coupon section is opened
 * from the main menu. Typing a code and pressing Avanti leads to the coupon list for a card code,
 * or straight to the detail screen for a coupon code. next waits for the screen a backend reply
 * starts and builds it. The list and detail helpers then wait for their own replies (COUPONLIST,
 * COUPONGET) before the texts are read.
 */
package it.nbf.myretail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import it.nbf.evoapplibrary.CouponRow;

/**
 * Coupons from the app's start: a card's code lists its coupons (in blocks), a coupon shows its
 * details by price type, using it gives ok and using it again ko, and a bad code is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {
    /**
     * CARD has coupons on the backend; COUPON is the code of the first of them, which the detail
     * and use tests open.
     */
    private static final String CARD = "11510000000007919462";
    private static final String COUPON = "20000000000000000018";

    private Backend backend;
    private Activity main;

    @Before
    public void openCoupons() {
        backend = TestSupport.backend();
        // Every test starts on the coupon main screen, reached through its menu code.
        main = TestSupport.openSection(TestSupport.startApp(), "COUPON");
        assertTrue(main instanceof CouponMainActivity);
    }

    /** The activity that a starts (once the reply it waits for is in), built from its intent. */
    private static Activity next(Activity a) {
        // The screen is started only after a backend reply, hence the wait. getNextStartedActivity
        // consumes the intent, so a later call waits for a new one.
        TestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return TestSupport.start(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Which screen comes back depends on the code: the list for a card, the detail for a coupon.
     */
    private static Activity type(Activity main, String code) {
        ((EditText) main.findViewById(R.id.coupon_txtNCard)).setText(code);
        main.findViewById(R.id.coupon_btnAvanti).performClick();
        return next(main);
    }

    private static ListView listOf(Activity list) {
        ListView view = list.findViewById(R.id.lst_coupon);
        // The adapter appears only once the COUPONLIST reply has been handled.
        TestSupport.waitUntil(() -> view.getAdapter() != null);
        return view;
    }

    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Activity tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The list's context is its activity, so next can find the screen the tap starts.
        return next((Activity) list.getContext());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Activity detail(Activity get) {
        // The detail is ready once Conferma is visible, which happens after the COUPONGET reply.
        TestSupport.waitUntil(() -> get.findViewById(R.id.couponget_btnConferma).getVisibility() == View.VISIBLE);
        return get;
    }

    @Test
    public void cardListsItsCouponsInBlocks() {
        // An unreadable stored text colour leaves the rows in the default one.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_fc02", "nessuno").commit();
        ListView list = listOf(type(main, CARD));
        assertEquals(CARD, backend.last("COUPONLIST").get("v01"));
        // Four rows: three coupons plus the load-more row at position 3, of type N.
        assertEquals(4, list.getCount());
        assertEquals("Caffè e cornetto", rowText(list, 0, R.id.couponlistrow_txtCouponTitolo));
        assertEquals("Sconto: 15 %", rowText(list, 1, R.id.couponlistrow_txtCouponPrezzoDescr1));
        assertEquals("N", ((CouponRow) list.getItemAtPosition(3)).getRowType());

        // The load-more row asks for the card's next block, which replaces it.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        // The wait ends when the last row is the second block's coupon; the count is still 4
        // afterwards.
        TestSupport.waitUntil(() -> "Pane fresco".equals(((CouponRow) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getTitle()));
        Map<String, String> more = backend.last("COUPONLIST");
        assertEquals("2", more.get("nbloc"));
        assertEquals(CARD, more.get("v01"));
        assertEquals(4, list.getCount());
    }

    @Test
    public void couponShowsItsDetailsByType() {
        Activity list = type(main, CARD);
        Activity get = detail(tap(listOf(list), 0));
        // Opening a coupon sends COUPONGET with that coupon's code as v01.
        assertEquals(COUPON, backend.last("COUPONGET").get("v01"));
        assertEquals("Coupon: Caffè e cornetto", text(get, R.id.couponget_txtCouponTitolo));
        assertEquals("Valido fino al 31/12/2099", text(get, R.id.couponget_txtCouponValidita));
        // The decimal separator follows the language chosen at login.
        assertEquals("Prezzo intero: € 2.50", text(get, R.id.couponget_txtCouponPrezzoDescr1).replace(',', '.'));
        assertEquals("Prezzo coupon: € 1.80", text(get, R.id.couponget_txtCouponPrezzoDescr2).replace(',', '.'));
        assertEquals("Uno per cliente", text(get, R.id.couponget_txtCondizioni));

        get.findViewById(R.id.couponget_btnIndietro).performClick();
        // Indietro starts the list again, which reloads, and the second coupon is opened from the
        // new list.
        get = detail(tap(listOf(next(get)), 1));
        assertEquals("Sconto: 15 %", text(get, R.id.couponget_txtCouponPrezzoDescr1));
        assertEquals("", text(get, R.id.couponget_txtSottotitolo)); // the same as the title

        get.findViewById(R.id.couponget_btnIndietro).performClick();
        get = detail(tap(listOf(next(get)), 2));
        assertEquals("Un assaggio in omaggio", text(get, R.id.couponget_txtCouponPrezzoDescr1));
        // A coupon with no description hides the description's label entirely.
        assertEquals(View.GONE, get.findViewById(R.id.couponget_txtLblDescr).getVisibility());
    }

    @Test
    public void couponUsedOnceThenRefused() {
        // A coupon's own code opens it at once, without the list.
        Activity get = detail(next(type(main, COUPON)));
        // Conferma uses the coupon, and the result screen names it.
        get.findViewById(R.id.couponget_btnConferma).performClick();
        Activity esito = next(get);
        assertEquals("Operazione eseguita", text(esito, R.id.couponesito_txtDescrEsito));
        assertEquals("Coupon: Caffè e cornetto", text(esito, R.id.couponesito_txtDescrCoupon));

        esito.findViewById(R.id.couponesito_btnNuovo).performClick();
        // Nuovo leads back to the main screen; the same code opens a fresh detail whose
        // confirmation the backend now refuses, with both lines in one text.
        Activity again = detail(next(type(next(esito), COUPON)));
        again.findViewById(R.id.couponget_btnConferma).performClick();
        assertEquals("Operazione non riuscita\nCoupon già utilizzato", text(next(again), R.id.couponesito_txtDescrEsito));
    }

    /** A menu entry whose operations field is not a number opens the screen with all three. */
    @Test
    public void nonNumericOperationsEnableAll() {
        // The device reports camera autofocus, so the scan button's visibility below depends only
        // on the operations field.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        String param01 = main.getIntent().getStringExtra("PARAM01");
        // Keeps everything from the first '|' on and swaps the field before it for "x"; for
        // example "3|abc" would become "x|abc".
        Activity a = TestSupport.start(new Intent(main.getIntent()).putExtra("PARAM01", "x" + param01.substring(param01.indexOf('|'))));
        assertEquals(View.VISIBLE, a.findViewById(R.id.coupon_btnRileva).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.coupon_btnCerca).getVisibility());
        // Opening the screen starts nothing by itself.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void invalidCodeShowsTheMessageAndCardWithoutCouponsAnEmptyList() {
        ((EditText) main.findViewById(R.id.coupon_txtNCard)).setText("12345678901234567890");
        // The message is read right after the click, with no wait, and no screen is started.
        main.findViewById(R.id.coupon_btnAvanti).performClick();
        assertEquals("Codice non valido", text(main, R.id.coupon_txtErrors));
        assertNull(shadowOf(main).getNextStartedActivity());

        // A card with no coupons still opens the list screen, with zero rows and the empty label
        // shown.
        Activity list = type(main, "11810000000023757635");
        assertEquals(0, listOf(list).getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.couponlist_lblEmpty).getVisibility());
    }
}
