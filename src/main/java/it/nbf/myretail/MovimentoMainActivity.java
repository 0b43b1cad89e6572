/*
 * Drives the screen where an operator types or scans a card number, checks it against configurable
 * format and length rules, and then opens OpeListActivity with that number, or opens
 * ClienteListActivity to pick a client from a list instead. onCreate first sends the user back to
 * login when offline or without stored credentials. It then styles the views from preferences,
 * stores the remote configuration passed in PARAM01 into preferences, and reads it back to choose
 * the scan formats, the enabled entry modes, the hint and the error text. A campaign check at the
 * end of onCreate can disable every control. The scanner is launched either from the scan button
 * or from onRequestPermissionsResult, and both launches return through onActivityResult with
 * request code 0. The manual path and the scanned path share the cardValid and errorMessage
 * fields, so their validation state is common to both.
 */
package it.nbf.myretail;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.Constants;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Classe Activity del menù movimento
 */
public class MovimentoMainActivity extends MenuActivity {

    //Contiene lo slide menù
    private SlideMenu slideMenu;
    //Tasto menù in alto a sinistra
    private Button menuButton;
    //Tasto di ricerca cliente
    private Button cercaButton;
    //Tasto per l'abilitazione della rilevazione QR/Barcode
    private Button rilevaButton;
    //Tasto per il proseguimento dell'operazione
    private Button avantiButton;
    //Imposta la visibilità del tasto per la rilevazione manuale
    private Boolean manualInputEnabled = true;
    //Imposta la visibilità del tasto per la rilevazione QR/Barcode
    private Boolean scanEnabled = true;
    //Imposta la visibilità del tasto per la ricerca clienti
    private Boolean clientListEnabled = true;
    //Il valore della carta inserita
    private EditText cardEditText;
    //Il titolo in alto dell'activity
    private TextView titleText;
    //Un messaggio d'aiuto per l'inserimento del numero, ad esempio la formattazione
    private TextView helpText;
    //Variabile che indica se il numero carta inserito è valido
    private Boolean cardValid = false;
    //Messaggio di errore
    private TextView errorText;
    //Layout del documento
    private LinearLayout mainLayout;
    //Layout dell'intestazione
    private LinearLayout headerLayout;
    //Bitmap del logo da visualizzare
    private Bitmap iconBitmap;
    //BitmapDrawable del logo da visualizzare
    private BitmapDrawable logoDrawable;
    //Riceve valori tramite l'intent
    private Bundle extras = new Bundle();
    //Formati di scansione del barcode
    private String scanFormats = "";
    //Messaggio di errore in caso il numero non sia valido
	private String errorMessage;
    //Preferenze condivise
    private SharedPreferences preferences;
    //Stringhe separate lette da PARAM01
    private String[] params;

