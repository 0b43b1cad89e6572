/*
 * Base activity that moves between app screens when the slide menu asks for one, and reapplies the
 * saved language after configuration changes. openScreen maps a screen code to an activity class
 * name inside the app's own package and copies selected parameters into the intent extras. It then
 * closes the current screen and starts the new one without animation. handleDocument does nothing
 * here.
 */
package it.nbf.evoapplibrary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import it.nbf.evoslidemenu.SlideMenu;

import java.util.Locale;

import org.w3c.dom.Document;

/**
 * Classe che definisce le caratteristiche della classe NavigationActivity
 */

// Definizione della classe, implementa ScreenNavigator
public class NavigationActivity extends FragmentActivity implements SlideMenu.ScreenNavigator {
    /**
     * In this class it is assigned only by applyLocale, so it stays null until the first
     * configuration change unless a subclass sets it.
     */
    protected SharedPreferences preferences;

    // Metodo che imposta la lingua salvata nelle preferenze
    private void applyLocale() {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no saved language the empty code gives Locale(""), the root locale, which then
        // becomes both the default and the resource locale.
        String lang = preferences.getString("pref_lang", "");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Updating the base context's resources makes later string lookups in this activity use
        // the chosen language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    // Metodo che permette di aprire la schermata selezionata
    @Override
    public void openScreen(int in_position, String in_code, String in_title, String in_subtitle, String in_sectioncode, String in_param01, String in_param02, String in_param03,
                           String in_param04, String in_param05, String in_param06, String in_param07, String in_callingscreen) {
        Intent intent = new Intent("android.intent.action.VIEW");
        Bundle data = new Bundle();

        // Asking for the screen that is already showing does nothing, so the current activity is
        // neither closed nor restarted.
        if (!in_code.equals(in_callingscreen)) {

            if (in_code.equals("MOVIMENTO"))  {
                // Parameters shift down by one, so in_param02 to in_param07 become PARAM01 to
                // PARAM06, because in_param01 is sent separately as TITOLO.
                intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".MovimentoMainActivity");
                data.putString("PARAM01", in_param02);
                data.putString("PARAM02", in_param03);
                data.putString("PARAM03", in_param04);
                data.putString("PARAM04", in_param05);
                data.putString("PARAM05", in_param06);
                data.putString("PARAM06", in_param07);
            } else if (in_code.equals("COUPON"))  {
                intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".CouponMainActivity");
                data.putString("PARAM01", in_param02);
                data.putString("PARAM02", in_param03);
                data.putString("PARAM03", in_param04);
                data.putString("PARAM04", in_param05);
                data.putString("PARAM05", in_param06);
                data.putString("PARAM06", in_param07);
            } else if (in_code.equals("MOVLIST")) {
                // List screens get five parameters, in_param02 to in_param06; SETTINGS, PROFILE
                // and CREDITS get only TITOLO, and HELPLIST gets just PARAM02 and PARAM03.
                intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".StoricoActivity");
                data.putString("PARAM01", in_param02);
                data.putString("PARAM02", in_param03);
                data.putString("PARAM03", in_param04);
                data.putString("PARAM04", in_param05);
                data.putString("PARAM05", in_param06);
            } else if (in_code.equals("STATSLIST")) {
                intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".StatsListActivity");
                data.putString("PARAM01", in_param02);
                data.putString("PARAM02", in_param03);
                data.putString("PARAM03", in_param04);
                data.putString("PARAM04", in_param05);
                data.putString("PARAM05", in_param06);
            } else if (in_code.equals("SETTINGS")) {
                intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".PreferenceActivity");
            } else if (in_code.equals("PROFILE")) {
                intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".ProfileActivity");
            } else if (in_code.equals("CREDITS")) {
                intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".InfoActivity");
            } else if (in_code.equals("HELPLIST")) {
                intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".HelpListActivity");
                data.putString("PARAM02", in_param03);
                data.putString("PARAM03", in_param04);
            }
            // For a code not listed above no class name is set, so the intent carries only the
            // VIEW action and its extras.
            try {
                data.putString("TITOLO", in_param01);
                intent.putExtras(data);
                // finish runs before startActivity, so the current screen leaves the back stack
                // and is replaced; overridePendingTransition(0, 0) turns off the switch animation.
                // Any exception here is caught and ignored, so the caller gets no signal.
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
            } catch (Exception ex) {
            }
        }
    }

    // Metodo per l'impostazione della lingua
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // applyLocale runs after super, so the saved language overrides the locale carried by the
        // new system configuration.
        applyLocale();
    }

    /**
     * Empty here, so a call does nothing unless a subclass overrides it.
     */
    public void handleDocument(Boolean success, Document doc, String operation, String errorMessage){

    }

}
