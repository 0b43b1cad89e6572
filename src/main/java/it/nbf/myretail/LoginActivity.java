/*
 * Shows the login screen: it picks and applies the interface language, restores saved credentials,
 * styles icons and buttons, and wires the controls. The language code lives in shared preferences,
 * is seeded once from the device locale, and is applied in onCreate before the layout is inflated.
 * Choosing another language saves the new code and restarts the activity, so the same path runs
 * again. Login stores the credentials and hands over to MainActivity. Password recovery sends a
 * FORGOTPWD request through ServerRequestTask, and its outcome comes back to handleDocument as a
 * dialog. The static helpers draw the logo and e-mail icon onto a disc.
 */
package it.nbf.myretail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.AppInitializer;
import it.nbf.evoapplibrary.BaseActivity;
import it.nbf.evoapplibrary.ListItem;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServerRequestTask;
import it.nbf.evoapplibrary.ServerResponse;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

public class LoginActivity extends BaseActivity{
	
	/**
	 * Draws the bitmap onto a white disc on a transparent canvas of the same size. The disc is
	 * centred, and its radius is half the width: a 100x100 bitmap gives centre (50,50) and radius
	 * 50. Because only the width sets the radius, a 120x80 bitmap gets radius 60, and the disc is
	 * cut off at the top and bottom edges. When hasWhiteRim is false, the bitmap is masked to the
	 * disc. When it is true, the bitmap is drawn normally over the disc, so white shows only
	 * through the bitmap's transparent pixels inside the circle.
	 */
	public static Bitmap toCircle(Bitmap bitmap, Boolean hasWhiteRim) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	    final int color = Color.WHITE;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    paint.setAntiAlias(true);
	    // Clears the new canvas to fully transparent, so everything outside the disc stays
	    // see-through.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,bitmap.getWidth() / 2, paint);
	    // SRC_IN keeps a source pixel only where the destination (the disc) is opaque, which cuts
	    // the bitmap to the circle and leaves the corners transparent.
	    if (!hasWhiteRim){
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    }
	    // The same rectangle is used as source and destination, so the bitmap is copied 1:1
	    // without scaling.
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    return output;
	}
	
	/**
	 * Produces the same disc cut-out as toCircle, but the mask is always applied, whatever the
	 * flag says. The disc colour is opaque dark grey. SRC_IN keeps the source colour scaled by the
	 * destination alpha, so the grey never shows in the result: only its full opacity inside the
	 * circle matters.
	 */
	public static Bitmap toCircleTinted(Bitmap bitmap, Boolean hasWhiteRim) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,bitmap.getWidth() / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    return output;
	}
	
	private Button recoverPasswordButton, helpButton, loginButton, langButton;
    private TextView errorText, appLabel;
    private EditText loginField, passwordField;
    /**
     * Holds the parsed reply of the most recent FORGOTPWD request. It is replaced on every
     * successful callback.
     */
    private ServerResponse response;
    private ImageView emailImage, arrowImage, logoImage;
    private LinearLayout emailLayout;
    private SharedPreferences preferences;
    private AppInitializer appSession;
	/**
	 * onCreate replaces this with the launching intent's extras, which may be null when the intent
	 * carried none.
	 */
	private Bundle extras = new Bundle();
    /**
     * Filled in onCreate with one code/name pair per entry of LanguageData, in array order, and
     * used to build the language picker.
     */
    private List<ListItem> languages = new LinkedList<ListItem>();
	
	

	
	/**
	 * Receives the result of a server request started from this screen. Only FORGOTPWD replies are
	 * acted on when success is true; any other request type does nothing. Every outcome is shown
	 * as a single-button dialog that simply cancels itself.
	 */
	@Override
	public void handleDocument(Boolean success, Document theDocument, String theRequestType, String theMessaggio){
    	AlertDialog alertDialog;
    	try{
			// The message from the request is shown on failure. Any exception while parsing or
			// building dialogs falls through to a generic error message.
			if (success){
		        if (theRequestType.equals("FORGOTPWD")){
		    		response = new ServerResponse(theDocument, LoginActivity.this);
		    		// The reply is checked in priority order: error message first, then info
		    		// message, and only if both are empty the title and message. An empty string
		    		// means "not present" at each step.
		    		if (!response.getErrorMessage().equals("")){
		    			alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
						alertDialog.setMessage(response.getErrorMessage());						
				        alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						alertDialog.show();
					}else{
						if (!response.getInfoMessage().equals("")){
			    			alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
							alertDialog.setMessage(response.getInfoMessage());
					        alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							alertDialog.show();
						}else{
			    			// Reached when the reply has neither an error nor an info text. This
			    			// is the normal confirmation, shown with its own title.
			    			alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
							alertDialog.setTitle(response.getTitle());
							alertDialog.setMessage(response.getMessage());
					        alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
					        alertDialog.show();
						}
					}
		        }
			}else{
				// Shows the message delivered with the failed request as it is, with no title.
				alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
				alertDialog.setMessage(theMessaggio);
		        alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		        alertDialog.show();
				
			}
    	}catch (Exception e) {
			// Any exception while handling the reply, for example a malformed document, ends here
			// with the generic operation-error text.
			alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
	    	alertDialog.setMessage(getString(R.string.lbl_erroreope));
	        alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
	        alertDialog.show();
		}
	}

    /**
     * Back presses are handed to handleBackPress instead of the default finish.
     */
    @Override
    public void onBackPressed() {        
        handleBackPress();
    }
	
	/**
	 * Order matters here: the locale must be set before setContentView, so that the inflated
	 * layout and every later getString resolve in the chosen language.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        SharedPreferences.Editor editor;
        Locale locale;
        Configuration config;

        // A stored "pref_lang" always wins. The device locale is consulted only when the key is
        // missing or empty, which is normally the first start.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        if (preferences.getString("pref_lang", "").equals("")){
            String defaultLang = "IT";
            // Tries each supported code in turn, and the last match wins. The default language is
            // compared first, then the first two letters of the system locale. Example: codes {IT,
            // EN, FR} on a device in "fr_FR": at i=2 "FR" matches and becomes the default. With no
            // match, "IT" is kept.
            for (int i=0; i<LanguageData.Languages.languageCodes.length; i++){
                if (Locale.getDefault().getLanguage().toString().toUpperCase().equals(LanguageData.Languages.languageCodes[i])){
                    defaultLang = Locale.getDefault().getLanguage().toString().toUpperCase();
                }else{
                    // Locale.toString gives forms like "en_US", which are upper-cased and cut to
                    // the two-letter prefix "EN" so they match the stored codes.
                    if (Resources.getSystem().getConfiguration().locale.toString().toUpperCase().substring(0, 2).equals(LanguageData.Languages.languageCodes[i])){
                        defaultLang = Resources.getSystem().getConfiguration().locale.toString().toUpperCase().substring(0, 2);
                    }
                }
            }
            // The chosen code is persisted at once, so later launches skip detection and the next
            // line can read it back.
            editor.putString("pref_lang", defaultLang);
            editor.commit();
        }
        locale = new Locale(preferences.getString("pref_lang", ""));
        Locale.setDefault(locale);
        config = new Configuration();
        config.locale = locale;
        // Applies the locale to this context's resources only, using the current display metrics.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        
		setContentView(R.layout.login_layout);
		// May set extras to null. The error-text block below relies on its try/catch for that
		// case.
		extras = getIntent().getExtras();
        
        helpButton = (Button) findViewById(R.id.login_btnHelp);
        langButton = (Button) findViewById(R.id.login_btnLang);
        loginButton = (Button) findViewById(R.id.login_btnLogin);
        recoverPasswordButton = (Button) findViewById(R.id.login_btnRecuperaPassword);
        errorText = (TextView) findViewById(R.id.login_txtErrors);
        loginField = (EditText) findViewById(R.id.login_txtLogin);
        passwordField = (EditText) findViewById(R.id.login_txtPwd);
        emailLayout = (LinearLayout) findViewById(R.id.login_invioEmailLayout);
        arrowImage = (ImageView) findViewById(R.id.login_imgListItem01);
        logoImage = (ImageView) findViewById(R.id.login_imgLogo);
        emailImage = (ImageView) findViewById(R.id.login_imgInvioEmail);
        
        passwordField.setTypeface(Typeface.DEFAULT);

        //Inizio sezione Etichetta app
        appLabel = (TextView) findViewById(R.id.login_txtLblEvolutionApp);
        appLabel.setText(appLabel.getText() + " " + getResources().getString(R.string.lbl_app_name).toUpperCase() + ":");
        //Fine sezione Etichetta app
        
        //Inizio sezione DataSession
        if ("S".equals("N")){
            appSession = new AppInitializer(LoginActivity.this,
                    "",
                    "YOUR_APP_IDENTIFIER",
                    "3.3",
                    "YOUR_SENDER_ID");
        }else{
            appSession = new AppInitializer(LoginActivity.this,
                    "",
                    "YOUR_APP_IDENTIFIER",
                    "3.3",
                    "YOUR_SENDER_ID");

        }
        //Fine sezione DataSession

        try{
            // The logo is expected to be a BitmapDrawable. If the cast or decoding fails, the
            // exception is swallowed and the layout's own image stays in place.
            BitmapDrawable logo = (BitmapDrawable) getResources().getDrawable(R.drawable.logo_login);
            Bitmap bm = logo.getBitmap();
            // The resource flag PathRoundedLoginLogo decides between a masked circle and a white
            // disc under the full logo.
            BitmapDrawable roundLogo = new BitmapDrawable(getResources(), toCircle(bm, getResources().getBoolean(R.bool.PathRoundedLoginLogo)));
            logoImage.setImageDrawable(roundLogo);
	        }catch (Exception e){}

        //Inizio sezione Aggiunta logo_invioemail
        try{
            // The e-mail icon is always masked to a disc. It is set as the view's background, not
            // its image.
            BitmapDrawable icon = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_invioemail);
            Bitmap bm = icon.getBitmap();
            BitmapDrawable roundIcon = new BitmapDrawable(getResources(), toCircleTinted(bm, false));
            emailImage.setBackgroundDrawable(roundIcon);
        }catch (Exception e){}
        //Fine sezione Aggiunta logo_invioemail

        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // Opens a plain-text send intent addressed to the configured support address,
                    // with a preset subject. The chooser lets the user pick a mail app. If no app
                    // can handle it, the exception is swallowed and nothing happens.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.lbl_loginemail)});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.lbl_loginemailsubject));
                    startActivity(Intent.createChooser(emailIntent, ""));
                }catch (Exception e){}
            }
        });

        //Inizio rilevamento modalità kiosk (launcher di sistema)
        try{
            // Kiosk detection runs only while "pref_iskiosk" is unset. After the first success the
            // stored S or N answer is reused.
            if (preferences.getString("pref_iskiosk", "").equals("")){
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // Resolves which app currently answers the HOME intent. If nothing resolves, res
                // is null, the exception is swallowed, and detection is retried on the next start.
                android.content.pm.ResolveInfo res = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                String currentHomePackage = res.activityInfo.packageName;

                editor = preferences.edit();
                // "S" is stored only when the home app is the specific launcher package named
                // here; every other launcher yields "N".
                editor.putString("pref_iskiosk", currentHomePackage.equals("it.nbf.kiosklauncher") ? "S" : "N");
                editor.commit();
            }
        }catch (Exception e){}

        // In kiosk mode the saved password is blanked before the fields are filled, so every
        // session has to type it again.
        if (preferences.getString("pref_iskiosk", "").equals("S")){
            editor = preferences.edit();
            editor.putString("pref_password", "");
            editor.commit();
        }
        //Fine rilevamento modalità kiosk

        loginField.setText(preferences.getString("pref_login", ""));
        // The caller can pass CLEARPW = "TRUE" to show an empty password field. A missing extra is
        // treated as "".
        String forcePassword = getIntent().getStringExtra("CLEARPW");
        if (forcePassword == null){
            forcePassword = "";
        }
        // The password falls back to the "pref_pwd" key only when "pref_password" does not exist
        // at all. If "pref_password" is stored as "", as kiosk mode does, the empty value is used
        // and "pref_pwd" is ignored.
        passwordField.setText(forcePassword.equals("TRUE") ? "" : preferences.getString("pref_password", preferences.getString("pref_pwd", "")));
        try {
            // Places the cursor after the prefilled text in both fields.
            loginField.setSelection(loginField.getText().toString().length());
            passwordField.setSelection(passwordField.getText().toString().length());
        }catch (Exception e){}
        try{
            // Tints the help icon with col_help. If that colour cannot be read, white is used
            // instead.
            getResources().getDrawable(R.drawable.ic_infologin).setColorFilter(getResources().getColor(R.color.col_help), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }catch (Exception e){
            getResources().getDrawable(R.drawable.ic_infologin).setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        // Attaches the icon to the left of the help button's text at its intrinsic size.
        helpButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_infologin), null, null, null);

        try{
            getResources().getDrawable(R.drawable.ic_lang).setColorFilter(getResources().getColor(R.color.col_lang), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }catch (Exception e){
            getResources().getDrawable(R.drawable.ic_lang).setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        langButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_lang), null, null, null);

        //Inizio sezione Lingua
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.customdialog_layout){
            // Styles every row of the language picker the same way: centred 18sp black text on
            // white, inside the row layout.
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(R.id.customDialog_txtDescr);
                textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                textView.setTextSize(18.0f);
                textView.setBackgroundColor(Color.WHITE);
                textView.setTextColor(Color.BLACK);
                return view;
            }
        };


        // The language button is configured only when the names and codes arrays line up
        // one-to-one. Otherwise it keeps whatever the layout sets.
        if (LanguageData.Languages.languageNames.length == LanguageData.Languages.languageCodes.length){
            // With a single supported language there is nothing to switch to, so the button is
            // hidden. INVISIBLE keeps its space in the layout.
            if (LanguageData.Languages.languageCodes.length == 1){
                langButton.setVisibility(View.INVISIBLE);
            }else{
                langButton.setVisibility(View.VISIBLE);

                for (int i=0; i<LanguageData.Languages.languageCodes.length; i++){
                    languages.add(new ListItem(LanguageData.Languages.languageCodes[i], LanguageData.Languages.languageNames[i]));
                }

                langButton.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {

                        // The list is rebuilt on every click, so it always reflects the language
                        // stored at that moment.
                        adapter.clear();

                        // The current language is left out. With codes {IT, EN, FR} and "IT"
                        // stored, only the names for EN and FR appear.
                        for(int i=0;i<languages.size();i++){
                            if (!languages.get(i).getCode().equals(preferences.getString("pref_lang", ""))){
                                adapter.add(languages.get(i).getDescription());
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The adapter holds display names, so the chosen name is mapped
                                // back to its code by matching it against languageNames.
                                String newLang = adapter.getItem(which);
                                for (int i=0; i<LanguageData.Languages.languageCodes.length; i++){
                                    if (newLang.equals(LanguageData.Languages.languageNames[i])){
                                        newLang = LanguageData.Languages.languageCodes[i];
                                    }
                                }
                                // Nothing happens if the selected code equals the stored one.
                                if (!newLang.equals(preferences.getString("pref_lang", ""))){
                                    SharedPreferences.Editor editor;

                                    editor = preferences.edit();
                                    // The code is stored upper-cased, matching the upper-cased
                                    // codes used by the detection loop above.
                                    editor.putString("pref_lang", newLang.toUpperCase());
                                    editor.commit();

                                    // The activity finishes and is started again with its original
                                    // intent. The new instance's onCreate then applies the saved
                                    // locale and keeps extras such as CLEARPW and ERRDESCR.
                                    LoginActivity.this.finish();
                                    Intent reboot = LoginActivity.this.getIntent();
                                    LoginActivity.this.startActivity(reboot);
                                }
                            }
                        });
                        // The cancel label is rendered in bold through HTML markup.
                        builder.setNegativeButton(Html.fromHtml("<b>"+getString(R.string.btn_annulla)+"</b>"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                });
            }
        }
        //Fine sezione Lingua

        try{
            // Tints the list arrow with col_arrow. Any failure leaves the arrow image as the
            // layout defines it.
            Drawable arrow = getResources().getDrawable(R.drawable.list_item_arrow);
            arrow.setColorFilter(getResources().getColor(R.color.col_arrow), android.graphics.PorterDuff.Mode.SRC_ATOP);
            // setBackground exists from API 16 (JELLY_BEAN). Older versions need the deprecated
            // setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                arrowImage.setBackground(arrow);
            }else{
                arrowImage.setBackgroundDrawable(arrow);
            }
        }catch (Exception e){}

        try{
	        // Both buttons share col_logincolor, and fall back to black if the colour cannot be
	        // read.
	        loginButton.setTextColor(getResources().getColor(R.color.col_logincolor));
	        recoverPasswordButton.setTextColor(getResources().getColor(R.color.col_logincolor));
        }catch (Exception e){
	        loginButton.setTextColor(Color.BLACK);
	        recoverPasswordButton.setTextColor(Color.BLACK);
	        }

        try{
            // An ERRDESCR extra that is present and non-empty, for example from a failed session
            // elsewhere, is shown under the fields. Otherwise the error line is hidden.
            if (extras.containsKey("ERRDESCR") && !extras.getString("ERRDESCR").equals("")){
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(extras.getString("ERRDESCR"));
            }else{
                errorText.setVisibility(View.INVISIBLE);
            }
        }catch (Exception e) {
            // Reached when extras is null, among other failures. The error line is hidden.
            errorText.setVisibility(View.INVISIBLE);
        }

        //Inizio sezione pulsante Help

        if ("S".equals("N")){
    		helpButton.setClickable(true);
    		helpButton.setEnabled(true);
    		helpButton.setVisibility(View.VISIBLE);
    		
    		helpButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
                    hideKeyboard();
    				Intent helpLoginIntent = new Intent(LoginActivity.this, HelpLoginActivity.class);
    				LoginActivity.this.finish();
    				startActivity(helpLoginIntent);
    			}
    		});
        }else{
    		helpButton.setClickable(false);
    		helpButton.setEnabled(false);
    		helpButton.setVisibility(View.INVISIBLE);
        }
        
        //Fine sezione pulsante Help
		
		recoverPasswordButton.setOnClickListener(new View.OnClickListener() {
            // Builds the recovery dialog by hand: a white centred title and a single input field
            // with 10px side margins inside a vertical layout.
            public void onClick(View v) {
                hideKeyboard();
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);

                TextView titleView = new TextView(LoginActivity.this);
                titleView.setText(getString(R.string.lbl_recpasswordtitle));
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextSize(15);
                titleView.setTextColor(Color.WHITE);
                titleView.setPadding(0, 10, 0, 10);
                dialogBuilder.setCustomTitle(titleView);
                final LinearLayout dialogLayout = new LinearLayout(LoginActivity.this);
                dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                dialogLayout.setOrientation(LinearLayout.VERTICAL);
                final EditText emailLoginText = new EditText(LoginActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(10, 0, 10, 0);
                emailLoginText.setLayoutParams(lp);

                if ("M".equals("S")){

                    emailLoginText.setHint(getString(R.string.lbl_inseriscicellrec));
                    emailLoginText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                }else{

                    emailLoginText.setHint(getString(R.string.lbl_inserisciemailrec));
                    emailLoginText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }

                emailLoginText.setTextSize(13);
                dialogLayout.addView(emailLoginText);
                dialogBuilder.setView(dialogLayout);
                // The builder's own button listeners are empty placeholders. Builder buttons
                // always dismiss the dialog after their handler runs, so the real listeners are
                // attached to the button views after show().
                dialogBuilder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialogBuilder.setNegativeButton(getString(R.string.btn_annulla), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // getButton returns the button views only once the dialog has been shown, so
                // show() must come before the listeners below are attached.
                final AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();

                Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Because this listener replaces the default one, the dialog stays open when the
                // field is empty. A click with blank input just hides the keyboard.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager imm;

                        try{
                            imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if(view != null){
                                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }catch (Exception e){}

                        if (!emailLoginText.getText().toString().trim().equals("") && emailLoginText.getText().toString().trim() != null)
                        {// Se il campolo  non vuoto faccio la richiesta al server
                            // The request carries the trimmed input as parameter "v01". The reply
                            // arrives in handleDocument with request type FORGOTPWD.
                            alertDialog.dismiss();
                            List<RequestParam> theData= new ArrayList<RequestParam>();
                            theData.add(new RequestParam("v01", emailLoginText.getText().toString().trim()));
                            task = new ServerRequestTask(LoginActivity.this, "FORGOTPWD", theData).execute(new String[0]);
                        }

                    }
                });

                Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Asks for the keyboard to stay hidden when focus returns to the activity
                        // window, then closes the dialog.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        alertDialog.dismiss();
                    }
                });
            }
        });
		
		// Both fields must be non-empty. Otherwise the completion message is shown in the error
		// line and no navigation happens.
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                hideKeyboard();
				if (loginField.getText().toString().equals("") || passwordField.getText().toString().equals("")) {
					errorText.setVisibility(View.VISIBLE);
					errorText.setText(getResources().getString(R.string.msg_alert_completare_login));
				} else {
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);

					SharedPreferences.Editor editor = preferences.edit();
                    try {
                        if (!loginField.getText().toString().equals(preferences.getString("pref_login", "")) || !passwordField.getText().toString().equals(preferences.getString("pref_password", preferences.getString("pref_pwd", "")))) {
                            editor.putString("", "");
                        }
                    }catch (Exception e){
                        editor.putString("", "");
                    }

                    // The entered login and password are saved, so the next start of this screen
                    // prefills them, unless kiosk mode or CLEARPW blanks the password.
                    editor.putString("pref_login", loginField.getText().toString());
					editor.putString("pref_password", passwordField.getText().toString());
                    // A value of -1 is stored under onServerExpirationTimeMs on every login.
                    editor.putLong("onServerExpirationTimeMs", -1);
					editor.commit();

                    // The login screen finishes before MainActivity starts, so Back from the main
                    // screen does not return here.
                    LoginActivity.this.finish();

                    LoginActivity.this.startActivity(intent);
				}
				
			}
		});
	}
	
	/**
	 * Any touch that no child view consumes, such as a tap on empty space, hides the keyboard.
	 * Returning true marks the event as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    hideKeyboard();
	    return true;
	  }
	

}