    /**
     * Operazioni necessarie alla partenza dell'Activity
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call. All view lookups happen in the else
        // branch, so the offline branch below touches no view of this layout and only builds a
        // dialog.
        setContentView(R.layout.movimento_layout);
        // online is read right after this call, so the call must come first.
        updateNetworkState();
        //Selezione delle preferenze
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        //Se non c'è connessione con il server o se i parametri di login e la password non esistono allora si deve tornare alla login
        if (!online || preferences.getString("pref_login", "").equals("") || preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals("") ) {
            // Reached when the server is unreachable or either credential is empty. pref_password
            // falls back to pref_pwd when it is absent. The dialog's only button sends the user to
            // LoginActivity with the offline message in ERRDESCR and finishes this activity. None
            // of the setup in the else branch runs in this case, so no listener is ever attached.
            AlertDialog diag = new AlertDialog.Builder(this).create();
            diag.setMessage(this.getString(R.string.msg_alert_offline_ko));
            diag.setButton(this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(MovimentoMainActivity.this, LoginActivity.class);
                    bundle.putString("ERRDESCR" , MovimentoMainActivity.this.getString(R.string.msg_alert_offline_ko));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }});
            diag.show();
        }
        else {

            //Lettura dell'intent
            extras = getIntent().getExtras();

            //Selezione l'intestazione della schermata
            headerLayout = (LinearLayout) findViewById(R.id.movimento_Header);

            //Seleziona il tasto del menù
            menuButton = (Button) findViewById(R.id.movimento_menuButton);

            //Seleziona il tasto per la ricerca dei clienti
            cercaButton = (Button) findViewById(R.id.movimento_btnCerca);

            //Seleziona il tasto per la rilevazione con fotocamera
            rilevaButton = (Button) findViewById(R.id.movimento_btnRileva);

            //Seleziona il tasto per l'avanzamento nella schermata
            avantiButton = (Button) findViewById(R.id.movimento_btnAvanti);

            //Seleziona la casella di testo dove inserire il numero
            cardEditText = (EditText) findViewById(R.id.movimento_txtNCard);

            //Seleziona il layout centrale
            mainLayout = (LinearLayout) findViewById(R.id.movimento_Layout);

            //Imposta di default il messaggio di errore se il numero non è valido
            errorMessage = getResources().getString(R.string.lbl_cardnonvalida);

            //Seleziona TextView superiore
            titleText = (TextView) findViewById(R.id.movimento_txtTitle);

            //Seleziona TextView con errori
            errorText = (TextView) findViewById(R.id.movimento_txtErrors);

            //Seleziona TextView con messaggi d'aiuto
            helpText = (TextView) findViewById(R.id.movimento_txtHelp);

            //Disabilita la modalità a schermo intero della tastiera
            cardEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            //Impostazione del titolo iniziale
            try {
                // The title is built as lbl_nuovo, a single space, then title_movimento.
                titleText.setText(getResources().getString(R.string.lbl_nuovo) + " " + getResources().getString(R.string.title_movimento));
            }
            catch (Exception e) {
                titleText.setText(getResources().getString(R.string.lbl_nuovo) + " " + getResources().getString(R.string.title_movimento));
            }

            avantiButton.setText(getResources().getString(R.string.lbl_avanti));

            //Impostazione dell'header
            setLayoutAndTextColors(headerLayout, titleText, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));

            //Impostazione layout
            setLayoutColor(mainLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));

            //Impostazione errorText
            setTextViewColor(errorText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));

            //Impostazione helpText
            setTextViewColor(helpText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));

            //Impostazione DEL TASTO CERCA
            setButtonAllColors(cercaButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));

            //Impostazione DEL TASTO RILEVA
            setButtonAllColors(rilevaButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));

            //Impostazione DEL TASTO AVANTI
            setButtonAllColors(avantiButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));

            //Impostazione del tasto menù
            setButtonColors(menuButton, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));

            //Impostazione dell'icona del tasto menù
            if (!preferences.getString("pref_tb06", "").equals("")) {
                // A non-empty pref_tb06 turns the menu button into a text button, and no icon is
                // loaded for it. Only when pref_tb06 is empty is an icon file tried.
                menuButton.setText(preferences.getString("pref_tb06", ""));
            }
            else {
                // The icon is read from the app's private files under the name in pref_menuicon,
                // with ic_menu as the default name. It is shown once unscaled, then rescaled to
                // the pixel size of the bundled ic_menu drawable and tinted with pref_cb06. Any
                // failure, such as a missing file or a failed decode, falls to the catch. The
                // catch uses the bundled ic_menu at its own size, tinted the same way.
                try {
                    try (FileInputStream in = openFileInput(preferences.getString("pref_menuicon", "ic_menu"))) {
                        iconBitmap = BitmapFactory.decodeStream(in);
                    }
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                    //Viene ridimensionata l'immagine
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
                } catch (Exception e) {
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
                }
            }

            // Each of the three button icons below follows the same two steps. The untinted
            // drawable is set first and is then replaced by a copy tinted with pref_bc02. If a
            // step throws, the catch ignores it, and the button keeps whatever drawable was
            // already set.
            try {
                //Impostazione dell'icona del tasto rileva
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);
                rilevaButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                rilevaButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception ignored) {
            }

            try {
                //Impostazione dell'icona del tasto avanti
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
                avantiButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                avantiButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception ignored) {
            }

            try {
                //Impostazione dell'icona del tasto cerca
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);
                cercaButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                cercaButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception ignored) {
            }

            try {
                // If the slide menu view is missing, or any step of its setup throws, the outer
                // catch hides the menu button instead. INVISIBLE is used, so the button keeps its
                // slot in the header.
                slideMenu = (SlideMenu) findViewById(R.id.movimento_slideMenu);

                try {
                    // pref_tad03 is parsed as a decimal and scaled by 1000 before being passed, so
                    // 1.5 becomes 1500. An empty or non-numeric value throws, and the catch passes
                    // Constants.Defaults.defaultValue scaled the same way. Both colours are
                    // prefixed with lbl_prefcolor before being handed to the menu.
                    slideMenu.init(this, R.menu.activity_menu, this, (int) (Double.parseDouble(preferences.getString("pref_tad03", "")) * 1000), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }
                catch (Exception e) {
                    slideMenu.init(this, R.menu.activity_menu, this, Constants.Defaults.defaultValue * 1000, getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }

                try {
                    // The logo is read from the private file named by pref_menulogo. An empty name
                    // or an unreadable file falls to the catch, which uses the bundled logo_menu.
                    try (FileInputStream in = openFileInput(preferences.getString("pref_menulogo", ""))) {
                        Bitmap logoBitmap = BitmapFactory.decodeStream(in);
                        logoDrawable = new BitmapDrawable(getResources(), logoBitmap);
                    }
                } catch (Exception e) {
                    logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
                }
                // buildSlideMenu gets the pref_c03 colour with the same lbl_prefcolor prefix,
                // together with the logo bitmap. The click handler below hides the keyboard before
                // toggling the menu with the pref_cc03 and pref_cbc03 colours.
                buildSlideMenu(slideMenu, getString(R.string.lbl_prefcolor) + preferences.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        slideMenu.toggle(getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                    }
                });
            } catch (Exception ignored) {
                menuButton.setVisibility(View.INVISIBLE);
            }

            //Se il limite punti/credito è stato impostato
            if (preferences.getString("pref_limite", "").equals("S")) {
                //Impostazione del campo helpText
                String helpMessage = "";
                // Service types B, P and E show a credit limit followed by the currency value from
                // pref_servimportovaluta. Any other type, including an empty one, shows a points
                // limit. For example, type P with currency value C and limit 50 gives the credit
                // label followed by ": C 50".
                if (preferences.getString("pref_servtipo", "").equals("B") || preferences.getString("pref_servtipo", "").equals("P") || preferences.getString("pref_servtipo", "").equals("E")) {
                    helpMessage += getString(R.string.lbl_limitecredito) + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " ";
                } else {
                    helpMessage += getString(R.string.lbl_limitepunti) + ": ";
                }
                helpMessage += preferences.getString("pref_limiteval", "");
                // With pref_limitesottoscorta set to S, pref_limitedescr is appended on a second
                // line. With pref_limite not equal to S, the help text is cleared entirely.
                if (preferences.getString("pref_limitesottoscorta", "").equals("S")) {
                    helpMessage += "\n" + preferences.getString("pref_limitedescr", "");
                }
                helpText.setText(helpMessage);
            } else
                helpText.setText("");

            //Impostazione dei valori delle preferenze per la configurazione da remoto
            SharedPreferences.Editor editor = preferences.edit();
            //Se il parametro extra è stato passato dall'activity precedente
            if (extras.containsKey("PARAM01") && !extras.getString("PARAM01").equals("")) {
                //Si vanno a leggere le variabili nel formato "var1|var2|var3|var..."
                params = extras.getString("PARAM01").split("\\|", -1);
                //Per tutte le variabili
                for (int x = 0; x < params.length; x++) {
                    // Indexes 0 to 7 map to pref_tipoopemov, pref_supportomov,
                    // pref_tipoformatomov, pref_formatomov, pref_minlenmov, pref_maxlenmov and the
                    // two message keys, and an empty slot stores that key's default. The split
                    // keeps trailing empty slots, so "A|" yields two entries and the second one
                    // gets its default. When PARAM01 has fewer than eight slots, the keys past its
                    // end are not written and keep whatever a previous run stored. For example,
                    // "2|8" writes only the first two keys.
                    String param;
                    String toSave;
                    if (x == 0) {
                        if (!params[x].equals("") && params[x] != null)
                            param = params[x];
                        else
                            param = "7";

                        toSave = "pref_tipoopemov";
                    } else if (x == 1) {
                        if (!params[x].equals("") && params[x] != null)
                            param = params[x];
                        else
                            param = "15";

                        toSave = "pref_supportomov";
                    } else if (x == 2) {
                        if (!params[x].equals("") && params[x] != null)
                            param = params[x];
                        else
                            param = "CARD_NBF1*NONE";

                        toSave = "pref_tipoformatomov";
                    } else if (x == 3) {
                        if (!params[x].equals("") && params[x] != null)
                            param = params[x];
                        else
                            param = "*";

                        toSave = "pref_formatomov";
                    } else if (x == 4) {
                        if (!params[x].equals("") && params[x] != null)
                            param = params[x];
                        else
                            param = "1*";

                        toSave = "pref_minlenmov";
                    } else if (x == 5) {
                        if (!params[x].equals("") && params[x] != null)
                            param = params[x];
                        else
                            param = "20*";

                        toSave = "pref_maxlenmov";
                    } else if (x == 6) {
                        if (!params[x].equals("") && params[x] != null)
                            param = params[x];
                        else
                            param = getString(R.string.lbl_inserirecard);

                        toSave = "pref_messaggio01mov";
                    } else if (x == 7) {
                        if (!params[x].equals("") && params[x] != null)
                            param = params[x];
                        else
                            param = getString(R.string.lbl_cardnonvalida);

                        toSave = "pref_messaggio02mov";
                    } else
                        //Le variabili oltre l'ottava vengono ignorate
                        continue;

                    //A seconda del tipo di variabile viene salvata in una posizione
                    editor.putString(toSave, param);
                }
            } else {
                // Without PARAM01, every key is reset to its default. The defaults are all three
                // entry modes (7) and all four scan formats (15). The format rules are a CARD_NBF1
                // entry with length 1 to 20 and a NONE entry with no length bounds, plus the two
                // default messages.
                editor.putString("pref_tipoopemov", "7");
                editor.putString("pref_supportomov", "15");
                editor.putString("pref_tipoformatomov", "CARD_NBF1*NONE");
                editor.putString("pref_formatomov", "*");
                editor.putString("pref_minlenmov", "1*");
                editor.putString("pref_maxlenmov", "20*");
                editor.putString("pref_messaggio01mov", getString(R.string.lbl_inserirecard));
                editor.putString("pref_messaggio02mov", getString(R.string.lbl_cardnonvalida));
            }
            //Applica le preferenze grazie all'editor
            editor.commit();

            //Se il server è raggiungibile
            updateNetworkState();
            // commit writes synchronously, so the values just stored are the ones read back below.
            // If the second network check finds the device offline, no button gets a listener and
            // scanFormats stays empty, but the campaign check further down still runs.
            if (online) {
                //Carica le impostazioni dei parametri
                if (!preferences.getString("pref_supportomov", "").equals("")) {
                    try {
                        // pref_supportomov is a bitmask of scan formats (1 QR_CODE, 2 CODE_128, 4
                        // CODE_39, 8 EAN_13) spelled out as a comma-separated list for the
                        // scanner. For example, 6 = 2+4 gives "CODE_128,CODE_39". Any value not
                        // listed, including 0, 15 or non-numeric text, falls to the final else and
                        // enables all four formats.
                        String supportTemp = preferences.getString("pref_supportomov", "");
                        String barcodeFormatTemp;
                        //BYTE NUMERICO
                        // 1 = QR_CODE
                        // 2 = CODE_128
                        // 4 = CODE_39
                        // 8 = EAN_13
                        if (supportTemp.equals("1"))
                            barcodeFormatTemp = "QR_CODE";
                        else if (supportTemp.equals("2"))
                            barcodeFormatTemp = "CODE_128";
                        else if (supportTemp.equals("3"))
                            barcodeFormatTemp = "QR_CODE,CODE_128";
                        else if (supportTemp.equals("4"))
                            barcodeFormatTemp = "CODE_39";
                        else if (supportTemp.equals("5"))
                            barcodeFormatTemp = "QR_CODE,CODE_39";
                        else if (supportTemp.equals("6"))
                            barcodeFormatTemp = "CODE_128,CODE_39";
                        else if (supportTemp.equals("7"))
                            barcodeFormatTemp = "QR_CODE,CODE_128,CODE_39";
                        else if (supportTemp.equals("8"))
                            barcodeFormatTemp = "EAN_13";
                        else if (supportTemp.equals("9"))
                            barcodeFormatTemp = "QR_CODE,EAN_13";
                        else if (supportTemp.equals("10"))
                            barcodeFormatTemp = "CODE_128,EAN_13";
                        else if (supportTemp.equals("11"))
                            barcodeFormatTemp = "QR_CODE,CODE_128,EAN_13";
                        else if (supportTemp.equals("12"))
                            barcodeFormatTemp = "CODE_39,EAN_13";
                        else if (supportTemp.equals("13"))
                            barcodeFormatTemp = "QR_CODE,CODE_39,EAN_13";
                        else if (supportTemp.equals("14"))
                            barcodeFormatTemp = "CODE_128,CODE_39,EAN_13";
                        else {
                            supportTemp.equals("15");
                            barcodeFormatTemp = "QR_CODE,CODE_128,CODE_39,EAN_13";
                        }
                        // scanFormats keeps its initial empty value only when pref_supportomov is
                        // empty. In that case no SCAN_FORMATS extra is sent to the scanner.
                        scanFormats = barcodeFormatTemp;
                    } catch (Exception e) {
                        // An exception anywhere in the mapping also selects all four formats.
                        scanFormats = "QR_CODE,CODE_128,CODE_39,EAN_13";
                    }
                }

                //Impostazione del messaggio d'aiuto come hint del campo numero carta
                if (!preferences.getString("pref_messaggio01mov", "").equals(""))
                    cardEditText.setHint(preferences.getString("pref_messaggio01mov", ""));
                //Il messaggio di errore
                if (!preferences.getString("pref_messaggio02mov", "").equals(""))
                    errorMessage = preferences.getString("pref_messaggio02mov", "");


                //Vengono gestiti i tipi di operazione selezionati
                if (!preferences.getString("pref_tipoopemov", "").equals("")) {
                    try {
                        // With the default value 7, all three modes stay on. A value of 5 (1+4)
                        // enables manual entry and the client list but not scanning. A non-numeric
                        // value throws, and the catch enables all three. When pref_tipoopemov is
                        // empty, the fields keep their initial true values.
                        Integer operazioniAbilitate = Integer.parseInt((preferences.getString("pref_tipoopemov", "")));
                        //Controllo bitmask (BYTE NUMERICO)
                        //1- Manuale numero carta
                        manualInputEnabled = (operazioniAbilitate & 1) == 1;
                        //2- Utilizzo del barcode
                        scanEnabled = (operazioniAbilitate & 2) == 2;
                        //4- Lista clienti
                        clientListEnabled = (operazioniAbilitate & 4) == 4;

                    } catch (Exception ignored) {
                        //Se c'è una exception allora si abilitano tutte le operazioni
                        manualInputEnabled = true;
                        scanEnabled = true;
                        clientListEnabled = true;
                    }
                }

                //Abilita/disabilita il tasto del numero carta manuale
                if (!manualInputEnabled) {
                    // With manual entry off the field cannot be edited. The Avanti listener also
                    // checks manualInputEnabled and does nothing, so text left in the field cannot
                    // be submitted.
                    cardEditText.setEnabled(false);
                    cardEditText.setClickable(false);
                }
                // The scan button is wired only on devices that report an autofocus camera and
                // only when scanning is enabled. In every other case it is hidden, and the
                // automatic scanner start below is skipped.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && scanEnabled) {
                    //Se si vuol leggere un QR Code
                    rilevaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Request code 1 ties this request to the case 1 branch of
                            // onRequestPermissionsResult, which launches the scanner once the
                            // permission is granted. When the permission is already held, the
                            // scanner is launched here directly with the same set of extras.
                            String[] perms = {Manifest.permission.CAMERA};

                            if (!EasyPermissions.hasPermissions(getBaseContext(), perms)) {
                                EasyPermissions.requestPermissions(
                                        new PermissionRequest.Builder(MovimentoMainActivity.this, 1, perms)
                                                .setRationale("\"" + getString(R.string.lbl_app_name) + "\" " + getString(R.string.permission_camera))
                                                .setNegativeButtonText(getString(R.string.btn_annulla))
                                                .setPositiveButtonText(getString(R.string.btn_ok))
                                                .build());
                            } else {
                                hideKeyboard();
                                Intent intent = new Intent(MovimentoMainActivity.this, BarcodeScanActivity.class);

                                // Extras sent to BarcodeScanActivity are the format list, a camera
                                // choice, the scan area, the BC02 colour and the flags. The same
                                // block appears in onRequestPermissionsResult, so a change to one
                                // launch must be made in both to keep the two paths alike.
                                if (!scanFormats.equals("")) intent.putExtra("SCAN_FORMATS", scanFormats);
                                try {
                                    // Only "F" and "R" stored in pref_cameramode are honoured.
                                    // Anything else lets isFrontCameraAvailable() choose between front and
                                    // rear.
                                    String cameraMode = "";
                                    //Si ricava il tipo di camera da usare
                                    if (preferences.getString("pref_cameramode", "") == null || (!preferences.getString("pref_cameramode", "").equals("F") && !preferences.getString("pref_cameramode", "").equals("R"))) {
                                        //Se non è stato selezionato verrà impostato come front facing o back facing in base all'hardware
                                        if (isFrontCameraAvailable())
                                            cameraMode = "F";
                                        else
                                            cameraMode = "R";
                                    } else {
                                        cameraMode = preferences.getString("pref_cameramode", "");
                                    }
                                    // The extra's key carries the camera choice, either
                                    // FRONT_CAMERA or REAR_CAMERA. Its value is the stored
                                    // pref_cameramode string, and cameraMode becomes the value
                                    // only when that key is absent from preferences. For example,
                                    // a stored "X" on a device with a front camera sends
                                    // FRONT_CAMERA with the value "X".
                                    if (cameraMode.equals("F"))
                                        intent.putExtra("FRONT_CAMERA", preferences.getString("pref_cameramode", cameraMode));
                                    else if (cameraMode.equals("R"))
                                        intent.putExtra("REAR_CAMERA", preferences.getString("pref_cameramode", cameraMode));
                                    else
                                        intent.putExtra("FRONT_CAMERA", preferences.getString("pref_cameramode", cameraMode));
                                } catch (Exception ignored) {
                                }

                                try {
                                    //Area di scansione: larghezza dello schermo e un quarto dell'altezza
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    // A screen 1080 pixels wide and 1920 high gives SCAN_WIDTH
                                    // 1080 and SCAN_HEIGHT 480. Integer division drops any
                                    // remainder, so a height of 1922 also gives 480.
                                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                    intent.putExtra("SCAN_WIDTH", metrics.widthPixels);
                                    intent.putExtra("SCAN_HEIGHT", metrics.heightPixels / 4);
                                } catch (Exception ignored) {
                                }
                                // The colour int is masked to its low 24 bits, which drops the
                                // alpha byte, and is written as six upper-case hex digits. For
                                // example, 0xFF12AB34 becomes "12AB34".
                                intent.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));
                                // The two flags act on the task stack, and setPackage restricts
                                // the intent to this application's own components.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                intent.setPackage(getPackageName());
                                preferences.edit();
                                // pref_noreload is set to S and committed synchronously before the
                                // scanner starts. This class writes the key but never reads it.
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("pref_noreload", "S");
                                editor.commit();

                                // Request code 0 routes the scan result to the case 0 branch of
                                // onActivityResult.
                                startActivityForResult(intent, 0);
                            }
                        }
                    });

                    //Se è consentita una sola tipologia di operazione viene avviato direttamente lo scanner
                    // It is posted, so it runs after the campaign check below and only while that
                    // check leaves the button enabled. An unparseable value enables all three modes
                    // (see above), so the scanner is not started.
                    try {
                        // A pref_tipoopemov of 2 has exactly one bit set and opens the scanner
                        // straight away. A value of 7 has three bits set and does not. An empty
                        // value makes parseInt throw, and the exception is ignored.
                        if (Integer.bitCount(Integer.parseInt(preferences.getString("pref_tipoopemov", ""))) == 1) {
                            rilevaButton.post(new Runnable() {
                                public void run() {
                                    if (rilevaButton.isEnabled()) rilevaButton.callOnClick();
                                }
                            });
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    // The button is hidden with INVISIBLE, so it keeps its space in the layout.
                    rilevaButton.setVisibility(View.INVISIBLE);
                }

                //Se si vuole che si possa cercare il cliente dalla lista
                if (clientListEnabled) {
                    // The client list path hides the keyboard and finishes this screen. It passes
                    // TIPOMAIN "M", a title taken from the TITOLO extra when that is non-empty or
                    // else title_clientelist, and the four PARAM extras unchanged.
                    cercaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideKeyboard();
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(MovimentoMainActivity.this, ClienteListActivity.class);
                            bundle.putString("TIPOMAIN", "M");
                            try {
                                bundle.putString("TITOLO", (extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ? extras.getString("TITOLO") : getString(R.string.title_clientelist));
                            } catch (Exception e) {
                                bundle.putString("TITOLO", getString(R.string.title_clientelist));
                            }
                            bundle.putString("PARAM01", extras.getString("PARAM01"));
                            bundle.putString("PARAM02", extras.getString("PARAM02"));
                            bundle.putString("PARAM03", extras.getString("PARAM03"));
                            bundle.putString("PARAM04", extras.getString("PARAM04"));
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    cercaButton.setVisibility(View.INVISIBLE);
                }

                //Tasto per proseguire con il numero carta inserito
                avantiButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        //Se la stringa contenuta nell'editText non è vuota
                        if (!cardEditText.getText().toString().trim().equals("") && manualInputEnabled) {
                            // Validation runs only when all three rule lists are non-empty;
                            // otherwise the number is accepted as it is. The lists are parallel
                            // and are split on "*" keeping empty slots, so entry i of the format
                            // list is checked with entry i of the min and max lists.
                            if (!preferences.getString("pref_tipoformatomov", "").equals("")
                                    && !preferences.getString("pref_minlenmov", "").equals("")
                                    && !preferences.getString("pref_maxlenmov", "").equals("")) {
                                try {
                                    //Viene consentita l'utilizzazione di più formati
                                    String[] tipoFormatoArray = preferences.getString("pref_tipoformatomov", "").split("\\*", -1);
                                    String[] minLenArray = preferences.getString("pref_minlenmov", "").split("\\*", -1);
                                    String[] maxLenArray = preferences.getString("pref_maxlenmov", "").split("\\*", -1);
                                    // cardValid is set back to true at the start of every entry,
                                    // including entries skipped after a success. Once an entry
                                    // passes, cardValid therefore ends the loop as true.
                                    for (int tipoFormatoIdx = 0; tipoFormatoIdx < tipoFormatoArray.length; tipoFormatoIdx++) {
                                        cardValid = true;
                                        // errorMessage doubles as the "already accepted" flag. Once
                                        // one entry passes, errorMessage is emptied and the later
                                        // entries are skipped. So the number is accepted if any
                                        // single format entry passes, not only if all of them do.
                                        if (!errorMessage.equals("")) {
                                            //Controllo del tipo carta da verificare
                                            if (cardValid) {
                                                // COUPON_NBF1 and GIOCATA_NBF1 both use
                                                // isCouponCode. PERS, NONE and any unrecognised type
                                                // name apply no content check, which leaves only the
                                                // length bounds.
                                                if (tipoFormatoArray[tipoFormatoIdx].equals("CARD_NBF1")) {
                                                    if (!isValidCardCode(cardEditText.getText().toString().trim()))
                                                        cardValid = false;
                                                } else if (tipoFormatoArray[tipoFormatoIdx].equals("COUPON_NBF1")) {
                                                    if (!isCouponCode(cardEditText.getText().toString().trim()))
                                                        cardValid = false;
                                                } else if (tipoFormatoArray[tipoFormatoIdx].equals("GIOCATA_NBF1")) {
                                                    if (!isCouponCode(cardEditText.getText().toString().trim()))
                                                        cardValid = false;
                                                } else if (tipoFormatoArray[tipoFormatoIdx].equals("PERS")) {
                                                    //Nessun controllo sul formato personalizzato
                                                } else if (tipoFormatoArray[tipoFormatoIdx].equals("NONE")) {
                                                    //Nessun tipo definito ma c'è solo il controllo sulla lunghezze
                                                }
                                            }
                                            //Controllo sulla legnth
                                            if (cardValid && !minLenArray[tipoFormatoIdx].equals("")) {
                                                // A min length that is not a number rejects the
                                                // entry, while a non-numeric max length below is
                                                // ignored and leaves the entry valid. If the min or
                                                // max list is shorter than the format list, indexing
                                                // it throws into the outer catch.
                                                try {
                                                    // A min of "4" rejects "ABC", which has length 3,
                                                    // but accepts "ABCD". Length is measured on the
                                                    // trimmed text.
                                                    if (cardEditText.getText().toString().trim().length() < Integer.parseInt(minLenArray[tipoFormatoIdx]))
                                                        cardValid = false;
                                                } catch (Exception ex) {
                                                    cardValid = false;
                                                }
                                            }
                                            if (cardValid && !maxLenArray[tipoFormatoIdx].equals("")) {
                                                try {
                                                    if (cardEditText.getText().toString().trim().length() > Integer.parseInt(maxLenArray[tipoFormatoIdx]))
                                                        cardValid = false;
                                                } catch (Exception ignored) {
                                                }
                                            }
                                            if (cardValid)
                                                errorMessage = "";
                                        }
                                    }
                                } catch (Exception e) {
                                    // A failure here sets cardValid to false. If an earlier entry
                                    // had already emptied errorMessage, the number is still
                                    // accepted, because only errorMessage decides the branch
                                    // below.
                                    cardValid = false;
                                }
                            } else {
                                cardValid = true;
                            }
                            // This also clears errorMessage when validation was skipped because a
                            // rule list was empty.
                            if (cardValid)
                                errorMessage = "";

                            // An empty errorMessage is the only condition for moving on. It starts as
                            // lbl_cardnonvalida, or pref_messaggio02mov when that is set, and is
                            // cleared only by a passing check.
                            if (errorMessage.equals("")) {
                                Bundle bundle = new Bundle();
                                // OpeListActivity receives the untrimmed field text as IDCARD,
                                // even though validation used the trimmed text. It also gets
                                // BCLILIST "N", a title from TITOLO or else title_movimento, the
                                // four PARAM extras and PREVACT "MAIN". This screen then finishes.
                                Intent intent = new Intent(MovimentoMainActivity.this, OpeListActivity.class);
                                //si passa l'id della carta all'activity successiva
                                bundle.putString("IDCARD", cardEditText.getText().toString());
                                //si passa il parametro indicando che la selezione del cliente non è stata fatta usando la lista
                                bundle.putString("BCLILIST", "N");
                                //si passa il titolo all'activity successiva
                                try {
                                    bundle.putString("TITOLO", (extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ? extras.getString("TITOLO") : getString(R.string.title_movimento));
                                } catch (Exception e) {
                                    bundle.putString("TITOLO", getString(R.string.title_movimento));
                                }
                                //si passano i parametri utilizzati per la configurazione da remoto
                                bundle.putString("PARAM01", extras.getString("PARAM01"));
                                bundle.putString("PARAM02", extras.getString("PARAM02"));
                                bundle.putString("PARAM03", extras.getString("PARAM03"));
                                bundle.putString("PARAM04", extras.getString("PARAM04"));
                                bundle.putString("PREVACT", "MAIN");
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                            } else {
                                //Se il numero carta non è valido viene mostrato l'errore
                                errorText.setText(getResources().getString(R.string.lbl_cardnonvalida));
                            }

                        }
                    }
                });
            }

            //Verifica che la data attuale rientri nel periodo operativo della campagna
            try {
                //Dichiarazione SimpleDateFormat
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                //Ottenimento della data attuale
                Date currentDate = Calendar.getInstance().getTime();
                //Ottenimento della data d'inizio campagna formatta come yyyyMMdd
                Date dataInizio = format.parse(preferences.getString("pref_campdatainizio", ""));
                //Ottenimento della data fine campagna formatta come yyyyMMdd
                Date dataFine = format.parse(preferences.getString("pref_campdatafine", ""));
                //Aggiunge alla data di fine campagna il numero di giorni più uno
                Calendar date = Calendar.getInstance();
                // yyyyMMdd dates parse to midnight. finalDate is the end date plus
                // pref_campnrgiorni days plus one more day. With 2 extra days it is midnight three
                // days after the end date, so the campaign stays operative through the whole
                // second extra day. An empty or malformed date or day count throws and lands in
                // the catch.
                date.setTime(dataFine);
                date.add(Calendar.DATE, Integer.parseInt(preferences.getString("pref_campnrgiorni", "")));
                date.add(Calendar.DATE, 1);
                Date finalDate = date.getTime();
                //Controllo sulla campagna in base a quella che è la data
                if (!preferences.getString("pref_campstatocamp", "").equals("A")) {
                    // A state other than A disables everything regardless of the dates. The
                    // buttons and their icons are recoloured with a8a8a8, the three buttons and
                    // the card field are disabled, and the field's hint and text are cleared.
                    errorText.setText(getResources().getString(R.string.lbl_campnonattiva));
                    avantiButton.setClickable(false);
                    rilevaButton.setClickable(false);
                    cercaButton.setClickable(false);
                    setButtonAllColors(avantiButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                    setButtonAllColors(rilevaButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                    setButtonAllColors(cercaButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    avantiButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, "a8a8a8"), null, null, null);
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);
                    iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    rilevaButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, "a8a8a8"), null, null, null);
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);
                    iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    cercaButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, "a8a8a8"), null, null, null);
                    // Disabling, not only making unclickable, is what stops the posted automatic
                    // scan, which checks isEnabled before clicking.
                    avantiButton.setEnabled(false);
                    rilevaButton.setEnabled(false);
                    cercaButton.setEnabled(false);
                    cardEditText.setEnabled(false);
                    cardEditText.setClickable(false);
                    cardEditText.setHint("");
                    cardEditText.setText("");
                } else if (currentDate.before(dataInizio) || currentDate.after(finalDate)) {
                    // A current time before the start date or after finalDate gives the
                    // not-operative message, with the same lockout as an inactive campaign.
                    errorText.setText(getResources().getString(R.string.lbl_campnonoperativa));
                    avantiButton.setClickable(false);
                    rilevaButton.setClickable(false);
                    cercaButton.setClickable(false);
                    setButtonAllColors(avantiButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                    setButtonAllColors(rilevaButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                    setButtonAllColors(cercaButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    avantiButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, "a8a8a8"), null, null, null);
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);
                    iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    rilevaButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, "a8a8a8"), null, null, null);
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);
                    iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    cercaButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, "a8a8a8"), null, null, null);
                    avantiButton.setEnabled(false);
                    rilevaButton.setEnabled(false);
                    cercaButton.setEnabled(false);
                    cardEditText.setEnabled(false);
                    cardEditText.setClickable(false);
                    cardEditText.setHint("");
                    cardEditText.setText("");
                }
            } catch (Exception ex) {
                // Any parse or number error in the campaign data is treated as not operative, with
                // the same lockout. A missing start date, end date or day count therefore blocks
                // the screen even when the campaign state is A.
                errorText.setText(getResources().getString(R.string.lbl_campnonoperativa));
                avantiButton.setClickable(false);
                rilevaButton.setClickable(false);
                cercaButton.setClickable(false);
                setButtonAllColors(avantiButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                setButtonAllColors(rilevaButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                setButtonAllColors(cercaButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), "a8a8a8");
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                avantiButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, "a8a8a8"), null, null, null);
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);
                iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                rilevaButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, "a8a8a8"), null, null, null);
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);
                iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                cercaButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, "a8a8a8"), null, null, null);
                avantiButton.setEnabled(false);
                rilevaButton.setEnabled(false);
                cercaButton.setEnabled(false);
                cardEditText.setEnabled(false);
                cardEditText.setClickable(false);
                cardEditText.setHint("");
                cardEditText.setText("");
            }
        }
    }

    //Al tocco dello schermo
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Any touch that reaches the activity, that is one not consumed by a view, hides the
        // keyboard. Returning true marks the event as handled.
        hideKeyboard();
        return true;
    }

    /**
     * Al ritorno dell'activity
     *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 0 is the scanner, started either by the scan button or after the permission
        // grant. A result other than RESULT_OK for it, such as a cancelled scan, shows nothing.
        // Any other request code shows the invalid-card message.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // The scanned text is validated with the same rules as the Avanti click, but
                    // without trimming. It shares the cardValid and errorMessage fields with that
                    // path, so a success on either path empties the shared errorMessage.
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    //Se il risultato della scansione non è vuoto
                    if (!contents.equals("")) {
                        //Controllo sulla carta e visualizzazione del messaggio di errore
                        if (!preferences.getString("pref_tipoformatomov", "").equals("")
                                && !preferences.getString("pref_minlenmov", "").equals("")
                                && !preferences.getString("pref_maxlenmov", "").equals("")) {
                            try {
                                //Viene consentita l'utilizzazione di più formati
                                String[] tipoFormatoArray = preferences.getString("pref_tipoformatomov", "").split("\\*", -1);
                                String[] minLenArray = preferences.getString("pref_minlenmov", "").split("\\*", -1);
                                String[] maxLenArray = preferences.getString("pref_maxlenmov", "").split("\\*", -1);
                                for (int tipoFormatoIdx = 0; tipoFormatoIdx < tipoFormatoArray.length; tipoFormatoIdx++) {
                                    //Il numero carta di default è valido
                                    cardValid = true;
                                    if (!errorMessage.equals("")) {
                                        //Controllo del tipo carta da verificare
                                        if (cardValid) {
                                            if (tipoFormatoArray[tipoFormatoIdx].equals("CARD_NBF1")) {
                                                if (!isValidCardCode(contents))
                                                    cardValid = false;
                                            } else if (tipoFormatoArray[tipoFormatoIdx].equals("COUPON_NBF1")) {
                                                if (!isCouponCode(contents))
                                                    cardValid = false;
                                            } else if (tipoFormatoArray[tipoFormatoIdx].equals("GIOCATA_NBF1")) {
                                                if (!isCouponCode(contents))
                                                    cardValid = false;
                                            } else if (tipoFormatoArray[tipoFormatoIdx].equals("PERS")) {
                                                //Nessun controllo sul formato personalizzato
                                            } else if (tipoFormatoArray[tipoFormatoIdx].equals("NONE")) {
                                                //Nessun tipo definito ma c'è solo il controllo sulla lunghezze
                                            }
                                        }
                                        //Controllo sulla legnth
                                        if (cardValid && !minLenArray[tipoFormatoIdx].equals("")) {
                                            try {
                                                // Length counts the raw scanned text, so a trailing
                                                // space adds one, unlike the manual path, which
                                                // trims first.
                                                if (contents.length() < Integer.parseInt(minLenArray[tipoFormatoIdx]))
                                                    cardValid = false;
                                            } catch (Exception ex) {
                                                cardValid = false;
                                            }
                                        }
                                        if (cardValid && !maxLenArray[tipoFormatoIdx].equals("")) {
                                            try {
                                                if (contents.length() > Integer.parseInt(maxLenArray[tipoFormatoIdx]))
                                                    cardValid = false;
                                            } catch (Exception ignored) {
                                            }
                                        }
                                        if (cardValid)
                                            errorMessage = "";
                                    }
                                }
                            } catch (Exception e) {
                                cardValid = false;
                            }
                        } else {
                            cardValid = true;
                        }
                        if (cardValid)
                            errorMessage = "";

                        if (errorMessage.equals("")) {
                            Bundle bundle = new Bundle();
                            // Unlike the manual path, no BCLILIST extra is added here. The
                            // remaining extras match those of the Avanti click.
                            Intent intent2 = new Intent(MovimentoMainActivity.this, OpeListActivity.class);
                            //si passa l'id della carta all'activity successiva
                            bundle.putString("IDCARD", contents);
                            //si passa il titolo all'activity successiva
                            try {
                                bundle.putString("TITOLO", (extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ? extras.getString("TITOLO") : getString(R.string.title_movimento));
                            } catch (Exception e) {
                                bundle.putString("TITOLO", getString(R.string.title_movimento));
                            }
                            //si passano i parametri utilizzati per la configurazione da remoto
                            bundle.putString("PARAM01", extras.getString("PARAM01"));
                            bundle.putString("PARAM02", extras.getString("PARAM02"));
                            bundle.putString("PARAM03", extras.getString("PARAM03"));
                            bundle.putString("PARAM04", extras.getString("PARAM04"));
                            bundle.putString("PREVACT", "MAIN");
                            intent2.putExtras(bundle);
                            startActivity(intent2);
                            finish();
                        } else {
                            //Se il numero carta non è valido viene visualizzato il messaggio di errore
                            errorText.setVisibility(View.VISIBLE);
                            // errorMessage still holds its starting text here, either
                            // lbl_cardnonvalida or pref_messaggio02mov when that is set, because
                            // it is only emptied on success.
                            errorText.setText(errorMessage);
                        }
                    } else {
                        // An empty scan result shows pref_messaggio02mov, or lbl_cardnonvalida
                        // when that preference is empty.
                        errorText.setVisibility(View.VISIBLE);
                        if (preferences.getString("pref_messaggio02mov", "").equals("") || preferences.getString("pref_messaggio02mov", "") == null)
                            errorText.setText(getResources().getString(R.string.lbl_cardnonvalida));
                        else
                            errorText.setText(preferences.getString("pref_messaggio02mov", ""));
                    }

                }
            break;
            default:
                // Any request code other than 0 shows the same invalid-card message, chosen the
                // same way.
                errorText.setVisibility(View.VISIBLE);
                if (preferences.getString("pref_messaggio02mov", "").equals("") || preferences.getString("pref_messaggio02mov", "") == null)
                    errorText.setText(getResources().getString(R.string.lbl_cardnonvalida));
                else
                    errorText.setText(preferences.getString("pref_messaggio02mov", ""));
            break;
        }
    }

    /**
     * Gestisce la pressione del tasto indietro
     *
     */
    @Override
    public void onBackPressed() {
        // Back navigation goes through handleBackPress() instead of the default finish.
        handleBackPress();
    }

