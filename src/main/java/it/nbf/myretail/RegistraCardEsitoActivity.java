/*
 * Shows the outcome of a card registration and lets the user start another registration. onCreate
 * sends the user to the offline dialog when there is no network or no stored login or password.
 * Otherwise it reads the intent extras, colours the header, content, buttons and messages from
 * preferences, and sets up the menu button and slide menu. It then fills the message box as
 * success or failure from CARDREGSTATO. The new button opens RegistraCardInserisciActivity with
 * the registration title and the PARAM01 to PARAM06 extras and closes this screen.
 */
package it.nbf.myretail;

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

import it.nbf.evoapplibrary.AppUtils;
import it.nbf.evoapplibrary.Constants;
import it.nbf.evoslidemenu.SlideMenu;

public class RegistraCardEsitoActivity extends MenuActivity {

	private SlideMenu slideMenu;
	private SharedPreferences preferences;
	
	private Bitmap bitmap;
	private BitmapDrawable logoDrawable;
	
	private TextView titleText;
	private TextView message1Text;
	private TextView message2Text;
	private TextView message3Text;
	private TextView errorsText;
	private Button menuButton;
	private Button newButton;
	private LinearLayout headerLayout;
	private LinearLayout contentLayout;
	private LinearLayout coloredBox;
	
	/**
	 * Starts empty so it is not null before onCreate assigns it; replaced by the intent extras
	 * once the login check passes, and read later by the new button's click handler.
	 */
	private Bundle extras = new Bundle(); 
	
	@Override
	public void onBackPressed() {
		handleBackPress();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.registracardesito_layout);
		
		updateNetworkState();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The password check reads pref_password and falls back to pref_pwd when that key is
		// absent. Returning here skips all view setup, so slideMenu and the other view fields stay
		// null.
		if (!online || preferences.getString("pref_login", "").equals("") || preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals(""))
		{
			showOfflineDialog(LoginActivity.class);
			return;
		}
		// getExtras returns null when the intent carries none; the title and message reads below
		// sit in try blocks that swallow the resulting exception.
		extras = getIntent().getExtras();
		
		menuButton = (Button) findViewById(R.id.registracardesito_menuButton);
		newButton = (Button) findViewById(R.id.registracardesito_btnNuovo);
		headerLayout = (LinearLayout) findViewById(R.id.registracardesito_Header);
		contentLayout = (LinearLayout) findViewById(R.id.registracardesito_Layout);
		errorsText = (TextView) findViewById(R.id.registracardesito_txtErrors);
		coloredBox = (LinearLayout) findViewById(R.id.registracardesito_boxColorato);
		
		titleText = (TextView) findViewById(R.id.registracardesito_txtTitle);
		message1Text = (TextView) findViewById(R.id.registracardesito_txtMessaggio01);
		message2Text = (TextView) findViewById(R.id.registracardesito_txtMessaggio02);
		message3Text = (TextView) findViewById(R.id.registracardesito_txtMessaggio03);
		
