/*
 * Shows one help entry: the title and description come from the intent extras, and the screen is
 * coloured from shared preferences. Its back button returns to HelpListActivity. onCreate builds
 * the screen only when the device is online and a login and a password are stored. Otherwise it
 * prepares a dialog whose OK button opens LoginActivity with the offline message as ERRDESCR and
 * then finishes this screen. onResume checks the network again and shows that dialog when offline,
 * and both methods call updateNetworkState before reading the inherited online flag.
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
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.BaseActivity;

import java.io.FileInputStream;

public class HelpActivity extends BaseActivity {
	
	private Button backButton;
	private LinearLayout headerLayout,contentLayout;
	private TextView headerTitleText,titleText,descrText;
	/**
	 * Starts as an empty bundle, but onCreate replaces it with the launching intent's extras,
	 * which are null when the intent carries none; the lookups below then throw, and their catch
	 * blocks supply the defaults.
	 */
	private Bundle extras=new Bundle();
	private SharedPreferences preferences;
	private Bitmap backIcon;
	
    @Override
    public void onBackPressed() {
        handleBackPress();
    }
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help_layout);
		// Refreshes the inherited online flag, which the check below reads.
		updateNetworkState();
		
		preferences=PreferenceManager.getDefaultSharedPreferences(this);
    	
		// The password is read from pref_password and, only when that key is absent, from
		// pref_pwd; a key stored with an empty value still counts as missing credentials.
		if(online && !preferences.getString("pref_login", "").equals("") && !preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals(""))
		{
		    extras=getIntent().getExtras();
		    
		    backButton=(Button)findViewById(R.id.help_btnIndietro);
	        headerLayout=(LinearLayout)findViewById(R.id.help_Header);
	        contentLayout=(LinearLayout)findViewById(R.id.help_Layout);
	        titleText=(TextView)findViewById(R.id.help_txtTitolo);
	        descrText=(TextView)findViewById(R.id.help_txtDescr);
	        headerTitleText=(TextView)findViewById(R.id.help_txtTitle);
		    
	        try
	        {
	            headerTitleText.setText(getResources().getString(R.string.title_helpdett));
	        }
	        catch(Exception ex)
	        {
	            headerTitleText.setText(getResources().getString(R.string.title_helpdett));
	        }
	            
	        // Each colour comes from a preference, with the matching string resource as the
	        // default when the preference is unset.
	        setLayoutAndTextColors(headerLayout,headerTitleText,preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
	        setLayoutColor(contentLayout,preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
	        setTextViewColor(descrText,preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	        setTextViewColor(titleText,preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	        setButtonColors(backButton,preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),preferences.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));
	        
	        // A non-empty pref_tb07 label replaces the icon; otherwise the icon is loaded from the
	        // private file named by pref_backicon, scaled to the bundled ic_back size and tinted
	        // with pref_cb07.
	        if(!preferences.getString("pref_tb07", "").equals(""))
	        {
	        	backButton.setText(preferences.getString("pref_tb07", ""));
	        }
	        else
	        {
	            try
	        	{
	            	try (FileInputStream in = openFileInput(preferences.getString("pref_backicon", "ic_back")))
	            	{
	            		backIcon=BitmapFactory.decodeStream(in);
	            	}
	            	BitmapDrawable resizedBack = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(backIcon, BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getHeight(), true));
	                backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(resizedBack,preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
	        	}
	        	catch(Exception ex)
	        	{
	        		// Any failure above, such as openFileInput throwing because no such file is
	        		// stored, falls back to the bundled ic_back, tinted with the same colour but
	        		// not rescaled.
	        		backIcon=BitmapFactory.decodeResource(getResources(),R.drawable.ic_back);
	        		backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),backIcon), null, null, null);
	        		BitmapDrawable resizedBack = new BitmapDrawable(getResources(), backIcon);
	                backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(resizedBack,preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
	        	}
	        }
	        
	        try
	        {
	            // The title is shown only when TITOLOHELP is present and not empty; a null extras
	            // bundle or a null value makes the expression throw and leaves the title empty.
	            titleText.setText((!extras.containsKey("TITOLOHELP") || extras.get("TITOLOHELP").equals("")) ? "" : extras.getString("TITOLOHELP"));
	        }
	        catch(Exception ex)
	        {
	        	titleText.setText("");
	        }
	        
	        try
	        {
	            // DESCR follows the same rule; HelpListActivity sends it already converted from
	            // HTML to plain text.
	            descrText.setText((!extras.containsKey("DESCR") || extras.get("DESCR").equals("")) ? "" : extras.getString("DESCR"));
	        }
	        catch(Exception ex)
	        {
	            descrText.setText("");
	        }
	        
	        // Returns to the list and forwards the incoming TITOLO so the list header keeps its
	        // title; an absent or empty TITOLO, or no extras at all, becomes the title_help
	        // string.
	        backButton.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	                hideKeyboard();
	                Bundle goBundle=new Bundle();
	                Intent help=new Intent(HelpActivity.this, HelpListActivity.class);
	                try
	                {
	                	goBundle.putString("TITOLO", (!extras.containsKey("TITOLO") || extras.getString("TITOLO").equals("")) ? getString(R.string.title_help) : extras.getString("TITOLO"));
	                }
	                catch(Exception ex) {goBundle.putString("TITOLO", getString(R.string.title_help));}
	                help.putExtras(goBundle);
	                // finish only schedules this screen to close, so the list is still started and
	                // this detail screen is not left behind it on the back stack.
	                finish();
		            startActivity(help);
	            }
	        });
		}
		else
		{
			// When online but without stored credentials, the dialog is shown right here, still
			// with the offline message.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
			alertDialog.setButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				Bundle goLogin=new Bundle();
				Intent login=new Intent(HelpActivity.this,LoginActivity.class);
	            goLogin.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
	            login.putExtras(goLogin);
	            startActivity(login);
	            HelpActivity.this.finish();
				}
			});
			// Offline, onResume, which always follows, shows the same dialog.
			if(online) alertDialog.show();
		}
	}

	@Override
    public void onResume()
    {
        super.onResume();
        
        // Runs after onCreate and again each time the screen returns to the foreground, so
        // whenever the refreshed flag reports offline the login redirect dialog appears.
        updateNetworkState();
	    
	    if(!online){
	        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	        alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
	        alertDialog.setButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	            dialog.cancel();
	            Bundle goLogin=new Bundle();
	            Intent login=new Intent(HelpActivity.this,LoginActivity.class);
	            goLogin.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
	            login.putExtras(goLogin);
	            startActivity(login);
	            HelpActivity.this.finish();
	        }
	        });
	        alertDialog.show();
	    }
    }
	
}
