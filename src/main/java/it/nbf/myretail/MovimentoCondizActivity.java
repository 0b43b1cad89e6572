/*
 * Everything shown comes from the incoming extras and the preferences. Avanti checks the typed
 * credit against the bounds. Avanti and no-credit both pass a copy of the extras forward with
 * MOVCOND "S" added. Cancel returns to MovimentoMainActivity carrying only the title, PARAM01 to
 * PARAM04 and TIPOMAIN, so the movement's data is dropped. Back returns to ImportoActivity with
 * the extras unchanged. Each exit finishes this screen.
 */
package it.nbf.myretail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.BaseActivity;

import java.text.DecimalFormat;

/**
 * Conditional movement: lets the operator pay part of the amount with the card's credit, between
 * MOVCONDMINVAL and MOVCONDMAXVAL (as ImportoActivity computed them), or use none. The choice goes
 * on as MOVCONDIMPORTO ("x,yy", empty for none) with the other extras to CategoriaActivity (TIPOS
 * "T") or RiepilogoActivity. Its texts are the pref_movcond_msg01..05 of the configuration.
 */
public class MovimentoCondizActivity extends BaseActivity {

	private TextView titleText, operationText, valueText, creditText, messageText, minValText, maxValText, errorsText;
	private EditText creditInput;
	private Button nextButton, noCreditButton, cancelButton, backButton;
	private LinearLayout headerLayout, bodyLayout;

	private SharedPreferences preferences;

	/**
	 * An empty Bundle until onCreate replaces it with the intent's extras.
	 */
	private Bundle extras = new Bundle();

	@Override
	public void onBackPressed() {
		// System back goes to BaseActivity's handleBackPress, not along the back button's route to
		// ImportoActivity.
		handleBackPress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movimentocondiz_layout);

		updateNetworkState();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Same guard as the other movement screens: a connection and stored credentials.
		if (!online || preferences.getString("pref_login", "").equals("") || preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals("")) {
			showOfflineDialog(LoginActivity.class);
			// Returning here leaves the views unset and no listeners attached.
			return;
		}

		extras = getIntent().getExtras();

		headerLayout = (LinearLayout) findViewById(R.id.movimentocondiz_Header);
		bodyLayout = (LinearLayout) findViewById(R.id.movimentocondiz_Layout);
		titleText = (TextView) findViewById(R.id.movimentocondiz_txtTitle);
		operationText = (TextView) findViewById(R.id.movimentocondiz_txtOperazione);
		valueText = (TextView) findViewById(R.id.movimentocondiz_txtValue);
		creditText = (TextView) findViewById(R.id.movimentocondiz_txtCredito);
		messageText = (TextView) findViewById(R.id.movimentocondiz_txtMessaggio);
		minValText = (TextView) findViewById(R.id.movimentocondiz_txtMinVal);
		maxValText = (TextView) findViewById(R.id.movimentocondiz_txtMaxVal);
		errorsText = (TextView) findViewById(R.id.movimentocondiz_txtErrors);
		creditInput = (EditText) findViewById(R.id.movimentocondiz_txtInputValue);
		nextButton = (Button) findViewById(R.id.movimentocondiz_btnAvanti);
		noCreditButton = (Button) findViewById(R.id.movimentocondiz_btnNoCredito);
		cancelButton = (Button) findViewById(R.id.movimentocondiz_btnAnnulla);
		backButton = (Button) findViewById(R.id.movimentocondiz_btnIndietro);

		String currency = preferences.getString("pref_servimportovaluta", getString(R.string.lbl_euro));

		titleText.setText(text("pref_movcond_msg01", R.string.title_movcond));
		messageText.setText(text("pref_movcond_msg02", R.string.lbl_movcond_info));
		nextButton.setText(text("pref_movcond_msg03", R.string.lbl_movcond_usa));
		noCreditButton.setText(text("pref_movcond_msg04", R.string.lbl_movcond_nessuno));

		// pref_c01/pref_fc01 colour the header, pref_c02 the body and button backgrounds,
		// pref_bc02 the three action buttons, and pref_cb07 the back button.
		setLayoutAndTextColors(headerLayout, titleText, preferences.getString("pref_c01", getString(R.string.lbl_c01)), preferences.getString("pref_fc01", getString(R.string.lbl_fc01)));
		setLayoutColor(bodyLayout, preferences.getString("pref_c02", getString(R.string.lbl_c02)));
		setButtonAllColors(nextButton, preferences.getString("pref_c02", getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getString(R.string.lbl_bc02)));
		setButtonAllColors(noCreditButton, preferences.getString("pref_c02", getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getString(R.string.lbl_bc02)));
		setButtonAllColors(cancelButton, preferences.getString("pref_c02", getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getString(R.string.lbl_bc02)));
		setButtonColors(backButton, preferences.getString("pref_c01", getString(R.string.lbl_c01)), preferences.getString("pref_cb07", getString(R.string.lbl_cb07)));