		try {
			titleText.setText(((extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ? extras.getString("TITOLO") : ""));
		}
		catch(Exception e) {}

		setLayoutAndTextColors(headerLayout, titleText, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
				preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
		setLayoutColor(contentLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
		setButtonAllColors(newButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)),
				preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
		setTextViewColor(message1Text, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
		setTextViewColor(message2Text, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		setTextViewColor(message3Text, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		setTextViewColor(errorsText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
		setButtonColors(menuButton, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
				preferences.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
		
		BitmapDrawable drawableIcon = null;
		
		try {
			// The untinted icon is set first so the button keeps an icon if tintDrawable throws;
			// the tinted copy then replaces it.
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_nuovo);
			newButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
			drawableIcon = new BitmapDrawable(getResources(), bitmap);
			newButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawableIcon, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
		}
		catch(Exception e) { }
		
		// A non-empty pref_tb06 text label takes the place of the menu icon.
		if (!preferences.getString("pref_tb06", "").equals("")) {
			menuButton.setText(preferences.getString("pref_tb06", ""));
		}
		else {
			try {
				// The menu icon is read from an internal file named by pref_menuicon (default
				// ic_menu), and try-with-resources closes the stream. The decoded image is scaled
				// to the size of the built-in ic_menu resource before tinting. Any exception, such
				// as a missing file, falls back to that resource.
				try (FileInputStream in = openFileInput(preferences.getString("pref_menuicon", "ic_menu"))) {
					bitmap = BitmapFactory.decodeStream(in);
				}
				menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
				drawableIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), 
						BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
				menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawableIcon, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
			}
			catch (Exception e) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
				menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
				drawableIcon = new BitmapDrawable(getResources(), bitmap);
				menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawableIcon, preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
			}
		}
		
		try {
			slideMenu = (SlideMenu) findViewById(R.id.registracardesito_slideMenu);
			
			try {
				// pref_tad03 is parsed as a decimal and multiplied by 1000, so "0.5" passes 500. A
				// missing or non-numeric value throws, and the catch uses
				// Constants.Defaults.defaultValue times 1000 instead. The two colour arguments are
				// lbl_prefcolor joined to the cc03 and cbc03 preferences.
				slideMenu.init(this, R.menu.activity_menu, this, (int)(Double.parseDouble(preferences.getString("pref_tad03", "")) * 1000), 
						getString(R.string.lbl_prefcolor) + 
				           		preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
				        		getString(R.string.lbl_prefcolor) +
				        		preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
			}
			catch (Exception e) {
				slideMenu.init(this, R.menu.activity_menu, this, Constants.Defaults.defaultValue * 1000,
						getString(R.string.lbl_prefcolor) + 
			           		preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
			        		getString(R.string.lbl_prefcolor) +
			        		preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
			}
			
			try {
				// The menu logo comes from an internal file named by pref_menulogo; if opening or
				// decoding it throws, the logo_menu resource is used.
				try (FileInputStream in = openFileInput(preferences.getString("pref_menulogo", ""))) {
					Bitmap menuLogo = BitmapFactory.decodeStream(in);
		            logoDrawable = new BitmapDrawable(getResources(), menuLogo);
				}
			}
	        catch (Exception e) {
	        	logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
	        }
			buildSlideMenu(slideMenu, 
					getString(R.string.lbl_prefcolor) + 
					preferences.getString("pref_c03", getResources().getString(R.string.lbl_c03)),
					logoDrawable.getBitmap());
			
			menuButton.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	hideKeyboard();
	            	slideMenu.toggle(getString(R.string.lbl_prefcolor) +
		           		preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
		        		getString(R.string.lbl_prefcolor) +
		        		preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
	            }
	        });
		}
		catch (Exception e)
		{
			// Any exception while setting up the slide menu, its logo or the click listener hides
			// the menu button, keeping its space in the layout.
			menuButton.setVisibility(View.INVISIBLE);
		}
		
		try
		{
			// CARDREGSTATO "0" is success: it shows MSG01 or the lbl_esitook label and the ok
			// border, and shows MSG02 and MSG03 only when non-empty. Any other value shows
			// lbl_esitoko, with CARDREGDESC on a second line when non-empty, sets the ko border
			// and hides both extra messages. A missing key makes getString return null, so equals
			// throws and the catch leaves the remaining views as already set.
			if (extras.getString("CARDREGSTATO").equals("0")) {
				message1Text.setText(!extras.getString("MSG01").
						equals("") ? extras.getString("MSG01") : getResources().getString(R.string.lbl_esitook));
				coloredBox.setBackground(getResources().getDrawable(R.drawable.borderesitook_layout));
				if (!extras.getString("MSG02").equals(""))
					message2Text.setText(extras.getString("MSG02"));
				else
					message2Text.setVisibility(View.GONE);
				if (!extras.getString("MSG03").equals(""))
					message3Text.setText(extras.getString("MSG03"));
				else
					message3Text.setVisibility(View.GONE);
			}
			else
			{
				message1Text.setText(extras.getString("CARDREGDESC").equals("") ? getResources().getString(R.string.lbl_esitoko) :
					getResources().getString(R.string.lbl_esitoko) + "\n" + extras.getString("CARDREGDESC"));
				coloredBox.setBackground(getResources().getDrawable(R.drawable.borderesitoko_layout));
				message2Text.setVisibility(View.GONE);
				message3Text.setVisibility(View.GONE);
			}
		}
		catch(Exception e) {}
		
		newButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
            	
            	hideKeyboard();
            	
            	// The next screen gets TITOLO from this screen's TITOLOREGCARD extra. The six
            	// PARAM names and both bundles go to AppUtils.copyStrings, and its returned bundle
            	// is sent. finish() removes this result screen from the back stack.
            	Bundle nextExtras = new Bundle();
            	Intent intent = new Intent(RegistraCardEsitoActivity.this, RegistraCardInserisciActivity.class);
            	String[] paramNames = {"PARAM01", "PARAM02", "PARAM03", "PARAM04", "PARAM05", "PARAM06"};
            	nextExtras.putString("TITOLO", extras.getString("TITOLOREGCARD"));
            	nextExtras = AppUtils.copyStrings(nextExtras, extras, paramNames);
            	intent.putExtras(nextExtras);
        		startActivity(intent);
        		finish();
            }
        });
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item acts, toggling the slide menu with the same colours as the menu
        // button; every item is still passed to the superclass.
        switch(item.getItemId()) {
        default:
            break;

        case android.R.id.home:
        	slideMenu.toggle(getString(R.string.lbl_prefcolor) +
	           		preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
	        		getString(R.string.lbl_prefcolor) +
	        		preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
            break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// The network state is checked again whenever the screen returns to the foreground, and
		// the offline dialog is shown if it has dropped.
		updateNetworkState();
		if (!online) 
			showOfflineDialog(LoginActivity.class);
	}
}
