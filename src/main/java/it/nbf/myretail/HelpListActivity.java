/*
 * Lists help entries and opens HelpActivity for the one tapped. When online with stored
 * credentials, onCreate colours the header and sets up the menu button and slide menu. It then
 * takes the help file name from the PARAM02 extra or the language preference, and downloads the
 * file on a joined worker thread if private storage has no file of that name. Next it reads the
 * file and splits it into HelpItem2 entries, which HelpAdapter binds to the list. Without network
 * or credentials it prepares the redirect to LoginActivity instead, which onResume also shows
 * whenever the refreshed online flag is false; the options menu home item toggles the same slide
 * menu.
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
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.nbf.evoapplibrary.Constants;
import it.nbf.evoapplibrary.HelpItem2;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * Lists help entries parsed from a file in private storage. The file is downloaded first from the
 * PARAM02 URL when no file with that name is stored yet.
 */
public class HelpListActivity extends MenuActivity {
	
	private Button menuButton;
	private SlideMenu slideMenu;
	private LinearLayout headerLayout,contentLayout;
	private TextView titleText;
	/**
	 * Replaced in onCreate by the launching intent's extras, which may be null; lookups on it sit
	 * in try blocks whose catches pick the defaults.
	 */
	private Bundle extras=new Bundle();
	private SharedPreferences preferences;
	private Bitmap menuIconBitmap;
	private ListView helpListView;
	private HelpAdapter listAdapter;
	/**
	 * The entry last tapped, read back from the adapter in the click listener.
	 */
	private HelpItem2 selectedItem;
	private BitmapDrawable logoDrawable;
	/**
	 * Filled once in onCreate from the parsed file, in file order; this same list backs the
	 * adapter.
	 */
	private List<HelpItem2> items=new LinkedList<HelpItem2>();
	/**
	 * helpUrl stays empty unless PARAM02 is given; helpFileName names the file in private storage
	 * that is read, and that is written when downloaded.
	 */
	private String helpData="",helpFileName="",helpUrl="";
	
    @Override
    public void onBackPressed() {
        handleBackPress();
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.helplist_layout);
		updateNetworkState();
		
		preferences=PreferenceManager.getDefaultSharedPreferences(this);
    	
