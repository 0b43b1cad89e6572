/*
 * Shows a summary of one card movement built on earlier screens, lets the operator confirm, cancel
 * or go back, and sends the confirmed movement to the server as an OPEREG request. onCreate reads
 * the intent extras into params, styles the screen from shared preferences and wires the three
 * buttons. Confirm may first ask for a numeric PIN, then calls submitMovement, which turns params
 * into numbered v01, v02… request values. handleDocument reads the OPEREG reply and opens the
 * outcome screen with formatted balance lines. The inProgress flag links these steps so that only
 * one request runs at a time, and isMovCondApplicable decides whether Back returns to the
 * conditional-movement screen.
 */
package it.nbf.myretail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.BaseActivity;
import it.nbf.evoapplibrary.MovementResponse;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServerRequestTask;
import it.nbf.evoapplibrary.XmlReader;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Almost every value on this screen comes from the intent extras in params and from the default
 * shared preferences. A missing extra makes Bundle.getString return null, so most checks sit
 * inside try blocks whose catch hides the view or takes a fallback path.
 */
public class RiepilogoActivity extends BaseActivity {
	

	/**
	 * Holds the running ServerRequestTask started by submitMovement for the OPEREG request.
	 */
	private AsyncTask<?, ?, ?> submitTask;
	private Boolean pending = false;
	private Boolean inProgress = false;
		
	/**
	 * Replaced in onCreate by the intent extras. The online path uses it everywhere, as do all
	 * three button handlers and handleDocument.
	 */
	private Bundle params = new Bundle();
	private SharedPreferences preferences;
	private MovementResponse operationResult;
	private LinearLayout contentLayout, headerLayout;
	private TextView dataLabel, textRow01, textRow02, textRow03, titleText, operationText, valueText, categoryText, 
	creditText, errorText;
	private Button confirmButton, cancelButton, backButton;

	/**
	 * Reused for each button icon in turn, so it only holds the bitmap most recently decoded.
	 */
	private Bitmap iconBitmap;
	
	/**
	 * amount and saldoP are in currency units. The other values here are set and bounded only
	 * inside isMovCondApplicable, which rebuilds them on every call.
	 */
	private Double amount, saldoP, amountCents = 0.0, minImpDgt, maxImpDgt, minSaldo, maxSaldo, minValue, maxValue, defaultValue;
	private Integer minValueInt, maxValueInt, defValueInt;
	/**
	 * pin is written by the confirm handler, either from the PIN dialog or as an empty string, and
	 * read by submitMovement when it builds the request.
	 */
	private String points, emptyText = "", lineSeparator1 = "\n", lineSeparator2 = "\n", amountText = "", pin = "";
	/**
	 * The four balance texts start empty and are built by appending a label and then ": value".
	 * operationPrefix is set in onCreate and reused in the DESCROPE extra passed on by
	 * handleDocument.
	 */
	private String newBalanceText1 = "", newBalanceText2 = "", prevBalanceText1 = "", prevBalanceText2 = "", 
	minValueType, maxValueType, defaultValueType, operationPrefix = "";
	/**
	 * Holds the result of the last isMovCondApplicable call.
	 */
	private Boolean movCondEnabled;
	
