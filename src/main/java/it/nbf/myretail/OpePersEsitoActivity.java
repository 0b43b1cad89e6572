/*
 * Shows the outcome of an operation and lets the user start another one. In onCreate, if the
 * device is offline or no login or password is stored, an alert sends the user to LoginActivity
 * with an ERRDESCR message and finishes this screen. Otherwise it reads the intent extras, colours
 * the views from shared preferences (each with a resource default), loads icons, sets up the slide
 * menu, and fills the messages according to OPEREGPERSSTATO. onResume repeats the connectivity
 * check each time the screen returns. Unless BTNNUOVO is "N", the "new" button reopens
 * OpePersActivity with values copied from the received extras.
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

public class OpePersEsitoActivity extends MenuActivity {
	private SlideMenu slideMenu;
	private Button newButton;
	private Button menuButton;
	private LinearLayout headerLayout, contentLayout, colorBoxLayout;
	private TextView titleText, messageText1, messageText2, messageText3, errorsText;
	/**
	 * Replaced in onCreate by the intent's extras. The "new" button listener reads it later as
	 * OpePersEsitoActivity.this.extras, because that listener's own local Bundle has the same
	 * name.
	 */
	private Bundle extras = new Bundle();
	private SharedPreferences prefs;
	private BitmapDrawable logoDrawable;
	/**
	 * Reused for the "new" button icon and then the menu icon, so it holds whichever bitmap was
	 * decoded last.
	 */
	private Bitmap iconBitmap;
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every return to the foreground, not only at start, so losing the connection
		// while the screen is in the background also leads back to login.
		updateNetworkState();
		if(online==false){
		    AlertDialog alertDialog = new AlertDialog.Builder(OpePersEsitoActivity.this).create();
		    alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
	    	alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.cancel();
	        	Bundle extras = new Bundle();
	        	Intent i = new Intent(OpePersEsitoActivity.this, LoginActivity.class);
	       		extras.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
	    		i.putExtras(extras);
				startActivity(i); 
				// finish removes this screen from the back stack, so Back on the login screen does
				// not return here.
				finish();
	        	}
	    	});
			alertDialog.show();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opepersesito_layout);
		
		updateNetworkState();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The password is read from pref_password, falling back to pref_pwd and then to an empty
		// string. For example, with pref_password unset and pref_pwd holding "x", the check
		// passes. Any one of the three conditions is enough to redirect.
		if (online==false || (prefs.getString("pref_login", "").equals("") || prefs.getString("pref_password", prefs.getString("pref_pwd", "")).equals(""))){
	 	    AlertDialog alertDialog = new AlertDialog.Builder(OpePersEsitoActivity.this).create();
		    alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
	    	alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.cancel();
	        	Bundle extras = new Bundle();
	        	Intent i = new Intent(OpePersEsitoActivity.this, LoginActivity.class);
	       		extras.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
	    		i.putExtras(extras);
				startActivity(i); 
				finish();
	        	}
	    	});
			alertDialog.show();			
		}else{			
		
		//GET DATA FROM ACTIVITY BEFORE___________________________________________
		extras = getIntent().getExtras();
		
		menuButton = (Button)findViewById(R.id.opepersesito_menuButton);
		newButton = (Button)findViewById(R.id.opepersesito_btnNuovo);
		headerLayout = (LinearLayout)findViewById(R.id.opepersesito_Header);
		contentLayout = (LinearLayout)findViewById(R.id.opepersesito_Layout);
        errorsText = (TextView) findViewById(R.id.opepersesito_txtErrors);	
        colorBoxLayout = (LinearLayout)findViewById(R.id.opepersesito_boxColorato);
        titleText = (TextView)findViewById(R.id.opepersesito_txtTitle);
        messageText1 = (TextView)findViewById(R.id.opepersesito_txtMessaggio01);
        messageText2 = (TextView)findViewById(R.id.opepersesito_txtMessaggio02);
        messageText3 = (TextView)findViewById(R.id.opepersesito_txtMessaggio03);
        
        // The default title is used when TITOLO is absent, empty, or reading it throws.
        try{
			if(extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")){
				titleText.setText(extras.getString("TITOLO"));
			}else{
				titleText.setText(getString(R.string.title_esitopers));
			}
        }catch(Exception e){
        	titleText.setText(getResources().getString(R.string.title_esitopers));
        }
        
        //COLORI ___________________________________________
        setLayoutAndTextColors(headerLayout, titleText, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)),prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
		// Every colour comes from a preference key and falls back to the matching lbl_ resource
		// string when the key has never been stored.
		setLayoutColor(contentLayout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
			
        setButtonAllColors(newButton, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)), prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
		setTextViewColor(messageText1, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02))); 
		setTextViewColor(messageText2, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))); 
		setTextViewColor(messageText3, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))); 
		setTextViewColor(errorsText, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02))); 
		
        setButtonColors(menuButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
	       
        //SET BTN_NUOVO ____________________________
		try {
			iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_nuovo);
			// The untinted icon set here is replaced at once by the tinted copy below. If decoding
			// or tinting throws, the error is swallowed and the button keeps whatever icon it had
			// last.
			newButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
		   	BitmapDrawable drawable = new BitmapDrawable(getResources(), iconBitmap);
			newButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, prefs.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
		} catch (Exception e) {
		}

		//SET btn_menu ____________________________
		if(!prefs.getString("pref_tb06", "").equals("")){
			menuButton.setText(prefs.getString("pref_tb06", ""));
		}else{
			try {
				try (FileInputStream menuIcon = openFileInput(prefs.getString("pref_menuicon","ic_menu"))) {
					iconBitmap = BitmapFactory.decodeStream(menuIcon);
				}
				menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),iconBitmap), null, null, null);
				// The custom icon is scaled to the bundled ic_menu size, so a larger or smaller
				// file still fits the header. The resource is decoded twice, once for its width
				// and once for its height.
				BitmapDrawable drawable = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(iconBitmap, (BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth()), (BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight()), true));
				menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null,null); // set left icon
			} catch (Exception e) {
				// Any exception while opening, decoding, scaling or tinting the custom icon leads
				// here, and the bundled ic_menu is used with the same tint.
				iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
				menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
				BitmapDrawable drawable = new BitmapDrawable(getResources(), iconBitmap);
				menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
			}
		}
        
		//SET MENU ____________________________
		try{
			slideMenu=(SlideMenu) findViewById(R.id.opepersesito_slideMenu);
			try{
				// pref_tad03 holds seconds and is turned into milliseconds, so "0.3" becomes 300.
				// When the key is unset, parsing the empty default throws and the catch below uses
				// Constants.Defaults.defaultValue * 1000 instead. Both colour arguments are the
				// lbl_prefcolor string followed by the stored value.
				slideMenu.init(this, R.menu.activity_menu, this, (int) (Double.parseDouble(prefs.getString("pref_tad03", "")) * 1000), getString(R.string.lbl_prefcolor)+ prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03))
				, getString(R.string.lbl_prefcolor)+ prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
			}catch(Exception e){
				slideMenu.init(this, R.menu.activity_menu, this, (Constants.Defaults.defaultValue * 1000), getString(R.string.lbl_prefcolor)+ prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03))
				, getString(R.string.lbl_prefcolor)+ prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
			}
	
			try {
				// The logo comes from the private file named by pref_menulogo. If that file cannot
				// be opened or read, the catch uses the bundled logo_menu.
				try (FileInputStream menuLogo = openFileInput(prefs.getString("pref_menulogo",""))) {
					Bitmap logoBitmap = BitmapFactory.decodeStream(menuLogo);
					logoDrawable = new BitmapDrawable(getResources(),logoBitmap);
				}
			} catch (Exception e) {
				logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
			}
			buildSlideMenu(slideMenu, getString(R.string.lbl_prefcolor)+ prefs.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());
			
		   	// The click handler is attached only after init and buildSlideMenu have succeeded. It
		   	// toggles with the same two colours passed to init.
		   	menuButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	OpePersEsitoActivity.this.hideKeyboard();
		            	slideMenu.toggle(getString(R.string.lbl_prefcolor)+ prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03))
		    			, getString(R.string.lbl_prefcolor)+ prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));	
		            }
		    });
		}catch(Exception e){
			// Hidden as INVISIBLE, so the button keeps its space in the header. Any failure while
			// setting up the slide menu hides it.
			menuButton.setVisibility(View.INVISIBLE);
		}
		
        //SET DATA____________________________
		try{
	        // Status "0" is the success path. MSG01 falls back to the default OK label, and MSG02
	        // and MSG03 are removed from the layout when empty. Any other status shows the failure
	        // label and box. If a key is missing, the null result throws, and the empty catch
	        // leaves the views as far as they had been filled.
	        if(extras.getString("OPEREGPERSSTATO").equals("0")){
	        	if(!extras.getString("MSG01").equals("")){
	        		messageText1.setText(extras.getString("MSG01"));
	        	}else{
	        		messageText1.setText(getResources().getString(R.string.lbl_esitook));
	        	}
	        	colorBoxLayout.setBackground(getResources().getDrawable(R.drawable.borderesitook_layout));
	        	if(!extras.getString("MSG02").equals("")){
	        		messageText2.setText(extras.getString("MSG02"));
	        	}else{
	        		messageText2.setVisibility(View.GONE);
	        	}
	        	if(!extras.getString("MSG03").equals("")){
	        		messageText3.setText(extras.getString("MSG03"));
	        	}else{
	        		messageText3.setVisibility(View.GONE);
	        	}
	        }else{
	        	if(extras.getString("OPEREGPERSDESC").equals("")){
	        		messageText1.setText(getResources().getString(R.string.lbl_esitoko));
	        	}else{
	        		// The failure description goes on a second line. For example, a description
	        		// "Timeout" gives lbl_esitoko, a newline, then "Timeout".
	        		messageText1.setText(getResources().getString(R.string.lbl_esitoko)+"\n"+extras.getString("OPEREGPERSDESC"));
	        	}
	        	colorBoxLayout.setBackground(getResources().getDrawable(R.drawable.borderesitoko_layout));
	        	messageText2.setVisibility(View.GONE);
	        	messageText3.setVisibility(View.GONE);
	        }
		}catch(Exception e){}
		
		// Any value other than "N", including an empty string, keeps the button active.
		if(!extras.getString("BTNNUOVO").equals("N")){
    		newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
	               	OpePersEsitoActivity.this.hideKeyboard();	
	               	Bundle extras = new Bundle();
	            	Intent i = new Intent(OpePersEsitoActivity.this, OpePersActivity.class);
	           		// TITOLOOPEPERS is passed on under the key TITOLO, so the next screen gets the
	           		// operation title rather than this result screen's title. PARAM01 to PARAM06
	           		// and CODOPEPERS are copied unchanged.
	           		extras.putString("TITOLO", OpePersEsitoActivity.this.extras.getString("TITOLOOPEPERS"));
	           		extras.putString("PARAM01", OpePersEsitoActivity.this.extras.getString("PARAM01"));
	           		extras.putString("PARAM02", OpePersEsitoActivity.this.extras.getString("PARAM02"));
	           		extras.putString("PARAM03", OpePersEsitoActivity.this.extras.getString("PARAM03"));
	           		extras.putString("PARAM04", OpePersEsitoActivity.this.extras.getString("PARAM04"));
	           		extras.putString("PARAM05", OpePersEsitoActivity.this.extras.getString("PARAM05"));
	           		extras.putString("PARAM06", OpePersEsitoActivity.this.extras.getString("PARAM06"));
	           		extras.putString("CODOPEPERS", OpePersEsitoActivity.this.extras.getString("CODOPEPERS"));
	        		i.putExtras(extras);
					startActivity(i); 
					// This result screen closes, so Back from the new operation does not return to
					// it.
					finish();
				}
			});
    		// The button keeps its layout text unless BTNNUOVOTEXT is non-empty.
    		if(!extras.getString("BTNNUOVOTEXT").equals("")){
        		newButton.setText(extras.getString("BTNNUOVOTEXT"));	
        	}
    	}else{
    		newButton.setVisibility(Button.GONE);
    	}
        	
    	
		}
	}
	@Override
	public void onBackPressed() {
	    // Back handling is left to the inherited handleBackPress.
	    handleBackPress();
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {        
            case android.R.id.home:
            	// The home action toggles the slide menu with the same colours as the header
            	// button. The superclass handler is still called, and its result is returned.
            	slideMenu.toggle(getString(R.string.lbl_prefcolor)+ prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03))
    			, getString(R.string.lbl_prefcolor)+ prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
