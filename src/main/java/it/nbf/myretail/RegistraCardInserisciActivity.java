/*
 * Lets a logged-in user enter or scan a loyalty card code, checks it, and asks the server for that
 * card's registration fields before opening the field-list screen. onCreate first requires a
 * network connection and saved credentials. It then styles the views from saved preferences and
 * turns the caller's pipe-separated PARAM01 into stored settings. From those settings it derives
 * which actions are allowed and which barcode formats are accepted. A typed code goes through the
 * next button, a scanned code through the camera permission flow and onActivityResult, and both
 * reach loadCardFields. The server reply comes back through handleDocument, which either shows an
 * error or forwards the card data and finishes this screen.
 */
package it.nbf.myretail;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.AppUtils;
import it.nbf.evoapplibrary.Constants;
import it.nbf.evoapplibrary.DataResponse;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServerRequestTask;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class RegistraCardInserisciActivity extends MenuActivity {

    /**
     * Operation name sent to ServerRequestTask; handleDocument only acts on replies whose op
     * equals it.
     */
    private static String cardAnagOperation = "CARDANAGLIST";
    /**
     * Sent as v01 and passed on as OPE when a non-empty card code is involved.
     */
    private static String updateOperation = "UPD";
    /**
     * Sent as v01 and passed on as OPE when no card code exists yet, so a new card is created.
     */
    private static String addOperation = "ADD";

    /**
     * Default shared preferences, read for colours, credentials and the screen's settings, and
     * written with the values parsed from PARAM01.
     */
    private SharedPreferences preferences;

    /**
     * Parser for the last CARDANAGLIST reply, rebuilt on each successful response.
     */
    private DataResponse responseParser;
    /**
     * Extras of the starting intent; it stays the empty Bundle from the constructor when none were
     * passed, so later containsKey calls need no null check.
     */
    private Bundle intentExtras;
    private BitmapDrawable logoDrawable;
    private Bitmap iconBitmap;
    /**
     * Fields of PARAM01 split on '|'; only positions 0 to 7 are used.
     */
    private String[] paramValues;

    /**
     * The four flags come from bits 1, 2, 4 and 8 of pref_tipooperegistracardinserisci. They stay
     * true if that preference is empty or not a number.
     */
    private Boolean allowCodeInput = true;
    private Boolean allowCameraScan = true;
    private Boolean allowCardLookup = true;
    private Boolean allowEmptySubmit = true;
    /**
     * Result of the last format check on a scanned code.
     */
    private Boolean codeValid = false;
    /**
     * Error text shown for a rejected code; it starts as the lbl_cardnonvalida resource and is
     * replaced by messaggio02 when one is stored.
     */
    private String invalidCardMessage;
    /**
     * Comma-separated format list for the scanner. Empty means no SCAN_FORMATS extra is sent and
     * the scanner keeps its own default.
     */
    private String scanFormats;

    // Layouts and views
    private LinearLayout headerLayout, mainLayout;
    private TextView titleText, errorsText, helpText;
    private Button menuButton, searchButton, scanButton, nextButton;
    private EditText codeEditText;

    private SlideMenu slideMenu;

    /**
     * Sets intentExtras and scanFormats before onCreate, so the checks on them work even when the
     * intent has no extras or no format preference exists.
     */
    public RegistraCardInserisciActivity()
    {
        intentExtras = new Bundle();
        scanFormats = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The parent's onCreate runs first so that fields it owns, such as online and task, exist
        // before use.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registracardinserisci_layout);

        // Refreshes the inherited online flag before the login check below.
        updateNetworkState();
        // Leggo le preferenze salvate
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Stops here unless the device is online and both a login and a password are saved;
        // pref_password falls back to pref_pwd when absent. The offline dialog leads to
        // LoginActivity, and no view is wired up on this path.
        if (!online || preferences.getString("pref_login", "").equals("") || (preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals(""))) {
            showOfflineDialog(LoginActivity.class);
            return;
        }

        // Recupero gli extras passati dall'intent chiamante; without any, the empty Bundle set in
        // the constructor stays.
        if (getIntent().getExtras() != null)
            intentExtras = getIntent().getExtras();

        /* Recupero i riferimenti alle componenti della UI */
        headerLayout = (LinearLayout) findViewById(R.id.registracardinserisci_Header);
        // These lookups must follow setContentView, because they return null before the layout is
        // set.
        menuButton = (Button) findViewById(R.id.registracardinserisci_menuButton);
        searchButton = (Button) findViewById(R.id.registracardinserisci_btnCerca);
        scanButton = (Button) findViewById(R.id.registracardinserisci_btnRileva);
        nextButton = (Button) findViewById(R.id.registracardinserisci_btnAvanti);
        codeEditText = (EditText) findViewById(R.id.registracardinserisci_txtCodice);
        mainLayout = (LinearLayout) findViewById(R.id.registracardinserisci_Layout);
        // Loaded before the preferences are read so a default error message exists even if no
        // messaggio02 is stored.
        invalidCardMessage = getResources().getString(R.string.lbl_cardnonvalida);
        titleText = (TextView) findViewById(R.id.registracardinserisci_txtTitle);
        errorsText = (TextView) findViewById(R.id.registracardinserisci_txtErrors);
        helpText = (TextView) findViewById(R.id.registracardinserisci_txtHelp);

        // Disattivo la tastiera a schermo intero
        codeEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        // Recupero il valore di input, se c'è
        try
        {
            // Prefills the code passed by the caller. If IDCARD holds a non-string value,
            // getString gives null and the resulting exception clears the field instead.
            if (intentExtras.containsKey("IDCARD") && !intentExtras.getString("IDCARD").equals(""))
                codeEditText.setText(intentExtras.getString("IDCARD"));
        }
        catch (Exception ex)
        {
            codeEditText.setText("");
        }

        // Get eventual title string
        try
        {
            // Title comes from the TITOLO extra, or stays blank when it is absent or empty; it is
            // later forwarded to the next screen as TITOLOREGCARD.
            titleText.setText((intentExtras.containsKey("TITOLO") && !intentExtras.getString("TITOLO").equals(""))?intentExtras.getString("TITOLO"):"");
        }
        catch (Exception ex)
        {}

        // Scrivo colori e immagini dei vari componenti del layout
        setLayoutAndTextColors(headerLayout, titleText, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
        // Colours are preference strings that fall back to the matching lbl_ resources, so a fresh
        // install still gets the built-in theme.
        setLayoutColor(mainLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        setTextViewColor(errorsText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        setTextViewColor(helpText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        setButtonAllColors(searchButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
        setButtonAllColors(scanButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
        setButtonAllColors(nextButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
        setButtonColors(menuButton, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));

        // A non-empty pref_tb06 turns the menu button into a text button; otherwise an icon is
        // used.
        if (!preferences.getString("pref_tb06", "").equals(""))
            menuButton.setText(preferences.getString("pref_tb06", ""));
        else {
            try {
                // Reads the icon from an app-private file named by pref_menuicon (default
                // "ic_menu"). try-with-resources closes the stream even when decoding fails.
                try (FileInputStream in = openFileInput(preferences.getString("pref_menuicon", "ic_menu"))) {
                    iconBitmap = BitmapFactory.decodeStream(in);
                }
                menuButton.setCompoundDrawablesWithIntrinsicBounds
                        (new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                // Riduco l'immagine alle dimensioni di ic_menu e la coloro in base al colore
                // definito nelle impostazioni
                BitmapDrawable res = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
                menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(res, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
            } catch (Exception ex) {
                // On any failure in the custom icon path, for example a missing file, the bundled
                // ic_menu is used with the same tint.
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
                menuButton.setCompoundDrawablesWithIntrinsicBounds
                        (new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
            }
        }

        // Set scan button image, and correct color
        try {
            // The scan, next and search buttons each get a bundled icon tinted with pref_bc02. A
            // failure here is ignored, so the button just shows its text and whatever icon was
            // already set.
            iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);

            scanButton.setCompoundDrawablesWithIntrinsicBounds
                    (new BitmapDrawable(getResources(), iconBitmap), null, null, null);

            BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);

            scanButton.setCompoundDrawablesWithIntrinsicBounds
                    (tintDrawable(iconDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
        } catch (Exception ex) {
        }

        // Set button next button image, and correct color
        try {
            iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);

            nextButton.setCompoundDrawablesWithIntrinsicBounds
                    (new BitmapDrawable(getResources(), iconBitmap), null, null, null);

            BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);

            nextButton.setCompoundDrawablesWithIntrinsicBounds
                    (tintDrawable(iconDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
        } catch (Exception ex) {
        }

        // Set button search button image, and correct color
        try {
            iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);

            searchButton.setCompoundDrawablesWithIntrinsicBounds
                    (new BitmapDrawable(getResources(), iconBitmap), null, null, null);

            BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);

            searchButton.setCompoundDrawablesWithIntrinsicBounds
                    (tintDrawable(iconDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
        } catch (Exception ex) {
        }

        /* Preparo e collego il menu laterale alla pressione del pulsante menu */
        try {
            // Any exception in this block hides the menu button, so the user never reaches a
            // half-built slide menu.
            slideMenu = (SlideMenu) findViewById(R.id.registracardinserisci_slideMenu);

            try {
                // pref_tad03 holds seconds as a decimal, converted to milliseconds; for example
                // "0.3" gives 300. An empty or non-numeric value throws, and the catch uses
                // Constants.Defaults.defaultValue seconds instead.
                slideMenu.init(this, R.menu.activity_menu, this, (int)(Double.parseDouble(preferences.getString("pref_tad03", "")) * 1000.0), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
            }
            catch(Exception ex) {
                slideMenu.init(this, R.menu.activity_menu, this, Constants.Defaults.defaultValue * 1000, getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
            }

            try {
                // Menu logo from an app-private file named by pref_menulogo; an empty name or an
                // unreadable file falls back to the bundled logo_menu.
                try (FileInputStream in = openFileInput(preferences.getString("pref_menulogo", ""))) {
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    logoDrawable = new BitmapDrawable(getResources(), bm);
                }
            } catch (Exception ex) {
                logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
            }

            // logoDrawable is always set by the try or the catch above, so getBitmap has a
            // drawable to read.
            buildSlideMenu(slideMenu, getString(R.string.lbl_prefcolor) + preferences.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());

            menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideKeyboard();
                    // Closes the keyboard first so it doesn't cover the sliding menu, then toggles
                    // it with the pref_cc03 and pref_cbc03 colours.
                    slideMenu.toggle(getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }
            });
        } catch (Exception ex) {
            menuButton.setVisibility(View.INVISIBLE);
        }

        // The settings below are written to preferences, not kept in fields, and the rest of
        // onCreate and the click handlers read them back.
        SharedPreferences.Editor editor = preferences.edit();

        // Se è presente la stringa dei dati ricevuti dall'applicazione chiamante
        if (intentExtras.containsKey("PARAM01") && !intentExtras.getString("PARAM01").equals(""))
        {
            // Separo i vari parametri dalla stringa di extra
            paramValues = intentExtras.getString("PARAM01").split("\\|", -1);
            // Imposto le proprietà con i valori in ingresso se sono validi, altrimenti imposto un valore di default
            for (int idx = 0; idx < paramValues.length; idx++)
            {
                // split with limit -1 keeps empty trailing fields, so "5||" yields three entries
                // and each empty one gets its default. A PARAM01 with fewer than eight fields
                // writes only those positions, so keys beyond them keep whatever was stored
                // before. Fields past index 7 are ignored.
                if (idx == 0) // operazioni consentite: bitmask di interi
                    editor.putString("pref_tipooperegistracardinserisci", !paramValues[idx].equals("") && (paramValues[idx]!= null)?paramValues[idx]:"7"); // Inserimento, scansione e ricerca abilitati di default
                else if (idx == 1) // formati di scansione supportati: bitmask di interi
                    editor.putString("pref_supportoregistracardinserisci", !paramValues[idx].equals("") && (paramValues[idx]!= null)?paramValues[idx]:"15"); // Tutti abilitati di default
                else if (idx == 2) // Tipo formato riconoscimento
                    editor.putString("pref_tipoformatoregistracardinserisci", !paramValues[idx].equals("") && (paramValues[idx]!= null)?paramValues[idx]:"");
                else if (idx == 3) // Formato riconoscimento da verificare in input
                    editor.putString("pref_formatoregistracardinserisci", !paramValues[idx].equals("") && (paramValues[idx]!= null)?paramValues[idx]:"");
                else if (idx == 4) // minima lunghezza riconoscimento da verificare in input
                    editor.putString("pref_minlenregistracardinserisci", !paramValues[idx].equals("") && (paramValues[idx]!= null)?paramValues[idx]:"");
                else if (idx == 5) // massima lunghezza riconoscimento da verificare in input
                    editor.putString("pref_maxlenregistracardinserisci", !paramValues[idx].equals("") && (paramValues[idx]!= null)?paramValues[idx]:"");
                else if (idx == 6) // messaggio01
                    editor.putString("pref_messaggio01registracardinserisci", !paramValues[idx].equals("") && (paramValues[idx]!= null)?paramValues[idx]:getString(R.string.lbl_inserirecard));
                else if (idx == 7) // messaggio02 (error)
                    editor.putString("pref_messaggio02registracardinserisci", !paramValues[idx].equals("") && (paramValues[idx]!= null)?paramValues[idx]:getString(R.string.lbl_cardnonvalida));
            }
        }
        else // Se non mi sono stati passati valori imposto dei valori di default
        {
            // Without PARAM01 the operation mask is "3" (bits 1 and 2: typing and camera scan, no
            // lookup, no empty submit), while an empty field 0 in PARAM01 defaults to "7". The
            // format mask "15" enables all four formats.
            editor.putString("pref_tipooperegistracardinserisci", "3");
            editor.putString("pref_supportoregistracardinserisci", "15");
            editor.putString("pref_tipoformatoregistracardinserisci", "");
            editor.putString("pref_formatoregistracardinserisci", "");
            editor.putString("pref_minlenregistracardinserisci", "");
            editor.putString("pref_maxlenregistracardinserisci", "");
            editor.putString("pref_messaggio01registracardinserisci", getString(R.string.lbl_inserirecard));
            editor.putString("pref_messaggio02registracardinserisci", getString(R.string.lbl_cardnonvalida));
        }

        // Salvo i cambiamenti sulle variabili di preferenze
        editor.commit();

        // Connectivity is checked again. If the device went offline during setup, no listeners are
        // attached and only the styled views remain.
        updateNetworkState();
        if (online) {
            // Set readable formats
            if (!preferences.getString("pref_supportoregistracardinserisci", "").equals(""))
            {
                try {
                    // Each bit of the number picks one format: 1 QR_CODE, 2 CODE_128, 4 CODE_39, 8
                    // EAN_13. For example "6" = 2+4 gives "CODE_128,CODE_39". "0" means
                    // ALL_FORMATS, and any other value, such as "16" or "abc", gets all four
                    // formats.
                    String input = preferences.getString("pref_supportoregistracardinserisci", "");
                    String output;
                    if (input.equals("0"))
                        output = "ALL_FORMATS";
                    else if (input.equals("1"))
                        output = "QR_CODE";
                    else if (input.equals("2"))
                        output = "CODE_128";
                    else if (input.equals("3"))
                        output = "QR_CODE,CODE_128";
                    else if (input.equals("4"))
                        output = "CODE_39";
                    else if (input.equals("5"))
                        output = "QR_CODE,CODE_39";
                    else if (input.equals("6"))
                        output = "CODE_128,CODE_39";
                    else if (input.equals("7"))
                        output = "QR_CODE,CODE_128,CODE_39";
                    else if (input.equals("8"))
                        output = "EAN_13";
                    else if (input.equals("9"))
                        output = "QR_CODE,EAN_13";
                    else if (input.equals("10"))
                        output = "CODE_128,EAN_13";
                    else if (input.equals("11"))
                        output = "QR_CODE,CODE_128,EAN_13";
                    else if (input.equals("12"))
                        output = "CODE_39,EAN_13";
                    else if (input.equals("13"))
                        output = "QR_CODE,CODE_39,EAN_13";
                    else if (input.equals("14"))
                        output = "CODE_128,CODE_39,EAN_13";
                    else if (input.equals("15"))
                        output = "QR_CODE,CODE_128,CODE_39,EAN_13";
                    else
                        output = "QR_CODE,CODE_128,CODE_39,EAN_13";

                    scanFormats = output;
                } catch (Exception e) {
                    // This catch only matters if reading the preference throws; it gives the same
                    // four-format list as the else branch.
                    scanFormats = "QR_CODE,CODE_128,CODE_39,EAN_13";
                }
            }

            if (!preferences.getString("pref_messaggio01registracardinserisci","").equals("")) {
                // messaggio01 becomes the placeholder of the code field and messaggio02 the
                // rejection message; empty values keep the layout hint and the resource text.
                codeEditText.setHint(preferences.getString("pref_messaggio01registracardinserisci",""));
            }
            if (!preferences.getString("pref_messaggio02registracardinserisci","").equals("")) {
                invalidCardMessage = preferences.getString("pref_messaggio02registracardinserisci","");
            }

            if (!preferences.getString("pref_tipooperegistracardinserisci","").equals("")) {
                try
                {
                    // Each bit is tested alone; for example "7" = 1+2+4 allows typing, scanning
                    // and lookup but not an empty submit, while "9" allows typing and an empty
                    // submit only.
                    Integer i = Integer.parseInt(preferences.getString("pref_tipooperegistracardinserisci",""));
                    allowCodeInput = ((i&1) == 1)?true:false;
                    allowCameraScan = ((i&2) == 2)?true:false;
                    allowCardLookup = ((i&4) == 4)?true:false;
                    allowEmptySubmit = ((i&8) == 8)?true:false;
                }
                catch (Exception ex) {
                    // A non-numeric mask enables every operation instead of locking the screen.
                    allowCodeInput = true;
                    allowCameraScan = true;
                    allowCardLookup = true;
                    allowEmptySubmit = true;
                }
            }

            if (!allowCodeInput) {
                // When typing is not allowed, the field still shows a scanned or prefilled code
                // but can't be edited.
                codeEditText.setEnabled(false);
                codeEditText.setClickable(false);
            }

            // If device HAS camera autofocus and in settings has camera scan allowed, set onclick
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && allowCameraScan) {
                // Only attached when the device reports an autofocus camera and bit 2 is set;
                // otherwise the button is hidden below.
                scanButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Clears the old error and code before each attempt, so a cancelled scan
                        // leaves the field empty rather than showing a stale code.
                        errorsText.setText("");

                        codeEditText.setText("");

                        String[] perms = {Manifest.permission.CAMERA};

                        // Without the camera permission nothing is scanned yet. The request uses
                        // code 1, which onRequestPermissionsResult handles by starting the same
                        // scan on a grant.
                        if (!EasyPermissions.hasPermissions(getBaseContext(), perms)) {

                            // Do not have permissions, request them now
                            // Request one permission
                            EasyPermissions.requestPermissions(
                                    new PermissionRequest.Builder(RegistraCardInserisciActivity.this, 1, perms)
                                            .setRationale("\"" + getString(R.string.lbl_app_name) + "\" " + getString(R.string.permission_camera))
                                            .setNegativeButtonText(getString(R.string.btn_annulla))
                                            .setPositiveButtonText(getString(R.string.btn_ok))
                                            .build());

                        }else{
                            hideKeyboard();
                            Intent scanIntent = new Intent(RegistraCardInserisciActivity.this, BarcodeScanActivity.class);

                            // Header and extra labels go to the scanner only when set; empty
                            // values are left out so the scanner keeps its own texts.
                            if (preferences.getString("pref_lblbarcoderead1registracardinserisci","") != null && !preferences.getString("pref_lblbarcoderead1registracardinserisci","").equals(""))
                                scanIntent.putExtra("INFOTESTATA", preferences.getString("pref_lblbarcoderead1registracardinserisci",""));

                            if (preferences.getString("pref_lblbarcoderead2registracardinserisci","") != null && !preferences.getString("pref_lblbarcoderead2registracardinserisci","").equals(""))
                                scanIntent.putExtra("INFOAGG", preferences.getString("pref_lblbarcoderead2registracardinserisci",""));

                            if (!scanFormats.equals(""))
                                scanIntent.putExtra("SCAN_FORMATS", scanFormats);

                            try
                            {
                                String cam = "";
                                // Only "F" or "R" count as a stored camera choice. With no valid
                                // choice, tablets use the front camera and other devices the rear
                                // one.
                                if (preferences.getString("pref_cameramode","") != null && (preferences.getString("pref_cameramode","").equals("F") || preferences.getString("pref_cameramode","").equals("R")))
                                    cam = preferences.getString("pref_cameramode","");

                                if (cam.equals("")) {
                                    // The extra's key names the camera. Its value is the stored
                                    // pref_cameramode when one exists, otherwise the derived
                                    // letter.
                                    if (isTablet())
                                        cam = "F";
                                    else
                                        cam = "R";
                                }

                                // Camera che effettuerà la scansione, anteriore o posteriore..
                                scanIntent.putExtra((cam.equals("F") ? "FRONT_CAMERA" : (cam.equals("R") ? "REAR_CAMERA" : "FRONT_CAMERA")), preferences.getString("pref_cameramode", cam));
                            }
                            catch(Exception ex) {}

                            try{
                                // The scan area spans the full screen width and a quarter of its
                                // height; for example 1080x1920 gives 1080x480. Errors here just
                                // leave both extras out.
                                DisplayMetrics dm = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(dm);
                                scanIntent.putExtra("SCAN_WIDTH", dm.widthPixels);
                                // Masks off the alpha byte and prints six hex digits, so colour
                                // 0xFF1A2B3C is sent as "1A2B3C".
                                scanIntent.putExtra("SCAN_HEIGHT", dm.heightPixels / 4);
                            }catch(Exception ex){}

                            // Colore relativo all'area di scansione
                            scanIntent.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));

                            // Flag di avvio dell'activity di scansione
                            scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            // Restricting the intent to this package makes sure the app's own
                            // BarcodeScanActivity receives it.
                            scanIntent.setPackage(getPackageName());

                            // pref_noreload is committed synchronously, so it is already stored
                            // when the scan activity starts.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("pref_noreload", "S"); // Nessun ricaricamento
                            editor.commit();

                            // Request code 0 is the one onActivityResult checks for a scanned
                            // code.
                            startActivityForResult(scanIntent, 0);
                        }

                        }
                });

                // If the camera scan is the only allowed operation, launch the scan immediately. A
                // non-numeric value allows all four operations (see above), so no scan starts.
                try {
                    // Inside this branch bit 2 is set, so a single set bit means scanning is the
                    // only operation. For example mask "2" opens the scanner as soon as the screen
                    // loads.
                    if (Integer.bitCount(Integer.parseInt(preferences.getString("pref_tipooperegistracardinserisci",""))) == 1) {
                        // Just click
                        scanButton.callOnClick();
                    }
                } catch (Exception ex) {
                }
            }
            else // If device has no camera autofocus or camera scan is not allowed, hide scan button
                scanButton.setVisibility(View.INVISIBLE);

            // Hide search button
            searchButton.setVisibility(View.INVISIBLE);

            // Trimmed input follows one of three paths: empty input is sent as a new card only
            // when bit 8 allows it, a code that passes AppUtils.isValidCode with the stored type
            // and length limits is sent as an update, and anything else shows the rejection
            // message.
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideKeyboard();

                    String input = codeEditText.getText().toString().trim();

                    // With bit 8 off, an empty field does nothing and shows no message.
                    if (input.equals("")) {
                        if (!allowEmptySubmit)
                            return;

                        loadCardFields("");
                    }
                    else if (AppUtils.isValidCode(input, preferences.getString("pref_tipoformatoregistracardinserisci", ""), preferences.getString("pref_minlenregistracardinserisci", ""), preferences.getString("pref_maxlenregistracardinserisci", ""))) {
                        // Validation uses the type, minimum and maximum length preferences;
                        // pref_formatoregistracardinserisci is not passed to the check.
                        loadCardFields(input);
                    }
                    else
                        errorsText.setText(invalidCardMessage);
                }
            });
        }
    }

    /**
     * Builds the CARDANAGLIST request. v01 is ADD for an empty code and UPD otherwise, and v02
     * carries the code itself, so empty input becomes ADD with an empty v02. The reply is handled
     * in handleDocument.
     */
    private void loadCardFields(String value)
    {
        List<RequestParam> params = new ArrayList<RequestParam>();

        params.add(new RequestParam("v01", (value.equals(""))?addOperation:updateOperation)); // Operazione
        params.add(new RequestParam("v02", value)); // ID CARD

        // The running request goes into the inherited task field.
        task = new ServerRequestTask(this, cardAnagOperation, params).execute(); // Richiamo il servizio
        Log.d("SP_RegistraCardIns", "s_ope1");
    }

    /**
     * Called with the server outcome. A missing response shows the error text, and a response for
     * another operation is ignored.
     */
    @Override
    public void handleDocument(final Boolean responseIncluded, final Document document, final String op, final String error) {
        try {
            if (responseIncluded) {
                if (op.equals(cardAnagOperation))
                {
                    // A non-empty error message takes priority and opens a dialog. A description
                    // alone goes in the inline error text. Only a reply with neither moves on to
                    // the next screen.
                    responseParser = new DataResponse(document, this);

                    // Se ho un messaggio di errore da visualizzare
                    if (!responseParser.getErrorMessage().equals(""))
                        AppUtils.showMessage(this, responseParser.getErrorMessage());
                        // Se ho una descrizione dell'errore da visualizzare
                    else if (!responseParser.getDescription().equals("")) {
                        errorsText.setText(responseParser.getDescription());
                    }  else { // Se non sono stati rilevati errori passo i dati alla schermata dei campi anagrafica
                        // The field-list screen receives the caller's PARAM01 to PARAM06, the
                        // reply's message as its title, this screen's title, the full reply text
                        // as CAMPICARD and the card id the server returned.
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(this, RegistraCardCampiAnagraficaListaActivity.class);

                        String[] keys = {"PARAM01", "PARAM02", "PARAM03", "PARAM04", "PARAM05", "PARAM06"};

                        bundle = AppUtils.copyStrings(bundle, intentExtras, keys);

                        bundle.putString("TITOLO", responseParser.getMessage());
                        // Passo il titolo della schermata corrente
                        bundle.putString("TITOLOREGCARD", titleText.getText().toString());

                        bundle.putString("CAMPICARD", responseParser.toString());
                        bundle.putString("IDCARD", responseParser.getIdCard());
                        // OPE follows the id in the reply, not what the user typed, so an id
                        // assigned by the server turns the next step into an update.
                        bundle.putString("OPE", (responseParser.getIdCard().equals(""))?addOperation:updateOperation);

                        intent.putExtras(bundle);
                        startActivity(intent);
                        // finish removes this screen, so going back from the field list does not
                        // return here.
                        finish();
                    }
                }
            }
            else
                AppUtils.showMessage(this, error);
        } catch (Exception ex) {
            // Any exception while reading the reply or starting the next screen ends in a generic
            // error message.
            AppUtils.showMessage(this, getString(R.string.lbl_erroreope));
        }
    }

    /**
     * Gets the barcode result. Only request code 0 with RESULT_OK and a code that passes the same
     * format check as typed input reaches the server; every other case falls through to the
     * rejection message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed scan returns silently, while an unexpected request code shows the
        // rejection message.
        if (requestCode == 0) {
            if (resultCode != RESULT_OK)
                return;

            String contents = intent.getStringExtra("SCAN_RESULT");
            if (!contents.equals("")) {
                codeValid = AppUtils.isValidCode(contents, preferences.getString("pref_tipoformatoregistracardinserisci", ""), preferences.getString("pref_minlenregistracardinserisci", ""), preferences.getString("pref_maxlenregistracardinserisci", ""));

                // Se il formato è valido invio il codice al servizio
                if (codeValid) {
                    // The early return keeps the rejection message from being shown for a code
                    // that passes the check.
                    loadCardFields(contents);
                    return;
                }
            }
        }

        // setVisibility is called explicitly because the error view may be hidden by layout or
        // state.
        errorsText.setVisibility(View.VISIBLE);
        errorsText.setText(invalidCardMessage);
    }

    @Override
    public void onBackPressed() {

        // Back handling is left to the inherited handleBackPress.
        handleBackPress();
    }

    /**
     * Gestisco la pressione sullo schermo in qualsiasi punto chiudendo la tastiera
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Chiudo la tastiera
        hideKeyboard();

        // Returning true consumes touches on empty areas after the keyboard closes; child views
        // that handle their own touches still get them.
        return true;
    }

    /**
     * Rechecks connectivity each time the screen returns to the foreground, for example after the
     * scanner closes, and sends the user to login when offline.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        updateNetworkState();
        if (!online) {
            showOfflineDialog(LoginActivity.class);
            return;
        }

    }

    /**
     * Continues a scan the user had to grant camera access for. Request code 1 matches the request
     * made by the scan button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Gestione richieste singole
        switch(requestCode) {
            case 1:
                // A denial or an empty result array just skips the scan, with no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hideKeyboard();

                    // Built like the scan button's intent, with one difference: the header and
                    // extra labels always go to the scanner, falling back to lbl_letturacodice and
                    // msg_default_status.
                    Intent scanIntent = new Intent(RegistraCardInserisciActivity.this, BarcodeScanActivity.class);

                    if (!scanFormats.equals(""))
                        scanIntent.putExtra("SCAN_FORMATS", scanFormats);

                    try {
                        // Same camera choice rule as the scan button: a stored "F" or "R",
                        // otherwise front on tablets and rear elsewhere.
                        String cam = "";
                        if (preferences.getString("pref_cameramode", "") != null && (preferences.getString("pref_cameramode", "").equals("F") || preferences.getString("pref_cameramode", "").equals("R")))
                            cam = preferences.getString("pref_cameramode", "");

                        if (cam.equals("")) {
                            if (isTablet())
                                cam = "F";
                            else
                                cam = "R";
                        }

                        // Camera che effettuerà la scansione, anteriore o posteriore..
                        scanIntent.putExtra((cam.equals("F") ? "FRONT_CAMERA" : (cam.equals("R") ? "REAR_CAMERA" : "FRONT_CAMERA")), preferences.getString("pref_cameramode", cam));
                    } catch (Exception ex) {
                    }

                    try {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        scanIntent.putExtra("SCAN_WIDTH", dm.widthPixels);
                        scanIntent.putExtra("SCAN_HEIGHT", dm.heightPixels / 4);
                    } catch (Exception ex) {
                    }

                    try {
                        scanIntent.putExtra("INFOTESTATA", preferences.getString("pref_lblbarcoderead1registracardinserisci", getString(R.string.lbl_letturacodice)));
                    } catch(Exception ex) {
                    }

                    try {
                        scanIntent.putExtra("INFOAGG", preferences.getString("pref_lblbarcoderead2registracardinserisci", getString(R.string.msg_default_status)));
                    } catch (Exception ex) {
                    }

                    // Colore relativo all'area di scansione
                    scanIntent.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));

                    // Flag di avvio dell'activity di scansione
                    scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    scanIntent.setPackage(getPackageName());

                    preferences.edit();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pref_noreload", "S"); // Nessun ricaricamento
                    editor.commit();

                    // Request code 0, so the result reaches the same handling in onActivityResult
                    // as a scan started directly.
                    startActivityForResult(scanIntent, 0);
                }

                break;

            // Any code other than 1 is left to the parent. After the switch EasyPermissions gets
            // every result, with this activity as callback receiver.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // This will pass the result to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onDestroy() {
        // Holds nothing that needs releasing here; only the parent's teardown runs.
        super.onDestroy();
    }
}
