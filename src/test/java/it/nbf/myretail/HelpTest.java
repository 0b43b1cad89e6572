/*
 * Exercises the help screens under Robolectric. The help list is opened from the main menu; it
 * downloads its file into the app's files directory and lists its topics, and a tapped topic opens
 * the help detail. The login slideshow is built fresh on each call, so changes made to the
 * Backend's data between calls show up in the next one. The last test turns the network off and
 * checks that each help screen shows just one dialog.
 */
package it.nbf.myretail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import backend.Backend;

/**
 * The help list (the help file named by the menu entry, downloaded and listed; a tap shows a topic)
 * and the login help slideshow (HELPLIST pages, or the bundled ones when the server has none); the
 * help screens' offline dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void helpListListsTheFileTopicsAndATapShowsOne() {
        Activity list = TestSupport.openSection(TestSupport.startApp(), "HELPLIST");
        assertEquals("Aiuto", text(list, R.id.helplist_txtTitle));
        // The help file is stored under the app's files directory, where this test looks for it.
        assertTrue(new File(list.getFilesDir(), "help_it.txt").exists());
        ListView topics = list.findViewById(R.id.lst_help);
        assertEquals(3, topics.getAdapter().getCount());
        TextView row = topics.getAdapter().getView(1, null, topics).findViewById(R.id.helplistrow_txtTitolo);
        assertEquals("Cercare un cliente", row.getText().toString());

        // A null view is enough for the list's listener here; position 1 is the second topic.
        topics.performItemClick(null, 1, 1);
        Intent detail = shadowOf(list).getNextStartedActivity();
        Activity help = Robolectric.buildActivity(HelpActivity.class, detail).setup().get();
        assertEquals("Cercare un cliente", text(help, R.id.help_txtTitolo));
        assertEquals("Da Clienti si cerca per nome o numero di card e si apre la scheda del cliente.", text(help, R.id.help_txtDescr));

        help.findViewById(R.id.help_btnIndietro).performClick();
        // Indietro starts the list again and passes TITOLO, so the list keeps its title.
        Intent back = shadowOf(help).getNextStartedActivity();
        assertEquals(HelpListActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Aiuto", back.getStringExtra("TITOLO"));
    }

    private static ViewPager slideshow() {
        // Each call builds a new activity, which loads HELPLIST again from the Backend as it
        // stands.
        HelpLoginActivity help = Robolectric.buildActivity(HelpLoginActivity.class).setup().get();
        ViewPager pager = help.findViewById(R.id.helplogin_viewPager);
        TestSupport.waitUntil(() -> pager.getAdapter() != null);
        return pager;
    }

    private static int pageWidth(ViewPager pager, int position) {
        // The page comes back as an ImageView, and its width is read from the decoded bitmap.
        ImageView page = (ImageView) pager.getAdapter().instantiateItem(pager, position);
        return ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void slideshowShowsTheServerPagesOrTheBundledOnes() {
        Backend backend = TestSupport.backend();
        ViewPager pager = slideshow();
        assertEquals(3, pager.getAdapter().getCount());
        // Server pages are saved as helplogin_NN.png files in the files directory.
        assertTrue(new File(pager.getContext().getFilesDir(), "helplogin_02.png").exists());
        // 60 is the width of the server's pictures; the last check uses it to tell the bundled
        // pages apart.
        assertEquals(60, pageWidth(pager, 1));

        // a page whose file is no picture is left out
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The first help entry now points at the text file, so its page is dropped: 3 pages become
        // 2.
        backend.first("help").setAttribute("image", "https://server.example:9443/files/help_it.txt");
        assertEquals(2, slideshow().getAdapter().getCount());

        Element pages = backend.first("helplist");
        while (pages.getFirstChild() != null) pages.removeChild(pages.getFirstChild());
        pager = slideshow();
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(pageWidth(pager, 0) != 60);
    }

    /** Opened offline: one dialog, and no slide menu. */
    @Test
    public void offlineHelpScreensShowOneDialog() {
        Activity first = TestSupport.startApp();
        // With no active network the app counts as offline.
        shadowOf((ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The help list is opened through the menu tap's own intent, and the detail through a
        // plain intent.
        for (Intent open : new Intent[] { TestSupport.tapSection(first, "HELPLIST"), new Intent(first, HelpActivity.class) }) {
            Activity screen = TestSupport.start(open);
            // Pressing home while offline must not add a second dialog.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            int showing = 0;
            // Each dialog still showing is counted and then cancelled, so the next screen starts
            // with none up.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) { showing++; d.cancel(); }
            assertEquals(open.getComponent().getClassName(), 1, showing);
        }
    }
}
