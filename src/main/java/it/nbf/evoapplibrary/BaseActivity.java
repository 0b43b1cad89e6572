/*
 * Shared Android activity base that its screens extend for common behaviour: validating 20-digit
 * card and coupon codes, moving between sections through explicit intents, reading and writing
 * app-private files, tracking connectivity, and coloring views from preference strings. Every
 * color helper builds a string from the lbl_prefcolor resource followed by a caller-supplied
 * suffix, parses it with Color.parseColor, and falls back to a resource suffix when parsing
 * throws. The prefs field is shared state: applyLanguagePreference and saveFileUrlPref assign it,
 * and applyButtonTheme reads it, so one of them must run first. Back-button exits need two
 * presses, timed through a static field shared by every instance.
 */
package it.nbf.evoapplibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Document;

import it.nbf.evoslidemenu.menu.ScreenNavigator;

public class BaseActivity extends Activity implements ScreenNavigator {
	
	/**
	 * Set by updateNetworkState from the active network; it stays false until that method has run
	 * at least once.
	 */
	protected boolean online = false;
	protected Boolean flag = false;
	protected String message = "";
	protected String title = "";
	protected AsyncTask task;
	/**
	 * Holds the default SharedPreferences once applyLanguagePreference or saveFileUrlPref has run;
	 * it is null before that.
	 */
	protected SharedPreferences prefs;
	/**
	 * Static, so one timestamp is shared by every activity in the process. It starts at zero, so
	 * the first back press always shows the toast.
	 */
	private static long lastBackPressTime;
	
	/**
	 * Deletes depth-first: children go before their directory, because File.delete removes only
	 * empty directories. The first child that fails stops the walk and returns false, and the
	 * remaining entries stay on disk.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {

		if (fileOrDirectory != null && fileOrDirectory.isDirectory())
			for ( String name : fileOrDirectory.list() ) {
				if ( !deleteRecursive(new File(fileOrDirectory, name)))
					return false;
			}

		return fileOrDirectory.delete();
	}
	
	/**
	 * Adds (9 - digit) for each character and compares the last two decimal digits of the total
	 * with chksum. For example, "1900" gives 8+0+9+9 = 26, which matches "26". Callers pass digits
	 * only; any other character makes parseInt throw NumberFormatException.
	 */
	private boolean checkSumSuffix(String s, String chksum) {
		Integer sum = 0;
		String lastTwo = "";
            		
    	for (char ch : s.toLowerCase().toCharArray()) {
    		sum = sum + (9 - Integer.parseInt(String.valueOf(ch)));
    	}
    	
    	// Keeps only the last two characters of the decimal total, so a total of 123 is compared
    	// as "23".
    	lastTwo = sum.toString().substring(sum.toString().length() - 2);
    	
    	if (lastTwo.equals(chksum))
    		return true;
    		
    	return false;
	}
	
	/**
	 * Hashes s with MD5, then hashes the 32-character hex result again. It adds the value of each
	 * hex digit of the second hash (0–9, a=10 … f=15) and compares the last two decimal digits of
	 * that total with chksum. The total is at most 32 × 15 = 480.
	 */
	private boolean checkHashSuffix(String s, String chksum) {
		Integer sum = 0;
		String lastTwo = "";
            		
    	for (char ch : this.md5Hex(this.md5Hex(s)).toLowerCase().toCharArray()) {
    		// Maps each hex character to its numeric value. For example, a digest starting "f3"
    		// adds 15 and then 3.
    		sum = ch == 'a' ? sum + 10 : ch == 'b' ? sum + 11 : ch == 'c' ? sum + 12 : ch == 'd' ? sum + 13 : ch == 'e' ? sum + 14 : ch == 'f' ? sum + 15 : sum + Integer.parseInt(String.valueOf(ch));
    	}
    	
    	lastTwo = sum.toString().substring(sum.toString().length() - 2);
    	
    	if (lastTwo.equals(chksum))
    		return true;
    		
    	return false;
	}
	
