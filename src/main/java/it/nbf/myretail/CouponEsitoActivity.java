/*
 * Shows the result of a coupon operation. onCreate first requires a network connection and a
 * stored login and password; if any is missing, it shows an alert that sends the user to
 * LoginActivity. Otherwise it reads the outcome from the launching intent's extras and paints a
 * success or failure box. Colours, button icons, the menu button's text and the slide menu's
 * timing and logo are read from default SharedPreferences, with bundled resources used when a
 * value or file is missing or unusable. The menu button and the home action toggle the same
 * SlideMenu, and onResume repeats only the network check.
 */
package it.nbf.myretail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;

import it.nbf.evoapplibrary.Constants;
import it.nbf.evoslidemenu.SlideMenu;

/**
 * @header Activity per la pagina di esito coupon
 */
public class CouponEsitoActivity extends MenuActivity {

    /* VARIABILI */
    private SlideMenu slideMenu;
    /**
     * Holds the side-menu logo, decoded from the private file named by pref_menulogo or from the
     * bundled logo_menu; only its bitmap is passed to buildSlideMenu.
     */
    private BitmapDrawable logoDrawable;
    /**
     * Scratch bitmap reused by each icon decode in onCreate, so after onCreate it holds whichever
     * decode ran last.
     */
    private Bitmap bitmap;
    /**
     * Assigned in onCreate and read again by both toggle handlers, which rely on it being set
     * before they run.
     */
    private SharedPreferences preferences;
    /**
     * Starts as an empty Bundle but is replaced by the intent's extras, which are null when the
     * activity is launched without any; the new-coupon handler reads it later.
     */
    private Bundle extras = new Bundle();

    /* Elementi grafici */
    private LinearLayout mainLayout;
    private LinearLayout headerLayout;
    private LinearLayout colouredBox;
    private TextView titleView;
    private TextView outcomeDescription;
    private TextView couponDescription;
    private Button menuButton;
    private Button newButton;

