/*
 * Screen where the user types a whole number of points for a card operation, checks it against
 * bounds passed in the launching intent and hands the value on to the next step. onCreate first
 * requires the inherited online flag to be true and a saved login and password to be non-empty;
 * otherwise it shows an alert whose OK button opens LoginActivity, and returns before any view is
 * bound. When those checks pass it binds the views, colours them from shared preferences, fills
 * optional labels from the intent extras and installs three button listeners. Avanti forwards the
 * extras plus the entered points, while Annulla and Indietro go back with a smaller set of keys;
 * each of them finishes this screen.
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

/**
 * Activity for the points-entry step; its state is the bound views, the preferences handle and the
 * extras bundle captured in onCreate, which the click listeners read later.
 */
public class PuntiActivity extends BaseActivity {

	//Input TextBox
	private EditText txtInputValue;

	//Buttons
	private Button btnAvanti, btnAnnulla, btnIndietro;

	//Layouts
	private LinearLayout layoutFixedElem, layoutMovimentoParam;

	//TextView
    private TextView txtErrors, txtTitle, txtInputTitle, txtLabelOperazione, txtMinval, txtMaxval,txtLabelRigaTesto01, txtLabelRigaTesto02, txtLabelRigaTesto03;

    //Boolean for check valid input
    private Boolean mBoolInputValid = false;

    //Function vars
    private Bundle extras = new Bundle();
    private String appDesc = "";

    // User Preferences
    private SharedPreferences _preferences;

    //Bitmap declarations
    private Bitmap img;
		
	/**
	 * The system back key does not take the default route, which would just finish this screen; it
	 * is handed to the inherited handleBackPress() instead.
	 */
	@Override
	public void onBackPressed() {
		handleBackPress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call further down, or every lookup would
        // return null.
        setContentView(R.layout.movimentoparam_layout);

        // The network state is refreshed here so that the online flag tested a few lines below
        // reflects the current connection.
        updateNetworkState();

        _preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String username = _preferences.getString("pref_login","");
        // The password is read from pref_password, falling back to pref_pwd and then to an empty
        // string, so a value saved under either key counts as a password.
        String password = _preferences.getString("pref_password", _preferences.getString("pref_pwd", ""));

        // Being offline, or having either credential empty, blocks the screen: the user must
        // acknowledge the alert and is sent back to login.
        if (!online  || username.equals("") || password.equals("")) {

            AlertDialog alertDialog = new AlertDialog.Builder(PuntiActivity.this).create();
            alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
            alertDialog.setButton(
                    getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        // OK cancels the dialog and opens LoginActivity with the same offline
                        // message under ERRDESCR, so the login screen can show why the user landed
                        // there.
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Bundle errbundle = new Bundle();
                            Intent errintent = new Intent(PuntiActivity.this, LoginActivity.class);
                            errbundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                            errintent.putExtras(errbundle);
                            finish();
                                    startActivity(errintent);
                            }
                        });
                alertDialog.show();