		//Proceed only with a valid session and stored credentials
		if(online && !preferences.getString("pref_login", "").equals("") && !preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals(""))
		{
		    extras=getIntent().getExtras();
	        
	        menuButton=(Button)findViewById(R.id.helplist_menuButton);
	        headerLayout=(LinearLayout)findViewById(R.id.helplist_Header);
	        contentLayout=(LinearLayout)findViewById(R.id.helplist_Layout);
	        titleText=(TextView)findViewById(R.id.helplist_txtTitle);
	        
	        try
	        {
	            // The header title is TITOLO when present and non-empty, else title_help; a
	            // missing bundle throws inside the try and also gives title_help.
	            titleText.setText((!extras.containsKey("TITOLO") || extras.getString("TITOLO").equals("")) ? getString(R.string.title_help) : extras.getString("TITOLO"));
	        }
	        catch(Exception ex)
	        {
	            titleText.setText(getString(R.string.title_help));
	        }
	        
	        setLayoutAndTextColors(headerLayout,titleText,preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
	        setLayoutColor(contentLayout,preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
	        setButtonColors(menuButton,preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),preferences.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));

	        // A non-empty pref_tb06 label replaces the icon; otherwise the icon file named by
	        // pref_menuicon is scaled to the bundled ic_menu size and tinted with pref_cb06. On
	        // any exception it falls back to the bundled ic_menu, tinted but not rescaled.
	        if(!preferences.getString("pref_tb06", "").equals(""))
	        {
	        	menuButton.setText(preferences.getString("pref_tb06", ""));
	        }
	        else
	        {
	        	try
	        	{
	        		try (FileInputStream in = openFileInput(preferences.getString("pref_menuicon", "ic_menu")))
	        		{
	        			menuIconBitmap=BitmapFactory.decodeStream(in);
	        		}
	        		menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),menuIconBitmap), null, null, null);
	        		BitmapDrawable resizedmenuIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(menuIconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
	                menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(resizedmenuIcon,preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
	        	}
	        	catch(Exception ex)
	        	{
	        		menuIconBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.ic_menu);
	        		menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),menuIconBitmap), null, null, null);
	        		BitmapDrawable resizedmenuIcon = new BitmapDrawable(getResources(), menuIconBitmap);
	                menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(resizedmenuIcon,preferences.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
	        	}
	        }
	        
	        // Any exception that escapes the slide menu or logo setup makes the menu button
	        // invisible, so it keeps its place in the layout but cannot be tapped.
	        try
	        {
	        	slideMenu=(SlideMenu)findViewById(R.id.helplist_slideMenu);
	        	try
	    		{
	    			// pref_tad03 holds seconds as text and is passed on as milliseconds, e.g.
	    			// "1.5" gives (int)(1000*1.5) = 1500. An unset or non-numeric value throws
	    			// NumberFormatException, and the catch uses Constants.Defaults.defaultValue
	    			// times 1000 instead. Both colours are the preference values prefixed with the
	    			// lbl_prefcolor string.
	    			slideMenu.init(this, R.menu.activity_menu, HelpListActivity.this, (int)(1000*Double.parseDouble(preferences.getString("pref_tad03", ""))), getString(R.string.lbl_prefcolor)+preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor)+preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
	    		}
	    		catch(Exception ex)
	    		{
	    			slideMenu.init(this, R.menu.activity_menu, HelpListActivity.this, Constants.Defaults.defaultValue.intValue()*1000, getString(R.string.lbl_prefcolor)+preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor)+preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
	    		}
	        	
	        	try
	        	{
	        		// The menu logo comes from the private file named by pref_menulogo; when it
	        		// cannot be opened, the bundled logo_menu is used, and buildSlideMenu receives
	        		// that drawable's bitmap.
	        		try (FileInputStream in = openFileInput(preferences.getString("pref_menulogo", "")))
	        		{
	        			Bitmap bmLogo=BitmapFactory.decodeStream(in);
	        			logoDrawable=new BitmapDrawable(getResources(),bmLogo); 
	        		}
	        	}
	        	catch(Exception ex)
	        	{
	        		logoDrawable=new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.logo_menu));
	        	}
	        	
	    		buildSlideMenu(slideMenu,getString(R.string.lbl_prefcolor)+preferences.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());
	        	
	            menuButton.setOnClickListener(new View.OnClickListener()
	            {
	                @Override
	                public void onClick(View v)
	                {
	                    hideKeyboard();
	                    // Hides the keyboard first, then calls toggle with the same prefixed
	                    // colours that were given to init.
	                    slideMenu.toggle(getString(R.string.lbl_prefcolor)+preferences.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor)+preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
	                }
	            });
	        }
	        catch(Exception ex)
	        {
	            menuButton.setVisibility(View.INVISIBLE);
	        }
	        
	        try
            {
	            // A non-empty PARAM02 is a download URL whose last path segment names the stored
	            // file, e.g. a URL ending in /docs/help_it.txt gives help_it.txt; with no '/',
	            // lastIndexOf returns -1 and the whole string is used.
	            if(!extras.getString("PARAM02").equals(""))
	            {
	                helpUrl=extras.getString("PARAM02");
	                helpFileName=helpUrl.substring(helpUrl.lastIndexOf('/')+1);	                
	            }
	            else
	            {
	                // Every branch of this chain yields the lbl_helpfile string unchanged, so with
	                // an empty PARAM02 the name does not depend on pref_lang.
	                helpFileName=(preferences.getString("pref_lang", "").equals("English")) ? getResources().getString(R.string.lbl_helpfile) : (preferences.getString("pref_lang", "").equals("Fran\u00e7ais")) ? getResources().getString(R.string.lbl_helpfile) : (preferences.getString("pref_lang", "").equals("Deutsch")) ? getResources().getString(R.string.lbl_helpfile) : getResources().getString(R.string.lbl_helpfile);
	            }
            }
            catch(Exception ex)
            {
            	// Reached when there is no bundle or no PARAM02. This branch matches language
            	// codes, e.g. "EN" gives lbl_helpfile plus "_en"; any other value gives plain
            	// lbl_helpfile.
            	helpFileName=(preferences.getString("pref_lang", "").equals("EN")) ? getResources().getString(R.string.lbl_helpfile)+"_en" : (preferences.getString("pref_lang", "").equals("FR")) ? getResources().getString(R.string.lbl_helpfile)+"_fr" : (preferences.getString("pref_lang", "").equals("DE")) ? getResources().getString(R.string.lbl_helpfile)+"_de" : getResources().getString(R.string.lbl_helpfile);
            }
	        
	        try
	        {
	            // Scans the app's private file names for an exact match; a download is attempted
	            // only when none matches, so a stored file is never refreshed here.
	            Boolean fileFound=false;
	            String [] fileNames=fileList();
	            for(String fileName : fileNames)
	            {
	                if(fileName.equals(helpFileName))
	                {
	                	fileFound=true;
	                }
	            }
	                
	            if(!fileFound)
	            {
	                // The file is fetched by a worker thread that is waited for, as the network may
	                // not be used on the UI thread.
	                Thread download=new Thread() { public void run() {
	                try
	                {
	                    // With no PARAM02 the URL is empty and the constructor throws, which the
	                    // IOException handler below absorbs, so nothing is downloaded.
	                    URL myFileUrl=new URL(helpUrl);
	                    DataInputStream myInput=new DataInputStream(myFileUrl.openStream());
	                    ByteArrayOutputStream content=new ByteArrayOutputStream();
	                    // Reads the whole response into memory in 8192-byte chunks until read
	                    // returns -1, so the file is opened for writing only after the download
	                    // completed; a failed read leaves no file behind.
	                    byte[] chunk=new byte[8192];
	                    int read;
	                    try
	                    {
	                        while((read=myInput.read(chunk))!=-1)
	                        {
	                            content.write(chunk,0,read);
	                        }
	                    }
	                    finally
	                    {
	                        myInput.close();
	                    }
	                    byte[] buffer=content.toByteArray();
	                    // MODE_PRIVATE keeps the file private to the app and replaces any existing
	                    // file of that name.
	                    try (FileOutputStream output=openFileOutput(helpFileName,MODE_PRIVATE))
	                    {
	                        DataOutputStream myOutput=new DataOutputStream(output); 
	                        myOutput.write(buffer);
	                        myOutput.flush();
	                        myOutput.close();
	                    }
	                }
	                catch(IOException e)
	                {
	                    // download failed, keep going with what is stored locally
	                }
	                }};
	                download.start();
	                // join blocks the UI thread until the worker ends, so the file is in place, or
	                // known to be absent, before it is read below; an interruption of join is
	                // absorbed by the catch underneath.
	                download.join();
	            }  
	        }
	        catch(Exception ex)
	        {
	            // ignored, the help file is read below anyway
	        }
	        
	        helpData=readFileContent(helpFileName);
	        
	        // Entries are separated by ;_; and title and description by ;-;, e.g. "Login;-;How to
	        // sign in;_;Cart;-;Adding items" gives two entries. String.split drops trailing empty
	        // strings, so a trailing ;_; adds nothing, and an entry like "Title;-;" splits to one
	        // part and is skipped; text after a second ;-; is ignored.
	        String[] allHelp=helpData.split(";_;");
	        if(allHelp.length>0)
	        {
	            for(int i=0; i<allHelp.length; i++)
	            {
	                String[] entry=allHelp[i].split(";-;");
	                if(entry.length > 1)
	                {
	                    // Every parsed entry gets the same third argument "S".
	                    items.add(new HelpItem2(entry[0],entry[1],"S"));
	                }
	            }
	        }

            // With no parsed entries the list gets neither an adapter nor a click listener.
            if(items.size()>0)
            {
               helpListView=(ListView) findViewById(R.id.lst_help);
               listAdapter=new HelpAdapter(this,R.layout.helplistrow_layout,items);
               helpListView.setAdapter(listAdapter);
                    
               AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
               {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                   {
                        selectedItem=(HelpItem2)parent.getItemAtPosition(position);
                        Bundle goHelpDett=new Bundle();
                        Intent helpDett=new Intent(HelpListActivity.this, HelpActivity.class);
                        try
                        {
                        	// TITOLO is forwarded so HelpActivity can hand it back to this screen;
                        	// the catch stores an empty string, which HelpActivity's back button
                        	// turns into title_help.
                        	goHelpDett.putString("TITOLO", (!extras.containsKey("TITOLO") || extras.getString("TITOLO").equals("")) ? getString(R.string.title_help) : extras.getString("TITOLO"));
                        }
                        catch(Exception ex)
                        {
                        	goHelpDett.putString("TITOLO", "");
                        }
                        goHelpDett.putString("TITOLOHELP", selectedItem.getTitle());
                        // The description is converted from HTML to plain text here, so markup is
                        // stripped and entities such as &amp; are decoded before HelpActivity
                        // shows it.
                        goHelpDett.putString("DESCR", Html.fromHtml(selectedItem.getDescription()).toString());
                        helpDett.putExtras(goHelpDett);
                        startActivity(helpDett);
                        // Unlike HelpActivity's back button, this starts the detail screen before
                        // finishing; either way the list is not kept on the back stack, and
                        // HelpActivity recreates it on return.
                        finish();
                    }
                };
                helpListView.setOnItemClickListener(itemClickListener);
            }
		}
		else
		{
			// When online but without credentials, the dialog appears here; its OK button cancels
			// it, opens LoginActivity with the offline message as ERRDESCR and finishes this
			// screen.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
			alertDialog.setButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				Bundle goLogin=new Bundle();
				Intent login=new Intent(HelpListActivity.this,LoginActivity.class);
	            goLogin.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
	            login.putExtras(goLogin);
	            startActivity(login);
	            HelpListActivity.this.finish();
				}
			});
			// Offline, onResume, which always follows, shows the same dialog.
			if(online) alertDialog.show();
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuId=item.getItemId();
        if(menuId==android.R.id.home)
        {
        	// The toolbar home action toggles the slide menu too, and still falls through to the
        	// default handling. Opened offline or without credentials, the screen has no slide menu.
        	if(slideMenu!=null) slideMenu.toggle(getString(R.string.lbl_prefcolor)+preferences.getString("pref_c03", getResources().getString(R.string.lbl_c03)), getString(R.string.lbl_prefcolor)+preferences.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
        }
        
        // Returning the superclass result lets the inherited menu handling run for every item,
        // home included.
        return super.onOptionsItemSelected(item);
    }

	@Override
    public void onResume()
    {
        super.onResume();
        
        // Runs after onCreate and on each return to the foreground, so the check also covers a
        // screen that was built while online.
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
	            Intent login=new Intent(HelpListActivity.this,LoginActivity.class);
	            goLogin.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
	            login.putExtras(goLogin);
	            startActivity(login);
	            HelpListActivity.this.finish();
	        }
	        });
	        alertDialog.show();
	    }
    }
}