	/**
	 * The system back key goes through handleBackPress and does not use the on-screen back
	 * button's routing below.
	 */
	@Override
	public void onBackPressed() {

		handleBackPress();
		
     }
	/**
	 * Either redirects to login, when there is no network or no saved credentials, or builds the
	 * summary screen from the intent extras and attaches the confirm, cancel and back handlers.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) { 
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.riepilogo_layout);
		
		// Refreshes the online field checked on the next line.
		updateNetworkState();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// A saved login and a password are both required. The password is read from pref_password
		// and falls back to pref_pwd when that key is absent, so the check fails only when both
		// are missing or empty.
		if(!online || preferences.getString("pref_login", "").equals("") || (preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals(""))){

			AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setMessage(getString(R.string.msg_alert_offline_ko));
			// OK closes this screen and opens LoginActivity, passing the offline message as
			// ERRDESCR so the login screen can show why it appeared.
			dlg.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dlg, int which) {
					dlg.cancel();
					Bundle args = new Bundle();
					Intent intent = new Intent(RiepilogoActivity.this,LoginActivity.class);
					args.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
					intent.putExtras(args);
					finish();
					startActivity(intent);
				}
			});
			dlg.show();
		}else{

			// From here on, params must be the extras bundle. The button handlers read it without
			// their own null check.
			params = getIntent().getExtras();
			
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			confirmButton = (Button)findViewById(R.id.riepilogo_btnAvanti);
			cancelButton = (Button)findViewById(R.id.riepilogo_btnAnnulla);
			backButton = (Button)findViewById(R.id.riepilogo_btnIndietro);
			contentLayout = (LinearLayout)findViewById(R.id.riepilogo_Layout);
			headerLayout = (LinearLayout)findViewById(R.id.riepilogo_Header);
			dataLabel = (TextView)findViewById(R.id.riepilogo_lblDati);
			titleText = (TextView)findViewById(R.id.riepilogo_txtTitle);
			textRow01 = (TextView)findViewById(R.id.riepilogo_txtRigaTesto01);
			textRow02 = (TextView)findViewById(R.id.riepilogo_txtRigaTesto02);
			textRow03 = (TextView)findViewById(R.id.riepilogo_txtRigaTesto03);
			operationText = (TextView)findViewById(R.id.riepilogo_txtOperazione);
			valueText = (TextView)findViewById(R.id.riepilogo_txtValue);
			categoryText = (TextView)findViewById(R.id.riepilogo_txtCategoria);
			creditText = (TextView)findViewById(R.id.riepilogo_txtCreditoConsumato);
			errorText = (TextView)findViewById(R.id.riepilogo_txtErrors);
			 
			//label titolo
			titleText.setText(getResources().getString(R.string.title_riepilogo));
			 
			//imposto stili
			setLayoutAndTextColors(headerLayout, titleText, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
			setLayoutColor(contentLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
			setTextViewColor(dataLabel, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(textRow01, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(textRow02, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(textRow03, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(operationText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(valueText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(categoryText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(creditText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(errorText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setButtonAllColors(confirmButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
			setButtonAllColors(cancelButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
			setButtonColors(backButton, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));

			// A non-empty pref_tb07 replaces the back icon with text. Otherwise an icon is loaded.
			if(!preferences.getString("pref_tb07", "").equals(""))
			{
				backButton.setText(preferences.getString("pref_tb07", ""));
			}else{
				// Loads the image file named by pref_backicon (default "ic_back") from the app's
				// private files and scales it to the size of the bundled ic_back drawable, so a
				// custom icon always matches the built-in one. The result is passed through
				// tintDrawable with the pref_cb07 colour.
				try
				{
					//Icona freccia indietro
					try (FileInputStream in = openFileInput(preferences.getString("pref_backicon", "ic_back"))) {
						iconBitmap = BitmapFactory.decodeStream(in);
					}
					BitmapDrawable icon= new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(iconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getHeight(), true));		
					backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null,null);
				}catch(Exception e){
					// Any failure, such as a missing file or a bitmap that cannot be decoded,
					// falls back to the bundled ic_back, tinted with the same colour.
					iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
					backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
					BitmapDrawable icon= new BitmapDrawable(this.getResources(), iconBitmap);		
					backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null,null);
				}
			}
			
			// The confirm and cancel icons are bundled drawables tinted with the pref_bc02 button
			// colour. A failure leaves the button without an icon.
			try{ 
				//Icona freccia avanti
				iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_conferma); 
				confirmButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
				BitmapDrawable icon= new BitmapDrawable(this.getResources(), iconBitmap);		
				confirmButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
			}catch (Exception e) { }
			
			try{ 
				//Icona annulla
				iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_annulla); 
				cancelButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
				BitmapDrawable icon= new BitmapDrawable(this.getResources(), iconBitmap);		
				cancelButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
			}catch (Exception e) { }
			
			//componente row01
			try
			{ 
				// Each text row is shown only when its extra is non-empty. A missing extra throws
				// on equals, and the catch hides the row, so absent and empty extras look the
				// same.
				if(!params.getString("RIGATESTO01").equals("")){
					textRow01.setVisibility(View.VISIBLE);
					textRow01.setText(params.getString("RIGATESTO01"));
				}else{
					textRow01.setVisibility(View.GONE);
				}
			}catch (Exception e) { 
				textRow01.setVisibility(View.GONE);
				textRow01.setText("");
			}

			//componente row02
			textRow02.setVisibility(View.GONE);
			// Same rule as the first row: shown only for a non-empty RIGATESTO02, hidden otherwise
			// or when the extra is missing.
			try 
			{ 
				if(!params.getString("RIGATESTO02").equals("")){
					textRow02.setVisibility(View.VISIBLE);
					textRow02.setText(params.getString("RIGATESTO02"));
				}else{
					textRow02.setVisibility(View.GONE);
				}
			}catch (Exception e) { 
				textRow02.setVisibility(View.GONE);
				textRow02.setText("");
			}

			//componente row03 
			try
			{ 
				if(!params.getString("RIGATESTO03").equals("")){
					textRow03.setVisibility(View.VISIBLE);
					textRow03.setText(params.getString("RIGATESTO03"));
				}else{
					textRow03.setVisibility(View.GONE);
				}
			}catch (Exception e) { 
				textRow03.setVisibility(View.GONE);
				textRow03.setText("");
			}

			// TIPOOPE "03" gives the prize label, "04" the coupon label and anything else the
			// generic operation label. A missing TIPOOPE hides the line. handleDocument later
			// prefixes DESCROPE with the same text.
			try
			{ 
				if(params.getString("TIPOOPE").equals("03")){
					operationPrefix = getResources().getString(R.string.lbl_premio) + ":";
				}else if(params.getString("TIPOOPE").equals("04")){
					operationPrefix = getResources().getString(R.string.lbl_coupon) + ":";
				}else{
					operationPrefix = getResources().getString(R.string.lbl_operazione) + ":";
				}
				operationText.setText(operationPrefix + " " + params.getString("DESCROPE"));
			}catch (Exception e) {
				operationText.setText("");
				operationText.setVisibility(View.GONE);
			}

			// Shows the first non-empty value, in this order: VALPUNTI, then VALIMPORTO with its
			// dot turned into a comma, then TELEFONO. An empty TELEFONO reached from the prize
			// screen (PREVACTIVITY "T") still shows the phone label. Each key is read in turn, so
			// a missing earlier key throws and hides the line even when a later one is set.
			try
			{
				if(!params.getString("VALPUNTI").equals("")){

					valueText.setText(getResources().getString(R.string.lbl_numeropunti) + ": " + params.getString("VALPUNTI"));
				}else {if(!params.getString("VALIMPORTO").equals("")){
					valueText.setText(getResources().getString(R.string.lbl_importodig) + ": " + 
							preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) +
							" " + params.getString("VALIMPORTO").replace(".", ","));
				}else {if(!params.getString("TELEFONO").equals("")){
					valueText.setText(getResources().getString(R.string.lbl_telefono) + ": " + params.getString("TELEFONO"));
				}else {if(params.getString("TELEFONO").equals("") && params.getString("PREVACTIVITY").equals("T")){
					valueText.setText(getResources().getString(R.string.lbl_telefono) + ": ");
				}else{
					valueText.setVisibility(View.GONE);
				}}}};
			}catch (Exception e) {
				valueText.setText("");
				valueText.setVisibility(View.GONE);
			}
			
			try
			{ 
				// The consumed-credit line appears only for a conditional movement (MOVCOND "S")
				// that has an amount. The amount is shown after the configured currency symbol.
				if(params.getString("MOVCOND").equals("S") && !params.getString("MOVCONDIMPORTO").equals("")){
					creditText.setText(getResources().getString(R.string.lbl_creditoconsumato) + ": " + 
							preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + 
							" " + params.getString("MOVCONDIMPORTO"));
				}else{
					creditText.setVisibility(View.GONE);
				}
			}catch (Exception e) { 
				creditText.setText("");
				creditText.setVisibility(View.GONE);
			}
			
			try
			{
				// Sets CATDESCR as the category text. Only a missing extra hides the view.
				categoryText.setText(!params.getString("CATDESCR").equals("") ? params.getString("CATDESCR") : "");
			}catch (Exception e) {
				categoryText.setText("");
				categoryText.setVisibility(View.GONE);
			}
			

			// Decides whether a PIN is needed, then submits. A PIN is needed when the operation
			// asks for one (RICHIESTAPIN "S"), or when a conditional movement with an amount runs
			// on a terminal whose pref_termrichcardpassw is "D" or "S".
			confirmButton.setOnClickListener(new View.OnClickListener(){
					
					public void onClick(View v){
						
						hideKeyboard();

						boolean askForPassword = false;
						try 
						{
							// If a later extra is missing, the catch keeps whatever value was
							// already set here, so RICHIESTAPIN alone can still trigger the
							// dialog.
							askForPassword = params.getString("RICHIESTAPIN").equals("S");

							//richiesta obbligatoria pin per abilitazione
				    		if(params.getString("MOVCOND").equals("S") && !params.getString("MOVCONDIMPORTO").equals("")
				    				&& (preferences.getString("pref_termrichcardpassw", "").equals("D")
				    				|| preferences.getString("pref_termrichcardpassw", "").equals("S"))){
								askForPassword = true;
				    		}
							
						}catch (Exception e) { }
						
						if(askForPassword){
							//Popup richiesta password
							AlertDialog.Builder builder = new AlertDialog.Builder(RiepilogoActivity.this);
							TextView myMsg = new TextView(RiepilogoActivity.this);
							myMsg.setText(getString(R.string.lbl_inseriscipintitolo));
							myMsg.setGravity(Gravity.CENTER);
							myMsg.setTextSize(isTablet() ? 30 : 15);
							myMsg.setTextColor(Color.WHITE);
							myMsg.setPadding(0, 10, 0, 10);
							builder.setCustomTitle(myMsg);

							LinearLayout layout = new LinearLayout(RiepilogoActivity.this);
							layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							layout.setOrientation(LinearLayout.VERTICAL);

							// The dialog is built in code: a centred white title, then a single
							// masked field, with larger text on tablets.
							final EditText pinInput = new EditText(RiepilogoActivity.this);

							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(10, 0, 10, 0);
							pinInput.setLayoutParams(lp);
							pinInput.setHint(getString(R.string.lbl_inseriscipin));
							pinInput.setTextSize(isTablet() ? 26 : 13);
						    pinInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						    pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
						    // The digit key listener limits input to 0-9, and the raw numeric
						    // input type brings up the number pad while keeping the password
						    // masking set above.
						    pinInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));//accetta solo cifre 0-9
						    pinInput.setRawInputType(InputType.TYPE_CLASS_NUMBER); //imposta il tastierino numerico
						    layout.addView(pinInput);
							
							builder.setView(layout);
							// These no-op listeners only make the dialog create its buttons. The
							// real handlers are attached after show().
							builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, final int id) {
							           }
							       });
							builder.setNegativeButton(getString(R.string.btn_annulla), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, final int id) {
							           }
							       });
							final AlertDialog pinDialog = builder.create();
							// getButton returns the buttons only once the dialog is shown, so this
							// order is required. Replacing the listener this way also stops OK
							// from closing the dialog on its own.
							pinDialog.show();
							// OK hides the keyboard and, only for a PIN that is not blank after
							// trimming, closes the dialog and submits. A blank PIN leaves the
							// dialog open.
							pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View view) 
								{
									try
									{
										InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
										if(view != null){
											imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
										}
									}catch(Exception e){}
									
									if(!pinInput.getText().toString().trim().equals("") && !(pinInput.getText().toString().trim() == null)){
										// The untrimmed text is stored in the pin field.
										// submitMovement reads that field to build the request.
										pinDialog.dismiss();
										//imposto PIN
										pin = pinInput.getText().toString();
										submitMovement();
									}
									
								}
							});
							// Cancel hides the soft keyboard for the window and closes the dialog
							// without sending anything.
							pinDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View view) 
								{
									getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
									pinDialog.dismiss();
								}
							});
							
						}else{
							// Clears any PIN kept from an earlier attempt, so a submission without
							// the dialog never sends an old value.
							pin = "";
							submitMovement();
						}
					}
			});
			//FINE onClick di CONFERMA

			cancelButton.setOnClickListener(new View.OnClickListener(){
					
					// Returns to MovimentoMainActivity, passing only the title, PARAM01-04 and
					// TIPOMAIN, so everything entered for this movement is dropped.
					public void onClick(View v){
						
						hideKeyboard();
						Bundle args = new Bundle();
						Intent intent = new Intent(RiepilogoActivity.this,MovimentoMainActivity.class);
						args.putString("TITOLO", params.getString("TITOLO"));
						args.putString("PARAM01", params.getString("PARAM01"));
						args.putString("PARAM02", params.getString("PARAM02"));
						args.putString("PARAM03", params.getString("PARAM03"));
						args.putString("PARAM04", params.getString("PARAM04"));
						args.putString("TIPOMAIN", params.getString("TIPOMAIN"));
						intent.putExtras(args);
			        	startActivity(intent);	
			        	finish();
					}
			});
			//FINE onClick di ANNULLA

			backButton.setOnClickListener(new View.OnClickListener(){
					
					// Sends the operator back to the screen that produced this summary, with the
					// entered values, so they can be edited.
					public void onClick(View v){
						
						hideKeyboard();
						try
						{
							// The MOVCOND values are passed on every route, so the previous screen
							// can rebuild its conditional-movement state.
							Bundle args = new Bundle();
							Intent intent = null;
							args.putString("MOVCOND", params.getString("MOVCOND"));	
							args.putString("MOVCONDIMPORTO", params.getString("MOVCONDIMPORTO"));
							args.putString("MOVCONDMINVAL", params.getString("MOVCONDMINVAL"));
							args.putString("MOVCONDMAXVAL", params.getString("MOVCONDMAXVAL"));
							
					    	// The routes are checked in order. A conditional movement still
					    	// allowed by isMovCondApplicable goes to CategoriaActivity if it came
					    	// from the category screen ("C") and to MovimentoCondizActivity
					    	// otherwise. If not, PREVACTIVITY picks points ("P"), amount ("I"),
					    	// prize ("T") or category ("C"). Any other value goes to the operation
					    	// list.
					    	if(params.getString("MOVCOND").equals("S") && isMovCondApplicable()
					    			&& params.getString("PREVACTIVITY").equals("C")){
					    		 intent = new Intent(RiepilogoActivity.this,CategoriaActivity.class);
					    		 args.putString("CATEGORIA", "S");
					    		 args.putString("CATPROD", params.getString("CATPROD"));
					    		 args.putString("CATDESCR", params.getString("CATDESCR"));
					    	}else if(params.getString("MOVCOND").equals("S") && isMovCondApplicable()){
					    		intent = new Intent(RiepilogoActivity.this,MovimentoCondizActivity.class);
					    		args.putString("CATEGORIA", params.getString("CATEGORIA"));
					    	}else if(params.getString("PREVACTIVITY").equals("P")){
					    		 intent = new Intent(RiepilogoActivity.this,PuntiActivity.class);
					    		 args.putString("CATEGORIA", "N");
					    	}else if(params.getString("PREVACTIVITY").equals("I")){
					    		 intent = new Intent(RiepilogoActivity.this,ImportoActivity.class);
					    		 args.putString("CATEGORIA", "N");
				             }else if(params.getString("PREVACTIVITY").equals("T")){
					    		 intent = new Intent(RiepilogoActivity.this,PremioActivity.class);
					    		 args.putString("CATEGORIA", "N");
					    	}else if(params.getString("PREVACTIVITY").equals("C")){
					    		 intent = new Intent(RiepilogoActivity.this,CategoriaActivity.class);
					    		 args.putString("CATEGORIA", "S");
					    		 args.putString("CATPROD", params.getString("CATPROD"));
					    		 args.putString("CATDESCR", params.getString("CATDESCR"));
							}else{
					    		 // Nothing sets CATEGORIA on this route, so it is passed on as
					    		 // absent.
					    		 intent = new Intent(RiepilogoActivity.this,OpeListActivity.class);				    			 
				             }
							
							// These extras are copied unchanged, whatever the target, so a later
							// Riepilogo can be rebuilt from them.
							args.putString("TIPOOPE", params.getString("TIPOOPE"));
							args.putString("IDCAUSALE", params.getString("IDCAUSALE"));
							args.putString("IDCARD", params.getString("IDCARD"));
							args.putString("SALDOR", params.getString("SALDOR"));
							args.putString("SALDOP", params.getString("SALDOP"));
							args.putString("RICHIESTAPIN", params.getString("RICHIESTAPIN"));
							args.putString("VALPUNTI", params.getString("VALPUNTI"));
							args.putString("VALIMPORTO", params.getString("VALIMPORTO"));
							args.putString("IDPREMIO", params.getString("IDPREMIO"));
							args.putString("TELEFONO", params.getString("TELEFONO"));
							args.putString("DESCROPE", params.getString("DESCROPE"));
							
							args.putString("MINVAL", params.getString("MINVAL"));
							args.putString("MAXVAL", params.getString("MAXVAL"));
							
							args.putString("CLIENTEDESCR", params.getString("CLIENTEDESCR"));
							args.putString("TIPOS", params.getString("TIPOS"));
							args.putString("BCLILIST", params.getString("BCLILIST"));
							
							// A missing MOSTRAPREMIO becomes "N".
							try
							{ 
								args.putString("MOSTRAPREMIO", params.getString("MOSTRAPREMIO"));
					        }catch (Exception e) { 
					        	args.putString("MOSTRAPREMIO", "N");
							}
							
							// An empty or missing TITOLO is replaced by the default movement
							// title.
							try
							{ 
								args.putString("TITOLO", (params.containsKey("TITOLO") && !params.getString("TITOLO").equals("") ? params.getString("TITOLO") : getString(R.string.title_movimento)));
							}catch (Exception e) { 
								args.putString("TITOLO", getString(R.string.title_movimento));
							}
							
							args.putString("PARAM01", params.getString("PARAM01"));
							args.putString("PARAM02", params.getString("PARAM02"));
							args.putString("PARAM03", params.getString("PARAM03"));
							args.putString("PARAM04", params.getString("PARAM04"));
							args.putString("RIGATESTO01", params.getString("RIGATESTO01"));
							args.putString("RIGATESTO02", params.getString("RIGATESTO02"));
							args.putString("RIGATESTO03", params.getString("RIGATESTO03"));
							args.putString("TIPOMAIN", params.getString("TIPOMAIN"));
							intent.putExtras(args);
			        		startActivity(intent);
			        		finish();

						}catch(Exception e){ 

							// Any exception in the routing above, most often a missing extra used
							// in equals, falls back to the main movement screen with the same few
							// extras the cancel button passes.
							Bundle args = new Bundle();
							Intent intent = new Intent(RiepilogoActivity.this,MovimentoMainActivity.class);
							args.putString("TITOLO", params.getString("TITOLO"));
							args.putString("PARAM01", params.getString("PARAM01"));
							args.putString("PARAM02", params.getString("PARAM02"));
							args.putString("PARAM03", params.getString("PARAM03"));
							args.putString("PARAM04", params.getString("PARAM04"));
							args.putString("TIPOMAIN", params.getString("TIPOMAIN"));
							intent.putExtras(args);
				        	startActivity(intent);	
				        	finish();
				        }
					}
			});
			//FINE onClick di INDIETRO
		}
	    
		
    }
    
	//FINE onCreate
	
	private void submitMovement() {

		// inProgress blocks a second submission while one is pending. It is cleared when the
		// OPEREG request ends (answered or failed), when building the request fails, and in
		// onResume.
		if (!inProgress)
		{
			// Set before any work starts, so a second tap during the request is ignored. Every
			// failure path below clears it again.
			inProgress = true;
			try
			{
		
				// Values are added in a fixed order, and the server tells them apart only by
				// position: card, operation type, prize or reason code, then optional value,
				// conditional-movement pair, category, and PIN.
				List <RequestParam> requestParams = new ArrayList <RequestParam> ();
			
				// v01 is always the card id.
				requestParams.add(new RequestParam("v" + String.format("%02d", 1), params.getString("IDCARD")));		
			
				// varIndex is the name of the next slot. It starts at 4 because v01-v03 are always
				// filled, and moves to 5 when the prize branch also fills v04.
				int varIndex = 4;
				
				// A prize ("03") sends the prize id and the phone number. Every other type sends
				// the reason code IDCAUSALE in v03.
				if(params.getString("TIPOOPE").equals("03")){
					requestParams.add(new RequestParam("v" + String.format("%02d", 2), params.getString("TIPOOPE")));
					requestParams.add(new RequestParam("v" + String.format("%02d", 3), params.getString("IDPREMIO")));
					requestParams.add(new RequestParam("v" + String.format("%02d", 4), params.getString("TELEFONO")));
					varIndex = 5;
					
				}else {if(params.getString("TIPOOPE").equals("04")){
					requestParams.add(new RequestParam("v" + String.format("%02d", 2), params.getString("TIPOOPE")));
					requestParams.add(new RequestParam("v" + String.format("%02d", 3), params.getString("IDCAUSALE")));
				}else{
					requestParams.add(new RequestParam("v" + String.format("%02d", 2), params.getString("TIPOOPE")));
					requestParams.add(new RequestParam("v" + String.format("%02d", 3), params.getString("IDCAUSALE")));
				}}
				
				// Type "01" sends VALPUNTI when it is set. Otherwise it sends VALIMPORTO in cents.
				// For example "12,50" becomes 12.5, then 1250.0, then "1250". If VALIMPORTO does
				// not parse, the catch sends "0".
				if(params.getString("TIPOOPE").equals("01")){

					try
					{
						points = !params.getString("VALPUNTI").equals("") ? params.getString("VALPUNTI") : 
							(amountCents = (Double.parseDouble(params.getString("VALIMPORTO").replace(",", "."))*100.00)) != null ? 
							new DecimalFormat("0").format(amountCents) : emptyText;
							
						requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), points));
						
					}catch(Exception e){
						requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), "0"));
					}
					// The slot is used in both the success and the failure case, so the index
					// moves on either way.
					varIndex = varIndex + 1;
					
				}else{
					// Type "02" sends only the amount, in cents, converted the same way as above.
					// If the amount does not parse, no value is added and varIndex stays the same.
					// Types "03" and "04" send no value slot.
					if(params.getString("TIPOOPE").equals("02")){ 
						try
						{ 
							Double amountCents = Double.parseDouble(params.getString("VALIMPORTO").replace(",", ".")) * 100.00;
							requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), new DecimalFormat("0").format(amountCents)));
							varIndex = varIndex + 1;
						}catch(Exception e){}
				    }
				}
				
				//MOVIMENTO CONDIZIONATO
				try
				{
					// An empty MOVCOND adds nothing. A non-empty one adds two slots: the flag and
					// the amount in cents, or "N" and an empty value when there is no amount.
					if(!params.getString("MOVCOND").equals("")){
						
						//movimento indicato
						if(!params.getString("MOVCONDIMPORTO").equals("")){
							
							requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), params.getString("MOVCOND")));
							varIndex = varIndex + 1;
							
							// The currency symbol from pref_servimportovaluta is removed before
							// the comma becomes a dot. For example "€ 3,20" becomes 3.20 and is
							// sent as "320".
							Double movCondCents = (Double.parseDouble(params.getString("MOVCONDIMPORTO").replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), "").replace(",", ".")) * 100.00);
							requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), new DecimalFormat("0").format(movCondCents)));
				      	
						//movimento non indicato
						}else{
							
							requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), "N"));
							varIndex = varIndex + 1;
							
							requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), ""));
						}
						// Moves past the second slot of the pair.
						varIndex = varIndex + 1;
					}
					
				}catch(Exception e){ 
					
					// A missing MOVCOND or MOVCONDIMPORTO, or an amount that does not parse, also
					// ends here. This catch adds "N" plus an empty value after any slot already
					// added above.
					requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), "N"));
					varIndex = varIndex + 1;
					
					requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), ""));
					varIndex = varIndex + 1;
				}
		        
				try
				{
					// CATPROD is sent only when non-empty. A missing extra takes a slot with an
					// empty value, which the filter below removes.
					if(!params.getString("CATPROD").equals("")){
						requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), params.getString("CATPROD")));
						varIndex = varIndex + 1;
					}
				}catch(Exception e){ 
					requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), ""));
					varIndex = varIndex + 1;
		        }
				
				try
				{
					// The PIN goes in the next slot when the operation asks for one. It is added
					// again for the same conditions under which the confirm handler asks for a
					// card password, so it can appear in two slots.
					if(params.getString("RICHIESTAPIN").equals("S")){
						requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), pin));
						varIndex = varIndex + 1;
					}
					
					//EVENTUALE RICHIESTA PASSWORD PER ENTRIES ABILITATE
			   		if(params.getString("MOVCOND").equals("S") && !params.getString("MOVCONDIMPORTO").equals("")
			   				&& (preferences.getString("pref_termrichcardpassw", "").equals("D")
			   				|| preferences.getString("pref_termrichcardpassw", "").equals("S"))){
						
			   			requestParams.add(new RequestParam("v" + String.format("%02d", varIndex), pin));
			   		}
					
				}catch(Exception e){}
				
				//escludo parametri richiesti vuoti
				try
				{
					// Empty values are dropped, but each kept value is renamed from its position
					// in the full list. The gap therefore stays: with an empty TELEFONO on a
					// prize, v04 is skipped and the next value still goes out as v05.
					List <RequestParam> sentParams = new ArrayList <RequestParam> ();
					
					for (int i=0; i< requestParams.size(); i++)
					{
						RequestParam curParam = requestParams.get(i);
						if(!curParam.getName().equals("") && !curParam.getValue().equals(""))
						{
							sentParams.add(new RequestParam("v" + String.format("%02d", i + 1), curParam.getValue()));
						}
					}
					// Sends the filtered list as an OPEREG request. handleDocument, which reacts
					// to the operation name OPEREG, clears inProgress when the request ends.
					submitTask = new ServerRequestTask(RiepilogoActivity.this, "OPEREG", sentParams).execute();
					
			
				}catch(Exception e){ 
					
					// A failure while filtering or starting the task shows the invalid-parameters
					// alert and allows another confirm.
					AlertDialog dlg = new AlertDialog.Builder(this).create();
		        	dlg.setMessage(getString(R.string.msg_alert_parametri_non_validi));
		        	dlg.setButton(getString(R.string.btn_ok), new AlertDialog.OnClickListener() {	
		        		public void onClick(DialogInterface dlg, int which) {
		        			dlg.cancel();
		        		}
		        	});
		        	dlg.show();
		        	
		        	inProgress = false;
		        }
				
			}catch(Exception e){ 
				
				// A failure while building the list, such as a missing IDCARD or TIPOOPE extra,
				// gets the same alert and reset.
				AlertDialog dlg = new AlertDialog.Builder(this).create();
	        	dlg.setMessage(getString(R.string.msg_alert_parametri_non_validi));
	        	dlg.setButton(getString(R.string.btn_ok), new AlertDialog.OnClickListener() {	
	        		public void onClick(DialogInterface dlg, int which) {
	        			dlg.cancel();
	        		}
	        	});
	        	dlg.show();
	        	
	        	inProgress = false;
			 }	
		 }
	}

	/**
	 * Turns the OPEREG reply into the outcome screen, an error alert or an error text. The reply
	 * can be a status description, an error message or a completed movement with balances.
	 */
	@Override
    public void handleDocument(Boolean success, Document doc, String operation, String errorMessage) {
		
		//handle the OPEREG response
		try{
			//documento restituito
			if (success){
				
				//operazione di movimento
				if(operation.equals("OPEREG")) {	
					// Cleared as soon as an OPEREG reply arrives, so every branch below, including
					// a reply with no usable data, allows another confirm.
					inProgress = false;		
					NodeList hostDataNodes = doc.getElementsByTagName("HostData");				    		
					XmlReader rdr = new XmlReader();
		        	// Only a reply with exactly one HostData element is read. With none or
		        	// several, nothing happens on screen.
		        	if(hostDataNodes.getLength() == 1){
		        					        		
		        		operationResult = new MovementResponse(doc, RiepilogoActivity.this);

		        		// A non-empty description means the server returned a status instead of a
		        		// completed movement. EsitoActivity gets it as OPEREGSTATO, with every
		        		// amount and balance blank and the prize display turned off.
		        		if(!operationResult.getDescription().equals("")){
		        			
				        	Bundle args = new Bundle();
				        	Intent intent = new Intent(RiepilogoActivity.this,EsitoActivity.class);
							args.putString("TITOLO", params.getString("TITOLO"));
							args.putString("IDCARD", params.getString("IDCARD"));
							args.putString("DESCROPE", operationPrefix + " " + params.getString("DESCROPE"));
							args.putString("IDCAUSALE", params.getString("IDCAUSALE"));
							args.putString("TIPOOPE", params.getString("TIPOOPE"));
							args.putString("CLIENTEDESCR", params.getString("CLIENTEDESCR"));
							args.putString("IMPORTO", "");
							args.putString("IMPORTODIG", "");
							args.putString("NUOVOSALDO1", "");
							args.putString("NUOVOSALDO2", "");
							args.putString("PRECSALDO1", "");
							args.putString("PRECSALDO2", "");
							args.putString("MOSTRAPREMIO", "N");
							args.putString("OPEREGSTATO", operationResult.getDescription());	
							args.putString("PARAM01", params.getString("PARAM01"));
							args.putString("PARAM02", params.getString("PARAM02"));
							args.putString("PARAM03", params.getString("PARAM03"));
							args.putString("PARAM04", params.getString("PARAM04"));
							args.putString("RIGATESTO01", params.getString("RIGATESTO01"));
							args.putString("RIGATESTO02", params.getString("RIGATESTO02"));
							args.putString("RIGATESTO03", params.getString("RIGATESTO03"));
							args.putString("TIPOMAIN", params.getString("TIPOMAIN"));
							
							intent.putExtras(args);
	                     	startActivity(intent);
	                     	finish();
	                     	
		        		}else{if(!operationResult.getErrorMessage().equals("")){
		        			// An error message from the reply is shown in an alert. The summary
		        			// stays open, and confirm can be pressed again.
		        			AlertDialog dlg = new AlertDialog.Builder(this).create();
		        			dlg.setMessage(operationResult.getErrorMessage());
		        			dlg.setButton(getString(R.string.btn_ok), new AlertDialog.OnClickListener() {	
		        				public void onClick(DialogInterface dlg, int which) {
		        					dlg.cancel();
		        				}
		        			});
		        			dlg.show();
		        		}else
			        	{ 
		        		
		        			// Builds up to two new-balance lines and two previous-balance lines.
		        			// Points-type operations ("01", "03") show the remaining points
		        			// balance. A conditional movement with an amount, on a service of type
		        			// "E" or "T", also adds a monetary balance line in the second slot.
		        			try
		        			{
					        	//NUOVOSALDO E PRECSALDO
		        				if(params.getString("TIPOOPE").equals("01") || 
		        						params.getString("TIPOOPE").equals("03")){ 
		        					// The label switches to the lbl_nuovosaldor variant only for a
		        					// conditional movement with an amount on an "E" or "T"
		        					// service. The remaining balance is shown as the server sent
		        					// it.
		        					if(!operationResult.getBalanceRemaining().equals("")) {
		        						newBalanceText1 = (!preferences.getString("pref_servtipo", "").equals("E") && !preferences.getString("pref_servtipo", "").equals("T")) || !params.getString("MOVCOND").equals("S")  || params.getString("MOVCONDIMPORTO").equals("") ? 
		        								newBalanceText1 + getString(R.string.lbl_nuovosaldo) : newBalanceText1 + getString(R.string.lbl_nuovosaldor);
		        						newBalanceText1 = newBalanceText1 + ": " + operationResult.getBalanceRemaining();
		        					
		        					}else{
		        						newBalanceText1 = "";
		        					  }
		        					
		        					if(!operationResult.getPreviousBalanceRemaining().equals("")) {
		        						prevBalanceText1 = (!preferences.getString("pref_servtipo", "").equals("E") && !preferences.getString("pref_servtipo", "").equals("T")) || !params.getString("MOVCOND").equals("S")  || params.getString("MOVCONDIMPORTO").equals("") ? 
		        								prevBalanceText1 + getString(R.string.lbl_precsaldo) : prevBalanceText1 + getString(R.string.lbl_precsaldor);
		        						prevBalanceText1 = prevBalanceText1 + ": " + operationResult.getPreviousBalanceRemaining();
		        						
		        					}else{
		        						prevBalanceText1 = "";
		        					}
		        					
		    						//movimento condizionato con importo indicato
		    						if((preferences.getString("pref_servtipo", "").equals("E") || preferences.getString("pref_servtipo", "").equals("T")) && params.getString("MOVCOND").equals("S") && !params.getString("MOVCONDIMPORTO").equals("")){
										// Monetary balances arrive in cents and are formatted with
										// two decimals in the default locale. For example "1250"
										// becomes 12.5, shown as 12.50 or 12,50 after the currency
										// symbol.
										Double amountDouble = Double.parseDouble(operationResult.getBalance())/100;
										newBalanceText2 = !operationResult.getBalanceRemaining().equals("") && !operationResult.getBalance().equals("") ? 
												newBalanceText2 + getString(R.string.lbl_nuovosaldop) : newBalanceText2 + getString(R.string.lbl_nuovosaldo);
										newBalanceText2 = newBalanceText2 + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + new DecimalFormat("0.00").format(amountDouble);
									  }else{
										newBalanceText2 = "";
									  }

									//movimento condizionato con importo indicato
		    						if((preferences.getString("pref_servtipo", "").equals("E") || preferences.getString("pref_servtipo", "").equals("T")) && params.getString("MOVCOND").equals("S") && !params.getString("MOVCONDIMPORTO").equals("")){
										// Same as the new monetary balance, using the previous
										// balance and its own pair of labels.
										Double amountDouble = Double.parseDouble(operationResult.getPreviousBalance())/100;
										prevBalanceText2 = !operationResult.getPreviousBalanceRemaining().equals("") && !operationResult.getPreviousBalance().equals("") ? 
												prevBalanceText2 + getString(R.string.lbl_precsaldop) : prevBalanceText2 + getString(R.string.lbl_precsaldo);
										prevBalanceText2 = prevBalanceText2 + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + new DecimalFormat("0.00").format(amountDouble);
									  }else{
										prevBalanceText2 = "";
									  }

		    					}else{
		    						// Other operation types show one monetary balance per line,
		    						// with the lbl_nuovosaldop label only for the conditional case
		    						// above. The second lines stay empty.
		    						if(!operationResult.getBalance().equals("")) {
		            					Double amountDouble = Double.parseDouble(operationResult.getBalance())/100;
		            					newBalanceText1 = (!preferences.getString("pref_servtipo", "").equals("E") && !preferences.getString("pref_servtipo", "").equals("T")) || !params.getString("MOVCOND").equals("S")  || params.getString("MOVCONDIMPORTO").equals("") ? 
		            							newBalanceText1 + getString(R.string.lbl_nuovosaldo) : newBalanceText1 + getString(R.string.lbl_nuovosaldop);							
		    							newBalanceText1 = newBalanceText1 + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + new DecimalFormat("0.00").format(amountDouble);
		            				}else{
		            					newBalanceText1 = "";
		            				  }
		    						newBalanceText2 = "";
		            				
		    						if(!operationResult.getPreviousBalance().equals("")) {
		    							Double amountDouble = Double.parseDouble(operationResult.getPreviousBalance())/100;
		    							prevBalanceText1 = (!preferences.getString("pref_servtipo", "").equals("E") && !preferences.getString("pref_servtipo", "").equals("T")) || !params.getString("MOVCOND").equals("S")  || params.getString("MOVCONDIMPORTO").equals("") ? 
		    									prevBalanceText1 + getString(R.string.lbl_precsaldo) : prevBalanceText1 + getString(R.string.lbl_precsaldop);							
		    							prevBalanceText1 = prevBalanceText1 + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + new DecimalFormat("0.00").format(amountDouble);
		    						  }else{
		    							prevBalanceText1 = "";
		    						  }
		    						// Other operation types never use the second balance lines.
		    						prevBalanceText2 = "";
		    					  }
		        			}catch(Exception e){ 
		    					// Any failure while parsing or formatting blanks all four lines,
		    					// and the outcome screen still opens.
		    					newBalanceText1 = "";
		    					newBalanceText2 = "";
		    					prevBalanceText1 = ""; 
		    					prevBalanceText2 = ""; 
		    		        }

			        		// The amount due is converted from cents like the balances. An empty
			        		// value gives an empty string, and a parse failure gives "0,00".
			        		try
			        		{
				        		//importo da pagare
			        			if(!operationResult.getAmountDue().equals("")) {
				        			Double amountDouble = Double.parseDouble(operationResult.getAmountDue())/100;
									amountText = new DecimalFormat("0.00").format(amountDouble);
				        		}else{
				        			amountText = "";
				        		  }
				        	}catch(Exception e){ 
				        		amountText = "0,00";
				        	 }
			        		 
							// Saves the points limit values from the reply for later screens.
							// commit writes them before the screen changes.
							SharedPreferences.Editor edit = preferences.edit();
							edit.putString("pref_termlimitepunti", operationResult.getPointsLimit());
							edit.putString("pref_termlimitepuntinum", operationResult.getPointsLimitNumber());   	    							     	    							    	    							
							edit.commit();	
								
							Bundle args = new Bundle();
							Intent intent = new Intent(RiepilogoActivity.this,EsitoActivity.class);
							args.putString("TITOLO", params.getString("TITOLO"));
							args.putString("IDCARD", params.getString("IDCARD"));

							args.putString("DESCROPE", operationPrefix + " " + params.getString("DESCROPE"));
							args.putString("IDCAUSALE", params.getString("IDCAUSALE"));
							args.putString("TIPOOPE", params.getString("TIPOOPE"));
							// IMPORTO is the amount reported by the server, and IMPORTODIG is the
							// amount typed earlier, taken from VALIMPORTO.
							args.putString("IMPORTO", operationResult.getAmount());
							args.putString("MESSAGGIO", operationResult.getMessage());
							args.putString("IMPORTODIG", params.getString("VALIMPORTO"));
							args.putString("NUOVOSALDO1", newBalanceText1); 
							args.putString("NUOVOSALDO2", newBalanceText2); 
							args.putString("PRECSALDO1", prevBalanceText1); 
							args.putString("PRECSALDO2", prevBalanceText2); 

							args.putString("IMPORTODAPAGARE", amountText);
							args.putString("CLIENTEDESCR", params.getString("CLIENTEDESCR"));
							args.putString("MOSTRAPREMIO", operationResult.getBonusDisplay());
							args.putString("OPEREGSTATO", "");
							args.putString("PARAM01", params.getString("PARAM01"));
							args.putString("PARAM02", params.getString("PARAM02"));
							args.putString("PARAM03", params.getString("PARAM03"));
							args.putString("PARAM04", params.getString("PARAM04"));
							args.putString("RIGATESTO01", params.getString("RIGATESTO01"));
							args.putString("RIGATESTO02", params.getString("RIGATESTO02"));
							args.putString("RIGATESTO03", params.getString("RIGATESTO03"));
							args.putString("MOVCOND", params.getString("MOVCOND"));
							args.putString("MOVCONDIMPORTO", params.getString("MOVCONDIMPORTO"));
							args.putString("TIPOMAIN", params.getString("TIPOMAIN"));
							
							intent.putExtras(args);
					     		startActivity(intent);
					     	finish();
					    }}
					 }
				}			

			} else {
				// A failed request keeps the screen and shows the message. Any exception shows the
				// generic error. Either way confirm can be pressed again.
				inProgress = false;
				// Shows the message given by the request on the error line.
				errorText.setText(errorMessage);
			}
	 	}catch (Exception e){
	 		// The error line then shows the generic operation-error text instead.
	 		inProgress = false;
	 		errorText.setText(getResources().getString(R.string.lbl_erroreope));
		}		
	 	
	}
	
