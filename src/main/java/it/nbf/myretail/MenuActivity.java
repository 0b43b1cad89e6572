/*
 * Base activity for the app's menu screens, built on BaseActivity's shared prefs and online state.
 * readMenuItems parses a stored menu definition into MenuItem2 records. buildSlideMenu turns those
 * records into SlideMenu entries, choosing icons, colours and offline visibility. openSection maps
 * a menu command either to an internal activity, which receives title and parameters, or to a
 * browser view of a URL. The saved language is applied in onCreate, and onRestart handles kiosk
 * mode by detecting the home launcher once and then reloading MainActivity on later restarts.
 */
package it.nbf.myretail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import it.nbf.evoapplibrary.BaseActivity;
import it.nbf.evoapplibrary.MenuItem2;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class MenuActivity extends BaseActivity {

    /**
     * Starts the screen for cmd unless it equals currentCmd. cmd must not be null, because that
     * comparison sits outside the try block. Internal commands resolve to an activity in this
     * app's own package, with only the PARAMxx values each one needs. URL commands open paramTitle
     * as a web address instead. Any exception while building or starting the intent is swallowed,
     * so an unknown or failing command does nothing visible beyond what already ran.
     */
    @Override
    public void openSection(int callfrom, String cmd, String paramActivity,
                            String param1, String param2, String paramTitle,
                            String param01, String param02, String param03,
                            String param04, String param05, String param06,
                            String currentCmd) {

        String execClassName = "";

        // Kept as the intent for internal sections; URL commands replace it with a new object, so
        // anything put in bundle for them is never sent.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Bundle bundle = new Bundle();

        // Se la sezione richiesta è già quella corrente non faccio nulla
        if (!cmd.equals(currentCmd)) {
            try
            {
                // The class name is built from the runtime package name, so each target activity
                // must live directly in the application package, for example packageName +
                // ".CouponMainActivity".
                switch (cmd) {
                    case "PROFILE":
                        intent.setClassName(this.getApplicationContext().getPackageName(),
                                this.getApplicationContext().getPackageName() + ".ProfileActivity");
                        break;
                    case "SETTINGS":
                        intent.setClassName(this.getApplicationContext().getPackageName(),
                                this.getApplicationContext().getPackageName() + ".PreferenceActivity");
                        break;
                    case "HELPLIST":
                        // HELPLIST forwards only PARAM02 and PARAM03; PROFILE, SETTINGS and
                        // CREDITS get no PARAMxx values, only TITOLO.
                        bundle.putString("PARAM02", param02);
                        bundle.putString("PARAM03", param03);
                        intent.setClassName(this.getApplicationContext().getPackageName(),
                                this.getApplicationContext().getPackageName() + ".HelpListActivity");
                        break;
                    case "CREDITS":
                        intent.setClassName(this.getApplicationContext().getPackageName(),
                                this.getApplicationContext().getPackageName() + ".InfoActivity");
                        break;
                    case "MOVIMENTO":
                        execClassName = ".MovimentoMainActivity";
                        intent.setClassName(this.getApplicationContext().getPackageName(),
                                this.getApplicationContext().getPackageName() + execClassName);
                        bundle.putString("PARAM01", param01);
                        bundle.putString("PARAM02", param02);
                        bundle.putString("PARAM03", param03);
                        bundle.putString("PARAM04", param04);
                        bundle.putString("PARAM05", param05);
                        bundle.putString("PARAM06", param06);
                        break;
                    case "COUPON":
                        execClassName = ".CouponMainActivity";
                        intent.setClassName(this.getApplicationContext().getPackageName(),
                                this.getApplicationContext().getPackageName() + execClassName);
                        bundle.putString("PARAM01", param01);
                        bundle.putString("PARAM02", param02);
                        bundle.putString("PARAM03", param03);
                        bundle.putString("PARAM04", param04);
                        bundle.putString("PARAM05", param05);
                        bundle.putString("PARAM06", param06);
                        break;
                    case "REGCARD":
                        execClassName = ".RegistraCardInserisciActivity";
                        intent.setClassName(this.getApplicationContext().getPackageName(),
                                this.getApplicationContext().getPackageName() + execClassName);
                        bundle.putString("PARAM01", param01);
                        bundle.putString("PARAM02", param02);
                        bundle.putString("PARAM03", param03);
                        bundle.putString("PARAM04", param04);
                        bundle.putString("PARAM05", param05);
                        bundle.putString("PARAM06", param06);
                        break;
                    // MOVLIST and STATSLIST forward PARAM01 to PARAM05 only; PARAM06 is not passed
                    // to these two screens.
                    case "MOVLIST":
                        execClassName = ".StoricoActivity";
                        intent.setClassName(this.getApplicationContext().getPackageName(),
                                this.getApplicationContext().getPackageName() + execClassName);
                        bundle.putString("PARAM01", param01);
                        bundle.putString("PARAM02", param02);
                        bundle.putString("PARAM03", param03);
                        bundle.putString("PARAM04", param04);
                        bundle.putString("PARAM05", param05);
                        break;
                    case "STATSLIST":
                        execClassName = ".StatsListActivity";
                        intent.setClassName(this.getApplicationContext().getPackageName(),
                                this.getApplicationContext().getPackageName() + execClassName);
                        bundle.putString("PARAM01", param01);
                        bundle.putString("PARAM02", param02);
                        bundle.putString("PARAM03", param03);
                        bundle.putString("PARAM04", param04);
                        bundle.putString("PARAM05", param05);
                        break;
                    case "OPEPERS":
                    case "OPEPERS01":
                    case "OPEPERS02":
                    case "OPEPERS03":
                    case "OPEPERS04":
                    case "OPEPERS05":
                    case "OPEPERS06":
                    case "OPEPERS07":
                    case "OPEPERS08":
                    case "OPEPERS09":
                    case "OPEPERS10":
                        execClassName = ".OpePersActivity";
                        intent.setClassName(this.getApplicationContext().getPackageName(),
                                this.getApplicationContext().getPackageName() + execClassName);
                        bundle.putString("PARAM01", param01);
                        bundle.putString("PARAM02", param02);
                        bundle.putString("PARAM03", param03);
                        bundle.putString("PARAM04", param04);
                        bundle.putString("PARAM05", param05);
                        bundle.putString("PARAM06", param06);
                        // All eleven OPEPERS codes open the same activity, so the original code is
                        // passed as CODOPEPERS for the target to tell them apart.
                        bundle.putString("CODOPEPERS", cmd);
                        break;
                }

                // Switch dedicato alla costruzione del collegamento alla webpage
                switch (cmd) {
                    case "URL":
                    case "URL01":
                    case "URL02":
                    case "URL03":
                    case "URL04":
                    case "URL05":
                    case "URL06":
                    case "URL07":
                    case "URL08":
                    case "URL09":
                    case "URL10":
                    case "RVCCREDITS":
                        // For URL commands paramTitle carries the address to view, not a title.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paramTitle));
                        break;
                }

                // Le sezioni interne chiudono il menu e ricevono titolo e parametri
                if (!cmd.equals("RVCCREDITS") &&
                        !cmd.equals("URL") && !cmd.equals("URL01") && !cmd.equals("URL02") &&
                        !cmd.equals("URL03") && !cmd.equals("URL04") && !cmd.equals("URL05") &&
                        !cmd.equals("URL06") && !cmd.equals("URL07") && !cmd.equals("URL08") &&
                        !cmd.equals("URL09") && !cmd.equals("URL10")) {
                    // finish() runs before startActivity, so for any cmd matched by neither switch
                    // this menu activity is still closed even if the launch then throws.
                    finish();

                    // Title and parameter extras are attached only to internal intents; external
                    // URL views get none.
                    intent.putExtra("TITOLO", paramTitle);
                    intent.putExtras(bundle);
                }


                // Asks for no transition animation when switching sections.
                overridePendingTransition(0, 0);
                startActivity(intent);
            } catch (Exception e) {
                // Ignoro qualsiasi errore
            }
        }
    }

    /**
     * Rebuilds the slide menu from the "menu_data" definition, one entry per MenuItem2 that passes
     * the offline filter. Each entry's icon comes from an internal file if one decodes, otherwise
     * from a drawable chosen by the item code. An exception inside one entry skips only that
     * entry. An exception outside the loop stops the build and leaves whatever entries were
     * already added.
     */
    public void buildSlideMenu(SlideMenu slideMenu, String currentTitle, Bitmap currentLogo) {
        SlideMenu.MenuEntry item;

        final Resources r = getResources();
        Drawable d = null;
        try {
            List<MenuItem2> model = new LinkedList<>();

            // The header is set and old entries are cleared before parsing, so a parse failure
            // still leaves an empty menu under the new header rather than stale entries.
            slideMenu.setHeader(currentTitle, currentLogo);
            slideMenu.clearEntries();
            model = readMenuItems("menu_data");

            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Se le voci sono troppe per lo schermo (più di 10, o più di 5 in orizzontale)
            // aggiungo in fondo la voce speciale "03"
            if ((model.size() > 10 && !isTablet())
                    || (model.size() > 5  && !isTablet() && isLandscape())) {
                // The extra "03" item is added only on non-tablets. For example, 7 items on a
                // phone in landscape trigger it, because 7 is more than 5. The same 7 items in
                // portrait do not, because 7 is not more than 10. The added item is filtered and
                // rendered like any other item.
                model.add(new MenuItem2("03", "", "", "", "", "", "", "N", "", "", "", "", "", "","S"));
            }

            // Refreshes the connection state just before the loop reads online, so offline
            // filtering reflects the moment the menu is built.
            updateNetworkState();

            for (int i = 0; i < model.size(); i++) {
                // Senza connessione mostro solo le voci disponibili offline
                if (!online && !model.get(i).getOfflineFlag().equals("S")) continue;

                item = new SlideMenu.MenuEntry();

                d=null;
                try {
                    // This fails for the default names readMenuItems substitutes, since no such file
                    // exists. d then stays null and the code switch below picks the icon.
                    try (FileInputStream in = openFileInput(model.get(i).getIconPath())) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        d = new BitmapDrawable(getResources(), bitmap);
                    }
                } catch (Exception ex) {
                    // A missing or unreadable icon file is only logged; d stays null and the
                    // code-based fallback below is used.
                    Log.d("TAG", ex.toString());
                }
                try {
                    // Codes are upper-cased before matching, so "coupon" and "COUPON" get the same
                    // icon. A code in none of the cases leaves d null and the entry has no icon.
                    if (d==null) {
                        // Icona di default in base al codice della voce
                        switch (model.get(i).getCode().toUpperCase()) {
                            case "PROFILE":
                                d = r.getDrawable(R.drawable.ic_menu_profilo);
                                break;
                            case "HELPLIST":
                                d = r.getDrawable(R.drawable.ic_menu_help);
                                break;
                            case "CREDITS":
                                d = r.getDrawable(R.drawable.ic_menu_info);
                                break;
                            case "SETTINGS":
                                d = r.getDrawable(R.drawable.ic_menu_configurazione);
                                break;
                            case "MOVIMENTO":
                                d = r.getDrawable(R.drawable.ic_menu_movimento);
                                break;
                            case "COUPON":
                                d = r.getDrawable(R.drawable.ic_menu_couponlist);
                                break;
                            case "REGCARD":
                                d = r.getDrawable(R.drawable.ic_menu_registracard);
                                break;
                            case "MOVLIST":
                                d = r.getDrawable(R.drawable.ic_menu_storico);
                                break;
                            case "STATSLIST":
                                d = r.getDrawable(R.drawable.ic_menu_statslist);
                                break;
                            case "URL":
                            case "URL01":
                            case "URL02":
                            case "URL03":
                            case "URL04":
                            case "URL05":
                            case "URL06":
                            case "URL07":
                            case "URL08":
                            case "URL09":
                            case "URL10":
                                d = r.getDrawable(R.drawable.ic_menu_url);
                                break;
                            case "OPEPERS":
                            case "OPEPERS01":
                            case "OPEPERS02":
                            case "OPEPERS03":
                            case "OPEPERS04":
                            case "OPEPERS05":
                            case "OPEPERS06":
                            case "OPEPERS07":
                            case "OPEPERS08":
                            case "OPEPERS09":
                            case "OPEPERS10":
                                d = r.getDrawable(R.drawable.ic_menu_opepers);
                                break;
                        }
                    }

                    // position is the index in model, not the count of visible entries. When
                    // offline items are skipped, positions have gaps; for example, if item 2 is
                    // skipped, the next entry gets position 3.
                    item.position = i;

                    item.icon = d;

                    // Imposto i colori
                    item.backgroundColor = getString(R.string.lbl_prefcolor) + this.prefs.getString("pref_c03",
                            getResources().getString(R.string.lbl_c03));

                    // Each of the four colours is the lbl_prefcolor prefix joined to the stored
                    // preference value, or to the matching resource default when the preference is
                    // unset.
                    item.selectedBackgroundColor = getString(R.string.lbl_prefcolor) + this.prefs.getString("pref_cc03",
                            getResources().getString(R.string.lbl_cc03));

                    item.fontColor = getString(R.string.lbl_prefcolor) + this.prefs.getString("pref_fc03",
                            getResources().getString(R.string.lbl_fc03));

                    item.selectedFontColor = getString(R.string.lbl_prefcolor) + this.prefs.getString("pref_cfc03",
                            getResources().getString(R.string.lbl_cfc03));

                    item.label = model.get(i).getDescription();

                    // Gestisco la descrizione del menu
                    item.code = model.get(i).getCode();
                    // All routing data (code, section, title, params, flag) is copied onto the
                    // entry so a selection can be passed on without looking up model again.
                    item.sectionCode = model.get(i).getSectionCode();
                    item.sectionTitle = model.get(i).getSectionTitle();
                    item.description = model.get(i).getDescription();
                    item.title = model.get(i).getTitle();
                    item.param01 = model.get(i).getParam01();
                    item.param02 = model.get(i).getParam02();
                    item.param03 = model.get(i).getParam03();
                    item.param04 = model.get(i).getParam04();
                    item.param05 = model.get(i).getParam05();
                    item.param06 = model.get(i).getParam06();
                    item.flag = model.get(i).getFlag();

                    item.iconUrl = model.get(i).getIconUrl();

                    try {
                        // A rejected entry is dropped silently and the loop continues with the
                        // next item.
                        slideMenu.addEntry(item);
                    } catch (Exception ex) {
                        // Ignoro qualsiasi errore
                    }
                } catch (Exception ex) {
                    // Ignoro qualsiasi errore
                }
            }
        } catch (Exception e) {
            // Ignoro qualsiasi errore
        }
    }

    /**
     * Parses the file named fileName into MenuItem2 records. Entries are separated by ";_;" and
     * fields within an entry by ";-;". Each entry needs at least 15 fields, indices 0 to 14.
     * Parsing stops at the first entry that throws, and the items built before it are still
     * returned.
     */
    protected  List<MenuItem2> readMenuItems(String fileName) {
        Boolean shouldAddImage = false;
        List<MenuItem2> menuItems = new LinkedList<>();
        try {
            String stringaMenu = readFileContent(fileName);

            // The limit -1 keeps trailing empty strings. For example, "a;_;" splits into "a" and
            // "", and that empty entry later fails on fields[2], ending the parse after entry "a".
            String[] entries = stringaMenu.split(";_;", -1);

            // An empty file content yields an empty list, not a single blank item.
            if (stringaMenu.length() > 0) {
                for (int i = 0; i < entries.length; i++) {
                    // Nella stringa ricevuta, i vari campi sono separati dal 'pattern' ";-;"
                    String[] fields = entries[i].split(";-;", -1);
                    // split always returns at least one element, so every entry reaches this
                    // block. Entries that are too short fail on the field accesses below.
                    if (fields.length > 0) {
                        // Controllo se c'è un file icona leggibile
                        String myPath = "";
                        try {
                            // Field 6 is the icon file name in internal storage. It is kept only
                            // if the file opens and decodes to a bitmap; a missing field, a
                            // missing file or undecodable data all fall back to "".
                            myPath = fields[6];
                            try (FileInputStream in = openFileInput(myPath)) {
                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                if (bitmap != null) {
                                    myPath = fields[6];
                                } else {
                                    // Uso l'icona di default
                                    myPath = "";
                                }
                                shouldAddImage = myPath.equals("");
                            } catch (Exception ex) {
                                // Uso l'icona di default
                                myPath = "";
                            }
                        } catch (Exception ex) {
                            // Uso l'icona di default
                            myPath = "";
                        }

                        // Without a usable icon file, field 2 upper-cased selects a default icon
                        // name. Unknown codes end with an empty path.
                        if (myPath.equals("")) {
                            // Icona di default in base al codice della voce
                            switch (fields[2].toUpperCase()) {
                                case "PROFILE":
                                    myPath = "ic_menu_profile";
                                    break;
                                case "HELPLIST":
                                    myPath = "ic_menu_help";
                                    break;
                                case "CREDITS":
                                    myPath = "ic_menu_info";
                                    break;
                                case "SETTINGS":
                                    myPath = "ic_menu_settings";
                                    break;
                                case "MOVIMENTO":
                                    myPath = "ic_menu_movimento";
                                    break;
                                case "COUPON":
                                    myPath = "ic_menu_coupon";
                                    break;
                                case "REGCARD":
                                    myPath = "ic_menu_registracard";
                                    break;
                                case "MOVLIST":
                                    myPath = "ic_menu_storico";
                                    break;
                                case "STATSLIST":
                                    myPath = "ic_menu_statslist";
                                    break;

                                case "URL":
                                case "URL01":
                                case "URL02":
                                case "URL03":
                                case "URL04":
                                case "URL05":
                                case "URL06":
                                case "URL07":
                                case "URL08":
                                case "URL09":
                                case "URL10":
                                    myPath = "ic_menu_url";
                                    break;

                                case "OPEPERS":
                                case "OPEPERS01":
                                case "OPEPERS02":
                                case "OPEPERS03":
                                case "OPEPERS04":
                                case "OPEPERS05":
                                case "OPEPERS06":
                                case "OPEPERS07":
                                case "OPEPERS08":
                                case "OPEPERS09":
                                case "OPEPERS10":
                                    myPath = "ic_menu_opepers";
                                    break;

                                default:
                                    myPath = "";
                                    shouldAddImage = true;
                            }
                            if (!myPath.equals("")) {
                                shouldAddImage = false;
                            }
                        }

                        // Field 6 is replaced by the resolved icon path; every other field is
                        // passed through in order. An entry with fewer than 15 fields throws here
                        // and ends the whole parse.
                        menuItems.add(new MenuItem2(
                                fields[0],
                                fields[1],
                                fields[2],
                                fields[3],
                                fields[4],
                                fields[5],
                                myPath,
                                fields[7],
                                fields[8],
                                fields[9],
                                fields[10],
                                fields[11],
                                fields[12],
                                fields[13],
                                fields[14]
                        ));
                    }
                }
            }
        } catch (Exception ex) {
            // Escludo l'eventuale errore
        }

        // Never null: any failure before the first item gives an empty list.
        return menuItems;
    }

    /**
     * Applies the language stored under pref_lang to the process default locale and to this
     * activity's base resources. Resources loaded afterwards use that locale.
     */
    public void applyLanguage() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // When pref_lang is unset, the empty default is passed straight to Locale.
        Locale locale = new Locale(prefs.getString("pref_lang", ""));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        // A fresh Configuration carrying only the locale is pushed to the base context's
        // resources.
        this.getBaseContext().getResources()
                .updateConfiguration(
                        config,
                        null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the language is applied before any screen content is
        // loaded.
        applyLanguage();
    }

    /**
     * Kiosk handling on return to this activity. The first restart with no stored pref_iskiosk
     * only detects and saves whether the kiosk launcher is the default home app. Later restarts in
     * kiosk mode reload MainActivity, unless a one-shot pref_noreload flag is set.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs.getString("pref_iskiosk", "").equals("S")) {
            // In modalità kiosk ricarico la MainActivity, salvo richiesta di non ricaricare
            if (prefs.getString("pref_noreload", "").equals("S")) {
                prefs.edit();
                // A pref_noreload of "S" suppresses exactly one reload; it is cleared here, so the
                // next restart reloads again.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pref_noreload", "");
                editor.commit();
            } else {
                // MainActivity is started before this activity is finished, replacing it on the
                // back stack.
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
            }
        } else if (prefs.getString("pref_iskiosk", "").equals("")) {
            // Verifico se il launcher predefinito è quello kiosk e salvo l'esito
            PackageManager localPackageManager = getPackageManager();
            Intent localIntent = new Intent(Intent.ACTION_MAIN);
            localIntent.addCategory(Intent.CATEGORY_HOME);
            // Resolves the current default handler for the HOME intent to find which launcher
            // package is active.
            String currentHomePackage = localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;

            prefs.edit();
            SharedPreferences.Editor editor = prefs.edit();
            // The result is stored as "S" or "N" and never as "", so this detection runs only
            // once; later restarts take the kiosk branch or do nothing.
            editor.putString("pref_iskiosk", (currentHomePackage.equals("it.nbf.kiosklauncher")?"S":"N"));
            editor.commit();
        }
    }
}
