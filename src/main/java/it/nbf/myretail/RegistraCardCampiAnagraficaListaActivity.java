/*
 * Builds a card-registration form at run time from a field list passed in the launching intent's
 * extras, checks the user's input, and sends it as a server request. onCreate parses the CAMPICARD
 * extra into MenuEntry fields. For each named field it adds a row holding a label and a CheckBox,
 * EditText, date EditText or Spinner, and that input's view id is the field's index in fields; a
 * section title gets its own header row. validateForm and submitForm later find the inputs in
 * formLayout by those same indexes, so the field list and the view ids must stay in step. The
 * confirm button runs submitForm, and handleDocument acts on a reply whose type is CARDREG by
 * showing its message or opening RegistraCardEsitoActivity, while the back and cancel buttons both
 * return to RegistraCardInserisciActivity.
 */
package it.nbf.myretail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.nbf.evoapplibrary.AppUtils;
import it.nbf.evoapplibrary.BaseActivity;
import it.nbf.evoapplibrary.DataResponse;
import it.nbf.evoapplibrary.HostResponse;
import it.nbf.evoapplibrary.MenuEntry;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServerRequestTask;
import it.nbf.evoapplibrary.XmlReader;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RegistraCardCampiAnagraficaListaActivity extends BaseActivity {
	/**
	 * Sent with every ServerRequestTask and compared with rt in handleDocument, so a reply
	 * carrying any other request type is ignored.
	 */
	private static String requestType = "CARDREG";
    private SharedPreferences preferences;
	private Button backButton;
	/**
	 * Holds the task returned by execute() in submitForm.
	 */
	private AsyncTask<?, ?, ?> registrationTask;
	/**
	 * Builder fields reused for each row created in onCreate; rowLayout is reassigned for every
	 * header, field and button row.
	 */
	private LinearLayout formLayout, rootLayout, rowLayout;
	private TextView titleView, labelView;
	private String [] options;
	private Spinner spinner;
	private ArrayAdapter<String> spinnerAdapter;
	private EditText editText;
	private CheckBox checkBox;
	/**
	 * Replaced in onCreate by the launching intent's extras, which then feed the title, the field
	 * list and the values passed on to the next screen.
	 */
	private Bundle extras = new Bundle();
	private DataResponse cardFieldParser;
	private MenuEntry currentField;
	/**
	 * Parsed field list. A field's position here is also the view id of its input, which is how
	 * validateForm and submitForm find the value for each field.
	 */
	private List<MenuEntry> fields = new LinkedList<MenuEntry>();
	private Button cancelButton,confirmButton;
	private Bitmap iconBitmap;
	/**
	 * One EditText per DATE field, in creation order. dateIndex points at the last one added and
	 * starts at -1, so the first add makes it 0.
	 */
	private List<EditText> dateFields = new ArrayList<EditText>();
	private String lastSection = "";
	private int dateIndex = -1;
	/**
	 * Set when a change in a date field deletes text, and cleared once the missing slash is put
	 * back. A single flag serves every date field.
	 */
	private Boolean slashPending = false;
	/**
	 * Scratch value for presetting a spinner. It is put back to 0 after each use so the next
	 * spinner starts clean.
	 */
	private Integer selectionIndex = 0;
	/**
	 * Flags for the field being checked in validateForm: fieldValid for format, lengthValid for
	 * minimum length. Both are reset to true for each non-empty text field.
	 */
	private boolean fieldValid=false, lengthValid=false;
	
	/**
	 * Leaves the form for RegistraCardInserisciActivity, passing on PARAM01 to PARAM06 and the
	 * registration title. Both the back and cancel buttons call it.
	 */
	private void goToInsert() {
		hideKeyboard();
		Bundle params = new Bundle();
	    Intent intent = new Intent(this, RegistraCardInserisciActivity.class);
			
		String[] keys = { "PARAM01", "PARAM02", "PARAM03", "PARAM04", "PARAM05", "PARAM06" };
		params = AppUtils.copyStrings(params, extras, keys);
					
		try {
			// TITOLOREGCARD becomes the next screen's TITOLO, or an empty string when it is absent
			// or empty. An exception here, such as a present key with a null value, leaves TITOLO
			// unset.
			params.putString("TITOLO", (extras.containsKey("TITOLOREGCARD") && !extras.getString("TITOLOREGCARD").equals("")) ? extras.getString("TITOLOREGCARD") : "");
		} catch (Exception e) {}
		
	    intent.putExtras(params);
	    // finish() only marks this activity to close, so startActivity on the next line still
	    // runs.
	    finish();
	    startActivity(intent);
	}
	
	/**
	 * Sends the form only after validateForm has accepted every field. Names go in v03
	 * and values in v04, each joined with "|", so the two lists match by position. For example, a
	 * text field NOME holding "Anna" and a checked box PRIVACY give "NOME|PRIVACY" and "Anna|S".
	 */
	private void submitForm() {
		if (validateForm()) {
			String fieldNames = "";
			String fieldValues = "";
			for (int t=0; t<fields.size();t++) {
				 // Only fields with a non-empty name are sent. A nameless field adds nothing to
				 // either list, so names and values keep matching positions.
				 if (!fields.get(t).getName().equals("") && fields.get(t).getName() != null) {
						 fieldNames += fields.get(t).getName()+"|";
					} else { continue;	}
				 // Reads the field's input, whose view id is the field's index in fields (section
				 // header rows and fields without a row make row and field indexes differ).
				 View currentView = formLayout.findViewById(t);
				 if (currentView instanceof EditText) {
					 EditText editinput = (EditText)currentView;
					 fieldValues+=editinput.getText().toString().trim()+"|";
				 } else if (currentView instanceof CheckBox) {
				 	 CheckBox cbinput = (CheckBox)currentView;
				 	 // A checked box sends "S" and an unchecked one sends an empty value, so an
				 	 // unticked PRIVACY box turns "Anna|S" into "Anna|".
				 	 fieldValues+=(cbinput.isChecked()?"S":"")+"|";
				 } else if (currentView instanceof Spinner) {
				 	 Spinner spinnerInput = (Spinner)currentView;
				 	 fieldValues+=spinnerInput.getSelectedItem().toString().trim()+"|";
				 } else {
				 	 // A field without an input sends an empty value, so the position is kept.
				 	 fieldValues+="|";
				 	}
			}
			
			ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			// v01 and v02 come from the OPE and IDCARD extras of the intent that opened this
			// screen.
			params.add(new RequestParam("v01",getIntent().getStringExtra("OPE")));	
			params.add(new RequestParam("v02",getIntent().getStringExtra("IDCARD")));	
			// Drops the trailing separator, so "NOME|PRIVACY|" goes out as "NOME|PRIVACY".
			params.add(new RequestParam("v03",fieldNames.substring(0,fieldNames.length()-1)));	
			params.add(new RequestParam("v04",fieldValues.substring(0,fieldValues.length()-1)));
			
			// The reply is acted on in handleDocument, which first checks rt against requestType.
			registrationTask = new ServerRequestTask(this, requestType, params).execute();			
		    Log.d("SP_RegistraCardCampi", requestType);
		}
	}
	
	
	@Override
	public void handleDocument(Boolean status, Document doc,String rt, String emsg) {
		try {
			if (status) {
	            if (rt.equals(requestType)) {
	            	NodeList hostNodes = doc.getElementsByTagName("HostData");
	                XmlReader reader = new XmlReader();
	
	                if (hostNodes.getLength() == 1)
	                { 
	                    HostResponse response = new HostResponse(doc,this);
	                    // A non-empty description is shown and ends the flow here. The result
	                    // screen opens only when both the description and the error message are
	                    // empty.
	                    if (!response.getDescription().equals("")) {
	                    	AppUtils.showMessage(this, response.getDescription());
	                    } else {
	                    	if (!response.getErrorMessage().equals("")) {
	                    		AppUtils.showMessage(this, response.getErrorMessage());
	                    	} else {
	        					Bundle params = new Bundle();
	        				    Intent intent = new Intent(this, RegistraCardEsitoActivity.class);
	        					// parametri ricevuti
	        					String[] keys = { "TITOLOREGCARD", "TITOLO", "PARAM01", "PARAM02", "PARAM03", "PARAM04", "PARAM05", "PARAM06" };
	        					params = AppUtils.copyStrings(params, extras, keys);
	        					// parametri ricavati dalla response
	        					params.putString("CARDREGSTATO", response.getStatus());
	        					params.putString("CARDREGDESC", response.getDescription());
	        					params.putString("MSG01", response.getMessage1());
	        					params.putString("MSG02", response.getMessage2());
	        					params.putString("MSG03", response.getMessage3());
	        				    intent.putExtras(params);
	        				    // finish() follows startActivity, so the back key on the result
	        				    // screen does not return to this form.
	        				    startActivity(intent);
	        				    finish();
	                    	}
	                    }
	                }
	            }
	    	} else {
	    		AppUtils.showMessage(this, emsg);
				return;
	    	}
		} catch (Exception e) {
			AppUtils.showMessage(this, getString(R.string.lbl_erroreope));
		}
	}
	
	/**
	 * Checks the input of every field found by its index. All problems are gathered, one message
	 * per line, and shown in a single dialog titled lbl_esitoko; the method then returns false. It
	 * returns true when no message was gathered. Views of any other kind, or a missing view, are
	 * skipped.
	 */
	public boolean validateForm() {
		hideKeyboard();

		String errors = "";
		for (int k=0; k<fields.size();k++) {
			View currentView = formLayout.findViewById(k);
			if (currentView instanceof EditText) {

				EditText editinput = (EditText)currentView;	
				
				// A non-empty text is checked for format and then for length. An empty text is
				// only checked for being required.
				if (!editinput.getText().toString().trim().equals("")) {
					fieldValid=true;
					lengthValid=true;
					if (fields.get(k).getType().equals("DATE")) {
						// A date must be exactly 10 characters and must parse strictly as
						// dd/MM/yyyy. A day and month typed without leading zeros is too short and
						// is rejected before parsing. Day 31 in a 30-day month fails the strict
						// parse.
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
						df.setLenient(false);
						try {
							if (editinput.getText().toString().trim().length() == 10) {	
								df.parse(editinput.getText().toString().trim());
							} else {
								errors+=String.format(getString(R.string.lbl_campo_formatodata),fields.get(k).getDisplayName())+"\n";
								fieldValid=false;
							}
									
						} catch (Exception ex) {
							errors+=String.format(getString(R.string.lbl_campo_formatodata),fields.get(k).getDisplayName())+"\n";
							fieldValid=false;
						}
					} else if (fields.get(k).getType().equals("EMAIL")) {
						if (!Patterns.EMAIL_ADDRESS.matcher(editinput.getText().toString().trim()).matches()) {
							errors+=String.format(getString(R.string.lbl_campo_formatomail),fields.get(k).getDisplayName())+"\n";
							fieldValid=false;
						}
					} else if (fields.get(k).getType().equals("TEL")) {	
						// Accepts an optional leading "+" followed by 6 to 14 digits. "+1234567"
						// passes, while "123-456" fails because of the dash.
						if (!Pattern.compile("^((\\+)|())[0-9]{6,14}$").matcher(editinput.getText().toString().trim()).matches()) {
							errors+=String.format(getString(R.string.lbl_campo_formatotel),fields.get(k).getDisplayName())+"\n";
							fieldValid=false;
						}
					}
					// Length is checked only after the format passed, and the maximum only after
					// the minimum passed, so each field adds at most one message. For example,
					// minimum length "3" with the text "Al" gives the minlen message and skips the
					// maximum check.
					if (fieldValid) {
						if (!fields.get(k).getMinLength().equals("") && fields.get(k).getMinLength() != null) {
							if (editinput.getText().toString().trim().length() < Integer.parseInt(fields.get(k).getMinLength())) {
								errors+=String.format(getString(R.string.lbl_campo_minlen),fields.get(k).getDisplayName(), fields.get(k).getMinLength())+"\n";
								lengthValid=false;
							}
						}			
						if (lengthValid) {
							if (!fields.get(k).getMaxLength().equals("") && fields.get(k).getMaxLength() != null) {
								if (editinput.getText().toString().trim().length() > Integer.parseInt(fields.get(k).getMaxLength())) {
									errors+=String.format(getString(R.string.lbl_campo_maxlen),fields.get(k).getDisplayName(), fields.get(k).getMaxLength())+"\n";
								}
							}
						} 
					}
				} else {
					// An empty optional field passes without any message.
					if (fields.get(k).getRequired().equals("S")) {
						errors+=String.format(getString(R.string.lbl_campo_obbligatorio),fields.get(k).getDisplayName())+"\n";
					}
				}
				
            } else if (currentView instanceof CheckBox) {
            	CheckBox cbinput = (CheckBox)currentView;
				// A required checkbox counts as filled only when it is ticked.
				if (fields.get(k).getRequired().equals("S") && !cbinput.isChecked()) {
					errors+=String.format(getString(R.string.lbl_campo_obbligatorio),fields.get(k).getDisplayName())+"\n";
				}
            } else if (currentView instanceof Spinner) {
            	Spinner spinnerInput = (Spinner)currentView;
				// A required spinner fails when the chosen option is blank after trimming. An
				// options text that starts with "|" gives a leading empty option, which counts as
				// nothing chosen.
				if (fields.get(k).getRequired().equals("S") && ((spinnerInput.getSelectedItem().toString().trim().equals("") || (spinnerInput.getSelectedItem().toString().trim() == null)))) { 
					errors+=String.format(getString(R.string.lbl_campo_obbligatorio),fields.get(k).getDisplayName())+"\n"; 
				}
            } else {
            	continue;
            }
		}
		
		if (!errors.equals("") ) {
			// Removes the final newline before showing the gathered messages.
			AppUtils.showMessageWithTitle(this, errors.substring(0,errors.length()-1), getString(R.string.lbl_esitoko));
			return false;
		} else { return true;	}		
	}
		
	
		
	@Override
	public void onBackPressed() {
		// The back key goes to handleBackPress, and super.onBackPressed() is never called.
		handleBackPress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registracardcampianagraficalista_layout);

		// The form is built only when the device is online, as set by updateNetworkState, and a
		// login and a password (pref_password, or else pref_pwd) are saved. Otherwise the offline
		// dialog pointing to LoginActivity is shown and onCreate stops.
		updateNetworkState();
    	
		
	    preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!online || preferences.getString("pref_login", "").equals("") || (preferences.getString("pref_password", preferences.getString("pref_pwd","")).equals("")) ) {
    	    showOfflineDialog(LoginActivity.class);
    	    return;
    	} 
        
	    // From here on, extras is the intent's bundle, and every later read of titles, fields and
	    // PARAM values uses it.
	    extras = getIntent().getExtras();
		backButton=(Button) findViewById(R.id.registracardcampianagraficalista_btnIndietro);		
        titleView=(TextView)findViewById(R.id.registracardcampianagraficalista_txtTitle);	
        rootLayout=(LinearLayout) findViewById(R.id.registracardcampianagraficalista_Layout);
        formLayout=(LinearLayout)findViewById(R.id.registracardcampianagraficalista_LinearLayout);
	    
	    try {
	    	// Shows TITOLO, or nothing when it is absent or empty. An exception here leaves the
	    	// title as set by the layout.
	    	titleView.setText((extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ? extras.getString("TITOLO") : "");
	    } catch (Exception ex) {}

		
	    // applica preferenze
		setLayoutColor(rootLayout, preferences.getString("pref_c02", getResources().getString( R.string.lbl_c02)));
		// Each colour comes from a preference, with a string resource as the default when the
		// preference is unset.
		setButtonColors(backButton, preferences.getString("pref_c01", getResources().getString( R.string.lbl_c01)), preferences.getString("pref_cb07", getResources().getString( R.string.lbl_cb07)));
	    
		//imposta testo per pulsante chiudi
		if (!preferences.getString("pref_tb07", "").equals("")) { backButton.setText(preferences.getString("pref_tb07","")); 	} 
			else {
				try {
				    try (FileInputStream fis = openFileInput(preferences.getString("pref_backicon", "ic_back"))) {
				        iconBitmap = BitmapFactory.decodeStream(fis);
				    }
				    BitmapDrawable icon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap, (BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getWidth()), (BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getHeight()), true));
					backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon,preferences.getString("pref_cb07",getString( R.string.lbl_cb07))), null, null, null);
				} catch (Exception ex) { 
				iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
				backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
				BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
				backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon,preferences.getString("pref_cb07",getString( R.string.lbl_cb07))), null, null, null);}
			 }
		
		backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToInsert();
				}
		});
		
		
		// prevedo i campi presenti
		
		extras.containsKey("CAMPICARD");
		// Turns the CAMPICARD extra into the list of field entries that the loop below lays out.
		cardFieldParser = new DataResponse(extras.getString("CAMPICARD"));
		fields = cardFieldParser.getEntries();
			
		
		//Inserisco i campi 
		for (int t=0; t<fields.size();t++) {

			// The loop index t becomes the view id of this field's input.
			currentField = fields.get(t);

			// inserisco le sezioni
			if (!currentField.getSection().equals("") && (!currentField.getSection().equals(lastSection))) {

	            // A header row is added when a field names a section different from the last one
	            // seen. Sections A, A, B therefore give headers before the first and the third
	            // field.
	            rowLayout = new LinearLayout(this);
				rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
	            rowLayout.setGravity(Gravity.CENTER_VERTICAL);				
				try {
					// The colour string is lbl_prefcolor followed by the preference value. If
					// Color.parseColor rejects it, the default background stays.
					rowLayout.setBackgroundColor(Color.parseColor(getString( R.string.lbl_prefcolor)+preferences.getString("pref_c02", getResources().getString( R.string.lbl_c02))));
				} catch (Exception cex) { 
				
				}
				
	            labelView = new TextView(this);
	            // Section titles and field labels are rendered as HTML.
	            labelView.setText(Html.fromHtml(currentField.getSectionTitle()));
				LinearLayout.LayoutParams paramsLabel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsLabel.setMargins(10, 5, 10, 5);
				labelView.setLayoutParams(paramsLabel);
	            labelView.setTextSize(11);	
	            labelView.setGravity(Gravity.CENTER_VERTICAL);
				try {
					labelView.setBackgroundColor(Color.parseColor(getString( R.string.lbl_prefcolor)+preferences.getString("pref_c02", getResources().getString( R.string.lbl_c02))));
					labelView.setTextColor(Color.parseColor(getString( R.string.lbl_prefcolor)+preferences.getString("pref_fc02", getResources().getString( R.string.lbl_fc02))));
				} catch (Exception cex) { 
				}
	            rowLayout.addView(labelView);	            		
	    		formLayout.addView(rowLayout);	
				lastSection = currentField.getSection();
			}
		
			
			
			// inserisco i campi (label)
			if (!currentField.getName().equals("")) {
	            // Only named fields get a row. The label has weight 0.7 and a text or spinner
	            // input has weight 1.0, so the label gets 0.7 / 1.7, about 41%, of the row's
	            // width. A checkbox wraps its content and leaves the label the rest.
	            rowLayout = new LinearLayout(this);
				LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				rlParams.setMargins(20, 5, 20, 5);
	            rowLayout.setLayoutParams(rlParams);
	            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
	            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
	            
	            labelView = new TextView(this);
	            labelView.setText(Html.fromHtml(currentField.getLabel()));
	            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f);
	            labelView.setLayoutParams(tvParams);
	            try {
	            	labelView.setTextColor(Color.parseColor(getString( R.string.lbl_prefcolor)+preferences.getString("pref_fc02", getResources().getString( R.string.lbl_fc02))));
				} catch (Exception cex) { labelView.setTextColor(Color.BLACK); }
	            labelView.setTextSize(13);	
	            labelView.setGravity(Gravity.CENTER_VERTICAL);
	            rowLayout.addView(labelView);
	            
	            //Inserisco i campi
	            if (currentField.getElementType().equals("INPUT")) {

		            
		            if (currentField.getType().equals("CHECKBOX")) {
			            checkBox=new CheckBox(this);
			            checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			            checkBox.setGravity(Gravity.RIGHT);
			            checkBox.setId(t);
			            // The box starts ticked only when the preset value is "S".
			            checkBox.setChecked(currentField.getValue().equals("S") ? true : false);
						rowLayout.addView(checkBox);
		            } else {
		            	// Created for every type other than CHECKBOX. A DATE field adds a separate
		            	// EditText from dateFields instead, so this one never joins the layout in
		            	// that case.
		            	editText=new EditText(this);
						editText.setId(t);
						editText.setSingleLine(false);
				        editText.setLines(1);  
				        editText.setSingleLine(true);
				        editText.setTextSize(13);
				        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				        editText.setLayoutParams(textParams);
				        if (!currentField.getHint().equals("") && currentField.getHint() != null) {
				        	editText.setHint(currentField.getHint());
				        }
				        if (currentField.getType().equals("TEXT")) {
				        	editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
							editText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
							rowLayout.addView(editText);
				        } else if (currentField.getType().equals("PASSWORD")) {
				        	editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
				        	editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				        	rowLayout.addView(editText);
				        } else if (currentField.getType().equals("HIDDEN")) {
				        	editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
				        	editText.setEnabled(false);
				        	editText.setClickable(false);
				        	rowLayout.addView(editText);
				        } else if (currentField.getType().equals("EMAIL") || (currentField.getType().equals("TEL"))) {	
				        	editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
				        	rowLayout.addView(editText);
				        } else if (currentField.getType().equals("NUMBER")) {
				        	// The key listener lets only digits through.
				        	editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
				        	editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				        	rowLayout.addView(editText);
				        } else if (currentField.getType().equals("DATE")) {
				        	// The increment comes before add, so dateIndex equals the position of
				        	// the EditText added next.
				        	dateIndex++;
				        	dateFields.add(new EditText(this));
				        	dateFields.get(dateIndex).setId(t);
				        	dateFields.get(dateIndex).setSingleLine(false);
				        	dateFields.get(dateIndex).setLines(1);  
				        	dateFields.get(dateIndex).setTextSize(13);
				        	dateFields.get(dateIndex).setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
					        if (!currentField.getHint().equals("") && currentField.getHint() != null) {
					        	dateFields.get(dateIndex).setHint(currentField.getHint());
					        }
					        // Only digits and the slash can be typed into a date field.
					        dateFields.get(dateIndex).setKeyListener(DigitsKeyListener.getInstance("0123456789/"));
					        
					        // inserisce automaticamente le barre della data gg/mm/aaaa durante la digitazione
					        final int thisDateIndex = dateIndex;
					        dateFields.get(thisDateIndex).addTextChangedListener(new TextWatcher() {
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
						             // A change that inserts nothing, which is a deletion, marks a
						             // slash as pending. Typing that brings the text to 2 or 5
						             // characters appends "/" and moves the cursor to the end, so
						             // typing "0" then "5" gives "05/".
						             if(count == 0) { slashPending = true; }					 
						             else if (s.toString().length() == 2 || s.toString().length() == 5) {
						                 dateFields.get(thisDateIndex).append("/");
						                 dateFields.get(thisDateIndex).setSelection(dateFields.get(thisDateIndex).length());
						                 slashPending = false;
						            }
								}
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
								@Override
								public void afterTextChanged(Editable s) {
						            // Puts back a slash that was deleted. Deleting the slash of
						            // "05/" leaves "05"; typing "0" then gives "050", which has 3
						            // characters and no slash, so it becomes "05/0". Likewise
						            // "05/061", with 6 characters and one slash, becomes "05/061"
						            // rewritten as "05/06/1". Any other text keeps the flag set.
						            if (slashPending) {
					            		 if (s.toString().length() == 3 && !s.toString().contains("/")){
						            		 dateFields.get(thisDateIndex).setText(dateFields.get(thisDateIndex).getText().toString().substring(0, 2)+"/"+dateFields.get(thisDateIndex).getText().toString().substring(2,3));
						            	 } else if (s.toString().length() == 6 &&  s.toString().split("/",-1).length-1 == 1){
						            		 dateFields.get(thisDateIndex).setText(dateFields.get(thisDateIndex).getText().toString().substring(0, 5)+"/"+dateFields.get(thisDateIndex).getText().toString().substring(5,6));
						            	 } else {
						            		 return;
						            	 }					            	 
						            	 dateFields.get(thisDateIndex).setSelection(dateFields.get(thisDateIndex).length());
						            	 slashPending = false; 
						            } else {
						            	// Once the text reaches 10 characters with no slash
						            	// pending, it is parsed strictly. A text that fails, such
						            	// as one with month 13, clears the field.
						            	if (dateFields.get(thisDateIndex).getText().toString().length()>=10) {
									    	 SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
									    	 df.setLenient(false);
								    		 try {
									    	 df.parse(s.toString());
								    		 } catch (Exception ex) { 
								    			 dateFields.get(thisDateIndex).setText("");
								    		 }
						            	}
						            }
								}
					        });
					        // Limits the length to the field's maximum, or to 10 when none is
					        // given, which is exactly the length of dd/MM/yyyy. A maximum that is
					        // not a number leaves no limit.
					        boolean noMaxLength = currentField.getMaxLength().equals("");
					        try {
								if (!noMaxLength) {
						        	InputFilter[] fa = new InputFilter[1];
						        	fa[0] = new InputFilter.LengthFilter(Integer.parseInt(currentField.getMaxLength()));
						        	dateFields.get(dateIndex).setFilters(fa);
								} else {
						        	InputFilter[] fa = new InputFilter[1];
						        	fa[0] = new InputFilter.LengthFilter(10);
						        	dateFields.get(dateIndex).setFilters(fa);
								}
							} catch (Exception ex) { };
				        	// Starts with the field's preset value.
				        	dateFields.get(dateIndex).setText(!currentField.getValue().equals("") ? currentField.getValue() : "");			      
				            rowLayout.addView(dateFields.get(dateIndex));
				        } else {
				        	editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
				        	editText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				        	rowLayout.addView(editText);
				        }
				        
						// A maximum length that is not a number is ignored, leaving no length
						// filter.
						if (!currentField.getMaxLength().equals("")) {
							try {
					        	InputFilter[] fa = new InputFilter[1];
					        	fa[0] = new InputFilter.LengthFilter(Integer.parseInt(currentField.getMaxLength()));
					        	editText.setFilters(fa);
							} catch (Exception ex) { };
						}
				        	editText.setText(!currentField.getValue().equals("") ? currentField.getValue() : "");
				        try {
				        	// Puts the cursor after any preset text.
				        	editText.setSelection(editText.getText().length());
				        } catch (Exception ex) {}
		            }
		            
		            
	            } else {
	            	if (currentField.getElementType().equals("SELECT")) {
	            		if (!currentField.getOptionsText().equals("")) {
	            			currentField.getOptions();
	            			// The -1 limit keeps empty entries, so "|A|B" gives three options: "",
	            			// "A" and "B".
	            			options = currentField.getOptionsText().split("\\|", -1);
	            		} else {
	            			// No options: no spinner, and no options left from an earlier SELECT.
	            			options = new String[0];
	            		}

	            		if (options.length > 0) {
	            			spinner=new Spinner(this);
	            			spinner.setId(t);
				            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);  
				            	spinner.setLayoutParams(lparams);	
				            	spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
				        		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			            	spinner.setAdapter(spinnerAdapter);
			            	
							if (!currentField.getValue().equals("")) {
								try {
									for (int spp=0; spp<options.length; spp++) {
										// Selects the first option equal to the preset value.
										// selectionIndex keeps the first non-zero match, so
										// options A, B, B with value "B" select index 1. No match,
										// or a match only at index 0, leaves 0.
										if (selectionIndex == 0) {
											selectionIndex = options[spp].equals(currentField.getValue()) ? spp : 0;
										}
									}
									spinner.setSelection(selectionIndex);
									selectionIndex = 0;
								} catch (Exception ex) {}
							}
			            
			            rowLayout.addView(spinner);
	            		}
	            	}
	            }
	            // When no input was created, such as a SELECT without options, the row still shows
	            // its label alone.
	            formLayout.addView(rowLayout);
			}
		}
		
        rowLayout = new LinearLayout(this);
		LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		rlParams.setMargins(20, 5, 25, 5);
        rowLayout.setLayoutParams(rlParams);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);

        // creo riga bottoni
        
        rowLayout = new LinearLayout(this);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(20, 0, 20, 0);
        rowLayout.setLayoutParams(rowParams);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        
		// This row holds the cancel and confirm buttons. Each sits in its own wrapper of weight 1,
		// so the two share the width equally.
		rowLayout = new LinearLayout(this);
		LinearLayout.LayoutParams rowParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		rowParams2.setMargins(0, 5, 0, 5);
        rowLayout.setLayoutParams(rowParams2);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		// creo bottone annulla
		cancelButton = new Button(this);
		cancelButton.setText(getString(R.string.btn_annulla));
		try {
			// The cancel icon is tinted with pref_bc02. On failure it is shown untinted.
			iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_annulla);
			cancelButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
			BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
			cancelButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon,preferences.getString("pref_bc02",getString( R.string.lbl_bc02))), null, null, null);
		} catch (Exception ex) { 
			iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_annulla);
			cancelButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
			BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
			cancelButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		 }
		try {
			// Text uses pref_bc02 and the background uses pref_c02. If either colour string fails
			// to parse, the button falls back to black text on white.
			cancelButton.setTextColor(Color.parseColor(getString( R.string.lbl_prefcolor)+preferences.getString("pref_bc02", getString( R.string.lbl_bc02))));
			cancelButton.setBackgroundColor(Color.parseColor(getString( R.string.lbl_prefcolor)+preferences.getString("pref_c02", getString( R.string.lbl_c02))));
		} catch (Exception cex) { cancelButton.setTextColor(Color.BLACK);cancelButton.setBackgroundColor(Color.WHITE);}
		cancelButton.setTextSize(13);
		cancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		cancelButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	    LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
	    llparams.setMargins(0, 5, 0, 5);
	    LinearLayout temp = new LinearLayout(this);
	    temp.setLayoutParams(llparams);
	    temp.addView(cancelButton);
	    temp.setGravity(Gravity.CENTER);
	    cancelButton.setCompoundDrawablePadding(0);
	    rowLayout.addView(temp);		
		
		// creo bottone conferma
		confirmButton = new Button(this);
		confirmButton.setText(getString(R.string.lbl_conferma));
		try {
			iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_conferma);
			confirmButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
			BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
			confirmButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(icon,preferences.getString("pref_bc02", getString( R.string.lbl_bc02))), null, null, null);
		} catch (Exception ex) { 
			iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_conferma);
			confirmButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
			BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
			confirmButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		 }
		try {
			confirmButton.setTextColor(Color.parseColor(getString( R.string.lbl_prefcolor)+preferences.getString("pref_bc02", getString( R.string.lbl_bc02))));
			confirmButton.setBackgroundColor(Color.parseColor(getString( R.string.lbl_prefcolor)+preferences.getString("pref_c02", getString( R.string.lbl_c02))));
		} catch (Exception cex) { confirmButton.setTextColor(Color.BLACK);confirmButton.setBackgroundColor(Color.WHITE);}
		confirmButton.setTextSize(13);
		confirmButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		confirmButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	    llparams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
	    llparams.setMargins(10, 5, 10, 5);
		temp = new LinearLayout(this);
	    temp.setLayoutParams(llparams);
	    temp.addView(confirmButton);
	    temp.setGravity(Gravity.CENTER);
	    confirmButton.setCompoundDrawablePadding(0);
        rowLayout.addView(temp);	
        
		formLayout.addView(rowLayout);
        
		// submitForm validates the form first and sends nothing if any field fails.
		confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitForm();
				}
		});
		
		
		// Cancel does the same as the back button: it returns to the insert screen.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToInsert();
			}
		});		
		
        rowLayout = new LinearLayout(this);
		rlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		rlParams.setMargins(20, 5, 20, 5);
        rowLayout.setLayoutParams(rlParams);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

	}

	
	   @Override 
       public boolean onTouchEvent(MotionEvent event) { 
			// Touching outside the inputs hides the keyboard, and returning true marks the event
			// as consumed.
			hideKeyboard();
	        return true; 
	    }
	@Override
    public void onResume()
    {
            // The network is checked again on every resume and the offline dialog is shown when
            // offline. The saved login is not checked here.
            super.onResume();
            updateNetworkState();
            if (!online)
            {
            	showOfflineDialog(LoginActivity.class); 
            	return;
            } 
     } 
	
	
}
