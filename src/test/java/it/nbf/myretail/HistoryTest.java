/*
 * Tests the movement history. Movements are first booked by posting OPEREG straight to the
 * backend, then the history is opened from the main menu. The tests check that the list shows the
 * newest first in blocks with a load-more row, that the filter buttons narrow it, and that refresh
 * works after an empty or failed first load. A swiped row is reversed through a confirmation
 * dialog, and the stored card balance shows the effect. book and startAndBook are static package
 * members, and the fields hold the open screen and its list for the row helpers.
 */
package it.nbf.myretail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import backend.Backend;
import it.nbf.evoapplibrary.ItemStyle;

/**
 * The movement history from the app's start, after movements booked through the stand-in's OPEREG:
 * listed newest first in blocks with a load-more row, narrowed by the filter buttons, refreshed
 * after an empty or failed first load, and a swiped row reversed once (its points leave the card)
 * while a second reversal is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Card the movements are booked on and whose saldor balance the reversal checks read.
     */
    static final String CARD = "11510000000007919462";

    /**
     * Set when each test instance is made, before openHistory runs.
     */
    private final Backend stub = TestSupport.backend();
    private Activity storico;
    private ListView list;

    /** Books a movement through the stand-in's OPEREG, with the form fields the app sends. */
    static void book(String... fields) throws Exception {
        // Form body: ope and credentials, then each argument numbered from v01 on and URL-encoded;
        // book(CARD, "01", "CP01", "10") sends v01=CARD, v02=01, v03=CP01, v04=10.
        StringBuilder body = new StringBuilder("ope=OPEREG&user=" + TestSupport.LOGIN + "&pwd=" + TestSupport.PASSWORD);
        for (int i = 0; i < fields.length; i++) {
            body.append(String.format("&v%02d=", i + 1)).append(URLEncoder.encode(fields[i], "UTF-8"));
        }
        // Posts directly to the backend's endpoint instead of going through the app's screens.
        HttpURLConnection c = (HttpURLConnection) new URL("https://server.example:9443/hostapp.op").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The whole reply is read, and the test fails with that reply as its message unless the
        // status is 0.
        assertTrue(reply, reply.contains("<AD_stato>0</AD_stato>"));
    }

    /** From the start: 10 points, 10 euro of credit, 20 points on the card. */
    static Activity startAndBook() throws Exception {
        Activity main = TestSupport.startApp();
        book(CARD, "01", "CP01", "10");
        book(CARD, "02", "AR01", "1000");
        // Booked last, so this 20-point movement is the newest and heads the list.
        book(CARD, "01", "CP01", "20");
        return main;
    }

    @Before
    public void openHistory() throws Exception {
        storico = TestSupport.openSection(startAndBook(), "MOVLIST");
        assertTrue(storico instanceof StoricoActivity);
        list = storico.findViewById(R.id.lst_movimento);
        // Both the adapter and laid-out children are needed, since the tests use getChildAt to tap
        // and swipe.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
    }

    private ItemStyle row(int position) {
        return (ItemStyle) list.getAdapter().getItem(position);
    }

    private String text(int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsNewestFirstLoadsMoreAndFilters() {
        // The history opens on filter R, first block.
        assertEquals("R", stub.last("MOVLIST").get("v01"));
        assertEquals("1", stub.last("MOVLIST").get("nbloc"));
        // Raccolta: the two points movements booked, then the data's; 5 per block and load-more.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("M0009", row(0).getCode());
        assertEquals("Operazione Carico manuale di punti", text(0, R.id.storicorow_txtTesto02));
        assertEquals("+20 punti", text(0, R.id.storicorow_txtTesto04));
        assertEquals("M0007", row(1).getCode());
        assertEquals("N", row(5).getRowType());
        assertEquals(storico.getString(R.string.lbl_loadotherdata), text(5, R.id.storicorow_txtTesto01));

        // Clicks the laid-out child at position 5, the load-more row.
        list.performItemClick(list.getChildAt(5), 5, 5);
        // Block 2 brings the count to 7, with M0006 last.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 7);
        assertEquals("2", stub.last("MOVLIST").get("nbloc"));
        assertEquals("M0006", row(6).getCode());

        // Prepagato narrows the list to the card credit movements, and is the highlighted button.
        Button prepagato = storico.findViewById(R.id.movimento_btnFiltro2);
        assertEquals("Prepagato", prepagato.getText().toString());
        prepagato.performClick();
        // The filter reloads from block 1, and only two movements remain.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("P", stub.last("MOVLIST").get("v01"));
        assertEquals("1", stub.last("MOVLIST").get("nbloc"));
        assertEquals("M0008", row(0).getCode());
        assertEquals("€ 10,00", text(0, R.id.storicorow_txtTesto04));
        // The chosen filter button is filled with #1565C0 and the others with white.
        assertEquals(Color.parseColor("#1565C0"), ((GradientDrawable) prepagato.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.parseColor("#FFFFFF"), ((GradientDrawable) storico.findViewById(R.id.movimento_btnFiltro1).getBackground()).getColor().getDefaultColor());
    }

    /** Refresh on a history that opened empty brings in what was booked since. */
    @Test
    public void refreshReloadsAnEmptyHistory() throws Exception {
        Activity main = TestSupport.startApp();
        // Every stored movement is given another operator, so the history opens empty; the
        // movement booked afterwards is the only one the refresh lists.
        for (Element m : Backend.children(stub.first("movements"), "movement")) m.setAttribute("operatore", "altro");
        Activity empty = TestSupport.openSection(main, "MOVLIST");
        TestSupport.waitUntil(() -> empty.findViewById(R.id.movimento_lblEmpty).getVisibility() == View.VISIBLE);
        book(CARD, "01", "CP01", "5");
        empty.findViewById(R.id.movimento_btnAggiorna).performClick();
        ListView reloaded = empty.findViewById(R.id.lst_movimento);
        TestSupport.waitUntil(() -> reloaded.getAdapter() != null && reloaded.getAdapter().getCount() == 1);
        assertEquals("+5 punti", ((TextView) reloaded.getAdapter().getView(0, null, reloaded).findViewById(R.id.storicorow_txtTesto04)).getText().toString());
    }

    /** A history whose first load fails leaves no loading dialog up, and refresh then loads it. */
    @Test
    public void refreshReloadsAHistoryThatFailedToLoad() throws Exception {
        Activity main = TestSupport.startApp();
        // A handler that throws makes every MOVLIST fail.
        stub.register("MOVLIST", r -> {
            throw new IllegalStateException("down");
        });
        Activity failed = TestSupport.openSection(main, "MOVLIST");
        // The wait ends once the connection-error alert is up with its message.
        TestSupport.waitUntil(() -> stub.last("MOVLIST") != null && ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.getString(R.string.str_dialog_connessione).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // After reset the refresh's MOVLIST succeeds, which the final wait proves.
        stub.reset();
        failed.findViewById(R.id.movimento_btnAggiorna).performClick();
        ListView reloaded = failed.findViewById(R.id.lst_movimento);
        TestSupport.waitUntil(() -> reloaded.getAdapter() != null && reloaded.getAdapter().getCount() > 0);
    }

    /** A finger on a row of the list, down at fromX and up at toX; returns the row. */
    private View touch(int position, float fromX, float toX) {
        View child = list.getChildAt(position);
        // Touches at the vertical middle of the row.
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Down and up 100 ms apart with no move events in between; only the x difference makes it
        // a swipe.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        return child;
    }

    /** Swipes the list's first row from right to left and returns the storno button it shows. */
    private Button swipeFirstRow() {
        // Goes from near the right edge to x = 10, so the finger travels right to left.
        View child = touch(0, list.getWidth() - 10, 10);
        LinearLayout buttons = child.findViewById(R.id.storicorow_btnLayout);
        // The swipe adds the storno button to the row's button layout.
        TestSupport.waitUntil(() -> buttons.getChildCount() == 1);
        return (Button) buttons.getChildAt(0);
    }

    private void confirm(Button storno) {
        storno.performClick();
        // Presses the positive button of the confirmation dialog the storno opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void swipeAndConfirmReversesOnceThenRefuses() {
        Button storno = swipeFirstRow();
        assertEquals(storico.getString(R.string.lbl_stornamov), storno.getText().toString());
        // A tap on another row before confirming leaves the storno with the swiped row.
        touch(1, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        confirm(storno);
        TestSupport.waitUntil(() -> stub.last("MOVSTORNO") != null);
        assertEquals("M0009", stub.last("MOVSTORNO").get("v01"));
        TestSupport.waitUntil(() -> list.getAdapter() != null && "Stornato".equals(row(0).getFifthValue()));
        // v01 is the swiped row's code and v02 is 01, the type field it was booked with.
        assertEquals("01", stub.last("MOVSTORNO").get("v02"));
        assertEquals("Stato Stornato", text(0, R.id.storicorow_txtTesto05));
        // Once reversed the row's storno flag turns to N and its status text says Stornato.
        assertEquals("N", row(0).getStornoFlag());
        // The 20 points left the card: 120 + 10 + 20 - 20.
        assertEquals("130", Backend.find(stub.first("cards"), "card", "id", CARD).getAttribute("saldor"));

        // The same movement again (its button tapped twice) is refused by the stand-in.
        confirm(storno);
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Movimento già stornato".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The refused reversal leaves the card's balance unchanged.
        assertEquals("130", Backend.find(stub.first("cards"), "card", "id", CARD).getAttribute("saldor"));
    }
}
