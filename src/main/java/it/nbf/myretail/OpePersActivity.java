/*
 * Screen where an operator types, scans or looks up a code and sends it to the server, together
 * with an operation code from the launch extras, then forwards the reply to OpePersEsitoActivity.
 * onCreate checks the connection and the stored credentials, and stores the pipe-separated PARAM01
 * settings into shared preferences. It then configures the screen from those preferences: which of
 * typing, barcode scanning and the ClienteListActivity search are available, the accepted barcode
 * types, the labels and the colours. Scans come back through onActivityResult and typed codes
 * through the next button; both end in sendCode, whose reply arrives in handleDocument. The
 * errorMessage field is state shared by these paths, and an empty string there marks the current
 * code as accepted.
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
import it.nbf.evoapplibrary.HostResponse;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServerRequestTask;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Extends MenuActivity and relies on members not declared here: online, task, updateNetworkState,
 * hideKeyboard, isTablet, handleBackPress, buildSlideMenu, tintDrawable, the colour setters and
 * the isValidCardCode/isCouponCode checks.
 */
public class OpePersActivity extends MenuActivity {
    /**
     * Tag given to ServerRequestTask and compared with the tipo argument of handleDocument, so
     * that replies to other requests are ignored here.
     */
    private static String opTag = "OPEPERSREG";
    private LinearLayout headerLayout;
    private LinearLayout mainLayout;
    private SharedPreferences prefs;
    private TextView titleView;
    private TextView errorView;
    private TextView helpView;
    private Button menuButton;
    private Button searchButton;
    private Button detectButton;
    private Button nextButton;
    private EditText codeInput;
    private Bitmap iconBitmap;
    private BitmapDrawable logoDrawable;
    private SlideMenu slideMenu;
    /**
     * Reply of the last request, parsed in handleDocument.
     */
    private HostResponse parsedResult;
    /**
     * Set from the bits of pref_tipoopeopepers in onCreate: 1 enables typing a code, 2 scanning, 4
     * the search button. All three start true and stay true when that preference is empty or not a
     * number.
     */
    private Boolean inputEnabled = true;
    private Boolean barcodeEnabled = true;
    private Boolean searchEnabled = true;
    /**
     * Comma-separated barcode types passed to BarcodeScanActivity as SCAN_FORMATS; it stays empty,
     * and the extra is left out, when pref_supportoopepers is empty.
     */
    private String scanFormats = "";
    /**
     * Launch extras; onCreate replaces this with an empty Bundle when none were given, so the
     * later getString calls return null instead of throwing.
     */
    private Bundle extras = new Bundle();
    /**
     * Operation code sent as v02; taken from the CODOPEPERS extra when that is present and not
     * empty, otherwise it stays empty.
     */
    private String opCode = "";
    /**
     * Rejection message set in onCreate. An empty string means the current code has been accepted;
     * onActivityResult uses this both to stop its format loop and to decide whether to send.
     */
    private String errorMessage;
    /**
     * Result of the format and length checks on the last scan.
     */
    private Boolean scanOk = false;
    /**
     * The PARAM01 extra split on '|', used only by the loop in onCreate that stores it.
     */
    private String[] parameters;

    /**
     * Sends the code to the server for the check
     *
     * @param code code to send
     */
    private void sendCode(String code) {
        // The request body has two fields: v01 carries the code, v02 the operation code from the
        // launch extras.
        List<RequestParam> requestParams = new ArrayList<>();
        requestParams.add(new RequestParam("v01", code));
        requestParams.add(new RequestParam("v02", opCode));
        // Runs the request asynchronously and keeps it in the inherited task field; handleDocument
        // expects the reply to carry opTag as its tipo.
        task = new ServerRequestTask(this, opTag, requestParams).execute();

        Log.d("SP_OpePersActivity", opTag);
    } // sendCode

