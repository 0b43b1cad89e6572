/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. onMessageReceived
 * passes the data payload's "message" value and the notification body to showNotification, which
 * posts a system notification that opens MainActivity. onNewToken runs only when a login and
 * password are stored. It saves the new token through saveRegistrationId, posts a PUSHREG form
 * with the credentials, the device details from preferences and the token, and keeps the parsed
 * XML reply in response.
 */
package it.nbf.myretail;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.nbf.evoapplibrary.XmlReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;

public class FirebaseEvoAppService extends FirebaseMessagingService {

	private SharedPreferences prefs;
	/**
	 * Parsed XML reply of the latest PUSHREG post.
	 */
	private Document response;
	/**
	 * Set in onNewToken just before saveRegistrationId stores it; if the package lookup fails it
	 * keeps its earlier value, which may be null.
	 */
	private String appVersion;
	/**
	 * onNewToken starts the body with a plain assignment, so each post is built from scratch.
	 */
	private String requestBody = "";

	/**
	 * onNewToken must set appVersion before this runs, because it is stored together with the
	 * token.
	 */
	private void saveRegistrationId(String registrationId) {
		// Save the regid - no need to register again.
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", registrationId);
		editor.putString("appVersion", appVersion);
		// Expiration time: one week from now
		editor.putLong("onServerExpirationTimeMs",
				System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7);
		// commit writes synchronously, so the token is stored before onNewToken goes on to build
		// the request.
		editor.commit();
	}

