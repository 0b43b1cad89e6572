/*
 * Lets a signed-in user pick the camera side, the interface language and the stored login and
 * password, then either apply them or log out. onCreate builds the screen only when the device is
 * online and both credentials are stored. In that case it wires the views, applies colors and
 * icons from the shared preferences, and sets up the slide menu and the picker dialogs, which only
 * update the cameraMode and langCode fields. The save and logout buttons both set logoutRequested
 * and start the same PUSHUNREG request. When the answer arrives, handleDocument reads that flag to
 * choose between a full wipe with a return to LoginActivity, or a credential update with a jump to
 * MainActivity. Both paths clear the shared preferences and keep only a few keys.
 */
package it.nbf.myretail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.ListItem;
import it.nbf.evoapplibrary.ResponseParser;
import it.nbf.evoapplibrary.ServerRequestTask;
import it.nbf.evoapplibrary.Constants;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * This activity allows to modify preferences controlling the application behaviour
 */
public class PreferenceActivity extends MenuActivity
    {

	private Button logoutButton;
	private Button menuButton;
	private Button saveButton;

	/**
	 * Shows the label of the chosen camera side; tapping it or cameraArrow opens the camera
	 * picker.
	 */
	private TextView cameraValue;
	/**
	 * Shows the display name of the current language; its text is also the name left out of the
	 * language picker list.
	 */
	private TextView langValue;
	
	/**
	 * Pre-filled from the stored login and password; both must be non-empty for the save path to
	 * apply anything.
	 */
	private EditText loginInput;
	private EditText pwdInput;

	private LinearLayout mainLayout;
	private LinearLayout headerLayout;

	/**
	 * Shown only when more than one language is configured and hidden when there is exactly one;
	 * otherwise it keeps its layout visibility.
	 */
	private LinearLayout langLayout;
	
	
	private TextView cameraLabel;
	private TextView langLabel;
	
	
	private TextView loginLabel;
	
	private TextView pwdLabel;

	private TextView errorText;

	/**
	 * Menu logo read from the app file named by pref_menulogo, or the bundled logo_menu resource
	 * when that file cannot be read.
	 */
	private BitmapDrawable menuLogo;
	
	/**
	 * Reused for every icon decoded in onCreate, so after setup it holds whichever bitmap was
	 * decoded last.
	 */
	private Bitmap iconBitmap;
	
	private TextView titleText;

	private ImageView langArrow;
	private ImageView cameraArrow;	
	
	/**
	 * Stays null when onCreate takes the offline or no-credentials branch, which is why
	 * onOptionsItemSelected tests it before toggling.
	 */
	private SlideMenu slideMenu;

	/**
	 * Assigned at the start of onCreate; every listener and handleDocument read it, so nothing
	 * here may run before onCreate.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Set to true by the logout button and to false by the save button just before the PUSHUNREG
	 * request starts; handleDocument branches on it when the response comes back.
	 */
	private Boolean logoutRequested = false;

	// bundle delle extra
    private Bundle extras = new Bundle();
    
	// lista dei pulsanti
	private List<ListItem> langItems = new LinkedList<ListItem>();
	/**
	 * Filled once in onCreate with "F" then "R"; the picker adapter is filled in the same order,
	 * so a dialog position also indexes this list.
	 */
	private List<ListItem> cameraItems = new LinkedList<ListItem>();

	/**
	 * Either "F" or "R". It starts from pref_cameramode, defaulting to "F" on tablets and "R"
	 * otherwise, and is written back to pref_cameramode when the changes are applied.
	 */
	private String cameraMode = "";

	/**
	 * Language code to save; it stays empty unless the stored pref_lang matches a configured code
	 * or the user picks a language, and it is upper-cased when stored.
	 */
	private String langCode = "";
	
	/**
	 * Construct the list of language buttons to be shown
	 * @param skippedName: displayed name of the language to be skipped
	 */
    private void buildLangItems(String skippedName)
        {
	    	// Clearing first keeps repeated dialog openings from piling up entries, and it also
	    	// drops the full list onCreate added.
	    	langItems.clear();
			// Walks the name array and reads the code array at the same index, which relies on
			// both arrays having the same length; onCreate checks this before registering the
			// listeners that call this method.
			for (int i = 0; i < LanguageData.Languages.languageNames.length; i++)
				{
				// Matching is by display name. For example, with names {A, B, C} and skippedName
				// "B", the list becomes A and C. An empty or unmatched skippedName skips nothing.
				if (!skippedName.equals(LanguageData.Languages.languageNames[i]))
					langItems.add(new ListItem(LanguageData.Languages.languageCodes[i], LanguageData.Languages.languageNames[i]));
				}
        }
	
    /**
	 * This function is called in response to a an Asynchronous Operation, when the document is retrieved
	 * @param result: the result of the operation
	 * @param doc: the retrieved document
     */
	@Override
	@SuppressWarnings("deprecation")
	public void handleDocument(Boolean result, Document doc, String operation, String errorMsg)
	    {
		// Any exception while handling the response ends the screen and reopens LoginActivity with
		// an ERRDESCR message.
		try
			{
			// A failed request only shows the generic operation-error dialog and leaves
			// preferences and screen unchanged.
			if (result)
				{
				// Only the PUSHUNREG answer is acted on; any other operation falls through without
				// effect.
				if (operation.equals("PUSHUNREG"))
				    {
	        		AlertDialog alertDialog;
        			SharedPreferences.Editor editor;
        			
		    		// The server's error message takes priority over its informational message,
		    		// and the user's changes are applied only when both are empty.
		    		ResponseParser parser = new ResponseParser(doc,PreferenceActivity.this);

				    // A server error is shown in a dialog and leaves the preferences untouched, so
				    // the user can retry from the same screen.
				    if (!parser.getErrorMessage().equals(""))
					    {
		        		alertDialog = new AlertDialog.Builder(PreferenceActivity.this).create();
		        		alertDialog.setMessage(parser.getErrorMessage());
		        		alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
		                    {
				        	public void onClick(final DialogInterface dialog, final int which)
				                {
				                dialog.cancel();
				        		}
				        	});
		        		alertDialog.show();				    	
				    	}
					else if (!parser.getMessage().equals(""))
						{
		        		// An informational message also stops the changes from being applied; only
		        		// the dialog is shown.
		        		alertDialog = new AlertDialog.Builder(PreferenceActivity.this).create();
		        		alertDialog.setMessage(parser.getMessage());
		        		alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
		                    {
				        	public void onClick(final DialogInterface dialog, final int which)
				                {
				                dialog.cancel();
				        		}
				        	});
		        		alertDialog.show();				    	
						}
				    else
				    	{
						if (logoutRequested)
							{
				    		// Read before the clear below, because clear removes every key
				    		// including the device id.
				    		String dispId = prefs.getString("s_dispid","");
				    		
							// The preferences are cleared and committed first; a fresh editor then
							// writes back only the device id, language and camera mode. Unlike the
							// save path, logout does not keep pref_aziendalogosplash.
							editor = prefs.edit();
						    editor.clear();
						    editor.commit();
	        				
		        			editor = prefs.edit();

			        		editor.putString("s_dispid", dispId);
		        			// An empty langCode is stored as an empty string; otherwise the code
		        			// is stored in upper case.
		        			editor.putString("pref_lang", langCode.toUpperCase());

		        			editor.putString("pref_cameramode", cameraMode);
			        		editor.commit();
				        		
		        			// set the new language
						    Locale locale = new Locale(langCode.toUpperCase());
						    // Changing both the JVM default and the base context configuration
						    // makes later resource lookups, including those of the next activity,
						    // use the chosen language.
						    Locale.setDefault(locale);
						    Configuration config = new Configuration();
						    config.locale = locale;
						    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		            		
						    // delete the application files, except the native libraries
							File dataDir;								
						    try
								{
								// The app data directory is taken as the parent of the cache
								// directory.
								dataDir = new File(PreferenceActivity.this.getCacheDir().getParent());
								
								if (dataDir.exists()) 
									{
								    // Every top-level entry except "lib" is deleted recursively.
								    // Each entry has its own try so that one failure does not stop
								    // the rest. A null result from list() throws and is absorbed
								    // by the outer catch.
								    for (String temp : dataDir.list())
									    {
										if (!temp.equals("lib"))
											{
										    try
											    {
										    	deleteRecursive(new File(dataDir,temp));
											    }
										    catch (Exception e)
											    {
											    }
											}
									    }
									}
								}
							catch (Exception e)
								{
								}
											
							// The screen finishes before LoginActivity starts, so returning from
							// the login screen does not come back here.
							finish();
							
							// return to launcher activity
							Intent lInt = new Intent(PreferenceActivity.this, LoginActivity.class);
							startActivity(lInt);
							}
						else
							{
				    		// With either field empty, nothing is cleared or saved; the error text
				    		// is shown and the screen stays open.
				    		if (!loginInput.getText().toString().equals("") && !pwdInput.getText().toString().equals(""))
					    		{
					    		hideKeyboard();
					    			
				    			editor = prefs.edit();
				    			
				    			try
				    				{
				    				if (!(loginInput.getText().toString().equals(prefs.getString("pref_login", "")) &&
				    					pwdInput.getText().toString().equals(prefs.getString("pref_password", prefs.getString("pref_pwd", "")))))
				    					{
					            		editor.putString("", "");
				    					}
				    				}
				    			catch (Exception e)
				    				{
				            		editor.putString("", "");
				    				}
				    				
				    			// Read before the clear below; the splash logo name defaults to
				    			// "logo" and is kept both as a preference and as a file during
				    			// deletion.
				    			String dispId = prefs.getString("s_dispid","");
				    			String logoSplash = prefs.getString("pref_aziendalogosplash","logo");
				    			
				    			// This clear drops every other key as well, including colors and
				    			// the stored credentials, which are written again further down.
				    			editor.clear();
							    editor.commit();
					    		
			        			editor = prefs.edit();

				        		editor.putString("s_dispid", dispId);
					        	editor.putString("pref_lang", langCode.toUpperCase());					        		
					        	
			        			editor.putString("pref_cameramode", cameraMode);
					        	// Unlike the logout path, the save path keeps the splash logo
					        	// preference.
					        	editor.putString("pref_aziendalogosplash", logoSplash);
				        		editor.commit();
				        		
				        		// set the new language
							    Locale locale = new Locale(langCode.toUpperCase());
							    Locale.setDefault(locale);
							    Configuration config = new Configuration();
							    config.locale = locale;
							    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				            		
							    // delete the stored files, except the splash logo
								File dataDir;								
							    try
									{
									// Unlike logout, only the files directly inside each
									// subdirectory except "lib" are deleted, and any file named
									// like logoSplash is spared. A plain file at the top level
									// makes listFiles return null, which is caught for that entry.
									// Deeper directories go to File.delete, which removes only
									// empty ones.
									dataDir = new File(PreferenceActivity.this.getCacheDir().getParent());
									
									if (dataDir.exists()) 
			        					{
									    for (String temp : dataDir.list())
										    {
											if (!temp.equals("lib"))
												{
											    try
												    {
											    	for (File infile : new File(dataDir,temp).listFiles())
											    		{
											    		if (!infile.getName().equals(logoSplash))
											    			infile.delete();
											    		}
												    }
											    catch (Exception e)
												    {
												    }
												}
										    }
			        					}
									}
								catch (Exception e)
									{
									}
				        		
				            	// The new credentials are written with the same editor after the
				            	// deletion, together with onServerExpirationTimeMs set to -1, and
				            	// then committed.
				            	editor.putString("pref_login", loginInput.getText().toString());
				            	editor.putString("pref_password", pwdInput.getText().toString());
				            	editor.putLong("onServerExpirationTimeMs", -1);
				            	editor.commit();				            	
							    
				            	// go to the main activity
								startActivityForResult(new Intent(this,MainActivity.class),0);	
				            	
				            	finish();
					    		}
				    		else
				    			{
					    		// Reached when the server accepted the request but a login or
					    		// password field is empty.
					    		errorText.setText(getResources().getString(R.string.msg_alert_parametri_non_validi));
				    			}
							}
						
			        	// remove the error message (there is no error now)
		        		editor = prefs.edit();
		        		// Runs after either branch, including after finish() in the logout path,
		        		// so the reset preferences also have pref_pushregerrdescr emptied.
		        		editor.putString("pref_pushregerrdescr", "");
		        		editor.commit();
				    	}
					}
				}
			else
				{
        		// Shown when the request itself failed; the user stays on the screen.
        		AlertDialog alertDialog = new AlertDialog.Builder(PreferenceActivity.this).create();
        		alertDialog.setMessage(getString(R.string.lbl_erroreope));
        		alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
                    {
		        	public void onClick(final DialogInterface dialog, final int which)
		        		{
		                dialog.cancel();
		        		}
		        	});
        		alertDialog.show();
				}
        	}
        catch (Exception e)
        	{
            // on error return to the login activity with an error message
    		Intent lInt = new Intent(PreferenceActivity.this, LoginActivity.class);
    		// LoginActivity receives the generic operation-error text under the ERRDESCR key.
    		lInt.putExtra("ERRDESCR", getResources().getString(R.string.lbl_erroreope));
    		finish();
    		startActivity(lInt);
        	}
	    }
	
	// handle the back button press
	@Override
    public void onBackPressed()
        {
    	// Back navigation goes through the inherited handleBackPress.
    	handleBackPress();
        }

	// initialize the activity
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pref_layout);
		
    	// Refreshes the inherited online flag that the next test reads.
    	updateNetworkState();

		// get the saved preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Stored credentials are required as well as connectivity; the password falls back from
		// pref_password to pref_pwd. When this test fails, no view is looked up and none of the
		// fields below are set.
		if (!online || prefs.getString("pref_login","").equals("") || prefs.getString("pref_password",prefs.getString("pref_pwd","")).equals(""))
    		{		
    		// Pressing OK sends the user to LoginActivity with the offline message under ERRDESCR
    		// and closes this screen.
    		AlertDialog alertDialog = new AlertDialog.Builder(PreferenceActivity.this).create();
    		alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
    		alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
                {
	        	public void onClick(final DialogInterface dialog, final int which)
	        		{
	                dialog.cancel();

	        		Bundle bundle = new Bundle(); 
	    		    Intent lInt = new Intent(PreferenceActivity.this, LoginActivity.class);
	        		bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
				    lInt.putExtras(bundle);   									
				    startActivity(lInt);        		
	        		
	        		finish();
	        		}
	        	});
    		// Offline, onResume, which always follows, shows the same dialog.
    		if (online) alertDialog.show();
    		}
		else
			{
	    	// The stored mode wins; otherwise tablets default to the front camera "F" and other
	    	// devices to the rear camera "R".
	    	cameraMode = prefs.getString("pref_cameramode",isTablet() ? "F" : "R");

			logoutButton = (Button) findViewById(R.id.pref_btnEsci);
	    	menuButton = (Button) findViewById(R.id.pref_menuButton);
	    	saveButton = (Button) findViewById(R.id.pref_btnSave);
	    	
	    	cameraValue = (TextView) findViewById(R.id.pref_txtCamera);
	    	langValue = (TextView) findViewById(R.id.pref_txtLang);

	    	loginInput = (EditText) findViewById(R.id.pref_txtLogin);
	    	pwdInput = (EditText) findViewById(R.id.pref_txtPwd);

			mainLayout = (LinearLayout) findViewById(R.id.pref_Layout);
			headerLayout = (LinearLayout) findViewById(R.id.pref_Header);
			
			langLayout = (LinearLayout) findViewById(R.id.pref_langLayout);
			
			cameraLabel = (TextView) findViewById(R.id.pref_lblCamera);
			langLabel = (TextView) findViewById(R.id.pref_lblLang);	    

			loginLabel = (TextView) findViewById(R.id.pref_lblLogin);
			pwdLabel = (TextView) findViewById(R.id.pref_lblPwd);

			errorText = (TextView) findViewById(R.id.pref_txtErrors);
			titleText = (TextView) findViewById(R.id.pref_txtTitle);
			// When the intent carries no extras this is null, so the TITOLO lookup below throws
			// and the catch falls back to the default title.
			extras = getIntent().getExtras();

	    	pwdInput.setTypeface(Typeface.DEFAULT);

			langArrow = (ImageView) findViewById(R.id.pref_imgArrow);
			cameraArrow = (ImageView) findViewById(R.id.pref_imgArrowCamera);
			
	    	// Keeps the soft keyboard from switching these fields to full-screen extracted
	    	// editing.
	    	loginInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	    	pwdInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			// set the data of the camera
			if (!prefs.getString("pref_cameramode","").equals(""))
				{
				// "F" always shows front and "R" always shows rear. Any other non-empty value
				// shows front on tablets and rear elsewhere.
				if (prefs.getString("pref_cameramode","").equals("F") ||
		    		(!prefs.getString("pref_cameramode","").equals("R") && isTablet()))
					cameraValue.setText(getString(R.string.lbl_fronte));
				else
					cameraValue.setText(getString(R.string.lbl_retro));
				}
			else 
				{
				// With nothing stored, the label follows the same tablet rule as the cameraMode
				// default above.
				if (isTablet())
					cameraValue.setText(getString(R.string.lbl_fronte));
				else
					cameraValue.setText(getString(R.string.lbl_retro));
				}

			// se l'autofocus della fotocamera non è presente nasconde l'etichetta 
    		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
				{
				// Without autofocus the camera row is hidden, but cameraMode keeps its value and
				// is still saved on apply.
				cameraValue.setVisibility(View.GONE);
				cameraArrow.setVisibility(View.GONE);
				cameraLabel.setVisibility(View.GONE);
				}

			// set the language data
    		if (!prefs.getString("pref_lang","").equals(""))
				{
					// If no configured code equals the stored pref_lang, langValue keeps its
					// layout text and langCode stays empty.
					for (int i = 0; i < LanguageData.Languages.languageCodes.length; i++)
						{
						if (prefs.getString("pref_lang","").equals(LanguageData.Languages.languageCodes[i]))
							{
							langValue.setText(LanguageData.Languages.languageNames[i]);
							langCode = LanguageData.Languages.languageCodes[i];
							}
						}
				}			

			try
				{
		    	// A missing or empty TITOLO extra gives the standard preference title.
		    	if (!extras.containsKey("TITOLO") || extras.getString("TITOLO").equals(""))
		    		{
					titleText.setText(getString(R.string.title_preference));
		    		}
		    	else
		    		{
			    	titleText.setText(extras.getString("TITOLO"));
		    		}				
				}
			catch (Exception e)
				{
				titleText.setText(getResources().getString(R.string.title_preference));
				}
			
			// set the layout colors
	    	setLayoutAndTextColors(headerLayout, titleText, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
	    	// Each color comes from the preferences, falling back to the default held in the
	    	// matching string resource.
	    	setLayoutColor(mainLayout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));

			// set the text colors
	    	setTextViewColor(cameraLabel, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	    	setTextViewColor(langLabel, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	    	setTextViewColor(loginLabel, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	    	setTextViewColor(pwdLabel, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	    	setTextViewColor(langLabel, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	    	setTextViewColor(cameraValue, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	    	setTextViewColor(errorText, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	    	
	    	setTextViewColor(langValue, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));

	    	// set the buttons colors
	    	setButtonAllColors(saveButton, prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)));
	    	setButtonAllColors(logoutButton, prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)));
	    	setButtonColors(menuButton, prefs.getString("pref_c01",getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb06",getResources().getString(R.string.lbl_cb06)));

			try
				{
	    		// The color string is lbl_prefcolor followed by the stored pref_fc02. If parsing
	    		// fails, the resource default for pref_fc02 is used instead. The filter is set
	    		// before the drawable is given to langArrow in the next step.
	    		getResources().getDrawable(R.drawable.list_item_arrow).setColorFilter(Color.parseColor(getResources().getString(R.string.lbl_prefcolor)+prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))), PorterDuff.Mode.SRC_ATOP);
				}
			catch (Exception e)
	    		{
	    		getResources().getDrawable(R.drawable.list_item_arrow).setColorFilter(Color.parseColor(getResources().getString(R.string.lbl_prefcolor)+getResources().getString(R.string.lbl_fc02)), PorterDuff.Mode.SRC_ATOP);
				}

			langArrow.setImageDrawable(getResources().getDrawable(R.drawable.list_item_arrow));

			// set the button icons
			try
				{
	    		// The icon is set untinted first and then replaced by a tinted copy. If decoding
	    		// or tinting throws, the button keeps whatever icon it had reached.
	    		iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_entra);

				saveButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),iconBitmap), null, null, null);

				BitmapDrawable tempicon = new BitmapDrawable(getResources(), iconBitmap);
				saveButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(tempicon,prefs.getString("pref_bc02",getString(R.string.lbl_bc02))),null,null,null);
				}
			catch (Exception e)
	    		{
				}

    		try
				{
	    		iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logout);

				logoutButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),iconBitmap), null, null, null);

				BitmapDrawable tempicon = new BitmapDrawable(getResources(), iconBitmap);
				logoutButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(tempicon,prefs.getString("pref_bc02",getString(R.string.lbl_bc02))),null,null,null);
				}
			catch (Exception e)
	    		{
				}

	    	// A stored pref_tb06 replaces the menu icon with text. Otherwise the icon comes from
	    	// the app file named by pref_menuicon, or "ic_menu" by default.
	    	if (!prefs.getString("pref_tb06","").equals(""))
	    		{
	        	menuButton.setText(prefs.getString("pref_tb06",""));    	
	    		}
	    	else
	    		{
	    		try 
	    			{
					try (FileInputStream in = openFileInput(prefs.getString("pref_menuicon","ic_menu")))
						{
						iconBitmap = BitmapFactory.decodeStream(in);
						}

					// The custom icon is scaled to the width and height of the bundled ic_menu
					// resource so it matches the fallback icon's size.
					Bitmap tempImage = Bitmap.createScaledBitmap(iconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true);
					
					BitmapDrawable scaledIcon = new BitmapDrawable(getResources(), tempImage);
					
					menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(scaledIcon,prefs.getString("pref_cb06",getString(R.string.lbl_cb06))),null,null,null);					
	    			} 
	    		catch (Exception e) 
	    			{
		    		// Any failure in reading, decoding or scaling the custom icon falls back to
		    		// the bundled ic_menu icon, tinted with pref_cb06.
		    		iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);

					menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),iconBitmap), null, null, null);

					BitmapDrawable tempicon = new BitmapDrawable(getResources(), iconBitmap);
					menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(tempicon,prefs.getString("pref_cb06",getString(R.string.lbl_cb06))),null,null,null);					
	    			}
		    	}

	    	// The password falls back from pref_password to pref_pwd, the same order used in the
	    	// credential check above.
	    	loginInput.setText(prefs.getString("pref_login",""));
	    	pwdInput.setText(prefs.getString("pref_password",prefs.getString("pref_pwd","")));

	    	saveButton.setText(getResources().getString(R.string.lbl_applica));

    		try
    			{
		    	// Puts the cursor at the end of the pre-filled text.
		    	loginInput.setSelection(loginInput.getText().toString().length());
		    	pwdInput.setSelection(pwdInput.getText().toString().length());
    			}
    		catch (Exception e)
    			{    		
    			}			
			
    		// set up the slide menu
        	try
        		{
	        	// If the slide menu cannot be set up, the menu button is made invisible; it keeps
	        	// its space in the layout.
	        	slideMenu = (SlideMenu) findViewById(R.id.pref_slideMenu);

	        	try
	        		{
		        	// pref_tad03 is parsed as a decimal, multiplied by 1000 and truncated to int,
		        	// so "0.3" becomes 300. A missing or unparsable value throws, and the fallback
		        	// uses Constants.Defaults.defaultValue*1000.
		        	slideMenu.init(this, R.menu.activity_menu, this, (int)(1000*Double.parseDouble(prefs.getString("pref_tad03", ""))), getString(R.string.lbl_prefcolor)+prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor)+prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
	        		}
	        	catch (Exception e1)
	        		{
		        	slideMenu.init(this, R.menu.activity_menu, this, Constants.Defaults.defaultValue*1000, getString(R.string.lbl_prefcolor)+prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor)+prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
	        		}
	        	try
	        		{
	        		// When the file named by pref_menulogo cannot be opened or read, the bundled
	        		// logo is used instead.
	        		try (FileInputStream in = openFileInput(prefs.getString("pref_menulogo", "")))
	        			{
	        			Bitmap tempImage = BitmapFactory.decodeStream(in);

	        			menuLogo = new BitmapDrawable(getResources(), tempImage);
	        			}
	        		}
	        	catch (Exception e)
	        		{
	        		menuLogo = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
	        		}

	        	buildSlideMenu(slideMenu,getString(R.string.lbl_prefcolor)+prefs.getString("pref_c03", this.getResources().getString(R.string.lbl_c03)),menuLogo.getBitmap());

	        	menuButton.setOnClickListener(new OnClickListener()
                    {
			        public void onClick(View v)
			        	{
			        	// The keyboard is hidden before the menu slides so it does not cover the
			        	// menu.
			        	hideKeyboard();
			        	
			        	slideMenu.toggle(getString(R.string.lbl_prefcolor)+prefs.getString("pref_cc03", PreferenceActivity.this.getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor)+prefs.getString("pref_cbc03", PreferenceActivity.this.getResources().getString(R.string.lbl_cbc03)));
			        	}
			    	});
        		}
        	catch (Exception e1)
        		{
		    	menuButton.setVisibility(Button.INVISIBLE);				    		
        		}
	    	
			logoutButton.setOnClickListener(new OnClickListener()
                {
		        public void onClick(View v)
		        	{
		        	// Both buttons start the same request and differ only in this flag, which
		        	// handleDocument reads when the response arrives.
		        	logoutRequested = true;

					// perform the push unregistration operation
					task = new ServerRequestTask(PreferenceActivity.this,"PUSHUNREG").execute(new String[0]);		        	
		        	}
		    	});
			
			saveButton.setOnClickListener(new OnClickListener()
                {
			    public void onClick(View v)
			    	{
		        	// Save uses the same request as logout, so the new settings are applied only
		        	// when the server answers with no error or message.
		        	logoutRequested = false;

	    			// perform the push unregistration operation
					task = new ServerRequestTask(PreferenceActivity.this,"PUSHUNREG").execute(new String[0]);
			    	}
		    	});			
			
			// custom dialog with custom layout
			final ArrayAdapter<String> cameraAdapter = new ArrayAdapter<String>(PreferenceActivity.this,R.layout.customdialog_layout)
				{
		        // Each dialog row is centered at size 18, with black text on a white background,
		        // whatever the theme.
		        public View getView(int position, View convertView, ViewGroup parent)
		        	{
		            View view = super.getView(position, convertView, parent);
		            
		            TextView textView = (TextView) view.findViewById(R.id.customDialog_txtDescr);
		            
		            textView.setGravity(Gravity.CENTER);
		            textView.setTextSize(18);
	                textView.setBackgroundColor(Color.WHITE);
	                textView.setTextColor(Color.BLACK);

	            	return view;
		        	}
				};

	        // button of the front camera
	        cameraItems.add(new ListItem("F",getString(R.string.lbl_fronte)));
	        
	        // button of the rear camera
	        cameraItems.add(new ListItem("R",getString(R.string.lbl_retro)));
			
			// The adapter is cleared and refilled from cameraItems on every opening, so its
			// positions always match cameraItems.
			cameraValue.setOnClickListener(new OnClickListener()
                {
				public void onClick(View v)
					{
			    	cameraAdapter.clear();
			        
			    	// fill the list of buttons
			    	for(int i=0;i<cameraItems.size();i++)
			    		{
			        	cameraAdapter.add(cameraItems.get(i).getDescription());
			    		}
			    	
			    	AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this);
			        
			    	builder.setAdapter(cameraAdapter, new DialogInterface.OnClickListener()
                        {
				        public void onClick(DialogInterface dialog, int which)
				        	{
				        	// The mode is chosen by comparing the picked label with the
				        	// front-camera string; any other label means "R". The shown text comes
				        	// from cameraItems at the same position.
				        	if (cameraAdapter.getItem(which).equals(getString(R.string.lbl_fronte)))
				        		cameraMode = "F";
				        	else
				        		cameraMode = "R";

			        		cameraValue.setText(cameraItems.get(which).getDescription());
				        	}
				    	});
			        
			        builder.setNegativeButton(Html.fromHtml("<b>" + getString(R.string.btn_annulla) + "</b>"), new DialogInterface.OnClickListener()
	                    {
				    	public void onClick(DialogInterface dialog, int which)
				    		{
				    		dialog.dismiss();
				        	}
				    	});
			        
			        AlertDialog dialog = builder.create();
			        
			        dialog.show();
				    }
		    	});
	        
	        // Same dialog as the cameraValue listener, so tapping the arrow or the text behaves
	        // the same way.
	        cameraArrow.setOnClickListener(new OnClickListener()
                {
			    public void onClick(View v)
			        {
			    	cameraAdapter.clear();
			        
			    	// fill the list of buttons
			    	for(int i=0;i<cameraItems.size();i++)
			    		{
			        	cameraAdapter.add(cameraItems.get(i).getDescription());
			    		}
			    	
			    	AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this);
			        
			    	builder.setAdapter(cameraAdapter, new DialogInterface.OnClickListener()
                        {
				        public void onClick(DialogInterface dialog, int which)
				        	{
				        	if (cameraAdapter.getItem(which).equals(getString(R.string.lbl_fronte)))
				        		cameraMode = "F";
				        	else
				        		cameraMode = "R";
				        		
			        		cameraValue.setText(cameraItems.get(which).getDescription());
				        	}
				    	});
			        
			        builder.setNegativeButton(Html.fromHtml("<b>" + getString(R.string.btn_annulla) + "</b>"), new DialogInterface.OnClickListener()
	                    {
				    	public void onClick(DialogInterface dialog, int which)
				    		{
				        	dialog.dismiss();
				        	}
				    	});
			        
			        AlertDialog dialog = builder.create();
			        
			        dialog.show();
			        }
			    });			

			// custom dialog with custom layout
			final ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(PreferenceActivity.this,R.layout.customdialog_layout)
				{
		        public View getView(int position, View convertView, ViewGroup parent)
		        	{
		            View view = super.getView(position, convertView, parent);
		            
		            TextView textView = (TextView) view.findViewById(R.id.customDialog_txtDescr);
		            
		            textView.setGravity(Gravity.CENTER);
		            textView.setTextSize(18);
	                textView.setBackgroundColor(Color.WHITE);
	                textView.setTextColor(Color.BLACK);

	            	return view;
		        	}
				};
				
			// The language arrays must have the same length. If they differ, no language listeners
			// are registered and langLayout keeps its layout visibility.
			if (LanguageData.Languages.languageCodes.length == LanguageData.Languages.languageNames.length)
				{
	    		// if the configuration specifies multiple languages for multiple buttons, process them
				if (LanguageData.Languages.languageCodes.length > 1)
					{
					// The language row appears only when there is a real choice; with a single
					// language it is hidden.
					langLayout.setVisibility(View.VISIBLE);

					// fill the list of buttons
			        for (int i = 0; i < LanguageData.Languages.languageCodes.length; i++)
			        	langItems.add(new ListItem(LanguageData.Languages.languageCodes[i],LanguageData.Languages.languageNames[i]));
			        				        
			        // Each opening rebuilds the list without the current language, so the dialog
			        // offers only the other languages.
			        langValue.setOnClickListener(new OnClickListener()
                        {
					    public void onClick(View v)
					        {
				        	langAdapter.clear();
					        
					        // fill the list of buttons
					        buildLangItems(langValue.getText().toString());
					        
					        for(int i = 0; i < langItems.size(); i++)
					        	langAdapter.add(langItems.get(i).getDescription());
					    	
					        AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this);
					        
					    	builder.setAdapter(langAdapter, new DialogInterface.OnClickListener()
                                {
							    public void onClick(DialogInterface dialog, int which)
						        	{
							    	// The adapter holds display names, so the loop maps the name
							    	// to the code at the same index. For example, with names {A,
							    	// B} and codes {a, b}, picking "B" sets langCode to "b".
							    	langCode = langAdapter.getItem(which);
							    	for (int i = 0; i < LanguageData.Languages.languageCodes.length; i++)
							    		{
							    		if (langCode.equals(LanguageData.Languages.languageNames[i]))
							    			langCode = LanguageData.Languages.languageCodes[i];
							    		}
						        	
						    		// The shown name is read from langItems at the same position,
						    		// because the adapter was filled from langItems in order.
						    		langValue.setText(langItems.get(which).getDescription());
							        }
							    });
					        
					        builder.setNegativeButton(Html.fromHtml("<b>" + getString(R.string.btn_annulla) + "</b>"), new DialogInterface.OnClickListener()
			                    {
							    public void onClick(DialogInterface dialog, int which)
							        {
							    	dialog.dismiss();
							    	}
							    });
					        
					        AlertDialog dialog = builder.create();
					        
					        dialog.show();
					        }
					    });
			        
			        // Same dialog as the langValue listener, so tapping the arrow or the text
			        // behaves the same way.
			        langArrow.setOnClickListener(new OnClickListener()
                        {
					    public void onClick(View v)
						    {
					    	langAdapter.clear();
					        
					        // fill the list of buttons
					        buildLangItems(langValue.getText().toString());
					        
					        for(int i=0;i<langItems.size();i++)
					        	langAdapter.add(langItems.get(i).getDescription());
					    	
					        AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this);
					        
					    	builder.setAdapter(langAdapter, new DialogInterface.OnClickListener()
                                {
							    public void onClick(DialogInterface dialog, int which)
						        	{
							    	langCode = langAdapter.getItem(which);
							    	for (int i = 0; i < LanguageData.Languages.languageCodes.length; i++)
							    		{
							    		if (langCode.equals(LanguageData.Languages.languageNames[i]))
							    			langCode = LanguageData.Languages.languageCodes[i];
							    		}
								        
						        	langValue.setText(langItems.get(which).getDescription());
							        }

							  	});
					        
					        builder.setNegativeButton(Html.fromHtml("<b>" + getString(R.string.btn_annulla) + "</b>"), new DialogInterface.OnClickListener()
			                    {
							    public void onClick(DialogInterface dialog, int which)
							        {
							    	dialog.dismiss();
							    	}
							    });
					        
					        AlertDialog dialog = builder.create();
					        
					        dialog.show();
						    }
						});			
					}
				else
					langLayout.setVisibility(View.GONE);
				}
			}
		}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	    {
	    // The home button only toggles the slide menu; every item is still passed on to the parent
	    // implementation.
	    switch (item.getItemId())
	    	{
	        case android.R.id.home:
	        	// Opened offline or without credentials, the screen has no slide menu.
	        	if (slideMenu != null) slideMenu.toggle(getString(R.string.lbl_prefcolor)+prefs.getString("pref_cc03", this.getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor)+prefs.getString("pref_cbc03", this.getResources().getString(R.string.lbl_cbc03)));
	        }
	    
	    return super.onOptionsItemSelected(item);
	    }

	// execute operations on activity resume
	@Override
	public void onResume()
		{
	    // Connectivity is checked again on every resume, so going offline while away from the
	    // screen leads back to LoginActivity.
	    super.onResume();

    	updateNetworkState();

		if (!online)
    		{		
    		// Pressing OK reopens LoginActivity with the offline message under ERRDESCR and closes
    		// this screen.
    		AlertDialog alertDialog = new AlertDialog.Builder(PreferenceActivity.this).create();
    		alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
    		alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
                {
	        	public void onClick(final DialogInterface dialog, final int which)
	        		{
	                dialog.cancel();

	        		Bundle bundle = new Bundle(); 
	    		    Intent lInt = new Intent(PreferenceActivity.this, LoginActivity.class);
	        		bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
				    lInt.putExtras(bundle);   									
				    startActivity(lInt);        		
	        		
	        		finish();
	        		}
	        	});
    		alertDialog.show();        		
    		}
		}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
	    {
	    // Any touch that reaches the activity hides the keyboard and is consumed.
	    hideKeyboard();
	    return true;
	    }	
    }