		// Description, amount and balance are shown exactly as received; only the two bounds are
		// reformatted.
		operationText.setText(getString(R.string.lbl_operazione) + ": " + extras.getString("DESCROPE"));
		valueText.setText(getString(R.string.lbl_importodig) + ": " + currency + " " + extras.getString("VALIMPORTO"));
		creditText.setText(getString(R.string.lbl_creditodisponibile) + ": " + currency + " " + extras.getString("SALDOP"));
		// The bounds come as Double.toString values, e.g. "0.01" and "12.5".
		minValText.setText(getString(R.string.lbl_minvalimporto) + ": " + currency + " " + amount(Double.parseDouble(extras.getString("MOVCONDMINVAL"))));
		maxValText.setText(getString(R.string.lbl_maxvalimporto) + ": " + currency + " " + amount(Double.parseDouble(extras.getString("MOVCONDMAXVAL"))));
		// Back from the summary brings the earlier choice.
		if (extras.getString("MOVCONDIMPORTO") != null) creditInput.setText(extras.getString("MOVCONDIMPORTO"));

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				Double credit;
				try {
					// A comma is accepted as the decimal separator, so "3,5" becomes 3.5. Empty or
					// unreadable input becomes -1, which falls below any minimum of zero or more.
					credit = Double.parseDouble(creditInput.getText().toString().replace(",", "."));
				} catch (Exception ex) {
					credit = -1.0;
				}
				// The bounds are inclusive: with 0.01 and 12.5, the value 12.5 passes and 12.51
				// shows the error. The error text stays on screen until a later attempt succeeds
				// and leaves the screen.
				if (credit < Double.parseDouble(extras.getString("MOVCONDMINVAL")) || credit > Double.parseDouble(extras.getString("MOVCONDMAXVAL"))) {
					errorsText.setText(text("pref_movcond_msg05", R.string.lbl_movcond_fuorilimiti));
					return;
				}
				// The checked value goes on as text; for example, 3.5 becomes "3,50".
				goOn(amount(credit));
			}
		});

		noCreditButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				// An empty MOVCONDIMPORTO means no credit is used.
				goOn("");
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				// A fresh bundle, so none of the movement's data reaches MovimentoMainActivity.
				Bundle bundle = new Bundle();
				Intent intent = new Intent(MovimentoCondizActivity.this, MovimentoMainActivity.class);
				bundle.putString("TITOLO", extras.getString("TITOLO"));
				bundle.putString("PARAM01", extras.getString("PARAM01"));
				bundle.putString("PARAM02", extras.getString("PARAM02"));
				bundle.putString("PARAM03", extras.getString("PARAM03"));
				bundle.putString("PARAM04", extras.getString("PARAM04"));
				bundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				Intent intent = new Intent(MovimentoCondizActivity.this, ImportoActivity.class);
				// Passes the extras unchanged, so ImportoActivity gets back the data it sent.
				intent.putExtras(extras);
				startActivity(intent);
				finish();
			}
		});
	}

	/** Hands the extras on with the chosen credit, to the categories when the operation has them. */
	private void goOn(String credit) {
		// A copy, so extras itself stays as received.
		Bundle bundle = new Bundle(extras);
		Intent intent;
		bundle.putString("MOVCOND", "S");
		bundle.putString("MOVCONDIMPORTO", credit);
		// Only "S" leads to the categories; a null or any other value goes straight to the
		// summary.
		if ("S".equals(extras.getString("CATEGORIA"))) {
			intent = new Intent(MovimentoCondizActivity.this, CategoriaActivity.class);
			bundle.putString("TIPOS", "T");
		} else {
			intent = new Intent(MovimentoCondizActivity.this, RiepilogoActivity.class);
		}
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/** An amount as "x,yy". */
	private String amount(Double value) {
		// DecimalFormat follows the default locale. Where the decimal separator is already a
		// comma, the replace finds nothing and the result is the same.
		return new DecimalFormat("0.00").format(value).replace(".", ",");
	}

	/** The configured text, or the bundled one when the configuration leaves it empty. */
	private String text(String pref, int defaultText) {
		// A preference that is missing or "" both fall back to the string resource.
		return preferences.getString(pref, "").equals("") ? getString(defaultText) : preferences.getString(pref, "");
	}
}