	// Luhn check over the digits of s
	private boolean isLuhnValid(String s) {
		// Converts every character to a digit, then doubles every second digit counting left from
		// the next-to-last one. A doubled value above 9 becomes the sum of its digits. The code is
		// valid when the grand total is a multiple of 10. Example: "59" → 5 doubles to 10, which
		// becomes 1, and 1+9 = 10, so it is valid.
		int[] ints = new int[s.length()];
		int pos = 0;
		
		for (char ch : s.toLowerCase().toCharArray()) {
			ints[pos++] = Integer.parseInt(String.valueOf(ch));
		}
        
        // Starting at length-2 leaves the last digit, the check digit itself, undoubled. Stepping
        // by two then reaches every alternate position to the left.
        for(int i = ints.length -2; i >= 0; i = i-2) {
            int j = ints[i];
            j = j * 2;
            
            if(j > 9) {
                // For the doubled range 10–18, j % 10 + 1 equals the digit sum. For example, 7×2 =
                // 14 becomes 4+1 = 5.
                j = j % 10 + 1;
            }
            
            ints[i] = j;
        }
        
        int sum = 0;
        
        for(int i = 0; i < ints.length; i++) {
            sum += ints[i];
        }
        
        if(sum % 10 == 0) {
            return true;
        } else {
            return false;
        }
	}
	
	/**
	 * Bytes come from the platform default charset. The digit strings passed in here are ASCII, so
	 * they encode the same under any common charset. On NoSuchAlgorithmException it returns null.
	 */
	private String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance ("MD5");
            
