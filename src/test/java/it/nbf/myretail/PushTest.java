/*
 * Calls FirebaseEvoAppService directly, as the platform would. Messages passed to
 * onMessageReceived must come out as notifications in the NotificationManager. Tokens passed to
 * onNewToken must reach the backend's PUSHREG only when a login and password are stored. The tests
 * share the application's default preferences, where registration_id and onServerExpirationTimeMs
 * are kept. The backend's operator record shows which token it now holds.
 */
package it.nbf.myretail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * Push messages become notifications that open MainActivity; a new token is registered (PUSHREG)
 * only with stored credentials; the loader re-registers the stored id after login.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static SharedPreferences prefs() {
        // The same default preferences the service and the activities read, so values written here
        // steer them.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void dataAndNotificationMessagesArePostedAndOpenMainActivity() throws Exception {
        FirebaseEvoAppService service = Robolectric.buildService(FirebaseEvoAppService.class).create().get();
        // A data message carrying its text under the message key, followed by a notification
        // message carrying it in its body, covers both forms the service reads.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("message", "Nuova campagna"), null));
        Thread.sleep(1000); // the id is the second of posting: a later second gives a second notification
        service.onMessageReceived(new RemoteMessage("sender", Collections.emptyMap(), new RemoteMessage.Notification("Punti doppi oggi")));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> texts = new HashSet<>();
        // Each notification's content intent is fired and must start MainActivity; the texts are
        // gathered into a set, because the order in which they come back isn't asserted.
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            texts.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("DEFAULT", shown.getChannelId());
            assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
            assertEquals(NotificationCompat.BADGE_ICON_SMALL, shown.getBadgeIconType());
            // each notification opens it, also after the other was tapped
            shown.contentIntent.send();
            assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(new HashSet<>(Arrays.asList("Nuova campagna", "Punti doppi oggi")), texts);
    }

    @Test
    public void newTokenIsRegisteredOnlyWithStoredCredentials() {
        Backend backend = TestSupport.backend();
        FirebaseEvoAppService service = Robolectric.buildService(FirebaseEvoAppService.class).create().get();
        // Without stored credentials the token is neither sent nor stored.
        service.onNewToken("tok-senza");
        assertNull(backend.last("PUSHREG"));
        assertEquals("", prefs().getString("registration_id", ""));

        // A display name with an ampersand and an accented letter must reach the backend's
        // dispnome unchanged.
        prefs().edit().putString("pref_login", TestSupport.LOGIN).putString("pref_password", TestSupport.PASSWORD).putString("s_dispnome", "Cassa 1 & più").commit();
        service.onNewToken("tok-nuovo");
        assertEquals("Cassa 1 & più", backend.last("PUSHREG").get("dispnome"));
        assertEquals("GCM", backend.last("PUSHREG").get("v01"));
        assertEquals("tok-nuovo", backend.last("PUSHREG").get("v02"));
        // Success shows in three places: the backend's operator holds the token, the preferences
        // keep it as registration_id, and the expiry time lies in the future.
        assertEquals("tok-nuovo", backend.first("operator").getAttribute("token"));
        assertEquals("tok-nuovo", prefs().getString("registration_id", ""));
        assertTrue(prefs().getLong("onServerExpirationTimeMs", 0) > System.currentTimeMillis());
    }

    @Test
    public void loginReRegistersTheStoredId() {
        Backend backend = TestSupport.backend();
        // Only the stored id is set; the loader sends it again after login in the background, so
        // the test waits until the operator holds it.
        prefs().edit().putString("registration_id", "tok-salvato").commit();
        TestSupport.startApp();
        TestSupport.waitUntil(() -> "tok-salvato".equals(backend.first("operator").getAttribute("token")));
        assertTrue(prefs().getLong("onServerExpirationTimeMs", 0) > System.currentTimeMillis());
    }
}
