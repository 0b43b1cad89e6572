/*
 * Android screen that asks for a phone number, digits only, while an operation carried in the
 * launching intent's extras is in progress, then passes those extras on. onCreate first checks
 * that the device is online and that a login and a password are stored; if not, it only shows a
 * dialog that leads back to LoginActivity. Otherwise it binds the views, colours them from shared
 * preferences, and shows up to three optional text lines and the operation label from the extras.
 * It then wires three buttons: next goes to RiepilogoActivity with the number added, cancel to
 * MovimentoMainActivity, and back to OpeListActivity. Each button handler reads the incoming
 * Bundle kept in the extras field and finishes this activity once it starts the next one.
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
import android.text.method.DigitsKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;

import it.nbf.evoapplibrary.BaseActivity;

public class PremioActivity extends BaseActivity {
    private Boolean flagEnabled = false;
    private Bitmap iconBitmap;
    private LinearLayout mainLayout;
    private LinearLayout headerLayout;
    private EditText phoneInput;
    private Button nextButton;
    private Button cancelButton;
    private Button backButton;

    private SharedPreferences preferences;

    private TextView titleText;
    private TextView errorText;
    private TextView inputTitleText;
    private TextView line1Text;
    private TextView line2Text;
    private TextView line3Text;
    private TextView operationText;

    /**
     * Incoming intent extras, replaced in onCreate by getIntent().getExtras(). The click handlers
     * each declare a local Bundle also named extras for the outgoing intent, so they reach this
     * field as PremioActivity.this.extras; dropping that qualifier would read the still empty
     * outgoing Bundle instead.
     */
    private Bundle extras = new Bundle();
    private String errorMessage = "";


    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.movimentoparam_layout);
        updateNetworkState();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The screen is built only when online and both credentials are non-empty; the password is
        // read from pref_password and, when that key is absent, from pref_pwd. An empty stored
        // value counts as missing, so the else branch runs and none of the view fields is bound.
        if (online && (!this.preferences.getString("pref_login", "").equals("")) && (!this.preferences.getString("pref_password", this.preferences.getString("pref_pwd", "")).equals(""))) {

            extras = getIntent().getExtras();

            nextButton = (Button) findViewById(R.id.movimentoparam_btnAvanti);
            cancelButton = (Button) findViewById(R.id.movimentoparam_btnAnnulla);
            backButton = (Button) findViewById(R.id.movimentoparam_btnIndietro);
            mainLayout = (LinearLayout) findViewById(R.id.movimentoparam_Layout);
            headerLayout = (LinearLayout) findViewById(R.id.movimentoparam_Header);
            titleText = (TextView) findViewById(R.id.movimentoparam_txtTitle);
            errorText = (TextView) findViewById(R.id.movimentoparam_txtErrors);
            inputTitleText = (TextView) findViewById(R.id.movimentoparam_txtInputTitle);
            line1Text = (TextView) findViewById(R.id.movimentoparam_txtRigaTesto01);
            line2Text = (TextView) findViewById(R.id.movimentoparam_txtRigaTesto02);
            line3Text = (TextView) findViewById(R.id.movimentoparam_txtRigaTesto03);
            operationText = (TextView) findViewById(R.id.movimentoparam_txtOperazione);
            phoneInput = (EditText) findViewById(R.id.movimentoparam_txtInputValue);

            // si è reso necessario specificare un IME_FLAG_NO_EXTRACT_UI per impedire al tastierino di allagare tutto lo schermo in modalità full screen
            phoneInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            titleText.setText(getResources().getString(R.string.title_telefono));
            // Colour values come from preferences with string resource defaults; pref_fc02 is the
            // shared text colour for the error, input title, text lines and operation label set
            // below.
            setLayoutAndTextColors(headerLayout, titleText, this.preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), this.preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
            setLayoutColor(mainLayout, this.preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
            setTextViewColor(errorText, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));

            setTextViewColor(inputTitleText, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(line1Text, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(line2Text, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(line3Text, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(operationText, this.preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setButtonAllColors(nextButton, this.preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), this.preferences.getString("pref_bc02", getResources().getString(R.string.lbl_cb07)));
            setButtonAllColors(cancelButton, this.preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), this.preferences.getString("pref_bc02", getResources().getString(R.string.lbl_cb07)));
            setButtonColors(backButton, this.preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), this.preferences.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));

            // A non-empty pref_tb07 replaces the back icon with that text; only when it is empty
            // does the code try to load an icon file.
            if (!this.preferences.getString("pref_tb07", "").equals("")) {
                backButton.setText(this.preferences.getString("pref_tb07",""));
            } else {
                try {
                    // The icon file is read from the app's private files under the name stored in
                    // pref_backicon, default ic_back; try-with-resources closes the stream right
                    // after decoding, before the bitmap is scaled.
                    try (FileInputStream in = openFileInput(this.preferences.getString("pref_backicon", "ic_back"))) {
                        iconBitmap = BitmapFactory.decodeStream(in);
                    }
                    // dimensionamento dell'immagine in base alla dimensione dell'icona di default
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getHeight(), true));
                    // The icon is tinted with "pref_cb07", the same colour preference that
                    // setButtonColors receives.
                    backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, this.preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
                } catch (Exception ex) {
                    // nel caso in cui si verifichi un'eccezione carico l'icona di default
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
                    // Any exception in the block above, such as a missing file, ends here, and the
                    // bundled ic_back gets the same pref_cb07 tint a custom icon would.
                    backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, this.preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
                }
            }
            try {
                // The next and cancel icons come from bundled drawables and are tinted with
                // pref_bc02; an exception in either block is ignored and the button is left as it
                // stands.
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
                nextButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                nextButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, this.preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception ex) {

            }
            try {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_annulla);
                cancelButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                cancelButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, this.preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception ex) {

            }
            try {
                // Bundle.getString returns null for a missing key, so a missing RIGATESTO01 throws
                // on equals and the catch hides the line just as an empty value does. The blocks
                // for RIGATESTO02 and RIGATESTO03 follow the same rule.
                if (!extras.getString("RIGATESTO01").equals("")) {
                    line1Text.setVisibility(View.VISIBLE);
                    line1Text.setText(extras.getString("RIGATESTO01"));
                } else {
                    line1Text.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                line1Text.setVisibility(View.GONE);
                line1Text.setText("");
            }
            line2Text.setVisibility(View.GONE);
            try {
                if (!extras.getString("RIGATESTO02").equals("")) {
                    line2Text.setVisibility(View.VISIBLE);
                    line2Text.setText(extras.getString("RIGATESTO02"));
                } else {
                    line2Text.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                line2Text.setVisibility(View.GONE);
                line2Text.setText("");
            }
            try {
                if (!extras.getString("RIGATESTO03").equals("")) {
                    line3Text.setVisibility(View.VISIBLE);
                    line3Text.setText(extras.getString("RIGATESTO03"));
                } else {
                    line3Text.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                line3Text.setVisibility(View.GONE);
                line3Text.setText("");
            }
            try {
                // The operation line joins the lbl_premio label, a colon and DESCROPE; it is
                // cleared only if building that text throws.
                operationText.setText(getResources().getString(R.string.lbl_premio) + ": " + extras.getString("DESCROPE"));
            } catch (Exception ex) {
                operationText.setText("");
            }
            // Tapping the field clears any earlier validation or offline message.
            phoneInput.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    errorText.setText("");
                }
            });
            phoneInput.setHint(getResources().getString(R.string.lbl_inseriretelefono));
            // Only the characters 0 to 9 can be typed, so a leading plus sign or spaces cannot be
            // entered.
            phoneInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideKeyboard();
                    // A length is never negative, so the only rejection is a number longer than 16
                    // digits, and an empty field passes and is sent as an empty TELEFONO. Example:
                    // 17 digits shows lbl_tel_nonvalido and stays on this screen, while 10 digits
                    // moves on to the summary.
                    if (phoneInput.getText().length() >= 0 && phoneInput.getText().length() <= 16) {
                        Bundle extras = new Bundle();
                        Intent nextScreen = new Intent(PremioActivity.this, RiepilogoActivity.class);
                        extras.putString("TITOLO", PremioActivity.this.extras.getString("TITOLO"));
                        extras.putString("TIPOOPE", PremioActivity.this.extras.getString("TIPOOPE"));
                        extras.putString("IDCARD", PremioActivity.this.extras.getString("IDCARD"));
                        extras.putString("SALDOR", PremioActivity.this.extras.getString("SALDOR"));
                        extras.putString("SALDOP", PremioActivity.this.extras.getString("SALDOP"));
                        extras.putString("RICHIESTAPIN", PremioActivity.this.extras.getString("RICHIESTAPIN"));
                        extras.putString("IDPREMIO", PremioActivity.this.extras.getString("IDPREMIO"));
                        extras.putString("DESCRPREMIO", PremioActivity.this.extras.getString("DESCRPREMIO"));
                        extras.putString("DESCROPE", PremioActivity.this.extras.getString("DESCROPE"));
                        extras.putString("CLIENTEDESCR", PremioActivity.this.extras.getString("CLIENTEDESCR"));
                        // These six values are always sent empty and PREVACTIVITY is fixed to T,
                        // while the other keys copy the incoming extras unchanged; a key missing
                        // from the incoming Bundle is put as null.
                        extras.putString("VALIMPORTO", "");
                        extras.putString("VALPUNTI", "");
                        extras.putString("CATDESCR", "");
                        extras.putString("CATPROD", "");
                        extras.putString("MINVAL", "");
                        extras.putString("MAXVAL", "");
                        extras.putString("MOVCOND", PremioActivity.this.extras.getString("MOVCOND"));
                        extras.putString("MOVCONDIMPORTO", PremioActivity.this.extras.getString("MOVCONDIMPORTO"));
                        extras.putString("MOVCONDMINVAL", PremioActivity.this.extras.getString("MOVCONDMINVAL"));
                        extras.putString("MOVCONDMAXVAL", PremioActivity.this.extras.getString("MOVCONDMAXVAL"));
                        extras.putString("PREVACTIVITY", "T");
                        extras.putString("TELEFONO", phoneInput.getText().toString());
                        extras.putString("BCLILIST", PremioActivity.this.extras.getString("BCLILIST"));
                        try {
                            // MOSTRAPREMIO falls back to N if reading it throws.
                            extras.putString("MOSTRAPREMIO", PremioActivity.this.extras.getString("MOSTRAPREMIO"));
                        } catch (Exception ex) {
                            extras.putString("MOSTRAPREMIO", "N");
                        }
                        extras.putString("PARAM01", PremioActivity.this.extras.getString("PARAM01"));
                        extras.putString("PARAM02", PremioActivity.this.extras.getString("PARAM02"));
                        extras.putString("PARAM03", PremioActivity.this.extras.getString("PARAM03"));
                        extras.putString("PARAM04", PremioActivity.this.extras.getString("PARAM04"));
                        extras.putString("RIGATESTO01", PremioActivity.this.extras.getString("RIGATESTO01"));
                        extras.putString("RIGATESTO02", PremioActivity.this.extras.getString("RIGATESTO02"));
                        extras.putString("RIGATESTO03", PremioActivity.this.extras.getString("RIGATESTO03"));
                        extras.putString("TIPOMAIN", PremioActivity.this.extras.getString("TIPOMAIN"));
                        nextScreen.putExtras(extras);

                        // Finishing after startActivity takes this screen off the back stack, so
                        // going back from the summary does not return here.
                        startActivity(nextScreen);
                        finish();
                    } else {
                        errorText.setText(getResources().getString(R.string.lbl_tel_nonvalido));
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideKeyboard();
                    Bundle extras = new Bundle();
                    Intent nextScreen = new Intent(PremioActivity.this, MovimentoMainActivity.class);
                    try {
                        // TITOLO falls back to title_movimento when the key is absent or empty; a
                        // key present with a null value throws on equals and the catch applies the
                        // same fallback.
                        if (!PremioActivity.this.extras.containsKey("TITOLO") || PremioActivity.this.extras.getString("TITOLO").equals("")) {
                            extras.putString("TITOLO", getString(R.string.title_movimento));
                        } else {
                            extras.putString("TITOLO", PremioActivity.this.extras.getString("TITOLO"));
                        }
                    } catch (Exception ex) {
                        extras.putString("TITOLO", getString(R.string.title_movimento));
                    }
                    // Only TITOLO, the four PARAM values and TIPOMAIN are carried back; card,
                    // client and operation data are dropped.
                    extras.putString("PARAM01", PremioActivity.this.extras.getString("PARAM01"));
                    extras.putString("PARAM02", PremioActivity.this.extras.getString("PARAM02"));
                    extras.putString("PARAM03", PremioActivity.this.extras.getString("PARAM03"));
                    extras.putString("PARAM04", PremioActivity.this.extras.getString("PARAM04"));
                    extras.putString("TIPOMAIN", PremioActivity.this.extras.getString("TIPOMAIN"));
                    nextScreen.putExtras(extras);
                    startActivity(nextScreen);
                    finish();
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideKeyboard();
                    Bundle extras = new Bundle();
                    try {
                        // If building or starting the OpeListActivity intent throws, the catch
                        // sends the user to MovimentoMainActivity instead.
                        Intent nextScreen = new Intent(PremioActivity.this, OpeListActivity.class);
                        extras.putString("TITOLO", PremioActivity.this.extras.getString("TITOLO"));
                        extras.putString("IDCARD", PremioActivity.this.extras.getString("IDCARD"));
                        extras.putString("CLIENTEDESCR", PremioActivity.this.extras.getString("CLIENTEDESCR"));
                        extras.putString("BCLILIST", PremioActivity.this.extras.getString("BCLILIST"));
                        try {
                            extras.putString("MOSTRAPREMIO", PremioActivity.this.extras.getString("MOSTRAPREMIO"));
                        } catch (Exception ex) {
                            extras.putString("MOSTRAPREMIO", "N");
                        }
                        extras.putString("PARAM01", PremioActivity.this.extras.getString("PARAM01"));
                        extras.putString("PARAM02", PremioActivity.this.extras.getString("PARAM02"));
                        extras.putString("PARAM03", PremioActivity.this.extras.getString("PARAM03"));
                        extras.putString("PARAM04", PremioActivity.this.extras.getString("PARAM04"));
                        extras.putString("TIPOMAIN", PremioActivity.this.extras.getString("TIPOMAIN"));
                        nextScreen.putExtras(extras);
                        startActivity(nextScreen);
                        finish();
                    } catch (Exception ex) {
                        // The catch reuses the same outgoing Bundle, so keys put before the
                        // failure, such as IDCARD or BCLILIST, are sent along with the ones added
                        // here.
                        Intent nextScreen = new Intent(PremioActivity.this, MovimentoMainActivity.class);
                        extras.putString("TITOLO", PremioActivity.this.extras.getString("TITOLO"));
                        extras.putString("PARAM01", PremioActivity.this.extras.getString("PARAM01"));
                        extras.putString("PARAM02", PremioActivity.this.extras.getString("PARAM02"));
                        extras.putString("PARAM03", PremioActivity.this.extras.getString("PARAM03"));
                        extras.putString("PARAM04", PremioActivity.this.extras.getString("PARAM04"));
                        extras.putString("TIPOMAIN", PremioActivity.this.extras.getString("TIPOMAIN"));
                        nextScreen.putExtras(extras);
                        startActivity(nextScreen);
                        finish();
                    }
                }
            });
        } else {
            // se non posso capire se sono online o no restituisco il messaggio di errore e disabilito la maschera tornando alla maschera di login
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(getString(R.string.msg_alert_offline_ko));
            // On OK the dialog closes and LoginActivity opens with the offline message in
            // ERRDESCR; finish keeps this unbuilt screen off the back stack.
            dialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // passo il messaggio di errore alla maschera di login
                    Bundle ExtrasToEntry = new Bundle();
                    final Intent activityChange = new Intent(PremioActivity.this, LoginActivity.class);
                    ExtrasToEntry.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    activityChange.putExtras(ExtrasToEntry);
                    startActivity(activityChange);
                    finish();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
            updateNetworkState();
            // phoneInput stays null when onCreate took the offline branch, hence the check;
            // otherwise each return to the screen starts from an empty number.
            if (phoneInput != null) {
                phoneInput.setText("");
            }

        if (!online) {
        // errore di connessione
        errorText = (TextView) findViewById(R.id.movimentoparam_txtErrors);
        errorText.setText(getResources().getString(R.string.msg_alert_offline_ko));
    }

}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumes reach the activity and hide the keyboard; returning
        // true reports the event as handled.
        hideKeyboard();
        return true;
    }


}