    /**
     * Operazioni necessarie all'avvio dell'Activity
     *
     */
    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so an offline start reaches this check as well
        // as the one in onCreate.
        updateNetworkState();
        //Se il server non è raggiungibile
        if (!online) {
            // The dialog's button leads to LoginActivity with ERRDESCR set to the offline message
            // and finishes this screen, as in onCreate.
            AlertDialog diag = new AlertDialog.Builder(this).create();
            diag.setMessage(this.getString(R.string.msg_alert_offline_ko));
            diag.setButton(this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(MovimentoMainActivity.this, LoginActivity.class);
                    bundle.putString("ERRDESCR" , MovimentoMainActivity.this.getString(R.string.msg_alert_offline_ko));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }});
            diag.show();
        }
    }

    /**
     * Gestisce il risultato della richiesta di accesso alla fotocamera del dispositivo
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    hideKeyboard();
                    // Launches the scanner with the same extras as the scan button's direct path
                    // once the camera permission is granted. A denial, or an empty result array,
                    // launches nothing.
                    Intent intent = new Intent(MovimentoMainActivity.this, BarcodeScanActivity.class);

                    if (!scanFormats.equals("")) intent.putExtra("SCAN_FORMATS", scanFormats);
                    try {
                        String cameraMode = "";
                        //Si ricava il tipo di camera da usare
                        if (preferences.getString("pref_cameramode", "") == null || (!preferences.getString("pref_cameramode", "").equals("F") && !preferences.getString("pref_cameramode", "").equals("R"))) {
                            //Se non è stato selezionato verrà impostato come front facing o back facing in base all'hardware
                            if (isFrontCameraAvailable())
                                cameraMode = "F";
                            else
                                cameraMode = "R";
                        } else {
                            cameraMode = preferences.getString("pref_cameramode", "");
                        }
                        // As in the scan button's path, the key carries the choice, while the
                        // value is the stored pref_cameramode string whenever that key exists.
                        if (cameraMode.equals("F"))
                            intent.putExtra("FRONT_CAMERA", preferences.getString("pref_cameramode", cameraMode));
                        else if (cameraMode.equals("R"))
                            intent.putExtra("REAR_CAMERA", preferences.getString("pref_cameramode", cameraMode));
                        else
                            intent.putExtra("FRONT_CAMERA", preferences.getString("pref_cameramode", cameraMode));
                    } catch (Exception ignored) {
                    }

                    try {
                        //Area di scansione: larghezza dello schermo e un quarto dell'altezza
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        intent.putExtra("SCAN_WIDTH", metrics.widthPixels);
                        intent.putExtra("SCAN_HEIGHT", metrics.heightPixels / 4);
                    } catch (Exception ignored) {
                    }
                    intent.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    intent.setPackage(getPackageName());
                    preferences.edit();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pref_noreload", "S");
                    editor.commit();

                    // Request code 0 sends the scan result to onActivityResult, exactly as the
                    // direct launch does.
                    startActivityForResult(intent, 0);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // EasyPermissions receives every result, including code 1, with this activity passed as
        // the receiver of its callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, MovimentoMainActivity.this);
    }
}