	/**
	 * Returns true only when a conditional movement is enabled for this card and terminal and the
	 * current amount and balance fall inside the configured limits. Preference thresholds are
	 * stored in cents and compared after dividing by 100. Any exception gives false.
	 */
	private Boolean isMovCondApplicable(){
	
		movCondEnabled = false;
	
		try
		{ 
			// Needs both the movement flag and the terminal's pref_movcond_vis set to "S".
			// Otherwise the limit checks are skipped and the result is false.
			movCondEnabled = (params.getString("MOVCOND").equals("S") && preferences.getString("pref_movcond_vis", "").equals("S"));
		
		}catch (Exception e) { 
			movCondEnabled = false;
		}
		
		try
		{
			if(movCondEnabled){
			
				//importo operazione
				amount = 0.00;
				try{
					// Removes every comma and dot and the currency symbol, then divides by 100.
					// This assumes two decimals, so "12,50" becomes 1250 and then 12.5. An amount
					// that does not parse gives false.
					amount = Double.parseDouble(params.getString("VALIMPORTO").replaceAll("[,.]", "").replace(preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)), ""))/100;
				}catch(Exception e){ 
					return false;
					}
				// The points balance comes straight from the intent's SALDOP extra, with the
				// decimal comma turned into a dot. For example "5,00" becomes 5.0.
				saldoP = Double.parseDouble(getIntent().getStringExtra("SALDOP").replace(',', '.'));
				//minimo importo
				if(!preferences.getString("pref_movcond_movimpdgtmin", "").equals("")){
					// Each bound is parsed only when its preference is set. The later checks test
					// the same preference again before using the value.
					minImpDgt = !preferences.getString("pref_movcond_movimpdgtmin", "").equals("") ? Double.parseDouble(preferences.getString("pref_movcond_movimpdgtmin", "")) : 0.00;
				}
				//massimo importo
				if(!preferences.getString("pref_movcond_movimpdgtmax", "").equals("")){
					maxImpDgt = !preferences.getString("pref_movcond_movimpdgtmax", "").equals("") ? Double.parseDouble(preferences.getString("pref_movcond_movimpdgtmax", "")) : 0.00;
				}
				//limite minimo saldo
				if(!preferences.getString("pref_movcond_cardsaldomin", "").equals("")){
					minSaldo = !preferences.getString("pref_movcond_cardsaldomin", "").equals("") ? Double.parseDouble(preferences.getString("pref_movcond_cardsaldomin", "")) : 0.00;
				}
				//limite massimo saldo
				if(!preferences.getString("pref_movcond_cardsaldomax", "").equals("")){
					maxSaldo = !preferences.getString("pref_movcond_cardsaldomax", "").equals("") ? Double.parseDouble(preferences.getString("pref_movcond_cardsaldomax", "")) : 0.00;
				}
				//limite utilizzo saldo - pre impostazioni
				minValue = 0.00; 
				// The type preferences select "V" for a fixed value in cents or "P" for a
				// percentage of the amount, and apply to the minimum, maximum and default balance
				// use.
				minValueType = preferences.getString("pref_movcond_minvaltipo", "");
				if(!preferences.getString("pref_movcond_minvalvalore", "").equals("")){
					minValueInt = !preferences.getString("pref_movcond_minvalvalore", "").equals("") ? Integer.parseInt(preferences.getString("pref_movcond_minvalvalore", "")) : 0;
				}
				maxValue = 0.00;
				maxValueType = preferences.getString("pref_movcond_maxvaltipo", "");
				if(!preferences.getString("pref_movcond_maxvalvalore", "").equals("")){
					maxValueInt = !preferences.getString("pref_movcond_maxvalvalore", "").equals("") ? Integer.parseInt(preferences.getString("pref_movcond_maxvalvalore", "")) : 0;
				}
				defaultValue = 0.00;
				defaultValueType = preferences.getString("pref_movcond_defvaltipo", "");
				if(!preferences.getString("pref_movcond_defvalvalore", "").equals("")){
					defValueInt = !preferences.getString("pref_movcond_defvalvalore", "").equals("") ? Integer.parseInt(preferences.getString("pref_movcond_defvalvalore", "")) : 0;
				}
			
				//limite utilizzo saldo .
				minValue = 0.01; 
				// Sets the largest balance use to the smaller of balance and amount. For example,
				// amount 12.5 and balance 5.0 give 5.0.
				maxValue = saldoP;
				if(amount < saldoP){
					maxValue = amount;
				}
				if(amount < saldoP){
					maxValue = amount;
				}
				// A fixed minimum replaces 0.01 only when it is larger, so it can only raise the
				// floor.
				if(minValueType.equals("V")){ 
					if(!minValueInt.equals("") && (minValueInt / 100d) > minValue){
						//limite minimo utilizzo saldo . - FISSO
						minValue =  (minValueInt / 100d);
					}
				}else{ if(minValueType.equals("P") && !minValueInt.equals("")){ 
					//limite minimo utilizzo saldo . - PERC
					if((Math.floor(minValueInt * amount / 100 * 100) / 100) > minValue){
						// A percentage is cut down to whole cents, not rounded. For example 10% of
						// 12.5 is 1.25, and 15% of 12.34 gives 1.851 and then 1.85.
						minValue = (Math.floor(minValueInt * amount / 100 * 100) / 100);
					}
				}}
				// A fixed or percentage maximum only lowers the cap. For example 30% of 12.5 is
				// 3.75, which replaces a cap of 5.0.
				if(maxValueType.equals("V")){ 
					if(!preferences.getString("pref_movcond_maxvalvalore", "").equals("") && (maxValueInt / 100d) < maxValue){
						//limite massimo utilizzo saldo . - FISSO
						maxValue =  (maxValueInt / 100d);
					} 
				}else{ if(maxValueType.equals("P") && !preferences.getString("pref_movcond_maxvalvalore", "").equals("")){
					//limite massimo utilizzo saldo . - PERC
					if((Math.floor(maxValueInt * amount / 100 * 100) / 100) < maxValue){
						maxValue = (Math.floor(maxValueInt * amount / 100 * 100) / 100);
					}
				}}
				
				//default utilizzo saldo .
				if(defaultValueType.equals("V")){ 
					// The default is capped at the maximum just computed, and below it also at the
					// balance.
					if(!preferences.getString("pref_movcond_defvalvalore", "").equals("")){
						//default utilizzo saldo . - FISSO
						defaultValue =  (defValueInt / 100d);
					}
					if(defaultValue > maxValue){
						defaultValue = maxValue;
					}
				}
				if(defaultValueType.equals("P")){
					if(!preferences.getString("pref_movcond_defvalvalore", "").equals("")){
						//default utilizzo saldo . - PERC
						defaultValue = (Math.floor(defValueInt * amount / 100 * 100) / 100);
					}
					if(defaultValue > maxValue){
						defaultValue = maxValue;
					}
				}
					
				// movCondEnabled is already true on this path. A zero or negative balance is
				// refused further down through the maximum-use check.
				if(saldoP > 0){
					movCondEnabled = true;
				}
				
				// Amount and balance are checked against the optional lower and upper bounds. Once
				// one check fails, the later ones are skipped. For example a
				// pref_movcond_movimpdgtmin of "1000" needs an amount of at least 10.0.
				if(!preferences.getString("pref_movcond_movimpdgtmin", "").equals("") && movCondEnabled){
					movCondEnabled = (amount >= (minImpDgt / 100)); 
				}
				if(!preferences.getString("pref_movcond_movimpdgtmax", "").equals("") && movCondEnabled){
					movCondEnabled = (amount <= (maxImpDgt / 100));
				}
				if(!preferences.getString("pref_movcond_cardsaldomin", "").equals("") && movCondEnabled){
					movCondEnabled = (saldoP >= (minSaldo / 100));
				}
				if(!preferences.getString("pref_movcond_cardsaldomax", "").equals("") && movCondEnabled){
					movCondEnabled = (saldoP <= (maxSaldo / 100));
				}	
				if(minValue < 0){
					minValue = 0.00;
				}
				if(defaultValue > saldoP){
					defaultValue = saldoP;
				}
			
				// A cap under one cent means no balance can be used. This is the case when the
				// balance or the amount is zero, or when the percentage is too small.
				if(movCondEnabled && maxValue < 0.01){ 
					movCondEnabled = false;
				}
				
				// A minimum above the whole amount also rules out the conditional movement.
				if(movCondEnabled && minValue > amount){ 
					movCondEnabled = false;
				}
				
			}
			
		}catch(Exception e){
			// Number parsing errors in the preferences or the SALDOP extra end here, and a missing
			// extra does too.
			return false;
			}
	
		// Only this flag leaves the method. The computed minimum, maximum and default stay in the
		// fields.
		return movCondEnabled;
	}
	
	/**
	 * Each time the screen returns to the foreground, it checks the connection again and
	 * re-enables the confirm flow.
	 */
	@Override	
    public void onResume()
    {
        super.onResume();
        updateNetworkState();

        // Going offline while this screen is open leads back to login with the same message as in
        // onCreate.
        if(!online){

			AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setMessage(getString(R.string.msg_alert_offline_ko));
			dlg.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dlg, int which) {
					dlg.cancel();
					Bundle args = new Bundle();
					Intent intent = new Intent(RiepilogoActivity.this,LoginActivity.class);
					args.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
					intent.putExtras(args);
					startActivity(intent);
					finish();
				}
			});
			dlg.show();
        }
        
        // Cleared even while an OPEREG request may still be running, so confirm works again after
        // the screen comes back.
        inProgress = false;
        
    }
}