            return hex (md.digest (message.getBytes ()));
            
        } catch (NoSuchAlgorithmException e) { }
        
        return null;
    }
 
    private String hex (byte[] array) {
        // The BigInteger with signum 1 reads the digest bytes as one unsigned number. %032x
        // left-pads with zeros, so a 16-byte digest always becomes exactly 32 lowercase hex
        // characters, even when it begins with zero bytes.
        return String.format ("%032x", new BigInteger(1, array));
    }
	
	/**
	 * A configuration change brings in the system locale, so the saved language is applied again
	 * on top of it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		applyLanguagePreference();
	}
	
	private void applyLanguagePreference() {
		Locale locale;
    	Configuration config;
		
		// Also refreshes the shared prefs field as a side effect. The language code is read from
		// the "pref_lang" key.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);	
    	locale = new Locale(prefs.getString("pref_lang", ""));  
    	Locale.setDefault(locale);  
    	config = new Configuration();  
    	config.locale = locale;  
    	// Updates the base context's resources, so string lookups made afterwards resolve in the
    	// chosen locale. Views already inflated keep their current text.
    	getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * If lbl_prefcolor plus s does not parse, parseColor throws and the lbl_bc02 suffix is used
	 * instead. SRC_ATOP keeps the icon's alpha and replaces its colors. The same drawable is
	 * tinted and returned.
	 */
	public Drawable tintDrawable(Drawable icon, String s) {
        try	{
        	icon.setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor).concat(s)), PorterDuff.Mode.SRC_ATOP);
        } catch(Exception e) {
        	icon.setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor).concat(getString(R.string.lbl_bc02))), PorterDuff.Mode.SRC_ATOP);
        }
        return icon;
     }
	
	/**
	 * Reads an app-private file line by line and puts "\n" before each line. Lines "a" and "b"
	 * therefore give "\na\nb", with a leading newline. If the file cannot be opened or read, any
	 * exception is caught and whatever was collected so far is returned, which is "" when opening
	 * fails.
	 */
	protected String readFileContent(String sFileName) {
		String content = "";
		
		try {
			InputStream inputStream = openFileInput(sFileName);				
				
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString;
					
				while ((receiveString = bufferedReader.readLine()) != null ) {
					content = content + "\n" + receiveString;
				}
				
				inputStream.close();
			}
		} catch (Exception e) {
    	}			
		
		return content;
	}
	
	public boolean isCardCode(String s) {
		// Only length and first character are checked here. Non-digit characters still pass,
		// unlike isCouponCode.
		if (!s.equals("") && s.length() == 20 && s.substring(0,1).equals("1")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Requires exactly 20 characters, all digits, starting with "2". No check digits are verified,
	 * so any such string passes.
	 */
	public boolean isCouponCode(String s) {
		if (!s.equals("") && s.length() == 20 && s.substring(0,1).equals("2") && s.matches("[0-9]+")) {
			return true;
		} else {
			return false;
		}
	}
	
	// 20-digit code: prefix "1", two check digits, 14 payload digits, two hash digits and a Luhn digit
	public boolean isValidCardCode(String s) {
		// Unlike isCardCode, this requires all 20 characters to be digits, because the checks
		// below parse each one.
		if (s.length() == 20 && s.substring(0,1).equals("1") && s.matches("[0-9]+")) {
			String prefix = "";
			String body = "";
			String sumCheck = "";
			String md5Check = "";
			String luhnDigit = "";
				
			// Positions in the 20-character string: 0 is the prefix, 1–2 sumCheck, 3–16 body,
			// 17–18 md5Check, 19 luhnDigit. The end index of substring is exclusive, so (3,17)
			// takes 14 digits.
			prefix = s.substring(0,1);
			body = s.substring(3,17);
			sumCheck = s.substring(1,3);
			md5Check = s.substring(17,19);
			luhnDigit = s.substring(19);
			
			// Checks run in dependency order and stop at the first failure. The hash digits md5Check
			// come from "1"+payload, the check digits sumCheck from "1"+payload+md5Check, and the
			// Luhn digit luhnDigit covers the whole string in its own order (prefix, sumCheck, body,
			// md5Check, luhnDigit rebuild s). So a code must be built as md5Check first, then
			// sumCheck, then luhnDigit.
			if (prefix.equals("1") && this.checkHashSuffix(prefix.concat(body), md5Check) && this.checkSumSuffix(prefix.concat(body).concat(md5Check), sumCheck) && this.isLuhnValid(prefix.concat(sumCheck).concat(body).concat(md5Check).concat(luhnDigit))) {
				return true;
			} 
		}
			
		return false;
	}
	
	/**
	 * Resets to false first, so when there is no active network (getActiveNetworkInfo returns
	 * null) the field stays false. A network that is still connecting already counts as online.
	 * Callers should call this before reading online.
	 */
	protected void updateNetworkState() {
    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        online = false;
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {          
        	online = true;
        }
    }
	
	/**
	 * When no view has focus, getCurrentFocus returns null. The exception that follows is caught,
	 * so the call then does nothing.
	 */
	public void hideKeyboard() {
		try {		
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds an explicit ACTION_VIEW intent from code. MOVIMENTO and COUPON copy PARAM01–06,
	 * MOVLIST and STATSLIST copy PARAM01–05, HELPLIST copies only PARAM02 and PARAM03, and
	 * SETTINGS, PROFILE and CREDITS copy no params. Every intent gets TITOLO. The other arguments
	 * do not affect the intent.
	 */
	@Override
    public void openSection(int position, String code, String sectionCode, String sectionTitle, String iconUrl, String title, String param01, String param02, String param03, String param04, String param05, String param06, String currentCode) {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	Bundle b = new Bundle();
    	
    	// A code equal to currentCode opens nothing. A code matching no branch sets no class name, so
    	// the intent goes out as a bare ACTION_VIEW carrying only TITOLO.
    	if (!code.equals(currentCode)) {
    		if (code.equals("MOVIMENTO")) {
    			// The target class name is the application package plus a fixed suffix, so each
    			// target activity must sit directly in the app's root package.
    			intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName().concat(".MovimentoMainActivity"));
    			
    			b.putString("PARAM01", param01);
        		b.putString("PARAM02", param02);
        		b.putString("PARAM03", param03);
        		b.putString("PARAM04", param04);
        		b.putString("PARAM05", param05);
        		b.putString("PARAM06", param06);
    		} else if (code.equals("COUPON")) {
    			intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName().concat(".CouponMainActivity"));
    			
    			b.putString("PARAM01", param01);
        		b.putString("PARAM02", param02);
        		b.putString("PARAM03", param03);
        		b.putString("PARAM04", param04);
        		b.putString("PARAM05", param05);
        		b.putString("PARAM06", param06);
    		} else if (code.equals("MOVLIST")) {
    			intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName().concat(".StoricoActivity"));
    			
    			b.putString("PARAM01", param01);
        		b.putString("PARAM02", param02);
        		b.putString("PARAM03", param03);
        		b.putString("PARAM04", param04);
        		b.putString("PARAM05", param05);
    		} else if (code.equals("STATSLIST")) {
    			intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName().concat(".StatsListActivity"));
    			
    			b.putString("PARAM01", param01);
        		b.putString("PARAM02", param02);
        		b.putString("PARAM03", param03);
        		b.putString("PARAM04", param04);
        		b.putString("PARAM05", param05);
    		} else if (code.equals("SETTINGS")) {
    			intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName().concat(".PreferenceActivity"));
    		} else if (code.equals("PROFILE")) {
    			intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName().concat(".ProfileActivity"));
    		} else if (code.equals("CREDITS")) {
    			intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName().concat(".InfoActivity"));
    		} else if (code.equals("HELPLIST")) {
    			intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName().concat(".HelpListActivity"));
    			
    			b.putString("PARAM02", param02);
        		b.putString("PARAM03", param03);
    		}
    		
        	// This activity finishes before the next one starts, so Back will not return here.
        	// overridePendingTransition(0, 0) suppresses the switch animation. Any exception from
        	// startActivity, such as ActivityNotFoundException, is caught after finish() has
        	// already been requested.
        	try {
        		b.putString("TITOLO", title);
        		intent.putExtras(b);  		
        		finish();
        		overridePendingTransition(0, 0);
        		startActivity(intent);
        	} catch (Exception e) {
        	}
    	}
    }
	
	/**
	 * Empty default body, so a subclass that does not override it ignores these results.
	 */
	public void handleDocument(Boolean result, Document doc, String operation, String errorMessage) {
    }
    
    /**
     * Empty default, like handleDocument, but this variant also receives the ProgressDialog.
     */
    public void handleDocumentWithDialog(Boolean result, Document doc, String operation, String errorMessage, ProgressDialog mProgressDialog) {
    }
    
    /**
     * Shows the offline message with a single OK button. OK starts c with the same message in the
     * ERRDESCR extra and then finishes this activity. Only the button listener navigates, so
     * cancelling the dialog in another way leaves the user on this screen.
     */
    protected void showOfflineDialog(final Class<?> c) {
    	String offlineMsg = getString(R.string.msg_alert_offline_ko);
    	
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	
        alertDialog.setMessage(offlineMsg);  
        alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {           
      	   @Override
      	   public void onClick(DialogInterface dialog, int which) {
      	      // Cancelling before startActivity closes the dialog while its window still exists.
      	      dialog.cancel();
      	      
      	      Bundle b = new Bundle();
  			  Intent intent = new Intent(getApplicationContext(), c);
  			  b.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
  			  intent.putExtras(b);  	    					
  				
  			  startActivity(intent);
  			  finish();
      	   }
      	});  
        
        alertDialog.show();
    }
    
    // Highlights the button at the given index and gives the others the normal colors
    public void applyButtonTheme(Integer index, GradientDrawable drawableButton, Button btn1, Button btn2, Button btn3, Button btn4, Button btn5) {
		try {
			// An index outside 0–4 matches no branch and changes nothing. A null index throws
			// during unboxing, and the catch below absorbs it.
			if (index == 0) {
				((GradientDrawable) btn1.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	btn1.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	((GradientDrawable) btn2.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn2.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn3.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn3.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn4.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn4.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn5.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn5.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
			} else if (index == 1) {
	        	((GradientDrawable) btn2.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	btn2.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	((GradientDrawable) btn1.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn1.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn3.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn3.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn4.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn4.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn5.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn5.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
			} else if (index == 2) {
	        	((GradientDrawable) btn3.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	btn3.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	((GradientDrawable) btn1.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn1.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn2.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn2.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn4.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn4.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn5.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn5.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
			} else if (index == 3) {
	        	((GradientDrawable) btn4.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	btn4.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	((GradientDrawable) btn1.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn1.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn2.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn2.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn3.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn3.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn5.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn5.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
			} else if (index == 4) {
	        	((GradientDrawable) btn5.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	btn5.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	((GradientDrawable) btn1.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn1.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn2.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn2.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn3.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn3.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
	        	((GradientDrawable) btn4.getBackground()).setColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_c02",getResources().getString(R.string.lbl_c02)))));
	        	btn4.setTextColor(Color.parseColor((getResources().getString(R.string.lbl_prefcolor)).concat(prefs.getString("pref_bc02",getResources().getString(R.string.lbl_bc02)))));
			}
		} catch (Exception e) {
		}
	}
    
    /**
     * Stores the last path segment of url under pref, and the full url under pref + "_url". For
     * example, "a/b/logo.png" stores "logo.png". A url with no '/' gives lastIndexOf -1, so the
     * whole string is used. Also assigns the shared prefs field.
     */
    public void saveFileUrlPref(String url, String pref, String default_file) {
    	prefs = PreferenceManager.getDefaultSharedPreferences(this);	 	
        Boolean exist = false;
		SharedPreferences.Editor editor;
		String [] fileNames = fileList();
		
		editor = prefs.edit();
		
		// Checks whether an app-private file already has that name. Once a match is found, the
		// remaining names are skipped without comparing.
		for (String s : fileNames) {
            if(!exist) {
            	exist = s.equals(url.substring(url.lastIndexOf('/') + 1));
            }
		}
		
		// Only the not-found branch has a fallback: if either put throws, pref gets default_file
		// and pref + "_url_default" is written instead of pref + "_url".
		if (!exist) {
			try {
				editor.putString(pref, url.substring(url.lastIndexOf('/') + 1));
		    	editor.putString(pref + "_url", url);
			} catch(Exception e) {
				editor.putString(pref, default_file);
			    editor.putString(pref + "_url_default", default_file);
			}
		} else {
			editor.putString(pref, url.substring(url.lastIndexOf('/') + 1));
	    	editor.putString(pref + "_url", url);
		}
		
		// commit() writes synchronously, so the values are on disk when this method returns.
		editor.commit();
    }
    
    /**
     * Replaces the file with one toLine() per item, each followed by "\n". An IOException part way
     * through keeps the lines already written, and the stream is still closed afterwards.
     */
    protected void writeLines(String sFileName, ArrayList<MenuItem2> menuItems) {
    	
    	try {
    		// deleteFile reports a missing file by returning false, so a first write proceeds
    		// normally.
    		deleteFile(sFileName);
    	} catch(Exception e) { }
    	
		try {
		    FileOutputStream fos = openFileOutput(sFileName, MODE_PRIVATE);

		    try {
		        for (int i = 0; i < menuItems.size(); i++) {
		    		fos.write((menuItems.get(i).toLine() + "\n").getBytes());
		        }
		    } catch (IOException ioe) {
		    }
		    
		    try {
		    	fos.close();
		    } catch (IOException ioe) {
		    }
		}
		catch (Exception e) { }
	}
    
    /**
     * Same replace-and-write pattern as writeLines, but no separator is added, so each record's
     * boundaries come only from Category.toRecord. Errors are printed instead of being silently
     * dropped.
     */
    protected void writeRecords(String sFileName, ArrayList<Category> lines) {
    	deleteFile(sFileName);
    	
    	try {   		
    		FileOutputStream fos = openFileOutput(sFileName, MODE_PRIVATE);

		    try {
		        for (int i = 0; i < lines.size(); i++) {
		    		fos.write(lines.get(i).toRecord().getBytes());
		        }
		    } catch (IOException ioe) {
		        ioe.printStackTrace();
		    }
		    
		    try {
		    	fos.close();
		    } catch (IOException ioe) {
		        ioe.printStackTrace();
		    }
		} catch (FileNotFoundException fnfe) {
		    fnfe.printStackTrace();
		}
	}
    
    public void handleBackPress() {
		// A press within 2000 ms of the previous toast exits. For example, a toast at 10000 ms
		// means a press at 11500 exits (12000 > 11500). A press at 12500 shows the toast again and
		// restarts the window.
		if(lastBackPressTime + 2000 > System.currentTimeMillis()) {
			super.onBackPressed();
			
		} else {
			Toast toast = Toast.makeText(getBaseContext(), this.getResources().getString(R.string.msg_alert_exit), Toast.LENGTH_SHORT);
			
	        // Expects the default toast view: a LinearLayout whose first child is the message
	        // TextView, which is enlarged on tablets.
	        if (isTablet()) {
	        	LinearLayout toastLayout = (LinearLayout) toast.getView();
	    	    TextView toastTV = (TextView) toastLayout.getChildAt(0);
	    	    toastTV.setTextSize(26);
	        }
	        
			toast.show();
			// Stamped only when the toast is shown, so the two-second window always starts from
			// the warning.
			lastBackPressTime = System.currentTimeMillis();
		}
	}
    
    /**
     * Computes the screen diagonal in inches from pixels divided by the physical dpi on each axis,
     * and calls 6.5 inches or more a tablet. Example: 1200×1920 px at 213 dpi gives about 5.63 and
     * 9.01 inches, a diagonal near 10.6, so true. 1080×1920 at 440 dpi gives about 5.0, so false.
     */
    public boolean isTablet() {
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // widthPixels is an int and xdpi a float, so the division is done in floating point and
	    // fractions of an inch are kept.
	    double x = Math.pow(dm.widthPixels/dm.xdpi,2);
	    double y = Math.pow(dm.heightPixels/dm.ydpi,2);
	    double screenInches = Math.sqrt(x+y);
	    
	    if (screenInches >= 6.5) {
	        return true;
	    } else {
	        return false;
	    }
	}
    
    // As the settings screen shows it: a tablet with a front camera scans with it, else the rear one.
    public boolean isFrontCameraAvailable() {
    	// Both conditions must hold, so a phone with a front camera still returns false.
    	return isTablet() && getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FRONT);
    }
    
    public boolean isLandscape() {
    	// Portrait and undefined orientations both return false.
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		return true;
    	}
    	
    	return false;
	}
    
    /**
     * Each color argument is a suffix appended to lbl_prefcolor. A string that does not parse
     * makes parseColor throw IllegalArgumentException, which selects the fallback for that color
     * only.
     */
    public void setButtonColors(Button btn, String backgroundColor, String textColor) {
    	try {
    		// backgroundColor is applied to the background and textColor to the text. Each color
    		// falls back on its own, to lbl_c01 and lbl_fc01 respectively.
    		btn.setBackgroundColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(backgroundColor)));
    	}catch (Exception e) {
    		btn.setBackgroundColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(getString(R.string.lbl_c01))));
    	}
    	
    	try {
        	btn.setTextColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(textColor)));
    	}catch (Exception e) {
    		btn.setTextColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(getString(R.string.lbl_fc01))));
    	}
	}
    
    public void setButtonAllColors(Button btn, String backgroundColor, String textColor) {
    	try {
    		// Same as setButtonColors but with lbl_c02 and lbl_bc02 fallbacks, and textColor also
    		// sets the link color.
    		btn.setBackgroundColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(backgroundColor)));
    	}catch (Exception e) {
    		btn.setBackgroundColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(getString(R.string.lbl_c02))));
    	}
    	
    	try {
        	btn.setTextColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(textColor)));
    	}catch (Exception e) {
    		btn.setTextColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(getString(R.string.lbl_bc02))));
    	}
    	
    	// The link color falls back on its own, so a bad textColor triggers the lbl_bc02 fallback
    	// for both text and link colors.
    	try {
        	btn.setLinkTextColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(textColor)));
    	}catch (Exception e) {
    		btn.setLinkTextColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(getString(R.string.lbl_bc02))));
    	}
	}
    
    /**
     * Falls back to lbl_c02 when lbl_prefcolor plus bc does not parse.
     */
    public void setLayoutColor(LinearLayout ly, String bc) {
    	try {
    		ly.setBackgroundColor(Color.parseColor((this.getString(R.string.lbl_prefcolor)).concat(bc)));
        } catch(Exception e) {
        	ly.setBackgroundColor(Color.parseColor((this.getString(R.string.lbl_prefcolor)).concat(this.getString(R.string.lbl_c02))));
        }	
    }
    
    /**
     * Falls back to lbl_fc02, the same fallback setLinkColor uses.
     */
    public void setTextViewColor(TextView tv, String c) {
    	try {
    		tv.setTextColor(Color.parseColor((this.getString(R.string.lbl_prefcolor)).concat(c)));
        } catch(Exception e) {
        	tv.setTextColor(Color.parseColor((this.getString(R.string.lbl_prefcolor)).concat(this.getString(R.string.lbl_fc02))));
        }	
    }
    
    /**
     * Changes only the link color; the plain text color is left as it is.
     */
    public void setLinkColor(TextView tv, String c) {
    	try {
    		tv.setLinkTextColor(Color.parseColor((this.getString(R.string.lbl_prefcolor)).concat(c)));
        } catch(Exception e) {
        	tv.setLinkTextColor(Color.parseColor((this.getString(R.string.lbl_prefcolor)).concat(this.getString(R.string.lbl_fc02))));
        }	
    }
    
    /**
     * All three colors share one try block. If bc parses but fc does not, the two backgrounds
     * already set from bc are overwritten with lbl_c01, and the text gets lbl_fc01. One bad value
     * therefore resets all three colors.
     */
    public void setLayoutAndTextColors(LinearLayout ly, TextView tv, String bc, String fc) {
    	try {
    		ly.setBackgroundColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(bc)));
    		tv.setBackgroundColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(bc)));
        	tv.setTextColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(fc)));
    	}catch (Exception e) {
    		ly.setBackgroundColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(getString(R.string.lbl_c01))));
    		tv.setBackgroundColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(getString(R.string.lbl_c01))));
        	tv.setTextColor(Color.parseColor((getString(R.string.lbl_prefcolor)).concat(getString(R.string.lbl_fc01))));
    	}
    }
}
