/*
 * Static helpers for activities: copying string extras between bundles, showing a one-button
 * alert, and validating entered codes. isValidCode picks card or coupon rules for each verifier
 * token and applies optional length bounds. A card number must pass a double-MD5 digit check, then
 * a digit-complement sum, then Luhn.
 */
package it.nbf.evoapplibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils{
    
    /**
     * Copies each key's string from s into d and returns d. A key absent from s is stored as null,
     * and an exception on one key does not stop the rest.
     */
    public static Bundle copyStrings( Bundle d, Bundle s, String[] keys ){
    	for( String key : keys ){
    		try{ d.putString(key, s.getString(key) ); }catch(Exception ex){}
    	}
        return d;
    }

    public static void showMessage(Context context, String message){
        showMessageWithTitleAndButton(context, message, "", "");
    }

    public static void showMessageWithTitle(Context context, String message, String title){
        showMessageWithTitleAndButton(context, message, title, "");
    }

    /**
     * An empty title leaves the dialog untitled, and an empty buttonTitle falls back to
     * R.string.btn_ok. The button is centred only after show(), because it does not exist before
     * then.
     */
    public static void showMessageWithTitleAndButton(Context context, String message, String title, String buttonTitle){
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setMessage(message);
        if( !"".equals(title) ) dialog.setTitle(title);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonTitle.equals("") ? context.getString(R.string.btn_ok) : buttonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.cancel();
            }
        });
        dialog.show();
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.CENTER ;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(layout);
    }

    private static boolean isCouponNumber( String n ){
    	return !n.equals("") && n.length()==20 && n.substring(0,1).equals("2") && n.matches("[0-9]+");
    }

    /**
     * Adds 9 minus each digit, so '12' gives 8 + 7 = 15, and compares the last two digits of the
     * sum with checksum. A sum below 10 makes substring throw, and isValidCode's catch turns that
     * into false.
     */
    private static boolean isChecksumMatching(String s, String checksum ){
 		Integer sum = 0;
 		for( char c : s.toLowerCase().toCharArray() ) sum += (9 - Integer.parseInt( String.valueOf(c) ));
 		//the last two digits of the sum must match the checksum
 		return sum.toString().substring( sum.toString().length() - 2 ).equals(checksum);
 	}

    /**
     * The three lists are '*'-separated and matched by index: verifiers 'CARD_NBF1*NONE' with
     * minlength '*5' and maxlength '*10' accept '12345' through the second entry. An empty code is
     * rejected, and an empty string for any list accepts any non-empty code. A min or max list
     * shorter than verifiers throws into the outer catch, which returns false.
     */
    public static boolean isValidCode( String code, String verifiers, String minlength, String maxlength ){
        code = code.trim();

    	if( code.equals("") ) return false;
        if( verifiers.equals("") || minlength.equals("") || maxlength.equals("") ) return true;

    	try{
			String[] v = verifiers.split("\\*", -1);
			String[] min = minlength.split("\\*", -1);
			String[] max = maxlength.split("\\*", -1);
			boolean ret = false;
			//the code is valid as soon as one verifier accepts it
			for (int i=0; i<v.length; i++) {
				switch( v[i] ){
					case "CARD_NBF1": ret = isCardNumber(code); break;
					case "COUPON_NBF1": ret = isCouponNumber(code); break;
					case "NONE": ret = true; break;
					default: ret = false;
				}
				// An unparsable minimum rejects this entry, while an unparsable maximum below is
				// ignored.
				if( ret && !min[i].equals("") ){
					try{
						if( code.length() < Integer.parseInt(min[i]) ) ret = false;
					}catch(Exception ex){ ret = false; }
				}
				if( ret && !max[i].equals("") ){
					try{
						if( code.length() > Integer.parseInt(max[i]) ) ret = false;
					}catch(Exception ex){}
				}
				if( ret ) break;
			}
	    	return ret;
		}catch(Exception ex){}
		return false;
    }

    /**
     * Expects prefix 1, sum-check digits at 1-2, a 14-digit body at 3-16, MD5 check digits at
     * 17-18 and a Luhn digit at 19. Each check runs only if the previous one passed.
     */
    private static boolean isCardNumber( String n ){
    	if( n.length()==20 && n.substring(0,1).equals("1") && n.matches("[0-9]+") ){
    		//split the number into prefix, sum check, body, MD5 check and Luhn digit
    		String prefix = n.substring( 0, 1);
    		String body = n.substring( 3, 17);
    		String sumCheck = n.substring( 1, 3);
    		String md5Check = n.substring( 17, 19);
    		String luhnDigit = n.substring( 19 );
    		//check the prefix
    		if( prefix.equals("1") ){
    			//check the MD5 digits
    			if( isMd5CheckMatching(prefix+body, md5Check) ){
    				//check the digit sum
    				if( isChecksumMatching(prefix+body+md5Check, sumCheck) ){
    					//check the whole number with Luhn
    					if( isLuhnValid(prefix+sumCheck+body+md5Check+luhnDigit) ) return true; else return false;
    				}else return false;
    			}else return false;
    		}else return false;
    	}else return false;
    }

    /**
     * Sums the 32 hex digits of MD5 applied twice, counting each digit as 0 to 15, so 'ab0' would
     * add 21. The last two digits of that sum are compared with checksum.
     */
    private static boolean isMd5CheckMatching(String s, String checksum ){
 		String m = md5Hex(md5Hex(s));
 		//sum of the hex digits of the double MD5
 		Integer sum = 0;
 		for( char c : m.toLowerCase().toCharArray() ){
 			if( c=='a' ){
 				sum += 10;
 			}else if( c=='b' ){
 				sum += 11;
 			}else if( c=='c' ){
 				sum += 12;
 			}else if( c=='d' ){
 				sum += 13;
 			}else if( c=='e' ){
 				sum += 14;
 			}else if( c=='f' ){
 				sum += 15;
 			}else sum += Integer.parseInt( String.valueOf(c) );
 		}
 		return sum.toString().substring( sum.toString().length() - 2 ).equals(checksum);
 	}

    private static String md5Hex( String message ){
 		try{
 			MessageDigest md = MessageDigest.getInstance("MD5");
 			byte[] digest = md.digest(message.getBytes());
 			// BigInteger drops leading zeros, so the hex is padded back to 32 characters.
 			String m = new BigInteger(1,digest).toString(16);
 			while( m.length() < 32 ) m = "0" + m;
 			return m;
 		}catch( NoSuchAlgorithmException e ){
 			return null;
 		}
 	}

    /**
     * Doubles every second digit from the right and subtracts 9 from results above 9. For '18' the
     * 8 counts 8 and the 1 counts 2, totalling 10, so it passes.
     */
    private static boolean isLuhnValid(String s){
		int[] n = new int[s.length()];
		int j = 0;
		for( char c : s.toLowerCase().toCharArray() ) n[j++] = Integer.parseInt( String.valueOf(c) );
		int sum = 0;
		int size = n.length;
		for( int i=0; i < size; i++ ){
			int digit = n[size - i - 1];
			if( i%2 == 1 ) digit *= 2;
			if( digit > 9 ) digit -= 9;
			sum += digit;
		}
		return sum % 10 == 0;
	}

}
