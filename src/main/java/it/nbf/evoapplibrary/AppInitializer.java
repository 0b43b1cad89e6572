/*
 * Gathers device, OS, screen and app values into the default shared preferences under s_* keys.
 * All of them go through one editor, so they are written together at the end. The caller must pass
 * an Activity, because the screen size comes from its window manager.
 */
package it.nbf.evoapplibrary;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.UUID;

/**
 * Dati di sessione (DataSession): salva nelle preferenze i valori s_* del dispositivo e dell'app
 * che ServerRequestTask invia con ogni richiesta. Tutto avviene nel costruttore, in modo sincrono.
 */
public class AppInitializer {

    public AppInitializer(Activity ctx, String enviro, String appId, String appVersion, String senderId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        DisplayMetrics dm = new DisplayMetrics();

        // l'id del dispositivo si crea una volta sola e resta anche quando le preferenze si azzerano
        if (prefs.getString("s_dispid", "").equals("")) {
            // The id is written only when the key is missing or empty, so building this object
            // again keeps the same random id across launches.
            editor.putString("s_dispid", UUID.randomUUID().toString());
        }
        editor.putString("s_appid", appId);
        editor.putString("s_apikey", appId);
        editor.putString("s_appvers", appVersion);
        editor.putString("s_enviro", enviro);
        editor.putString("s_os", "ANDROID");
        editor.putString("s_osnome", "Android");
        editor.putString("s_osvers", Build.VERSION.RELEASE);
        editor.putString("s_dispmarca", Build.MANUFACTURER);
        // The first ABI is the preferred one; the length check stores "" instead of throwing on an
        // empty array.
        editor.putString("s_dispcpu", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        editor.putString("s_dispserial", Build.SERIAL);
        editor.putString("s_dispfprint", Build.FINGERPRINT);
        editor.putString("s_dispmodello", Build.MODEL);
        editor.putString("s_dispnome", Build.DEVICE);
        // For example, language "it" is stored as "IT".
        editor.putString("s_displingua", Locale.getDefault().getLanguage().toUpperCase());
        ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
        editor.putString("s_screen", String.valueOf(dm.densityDpi));
        editor.putString("s_screenres", dm.widthPixels + "x" + dm.heightPixels);
        // For example, appId "demo" and version "1.2" on Android 9 with model "X" give "demo/1.2
        // (Android 9; X)".
        editor.putString("s_useragent", appId + "/" + appVersion + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
        // nessuna posizione: l'app non chiede il permesso di localizzazione
        editor.putString("s_lat", "");
        editor.putString("s_lon", "");
        // commit writes synchronously, so every value is stored before the constructor returns.
        editor.commit();
    }
}