            // Returning here skips every view lookup and listener below, so the view fields stay
            // null on this path; onResume therefore looks up txtErrors again on its own.
            return;
                    }
            //Retrieve info from intent
            extras = getIntent().getExtras();

            //Cast UI Components
            btnAvanti = (Button)findViewById(R.id.movimentoparam_btnAvanti);
            btnAnnulla = (Button)findViewById(R.id.movimentoparam_btnAnnulla);
            btnIndietro = (Button)findViewById(R.id.movimentoparam_btnIndietro);
            txtInputValue = (EditText)findViewById(R.id.movimentoparam_txtInputValue);
            // The header layout and the main layout are coloured separately below, so both must be
            // found here.
            layoutFixedElem = (LinearLayout)findViewById(R.id.movimentoparam_Header);
            layoutMovimentoParam = (LinearLayout)findViewById(R.id.movimentoparam_Layout);
            txtMinval= (TextView)findViewById(R.id.movimentoparam_txtMinVal);
            txtMaxval = (TextView)findViewById(R.id.movimentoparam_txtMaxVal);
            txtTitle = (TextView)findViewById(R.id.movimentoparam_txtTitle);
            txtErrors = (TextView)findViewById(R.id.movimentoparam_txtErrors);

            txtInputTitle = (TextView)findViewById(R.id.movimentoparam_txtInputTitle);
            txtLabelRigaTesto01= (TextView)findViewById(R.id.movimentoparam_txtRigaTesto01);
            txtLabelRigaTesto02= (TextView)findViewById(R.id.movimentoparam_txtRigaTesto02);
            txtLabelRigaTesto03= (TextView)findViewById(R.id.movimentoparam_txtRigaTesto03);
            txtLabelOperazione = (TextView)findViewById(R.id.movimentoparam_txtOperazione);

            // Input Method Options
            txtInputValue.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            //Manage Hint
            txtInputValue.setHint(getResources().getString(R.string.lbl_inserirepunti));

            //Show Title
            txtTitle.setText(getResources().getString(R.string.title_punti));

            //Load user preferences to personalize UI
            //Set color of top header area
            setLayoutAndTextColors(layoutFixedElem,txtTitle,_preferences.getString("pref_c01",getResources().getString(R.string.lbl_c01)), _preferences.getString("pref_fc01",getResources().getString(R.string.lbl_fc01)));

            //Set color of main background area
            setLayoutColor(layoutMovimentoParam,_preferences.getString("pref_c02",getResources().getString(R.string.lbl_c02)));

            //Set color of all texts
            setTextViewColor(txtMinval,_preferences.getString("pref_fc02",getResources().getString(R.string.lbl_fc02)));
            // Every text view uses the same text colour, pref_fc02, falling back to the lbl_fc02
            // resource when no preference is saved.
            setTextViewColor(txtMaxval,_preferences.getString("pref_fc02",getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(txtErrors,_preferences.getString("pref_fc02",getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(txtInputTitle,_preferences.getString("pref_fc02",getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(txtLabelRigaTesto01,_preferences.getString("pref_fc02",getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(txtLabelRigaTesto02,_preferences.getString("pref_fc02",getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(txtLabelRigaTesto03,_preferences.getString("pref_fc02",getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(txtLabelOperazione,_preferences.getString("pref_fc02",getResources().getString(R.string.lbl_fc02)));

            //Set colors of all buttons
            setButtonAllColors(btnAvanti,_preferences.getString("pref_c01",getResources().getString(R.string.lbl_c01)), _preferences.getString("pref_bc02",getResources().getString(R.string.lbl_cb07)));
            // Forward and cancel buttons get pref_c01 and pref_bc02 as their two colours, with
            // lbl_c01 and lbl_cb07 as the resource defaults.
            setButtonAllColors(btnAnnulla,_preferences.getString("pref_c01",getResources().getString(R.string.lbl_c01)), _preferences.getString("pref_bc02",getResources().getString(R.string.lbl_cb07)));
            // The back button uses setButtonColors with the same two colours as the other
            // buttons.
            setButtonColors(btnIndietro,_preferences.getString("pref_c01",getResources().getString(R.string.lbl_c01)), _preferences.getString("pref_bc02",getResources().getString(R.string.lbl_cb07)));

            //Manage custom back button text or icon
            if (!_preferences.getString("pref_tb07","").equals("")) {
                // A non-empty pref_tb07 turns the back button into a text button, and no icon is
                // loaded in that case.
                btnIndietro.setText(_preferences.getString("pref_tb07",""));
            } else {
                // The icon file named by pref_backicon (default "ic_back") is read from
                // app-private storage and scaled to the size of the bundled ic_back drawable, so a
                // custom icon takes the same space as the default one; a missing file, or one
                // BitmapFactory cannot decode (which leaves img null), ends in the catch below.
                try {
                    //Try to get backicon from application local memory
                    try (FileInputStream fis = openFileInput(_preferences.getString("pref_backicon", "ic_back"))) {
                        img = BitmapFactory.decodeStream(fis);
                    }
                    Bitmap bitmapOrig = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
                    BitmapDrawable icon = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(img, bitmapOrig.getWidth(), bitmapOrig.getHeight(), true));
                    // The scaled custom icon is tinted with pref_cb07, falling back to the
                    // lbl_cb07 resource.
                    btnIndietro.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon,_preferences.getString("pref_cb07",getString(R.string.lbl_cb07))), null, null, null);

                } catch (Exception e) {
                    //Try to retrieve back icon from res/drawable folder
                    img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
                    // Fallback path: the bundled ic_back bitmap is used unscaled, since it already
                    // has the reference size.
                    btnIndietro.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), img), null, null, null);
                    BitmapDrawable icon = new BitmapDrawable(getResources(),img);
                    // This call replaces the drawable set just above, so the button ends up
                    // showing the bundled icon tinted with pref_cb07.
                    btnIndietro.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon,_preferences.getString("pref_cb07",getString(R.string.lbl_cb07))), null, null, null);
                }
            }


            // Forward and cancel icons are tinted with pref_bc02 (default lbl_bc02); any failure
            // is swallowed, leaving the button with whatever drawable was set before the error.
            try{
                //Set icon colors
                img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
                btnAvanti.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), img), null, null, null);
                BitmapDrawable icon = new BitmapDrawable(getResources(), img);
                btnAvanti.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon,_preferences.getString("pref_bc02",getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception e) {}

            try{
                //Set icon colors
                img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_annulla);
                btnAnnulla.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), img), null, null, null);
                BitmapDrawable icon = new BitmapDrawable(getResources(), img);
                btnAnnulla.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon,_preferences.getString("pref_bc02",getString(R.string.lbl_bc02))), null, null, null);
            } catch (Exception e) {}

            //Manage MinVal MaxVal visibility
            try {
                // When CATEGORIA is "S" and pref_calcolocat is also "S", both bound labels are
                // hidden. If the intent carried no extras, getExtras() returned null and the
                // resulting NullPointerException reaches the outer catch, which hides both labels.
                if (extras.getString("CATEGORIA").equals("S") && _preferences.getString("pref_calcolocat","N").equals("S")){
                    if (_preferences.getString("pref_calcolocat","N").equals("S")) {
                        txtMaxval.setVisibility(View.GONE);
                        txtMinval.setVisibility(View.GONE);

                    } else {
                        try {
                            // The minimum is shown only when it is non-empty and parses to more
                            // than 1: "0" or "1" hides the label, "50" shows "<label>: 50", and a
                            // missing or non-numeric value throws and also hides it.
                            if (extras.getString("MINVAL").equals("") || Integer.parseInt(extras.getString("MINVAL")) <= 1) {
                                txtMinval.setVisibility(View.GONE);
                            } else {
                                txtMinval.setText(getResources().getString(R.string.lbl_minvalpunti) + ": " + extras.getString("MINVAL"));
                            }
                        } catch (Exception e) {
                            txtMinval.setVisibility(View.GONE);
                        }

                        try {
                            // The maximum is shown whenever it is non-empty, without being parsed,
                            // so any text it holds is displayed as it is.
                            if (extras.getString("MAXVAL").equals("")) {
                                txtMaxval.setVisibility(View.GONE);
                            } else {
                                txtMaxval.setText(getResources().getString(R.string.lbl_maxvalpunti) + ": " + extras.getString("MAXVAL"));
                            }
                        } catch (Exception e) {
                            txtMaxval.setVisibility(View.GONE);
                        }

                    }
                } else {
                    // Without the category calculation the same display rules apply: a minimum
                    // greater than 1 and any non-empty maximum are shown.
                    try {
                        if (extras.getString("MINVAL").equals("") || Integer.parseInt(extras.getString("MINVAL")) <= 1) {
                            txtMinval.setVisibility(View.GONE);
                        } else {
                            txtMinval.setText(getResources().getString(R.string.lbl_minvalpunti) + ": " + extras.getString("MINVAL"));
                        }
                    } catch (Exception e) {
                        txtMinval.setVisibility(View.GONE);
                    }

                    try {
                        if (extras.getString("MAXVAL").equals("")) {
                            txtMaxval.setVisibility(View.GONE);
                        } else {
                            txtMaxval.setText(getResources().getString(R.string.lbl_maxvalpunti) + ": " + extras.getString("MAXVAL"));
                        }
                    } catch (Exception e) {
                        txtMaxval.setVisibility(View.GONE);
                    }

                }
            } catch (Exception e) {
                txtMinval.setVisibility(View.GONE);
                txtMaxval.setVisibility(View.GONE);
            }

            //Manage first Label
            try {
                // Each optional text line is shown only when its extra is non-empty; a missing key
                // gives null, the equals call throws, and the catch hides and clears the label.
                if (!extras.getString("RIGATESTO01").equals("")){
                    txtLabelRigaTesto01.setVisibility(View.VISIBLE);
                    txtLabelRigaTesto01.setText(extras.getString("RIGATESTO01"));
                } else {
                    txtLabelRigaTesto01.setVisibility(View.GONE);
                }
            } catch (Exception e){
                txtLabelRigaTesto01.setVisibility(View.GONE);
                txtLabelRigaTesto01.setText("");
            }

            //Manage second Label
            try {
                if (!extras.getString("RIGATESTO02").equals("")){
                    txtLabelRigaTesto02.setVisibility(View.VISIBLE);
                    txtLabelRigaTesto02.setText(extras.getString("RIGATESTO02"));
                } else {
                    txtLabelRigaTesto02.setVisibility(View.GONE);
                }
            } catch (Exception e){
                txtLabelRigaTesto02.setVisibility(View.GONE);
                txtLabelRigaTesto02.setText("");
            }

            //Manage third Label
            try {
                if (!extras.getString("RIGATESTO03").equals("")){
                    txtLabelRigaTesto03.setVisibility(View.VISIBLE);
                    txtLabelRigaTesto03.setText(extras.getString("RIGATESTO03"));
                } else {
                    txtLabelRigaTesto03.setVisibility(View.GONE);
                }
            } catch (Exception e){
                txtLabelRigaTesto03.setVisibility(View.GONE);
                txtLabelRigaTesto03.setText("");
            }


            try {
                // A missing DESCROPE does not throw, because string concatenation turns null into
                // "null"; the catch is reached only when extras itself is null.
                txtLabelOperazione.setText(getResources().getString(R.string.lbl_operazione) + ": " + extras.getString("DESCROPE"));
            } catch (Exception e) {
                txtLabelOperazione.setText("");
            }

            //Input Text filter
            txtInputValue.setKeyListener(DigitsKeyListener.getInstance("0123456789"));


            //Set OnClick input listener
            txtInputValue.setOnClickListener(new View.OnClickListener() {
                // Tapping the input field clears any error left by a previous Avanti press.
                public void onClick(View v) {
                    txtErrors.setText("");
                }
            });

            //Set OnClick button listener
            btnAvanti.setOnClickListener(new View.OnClickListener() {
                // Avanti checks the entered points and, if they are valid, forwards them together
                // with the original extras. Only digits can be typed, because of the key listener
                // set above.
                public void onClick(View v) {
                    // Every button press hides the keyboard.
                    hideKeyboard();

                    //Check if the input value is not empty
                    if (!txtInputValue.getText().toString().equals("")) {

                        //Check if the input is inside min-max range
                        try {

                            // An empty MINVAL means there is no lower bound. For example, with
                            // MINVAL "10" and MAXVAL "100", an input of "50" passes both checks,
                            // while "5" fails here and the maximum is never checked.
                            if (!extras.getString("MINVAL").equals("")) {
                                mBoolInputValid = Integer.parseInt(txtInputValue.getText().toString()) >= Integer.parseInt(extras.getString("MINVAL"));
                            } else {
                                mBoolInputValid = true;
                            }

                            if (mBoolInputValid) {
                                if (!extras.getString("MAXVAL").equals("")) {
                                    mBoolInputValid = Integer.parseInt(txtInputValue.getText().toString()) <= Integer.parseInt(extras.getString("MAXVAL"));
                                } else {
                                    mBoolInputValid = true;
                                }
                            }
                        } catch (Exception e) {
                            mBoolInputValid = false;
                        }


                        // The length limit of 1 to 10 characters is tested in addition to the
                        // range, so the empty case is caught here as well.
                        if (mBoolInputValid && txtInputValue.length() > 0 && txtInputValue.length() <= 10) {
                            try {
                                Bundle bundle = new Bundle();
                                // Get new Intent
                                Intent intent;
                                // The constant-first equals is null-safe, so a missing CATEGORIA
                                // sends the user to RiepilogoActivity rather than throwing.
                                if ("S".equals(extras.getString("CATEGORIA"))) {
                                    intent = new Intent(PuntiActivity.this, CategoriaActivity.class);
                                } else {
                                    intent = new Intent(PuntiActivity.this, RiepilogoActivity.class);
                                }
                                //ReLoad Init parameters
                                bundle.putString("TITOLO", extras.getString("TITOLO"));
                                bundle.putString("TIPOOPE", extras.getString("TIPOOPE"));
                                bundle.putString("IDCAUSALE", extras.getString("IDCAUSALE"));
                                bundle.putString("IDCARD", extras.getString("IDCARD"));
                                bundle.putString("SALDOR", extras.getString("SALDOR"));
                                bundle.putString("SALDOP", extras.getString("SALDOP"));
                                bundle.putString("RICHIESTAPIN", extras.getString("RICHIESTAPIN"));
                                bundle.putString("CATEGORIA", extras.getString("CATEGORIA"));
                                bundle.putString("DESCROPE", extras.getString("DESCROPE"));
                                // The typed points travel as VALPUNTI, still as text. The amount,
                                // phone, category and prize fields are reset to empty strings, and
                                // PREVACTIVITY and TIPOS are both set to "P" to mark this points
                                // step.
                                bundle.putString("VALPUNTI", txtInputValue.getText().toString());
                                bundle.putString("VALIMPORTO", "");
                                bundle.putString("TELEFONO", "");
                                bundle.putString("CATDESCR", "");
                                bundle.putString("CATPROD", "");
                                bundle.putString("PREVACTIVITY", "P");
                                bundle.putString("DESCPREMIO", "");
                                // The bounds and the movement-condition keys are passed on
                                // unchanged so the next screen receives the same limits.
                                bundle.putString("MINVAL", extras.getString("MINVAL"));
                                bundle.putString("MAXVAL", extras.getString("MAXVAL"));
                                bundle.putString("MOVCOND", extras.getString("MOVCOND"));
                                bundle.putString("MOVCONDIMPORTO", extras.getString("MOVCONDIMPORTO"));
                                bundle.putString("MOVCONDMINVAL", extras.getString("MOVCONDMINVAL"));
                                bundle.putString("MOVCONDMAXVAL", extras.getString("MOVCONDMAXVAL"));
                                bundle.putString("CLIENTEDESCR", extras.getString("CLIENTEDESCR"));
                                bundle.putString("TIPOS", "P");
                                bundle.putString("BCLILIST", extras.getString("BCLILIST"));
                                bundle.putString("PARAM01", extras.getString("PARAM01"));
                                bundle.putString("PARAM02", extras.getString("PARAM02"));
                                bundle.putString("PARAM03", extras.getString("PARAM03"));
                                bundle.putString("PARAM04", extras.getString("PARAM04"));
                                bundle.putString("RIGATESTO01", extras.getString("RIGATESTO01"));
                                bundle.putString("RIGATESTO02", extras.getString("RIGATESTO02"));
                                bundle.putString("RIGATESTO03", extras.getString("RIGATESTO03"));
                                bundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
                                // Put all bundle into intent
                                intent.putExtras(bundle);
                                // Start next activity
                                startActivity(intent);
                                // The next screen is started before this one finishes; an
                                // exception while building the intent is swallowed, and the screen
                                // stays as it is with no message.
                                finish();
                            } catch (Exception e) {
                            }
                        } else {
                            // A non-empty value that fails the range or length check gets the
                            // "points not valid" message.
                            txtErrors.setText(getResources().getString(R.string.lbl_punti_nonvalidi));
                        }
                    } else {
                        // An empty field gets a separate message about an incorrect number of
                        // points.
                        txtErrors.setText(getResources().getString(R.string.lbl_numpuntinoncorretto));
                    }
                }
            });

            //Set OnClick button listener
            btnAnnulla.setOnClickListener(new View.OnClickListener() {
                // Annulla goes back to MovimentoMainActivity and carries only the title, PARAM01
                // to PARAM04 and TIPOMAIN.
                public void onClick(View v) {
                    hideKeyboard();
                    Bundle bundle = new Bundle();
                    // Get new Intent
                    Intent intent;
                    // Set Intent
                    intent = new Intent(PuntiActivity.this, MovimentoMainActivity.class);
                    //ReLoad Init parameters
                    try{
                        // A missing or empty TITOLO is replaced by the title_movimento string; if
                        // reading it throws, the catch puts in the same default.
                        bundle.putString("TITOLO", extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")?extras.getString("TITOLO"):getString(R.string.title_movimento));
                    } catch (Exception e) {
                        bundle.putString("TITOLO", getString(R.string.title_movimento));
                    }
                    bundle.putString("PARAM01", extras.getString("PARAM01"));
                    bundle.putString("PARAM02", extras.getString("PARAM02"));
                    bundle.putString("PARAM03", extras.getString("PARAM03"));
                    bundle.putString("PARAM04", extras.getString("PARAM04"));
                    bundle.putString("TIPOMAIN",extras.getString("TIPOMAIN"));
                    // Put all bundle into intent
                    intent.putExtras(bundle);
                    // Start MovimentoMainActivity
                    startActivity(intent);
                    finish();
                }
            });

            //Set OnClick button listener
            btnIndietro.setOnClickListener(new View.OnClickListener() {
                // Indietro returns to OpeListActivity with the card, customer and list keys, so
                // the previous list can be rebuilt.
                public void onClick(View v) {
                    hideKeyboard();
                    // Any exception while building or starting the OpeListActivity intent switches
                    // to the MovimentoMainActivity route in the catch, which sends the smaller set
                    // of keys used by Annulla.
                    try{
                        Bundle bundle = new Bundle();
                        // Get new Intent
                        Intent intent;
                        // Set Intent
                        intent = new Intent(PuntiActivity.this, OpeListActivity.class);
                        //ReLoad Init parameters
                        bundle.putString("IDCARD", extras.getString("IDCARD"));
                        bundle.putString("CLIENTEDESCR", extras.getString("CLIENTEDESCR"));
                        bundle.putString("BCLILIST", extras.getString("BCLILIST"));
                        try{
                            // The title follows the same rule as in Annulla: the value from extras
                            // when it is present and non-empty, otherwise title_movimento.
                            bundle.putString("TITOLO", extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")?extras.getString("TITOLO"):getString(R.string.title_movimento));
                        } catch (Exception e) {
                            bundle.putString("TITOLO", getString(R.string.title_movimento));
                        }
                        bundle.putString("PARAM01", extras.getString("PARAM01"));
                        bundle.putString("PARAM02", extras.getString("PARAM02"));
                        bundle.putString("PARAM03", extras.getString("PARAM03"));
                        bundle.putString("PARAM04", extras.getString("PARAM04"));
                        bundle.putString("TIPOMAIN",extras.getString("TIPOMAIN"));
                        // Put all bundle into intent
                        intent.putExtras(bundle);
                        // Start OpeListActivity
                        startActivity(intent);
                        finish();

                    } catch (Exception e){
                        //Create new intent to leave activity and to return to MovimentoMainActivity
                        Bundle bundle = new Bundle();
                        // Get new Intent
                        Intent intent;
                        // Set Intent
                        intent = new Intent(PuntiActivity.this, MovimentoMainActivity.class);
                        //ReLoad Init parameters
                        try{
                            bundle.putString("TITOLO", extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")?extras.getString("TITOLO"):getString(R.string.title_movimento));

                        } catch (Exception me) {
                            bundle.putString("TITOLO", getString(R.string.title_movimento));
                        }
                        bundle.putString("PARAM01", extras.getString("PARAM01"));
                        bundle.putString("PARAM02", extras.getString("PARAM02"));
                        bundle.putString("PARAM03", extras.getString("PARAM03"));
                        bundle.putString("PARAM04", extras.getString("PARAM04"));
                        bundle.putString("TIPOMAIN",extras.getString("TIPOMAIN"));
                        // Put all bundle into intent
                        intent.putExtras(bundle);
                        // Start MovimentoMainActivity
                        startActivity(intent);
                        finish();
                    }
                }
            });
	}

    /**
     * When the screen returns to the foreground, the connection is checked again and an offline
     * state is reported in the error label instead of a dialog.
     */
    @Override
    public void onResume(){
        super.onResume();
        // onResume also runs straight after onCreate, so updateNetworkState() is called twice on first
        // start.
        updateNetworkState();
        if (!online) {
            // txtErrors is looked up again because on the offline path of onCreate the method
            // returned before assigning it, and here it would otherwise be null.
            txtErrors = (TextView)findViewById(R.id.movimentoparam_txtErrors);
            txtErrors.setText(getResources().getString(R.string.msg_alert_offline_ko));
        }
    }

	/**
	 * Any touch on the screen hides the keyboard. Returning true marks the event as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This handler receives only touch events that no child view consumed, so a tap on blank
		// screen space dismisses the keyboard.
		hideKeyboard();
		return true;
	}
}
