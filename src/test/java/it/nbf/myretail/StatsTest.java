/*
 * Books movements through HistoryTest.startAndBook, opens the statistics section from the slide
 * menu and checks the list that STATSLIST replies fill, together with the date range each request
 * carries in v01 and v02. Presets are chosen from the dialog behind statslist_btnOption and the
 * end date from a DatePickerDialog; every change sends a new STATSLIST, so each wait matches the
 * request's dates as well as the list contents. Rows are read by asking the adapter for views,
 * which also lets the test hand it a recycled view.
 */
package it.nbf.myretail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import it.nbf.evoapplibrary.StatsRow;

/**
 * Statistics from the app's start, after movements booked through the stand-in's OPEREG: the
 * "today" preset shows the totals of those movements, "Durata totale" those of every movement since
 * the service began, and a range without movements shows the stand-in's message.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    /**
     * JUnit builds a new instance for each test, so this initializer restarts the backend with its
     * data reloaded before every test body.
     */
    private final Backend stub = TestSupport.backend();

    private static String text(ListView list, int position, int id) {
        // Builds a fresh row view for the position, with no view to reuse, and reads one of its
        // text fields.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void todayAndWholeDurationTotalsThenAnEmptyRangeShowsTheMessage() throws Exception {
        Activity stats = TestSupport.openSection(HistoryTest.startAndBook(), "STATSLIST");
        assertTrue(stats instanceof StatsListActivity);
        ListView list = stats.findViewById(R.id.lst_statslist);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        // The first request, before any preset is chosen, already starts from the same date that
        // Durata totale uses below.
        assertEquals("01/01/2024", stub.last("STATSLIST").get("v01"));

        // Oggi: only the three movements booked now.
        stats.findViewById(R.id.statslist_btnOption).performClick();
        AlertDialog presets = ShadowAlertDialog.getLatestAlertDialog();
        // Position 0 of the presets dialog is today; position 5 below is Durata totale.
        shadowOf(presets).clickOnItem(0);
        // Today's date in the same day/month/year pattern the requests carry.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Waiting on v01 as well as the count avoids accepting the previous list, which also has
        // six rows.
        TestSupport.waitUntil(() -> today.equals(stub.last("STATSLIST").get("v01")) && list.getAdapter() != null && list.getAdapter().getCount() == 6);
        assertEquals(today, stub.last("STATSLIST").get("v02"));
        // Of the six rows, positions 0 and 3 are group titles and 1, 2, 4 and 5 hold values.
        assertEquals("Raccolta punti", ((StatsRow) list.getAdapter().getItem(0)).getGroupTitle());
        assertEquals("Movimenti", text(list, 1, R.id.statslistrow_txtTitolo01));
        assertEquals("2", text(list, 1, R.id.statslistrow_txtValore01));
        assertEquals("Punti caricati", text(list, 1, R.id.statslistrow_txtTitolo02));
        assertEquals("30", text(list, 1, R.id.statslistrow_txtValore02));
        assertEquals("Credito card", ((StatsRow) list.getAdapter().getItem(3)).getGroupTitle());
        // The comma is swapped for a point so the check does not depend on the locale's decimal
        // separator.
        assertEquals("€ 10.00", text(list, 4, R.id.statslistrow_txtValore01).replace(',', '.'));
        assertEquals("€ 0.00", text(list, 4, R.id.statslistrow_txtValore02).replace(',', '.'));
        // A row without a description, in the view of one that showed "punti", shows none.
        View recycled = list.getAdapter().getView(4, list.getAdapter().getView(1, null, list), list);
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.statslistrow_txtDescr02).getVisibility());

        // Durata totale: from the service's creation date (SERV datacrea) to today, every movement
        // of the data and the three booked now.
        stats.findViewById(R.id.statslist_btnOption).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        // The count is six again and cannot tell the lists apart, so the wait also requires a
        // movement count of 6 instead of today's 2.
        TestSupport.waitUntil(() -> "01/01/2024".equals(stub.last("STATSLIST").get("v01")) && list.getAdapter() != null
                && list.getAdapter().getCount() == 6 && "6".equals(text(list, 1, R.id.statslistrow_txtValore01)));
        assertEquals(today, stub.last("STATSLIST").get("v02"));
        // Over the whole duration, 290 points were loaded, against 30 today.
        assertEquals("290", text(list, 1, R.id.statslistrow_txtValore02));
        assertEquals("1", text(list, 2, R.id.statslistrow_txtValore01));
        assertEquals("100", text(list, 2, R.id.statslistrow_txtValore02));
        assertEquals("€ 60.00", text(list, 4, R.id.statslistrow_txtValore01).replace(',', '.'));
        assertEquals("2", text(list, 5, R.id.statslistrow_txtValore01));
        // A malformed border colour: the value rows fall back to the default colours.
        PreferenceManager.getDefaultSharedPreferences(stats).edit().putString("pref_bc02", "zz").commit();
        // The value must still read 6 after the malformed colour is stored, so the fallback does
        // not break drawing the row.
        assertEquals("6", text(list, 1, R.id.statslistrow_txtValore01));

        // An end date before the start: no movements in the range, and the stand-in says so.
        stats.findViewById(R.id.statslist_txtPeriodoAl).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month in updateDate is zero-based, so 11 is December; the chosen end date falls
        // before the range start, which leaves the range empty.
        picker.updateDate(2023, 11, 31);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The message comes from the server's reply and is shown as an alert.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Nessun movimento nel periodo".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // trim drops any padding around the date sent as v02.
        assertEquals("31/12/2023", stub.last("STATSLIST").get("v02").trim());
    }
}
