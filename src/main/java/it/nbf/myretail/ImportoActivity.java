/*
 * Collects a money amount for an operation and passes it, with the launching intent's extras, to
 * the next screen. onCreate first checks the network and the stored login and password; if either
 * check fails it shows a dialog that opens LoginActivity and builds nothing else. Otherwise it
 * colours the views from preferences, shows the MINVAL/MAXVAL bounds (given in cents) and attaches
 * a watcher that turns the typed digits into an amount with two decimals. The next button checks
 * the amount against those bounds, then calls checkMovementConditions to pick
 * MovimentoCondizActivity, CategoriaActivity or RiepilogoActivity. The handlers share extras,
 * preferences and one decimalFormat, whose pattern each one resets before use.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.BaseActivity;

import java.io.FileInputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class ImportoActivity extends BaseActivity {

	private TextView titleText, minValText, maxValText, operationText, inputTitleText, rowText1, rowText2, rowText3, errorsText;
	private Button nextButton, cancelButton, backButton;
	private EditText amountInput;
	private LinearLayout headerLayout, bodyLayout;

	private SharedPreferences preferences;

	private Bitmap bitmap;

	/**
	 * Starts as an empty Bundle and is replaced by the launching intent's extras only on the
	 * online path of onCreate; every click handler reads its keys from this field.
	 */
	private Bundle extras = new Bundle();

	/**
	 * Limits computed by checkMovementConditions, in currency units rather than cents.
	 */
	private Double minMovImp, maxMovImp, cardBalanceMin, cardBalanceMax, minValue, maxValue, enteredValue, balance, defaultValue;
	/**
	 * Raw preference integers, in cents for the "V" type and in percent for the "P" type. They are
	 * parsed only when their preference is non-empty, so an unset preference leaves whatever value
	 * the field already held.
	 */
	private Integer minValueInt, maxValueInt, defaultValueInt;
	/**
	 * Type codes read by checkMovementConditions: "V" means a fixed value in cents and "P" means a
	 * percentage of the entered amount; any other code leaves the matching limit at its starting
	 * value.
	 */
	private String minValueType, maxValueType, defaultValueType;

	/**
	 * Shared by the text watcher and the next button, which switch it between the patterns "0.00"
	 * and "0"; each user creates a fresh instance before formatting, so none relies on the pattern
	 * another handler left.
	 */
	private DecimalFormat decimalFormat;

	/**
	 * inputValid carries the result from one validation step of the next-button click to the next;
	 * conditionsMet holds the result of the most recent checkMovementConditions call.
	 */
	private Boolean inputValid = false, conditionsMet;

	@Override
	public void onBackPressed() {
		handleBackPress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movimentoparam_layout);

		// The online flag must be refreshed before the check below, which reads it to choose
		// between the login redirect and the full screen setup.
		updateNetworkState();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Redirects when the device is offline, the stored login is empty, or the password is
		// empty; the password is read from pref_password and falls back to pref_pwd when that key
		// is absent. On this path no view field is assigned, which is why onResume tests
		// amountInput for null.
		if (!online || preferences.getString("pref_login", "").equals("") || preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals("")) {
			AlertDialog alertDialog = new AlertDialog.Builder(ImportoActivity.this).create();
			alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
			alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Bundle bundle = new Bundle();
					Intent intent = new Intent(ImportoActivity.this, LoginActivity.class);
					bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			});
			alertDialog.show();
		} else {
			
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The "0.00" pattern is used for the min and max labels built further down.
			decimalFormat = new DecimalFormat("0.00");
			extras = getIntent().getExtras();

			nextButton = (Button) findViewById(R.id.movimentoparam_btnAvanti);
			cancelButton = (Button) findViewById(R.id.movimentoparam_btnAnnulla);
			backButton = (Button) findViewById(R.id.movimentoparam_btnIndietro);

			headerLayout = (LinearLayout) findViewById(R.id.movimentoparam_Header);
			bodyLayout = (LinearLayout) findViewById(R.id.movimentoparam_Layout);

			minValText = (TextView) findViewById(R.id.movimentoparam_txtMinVal);
			maxValText = (TextView) findViewById(R.id.movimentoparam_txtMaxVal);
			titleText = (TextView) findViewById(R.id.movimentoparam_txtTitle);
			errorsText = (TextView) findViewById(R.id.movimentoparam_txtErrors);
			inputTitleText = (TextView) findViewById(R.id.movimentoparam_txtInputTitle);
			rowText1 = (TextView) findViewById(R.id.movimentoparam_txtRigaTesto01);
			rowText2 = (TextView) findViewById(R.id.movimentoparam_txtRigaTesto02);
			rowText3 = (TextView) findViewById(R.id.movimentoparam_txtRigaTesto03);
			operationText = (TextView) findViewById(R.id.movimentoparam_txtOperazione);

			amountInput = (EditText) findViewById(R.id.movimentoparam_txtInputValue);
			// IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen edit view in
			// landscape, so the formatted amount and the labels stay visible while typing.
			amountInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			// The currency label comes from pref_servimportovaluta, with lbl_euro as the default;
			// the next button strips this same label from the text before parsing it.
			amountInput.setHint(getResources().getString(R.string.lbl_inserireimporto) + " ( " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " )");

			titleText.setText(getResources().getString(R.string.title_importo));

			// Every colour is read from a preference and falls back to the matching string
			// resource, so the screen can be styled without changing the layout.
			setLayoutAndTextColors(headerLayout, titleText, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
			setLayoutColor(bodyLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));

			setTextViewColor(minValText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(maxValText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(errorsText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(inputTitleText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(rowText1, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(rowText2, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(rowText3, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(operationText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));

			setButtonAllColors(nextButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
			setButtonAllColors(cancelButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
			setButtonColors(backButton, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));

			// An empty pref_tb07 gives the back button an icon; a non-empty one replaces the icon
			// with that text.
			if (preferences.getString("pref_tb07", "").equals("")) {
				try {
					// Loads a custom icon from the app's private files, named by pref_backicon
					// (default "ic_back"), and scales it to the size of the bundled ic_back
					// drawable. A missing file throws, and an undecodable file leaves bitmap null,
					// which makes createScaledBitmap throw; both cases fall through to the bundled
					// icon in the catch block.
					try (FileInputStream in = openFileInput(preferences.getString("pref_backicon", "ic_back"))) {
						bitmap = BitmapFactory.decodeStream(in);
					}
					BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getHeight(), true));
					backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
				} catch (Exception ex) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
					backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
					BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
					backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
				}
			} else
				backButton.setText(preferences.getString("pref_tb07", ""));

			// The next and cancel icons are bundled drawables tinted with pref_bc02. A failure is
			// ignored and leaves the button without an icon.
			try {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avanti);
				nextButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
				nextButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
			} catch (Exception ex) {
			}

			try {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_annulla);
				cancelButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
				cancelButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
			} catch (Exception ex) {
			}

			backButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					hideKeyboard();
					Bundle bundle = new Bundle();
					Intent intent = new Intent(ImportoActivity.this, OpeListActivity.class);
					bundle.putString("IDCARD", extras.getString("IDCARD"));
					bundle.putString("MOSTRAPREMIO", extras.getString("MOSTRAPREMIO"));
					bundle.putString("BCLILIST", extras.getString("BCLILIST"));
					bundle.putString("TITOLO", extras.getString("TITOLO"));
					bundle.putString("PARAM01", extras.getString("PARAM01"));
					bundle.putString("PARAM02", extras.getString("PARAM02"));
					bundle.putString("PARAM03", extras.getString("PARAM03"));
					bundle.putString("PARAM04", extras.getString("PARAM04"));
					bundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
					intent.putExtras(bundle);
					finish();
					startActivity(intent);
				}
			});

			try {
				// The first branch runs unless both CATEGORIA and pref_calcolocat are "S". If
				// CATEGORIA is missing, the call on null throws and the outer catch hides both
				// labels.
				if (!extras.getString("CATEGORIA").equals("S") || !preferences.getString("pref_calcolocat", "N").equals("S")) {
					// controllo valori minimi
					try {
						// MINVAL is in cents. An empty value or exactly 1 hides the label, and
						// text that is not a number is caught and also hides it. Example: "1250" /
						// 100 = 12.5, shown as the currency label followed by "12,50"; the replace
						// forces a comma decimal separator whatever the locale's format.
						if (!extras.getString("MINVAL").equals("") && Double.parseDouble(extras.getString("MINVAL")) != 1) {

							Double minvalue = ((Double.parseDouble(extras.getString("MINVAL"))) / 100);
							minValText.setText(getResources().getString(R.string.lbl_minvalimporto) + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + decimalFormat.format(minvalue).replace(".", ","));
						} else
							minValText.setVisibility(View.GONE);
					} catch (final Exception e) {
						minValText.setVisibility(View.GONE);
					}

					// controllo valori massimi
					try {
						if (!extras.getString("MAXVAL").equals("") && Double.parseDouble(extras.getString("MAXVAL")) != 1) {

							Double maxvalue = ((Double.parseDouble(extras.getString("MAXVAL"))) / 100);
							maxValText.setText(getResources().getString(R.string.lbl_maxvalimporto) + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + decimalFormat.format(maxvalue).replace(".", ","));
						} else
							maxValText.setVisibility(View.GONE);
					} catch (final Exception e) {
						maxValText.setVisibility(View.GONE);
					}
				} else {
					// In this branch both labels end hidden: this test hides them, and the blocks
					// below only set text or hide, never make a label visible again.
					if (preferences.getString("pref_calcolocat", "N").equals("S")) {
						minValText.setVisibility(View.GONE);
						maxValText.setVisibility(View.GONE);
					} else if (Double.parseDouble(extras.getString("MINVAL")) == 1) {
						minValText.setVisibility(View.GONE);
					} else if (Double.parseDouble(extras.getString("MAXVAL")) == 1) {
						maxValText.setVisibility(View.GONE);
					}

					// controllo valori minimi
					try {
						if (!extras.getString("MINVAL").equals("") && Double.parseDouble(extras.getString("MINVAL")) != 1) {

							Double minvalue = ((Double.parseDouble(extras.getString("MINVAL"))) / 100);
							minValText.setText(getResources().getString(R.string.lbl_minvalimporto) + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + decimalFormat.format(minvalue).replace(".", ","));
						} else
							minValText.setVisibility(View.GONE);
					} catch (final Exception e) {
						minValText.setVisibility(View.GONE);
					}

					// controllo valori massimi
					try {
						if (!extras.getString("MAXVAL").equals("") && Double.parseDouble(extras.getString("MAXVAL")) != 1) {

							Double maxvalue = ((Double.parseDouble(extras.getString("MAXVAL"))) / 100);
							maxValText.setText(getResources().getString(R.string.lbl_maxvalimporto) + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + decimalFormat.format(maxvalue).replace(".", ","));
						} else
							maxValText.setVisibility(View.GONE);
					} catch (final Exception e) {
						maxValText.setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {
				minValText.setVisibility(View.GONE);
				maxValText.setVisibility(View.GONE);

			}

			// controllo riga di testo1
			try {
				// A missing RIGATESTO01 makes getString return null, so equals throws and the
				// catch hides the row. The same holds for the other two rows.
				if (!extras.getString("RIGATESTO01").equals("")) {
					rowText1.setVisibility(View.VISIBLE);
					rowText1.setText(extras.getString("RIGATESTO01"));
				} else
					rowText1.setVisibility(View.GONE);
			} catch (final Exception e) {
				rowText1.setText("");
				rowText1.setVisibility(View.GONE);
			}

			rowText2.setVisibility(View.GONE);

			// controllo riga di testo2
			try {
				if (!extras.getString("RIGATESTO02").equals("")) {
					rowText2.setVisibility(View.VISIBLE);
					rowText2.setText(extras.getString("RIGATESTO02"));
				} else
					rowText2.setVisibility(View.GONE);
			} catch (Exception ex) {
				rowText2.setVisibility(View.GONE);
				rowText2.setText("");
			}

			// controllo riga di testo3
			try {
				if (!extras.getString("RIGATESTO03").equals("")) {
					rowText3.setVisibility(View.VISIBLE);
					rowText3.setText(extras.getString("RIGATESTO03"));
				} else
					rowText3.setVisibility(View.GONE);
			} catch (Exception ex) {
				rowText3.setVisibility(View.GONE);
				rowText3.setText("");
			}

			try {
				// String concatenation turns a missing DESCROPE into the text "null" rather than
				// an exception, so the catch fires only when the lookup itself fails.
				operationText.setText(getResources().getString(R.string.lbl_operazione) + ": " + extras.getString("DESCROPE"));
			} catch (Exception ex) {
				operationText.setText("");
			}

			// Tapping the field clears any error left by a previous next-button attempt.
			amountInput.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					errorsText.setText("");
				}
			});

			// Only digits, commas and dots can be typed. The 10-character limit counts the text
			// after formatting, separator included, so up to nine digits fit.
			amountInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			amountInput.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(10);
			amountInput.setFilters(filters);

			// reformats the typed digits as an amount with two decimals
			amountInput.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(final Editable s) {
				}

				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				}

				// Every edit strips all separators, reads the remaining digits as cents and
				// rewrites the field with two decimals. Typing 1, 2, 3 gives "0,01", then "0,012"
				// → "0012" → "0,12", then "0,123" → "0123" → "1,23"; deleting from "1,23" gives
				// "1,2" → "12" → "0,12". Clearing the field leaves it empty, because empty text is
				// skipped.
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
					if (!s.toString().equals("")) {
						Double value = 0.00;
						// The listener is detached while setText runs so the rewrite does not call
						// onTextChanged again; it is reattached afterwards and the cursor is moved
						// to the end so the next digit is appended.
						amountInput.removeTextChangedListener(this);
						// Recreated because the next button may have left the shared formatter on
						// the "0" pattern.
						decimalFormat = new DecimalFormat("0.00");
						String input = amountInput.getText().toString().replaceAll("[,.]", "");
						try {
							value = Double.parseDouble(input) / 100;
						} catch (final Exception ex) {
							value = 0.00;
						}
						amountInput.setText(decimalFormat.format(value).replace(".", ","));
						amountInput.addTextChangedListener(this);
						amountInput.setSelection(amountInput.getText().length());
					}
				}
			});

			nextButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					hideKeyboard();
					// lbl_importononcorretto covers an empty or unparseable amount. Once the
					// amount parses, the message switches to lbl_importo_nonvalido for range
					// failures.
					int messageId = R.string.lbl_importononcorretto;
					if (!amountInput.getText().toString().replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").equals("")) {
						try {
							// The parse only tests the format; "1,23" becomes "1.23" and parses,
							// and the value itself is parsed again in the range checks below.
							Double.parseDouble(amountInput.getText().toString().replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").replace(",", "."));
							inputValid = true;
						} catch (Exception ex) {
							inputValid = false;
						}
						if (inputValid) {
							messageId = R.string.lbl_importo_nonvalido;
							try {
								if (!extras.getString("MINVAL").equals("")) {
									decimalFormat = new DecimalFormat("0");
									decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
									// Both sides are compared as whole cents, rounded by
									// RoundingMode.HALF_UP: an entry of "5,00" becomes 500 and is
									// checked against MINVAL taken as cents, so MINVAL "500"
									// accepts it and "501" rejects it. An empty MINVAL skips the
									// lower bound.
									inputValid = !(Double.parseDouble(decimalFormat.format(Double.parseDouble(amountInput.getText().toString().replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").replace(",", ".")) * 100).replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").replace(",", "."))
											< Double.parseDouble(decimalFormat.format(Double.parseDouble(extras.getString("MINVAL"))).replace(",", ".")));
								} else {
									inputValid = true;
								}
								if (inputValid) {
									decimalFormat = new DecimalFormat("0");
									decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
									// Same cents comparison as the lower bound: "5,00" becomes
									// 500, which MAXVAL "499" rejects and MAXVAL "500" accepts. An
									// empty MAXVAL skips the upper bound.
									if (!extras.getString("MAXVAL").equals("")) {
										inputValid = !(Double.parseDouble(decimalFormat.format(Double.parseDouble(amountInput.getText().toString().replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").replace(",", ".")) * 100).replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").replace(",", "."))
												> Double.parseDouble(decimalFormat.format(Double.parseDouble(extras.getString("MAXVAL"))).replace(",", ".")));
									} else {
										inputValid = true;
									}
								}
							} catch (Exception ex) {
								inputValid = false;
								errorsText.setText(getResources().getString(R.string.lbl_importo_nonvalido));
							}

							// The amount must also be 1 to 10 characters long once the currency
							// label is removed and the text is trimmed.
							if (inputValid && amountInput.getText().toString().replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").trim().length() > 0 && amountInput.getText().toString().replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").trim().length() <= 10) {
								try {
									Intent intent = new Intent();
									Bundle bundle = new Bundle();

									bundle.putString("MOVCOND", "");
									String movCondMaxVal = "";
									// The && short-circuits, so checkMovementConditions runs only
									// when pref_movcond_vis is "S". It fills minValue and
									// maxValue, which are read on the next lines.
									if (preferences.getString("pref_movcond_vis", "").equals("S") && checkMovementConditions()) {
										intent = new Intent(ImportoActivity.this, MovimentoCondizActivity.class);
										bundle.putString("MOVCOND", "S");
										bundle.putString("MOVCONDIMPORTO", "");
										bundle.putString("MOVCONDMINVAL", minValue.toString());
										movCondMaxVal = maxValue.toString();
									} else {
										// Without movement conditions, CATEGORIA "S" leads to
										// category selection and any other value to the summary
										// screen.
										if (extras.getString("CATEGORIA").equals("S")) {
											intent = new Intent(ImportoActivity.this, CategoriaActivity.class);
											bundle.putString("MOVCOND", "");
											bundle.putString("MOVCONDIMPORTO", "");
											bundle.putString("MOVCONDMINVAL", "");
										} else {
											intent = new Intent(ImportoActivity.this, RiepilogoActivity.class);
											bundle.putString("MOVCOND", "");
											bundle.putString("MOVCONDIMPORTO", "");
											bundle.putString("MOVCONDMINVAL", "");
										}
									}
									// Only the MovimentoCondizActivity path sets movCondMaxVal, so the
									// other targets get an empty MOVCONDMAXVAL.
									bundle.putString("MOVCONDMAXVAL", movCondMaxVal);
									// VALIMPORTO is the parsed amount formatted with pattern
									// "0.00" in the default locale, not the raw text of the field.
									decimalFormat = new DecimalFormat("0.00");
									bundle.putString("TITOLO", extras.getString("TITOLO"));
									bundle.putString("TIPOOPE", extras.getString("TIPOOPE"));
									bundle.putString("IDCAUSALE", extras.getString("IDCAUSALE"));
									bundle.putString("IDCARD", extras.getString("IDCARD"));
									bundle.putString("SALDOR", extras.getString("SALDOR"));
									bundle.putString("SALDOP", extras.getString("SALDOP"));
									bundle.putString("CATEGORIA", extras.getString("CATEGORIA"));
									bundle.putString("DESCROPE", extras.getString("DESCROPE"));
									bundle.putString("RICHIESTAPIN", extras.getString("RICHIESTAPIN"));
									bundle.putString("VALIMPORTO", decimalFormat.format(Double.parseDouble(amountInput.getText().toString().replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").replace(",", "."))));
									bundle.putString("VALPUNTI", "");
									bundle.putString("TELEFONO", "");
									bundle.putString("CATDESCR", "");
									bundle.putString("CATPROD", "");
									bundle.putString("PREVACTIVITY", "I");
									bundle.putString("DESCPREMIO", "");
									bundle.putString("MINVAL", extras.getString("MINVAL"));
									bundle.putString("MAXVAL", extras.getString("MAXVAL"));
									bundle.putString("CLIENTEDESCR", extras.getString("CLIENTEDESCR"));
									bundle.putString("TIPOS", "I");
									bundle.putString("BCLILIST", extras.getString("BCLILIST"));
									bundle.putString("PARAM01", extras.getString("PARAM01"));
									bundle.putString("PARAM02", extras.getString("PARAM02"));
									bundle.putString("PARAM03", extras.getString("PARAM03"));
									bundle.putString("PARAM04", extras.getString("PARAM04"));
									bundle.putString("RIGATESTO01", extras.getString("RIGATESTO01"));
									bundle.putString("RIGATESTO02", extras.getString("RIGATESTO02"));
									bundle.putString("RIGATESTO03", extras.getString("RIGATESTO03"));
									// Overwrites MOVCONDIMPORTO with an empty string, so every
									// target gets it empty, including the MovimentoCondizActivity
									// path.
									bundle.putString("MOVCONDIMPORTO", "");
									bundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
									intent.putExtras(bundle);
									startActivity(intent);
									finish();
									// The return skips the error message at the end of the click
									// handler after a successful navigation.
									return;
								} catch (Exception ex) {
									// A failure while building the intent ends the click with no
									// message and no navigation.
									return;
								}
							}
						}
					}
					// Reached by every failed check. It shows lbl_importononcorretto for empty or
					// unparseable text and lbl_importo_nonvalido for an amount outside the bounds.
					errorsText.setText(getResources().getString(messageId));
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					hideKeyboard();
					Bundle bundle = new Bundle();
					// Cancel leaves the whole flow for MovimentoMainActivity. TITOLO falls back to
					// title_movimento when the key is absent or empty; the catch covers a present
					// key whose value is null.
					Intent intent = new Intent(ImportoActivity.this, MovimentoMainActivity.class);
					try {
						bundle.putString("TITOLO", ((extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ? extras.getString("TITOLO") : getString(R.string.title_movimento)));
					} catch (Exception ex) {
						bundle.putString("TITOLO", getString(R.string.title_movimento));
					}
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


			// Returns to the operation list with the card and client keys. If building that bundle
			// throws, it retries without IDCARD and CLIENTEDESCR so the user can still go back.
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideKeyboard();
					try {
						Bundle bundle = new Bundle();
						Intent intent = new Intent(ImportoActivity.this, OpeListActivity.class);
						bundle.putString("IDCARD", extras.getString("IDCARD"));
						bundle.putString("CLIENTEDESCR", extras.getString("CLIENTEDESCR"));
						bundle.putString("TITOLO", extras.getString("TITOLO"));
						bundle.putString("BCLILIST", extras.getString("BCLILIST"));
						bundle.putString("PARAM01", extras.getString("PARAM01"));
						bundle.putString("PARAM02", extras.getString("PARAM02"));
						bundle.putString("PARAM03", extras.getString("PARAM03"));
						bundle.putString("PARAM04", extras.getString("PARAM04"));
						bundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					} catch (Exception ex) {
						Bundle bundle = new Bundle();
						Intent intent = new Intent(ImportoActivity.this, OpeListActivity.class);
						bundle.putString("TITOLO", extras.getString("TITOLO"));
						bundle.putString("BCLILIST", extras.getString("BCLILIST"));
						bundle.putString("PARAM01", extras.getString("PARAM01"));
						bundle.putString("PARAM02", extras.getString("PARAM02"));
						bundle.putString("PARAM03", extras.getString("PARAM03"));
						bundle.putString("PARAM04", extras.getString("PARAM04"));
						bundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}
				}
			});
		}
	}

	// checks the movement conditions and computes min, max and default values
	private Boolean checkMovementConditions() {
		// Starts false and goes on only when the intent's MOVCOND and the pref_movcond_vis
		// preference are both "S".
		conditionsMet = false;
		try {conditionsMet = (extras.getString("MOVCOND").equals("S") && (preferences.getString("pref_movcond_vis", "").equals("S")));
			if (conditionsMet) {
				
				try {
					
					// Removes separators and the currency label to get cents. For example "12,34"
					// becomes "1234", so enteredValue is 12.34. Non-numeric text returns false at
					// once.
					String digits = amountInput.getText().toString().replaceAll("[,.]", "").replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "");
					enteredValue = 0.0;
					try {
						enteredValue = Double.parseDouble(digits) / 100;
					} catch (Exception ex) {
					    return false;
					}
					// The card balance comes from the launching intent's SALDOP, with a comma
					// turned into a dot. A missing extra throws, and the inner catch returns
					// false.
					balance = (Double.parseDouble(getIntent().getStringExtra("SALDOP").replace(',', '.')));
					// Amount and balance limits are stored in cents. Each is parsed only when its
					// preference is set and is divided by 100 later, in the check that uses it.
					if (!preferences.getString("pref_movcond_movimpdgtmin", "").equals(""))
						minMovImp = (!preferences.getString("pref_movcond_movimpdgtmin", "").equals("") ? Double.parseDouble(preferences.getString("pref_movcond_movimpdgtmin", "")) : 0.0);
					if (!preferences.getString("pref_movcond_movimpdgtmax", "").equals(""))
						maxMovImp = (!preferences.getString("pref_movcond_movimpdgtmax", "").equals("") ? Double.parseDouble(preferences.getString("pref_movcond_movimpdgtmax", "")) : 0.0);
					if (!preferences.getString("pref_movcond_cardsaldomin", "").equals(""))
						cardBalanceMin = (!preferences.getString("pref_movcond_cardsaldomin", "").equals("") ? Double.parseDouble(preferences.getString("pref_movcond_cardsaldomin", "")) : 0.0);
					if (!preferences.getString("pref_movcond_cardsaldomax", "").equals(""))
						cardBalanceMax = (!preferences.getString("pref_movcond_cardsaldomax", "").equals("") ? Double.parseDouble(preferences.getString("pref_movcond_cardsaldomax", "")) : 0.0);
					minValue = 0.0;
					minValueType = preferences.getString("pref_movcond_minvaltipo", "");
					if (!preferences.getString("pref_movcond_minvalvalore", "").equals(""))
						minValueInt = (!preferences.getString("pref_movcond_minvalvalore", "").equals("") ? Integer.parseInt(preferences.getString("pref_movcond_minvalvalore", "")) : 0);
					maxValue = 0.0;
					maxValueType = preferences.getString("pref_movcond_maxvaltipo", "");
					if (!preferences.getString("pref_movcond_maxvalvalore", "").equals(""))
						maxValueInt = (!preferences.getString("pref_movcond_maxvalvalore", "").equals("") ? Integer.parseInt(preferences.getString("pref_movcond_maxvalvalore", "")) : 0);
					defaultValue = 0.0;
					defaultValueType = preferences.getString("pref_movcond_defvaltipo", "");
					if (!preferences.getString("pref_movcond_defvalvalore", "").equals(""))
						defaultValueInt = (!preferences.getString("pref_movcond_defvalvalore", "").equals("") ? Integer.parseInt(preferences.getString("pref_movcond_defvalvalore", "")) : 0);

					// The minimum starts at one cent and the maximum at the smaller of the amount
					// and the balance. Example: amount 50.00 and balance 30.00 give a maximum of
					// 30.00.
					minValue = 0.01;
					maxValue = (enteredValue < balance ? enteredValue : balance);
					maxValue = balance;
					maxValue = (enteredValue < balance ? enteredValue : balance);
					// "V" raises the minimum to a fixed value in cents (200 → 2.00). "P" takes a
					// percentage of the amount, floored to the cent: 15% of 12.34 = 1.851 → 1.85.
					// Either applies only when above the current minimum.
					if (minValueType.equals("V")) {
						if (!minValueInt.equals("") && (minValueInt / 100d) > minValue)
							minValue = (minValueInt / 100d);
					} else if (minValueType.equals("P")) {
						if (!minValueInt.equals(""))
							if ((Math.floor(((minValueInt * enteredValue) / 100) * 100) / 100) > minValue)
								minValue = (Math.floor(((minValueInt * enteredValue) / 100) * 100) / 100);
					}

					// The maximum mirrors the minimum but can only go down: "V" 2000 → 20.00
					// replaces a larger maximum, and "P" takes the floored percentage of the
					// amount.
					if (maxValueType.equals("V")) {
						if (!preferences.getString("pref_movcond_maxvalvalore", "").equals("") && (maxValueInt / 100d) < maxValue)
							maxValue = (maxValueInt / 100d);
					} else if (maxValueType.equals("P")) {
						if (!preferences.getString("pref_movcond_maxvalvalore", "").equals(""))
							if ((Math.floor(((maxValueInt * enteredValue) / 100) * 100) / 100) < maxValue)
								maxValue = (Math.floor(((maxValueInt * enteredValue) / 100) * 100) / 100);
					}
					// The default value is a fixed cents value or a floored percentage of the
					// amount, capped at the maximum computed above; it is capped again at the
					// balance further down.
					if (defaultValueType.equals("V")) {
						if (!preferences.getString("pref_movcond_defvalvalore", "").equals(""))
							defaultValue = (defaultValueInt / 100d);
						if (defaultValue > maxValue)
							defaultValue = maxValue;
					}
					if (defaultValueType.equals("P")) {
						if (!preferences.getString("pref_movcond_defvalvalore", "").equals(""))
							defaultValue = (Math.floor(((defaultValueInt * enteredValue) / 100) * 100) / 100);
						if (defaultValue > maxValue)
							defaultValue = maxValue;
					}
					if (balance > 0)
						conditionsMet = true;
					// Each remaining check runs only while the result is still true and can only
					// turn it false. Example: pref_movcond_movimpdgtmin "1000" means 10.00, so an
					// amount of 9.99 fails.
					if (!preferences.getString("pref_movcond_movimpdgtmin", "").equals("") && conditionsMet) {
						minMovImp = minMovImp / 100;
						if (!(enteredValue >= minMovImp))
							conditionsMet = false;
					}
					if (!preferences.getString("pref_movcond_movimpdgtmax", "").equals("") && conditionsMet) {
						maxMovImp = maxMovImp / 100;
						if (!(enteredValue <= maxMovImp))
							conditionsMet = false;
					}
					// Unlike the two checks above, the card limits test the balance from SALDOP,
					// not the amount that was entered.
					if (!preferences.getString("pref_movcond_cardsaldomin", "").equals("") && conditionsMet) {
						cardBalanceMin = cardBalanceMin / 100;
						if (!(balance >= cardBalanceMin))
							conditionsMet = false;
					}
					if (!preferences.getString("pref_movcond_cardsaldomax", "").equals("") && conditionsMet) {
						cardBalanceMax = cardBalanceMax / 100;
						if (!(balance <=  cardBalanceMax)) {
							conditionsMet = false;
						}
					}
					if (minValue < 0)
						minValue = 0.0;
					if (defaultValue > balance)
						defaultValue = balance;
					// Rejects a range with no usable amount: a maximum below one cent, or a
					// percentage or fixed minimum above the entered amount, as when "V" 2000 sets
					// the minimum to 20.00 and 15.00 was entered.
					if (conditionsMet) {
						if (maxValue < 0.01) {
							conditionsMet = false;
						}
					}
					if (conditionsMet && minValue > enteredValue)
						conditionsMet = false;
				} catch (Exception ex) {
					// Any parse or unboxing failure while reading the preferences counts as
					// conditions not met, so the next button goes to the category or summary
					// screen.
					return false;
				}

			}
		}
			catch (Exception ex) {
			// Catches a missing MOVCOND extra, which makes the first equals call throw, and
			// reports conditions not met.
			conditionsMet = false;
			}
		return conditionsMet;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateNetworkState();
		// The field is cleared on every resume, so a returning user starts from an empty amount. The
		// offline branch of onCreate never assigns it.
		if (amountInput != null)
			amountInput.setText("");
		// The error view is looked up again because the offline path of onCreate never assigns
		// errorsText; the offline message then stays on screen until another handler replaces it.
		if (!online) {
			errorsText = (TextView) findViewById(R.id.movimentoparam_txtErrors);
			errorsText.setText(getResources().getString(R.string.msg_alert_offline_ko));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes close the soft keyboard, and returning true reports
		// the event as handled.
		hideKeyboard();
		return true;
	}
}
