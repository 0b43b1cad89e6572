/*
 * Shows a read-only profile screen whose nine values come from default shared preferences. Its
 * labels, colors, menu button icon and slide menu are all styled from further preference keys that
 * fall back to string resources. onCreate calls updateNetworkState, then reads the inherited
 * online flag and checks that a login and a password are stored. If any check fails, it builds a
 * dialog whose OK button opens LoginActivity with the offline message under ERRDESCR and finishes
 * this activity, and all view setup is skipped. onResume repeats the offline dialog on each resume
 * while offline, and the built slide menu is toggled both by the menu button and by the home
 * action.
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

import it.nbf.evoslidemenu.SlideMenu;
import it.nbf.evoapplibrary.Constants;

public class ProfileActivity extends MenuActivity {
    //region Declarations
    private TextView codeLabel;
    private TextView ragSocLabel;
    private TextView addressLabel;
    private TextView capLabel;
    private TextView cittaLabel;
    private TextView provLabel;
    private TextView emailLabel;
    private TextView telLabel;
    private TextView idTermLabel;
    private TextView codeValue;
    private TextView ragSocValue;
    private TextView addressValue;
    private TextView capValue;
    private TextView cittaValue;
    private TextView provValue;
    private TextView emailValue;
    private TextView telValue;
    private TextView idTermValue;
    private TextView titleText;
    /**
     * Starts as an empty bundle but is replaced in onCreate by the launching intent's extras,
     * which can be null; the title lookup catches that case.
     */
    private Bundle extras = new Bundle();
    private Button menuButton;
    private SlideMenu slideMenu;
    /**
     * Logo passed to buildSlideMenu, decoded either from an app file or from the bundled logo_menu
     * drawable.
     */
    private BitmapDrawable logoDrawable;
    /**
     * Holds the decoded menu icon, from an app file or the bundled ic_menu fallback; it stays null
     * when a text label replaces the icon.
     */
    private Bitmap menuIconBitmap;
    private LinearLayout contentLayout;
    private LinearLayout headerLayout;
    /**
     * Assigned near the top of onCreate before the credential check, so it is set on both branches
     * for onOptionsItemSelected and the menu click listener.
     */
    private SharedPreferences preferences;
    //endregion

    //region Overrides

    @Override
    public void onBackPressed() {
        // Back presses go only to the inherited handleBackPress; the platform default is not
        // called here.
        handleBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_layout);
        // The online flag tested below is read right after this call, so the call must stay ahead
        // of the check.
        updateNetworkState();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The password check reads pref_password and, when that key is absent, pref_pwd, with an
        // empty string last; for example, pref_password unset and pref_pwd non-empty passes. Any
        // failed check skips every view lookup below, so all view fields, slideMenu included, stay
        // null.
        if (!online || preferences.getString("pref_login", "").equals("") || ((preferences.getString("pref_password",preferences.getString("pref_pwd","")).equals("")))) {
            AlertDialog offlineDialog = new AlertDialog.Builder(ProfileActivity.this).create();
            offlineDialog.setMessage(getString(R.string.msg_alert_offline_ko));
            // OK opens LoginActivity with the offline message as ERRDESCR and finishes this
            // screen, so back does not return to an unfilled profile.
            offlineDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Intent loginIntent = new Intent(ProfileActivity.this, LoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    loginIntent.putExtras(bundle);
                    startActivity(loginIntent);
                    ProfileActivity.this.finish();
                }
            });
            // Offline, onResume, which always follows, shows the same dialog.
            if (online) offlineDialog.show();
        } else {
            // Each value defaults to an empty string, so a missing key shows a blank field instead
            // of failing.
            String id = preferences.getString("pref_pdvid", "");
            String ragsoc = preferences.getString("pref_pdvragsoc", "");
            String indirizzo = preferences.getString("pref_pdvindirizzo", "");
            String cap = preferences.getString("pref_pdvcap", "");
            String citta = preferences.getString("pref_pdvcitta", "");
            String prov = preferences.getString("pref_pdvprov", "");
            String email = preferences.getString("pref_pdvemail", "");
            String tel = preferences.getString("pref_pdvtel", "");
            String idterm = preferences.getString("pref_pdvidterm", "");
            menuButton = (Button) findViewById(R.id.profile_menuButton);

            codeLabel = (TextView) findViewById(R.id.profile_lblCodice);
            ragSocLabel = (TextView) findViewById(R.id.profile_lblRagSoc);
            addressLabel = (TextView) findViewById(R.id.profile_lblIndirizzo);
            capLabel = (TextView) findViewById(R.id.profile_lblCap);
            cittaLabel = (TextView) findViewById(R.id.profile_lblCitta);
            provLabel = (TextView) findViewById(R.id.profile_lblProv);
            emailLabel = (TextView) findViewById(R.id.profile_lblEmail);
            telLabel = (TextView) findViewById(R.id.profile_lblTel);
            idTermLabel = (TextView) findViewById(R.id.profile_lblIdTerm);

            codeValue = (TextView) findViewById(R.id.profile_txtCodice);
            ragSocValue = (TextView) findViewById(R.id.profile_txtRagSoc);
            addressValue = (TextView) findViewById(R.id.profile_txtIndirizzo);
            capValue = (TextView) findViewById(R.id.profile_txtCap);
            cittaValue = (TextView) findViewById(R.id.profile_txtCitta);
            provValue = (TextView) findViewById(R.id.profile_txtProv);
            emailValue = (TextView) findViewById(R.id.profile_txtEmail);
            telValue = (TextView) findViewById(R.id.profile_txtTel);
            idTermValue = (TextView) findViewById(R.id.profile_txtIdTerm);

            titleText = (TextView) findViewById(R.id.profile_txtTitle);
            extras = getIntent().getExtras();


            contentLayout = (LinearLayout) findViewById(R.id.profile_Layout);
            headerLayout = (LinearLayout) findViewById(R.id.profile_Header);


            // getExtras can return null, and a TITOLO key that holds null makes equals throw; both
            // cases land in the catch, which shows the default profile title. An empty TITOLO also
            // falls back to that title.
            try {
                titleText.setText(extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("") ? extras.getString("TITOLO") : getString(R.string.title_profilo));
            } catch (Exception e) {
                titleText.setText(getResources().getString(R.string.title_profilo));
            }

            // The header background and title text use pref_c01 and pref_fc01, the content area
            // uses pref_c02, and every label and value below uses pref_fc02; each key falls back
            // to its matching lbl_ string resource when unset.
            setLayoutAndTextColors(headerLayout, titleText, this.preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), this.preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
            setLayoutColor(contentLayout, this.preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
            setTextViewColor(codeLabel, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(ragSocLabel, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(addressLabel, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(capLabel, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(cittaLabel, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(provLabel, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(emailLabel, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(telLabel, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(idTermLabel, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(codeValue, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(ragSocValue, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(addressValue, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(capValue, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(cittaValue, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(provValue, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(emailValue, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(telValue, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(idTermValue, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            // The menu button takes the header color pref_c01 together with pref_cb06, the same
            // color later used to tint its icon.
            setButtonColors(menuButton, this.preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), this.preferences.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));


            codeLabel.setText(getString(R.string.lbl_codice));
            ragSocLabel.setText(getString(R.string.lbl_ragsoc));
            addressLabel.setText(getString(R.string.lbl_indirizzo));
            capLabel.setText(getString(R.string.lbl_cap));
            cittaLabel.setText(getString(R.string.lbl_citta));
            provLabel.setText(getString(R.string.lbl_prov));
            emailLabel.setText(getString(R.string.lbl_email));
            telLabel.setText(getString(R.string.lbl_telefono));
            idTermLabel.setText(getString(R.string.lbl_idterm));

            // A non-empty pref_tb06 puts text on the menu button and no icon is loaded; otherwise
            // an icon is drawn at the button's left.
            if (!this.preferences.getString("pref_tb06", "").equals("")) {
                menuButton.setText(this.preferences.getString("pref_tb06", ""));
            } else {
                try {
                    // The icon is read from the app's private files under the name stored in
                    // pref_menuicon, and try-with-resources closes the stream before scaling.
                    try (FileInputStream is = openFileInput(this.preferences.getString("pref_menuicon", "ic_menu"))) {
                        menuIconBitmap = BitmapFactory.decodeStream(is);
                    }
                    // The custom icon is scaled to the width and height of the bundled ic_menu
                    // drawable, so a file of any size lines up with the default; for example, a
                    // 256 by 256 image ends up at the bundled icon's dimensions.
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(menuIconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, this.preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
                } catch (Exception e) {
                    // Any failure to open, decode or scale the custom icon falls back to the
                    // bundled ic_menu at its own size, tinted with the same pref_cb06 color.
                    menuIconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_menu);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), menuIconBitmap), null, null, null);
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), menuIconBitmap);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, this.preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
                }
            }

            // An exception while finding, initialising or building the slide menu leaves the
            // button invisible, which still keeps its space in the layout, and no click listener
            // is attached.
            try {
                slideMenu = (SlideMenu) findViewById(R.id.profile_slideMenu);
                try {
                    // pref_tad03 is parsed as a decimal number, multiplied by 1000 and truncated
                    // to int: "0.25" gives 250 and "1.5" gives 1500. An empty value throws
                    // NumberFormatException. Both menu colors are built by prefixing the
                    // lbl_prefcolor string to a color preference.
                    slideMenu.init(this, R.menu.activity_menu, this, (int) (Double.parseDouble(this.preferences.getString("pref_tad03", "")) * 1000), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                } catch (Exception e) {
                    // Falls back to the library's default duration when the preference is missing or invalid
                    slideMenu.init(this, R.menu.activity_menu, this, Constants.Defaults.defaultValue.intValue() * 1000, getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }

                try {
                    // The logo comes from an app file named in pref_menulogo; an exception while
                    // opening or reading it falls back to the bundled logo_menu drawable.
                    try (FileInputStream is = openFileInput(this.preferences.getString("pref_menulogo", ""))) {
                        Bitmap menuLogoBitmap = BitmapFactory.decodeStream(is);
                        logoDrawable = new BitmapDrawable(getResources(), menuLogoBitmap);
                    }
                } catch (Exception e) {
                    logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.logo_menu));
                }
                // The menu is built only after init succeeds, using the pref_c03 color and the
                // logo bitmap resolved above.
                buildSlideMenu(slideMenu, getString(R.string.lbl_prefcolor) + preferences.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());

                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden before the slide menu opens.
                        hideKeyboard();
                        // The color preferences are read again on each click, so values changed
                        // since onCreate take effect.
                        slideMenu.toggle(getString(R.string.lbl_prefcolor) + preferences.getString("pref_c03", getResources().getString(R.string.lbl_c03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                    }
                });
            } catch (Exception slideMenuException) {
                menuButton.setVisibility(View.INVISIBLE);
            }

            // Values are filled last, after styling and menu setup; because a slide menu failure
            // is caught above, these lines still run.
            codeValue.setText(id);
            ragSocValue.setText(ragsoc);
            addressValue.setText(indirizzo);
            capValue.setText(cap);
            cittaValue.setText(citta);
            provValue.setText(prov);
            emailValue.setText(email);
            telValue.setText(tel);
            idTermValue.setText(idterm);
            idTermValue.setText(idterm);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home action only toggles the slide menu. The event still goes to super, so the
        // superclass handling also runs. Opened offline or without credentials, the screen has no
        // slide menu.
        if (item.getItemId() == android.R.id.home && slideMenu != null) {
            slideMenu.toggle(getString(R.string.lbl_prefcolor) + preferences.getString("pref_c03", getResources().getString(R.string.lbl_c03)), getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate on each start and each return to the screen. It checks only the network,
     * not the stored credentials, and shows a fresh offline dialog each time the device is
     * offline.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateNetworkState();

        if (!online) {
            AlertDialog offlineDialog = new AlertDialog.Builder(ProfileActivity.this).create();
            offlineDialog.setMessage(getString(R.string.msg_alert_offline_ko));
            offlineDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Intent loginIntent = new Intent(ProfileActivity.this, LoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    loginIntent.putExtras(bundle);
                    startActivity(loginIntent);
                    ProfileActivity.this.finish();
                }
            });
            offlineDialog.show();
        }
    }
    //endregion
}
