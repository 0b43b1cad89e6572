/*
 * Shows the outcome of an operation. onCreate first requires network access and a stored login and
 * password; without them it shows a dialog that sends the user to LoginActivity with an error
 * description. Otherwise it binds the views, colors them from shared preferences with
 * string-resource defaults, sets up the button icons and the slide menu, and fills the texts from
 * the launching intent's string extras. It picks a failure or success layout and, on success,
 * branches on the operation type. Containers whose inner texts all ended up GONE are then hidden,
 * and the buttons forward selected extras to the next activity before finishing this one.
 */
package it.nbf.myretail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.Constants;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;
import java.text.DecimalFormat;

/**
 * Uses inherited members it does not define here: the online flag, updateNetworkState, the color
 * setters, tintDrawable, hideKeyboard, buildSlideMenu and handleBackPress.
 */
public class EsitoActivity extends MenuActivity {

    /**
     * View references are filled by findViewById only in onCreate's online branch; when the
     * offline dialog path returns early they all stay null.
     */
    private TextView titleText;
    private TextView creditConsumedText;
    private TextView textLine1;
    private TextView textLine2;
    private TextView textLine3;
    private TextView operationText;
    private TextView valueText;
    private TextView amountToPayText;
    private TextView digitalAmountText;
    private TextView balance1Text;
    private TextView previousBalance1Text;
    private TextView balance2Text;
    private TextView previousBalance2Text;
    private TextView errorsText;
    private TextView prizeDescriptionText;
    private TextView resultDescriptionText;
    private TextView messageText;
    private Button newButton;
    private Button prizeButton;
    private Button menuButton;
    private LinearLayout headerLayout;
    private LinearLayout mainLayout;
    private LinearLayout coloredBoxLayout;
    private LinearLayout box1Layout;
    private LinearLayout box2Layout;
    private LinearLayout box3Layout;
    private LinearLayout box4Layout;
    private LinearLayout pointsBoxLayout;
    private LinearLayout creditBoxLayout;
    private LinearLayout messagesBoxLayout;
    /**
     * Header logo for the slide menu. It comes from the app-private file named by pref_menulogo,
     * or from the bundled logo_menu when reading that file fails, and its bitmap is handed to
     * buildSlideMenu.
     */
    private BitmapDrawable logoDrawable;
    /**
     * Scratch bitmap reused for every icon decoded in onCreate, so after setup it holds only the
     * last one loaded.
     */
    private Bitmap iconBitmap;
    /**
     * Starts as an empty Bundle but is replaced in onCreate by the intent's extras, which are null
     * when the intent carried none. The click listeners read this field at click time, not at
     * setup time.
     */
    private Bundle extras=new Bundle();
    private SharedPreferences preferences;
    /**
     * Bound and initialised in onCreate, then toggled both by the menu button and by the home item
     * in onOptionsItemSelected.
     */
    private SlideMenu slideMenu;

@Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.esito_layout);


        // Refreshes the inherited online flag so the test below sees the current connection state.
        updateNetworkState();
        //*** Preleva le preferenze
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The password is read from pref_password, falling back to the value of pref_pwd, so a
        // value under either key counts. An empty login or password is handled exactly like having
        // no network.
        if (!online || preferences.getString("pref_login","").equals("") || preferences.getString("pref_password", preferences.getString("pref_pwd","")).equals(""))
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
            // The dialog's only button cancels it, opens LoginActivity with the offline message
            // under ERRDESCR, and finishes this screen.
            alertDialog.setButton(getString(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(EsitoActivity.this, LoginActivity.class);
                            bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }
                    });
            // show() returns at once, so onCreate exits right after without binding any view; the
            // screen stays empty behind the dialog until the button is pressed.
            alertDialog.show();
            // le view non sono state inizializzate
            return;
        }
        else
        {
            // Every read of extras below sits inside a try block, so null extras or a missing key
            // end in a catch that hides views rather than crashing the activity.
            extras = getIntent().getExtras();
            /*Gestione dei pulsanti presenti nella schermata*/
            menuButton = (Button) findViewById(R.id.esito_menuButton);
            newButton = (Button) findViewById(R.id.esito_btnNuovo);
            prizeButton = (Button) findViewById(R.id.esito_btnPremio);
            headerLayout = (LinearLayout) findViewById(R.id.esito_Header);
            mainLayout = (LinearLayout) findViewById((R.id.esito_Layout));
            /*Gestione delle TextView*/
            creditConsumedText = (TextView) findViewById(R.id.esito_txtCreditoConsumato);
            textLine1 = (TextView) findViewById(R.id.esito_txtRigaTesto01);
            textLine2 = (TextView) findViewById(R.id.esito_txtRigaTesto02);
            textLine3 = (TextView) findViewById(R.id.esito_txtRigaTesto03);
            operationText = (TextView) findViewById(R.id.esito_txtOperazione);
            valueText = (TextView) findViewById(R.id.esito_txtValue);
            balance1Text = (TextView) findViewById(R.id.esito_txtSaldo1);
            previousBalance1Text = (TextView) findViewById(R.id.esito_txtSaldo1Prec);
            balance2Text = (TextView) findViewById(R.id.esito_txtSaldo2);
            previousBalance2Text = (TextView) findViewById(R.id.esito_txtSaldo2Prec);
            errorsText = (TextView) findViewById(R.id.esito_txtErrors);
            prizeDescriptionText = (TextView) findViewById(R.id.esito_txtDescrPremio);
            /*Gestione della LinearLayout che fa da box colorato*/
            coloredBoxLayout= (LinearLayout) findViewById(R.id.esito_boxColorato);
            /*Gestione delle LinearLayout che fungono da box informativi*/
            box1Layout = (LinearLayout) findViewById(R.id.esito_box1);
            box2Layout = (LinearLayout) findViewById(R.id.esito_box2);
            box3Layout = (LinearLayout) findViewById(R.id.esito_box3);
            box4Layout = (LinearLayout) findViewById(R.id.esito_box4);
            /*Gestione dei box relativi ai punti, crediti e messaggi*/
            pointsBoxLayout = (LinearLayout) findViewById(R.id.esito_boxPunti);
            creditBoxLayout = (LinearLayout) findViewById(R.id.esito_boxCredito);
            messagesBoxLayout = (LinearLayout) findViewById(R.id.esito_boxMessaggi);
            resultDescriptionText = (TextView) findViewById(R.id.esito_txtDescrEsito);
            amountToPayText = (TextView) findViewById(R.id.esito_txtImportoDaPagare);
            digitalAmountText = (TextView) findViewById(R.id.esito_txtImportoDig);
            titleText = (TextView) findViewById(R.id.esito_txtTitle);
            messageText = (TextView) findViewById(R.id.esito_txtMessaggio);

            titleText.setText(getResources().getString(R.string.title_esito));

            //*********************************
            //*** Gestione dei colori
            //*********************************
            setLayoutAndTextColors(headerLayout, titleText, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
                    preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
            // Color scheme: pref_c01 and pref_fc01 color the header, pref_c02 the body and the two
            // action buttons, pref_bc02 the buttons' second color, and pref_fc02 most texts. Each
            // preference falls back to the lbl_ string resource of the same suffix.
            setLayoutColor(mainLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
            setButtonAllColors(newButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            setButtonAllColors(prizeButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            setTextViewColor(creditConsumedText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(textLine1, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(textLine2, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(textLine3, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(operationText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(valueText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(balance1Text, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(previousBalance1Text, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(balance2Text, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(previousBalance2Text, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(prizeDescriptionText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            // The result description takes pref_c02, the body background color, instead of the
            // text color pref_fc02 used by the other texts.
            setTextViewColor(resultDescriptionText, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
            setTextViewColor(digitalAmountText,preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(messageText,preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(errorsText,preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));

            // setta colori bottone menu
            setButtonColors(menuButton, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));

            //premio
            try {
                // The untinted icon set first is replaced at once by a copy tinted with pref_bc02.
                // Any failure is swallowed, leaving the button with whatever drawable the layout
                // gave it.
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_premio);
                prizeButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                prizeButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            }catch (Exception e){}

            //nuovo
            try {
                // Same icon steps as the prize button, using ic_nuovo with the same pref_bc02
                // tint.
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_nuovo);
                newButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                newButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            }catch (Exception e){}

            //Menu
            if (!preferences.getString("pref_tb06", "").equals("")) {
                // A non-empty pref_tb06 puts text on the menu button, and in that case no icon is
                // loaded at all.
                menuButton.setText(preferences.getString("pref_tb06", ""));
            } else {// nessun testo per il menu: uso l'icona
                try {
                    // The custom icon is a file in app-private storage named by pref_menuicon,
                    // defaulting to "ic_menu". Try-with-resources closes the stream once decoding
                    // ends.
                    try (FileInputStream in = openFileInput(preferences.getString("pref_menuicon", "ic_menu"))) {
                        iconBitmap = BitmapFactory.decodeStream(in);
                    }
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                    // The custom bitmap is scaled to the width and height of the bundled ic_menu,
                    // so a file of any size shows at the built-in icon's size. It is then tinted
                    // with pref_cb06.
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
                } catch (Exception ec) {
                    // Fallback when the file is missing or cannot be decoded: a null bitmap makes
                    // the scaling call throw, which also lands here. It uses the bundled ic_menu
                    // with the same pref_cb06 tint.
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
                }
            }

            try {
                /***** logica costruzione e gestione Menu *******/
                slideMenu = (SlideMenu) findViewById(R.id.esito_slideMenu);
                // pref_tad03 is parsed as a decimal and multiplied by 1000, so "0.5" gives 500.
                // The empty default, or any text that is not a number, throws and sends control to
                // the catch. Both color arguments are the lbl_prefcolor string followed by
                // pref_cc03 and pref_cbc03.
                try {
                    slideMenu.init(this, R.menu.activity_menu, this,
                            (int) (Double.parseDouble(preferences.getString("pref_tad03", "")) * 1000),
                            getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                            getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }catch(Exception ed){
                    // Same call, with Constants.Defaults.defaultValue as the third argument.
                    // intValue() drops any fraction before multiplying by 1000, unlike the
                    // preference path above.
                    slideMenu.init(this, R.menu.activity_menu, this, Constants.Defaults.defaultValue.intValue()*1000,
                            getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                            getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }


                try {
                    // An empty pref_menulogo, the default, makes openFileInput fail, so the
                    // bundled logo is used unless a logo file name was stored.
                    try (FileInputStream in = openFileInput(preferences.getString("pref_menulogo", ""))) {
                        Bitmap logoBitmap = BitmapFactory.decodeStream(in);
                        logoDrawable = new BitmapDrawable(getResources(), logoBitmap);
                    }

                } catch (Exception ec) {
                    logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
                }
                // The menu background is lbl_prefcolor followed by pref_c03, and the logo is
                // whichever bitmap the step above produced.
                buildSlideMenu(slideMenu, getString(R.string.lbl_prefcolor) + preferences.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());
                //*** Gestione del pulsante del MENU
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles with the same two colors passed to init, rebuilt from the
                        // preferences on each click.
                        hideKeyboard();
                        slideMenu.toggle(getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                                getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                    }
                });
            }catch (Exception e) {
                // Any exception during menu setup, from findViewById through buildSlideMenu, hides
                // the menu button. INVISIBLE keeps its space, so the header layout does not shift.
                menuButton.setVisibility(View.INVISIBLE);
            }


            //************************************************************************
            /****************** gestione e settaggio testi a schermo ******************/
            //************************************************************************
            try {
                // A non-empty OPEREGSTATO selects the failure layout, showing the lbl_esitoko
                // label with OPEREGSTATO on the next line. Null extras or a missing key throw here
                // and land in the outermost catch, which hides only the prize button.
                if (!extras.getString("OPEREGSTATO").equals("")) {
                    resultDescriptionText.setText(getResources().getString(R.string.lbl_esitoko)+"\n"+extras.getString("OPEREGSTATO"));
                    coloredBoxLayout.setBackground(getResources().getDrawable(R.drawable.borderesitoko_layout));
                    // Failure hides the new balances, the value and the prize button. The
                    // previous-balance texts are left as the layout set them, so the layout
                    // decides whether the points and credit boxes survive the checks at the end.
                    balance1Text.setVisibility(View.GONE);
                    balance2Text.setVisibility(View.GONE);
                    valueText.setVisibility(View.GONE);
                    prizeButton.setVisibility(View.GONE);
                    try {
                        // A missing RIGATESTO01 throws on equals, and the catch hides the line,
                        // the same as an empty value.
                        if (!extras.getString("RIGATESTO01").equals("")) {
                            textLine1.setVisibility(View.VISIBLE);
                            textLine1.setText(extras.getString("RIGATESTO01"));
                        } else {
                            textLine1.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        textLine1.setVisibility(View.GONE);
                    }
                    // On failure only the first free-text line can show; lines two and three are
                    // always hidden.
                    textLine2.setVisibility(View.GONE);
                    textLine3.setVisibility(View.GONE);
                    operationText.setText(extras.getString("DESCROPE"));
                } else {
                    // An empty OPEREGSTATO gives the success label and the borderesitook
                    // background, then fills the fields below.
                    resultDescriptionText.setText(getResources().getString(R.string.lbl_esitook));
                    coloredBoxLayout.setBackground(getResources().getDrawable(R.drawable.borderesitook_layout));
                    // pulsante del premio
                    if (!extras.getString("MOSTRAPREMIO").equals("S")){
                        prizeButton.setVisibility(View.GONE);
                        prizeDescriptionText.setVisibility(View.GONE);
                    }
                    else {
                        prizeDescriptionText.setText(getResources().getString(R.string.lbl_richiedipremio));
                        // Opens OpeListActivity with IDCARD, TITOLO and PARAM01 to PARAM04 copied
                        // from extras, plus MOSTRAPREMIO "S" and v02 "4", then finishes this
                        // screen.
                        prizeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideKeyboard();
                                Bundle bundle = new Bundle();
                                Intent intent = new Intent(EsitoActivity.this, OpeListActivity.class);
                                bundle.putString("IDCARD", extras.getString("IDCARD"));
                                bundle.putString("MOSTRAPREMIO", "S");
                                bundle.putString("v02", "4");
                                bundle.putString("TITOLO",  extras.getString("TITOLO"));
                                bundle.putString("PARAM01", extras.getString("PARAM01"));
                                bundle.putString("PARAM02", extras.getString("PARAM02"));
                                bundle.putString("PARAM03", extras.getString("PARAM03"));
                                bundle.putString("PARAM04", extras.getString("PARAM04"));
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                    try {
                        // Consumed credit shows only when MOVCOND is "S" and MOVCONDIMPORTO is
                        // non-empty. The text is the label, ": ", the pref_servimportovaluta
                        // currency (default lbl_euro), a space and the raw amount, so currency
                        // "EUR" with amount "5,00" ends in ": EUR 5,00". Errors are swallowed and
                        // leave the view as the layout set it.
                        if (extras.getString("MOVCOND").equals("S")) {
                            if (!extras.getString("MOVCONDIMPORTO").equals("")) {
                                creditConsumedText.setVisibility(View.VISIBLE);
                                creditConsumedText.setText(getResources().getString(R.string.lbl_creditoconsumato) + ": " + preferences
                                        .getString("pref_servimportovaluta", getResources()
                                                .getString(R.string.lbl_euro)) + " " + extras.getString("MOVCONDIMPORTO"));
                            } else {
                                creditConsumedText.setVisibility(View.GONE);
                            }
                        } else {
                            creditConsumedText.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                    }

                    try
                    {

                        // TIPOOPE picks one of the branches "02", "01" or "03". A missing TIPOOPE
                        // throws here and jumps to the catch further down, which also skips the
                        // free-text lines and DESCROPE. Any other value skips all three branches
                        // but still fills the text lines.
                        if (extras.getString("TIPOOPE").equals("02")) {
                            try {
                                // A non-empty IMPORTODIG is shown with the currency; an empty one
                                // hides the view. A missing key throws, and the empty catch leaves
                                // the view unchanged.
                                if (!extras.getString("IMPORTODIG").equals("")) {
                                    digitalAmountText.setText(getResources().getString(R.string.lbl_importodig) + ": " + preferences
                                            .getString("pref_servimportovaluta", getResources()
                                                    .getString(R.string.lbl_euro)) + " " + extras.getString("IMPORTODIG"));
                                } else {
                                    digitalAmountText.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                            }

                            // An IDCAUSALE of at least two characters that starts with "AR" shows
                            // IMPORTO as accumulated credit. IMPORTO is parsed, divided by 100 and
                            // formatted with two decimals, so "1250" becomes 12.5, shown as
                            // "12.50" or "12,50" depending on the default locale. A non-numeric
                            // IMPORTO throws into the catch further down. A null IDCAUSALE hides
                            // the value, while other non-null codes leave it as the layout set it.
                            if (extras.getString("IDCAUSALE")!=null) {
                                if( (extras.getString("IDCAUSALE").length()>=2)?extras.getString("IDCAUSALE").substring(0,2).equals("AR"):false) {
                                    Double importo = Double.parseDouble(extras.getString("IMPORTO"));
                                    importo=importo/100;
                                    valueText.setText(getResources().getString(R.string.lbl_creditoaccumulato) + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + new DecimalFormat("0.00").format(importo));
                                }
                            }else{
                                valueText.setVisibility(View.GONE);
                            }
                            // Each new or previous balance is shown with its raw text only when
                            // non-empty; a missing key throws into the catch further down.
                            if (!extras.getString("NUOVOSALDO1").equals("")) {
                                balance1Text.setVisibility(View.VISIBLE);
                                balance1Text.setText(extras.getString("NUOVOSALDO1"));
                            } else {
                                balance1Text.setVisibility(View.GONE);
                            }
                            if (!extras.getString("PRECSALDO1").equals("")) {
                                previousBalance1Text.setVisibility(View.VISIBLE);
                                previousBalance1Text.setText(extras.getString("PRECSALDO1"));
                            } else {
                                previousBalance1Text.setVisibility(View.GONE);
                            }
                            if (!extras.getString("NUOVOSALDO2").equals("")) {
                                balance2Text.setVisibility(View.VISIBLE);
                                balance2Text.setText(extras.getString("NUOVOSALDO2"));
                            } else {
                                balance2Text.setVisibility(View.GONE);
                            }
                            if (!extras.getString("PRECSALDO2").equals("")) {
                                previousBalance2Text.setVisibility(View.VISIBLE);
                                previousBalance2Text.setText(extras.getString("PRECSALDO2"));
                            } else {
                                previousBalance2Text.setVisibility(View.GONE);
                            }
                            // The amount to pay is hidden when empty. Only the exact string "0,00"
                            // switches it to black normal text; "0.00" or "0" keep the layout's
                            // style.
                            if(extras.getString("IMPORTODAPAGARE").equals(""))
                            {
                                amountToPayText.setVisibility(View.GONE);
                            }
                            else{
                                amountToPayText.setText(getResources().getString(R.string.lbl_importodapagare) + ": " + preferences
                                        .getString("pref_servimportovaluta", getResources()
                                                .getString(R.string.lbl_euro))+ " " + extras.getString("IMPORTODAPAGARE"));
                                if(extras.getString("IMPORTODAPAGARE").equals("0,00"))
                                {
                                    amountToPayText.setTextColor(Color.parseColor("#000000"));
                                    //testo normale, senza bold
                                    amountToPayText.setTypeface(null, Typeface.NORMAL);
                                }
                            }

                        } else if (extras.getString("TIPOOPE").equals("01"))
                        {
                            // Unlike the "02" branch, IMPORTO is shown unchanged as the points
                            // count, with no division and no currency.
                            valueText.setText(getResources().getString(R.string.lbl_numeropunti) + ": " + extras.getString("IMPORTO"));
                            try {
                                if (!extras.getString("IMPORTODIG").equals("")) {
                                    digitalAmountText.setText(getResources().getString(R.string.lbl_importodig) + ": " + preferences
                                            .getString("pref_servimportovaluta", getResources()
                                                    .getString(R.string.lbl_euro)) + " " + extras.getString("IMPORTODIG"));
                                } else {
                                    digitalAmountText.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                // A missing IMPORTODIG only hides the digital amount here, and the
                                // inner catch repeats the same call.
                                try {
                                    digitalAmountText.setVisibility(View.GONE);
                                } catch (Exception e2) {
                                    digitalAmountText.setVisibility(View.GONE);
                                }
                            }
                            // The balances sit in their own try block. A failure hides only the
                            // amount to pay, and balance views already set before the failure keep
                            // their new state.
                            try {
                                if (!extras.getString("NUOVOSALDO1").equals("")) {
                                    balance1Text.setVisibility(View.VISIBLE);
                                    balance1Text.setText(extras.getString("NUOVOSALDO1"));
                                } else {
                                    balance1Text.setVisibility(View.GONE);
                                }
                                if (!extras.getString("PRECSALDO1").equals("")) {
                                    previousBalance1Text.setVisibility(View.VISIBLE);
                                    previousBalance1Text.setText(extras.getString("PRECSALDO1"));
                                } else {
                                    previousBalance1Text.setVisibility(View.GONE);
                                }
                                if (!extras.getString("NUOVOSALDO2").equals("")) {
                                    balance2Text.setVisibility(View.VISIBLE);
                                    balance2Text.setText(extras.getString("NUOVOSALDO2"));
                                } else {
                                    balance2Text.setVisibility(View.GONE);
                                }
                                if (!extras.getString("PRECSALDO2").equals("")) {
                                    previousBalance2Text.setVisibility(View.VISIBLE);
                                    previousBalance2Text.setText(extras.getString("PRECSALDO2"));
                                } else {
                                    previousBalance2Text.setVisibility(View.GONE);
                                }
                                if (!extras.getString("IMPORTODAPAGARE").equals("")) {
                                    amountToPayText.setText(getResources().getString(R.string.lbl_importodapagare) + ": " + preferences
                                            .getString("pref_servimportovaluta", getResources()
                                                    .getString(R.string.lbl_euro))+ " " + extras.getString("IMPORTODAPAGARE"));
                                    if(extras.getString("IMPORTODAPAGARE").equals("0,00"))
                                    {
                                        amountToPayText.setTextColor(Color.parseColor("#000000"));
                                        //testo normale, senza bold
                                        amountToPayText.setTypeface(null, Typeface.NORMAL);
                                    }
                                } else {
                                    amountToPayText.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                amountToPayText.setVisibility(View.GONE);
                            }
                        } else if (extras.containsKey("TIPOOPE") ?
                                extras.getString("TIPOOPE").equals("03"):false)
                        {
                            // The "03" branch hides the value and has no digital amount; otherwise
                            // it applies the same balance and amount-to-pay rules as "02".
                            valueText.setVisibility(View.GONE);
                            if (!extras.getString("NUOVOSALDO1").equals("")) {
                                balance1Text.setVisibility(View.VISIBLE);
                                balance1Text.setText(extras.getString("NUOVOSALDO1"));
                            } else {
                                balance1Text.setVisibility(View.GONE);
                            }
                            if (!extras.getString("PRECSALDO1").equals("")) {
                                previousBalance1Text.setVisibility(View.VISIBLE);
                                previousBalance1Text.setText(extras.getString("PRECSALDO1"));
                            } else {
                                previousBalance1Text.setVisibility(View.GONE);
                            }
                            if (!extras.getString("NUOVOSALDO2").equals("")) {
                                balance2Text.setVisibility(View.VISIBLE);
                                balance2Text.setText(extras.getString("NUOVOSALDO2"));
                            } else {
                                balance2Text.setVisibility(View.GONE);
                            }
                            if (!extras.getString("PRECSALDO2").equals("")) {
                                previousBalance2Text.setVisibility(View.VISIBLE);
                                previousBalance2Text.setText(extras.getString("PRECSALDO2"));
                            } else {
                                previousBalance2Text.setVisibility(View.GONE);
                            }
                            if(extras.getString("IMPORTODAPAGARE").equals(""))
                            {
                                amountToPayText.setVisibility(View.GONE);

                            }
                            else{
                                amountToPayText.setText(getResources().getString(R.string.lbl_importodapagare) + ": " + preferences
                                        .getString("pref_servimportovaluta", getResources()
                                                .getString(R.string.lbl_euro))+ " " + extras.getString("IMPORTODAPAGARE"));
                                if(extras.getString("IMPORTODAPAGARE").equals("0,00"))
                                {
                                    amountToPayText.setTextColor(Color.parseColor("#000000"));
                                    //testo normale, senza bold
                                    amountToPayText.setTypeface(null, Typeface.NORMAL);
                                }
                            }
                        }
                        // Reached after every TIPOOPE branch that did not throw, including unknown
                        // codes.
                        try {
                            if (!extras.getString("RIGATESTO01").equals("")) {
                                textLine1.setVisibility(View.VISIBLE);
                                textLine1.setText(extras.getString("RIGATESTO01"));
                            } else {
                                textLine1.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            textLine1.setVisibility(View.GONE);
                        }
                        //Riga testo 2 sempre nascosta
                        textLine2.setVisibility(View.GONE);
                        try{
                            // The third line follows the same rule as the first: shown when
                            // non-empty, hidden when empty or missing.
                            if(!extras.getString("RIGATESTO03").equals("")){
                                textLine3.setVisibility(View.VISIBLE);
                                textLine3.setText(extras.getString("RIGATESTO03"));
                            }else{
                                textLine3.setVisibility(View.GONE);
                            }
                        }catch(Exception e){
                            textLine3.setVisibility(View.GONE);
                        }
                        // The operation description is set only when nothing above threw, so any
                        // exception leaves operationText as the layout defined it.
                        operationText.setText(extras.getString("DESCROPE"));
                    }
                    catch(Exception e)
                    {
                        try
                        {
                            // Any exception in the type-specific block lands here and hides the
                            // new balances and the value. Views changed before the exception keep
                            // their changes.
                            balance1Text.setVisibility(View.GONE);
                            balance2Text.setVisibility(View.GONE);
                            valueText.setVisibility(View.GONE);

                        }
                        catch(Exception e2)
                        {
                            prizeButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Reached for null extras, a missing OPEREGSTATO or MOSTRAPREMIO, or any error not
                // caught deeper down. It hides only the prize button.
                prizeButton.setVisibility(View.GONE);
            }

            // Opens MovimentoMainActivity with TITOLO and PARAM01 to PARAM04 copied from extras at
            // click time, then finishes this screen.
            newButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(EsitoActivity.this, MovimentoMainActivity.class);
                    bundle.putString("TITOLO",  extras.getString("TITOLO"));
                    bundle.putString("PARAM01", extras.getString("PARAM01"));
                    bundle.putString("PARAM02", extras.getString("PARAM02"));
                    bundle.putString("PARAM03", extras.getString("PARAM03"));
                    bundle.putString("PARAM04", extras.getString("PARAM04"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();

                }
            });

            try {
                // A non-empty MESSAGGIO is shown trimmed on the borderesitomessaggio background.
                // When the key is missing, equals throws and the catch hides the text.
                if(!extras.getString("MESSAGGIO").equals("") &&
                        extras.getString("MESSAGGIO")!= null){
                    messageText.setText(extras.getString("MESSAGGIO").trim());
                    messagesBoxLayout.setBackground(getResources().getDrawable(R.drawable.borderesitomessaggio_layout));
                }else{
                    messageText.setVisibility(View.GONE);
                }
            }catch (Exception e){
                messageText.setVisibility(View.GONE);
            }
            //*************************************************
        }
        // nascondo il box se non c'è importo da pagare
        if ((amountToPayText.getVisibility()==View.GONE))
            box3Layout.setVisibility(View.GONE);
        // Reached only on the online path, because the offline path returned earlier. These checks
        // read the visibilities set above, so they must stay after the text logic. box4 follows
        // valueText, so a "03" result always loses it.
        if ((valueText.getVisibility()==View.GONE))
            box4Layout.setVisibility(View.GONE);
        // nascondo il box se le relative textview sono nascoste
        if (balance1Text.getVisibility()==View.GONE && previousBalance1Text.getVisibility()==View.GONE)
            pointsBoxLayout.setVisibility(View.GONE);
        // The credit box goes only when both second-balance texts are GONE; either one visible
        // keeps it.
        if (balance2Text.getVisibility()==View.GONE && previousBalance2Text.getVisibility()==View.GONE)
            creditBoxLayout.setVisibility(View.GONE);
        // se messageText visibile allora non nascondo
        if (messageText.getVisibility()==View.GONE){
            messagesBoxLayout.setVisibility(View.GONE);
        }
    }

    // su click del back
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item toggles the slide menu with the same colors used at init. super is still
        // called, so its own handling of the item also runs.
        if (item.getItemId() == android.R.id.home) {

            slideMenu.toggle(getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                    getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the activity returns to the foreground, including right after onCreate.
        // Unlike onCreate, it checks only the network, not the stored credentials.
        updateNetworkState();

        if (!online)
        {
            // Same dialog flow as in onCreate: its button opens LoginActivity with ERRDESCR and
            // finishes this screen.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
            alertDialog.setButton(getString(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(EsitoActivity.this, LoginActivity.class);
                            bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }
                    });
            alertDialog.show();
        }

    }

}
