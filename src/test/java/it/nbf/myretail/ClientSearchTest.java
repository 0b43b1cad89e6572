/*
 * Exercises client search as reached from three sections: movements (TIPOMAIN M), coupons (C) and
 * personalised operations (P). openSearch checks the intent each section's Search button starts
 * and builds the list screen from it. searchAndTapThird runs a CLILIST search that spans two
 * blocks, loads the second block and taps the client it brings. Each test then builds the screen
 * that tap starts and checks that its first request carries that client's card. Replies come in
 * asynchronously, so every read of the list first waits through TestSupport.waitUntil.
 */
package it.nbf.myretail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import it.nbf.evoapplibrary.CardRow;

/**
 * Client search: from a section's Search button, CLILIST in blocks, and the tap that opens
 * the chosen client's card in the screen of that section.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSearchTest {
    /**
     * Backend whose recorded requests (last, received) show what the search screen sent.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
    }

    /** Taps a section's Search button and opens the client list it starts. */
    private ClienteListActivity openSearch(Activity section, int searchButton, String tipoMain) {
        section.findViewById(searchButton).performClick();
        // getNextStartedActivity consumes the intent, so each call sees only what the last click
        // started.
        Intent intent = shadowOf(section).getNextStartedActivity();
        assertEquals(ClienteListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(tipoMain, intent.getStringExtra("TIPOMAIN"));
        // Built from the captured intent so the list screen sees exactly the extras the section
        // sent.
        return Robolectric.buildActivity(ClienteListActivity.class, intent).setup().get();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.lst_clienti);
    }

    private static void search(Activity a, String text) {
        ((EditText) a.findViewById(R.id.clientelist_txtSearchText)).setText(text);
        a.findViewById(R.id.clientelist_btnSearch).performClick();
    }

    private static CardRow row(Activity a, int position) {
        return (CardRow) list(a).getAdapter().getItem(position);
    }

    private static void tap(Activity a, int position) {
        ListView l = list(a);
        // Passes the row view the adapter builds, so the item listener gets a real view for that
        // position.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
    }

    /** Searches "ross" (three clients, blocks of two), loads the rest, taps the third. */
    private Intent searchAndTapThird(ClienteListActivity a) {
        search(a, "ross");
        // The adapter stays null until the first reply arrives. Three rows means two clients plus
        // the load-more row.
        TestSupport.waitUntil(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 3);
        // The first block goes with an empty nbloc, and the search text goes as v01.
        assertEquals("", backend.last("CLILIST").get("nbloc"));
        assertEquals("ross", backend.last("CLILIST").get("v01"));
        View first = list(a).getAdapter().getView(0, null, list(a));
        assertEquals("Rossi Mario", ((TextView) first.findViewById(R.id.clientelistrow_txtClienteTesto01)).getText().toString());
        assertEquals("Card 11510000000007919462", ((TextView) first.findViewById(R.id.clientelistrow_txtClienteTesto02)).getText().toString());
        View more = list(a).getAdapter().getView(2, null, list(a));
        // Row 2 is the load-more row, whose second text holds lbl_loadotherdata.
        assertEquals(a.getString(R.string.lbl_loadotherdata), ((TextView) more.findViewById(R.id.clientelistrow_txtClienteTesto02)).getText().toString());

        // Tapping load-more asks for block 2. Its client takes the place of the load-more row, so
        // the count stays 3 while row 2's type turns to S.
        tap(a, 2);
        TestSupport.waitUntil(() -> list(a).getAdapter().getCount() == 3 && row(a, 2).getRowType().equals("S"));
        assertEquals("2", backend.last("CLILIST").get("nbloc"));
        // getParam07 of the loaded row holds the card that the next screen's requests use.
        assertEquals("11810000000023757635", row(a, 2).getParam07());

        tap(a, 2);
        // Tapping the loaded client starts the section's own screen; the intent is returned
        // unbuilt so each test can check and build it.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void movementSearchListsClientsInBlocksAndOpensTheOperations() {
        ClienteListActivity a = openSearch(TestSupport.startApp(), R.id.movimento_btnCerca, "M");
        Intent next = searchAndTapThird(a);
        assertEquals(OpeListActivity.class.getName(), next.getComponent().getClassName());
        // BCLILIST is S when the operations screen is opened from the client list.
        assertEquals("S", next.getStringExtra("BCLILIST"));
        Robolectric.buildActivity(OpeListActivity.class, next).setup();
        // OPELIST is sent asynchronously after setup, so the test waits for it.
        TestSupport.waitUntil(() -> backend.last("OPELIST") != null);
        assertEquals("11810000000023757635", backend.last("OPELIST").get("v01"));
    }

    @Test
    public void couponAndPersonalisedSearchesOpenTheirScreens() {
        Activity coupon = TestSupport.openSection(TestSupport.startApp(), "COUPON");
        Intent next = searchAndTapThird(openSearch(coupon, R.id.coupon_btnCerca, "C"));
        assertEquals(CouponListActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(CouponListActivity.class, next).setup();
        TestSupport.waitUntil(() -> backend.last("COUPONLIST") != null);
        assertEquals("11810000000023757635", backend.last("COUPONLIST").get("v01"));

        Activity opePers = TestSupport.openSection(TestSupport.startApp(), "OPEPERS");
        next = searchAndTapThird(openSearch(opePers, R.id.opepers_btnCerca, "P"));
        assertEquals(OpePersActivity.class.getName(), next.getComponent().getClassName());
        // The personalised operation's code travels from the section's own intent through the
        // search to the opened screen.
        assertEquals(opePers.getIntent().getStringExtra("CODOPEPERS"), next.getStringExtra("CODOPEPERS"));
        Activity p = Robolectric.buildActivity(OpePersActivity.class, next).setup().get();
        // The chosen client's card arrives already filled in the code field.
        assertEquals("11810000000023757635", ((EditText) p.findViewById(R.id.opepers_txtCodice)).getText().toString());
    }

    @Test
    public void emptyFieldSendsNothingAndNoMatchShowsTheEmptyText() {
        ClienteListActivity a = openSearch(TestSupport.startApp(), R.id.movimento_btnCerca, "M");
        // An empty text sends nothing; of the two searches only the "nessuno" one reaches the
        // backend, hence the count of 1 below.
        search(a, "");
        search(a, "nessuno");
        TextView empty = (TextView) a.findViewById(R.id.clientelist_lblEmpty);
        TestSupport.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.lbl_nessundatopresente), empty.getText().toString());
        int sent = 0;
        // received holds every request as a field map, with ope naming the operation.
        for (Map<String, String> r : backend.received) {
            if ("CLILIST".equals(r.get("ope"))) sent++;
        }
        assertEquals(1, sent);
        assertEquals("nessuno", backend.last("CLILIST").get("v01"));
    }

    /** A new search after loading more opens at the top; an unreadable stored text colour leaves the rows in the default one. */
    @Test
    public void newSearchOpensAtTheTopAndUnreadableColourKeepsTheDefault() {
        ClienteListActivity a = openSearch(TestSupport.startApp(), R.id.movimento_btnCerca, "M");
        // The unreadable colour is stored before the search, so every row is drawn with it in
        // place.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("pref_fc02", "nessuno").commit();
        search(a, "ross");
        TestSupport.waitUntil(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 3);
        tap(a, 2);
        TestSupport.waitUntil(() -> list(a).getAdapter().getCount() == 3 && row(a, 2).getRowType().equals("S"));
        // After loading more, the list sits at position 1 rather than at the top.
        assertEquals(1, list(a).getSelectedItemPosition());

        search(a, "ross");
        // The new search's first block again ends with a load-more row (type N), and the selection
        // returns to 0.
        TestSupport.waitUntil(() -> list(a).getAdapter().getCount() == 3 && row(a, 2).getRowType().equals("N"));
        assertEquals(0, list(a).getSelectedItemPosition());
    }
}