    /**
     * Back navigation goes to the handler inherited from MenuActivity, and super is not called.
     */
    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * @protoype onCreate(Bundle savedInstanceState)
     * @header Esegue l'inizializzazione
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.couponesito_layout);

        /* Controlla lo stato rete */
        updateNetworkState();

        /* Recupera le preferences */
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        /* Se non ha parametri obbligatori notifica */
        if ((!online) ||
                (preferences.getString("pref_login", "").equals("")) ||
                (preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals(""))) {

            /* Istanzia */
            AlertDialog offlineAlert = new AlertDialog.Builder(this).create();
            // Reached when the device is offline, the login is empty, or the password is empty
            // (pref_password is read, with pref_pwd as its fallback); the same message is shown
            // here and later passed to LoginActivity.
            offlineAlert.setMessage(getString(R.string.msg_alert_offline_ko));
            offlineAlert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                    /* Apre la LoginActivity */
                    Bundle newBundle = new Bundle();
                    // Pressing OK replaces this screen with LoginActivity, passing the offline
                    // message as ERRDESCR; finish removes this screen from the back stack.
                    Intent intent = new Intent(CouponEsitoActivity.this, LoginActivity.class);
                    newBundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    intent.putExtras(newBundle);
                    /* Attiva l'activity di Login */
                    startActivity(intent);
                    /* Chiude l'activity corrente */
                    finish();
                }
            });
            offlineAlert.show();
            // Returns before any view lookup, so the view fields and slideMenu stay unset on this
            // path.
            return;
        }

        /* Recupera il parametro */
        Intent intent = getIntent();
        // If this returns null, the outcome block below falls into its catch and shows the failure
        // label without a coupon title.
        extras = intent.getExtras();

        /* Recupera le Preferences */
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        /* Recupera le view */
        mainLayout = (LinearLayout) findViewById(R.id.couponesito_Layout);
        headerLayout = (LinearLayout) findViewById(R.id.couponesito_Header);
        colouredBox = (LinearLayout) findViewById(R.id.couponesito_boxColorato);
        titleView = (TextView) findViewById(R.id.couponesito_txtTitle);
        outcomeDescription = (TextView) findViewById(R.id.couponesito_txtDescrEsito);
        couponDescription = (TextView) findViewById(R.id.couponesito_txtDescrCoupon);
        menuButton = (Button) findViewById(R.id.couponesito_menuButton);
        newButton = (Button) findViewById(R.id.couponesito_btnNuovo);

        /* Applica il titolo */
        titleView.setText(getResources().getString(R.string.title_couponesito));

        /* Applica la descrizione dell'esito */
        try {
            /* Imposta esito ok */
            if (extras.containsKey("COUPONTAGSTATO") && (extras.getString("COUPONTAGSTATO").equals(""))) {
                // Success means COUPONTAGSTATO is present and empty: it gives the ok label and the
                // ok border. Any non-empty value, such as an error text, counts as failure.
                outcomeDescription.setText(getString(R.string.lbl_esitook));
                colouredBox.setBackground(getResources().getDrawable(R.drawable.borderesitook_layout));
                couponDescription.setText(extras.getString("TITOLOCOUPON"));
            }
            /* Esito invalido */
            else {
                /* Applica la descrizione dell'esito esteso */
                outcomeDescription.setText(getResources().getString(R.string.lbl_esitoko) + "\n" + extras.getString("COUPONTAGSTATO"));
                // The failure label shown above is followed on a new line by the status text
                // itself, so the reason reaches the user.
                colouredBox.setBackground(getResources().getDrawable(R.drawable.borderesitoko_layout));
                couponDescription.setText(extras.getString("TITOLOCOUPON"));
            }
        } catch (Exception e) {
            /* Imposta esito ko */
            outcomeDescription.setText(getResources().getString(R.string.lbl_esitoko));
            // No coupon title is set on this path, so couponDescription keeps whatever text the
            // layout gave it.
            colouredBox.setBackground(getResources().getDrawable(R.drawable.borderesitoko_layout));
        }

        /* Applica i colori */
        setLayoutAndTextColors(headerLayout, titleView,
                preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
                preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01))
        );
        // Each colour is the stored preference or, when none is stored, the matching bundled
        // string resource.
        setLayoutColor(mainLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        setTextViewColor(outcomeDescription, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        setTextViewColor(couponDescription, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));

        /* Applica i colori ai pulsanti */
        setButtonAllColors(newButton,
                preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)),
                preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))
        );
        // The menu button takes the header colour pref_c01 for its background, with pref_cb06 as
        // its second colour.
        setButtonColors(menuButton,
                preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
                preferences.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)
                ));

        /* Imposta le icone */
        try {
            // Loads the bundled ic_nuovo icon for the new-coupon button.
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_nuovo);
            // The untinted icon is set first, so the button still has an icon if tintDrawable
            // throws; the tinted copy then replaces it.
            newButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
            BitmapDrawable newCouponIcon = new BitmapDrawable(getResources(), bitmap);
            newButton.setCompoundDrawablesWithIntrinsicBounds(
                    tintDrawable(newCouponIcon, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))),
                    null,
                    null,
                    null);
        } catch (Exception eImgNew) {}

        /* Imposta il testo o l'icona del pulsante menu */
        if (!preferences.getString("pref_tb06", "").equals("")) {
            // A non-empty pref_tb06 puts text on the menu button and skips the icon entirely.
            menuButton.setText(preferences.getString("pref_tb06", ""));
        } else {
            try {
                // pref_menuicon names a file in app-private storage, with ic_menu as the default
                // name; a missing or unreadable file throws and the catch uses the bundled icon
                // instead.
                try (FileInputStream in = openFileInput(preferences.getString("pref_menuicon", "ic_menu"))) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                // Scales the custom image to the pixel size of the bundled ic_menu, so any stored
                // image fits the button like the default icon; the resource is decoded twice, once
                // for each dimension.
                BitmapDrawable drawable = new BitmapDrawable(
                        getResources(),
                        Bitmap.createScaledBitmap(
                                bitmap,
                                BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(),
                                BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(),
                                true
                        )
                );
                menuButton.setCompoundDrawablesWithIntrinsicBounds(
                        tintDrawable(drawable, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))),
                        null,
                        null,
                        null);
            } catch (Exception eImg) {
                // Fallback to the bundled ic_menu, set untinted first so that a failing tint still
                // leaves an icon on the button.
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
                menuButton.setCompoundDrawablesWithIntrinsicBounds(
                        new BitmapDrawable(getResources(), bitmap),
                        null,
                        null,
                        null);
                BitmapDrawable menuIcon = new BitmapDrawable(getResources(), bitmap);
                menuButton.setCompoundDrawablesWithIntrinsicBounds(
                        tintDrawable(menuIcon, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))),
                        null,
                        null,
                        null);
            }
        }

        /* Effettua la costruzione del menu laterale */
        try {
            /* Prepara il menu laterale */
            slideMenu = (SlideMenu) findViewById(R.id.couponesito_slideMenu);
            try {
                // pref_tad03 is parsed as a decimal and multiplied by 1000, so "0.3" becomes 300.
                // An unset or non-numeric value throws NumberFormatException, and the call below
                // runs instead.
                slideMenu.init(this, R.menu.activity_menu, this,
                        (int) (Double.parseDouble(preferences.getString("pref_tad03", "")) * 1000.0),
                        getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                        getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03))
                );
            } catch (Exception e) {
                // Same call with Constants.Defaults.defaultValue scaled by 1000; both colour
                // arguments are the preference value prefixed with lbl_prefcolor.
                slideMenu.init(this, R.menu.activity_menu, this,
                        (Constants.Defaults.defaultValue * 1000),
                        getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                        getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03))
                );
            }

            /* Imposta la logo */
            try {
                // If no logo file was stored under pref_menulogo, or the file cannot be opened,
                // the catch loads the bundled logo_menu.
                try (FileInputStream in = openFileInput(preferences.getString("pref_menulogo", ""))) {
                    Bitmap menuLogo = BitmapFactory.decodeStream(in);
                    logoDrawable = new BitmapDrawable(getResources(), menuLogo);
                }
            } catch (Exception e) {
                logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
            }
            // buildSlideMenu, inherited from MenuActivity, receives the prefixed pref_c03 colour
            // and the logo bitmap.
            buildSlideMenu(slideMenu,
                    getString(R.string.lbl_prefcolor) + preferences.getString("pref_c03", getResources().getString(R.string.lbl_c03)),
                    logoDrawable.getBitmap()
            );

            /* Apre/chiude il menu laterale al clic sul pulsante menu */
            menuButton.setOnClickListener(new View.OnClickListener() {
                // The colours are read again on each click, so a change to the preferences applies
                // at the next toggle.
                @Override
                public void onClick(View v) {
                    /* Nasconde la keyboard */
                    hideKeyboard();

                    /* Apre/chiude il menu laterale con i colori impostati */
                    slideMenu.toggle(
                            getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                            getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }
            });
        } catch (Exception e) {
            // Any failure while preparing the menu hides the button, so a menu that may not be
            // initialised cannot be toggled; as INVISIBLE, the button still keeps its space in the
            // layout.
            menuButton.setVisibility(View.INVISIBLE);
        }

        /* Gestione clic nuovo coupon */
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions are swallowed here: if extras is null, the keyboard is hidden but no
                // navigation happens and the screen stays open.
                try {
                    /* Chiude la tastiera */
                    hideKeyboard();

                    /* Torna alla prima schermata */
                    Bundle mainBundle = new Bundle();
                    Intent intent = new Intent(CouponEsitoActivity.this, CouponMainActivity.class);
                    // Only TITOLO and PARAM01 to PARAM04 are passed back to CouponMainActivity;
                    // the coupon result keys are not forwarded.
                    mainBundle.putString("TITOLO", extras.getString("TITOLO"));
                    mainBundle.putString("PARAM01", extras.getString("PARAM01"));
                    mainBundle.putString("PARAM02", extras.getString("PARAM02"));
                    mainBundle.putString("PARAM03", extras.getString("PARAM03"));
                    mainBundle.putString("PARAM04", extras.getString("PARAM04"));
                    intent.putExtras(mainBundle);
                    /* Attiva l'activity principale */
                    startActivity(intent);
                    /* Chiude l'activity corrente */
                    finish();
                } catch (Exception e) {}
            }
        });

    }

    /**
     * @prototype onOptionsItemSelected(MenuItem item)
     * @header Apre/chiude il menu laterale con il pulsante home
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home action toggles the slide menu with the same prefixed colours as the menu
        // button; the item is still passed to super, and its result is returned.
        if (itemId == android.R.id.home) {
            slideMenu.toggle(
                    getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
                    getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @prototype onResume()
     * @header Esegue l'aggiornamento su ripristino della view
     */
    @Override
    public void onResume() {
        super.onResume();

        /* Controlla l'effettico stato della rete */
        updateNetworkState();
        // Only the network state is checked again here, not the credentials; no early return is
        // needed because nothing follows the alert.
        if (!online) {
            /* Istanzia */
            AlertDialog offlineAlert = new AlertDialog.Builder(this).create();
            offlineAlert.setMessage(getString(R.string.msg_alert_offline_ko));
            offlineAlert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                    /* Apre la LoginActivity */
                    Bundle newBundle = new Bundle();
                    // Same redirect as in onCreate: LoginActivity receives the offline message as
                    // ERRDESCR, and this activity finishes.
                    Intent intent = new Intent(CouponEsitoActivity.this, LoginActivity.class);
                    newBundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    intent.putExtras(newBundle);
                    /* Attiva l'activity di Login */
                    startActivity(intent);
                    /* Chiude l'activity corrente */
                    finish();
                }
            });
            offlineAlert.show();
        }
    }

}