    /**
     * Response from server
     */
    @Override
    public void handleDocument(Boolean resp, Document xmlDoc, String tipo, String msg) {
        // Any exception while reading the reply, for example a null tipo or a null string from
        // HostResponse hitting equals, ends in the generic lbl_erroreope dialog instead of a
        // crash.
        try {
            if (resp) { // Se risposta ok
                // Replies tagged for another request are dropped silently, with no dialog.
                if (!tipo.equals(opTag)) return;

                // An empty error message from HostResponse means the server accepted the request.
                parsedResult = new HostResponse(xmlDoc, this);
                if (parsedResult.getErrorMessage().equals("")) {
                    // The outcome screen opens whether or not a description came back; this branch
                    // and the next put the same keys into the bundle.
                    if (!parsedResult.getDescription().equals("")) {
                        Bundle bundle = new Bundle();
                        Intent opePersEsitoIntent = new Intent(this, OpePersEsitoActivity.class);

                        // The outcome screen receives the current title, the outcome labels that
                        // onCreate wrote into preferences, and the server's status, description
                        // and three messages.
                        bundle.putString("TITOLOOPEPERS", titleView.getText().toString());
                        bundle.putString("TITOLO", prefs.getString("pref_lbltitoloesitoopepers", ""));
                        bundle.putString("OPEREGPERSSTATO", parsedResult.getStatus());
                        bundle.putString("OPEREGPERSDESC", parsedResult.getDescription());
                        bundle.putString("BTNNUOVO", prefs.getString("pref_lblbottonenuovoesitoopepers", ""));
                        bundle.putString("BTNNUOVOTEXT", prefs.getString("pref_lbltestobottonenuovoesitoopepers", ""));

                        bundle.putString("MSG01", parsedResult.getMessage1());
                        bundle.putString("MSG02", parsedResult.getMessage2());
                        bundle.putString("MSG03", parsedResult.getMessage3());

                        // PARAM01 to PARAM06 and CODOPEPERS are passed on unchanged from this
                        // screen's launch extras; a missing key is passed as null.
                        bundle.putString("PARAM01", extras.getString("PARAM01"));
                        bundle.putString("PARAM02", extras.getString("PARAM02"));
                        bundle.putString("PARAM03", extras.getString("PARAM03"));
                        bundle.putString("PARAM04", extras.getString("PARAM04"));
                        bundle.putString("PARAM05", extras.getString("PARAM05"));
                        bundle.putString("PARAM06", extras.getString("PARAM06"));
                        bundle.putString("CODOPEPERS", extras.getString("CODOPEPERS"));

                        opePersEsitoIntent.putExtras(bundle);
                        startActivity(opePersEsitoIntent);
                        // Finishing takes this screen off the back stack once the outcome screen
                        // is started.
                        OpePersActivity.this.finish();
                    } else {
                        Bundle bundle = new Bundle();
                        Intent opePersEsitoIntent = new Intent(this, OpePersEsitoActivity.class);

                        bundle.putString("TITOLOOPEPERS", titleView.getText().toString());
                        bundle.putString("TITOLO", prefs.getString("pref_lbltitoloesitoopepers", ""));
                        bundle.putString("OPEREGPERSSTATO", parsedResult.getStatus());
                        bundle.putString("OPEREGPERSDESC", parsedResult.getDescription());
                        bundle.putString("BTNNUOVO", prefs.getString("pref_lblbottonenuovoesitoopepers", ""));
                        bundle.putString("BTNNUOVOTEXT", prefs.getString("pref_lbltestobottonenuovoesitoopepers", ""));

                        bundle.putString("MSG01", parsedResult.getMessage1());
                        bundle.putString("MSG02", parsedResult.getMessage2());
                        bundle.putString("MSG03", parsedResult.getMessage3());

                        bundle.putString("PARAM01", extras.getString("PARAM01"));
                        bundle.putString("PARAM02", extras.getString("PARAM02"));
                        bundle.putString("PARAM03", extras.getString("PARAM03"));
                        bundle.putString("PARAM04", extras.getString("PARAM04"));
                        bundle.putString("PARAM05", extras.getString("PARAM05"));
                        bundle.putString("PARAM06", extras.getString("PARAM06"));
                        bundle.putString("CODOPEPERS", extras.getString("CODOPEPERS"));

                        opePersEsitoIntent.putExtras(bundle);
                        startActivity(opePersEsitoIntent);
                        OpePersActivity.this.finish();
                    }
                } else {  // XML content error
                    // The server answered but reported an error. Its message is shown and the
                    // screen stays as it was, so the user can enter or scan again.
                    AlertDialog dgError = new AlertDialog.Builder(this).create();
                    dgError.setMessage(parsedResult.getErrorMessage());
                    dgError.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }); // dgError
                    dgError.show();
                }
            } else {
                // resp is false, so the request itself failed; msg from the task is shown as it
                // is.
                AlertDialog dgResult = new AlertDialog.Builder(this).create();
                dgResult.setMessage(msg);
                dgResult.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dgResult.show();
            }
        } catch (Exception e) {
            // Fallback for any exception thrown in the branches above.
            AlertDialog dgError = new AlertDialog.Builder(this).create();
            dgError.setMessage(getString(R.string.lbl_erroreope));
            dgError.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }); // dgError
            dgError.show();
        }
    } // handleDocument


    /**
     * Scan barcode result
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param intent      result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 0 is the one used to start BarcodeScanActivity. Any other request code
        // shows the invalid-code message. A scan that ends without RESULT_OK, such as a cancel,
        // leaves the screen unchanged.
        if (requestCode == 0) {

            if (resultCode == RESULT_OK) {
                // SCAN_RESULT holds the decoded barcode text.
                String contents = intent.getStringExtra("SCAN_RESULT");

                if (!contents.equals("")) {

                    // check format e lunghezza
                    scanOk = true;
                    // Format and length rules apply only when all three preferences are set. If
                    // any of them is empty, scanOk stays true and any non-empty scan is accepted.
                    if (!prefs.getString("pref_tipoformatoopepers", "").equals("") &&
                            !prefs.getString("pref_minlenopepers", "").equals("") &&
                            !prefs.getString("pref_maxlenopepers", "").equals("")) {

                        try {
                            // The three preferences are parallel lists separated by '*' and read
                            // at the same index i. The -1 limit keeps trailing empty entries, so
                            // 'PERS*' gives two entries. If the minimum or maximum list has fewer
                            // entries than the format list, the index runs past its end and the
                            // outer catch rejects the scan.
                            String[] sTipoformato = prefs.getString("pref_tipoformatoopepers", "").split("\\*", -1);
                            String[] sMinlen = prefs.getString("pref_minlenopepers", "").split("\\*", -1);
                            String[] sMaxlen = prefs.getString("pref_maxlenopepers", "").split("\\*", -1);

                            // Each format entry is tried in turn, and the first one whose rules
                            // all pass accepts the code. Example: formats 'PERS*NONE', minimums
                            // '10*5', maximums '13*20' and the 8-character scan 'AB123456'. Entry
                            // 0 has no format check but fails because 8 < 10. Entry 1 passes 8 >=
                            // 5 and 8 <= 20, so errorMessage becomes empty and the loop ends.
                            for (int i = 0; i < sTipoformato.length; i++) {
                                scanOk = true;

                                // When errorMessage is already empty, for example after an earlier
                                // code was sent from this screen, the loop stops at once with
                                // scanOk true and the scan is sent without checks.
                                if (errorMessage.equals(""))  // codice gia' accettato
                                    break;

                                // check barcode
                                if (scanOk) {
                                    // CARD_NBF1 is checked with isValidCardCode, while COUPON_NBF1
                                    // and GIOCATA_NBF1 are both checked with isCouponCode. PERS,
                                    // NONE and any other name add no format check, so only the
                                    // lengths decide.
                                    if (sTipoformato[i].equals("CARD_NBF1")) {
                                        if (!isValidCardCode(contents))
                                            scanOk = false;
                                    } else if (sTipoformato[i].equals("COUPON_NBF1")) {
                                        if (!isCouponCode(contents))
                                            scanOk = false;
                                    } else if (sTipoformato[i].equals("GIOCATA_NBF1")) {
                                        if (!isCouponCode(contents))
                                            scanOk = false;
                                    } else if (sTipoformato[i].equals("PERS")) {
                                    } else if (sTipoformato[i].equals("NONE")) {
                                    }

                                } // scanOk

                                // check length
                                if (scanOk && !sMinlen[i].equals("")) {
                                    // A minimum that is not a number rejects this entry.
                                    try {
                                        if (contents.length() < Integer.parseInt(sMinlen[i]))
                                            scanOk = false;
                                    } catch (Exception e) {
                                        scanOk = false;
                                    }
                                }

                                // A maximum that is not a number is ignored, so the entry can
                                // still pass.
                                if (scanOk && !sMaxlen[i].equals("")) {
                                    try {
                                        if (contents.length() > Integer.parseInt(sMaxlen[i]))
                                            scanOk = false;
                                    } catch (Exception e) {
                                    }
                                }

                                if (scanOk) {
                                    errorMessage = "";
                                    break;
                                }
                            }

                        } catch (Exception e) {
                            // errore interno => scarto lo scan
                            scanOk = false;
                        }
                    } // check formato e lenght

                    // scanOk is true here when no rules were configured or an entry passed.
                    // Clearing errorMessage marks the scan as accepted.
                    if (scanOk) {
                        errorMessage = "";
                    }

                    // Only an accepted code is sent. Otherwise the error view shows
                    // pref_messaggio02opepers, or lbl_codicenonvalido when that text is empty.
                    if (errorMessage.equals("")) {
                        sendCode(contents);
                    } else {
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText((prefs.getString("pref_messaggio02opepers", "").equals("") || prefs.getString("pref_messaggio02opepers", "") == null) ? getResources().getString(R.string.lbl_codicenonvalido) : prefs.getString("pref_messaggio02opepers", ""));
                    }
                } else {
                    // codice vuoto
                    errorView.setVisibility(View.VISIBLE);
                    // An empty scan result shows the same invalid-code message.
                    errorView.setText((prefs.getString("pref_messaggio02opepers", "").equals("") || prefs.getString("pref_messaggio02opepers", "") == null) ? getResources().getString(R.string.lbl_codicenonvalido) : prefs.getString("pref_messaggio02opepers", ""));
                }
            }
        } else {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText((prefs.getString("pref_messaggio02opepers", "").equals("") || prefs.getString("pref_messaggio02opepers", "") == null) ? getResources().getString(R.string.lbl_codicenonvalido) : prefs.getString("pref_messaggio02opepers", ""));
        }
    } // onActivityResult

    @Override
    public void onBackPressed() {
        // Back handling is delegated to the inherited handleBackPress.
        handleBackPress();
    }

    /**
     * Create del act.
     *
     * @param icicle saved state
     */
    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        setContentView(R.layout.opepers_layout);

        // network check
        updateNetworkState();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The screen needs a connection and stored credentials: pref_login, plus a password under
        // pref_password that falls back to pref_pwd. If the online flag refreshed by
        // updateNetworkState is false, or either credential is empty, only a dialog is shown. Its
        // button opens LoginActivity with the message as ERRDESCR and finishes this screen.
        if (!online || prefs.getString("pref_login", "").equals("") || (prefs.getString("pref_password", prefs.getString("pref_pwd", ""))).equals("")) {
            AlertDialog dgResult = new AlertDialog.Builder(this).create();
            dgResult.setMessage(getString(R.string.msg_alert_offline_ko));
            dgResult.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Bundle bundle = new Bundle();
                    Intent loginIntent = new Intent(OpePersActivity.this, LoginActivity.class);
                    bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    loginIntent.putExtras(bundle);
                    OpePersActivity.this.startActivity(loginIntent);
                    OpePersActivity.this.finish();
                }
            });
            dgResult.show();
            // Returning here skips all view setup, so none of the view fields are assigned on this
            // path.
            return;
        } else {

            extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

            try {
                // A CODOPEPERS key with a null value makes equals throw; the catch then leaves
                // opCode empty.
                if (extras.containsKey("CODOPEPERS") && !extras.getString("CODOPEPERS").equals("")) {
                    opCode = extras.getString("CODOPEPERS");
                }
            } catch (Exception e) {
                // ignore
                Log.d("TAG", e.toString());
            }

            headerLayout = (LinearLayout) findViewById(R.id.opepers_Header);
            menuButton = (Button) findViewById(R.id.opepers_menuButton);
            searchButton = (Button) findViewById(R.id.opepers_btnCerca);
            detectButton = (Button) findViewById(R.id.opepers_btnRileva);
            nextButton = (Button) findViewById(R.id.opepers_btnAvanti);
            codeInput = (EditText) findViewById(R.id.opepers_txtCodice);
            mainLayout = (LinearLayout) findViewById(R.id.opepers_Layout);
            // Default rejection message, replaced further down by pref_messaggio02opepers when
            // that is set.
            errorMessage = getResources().getString(R.string.lbl_codicenonvalido);
            titleView = (TextView) findViewById(R.id.opepers_txtTitle);
            errorView = (TextView) findViewById(R.id.opepers_txtErrors);
            helpView = (TextView) findViewById(R.id.opepers_txtHelp);

            // Keeps the soft keyboard from switching to its full-screen extract mode, as it can in
            // landscape.
            codeInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);


            try {
                // An IDCARD extra, when given and not empty, prefills the code field.
                if (extras.containsKey("IDCARD") && !extras.getString("IDCARD").equals("")) {
                    codeInput.setText(extras.getString("IDCARD"));
                }
            } catch (Exception e) {
            }

            try {
                // The title is the TITOLO extra when given. Otherwise it is lbl_nuovo and
                // title_opepers joined by a space, or title_opepers alone if reading the extra
                // throws.
                if (extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) {
                    titleView.setText(extras.getString("TITOLO"));
                } else {
                    // titolo default
                    titleView.setText(getString(R.string.lbl_nuovo) + " " + getString(R.string.title_opepers));
                }
            } catch (Exception e) {
                // titolo default
                titleView.setText(getResources().getString(R.string.title_opepers));
            }

            // load default settings
            nextButton.setText(getResources().getString(R.string.lbl_avanti));

            // Colours come from preferences with resource defaults: pref_c01 and pref_fc01 for the
            // header, pref_c02 for the body, pref_fc02 for the error and help texts, and pref_c02
            // with pref_bc02 for the three action buttons.
            setLayoutAndTextColors(headerLayout, titleView, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
            setLayoutColor(mainLayout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
            setTextViewColor(errorView, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(helpView, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setButtonAllColors(searchButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            setButtonAllColors(detectButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            setButtonAllColors(nextButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));

            // menu e' a parte
            setButtonColors(menuButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
            // A non-empty pref_tb06 puts text on the menu button instead of an icon.
            if (!prefs.getString("pref_tb06", "").equals("")) {
                menuButton.setText(prefs.getString("pref_tb06", ""));
            } else {
                // icona menu
                try {
                    // The icon is read from the app's private file named by pref_menuicon, which
                    // defaults to 'ic_menu'; try-with-resources closes the stream. The icon is
                    // scaled to the size of the built-in ic_menu drawable and tinted with
                    // pref_cb06. The second setCompoundDrawablesWithIntrinsicBounds call replaces
                    // the drawable set by the first.
                    try (FileInputStream in = openFileInput(prefs.getString("pref_menuicon", "ic_menu"))) {
                        iconBitmap = BitmapFactory.decodeStream(in);
                    }
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true)), prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
                } catch (Exception e) {
                    // ignore
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
                    // If the file cannot be opened or its bitmap cannot be scaled, the built-in
                    // ic_menu is used at its own size, still tinted with pref_cb06.
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(new BitmapDrawable(getResources(), iconBitmap), prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
                }
            }

            // icone bottoni
            try {
                // The scan, next and search buttons each get a built-in icon tinted with
                // pref_bc02. Each button has its own try block, so a failure affects only that
                // button's icon.
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);
                detectButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                detectButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(new BitmapDrawable(getResources(), iconBitmap), prefs.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception e) {
                // ignore
            }

            // icone bottoni
            try {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
                nextButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                nextButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(new BitmapDrawable(getResources(), iconBitmap), prefs.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception e) {
                // ignore
            }

            // icone bottoni
            try {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);
                searchButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                searchButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(new BitmapDrawable(getResources(), iconBitmap), prefs.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception e) {
                // ignore
            }

            // If any step of the slide menu setup throws, the menu button is hidden and the screen
            // works without a menu.
            try {
                // slidemenu
                slideMenu = (SlideMenu) findViewById(R.id.opepers_slideMenu);
                try {
                    // pref_tad03 is a number of seconds, turned into whole milliseconds: '0.3'
                    // gives 300. An empty or non-numeric value, which is the default here, falls
                    // back to Constants.Defaults.defaultValue times 1000.
                    slideMenu.init(this, R.menu.activity_menu, this, (int) (Double.parseDouble(prefs.getString("pref_tad03", "")) * 1000), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                } catch (Exception e) {
                    slideMenu.init(this, R.menu.activity_menu, this, Constants.Defaults.defaultValue * 1000, getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }

                try {
                    // The menu logo comes from the private file named by pref_menulogo; if that
                    // file cannot be opened, the built-in logo_menu drawable is used.
                    try (FileInputStream in = openFileInput(prefs.getString("pref_menulogo", ""))) {
                        Bitmap logoBitmap = BitmapFactory.decodeStream(in);
                        logoDrawable = new BitmapDrawable(getResources(), logoBitmap);
                    }
                } catch (Exception e) {
                    // ignore
                    logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
                }

                buildSlideMenu(slideMenu, getString(R.string.lbl_prefcolor) + prefs.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());

                // The menu button hides the keyboard and toggles the slide menu, passing the same
                // pref_cc03 and pref_cbc03 colours that were used at init.
                menuButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        hideKeyboard();

                        slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                    } // onClick
                }); // menuButton
            } catch (Exception e) {
                // ignore
                menuButton.setVisibility(View.INVISIBLE);
            }


            // update param if present
            SharedPreferences.Editor ed = prefs.edit();

            // PARAM01 is a '|'-separated list in which each position maps to one preference.
            // Position 0 holds the mode bits and 1 the barcode support. Positions 2 to 5 hold the
            // format list, the format, and the minimum and maximum length. Positions 6 and 7 hold
            // the invalid-code message and the input hint, 8 to 11 the scan, search, next and help
            // labels, and 12 and 13 the scanner header texts. Positions 14 to 17 hold the
            // confirmation switch, its text and its two button labels. Positions 18 to 20 hold the
            // outcome title, the new-button switch and that button's text.
            if (extras.containsKey("PARAM01") && !extras.getString("PARAM01").equals("")) {
                parameters = extras.getString("PARAM01").split("\\|", -1);

                // Empty fields take a default, such as '7' for the mode bits or '15' for barcode
                // support. Fields past index 20 are ignored, and a shorter list leaves the
                // remaining preferences as they were. Example: '2|6' stores mode 2 and support 6
                // and leaves the other nineteen untouched.
                for (int i = 0; i < parameters.length; i++) {
                    if (i == 0)
                        ed.putString("pref_tipoopeopepers", ((parameters[i].equals("") || parameters[i] == null) ? "7" : parameters[i]));
                    else if (i == 1)
                        ed.putString("pref_supportoopepers", ((parameters[i].equals("") || parameters[i] == null) ? "15" : parameters[i]));
                    else if (i == 2)
                        ed.putString("pref_tipoformatoopepers", ((parameters[i].equals("") || parameters[i] == null) ? "" : parameters[i]));
                    else if (i == 3)
                        ed.putString("pref_formatoopepers", ((parameters[i].equals("") || parameters[i] == null) ? "" : parameters[i]));
                    else if (i == 4)
                        ed.putString("pref_minlenopepers", ((parameters[i].equals("") || parameters[i] == null) ? "" : parameters[i]));
                    else if (i == 5)
                        ed.putString("pref_maxlenopepers", ((parameters[i].equals("") || parameters[i] == null) ? "" : parameters[i]));
                    else if (i == 6) {
                        ed.putString("pref_messaggio02opepers", ((parameters[i].equals("") || (parameters[i] == null)) ? getString(R.string.lbl_codicenonvalido) : parameters[i]));
                    } else if (i == 7)
                        ed.putString("pref_messaggio01opepers", ((parameters[i].equals("") || parameters[i] == null) ? getString(R.string.lbl_inserirecodice) : parameters[i]));
                    else if (i == 8)
                        ed.putString("pref_lblbarcodeopepers", ((parameters[i].equals("") || parameters[i] == null) ? getString(R.string.lbl_rilevacard) : parameters[i]));
                    else if (i == 9)
                        ed.putString("pref_lblcercaopepers", ((parameters[i].equals("") || parameters[i] == null) ? getString(R.string.lbl_cercacard) : parameters[i]));
                    else if (i == 10)
                        ed.putString("pref_lblavantiopepers", ((parameters[i].equals("") || parameters[i] == null) ? getString(R.string.lbl_avanti) : parameters[i]));
                    else if (i == 11)
                        ed.putString("pref_lblinformazioniopepers", ((parameters[i].equals("") || parameters[i] == null) ? "" : parameters[i]));
                    else if (i == 12)
                        ed.putString("pref_lblbarcoderead1opepers", ((parameters[i].equals("") || parameters[i] == null) ? getString(R.string.lbl_letturacodice) : parameters[i]));
                    else if (i == 13)
                        ed.putString("pref_lblbarcoderead2opepers", ((parameters[i].equals("") || parameters[i] == null) ? getString(R.string.msg_default_status) : parameters[i]));
                    else if (i == 14)
                        ed.putString("pref_lblconfermaopepers", ((parameters[i].equals("") || parameters[i] == null) ? "N" : parameters[i]));
                    else if (i == 15)
                        ed.putString("pref_lblconfermatextopepers", ((parameters[i].equals("") || parameters[i] == null) ? getString(R.string.lbl_confermi) : parameters[i]));
                    else if (i == 16)
                        ed.putString("pref_lblconfermaokopepers", ((parameters[i].equals("") || parameters[i] == null) ? getString(R.string.btn_ok) : parameters[i]));
                    else if (i == 17)
                        ed.putString("pref_lblconfermaannullaopepers", ((parameters[i].equals("") || parameters[i] == null) ? getString(R.string.btn_annulla) : parameters[i]));
                    else if (i == 18)
                        ed.putString("pref_lbltitoloesitoopepers", ((parameters[i].equals("") || parameters[i] == null) ? getString(R.string.title_esitopers) : parameters[i]));
                    else if (i == 19)
                        ed.putString("pref_lblbottonenuovoesitoopepers", ((parameters[i].equals("") || parameters[i] == null) ? "S" : parameters[i]));
                    else if (i == 20) {
                        ed.putString("pref_lbltestobottonenuovoesitoopepers", ((parameters[i].equals("") || (parameters[i] == null)) ? getString(R.string.lbl_nuovo) : parameters[i]));
                    }
                }

            } else {
                // put status default
                ed.putString("pref_tipoopeopepers", "3");
                // Without PARAM01, every preference is reset. The mode is set to '3', typing and
                // scanning without search, which differs from the '7' used for an empty field at
                // position 0.
                ed.putString("pref_supportoopepers", "15");
                ed.putString("pref_tipoformatoopepers", "");
                ed.putString("pref_formatoopepers", "");
                ed.putString("pref_minlenopepers", "");
                ed.putString("pref_maxlenopepers", "");
                ed.putString("pref_messaggio01opepers", getString(R.string.lbl_inserirecodice));
                ed.putString("pref_messaggio02opepers", getString(R.string.lbl_codicenonvalido));
                ed.putString("pref_lblbarcodeopepers", getString(R.string.lbl_rilevacard));
                ed.putString("pref_lblcercaopepers", getString(R.string.lbl_cercacard));
                ed.putString("pref_lblavantiopepers", getString(R.string.lbl_avanti));
                ed.putString("pref_lblinformazioniopepers", "");
                ed.putString("pref_lblbarcoderead1opepers", getString(R.string.lbl_letturacodice));
                ed.putString("pref_lblbarcoderead2opepers", getString(R.string.msg_default_status));
                ed.putString("pref_lblconfermaopepers", "N");
                ed.putString("pref_lblconfermatextopepers", getString(R.string.lbl_confermi));
                ed.putString("pref_lblconfermaokopepers", getString(R.string.btn_ok));
                ed.putString("pref_lblconfermaannullaopepers", getString(R.string.btn_annulla));
                ed.putString("pref_lbltitoloesitoopepers", getString(R.string.title_esitopers));
                ed.putString("pref_lblbottonenuovoesitoopepers", "S");
                ed.putString("pref_lbltestobottonenuovoesitoopepers", getString(R.string.lbl_nuovo));
            }

            // The new values reach prefs only once committed, and everything below reads its
            // settings back from prefs rather than from PARAM01.
            ed.commit();

            // network check
            updateNetworkState();
            // Labels, input rules and button handlers are set only when online. Offline, the
            // buttons keep their defaults without handlers, and onResume shows the offline dialog.
            if (online) {

                try {
                    detectButton.setText(prefs.getString("pref_lblbarcodeopepers", getString(R.string.lbl_rilevacard)));
                } catch (Exception e) {
                }

                try {
                    searchButton.setText(prefs.getString("pref_lblcercaopepers", getString(R.string.lbl_rilevacard)));
                } catch (Exception e) {
                }

                try {
                    nextButton.setText(prefs.getString("pref_lblavantiopepers", getString(R.string.lbl_avanti)));
                } catch (Exception e) {
                }

                try {
                    helpView.setText(prefs.getString("pref_lblinformazioniopepers", ""));
                } catch (Exception e) {
                    helpView.setText("");
                }

                // pref_supportoopepers is a sum of barcode types: 1 QR_CODE, 2 CODE_128, 4 CODE_39
                // and 8 EAN_13, with 0 meaning ALL_FORMATS. A value of 15, or any value not
                // listed, selects all four. Example: '6' = 2 + 4 gives 'CODE_128,CODE_39'.
                if (!prefs.getString("pref_supportoopepers", "").equals("")) {
                    try {
                        String support = prefs.getString("pref_supportoopepers", "");

                        if (support.equals("0")) { //All
                            scanFormats = "ALL_FORMATS";
                        } else if (support.equals("1")) {
                            scanFormats = "QR_CODE";
                        } else if (support.equals("2")) {
                            scanFormats = "CODE_128";
                        } else if (support.equals("3")) {
                            scanFormats = "QR_CODE,CODE_128";
                        } else if (support.equals("4")) {
                            scanFormats = "CODE_39";
                        } else if (support.equals("5")) {
                            scanFormats = "QR_CODE,CODE_39";
                        } else if (support.equals("6")) {
                            scanFormats = "CODE_128,CODE_39";
                        } else if (support.equals("7")) {
                            scanFormats = "QR_CODE,CODE_128,CODE_39";
                        } else if (support.equals("8")) {
                            scanFormats = "EAN_13";
                        } else if (support.equals("9")) {
                            scanFormats = "QR_CODE,EAN_13";
                        } else if (support.equals("10")) {
                            scanFormats = "CODE_128,EAN_13";
                        } else if (support.equals("11")) {
                            scanFormats = "QR_CODE,CODE_128,EAN_13";
                        } else if (support.equals("12")) {
                            scanFormats = "CODE_39,EAN_13";
                        } else if (support.equals("13")) {
                            scanFormats = "QR_CODE,CODE_39,EAN_13";
                        } else if (support.equals("14")) {
                            scanFormats = "CODE_128,CODE_39,EAN_13";
                        } else { // "15" e valori non previsti
                            scanFormats = "QR_CODE,CODE_128,CODE_39,EAN_13";
                        }
                    } catch (Exception e) {
                        scanFormats = "QR_CODE,CODE_128,CODE_39,EAN_13";
                    }
                }


                // A non-empty pref_messaggio01opepers becomes the input hint, and a non-empty
                // pref_messaggio02opepers becomes the rejection message.
                if (!prefs.getString("pref_messaggio01opepers", "").equals("")) {
                    codeInput.setHint(prefs.getString("pref_messaggio01opepers", ""));
                }

                if (!prefs.getString("pref_messaggio02opepers", "").equals("")) {
                    errorMessage = prefs.getString("pref_messaggio02opepers", "");
                }


                // Mode bits: 1 allows typing, 2 scanning, 4 search. Example: '3' enables typing
                // and scanning and hides the search button; '6' disables the text field but keeps
                // scan and search.
                if (!prefs.getString("pref_tipoopeopepers", "").equals("")) {
                    try {
                        Integer tipo = Integer.parseInt(prefs.getString("pref_tipoopeopepers", ""));
                        inputEnabled = ((tipo & 1) == 1) ? true : false;
                        barcodeEnabled = ((tipo & 2) == 2) ? true : false;
                        searchEnabled = ((tipo & 4) == 4) ? true : false;
                    } catch (Exception e) {
                        inputEnabled = true;
                        barcodeEnabled = true;
                        searchEnabled = true;
                    }
                }

                // A disabled field can still be prefilled from IDCARD, but the next button sends
                // only when typing is allowed.
                if (!inputEnabled) {
                    codeInput.setEnabled(false);
                    codeInput.setClickable(false);
                }

                // scan se previsto e support device
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && barcodeEnabled) {
                    detectButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {

                            String[] cameraPermission = {Manifest.permission.CAMERA};

                            // Without camera permission, EasyPermissions asks for it under request
                            // code 1; once granted, onRequestPermissionsResult opens the scanner
                            // instead of this handler.
                            if (!EasyPermissions.hasPermissions(OpePersActivity.this.getBaseContext(), cameraPermission)) {
                                EasyPermissions
                                        .requestPermissions(new PermissionRequest.Builder(OpePersActivity.this, 1, cameraPermission)
                                                .setRationale("\"" + getString(R.string.lbl_app_name) + "\" " + getString(R.string.permission_camera))
                                                .setNegativeButtonText(getString(R.string.btn_annulla))
                                                .setPositiveButtonText(getString(R.string.btn_ok))
                                                .build());
                            } else {

                                hideKeyboard();

                                // Lancio dell'activity di scansione
                                Intent intent = new Intent(OpePersActivity.this, BarcodeScanActivity.class);

                                // The scanner header and extra texts are sent only when they are
                                // not empty.
                                if ((prefs.getString("pref_lblbarcoderead1opepers", "") != null) && !prefs.getString("pref_lblbarcoderead1opepers", "").equals("")) {
                                    intent.putExtra("INFOTESTATA", prefs.getString("pref_lblbarcoderead1opepers", ""));
                                }

                                if ((prefs.getString("pref_lblbarcoderead2opepers", "") != null) && !prefs.getString("pref_lblbarcoderead2opepers", "").equals("")) {
                                    intent.putExtra("INFOAGG", prefs.getString("pref_lblbarcoderead2opepers", ""));
                                }

                                // valorizzo i formati di scan in base al pref
                                if (!scanFormats.equals("")) {
                                    intent.putExtra("SCAN_FORMATS", scanFormats);
                                }

                                // auto start frontale su tablet
                                try {
                                    // Camera choice: a pref_cameramode of 'F' or 'R' wins;
                                    // otherwise tablets default to the front camera and phones to
                                    // the rear. The extra key is FRONT_CAMERA or REAR_CAMERA, and
                                    // its value is the stored pref_cameramode when that exists,
                                    // otherwise the derived letter.
                                    String camMode = "";
                                    if (prefs.getString("pref_cameramode", "") != null && (prefs.getString("pref_cameramode", "").equals("F") || prefs.getString("pref_cameramode", "").equals("R"))) {
                                        camMode = prefs.getString("pref_cameramode", "");
                                    }
                                    if (camMode.equals(""))
                                        camMode = (isTablet()) ? "F" : "R";
                                    intent.putExtra((camMode.equals("F")) ? "FRONT_CAMERA" : ((camMode.equals("R")) ? "REAR_CAMERA" : "FRONT_CAMERA"), prefs.getString("pref_cameramode", camMode));
                                } catch (Exception e) {
                                    // ignore
                                }


                                // dimensioni area di scan
                                try {
                                    // The scan area is the full screen width and a quarter of the
                                    // height, for example 1080 by 480 on a 1080x1920 display.
                                    DisplayMetrics dm = new DisplayMetrics();
                                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                                    intent.putExtra("SCAN_WIDTH", dm.widthPixels);
                                    intent.putExtra("SCAN_HEIGHT", dm.heightPixels / 4);
                                } catch (Exception e) {
                                    // ignore
                                }

                                // The button colour is sent as six hex digits without alpha: a
                                // colour of 0xFF336699 gives '336699'.
                                intent.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));

                                // Launch the activity
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                // setPackage limits the scanner intent to this app's own package.
                                intent.setPackage(OpePersActivity.this.getPackageName());
                                prefs.edit();
                                // pref_noreload is set to 'S' before the scanner opens; this class
                                // never reads it back.
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putString("pref_noreload", "S");
                                ed.commit();


                                // Request code 0 routes the scan result to onActivityResult.
                                startActivityForResult(intent, 0);
                            }
                        }
                    });

                    try {
                        // The scanner opens as soon as the screen is created only when exactly one
                        // mode bit is set and that bit is scanning, which means mode '2'. Modes
                        // '1' and '4' never reach this point because scanning is off for them.
                        if (java.lang.Integer.bitCount(Integer.parseInt(prefs.getString("pref_tipoopeopepers", ""))) == 1)
                            detectButton.callOnClick();
                    } catch (Exception e) {
                        // An unparsable type enables all three modes, as above, so the scanner
                        // does not open by itself.
                    }

                } else {
                    detectButton.setVisibility(View.INVISIBLE);
                }

                if (searchEnabled) {
                    // Search opens ClienteListActivity with TIPOMAIN 'P', the current title and
                    // the same pass-through extras used for the outcome screen, then finishes this
                    // screen.
                    searchButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {


                            hideKeyboard();

                            Bundle bundle = new Bundle();
                            Intent clienteListIntent = new Intent(OpePersActivity.this, ClienteListActivity.class);

                            bundle.putString("TIPOMAIN", "P");
                            bundle.putString("TITOLO", getString(R.string.title_clientelist));
                            bundle.putString("TITOLOOPEPERS", titleView.getText().toString());
                            bundle.putString("PARAM01", extras.getString("PARAM01"));
                            bundle.putString("PARAM02", extras.getString("PARAM02"));
                            bundle.putString("PARAM03", extras.getString("PARAM03"));
                            bundle.putString("PARAM04", extras.getString("PARAM04"));
                            bundle.putString("PARAM05", extras.getString("PARAM05"));
                            bundle.putString("PARAM06", extras.getString("PARAM06"));
                            bundle.putString("CODOPEPERS", extras.getString("CODOPEPERS"));

                            clienteListIntent.putExtras(bundle);
                            startActivity(clienteListIntent);
                            OpePersActivity.this.finish();
                        }
                    });
                } else {
                    searchButton.setVisibility(View.INVISIBLE);
                }

                nextButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        // An empty or all-blank field is ignored without any message.
                        String card = codeInput.getText().toString().trim();
                        if (card.equals(""))
                            return;

                        // Typed codes are checked by AppUtils.isValidCode against the same format,
                        // minimum and maximum preferences that the scan path uses. A rejection
                        // only changes the error text and sends nothing.
                        if (!AppUtils.isValidCode(card, prefs.getString("pref_tipoformatoopepers", ""), prefs.getString("pref_minlenopepers", ""), prefs.getString("pref_maxlenopepers", ""))) {
                            errorView.setText((!prefs.getString("pref_messaggio02opepers", "").equals("") && prefs.getString("pref_messaggio02opepers", "") != null) ? prefs.getString("pref_messaggio02opepers", "") : getResources().getString(R.string.lbl_codicenonvalido));
                            return;
                        }

                        hideKeyboard();
                        // A confirmation dialog is shown only when pref_lblconfermaopepers is 'S';
                        // its text and button labels come from preferences, with resource
                        // defaults.
                        String confirm = "N";
                        try {
                            confirm = prefs.getString("pref_lblconfermaopepers", "N");
                        } catch (Exception e) {
                        }

                        if (confirm == null) confirm = "N";
                        if (confirm.equals("S")) {
                            final AlertDialog dgConferma = new AlertDialog.Builder(OpePersActivity.this).create();
                            dgConferma.setMessage(prefs.getString("pref_lblconfermatextopepers", getString(R.string.lbl_confermi)));
                            dgConferma.setButton(AlertDialog.BUTTON_POSITIVE, prefs.getString("pref_lblconfermaokopepers", getString(R.string.btn_ok)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // On OK, the code is read again from the field and trimmed, so
                                    // it is the text present at that moment.
                                    if (inputEnabled) {
                                        errorMessage = "";
                                        sendCode(codeInput.getText().toString().trim());
                                    }
                                }
                            });
                            dgConferma.setButton(AlertDialog.BUTTON_NEGATIVE, prefs.getString("pref_lblconfermaannullaopepers", getString(R.string.btn_annulla)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dgConferma.dismiss();
                                }
                            });
                            dgConferma.show();
                        } else {
                            // Clearing errorMessage marks the code as accepted before it is sent.
                            if (inputEnabled) {
                                errorMessage = "";
                                sendCode(card);
                            }
                        }
                    }
                });
            }
        }

    } // onCreate

    /**
     * Request permissione fotocamera
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the camera request made by the scan button. When permission is
        // granted, the scanner opens with the same extras as from that button, except that the
        // header and extra texts are always sent, falling back to lbl_letturacodice and
        // msg_default_status. A refusal does nothing here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hideKeyboard();

                    // Lancio dell'activity di scansione
                    Intent intent = new Intent(OpePersActivity.this, BarcodeScanActivity.class);
                    // valorizzo i formati di scan in base al pref
                    if (!scanFormats.equals("")) {
                        intent.putExtra("SCAN_FORMATS", scanFormats);
                    }
                    // auto start frontale su tablet
                    try {
                        String camMode = "";
                        if (prefs.getString("pref_cameramode", "") != null && (prefs.getString("pref_cameramode", "").equals("F") || prefs.getString("pref_cameramode", "").equals("R"))) {
                            camMode = prefs.getString("pref_cameramode", "");
                        }
                        if (camMode.equals(""))
                            camMode = (isTablet()) ? "F" : "R";
                        intent.putExtra((camMode.equals("F")) ? "FRONT_CAMERA" : ((camMode.equals("R")) ? "REAR_CAMERA" : "FRONT_CAMERA"), prefs.getString("pref_cameramode", camMode));
                    } catch (Exception e) {
                        // ignore
                    }

                    // dimensioni area di scan
                    try {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        intent.putExtra("SCAN_WIDTH", dm.widthPixels);
                        intent.putExtra("SCAN_HEIGHT", dm.heightPixels / 4);
                    } catch (Exception e) {
                        // ignore
                    }

                    try {
                        intent.putExtra("INFOTESTATA", prefs.getString("pref_lblbarcoderead1opepers", getString(R.string.lbl_letturacodice)));
                    } catch (Exception e) {
                        // ignore
                    }

                    try {
                        intent.putExtra("INFOAGG", prefs.getString("pref_lblbarcoderead2opepers", getString(R.string.msg_default_status)));
                    } catch (Exception e) {
                        // ignore
                    }

                    intent.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));

                    // Launch the activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    intent.setPackage(OpePersActivity.this.getPackageName());
                    prefs.edit();
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("pref_noreload", "S");
                    ed.commit();


                    startActivityForResult(intent, 0);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Also passes the result to EasyPermissions for this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // network check
        updateNetworkState();
        // On every resume, including the return from the scanner or the permission dialog, a lost
        // connection shows the offline dialog that leads to LoginActivity. Unlike onCreate, this
        // check does not look at the credentials again.
        if (!online) {
            AlertDialog dgResult = new AlertDialog.Builder(this).create();
            dgResult.setMessage(getString(R.string.msg_alert_offline_ko));
            dgResult.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Bundle bundle = new Bundle();
                    Intent loginIntent = new Intent(OpePersActivity.this, LoginActivity.class);
                    bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    loginIntent.putExtras(bundle);
                    OpePersActivity.this.startActivity(loginIntent);
                    OpePersActivity.this.finish();
                }
            });
            dgResult.show();
        }
    }

    /**
     * Screen touched
     *
     * @param event motion event
     * @return value
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view handles close the keyboard and are consumed.
        hideKeyboard();
        return true;
    } // onTouchEvent
} // OpePersActivity
