/*
 * Coupon entry screen: it takes a code either typed into a text field or returned by a barcode
 * scanner activity, checks it against format and length rules kept in shared preferences, and on
 * success opens CouponListActivity with the code and the caller's PARAM01–PARAM04 extras, then
 * finishes. onCreate goes on only when online and with stored credentials, otherwise it sends the
 * user to LoginActivity; it then themes the views from preferences, writes the coupon settings
 * decoded from the PARAM01 extra into preferences and reads them back to set the scan formats,
 * messages and which of manual entry, scanning and customer search are offered. A scan is started
 * with request code 0, either straight from the detect button or after the camera permission
 * request (code 1) is granted, and its result comes back through onActivityResult. Both entry
 * paths share the errorMessage, valid and params fields, and an empty errorMessage is what lets a
 * code through.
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

import java.io.FileInputStream;

import it.nbf.evoapplibrary.Constants;
import it.nbf.evoslidemenu.SlideMenu;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class CouponMainActivity extends MenuActivity {
    private LinearLayout headerLayout;
    private Button menuButton;
    private Button searchButton;
    private Button nextButton;
    private Button detectButton;
    /**
     * Menu logo, loaded in onCreate from a private file or from the bundled logo_menu; its bitmap
     * is handed to buildSlideMenu.
     */
    private BitmapDrawable logoDrawable;
    /**
     * Scratch bitmap reused while setting each button's icon in onCreate, so afterwards it holds
     * whichever icon was decoded last.
     */
    private Bitmap iconBitmap;
    private EditText cardNumberEdit;
    private LinearLayout contentLayout;

    private SharedPreferences preferences;

    private SlideMenu slideMenu;

    /**
     * Fields of the PARAM01 extra split on '|'; positions 0 to 7 are mapped to coupon preferences
     * in onCreate.
     */
    private String[] paramValues;

    /**
     * Which of manual entry, scan and customer search are allowed; all three stay true unless
     * pref_tipoopecoupon is decoded in onCreate.
     */
    private Boolean inputEnabled = true;
    private Boolean scanEnabled = true;
    private Boolean searchEnabled = true;
    /**
     * Message shown for a rejected code. The checks in both entry paths set it to empty to accept
     * a code, and the paths test it, not valid, before moving on.
     */
    private String errorMessage;

    /**
     * Outcome of the last rule tried by either entry path; reset to true at the start of each
     * rule.
     */
    private Boolean valid = false;

    /**
     * Starts as an empty Bundle and is replaced in onCreate by the launching intent's extras,
     * which later calls read for TITOLO and PARAM01–PARAM04.
     */
    private Bundle params = new Bundle();
    /**
     * Comma-separated barcode format names for the scanner; when it stays empty the SCAN_FORMATS
     * extra is left out.
     */
    private String scanFormats = "";

    private TextView titleText;
    private TextView errorsText;
    private TextView helpText;

    /**
     * Whether isCouponCode accepted the code being sent on; it becomes the BCOUPON extra.
     */
    private Boolean couponFlag = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 0 is the one the scanner is started with, from the detect button and from
        // the permission callback alike.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String results = intent.getStringExtra("SCAN_RESULT");

                // An empty scan result skips validation and goes to the invalid-code message in
                // the else branch below.
                if (!results.equals("")) {
                    valid = true;
                    if (!preferences.getString("pref_tipoformatocoupon", "").equals("") &&
                            !preferences.getString("pref_minlencoupon", "").equals("") &&
                            !preferences.getString("pref_maxlencoupon", "").equals("")) {
                        try {
                            // The three settings are parallel lists split on '*', with the -1
                            // limit keeping empty entries; entry i of each list forms one rule, so
                            // every list needs at least as many entries as the format list or the
                            // index throws and the catch below rejects the code.
                            String[] formatArray = preferences.getString("pref_tipoformatocoupon", "").split("\\*", -1);
                            String[] minLenArray = preferences.getString("pref_minlencoupon", "").split("\\*", -1);
                            String[] maxLenArray = preferences.getString("pref_maxlencoupon", "").split("\\*", -1);
                            // Rules are tried in order and the first one the code fully passes
                            // clears errorMessage; since the checks run only while errorMessage is
                            // non-empty, later rules are then skipped with valid left true.
                            // Example: formats PERS*NONE, min 5*8, max 5*8 and an 8-character
                            // code: rule 0 fails its maximum of 5, rule 1 passes 8 ≥ 8 and 8 ≤ 8
                            // and clears errorMessage.
                            for (int i = 0; i < formatArray.length; i++) {
                                valid = true;
                                if (!errorMessage.equals("")) {
                                    if (valid) {
                                        // CARD_NBF1 uses isValidCardCode, while COUPON_NBF1 and
                                        // GIOCATA_NBF1 both use isCouponCode; PERS, NONE and any
                                        // other name add no format check, leaving only the length
                                        // limits.
                                        if (formatArray[i].equals("CARD_NBF1")) {
                                            if (!isValidCardCode(results)) {
                                                valid = false;
                                            }
                                        } else if (formatArray[i].equals("COUPON_NBF1")) {
                                            if (!isCouponCode(results)) {
                                                valid = false;
                                            }
                                        } else if (formatArray[i].equals("GIOCATA_NBF1")) {
                                            if (!isCouponCode(results)) {
                                                valid= false;
                                            }
                                        } else if (formatArray[i].equals("PERS")) {
                                            // nulla
                                        } else if (formatArray[i].equals("NONE")) {
                                            // nulla
                                        }
                                    }
                                    if (valid) {
                                        if (!minLenArray[i].equals("")) {
                                            try {
                                                // A minimum that does not parse rejects the code: a
                                                // min entry of "abc" makes parseInt throw and the
                                                // catch sets valid to false.
                                                if (results.length() < Integer.parseInt(minLenArray[i])) {
                                                    valid = false;
                                                }
                                            } catch (Exception e) {
                                                valid = false;
                                            }
                                        }
                                    }
                                    if (valid) {
                                        if (!maxLenArray[i].equals("")) {
                                            try {
                                                // A maximum that does not parse is ignored, because
                                                // the empty catch leaves valid as it was and the
                                                // rule simply has no upper limit.
                                                if (results.length() > Integer.parseInt(maxLenArray[i])) {
                                                    valid = false;
                                                }
                                            } catch (Exception e) { }
                                        }
                                    }
                                    if (valid) {
                                        errorMessage = "";
                                    }
                                }
                            }
                        } catch (Exception e) {
                            valid = false;
                        }
                    }
                    // When any of the three settings is empty the whole block is skipped and valid
                    // stays true, so every non-empty scan is accepted.
                    if (valid) {
                        errorMessage = "";
                    }
                    if (errorMessage.equals("")) {
                        Bundle params = new Bundle();
                        Intent cardListIntent = new Intent(CouponMainActivity.this, CouponListActivity.class);
                        // The new local Bundle hides the params field, which is why the launching
                        // extras are reached through this.params.
                        params.putString("IDCARD", results.toString());
                        try {
                            // TITOLO falls back to the coupon title when the launching extras lack
                            // it, hold an empty one, or are null, in which case the
                            // NullPointerException from containsKey is caught.
                            if (this.params.containsKey("TITOLO") && !this.params.getString("TITOLO").equals("")) {
                                params.putString("TITOLO", this.params.getString("TITOLO"));
                            } else {
                                params.putString("TITOLO", getString(R.string.title_coupon));
                            }
                        } catch (Exception e) {
                            params.putString("TITOLO", getString(R.string.title_coupon));
                        }
                        // PARAM01–PARAM04 go on unchanged from the launching intent, so the list
                        // screen receives the same settings this screen was started with.
                        params.putString("PARAM01", this.params.getString("PARAM01"));
                        params.putString("PARAM02", this.params.getString("PARAM02"));
                        params.putString("PARAM03", this.params.getString("PARAM03"));
                        params.putString("PARAM04", this.params.getString("PARAM04"));
                        params.putString("BCLILIST", "N");

                        try {
                            // BCOUPON is "S" when isCouponCode accepts the code, and "N"
                            // otherwise or when the check throws.
                            couponFlag = isCouponCode(results.toString());
                        } catch (Exception e) {
                            couponFlag = false;
                        }

                        params.putString("BCOUPON", couponFlag ? "S" : "N");
                        cardListIntent.putExtras(params);
                        // finish follows startActivity, so this screen is not left in the back
                        // stack behind the coupon list.
                        startActivity(cardListIntent);
                        finish();
                    } else {
                        // Here errorMessage still holds pref_messaggio02coupon or the default
                        // invalid-code text, because no rule cleared it.
                        errorsText.setVisibility(View.VISIBLE);
                        errorsText.setText(errorMessage);
                    }
                } else {
                    errorsText.setVisibility(View.VISIBLE);
                    // An empty scan result shows the configured invalid-code message, or the
                    // default resource text when none is stored.
                    if (!preferences.getString("pref_messaggio02coupon", "").equals("") && preferences.getString("pref_messaggio02coupon", "") != null) {
                        errorsText.setText(preferences.getString("pref_messaggio02coupon", ""));
                    } else {
                        errorsText.setText(getResources().getString(R.string.lbl_codicenonvalido));
                    }
                }
            }
        } else {
            errorsText.setVisibility(View.VISIBLE);
            if (!preferences.getString("pref_messaggio02coupon", "").equals("") && preferences.getString("pref_messaggio02coupon", "") != null) {
                errorsText.setText(preferences.getString("pref_messaggio02coupon", ""));
            } else {
                errorsText.setText(getResources().getString(R.string.lbl_codicenonvalido));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling is left to the inherited handleBackPress.
        handleBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_layout);

        updateNetworkState();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Setup goes on only when online and with both a login and a password stored, where
        // pref_pwd is read only if pref_password is absent. Otherwise a dialog sends the user to
        // LoginActivity with the offline message in ERRDESCR and finishes, and none of the views
        // below are wired.
        if (!online || preferences.getString("pref_login", "").equals("") || (preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals(""))) {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setMessage(getString(R.string.msg_alert_offline_ko));
            alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Bundle params = new Bundle();
                    Intent loginIntent = new Intent(CouponMainActivity.this, LoginActivity.class);
                    params.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    loginIntent.putExtras(params);
                    startActivity(loginIntent);
                    finish();
                }
            });
            alert.show();
        } else {
            // From here on params holds the launching intent's extras instead of the empty Bundle
            // set at construction.
            params = getIntent().getExtras();

            headerLayout = (LinearLayout) findViewById(R.id.coupon_Header);
            menuButton =(Button) findViewById(R.id.coupon_menuButton);
            searchButton =(Button) findViewById(R.id.coupon_btnCerca);
            detectButton =(Button) findViewById(R.id.coupon_btnRileva);
            nextButton =(Button) findViewById(R.id.coupon_btnAvanti);
            cardNumberEdit =(EditText) findViewById(R.id.coupon_txtNCard);
            contentLayout =(LinearLayout) findViewById(R.id.coupon_Layout);

            // Default rejection text; it is replaced below by pref_messaggio02coupon when that is
            // set.
            errorMessage = getResources().getString(R.string.lbl_codicenonvalido);

            titleText = (TextView) findViewById(R.id.coupon_txtTitle);
            errorsText = (TextView) findViewById(R.id.coupon_txtErrors);
            helpText = (TextView) findViewById(R.id.coupon_txtHelp);

            // IME_FLAG_NO_EXTRACT_UI keeps editing in the field itself rather than in the
            // full-screen extract editor the keyboard can use in landscape.
            cardNumberEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            try {
                // If the extras are null, containsKey throws and the catch below sets the default
                // coupon title.
                if (params.containsKey("TITOLO") && !params.getString("TITOLO").equals("")) {
                    titleText.setText(params.getString("TITOLO"));
                } else {
                    titleText.setText(getString(R.string.title_coupon));
                }
            } catch (Exception e) {
                titleText.setText(getResources().getString(R.string.title_coupon));
            }

            // Colours come from preferences with resource defaults: the header and title use
            // c01/fc01, the content area and button backgrounds c02, both text views fc02, button
            // accents bc02, and the menu button c01 with cb06.
            setLayoutAndTextColors(headerLayout, titleText, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
                    preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
            setLayoutColor(contentLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
            setTextViewColor(errorsText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(helpText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setButtonAllColors(searchButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)),
                    preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            setButtonAllColors(detectButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)),
                    preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            setButtonAllColors(nextButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)),
                    preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            setButtonColors(menuButton, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
                    preferences.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
            // A non-empty pref_tb06 puts that text on the menu button in place of an icon.
            if (!preferences.getString("pref_tb06", "").equals("")) {
                menuButton.setText(preferences.getString("pref_tb06", ""));
            } else {
                try {
                    // The icon is read from the app's private files under the name in
                    // pref_menuicon, defaulting to ic_menu, then scaled to the bundled ic_menu's
                    // width and height and set tinted with pref_cb06, which at once replaces the
                    // untinted drawable set first.
                    try (FileInputStream in = openFileInput(preferences.getString("pref_menuicon", "ic_menu"))) {
                        iconBitmap = BitmapFactory.decodeStream(in);
                    }
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                    BitmapDrawable currDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap,
                            BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(),
                            BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(currDrawable, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))),
                            null, null, null);
                } catch (Exception e) {
                    // Any failure while opening, decoding or scaling the file falls back to the
                    // bundled ic_menu, tinted the same way.
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap),
                            null, null, null);
                    BitmapDrawable currDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(currDrawable, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))),
                            null, null, null);
                }
            }
            try {
                // Each of the three action buttons gets its bundled icon tinted with pref_bc02; a
                // failure leaves that button as it was and setup goes on.
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rileva);
                detectButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap),
                        null, null, null);
                BitmapDrawable currDrawable = new BitmapDrawable(getResources(), iconBitmap);
                detectButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(currDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))),
                        null, null, null);
            } catch (Exception e) { }
            try {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
                nextButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap),
                        null, null, null);
                BitmapDrawable currDrawable = new BitmapDrawable(getResources(), iconBitmap);
                nextButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(currDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))),
                        null, null, null);
            } catch (Exception e) { }
            try {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search);
                searchButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap),
                        null, null, null);
                BitmapDrawable currDrawable = new BitmapDrawable(getResources(), iconBitmap);
                searchButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(currDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))),
                        null, null, null);
            } catch (Exception e) { }
            try {
                slideMenu = (SlideMenu) findViewById(R.id.coupon_slideMenu);

                try {
                    // pref_tad03 is multiplied by 1000 and truncated to int, so "0.25" gives 250;
                    // an empty or non-numeric value makes parseDouble throw and the catch passes
                    // Constants.Defaults.defaultValue * 1000 instead. Both colours get the
                    // lbl_prefcolor string in front.
                    slideMenu.init(this, R.menu.activity_menu, this,
                            (int) (Double.parseDouble(preferences.getString("pref_tad03", "")) * 1000), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                            getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                } catch (Exception e) {
                    slideMenu.init(this, R.menu.activity_menu, this,
                            Constants.Defaults.defaultValue * 1000, getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                            getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }

                try {
                    // The menu logo comes from the private file named by pref_menulogo; if opening
                    // or reading it throws, the bundled logo_menu is used.
                    try (FileInputStream in = openFileInput(preferences.getString("pref_menulogo", ""))) {
                        Bitmap logoBitmap = BitmapFactory.decodeStream(in);
                        logoDrawable = new BitmapDrawable(getResources(), logoBitmap);
                    }
                } catch (Exception e) {
                    logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
                }
                buildSlideMenu(slideMenu, getString(R.string.lbl_prefcolor) + preferences.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden before the menu toggles, and the toggle reads the
                        // current cc03 and cbc03 colours on every press.
                        hideKeyboard();
                        slideMenu.toggle(getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03",
                                getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03",
                                getResources().getString(R.string.lbl_cbc03)));
                    }
                });
            } catch (Exception e) {
                // Any failure while building the slide menu hides the menu button, so the menu
                // cannot be toggled from this screen.
                menuButton.setVisibility(View.INVISIBLE);
            }

            SharedPreferences.Editor prefEditor = preferences.edit();

            // PARAM01 carries the coupon settings as positional values separated by '|'
            if (params.containsKey("PARAM01") && !params.getString("PARAM01").equals("")) {
                // The -1 limit keeps empty fields, so "3||CARD_NBF1" gives three values:
                // pref_tipoopecoupon 3, pref_supportocoupon falls back to 15 and
                // pref_tipoformatocoupon is CARD_NBF1. An empty field takes the default on its
                // line, values past index 7 are ignored, and positions that are not present are
                // not written, keeping whatever was stored before.
                paramValues = params.getString("PARAM01").split("\\|", -1);
                for (int i = 0; i < paramValues.length; i++) {
                    if (i == 0) {
                        prefEditor.putString("pref_tipoopecoupon", (paramValues[i].equals("") || (paramValues[i] == null)) ? "7" : paramValues[i]);
                    } else if (i == 1) {
                        prefEditor.putString("pref_supportocoupon", (paramValues[i].equals("") || (paramValues[i] == null)) ? "15" : paramValues[i]);
                    } else if (i == 2) {
                        prefEditor.putString("pref_tipoformatocoupon", (paramValues[i].equals("") || (paramValues[i] == null)) ? "COUPON_NBF1" : paramValues[i]);
                    } else if (i == 3) {
                        prefEditor.putString("pref_formatocoupon", (paramValues[i].equals("") || (paramValues[i] == null)) ? "" : paramValues[i]);
                    } else if (i == 4) {
                        prefEditor.putString("pref_minlencoupon", (paramValues[i].equals("") || (paramValues[i] == null)) ? "20" : paramValues[i]);
                    } else if (i == 5) {
                        prefEditor.putString("pref_maxlencoupon", (paramValues[i].equals("") || (paramValues[i] == null)) ? "20" : paramValues[i]);
                    } else if (i == 6) {
                        prefEditor.putString("pref_messaggio01coupon", (paramValues[i].equals("") || (paramValues[i] == null)) ? getString(R.string.lbl_cardcoupon) : paramValues[i]);
                    } else if (i == 7) {
                        prefEditor.putString("pref_messaggio02coupon", (paramValues[i].equals("") || (paramValues[i] == null)) ? getString(R.string.lbl_codicenonvalido) : paramValues[i]);
                    }
                }
            } else {
                // Without PARAM01 only manual entry and scan are enabled (3 is bits 1 and 2), no
                // scan formats are set, and the empty format and length settings make both entry
                // paths skip validation.
                prefEditor.putString("pref_tipoopecoupon", "3");
                prefEditor.putString("pref_supportocoupon", "");
                prefEditor.putString("pref_tipoformatocoupon", "");
                prefEditor.putString("pref_formatocoupon", "");
                prefEditor.putString("pref_minlencoupon", "");
                prefEditor.putString("pref_maxlencoupon", "");
                prefEditor.putString("pref_messaggio01coupon", getString(R.string.lbl_cardcoupon));
                prefEditor.putString("pref_messaggio02coupon", getString(R.string.lbl_codicenonvalido));
            }
            // Committed before the reads below, which take these settings back from preferences rather
            // than from PARAM01.
            prefEditor.commit();

            // the support value is a bit mask of the accepted barcode formats
            if (!preferences.getString("pref_supportocoupon", "").equals("")) {
                try {
                    // Bit 1 is QR_CODE, 2 CODE_128, 4 CODE_39 and 8 EAN_13, so "13" = 8 + 4 + 1
                    // gives QR_CODE,CODE_39,EAN_13. The value 15, and any value not listed
                    // including "0", falls to all four formats. With the setting empty,
                    // scanFormats stays "" and the scanner gets no SCAN_FORMATS extra.
                    String currSupport = preferences.getString("pref_supportocoupon", "");
                    if (currSupport.equals("1")) {
                        scanFormats = "QR_CODE";
                    } else if (currSupport.equals("2")) {
                        scanFormats = "CODE_128";
                    } else if (currSupport.equals("3")) {
                        scanFormats = "QR_CODE,CODE_128";
                    } else if (currSupport.equals("4")) {
                        scanFormats = "CODE_39";
                    } else if (currSupport.equals("5")) {
                        scanFormats = "QR_CODE,CODE_39";
                    } else if (currSupport.equals("6")) {
                        scanFormats = "CODE_128,CODE_39";
                    } else if (currSupport.equals("7")) {
                        scanFormats = "QR_CODE,CODE_128,CODE_39";
                    } else if (currSupport.equals("8")) {
                        scanFormats = "EAN_13";
                    } else if (currSupport.equals("9")) {
                        scanFormats = "QR_CODE,EAN_13";
                    } else if (currSupport.equals("10")) {
                        scanFormats = "CODE_128,EAN_13";
                    } else if (currSupport.equals("11")) {
                        scanFormats = "QR_CODE,CODE_128,EAN_13";
                    } else if (currSupport.equals("12")) {
                        scanFormats = "CODE_39,EAN_13";
                    } else if (currSupport.equals("13")) {
                        scanFormats = "QR_CODE,CODE_39,EAN_13";
                    } else if (currSupport.equals("14")) {
                        scanFormats = "CODE_128,CODE_39,EAN_13";
                    } else {
                        scanFormats = "QR_CODE,CODE_128,CODE_39,EAN_13";
                    }
                } catch (Exception e) {
                    scanFormats = "QR_CODE,CODE_128,CODE_39,EAN_13";
                }
            }

            if (!preferences.getString("pref_messaggio01coupon", "").equals("")) {
                // The hint shows pref_messaggio01coupon, which is never empty after the writes
                // above, so the layout's own hint is always replaced.
                cardNumberEdit.setHint(preferences.getString("pref_messaggio01coupon", ""));
            }

            if (!preferences.getString("pref_messaggio02coupon", "").equals("")) {
                errorMessage = preferences.getString("pref_messaggio02coupon", "");
            }

            // bit 1: manual entry, bit 2: camera scan, bit 4: customer search
            if (!preferences.getString("pref_tipoopecoupon", "").equals("")) {
                try {
                    // For example "5" = 4 + 1 enables manual entry and customer search but not
                    // scanning. A non-numeric value turns all three on, and an empty one keeps the
                    // field defaults, which are also all true.
                    int flags = Integer.parseInt(preferences.getString("pref_tipoopecoupon", ""));
                    inputEnabled = ((flags & 1) == 1);
                    scanEnabled = ((flags & 2) == 2);
                    searchEnabled = ((flags & 4) == 4);
                } catch (Exception e) {
                    inputEnabled = true;
                    scanEnabled = true;
                    searchEnabled = true;
                }
            }

            if (!inputEnabled) {
                // Disabling the field stops typing, and the next button also tests inputEnabled,
                // so a manual code is never sent when entry is off.
                cardNumberEdit.setEnabled(false);
                cardNumberEdit.setClickable(false);
            }

            // The detect button is hidden when the device reports no autofocus camera or scanning
            // is off; in that case its listener is never set and the automatic scan below never
            // runs.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) || !scanEnabled) {
                detectButton.setVisibility(View.INVISIBLE);
            } else {
                detectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String[] permList = { Manifest.permission.CAMERA };
                        // Without the camera permission the request goes through EasyPermissions
                        // with request code 1 and a rationale naming the app, and the scanner is
                        // then started from onRequestPermissionsResult instead of here.
                        if (!EasyPermissions.hasPermissions(getBaseContext(), permList)) {
                            EasyPermissions.requestPermissions(new PermissionRequest.Builder(CouponMainActivity.this, 1,
                                    permList)
                                    .setRationale("\"" + getString(R.string.lbl_app_name) + "\" " + getString(R.string.permission_camera))
                                    .setNegativeButtonText(getString(R.string.btn_annulla)).setPositiveButtonText(getString(R.string.btn_ok)).build());
                        } else {
                            hideKeyboard();
                            Intent scanIntent = new Intent(CouponMainActivity.this, BarcodeScanActivity.class);
                            if (!scanFormats.equals("")) {
                                scanIntent.putExtra("SCAN_FORMATS", scanFormats);
                            }
                            try {
                                // A stored pref_cameramode of F or R is used as it is; otherwise F
                                // is chosen when isFrontCameraAvailable returns true, else R. Only
                                // one of FRONT_CAMERA and REAR_CAMERA is added, and it carries the
                                // stored mode when one exists, else the chosen letter.
                                String deviceCamera = "";
                                if ((preferences.getString("pref_cameramode", "") != null) && (preferences.getString("pref_cameramode", "").equals("F") ||
                                        preferences.getString("pref_cameramode", "").equals("R"))) {
                                    deviceCamera = preferences.getString("pref_cameramode", "");
                                }
                                if (deviceCamera.equals("")) {
                                    if (isFrontCameraAvailable()) {
                                        deviceCamera = "F";
                                    } else {
                                        deviceCamera = "R";
                                    }
                                }
                                if (deviceCamera.equals("F")) {
                                    scanIntent.putExtra("FRONT_CAMERA", preferences.getString("pref_cameramode", deviceCamera));
                                } else if (deviceCamera.equals("R")) {
                                    scanIntent.putExtra("REAR_CAMERA", preferences.getString("pref_cameramode", deviceCamera));
                                } else {
                                    scanIntent.putExtra("FRONT_CAMERA", preferences.getString("pref_cameramode", deviceCamera));
                                }
                            } catch (Exception e) {}
                            try {
                                DisplayMetrics metrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                // The scan area spans the full screen width and a quarter of its
                                // height: 1080×1920 pixels gives 1080×480, with integer division
                                // dropping any remainder.
                                scanIntent.putExtra("SCAN_WIDTH", metrics.widthPixels);
                                scanIntent.putExtra("SCAN_HEIGHT", metrics.heightPixels / 4);
                            } catch (Exception e) {}
                            // The col_qrbutton colour is masked to its RGB bits and written as six
                            // upper-case hex digits, so 0xFF1A2B3C becomes "1A2B3C".
                            scanIntent.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));
                            scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            // setPackage limits the intent to this app's own package.
                            scanIntent.setPackage(getPackageName());
                            SharedPreferences.Editor prefEditor = preferences.edit();
                            prefEditor = preferences.edit();
                            // pref_noreload is set to "S" and committed synchronously before the
                            // scanner starts.
                            prefEditor.putString("pref_noreload", "S");
                            prefEditor.commit();
                            // The result comes back to onActivityResult, which accepts only
                            // request code 0.
                            startActivityForResult(scanIntent, 0);
                        }
                    }
                });
                // only one operation enabled: start the scan right away. A value that does not
                // parse enables all three operations (see above), so the scan does not start.
                try {
                    if (Integer.bitCount(Integer.parseInt(preferences.getString("pref_tipoopecoupon", ""))) == 1) {
                        // callOnClick runs the listener just set, so on a first run without camera
                        // permission it raises the permission request rather than opening the
                        // scanner.
                        detectButton.callOnClick();
                    }
                } catch (Exception e) {
                }
            }

            if (searchEnabled) {
                // Customer search opens ClienteListActivity and finishes this screen, so the user
                // does not come back here with Back.
                searchButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        hideKeyboard();
                        Bundle params = new Bundle();
                        Intent cliListIntent = new Intent(CouponMainActivity.this, ClienteListActivity.class);
                        // TIPOMAIN "C" goes to the customer list together with a title, which
                        // defaults to the customer-list title, and the four PARAM extras from the
                        // launching intent.
                        params.putString("TIPOMAIN", "C");
                        try {
                            if (CouponMainActivity.this.params.containsKey("TITOLO") && !CouponMainActivity.this.params.getString("TITOLO").equals("")) {
                                params.putString("TITOLO", CouponMainActivity.this.params.getString("TITOLO"));
                            } else {
                                params.putString("TITOLO", getString(R.string.title_clientelist));
                            }
                        } catch (Exception e) {
                            params.putString("TITOLO", getString(R.string.title_clientelist));
                        }
                        params.putString("PARAM01", CouponMainActivity.this.params.getString("PARAM01"));
                        params.putString("PARAM02", CouponMainActivity.this.params.getString("PARAM02"));
                        params.putString("PARAM03", CouponMainActivity.this.params.getString("PARAM03"));
                        params.putString("PARAM04", CouponMainActivity.this.params.getString("PARAM04"));
                        cliListIntent.putExtras(params);
                        startActivity(cliListIntent);
                        finish();
                    }
                });
            } else {
                searchButton.setVisibility(View.INVISIBLE);
            }

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    // Manual entry is used only when enabled and the trimmed text is non-empty.
                    // Otherwise the press does nothing beyond hiding the keyboard.
                    if (!cardNumberEdit.getText().toString().trim().equals("") && inputEnabled) {
                        // Same rule matching as in onActivityResult, applied to the trimmed text:
                        // the first rule the code fully passes clears errorMessage and lets it
                        // through, and empty settings skip the checks altogether.
                        valid = true;
                        if (!preferences.getString("pref_tipoformatocoupon", "").equals("") &&
                                !preferences.getString("pref_minlencoupon", "").equals("") &&
                                !preferences.getString("pref_maxlencoupon", "").equals("")) {
                            try {
                                String[] formatArray = preferences.getString("pref_tipoformatocoupon", "").split("\\*", -1);
                                String[] minLenArray = preferences.getString("pref_minlencoupon", "").split("\\*", -1);
                                String[] maxLenArray = preferences.getString("pref_maxlencoupon", "").split("\\*", -1);
                                for (int i = 0; i < formatArray.length; i++) {
                                    valid = true;
                                    if (!errorMessage.equals("")) {
                                        if (valid) {
                                            if (formatArray[i].equals("CARD_NBF1")) {
                                                if (!isValidCardCode(cardNumberEdit.getText().toString().trim())) {
                                                    valid= false;
                                                }
                                            } else if (formatArray[i].equals("COUPON_NBF1")) {
                                                if (!isCouponCode(cardNumberEdit.getText().toString().trim())) {
                                                    valid = false;
                                                }
                                            } else if (formatArray[i].equals("GIOCATA_NBF1")) {
                                                if (!isCouponCode(cardNumberEdit.getText().toString().trim())) {
                                                    valid= false;
                                                }
                                            } else if (formatArray[i].equals("PERS")) {
                                                // nulla
                                            } else if (formatArray[i].equals("NONE")) {
                                                // nulla
                                            }
                                        }
                                        if (valid) {
                                            if (!minLenArray[i].equals("")) {
                                                try {
                                                    if (cardNumberEdit.getText().toString().trim().length() < Integer.parseInt(minLenArray[i])) {
                                                        valid = false;
                                                    }
                                                } catch (Exception e) {
                                                    valid = false;
                                                }
                                            }
                                        }
                                        if (valid) {
                                            if (!maxLenArray[i].equals("")) {
                                                try {
                                                    if (cardNumberEdit.getText().toString().trim().length() > Integer.parseInt(maxLenArray[i])) {
                                                        valid = false;
                                                    }
                                                } catch (Exception e) { }
                                            }
                                        }
                                        if (valid) {
                                            errorMessage = "";
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                valid = false;
                            }
                        }
                        if (valid) {
                            errorMessage = "";
                        }
                        // As in the scan path, the empty errorMessage decides, and then the code
                        // goes to CouponListActivity with the same extras, including BCLILIST "N"
                        // and BCOUPON.
                        if (errorMessage.equals("")) {
                            Bundle params = new Bundle();
                            Intent cardListIntent = new Intent(CouponMainActivity.this, CouponListActivity.class);
                            params.putString("IDCARD", cardNumberEdit.getText().toString());
                            params.putString("BCLILIST", "N");
                            try {
                                if (CouponMainActivity.this.params.containsKey("TITOLO") && !CouponMainActivity.this.params.getString("TITOLO").equals("")) {
                                    params.putString("TITOLO", CouponMainActivity.this.params.getString("TITOLO"));
                                } else {
                                    params.putString("TITOLO", getString(R.string.title_coupon));
                                }
                            } catch (Exception e) {
                                params.putString("TITOLO", getString(R.string.title_coupon));
                            }

                            params.putString("PARAM01", CouponMainActivity.this.params.getString("PARAM01"));
                            params.putString("PARAM02", CouponMainActivity.this.params.getString("PARAM02"));
                            params.putString("PARAM03", CouponMainActivity.this.params.getString("PARAM03"));
                            params.putString("PARAM04", CouponMainActivity.this.params.getString("PARAM04"));
                            try {
                                couponFlag = isCouponCode(cardNumberEdit.getText().toString());
                            } catch (Exception e) {
                                couponFlag = false;
                            }
                            params.putString("BCOUPON", couponFlag ? "S" : "N");
                            cardListIntent.putExtras(params);
                            startActivity(cardListIntent);
                            finish();
                        } else {
                            // A rejected manual code always shows the default invalid-code
                            // resource text here, not pref_messaggio02coupon.
                            errorsText.setText(getResources().getString(R.string.lbl_codicenonvalido));
                        }
                    }
                }
            });
        }
    }

    /**
     * Request code 1 is the camera request from the detect button; when the first result is
     * granted, the scanner is started with the same extras, flags and request code 0 that the
     * detect button uses when the permission is already held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    {
                        hideKeyboard();
                        Intent scanIntent = new Intent(CouponMainActivity.this, BarcodeScanActivity.class);
                        if (!scanFormats.equals("")) {
                            scanIntent.putExtra("SCAN_FORMATS", scanFormats);
                        }
                        try {
                            String deviceCamera = "";
                            if ((preferences.getString("pref_cameramode", "") != null) && (preferences.getString("pref_cameramode", "").equals("F") ||
                                    preferences.getString("pref_cameramode", "").equals("R"))) {
                                deviceCamera = preferences.getString("pref_cameramode", "");
                            }
                            if (deviceCamera.equals("")) {
                                if (isFrontCameraAvailable()) {
                                    deviceCamera = "F";
                                } else {
                                    deviceCamera = "R";
                                }
                            }
                            if (deviceCamera.equals("F")) {
                                scanIntent.putExtra("FRONT_CAMERA", preferences.getString("pref_cameramode", deviceCamera));
                            } else if (deviceCamera.equals("R")) {
                                scanIntent.putExtra("REAR_CAMERA", preferences.getString("pref_cameramode", deviceCamera));
                            } else {
                                scanIntent.putExtra("FRONT_CAMERA", preferences.getString("pref_cameramode", deviceCamera));
                            }
                        } catch (Exception e) {}
                        try {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            scanIntent.putExtra("SCAN_WIDTH", metrics.widthPixels);
                            scanIntent.putExtra("SCAN_HEIGHT", metrics.heightPixels / 4);
                        } catch (Exception e) {}
                        scanIntent.putExtra("BC02", String.format("%06X", (0xFFFFFF & getResources().getColor(R.color.col_qrbutton))));
                        scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        scanIntent.setPackage(getPackageName());
                        SharedPreferences.Editor prefEditor = preferences.edit();
                        prefEditor = preferences.edit();
                        prefEditor.putString("pref_noreload", "S");
                        prefEditor.commit();
                        startActivityForResult(scanIntent, 0);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The result is also passed to EasyPermissions, with this activity as the receiver of its
        // callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Runs on every return to the screen, including right after onCreate. Unlike onCreate it
     * checks only connectivity, not stored credentials, and the dialog's OK opens LoginActivity
     * with ERRDESCR and finishes.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateNetworkState();

        if (!online) {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setMessage(getString(R.string.msg_alert_offline_ko));
            alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Bundle params = new Bundle();
                    Intent loginIntent = new Intent(CouponMainActivity.this, LoginActivity.class);
                    params.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    loginIntent.putExtras(params);
                    startActivity(loginIntent);
                    finish();
                }
            });
            alert.show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch not taken by a child view hides the keyboard and is consumed.
        hideKeyboard();
        return true;
    }
}