	/**
	 * Tapping opens MainActivity and clears activities above it. All notifications share one
	 * PendingIntent, which stays usable after a tap so that each of them opens it.
	 */
	private void showNotification(String msg) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// The cast requires logo_login to be a bitmap drawable; any other drawable type would
		// throw a ClassCastException here.
		Bitmap notificationLargeIconBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.logo_login)).getBitmap();

		NotificationCompat.Builder notiBuilder;

		if ( ( ( getResources().getIdentifier("ic_notification", "drawable", getPackageName()) != 0 ) 
				&& ("S".equals("N")) ) ) {

			notiBuilder = new NotificationCompat.Builder(this, "DEFAULT")
					.setSmallIcon(R.drawable.ic_notification)
					.setLargeIcon(notificationLargeIconBitmap)
					.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
					.setColor(getResources().getColor(R.color.col_logincolor))
					.setContentTitle(getResources().getString(R.string.lbl_app_name))
					.setContentText(msg)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent);

			// Before Android O, the maximum priority controls how the notification is presented.
			// From O onward, the channel importance does.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
				notiBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			}
		}
		else {
			// Uses the launcher icon as the small icon and the same "DEFAULT" channel id as the
			// channel created below.
			notiBuilder = new NotificationCompat.Builder(this, "DEFAULT")
					.setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(notificationLargeIconBitmap)
					.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
					.setColor(getResources().getColor(R.color.col_logincolor))
					.setContentTitle(getResources().getString(R.string.lbl_app_name))
					.setContentText(msg)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent);

			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
				notiBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			}
		}

		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O onward a notification on a channel that does not exist is not shown, so
		// the channel is created before notify. Creating it again with the same values has no
		// effect.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			notificationManager.createNotificationChannel(new NotificationChannel("DEFAULT", getString(R.string.lbl_notifiche), 
					NotificationManager.IMPORTANCE_HIGH));
		}

		long now = new Date().getTime();

		// The id is the current time in whole seconds: 1,700,000,000,123 ms becomes 1,700,000,000,
		// which is below Integer.MAX_VALUE and unchanged by the modulo. Two notifications posted
		// in the same second share an id, so the second replaces the first.
		notificationManager.notify((int) ((now / 1000L) % Integer.MAX_VALUE), notiBuilder.build());
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		Log.d("FCM_CLOUD", "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d("FCM_CLOUD", "Message data payload: " + remoteMessage.getData());
			Log.d("FCM_CLOUD", "Message data payload specific: " + remoteMessage.getData().get("message"));
			String message = remoteMessage.getData().get("message");
			this.showNotification(message);
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d("FCM_CLOUD", "Message Notification Body: " + remoteMessage.getNotification().getBody());
			this.showNotification(remoteMessage.getNotification().getBody());
		}


	}

	@Override
	public void onNewToken(String token){
		Log.d("FCM_CLOUD", "Refreshed token received");
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String username = prefs.getString("pref_login", "");
		String password = prefs.getString("pref_password", prefs.getString("pref_pwd", ""));

		try {
			if (!username.equals("") && !password.equals("")) {
				
				HttpURLConnection connection = null;
				DataOutputStream outputStream = null;

				String urlServer = "https://server.example:9443/hostapp.op";

				URL url = new URL(urlServer);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");

				connection.setDoOutput(true);
				// Both timeouts are 60 × 1000 = 60,000 ms.
				connection.setConnectTimeout(60 * 1000);
				connection.setReadTimeout(60 * 1000);
				connection.setDoInput(true);
				// Redirects are not followed, so a redirect reply is read directly rather than
				// resent elsewhere.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				connection.setRequestProperty("charset", "utf-8");
				// The header values come from preferences and are empty strings when the keys are
				// unset.
				connection.setRequestProperty("User-Agent", prefs.getString("s_useragent", ""));
				connection.setRequestProperty("API-Key", prefs.getString("s_apikey", ""));
				connection.setUseCaches(false);

				// Every value is URL-encoded as UTF-8, so the body holds ASCII only.
				requestBody = "ope=PUSHREG&user=" + URLEncoder.encode((prefs.getString("pref_login","")),"utf-8");
				requestBody += "&pwd=" + URLEncoder.encode((prefs.getString("pref_password",prefs.getString("pref_pwd",""))),"utf-8");
				requestBody += "&dispid=" + URLEncoder.encode(prefs.getString("s_dispid",""),"utf-8");
				requestBody += "&appid=" + URLEncoder.encode(prefs.getString("s_appid",""),"utf-8");
				requestBody += "&appvers=" + URLEncoder.encode(prefs.getString("s_appvers",""),"utf-8");
				requestBody += "&os=" + URLEncoder.encode(prefs.getString("s_os",""),"utf-8");
				requestBody += "&osnome=" + URLEncoder.encode(prefs.getString("s_osnome",""),"utf-8");
				requestBody += "&osvers=" + URLEncoder.encode(prefs.getString("s_osvers",""),"utf-8");
				requestBody += "&dispmarca=" + URLEncoder.encode(prefs.getString("s_dispmarca",""),"utf-8");
				requestBody += "&dispcpu=" + URLEncoder.encode(prefs.getString("s_dispcpu",""),"utf-8");
				requestBody += "&dispserial=" + URLEncoder.encode(prefs.getString("s_dispserial",""),"utf-8");
				requestBody += "&dispfprint=" + URLEncoder.encode(prefs.getString("s_dispfprint",""),"utf-8");
				requestBody += "&dispmodello=" + URLEncoder.encode(prefs.getString("s_dispmodello",""),"utf-8");
				requestBody += "&dispnome=" + URLEncoder.encode(prefs.getString("s_dispnome",""),"utf-8");
				requestBody += "&displingua=" + URLEncoder.encode(prefs.getString("s_displingua",""),"utf-8");
				requestBody += "&dispscreen=" + URLEncoder.encode(prefs.getString("s_screen",""),"utf-8");
				requestBody += "&dispres=" + URLEncoder.encode(prefs.getString("s_screenres",""),"utf-8");
				requestBody += "&denv=" + URLEncoder.encode(prefs.getString("s_enviro",""),"utf-8");
				requestBody += "&lat=" + URLEncoder.encode(prefs.getString("s_lat",""),"utf-8");
				requestBody += "&lon=" + URLEncoder.encode(prefs.getString("s_lon",""),"utf-8");
				try {
					// Uses pref_lang, or else the device language, in upper case: "it" becomes
					// "IT". A throw here appends IT instead.
					requestBody += "&lingua=" + prefs.getString("pref_lang", Locale.getDefault().getLanguage()).toUpperCase();
				} catch (Exception e) {
					requestBody += "&lingua=IT";
				}

				try {
					// Must run before saveRegistrationId so that the stored appVersion matches the
					// installed package.
					appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) { }

				try {
					// An empty token is neither saved nor sent; the post still goes out without
					// v01 and v02.
					if (!token.equals("")) {
						// Store the registration id in shared preferences
						this.saveRegistrationId(token);
						requestBody += "&v01=GCM&v02=" + URLEncoder.encode(token,"utf-8");
					}
				} catch (Exception e) { }

				// The connection is released whether the exchange succeeds or throws.
				try {
					outputStream = new DataOutputStream(connection.getOutputStream());
					outputStream.writeBytes(requestBody);
					outputStream.flush();
					outputStream.close();

					try (InputStream httpResponse = connection.getInputStream()) {
						// The reply stream is closed by try-with-resources after parsing, before
						// the connection is disconnected.
						response = new XmlReader().parse(httpResponse);
					}
				} finally {
					connection.disconnect();
				}
			}
		}

		catch (MalformedURLException malEx) {
			Log.d("FCM_CLOUD_MALEXC", malEx.toString());
		}
		catch (IOException ioEx) {
			Log.d("FCM_CLOUD_IOEXC", ioEx.toString());
		}
		catch (Exception ex) {
			Log.d("FCM_CLOUD_EXC", ex.toString());
		}
	}

}
