/*
 * Shows a list of categories read from a file in the app's private storage. When the user taps
 * one, it passes the incoming operation extras plus the chosen category on to RiepilogoActivity.
 * onCreate first needs a network connection and stored credentials; without them an alert sends
 * the user to LoginActivity. Otherwise it colours the header, text rows and back button from
 * shared preferences, using resource defaults, and fills the text from the intent extras. The
 * extras stay in a field that both the list click handler and the back button read; the back
 * button picks its target screen from the TIPOS extra.
 */
package it.nbf.myretail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.BaseActivity;
import it.nbf.evoapplibrary.Category;
import it.nbf.evoapplibrary.NoScrollListView;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * Every screen change from here calls finish(), so this activity is not left on the back stack
 * behind the screen it opens.
 */
public class CategoriaActivity extends BaseActivity {

	private TextView titleText, headerLabel, descrText, errorsText, operationText, creditText;
	private LinearLayout contentLayout,headerLayout;
	private TextView row1Text,row2Text,row3Text, headerText;
	/**
	 * Filled once in onCreate from the parsed category file and given to the adapter as its data.
	 */
	private List<Category> categories = new LinkedList<Category>();
	private NoScrollListView categoryList;
	private CategoryListAdapter adapter;
	private Category selectedCategory;
	/**
	 * Starts as an empty bundle and is replaced in onCreate by the launching intent's extras; both
	 * click handlers read it later.
	 */
	private Bundle extras = new Bundle();
	private Button backButton;
	private Bitmap backIcon;
	private SharedPreferences preferences;
	/**
	 * Raw, trimmed text of the "categ_data" file, kept after parsing.
	 */
	private String categoryData;
	
	@Override
	public void onBackPressed() {
		// Delegates to BaseActivity instead of the default back handling.
		handleBackPress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categorialist_layout);
		
		updateNetworkState();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Needs online plus a non-empty stored login and password. The password is read from
		// "pref_password", with "pref_pwd" used only when that key is absent.
		if ((!online)||(preferences.getString("pref_login","").equals(""))||(preferences.getString("pref_password",preferences.getString("pref_pwd","")).equals(""))) {
			// Setup is skipped entirely on this branch, so no view fields are bound; the OK button
			// sends the offline message to LoginActivity as ERRDESCR and closes this screen.
			AlertDialog offKo = new AlertDialog.Builder(this).create();
			offKo.setMessage(getString(R.string.msg_alert_offline_ko));
			offKo.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel(); 
	            	Bundle bundle = new Bundle();
	        		Intent intent = new Intent(CategoriaActivity.this, LoginActivity.class);
	            	bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
	            	intent.putExtras(bundle);
	                startActivity(intent);
	                finish();
	            }
	        });
	        offKo.show();
		} else {
        	
			// Later steps such as the RIGATESTO checks call extras without a null guard, so the
			// launching intent must carry extras.
			extras = getIntent().getExtras();
        	titleText = (TextView)findViewById(R.id.categorialist_txtTitle);
        	headerLayout = (LinearLayout)findViewById(R.id.categorialist_Header);
        	backButton = (Button)findViewById(R.id.categorialist_btnIndietro);
        	contentLayout = (LinearLayout)findViewById(R.id.categorialist_Layout);
        	row1Text = (TextView)findViewById(R.id.categorialist_txtRigaTesto01);
        	row2Text = (TextView)findViewById(R.id.categorialist_txtRigaTesto02);
        	row3Text = (TextView)findViewById(R.id.categorialist_txtRigaTesto03);
        	headerText = (TextView)findViewById(R.id.categorialist_txtHeader);
        	descrText = (TextView)findViewById(R.id.categorialist_txtDescr);
        	errorsText = (TextView)findViewById(R.id.categorialist_txtErrors);
        	operationText = (TextView)findViewById(R.id.categorialist_txtOperazione);
        	creditText = (TextView)findViewById(R.id.categorialist_txtCreditoConsumato);
        	headerLabel =(TextView)findViewById(R.id.categorialist_txtHeader);

        	// A stored pref_etichetta01 label overrides the default title; if reading it fails,
        	// the title falls back to the title_categorie resource.
        	try{titleText.setText(preferences.getString("pref_etichetta01", getString(R.string.title_categorie)));
        	}catch(Exception ex){titleText.setText(this.getResources().getString(R.string.title_categorie));}

        	// The header block and title use the pref_c01 / pref_fc01 pair, and the content area
        	// uses pref_c02; each preference falls back to its matching resource colour when
        	// absent.
        	setLayoutAndTextColors(headerLayout, titleText, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
        	setLayoutColor(contentLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        	
        	setTextViewColor(row1Text, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        	setTextViewColor(row2Text, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        	setTextViewColor(row3Text, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        	
        	// The colour string is the lbl_prefcolor resource followed by the stored pref_bc02
        	// value; if Color.parseColor rejects the result, the exception is swallowed and the
        	// header keeps its layout background.
        	try{headerText.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor)+preferences.getString("pref_bc02",getResources().getString(R.string.lbl_bc02))));}catch(Exception ex){}
			// The header's text colour comes from pref_c02, the same preference used for the
			// content background, while its own background comes from pref_bc02.
			setTextViewColor(headerText, preferences.getString("pref_c02",getResources().getString(R.string.lbl_c02)));
        	setTextViewColor(descrText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        	setTextViewColor(errorsText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        	setTextViewColor(operationText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        	setTextViewColor(creditText, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
        	
        	setButtonColors(backButton, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));

        	// A non-empty pref_tb07 makes the back button show that text and skip the icon
        	// entirely.
        	if(!preferences.getString("pref_tb07","").equals("")) {
        		backButton.setText(preferences.getString("pref_tb07","")); 
        	} else {
        		try {
        			// The icon file name comes from pref_backicon, defaulting to "ic_back", and is
        			// opened from app-private storage; try-with-resources closes the stream before
        			// the bitmap is used.
        			try (FileInputStream in = openFileInput(preferences.getString("pref_backicon","ic_back"))) {
        				backIcon = BitmapFactory.decodeStream(in);
        			}
            		// The custom bitmap is scaled to the width and height of the bundled ic_back
            		// drawable so the button size stays the same whatever the file's resolution.
            		BitmapDrawable backIconDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(backIcon, BitmapFactory.decodeResource(getResources(),R.drawable.ic_back).getWidth(), BitmapFactory.decodeResource(getResources(),R.drawable.ic_back).getHeight(), true));
	    			backIconDrawable = (BitmapDrawable) tintDrawable(backIconDrawable,preferences.getString("pref_cb07",getString(R.string.lbl_cb07)));
            		backButton.setCompoundDrawablesWithIntrinsicBounds(backIconDrawable, null, null, null);
        		}catch(Exception ex) { 
        			// Any failure above lands here and falls back to the bundled ic_back bitmap,
        			// tinted with the same pref_cb07 colour. Such failures include a missing file,
        			// or a null bitmap from decodeStream that makes createScaledBitmap throw.
        			backIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
        			final BitmapDrawable backIconDrawable = new BitmapDrawable(getResources(), backIcon);
            		backButton.setCompoundDrawablesWithIntrinsicBounds(backIconDrawable, null, null, null); 
        			BitmapDrawable backIconDrawable2 = new BitmapDrawable(getResources(), backIcon); 
        			backIconDrawable2 = (BitmapDrawable) tintDrawable(backIconDrawable2,preferences.getString("pref_cb07",getString(R.string.lbl_cb07)));
            		backButton.setCompoundDrawablesWithIntrinsicBounds(backIconDrawable2, null, null, null);
        		}
        	}
        	// The header row is shown only when pref_etichetta02 gives it a label; otherwise it is
        	// removed from the layout with GONE.
        	if(!preferences.getString("pref_etichetta02","").equals("")) { headerText.setText(preferences.getString("pref_etichetta02","")); }
        	else { headerText.setVisibility(View.GONE); }

        	try {
        		// An amount takes priority over points. A non-empty VALIMPORTO is shown as a money
        		// value, and VALPUNTI is used only when no amount is present.
        		if(extras.containsKey("VALIMPORTO") && !extras.getString("VALIMPORTO").equals("")) {
        			// A decimal comma is accepted: "12,5" becomes 12.5 and is shown as "12.50"
        			// with the currency label. Text that does not parse drops into the catch,
        			// which clears the description.
        			Double valImporto = Double.parseDouble(extras.getString("VALIMPORTO").replace(",", "."));
        			descrText.setText(this.getResources().getString(R.string.lbl_importodig)+": "+preferences.getString("pref_servimportovaluta", this.getResources().getString(R.string.lbl_euro))+" "+new DecimalFormat("0.00").format(valImporto));
        		} else if(extras.containsKey("VALPUNTI")) {
        			descrText.setText(this.getResources().getString(R.string.lbl_punti)+": "+extras.getString("VALPUNTI"));
        		}
        	}catch(Exception ex){descrText.setText("");}
        	
        	// Each text row is visible only when its extra key is present; row 3 is always hidden,
        	// though RIGATESTO03 is still passed on to the next screen.
        	if(extras.containsKey("RIGATESTO01")) {row1Text.setVisibility(View.VISIBLE);row1Text.setText(extras.getString("RIGATESTO01"));}
        	else {row1Text.setVisibility(View.GONE);}
        	if(extras.containsKey("RIGATESTO02")) {row2Text.setVisibility(View.VISIBLE);row2Text.setText(extras.getString("RIGATESTO02"));}
        	else {row2Text.setVisibility(View.GONE);}
        	row3Text.setVisibility(View.GONE);
        	
        	// The consumed-credit line is shown only when MOVCOND is "S" and MOVCONDIMPORTO is
        	// non-empty; the amount is shown exactly as received, with no formatting.
        	if (extras.getString("MOVCOND").equals("S") && !extras.getString("MOVCONDIMPORTO").equals("")) {
				creditText.setText(getResources().getString(R.string.lbl_creditoconsumato) + ": "+preferences.getString("pref_servimportovaluta", this.getResources().getString(R.string.lbl_euro))+" "+extras.getString("MOVCONDIMPORTO"));
			} else { creditText.setVisibility(TextView.GONE); }
        	
			try {
	        	// TIPOOPE "01" or "02" uses the operation label and "03" uses the prize label; any
	        	// other code leaves the text unchanged, and a missing TIPOOPE throws and empties
	        	// it.
	        	if(extras.getString("TIPOOPE").equals("01") || extras.getString("TIPOOPE").equals("02")) { this.operationText.setText(getResources().getString(R.string.lbl_operazione) + ": " + extras.getString("DESCROPE")); }
	        	else if(extras.getString("TIPOOPE").equals("03")) { this.operationText.setText(getResources().getString(R.string.lbl_premio) + ": " + extras.getString("DESCROPE")); }
			}catch(Exception ex){this.operationText.setText("");}
			
			try {
				// records are separated by ";_;", fields within a record by ";-;"
				categoryData = readFileContent("categ_data").trim();
				// For example, "A1;-;Food;-;P1;_;B2;-; ;-;P2" yields two records of three fields
				// each.
				final String[] categAll = categoryData.split(";_;");
				if(categAll.length>0) {
					for(int index=0; index<categAll.length;index++){
						final String[] categSing = categAll[index].split(";-;");
						if(categSing.length>0) {
							// The first three fields go to the Category constructor in order. A
							// record with fewer fields throws here and the outer catch skips the
							// rest, so no adapter or click listener is set. An empty file also
							// gives one empty record and ends up this way.
							categories.add(new Category(categSing[0],categSing[1],categSing[2])); 
						}
					}
					// The list view, adapter and click handler are wired only when at least one
					// category was parsed.
					if(categories.size() > 0) {
		        		categoryList = (NoScrollListView)findViewById(R.id.lst_categorie);
		        		
		        		// The adapter renders each Category with the categorialistrow_layout row
		        		// layout.
		        		adapter = new CategoryListAdapter(this, R.layout.categorialistrow_layout, categories);
		        		categoryList.setAdapter(adapter);
		        		
		    			AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		    				@Override
		    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    					selectedCategory = (Category) parent.getItemAtPosition(position);
		    					String catDescr ="";
		    					// The label joins pref_etichetta03 and the category code, adding
		    					// the description only when it is not blank. For example, "Cat",
		    					// "A1" and "Food" give "Cat: A1 - Food", while a blank description
		    					// gives "Cat: A1".
		    					catDescr = preferences.getString("pref_etichetta03", "") + ": " + selectedCategory.getCode();
		    					if (!selectedCategory.getDescription().trim().equals("")) catDescr = catDescr+ " - " + selectedCategory.getDescription();

		    					Bundle bundle = new Bundle();
		    	        		Intent intent = new Intent(CategoriaActivity.this, RiepilogoActivity.class);
		    	            	// Most keys are copied with containsKey guards that put "" for
		    	            	// absent values, but TITOLO, the PARAM, RIGATESTO and MOVCOND
		    	            	// keys, SALDOP/SALDOR and TIPOMAIN are copied as is and may be
		    	            	// null.
		    	            	bundle.putString("TITOLO", extras.getString("TITOLO"));
			    				bundle.putString("TIPOOPE", extras.containsKey("TIPOOPE")?extras.getString("TIPOOPE"):"");
			    				bundle.putString("IDCAUSALE", extras.containsKey("IDCAUSALE")?extras.getString("IDCAUSALE"):"");
			    				bundle.putString("IDCARD", extras.containsKey("IDCARD")?extras.getString("IDCARD"):"");
			    				bundle.putString("VALPUNTI", extras.containsKey("VALPUNTI")?extras.getString("VALPUNTI"):"");
			    				bundle.putString("VALIMPORTO", extras.containsKey("VALIMPORTO")?extras.getString("VALIMPORTO"):"");
								bundle.putString("MINVAL", extras.containsKey("MINVAL")?extras.getString("MINVAL"):"");
								bundle.putString("MAXVAL", extras.containsKey("MAXVAL")?extras.getString("MAXVAL"):"");
		    	            	bundle.putString("RICHIESTAPIN", extras.containsKey("RICHIESTAPIN")?extras.getString("RICHIESTAPIN"):"");
			    				bundle.putString("DESCROPE", extras.containsKey("DESCROPE")?extras.getString("DESCROPE"):"");
		    	            	bundle.putString("CLIENTEDESCR", extras.containsKey("CLIENTEDESCR")?extras.getString("CLIENTEDESCR"):"");
		    	            	// CATDESCR and CATPROD carry the chosen category. TELEFONO and
		    	            	// DESCPREMIO are sent empty, and PREVACTIVITY "C" marks this
		    	            	// screen as the one that opened the summary.
		    	            	bundle.putString("CATDESCR", catDescr);
		    	            	bundle.putString("CATPROD", selectedCategory.getProductCode());
		    	            	bundle.putString("TELEFONO", "");
		    	            	bundle.putString("PREVACTIVITY", "C");
		    	            	bundle.putString("DESCPREMIO", "");
		    	            	bundle.putString("BPUNTI", extras.containsKey("BPUNTI")?extras.getString("BPUNTI"):"");
		    	            	bundle.putString("TIPOS", extras.containsKey("TIPOS")?extras.getString("TIPOS"):"");
		    	            	bundle.putString("BCLILIST", extras.containsKey("BCLILIST")?extras.getString("BCLILIST"):"");
		    	            	bundle.putString("PARAM01", extras.getString("PARAM01"));
		    	            	bundle.putString("PARAM02", extras.getString("PARAM02"));
		    	            	bundle.putString("PARAM03", extras.getString("PARAM03"));
		    	            	bundle.putString("PARAM04", extras.getString("PARAM04"));
		    	            	bundle.putString("RIGATESTO01", extras.getString("RIGATESTO01"));
		    	            	bundle.putString("RIGATESTO02", extras.getString("RIGATESTO02"));
		    	            	bundle.putString("RIGATESTO03", extras.getString("RIGATESTO03"));
		    	            	bundle.putString("MOVCOND", extras.getString("MOVCOND"));
		    	            	bundle.putString("SALDOP", extras.getString("SALDOP"));
		    	            	bundle.putString("SALDOR", extras.getString("SALDOR"));
		    	            	bundle.putString("MOVCONDIMPORTO", extras.getString("MOVCONDIMPORTO"));
		    	            	bundle.putString("MOVCONDMINVAL", extras.getString("MOVCONDMINVAL"));
		    	            	bundle.putString("MOVCONDMAXVAL", extras.getString("MOVCONDMAXVAL"));
		    	            	bundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
		    	            	intent.putExtras(bundle);
			    				startActivity(intent);
			    				finish();
			    			}
			    		};

			    		categoryList.setOnItemClickListener(itemListener);
		        	}
				}
			}catch (Exception ex) {}
			
        	// Registered whether or not the category list loaded, so the user can always leave the
        	// screen.
        	backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
		   			// The keyboard is hidden before the screen changes.
		   			hideKeyboard();
		   			try
		   			{
		   				Bundle bundle = new Bundle();
		   				Intent intent = null;
		   				// TIPOS "T" leads to MovimentoCondizActivity, "P" to PuntiActivity and "I"
		   				// to ImportoActivity; each of these gets the full bundle built below.
		   				if(extras.getString("TIPOS").equals("T")) intent = new Intent(CategoriaActivity.this, MovimentoCondizActivity.class);
		   				else if(extras.getString("TIPOS").equals("P")) intent = new Intent(CategoriaActivity.this, PuntiActivity.class);
		   				else if(extras.getString("TIPOS").equals("I")) intent = new Intent(CategoriaActivity.this, ImportoActivity.class);
		   				else if(extras.getString("TIPOS").equals("T")) intent = new Intent(CategoriaActivity.this, PremioActivity.class);
		   				else { 
		   					// Any other TIPOS value goes to MovimentoMainActivity with only the
		   					// title, the four PARAM values and TIPOMAIN, then returns before the
		   					// full bundle is built.
		   					intent = new Intent(CategoriaActivity.this, MovimentoMainActivity.class);
							bundle.putString("TITOLO", extras.getString("TITOLO"));
							bundle.putString("PARAM01", extras.getString("PARAM01"));
			            	bundle.putString("PARAM02", extras.getString("PARAM02"));
			            	bundle.putString("PARAM03", extras.getString("PARAM03"));
			            	bundle.putString("PARAM04", extras.getString("PARAM04"));
							bundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
							intent.putExtras(bundle);
					    	startActivity(intent);     
					    	finish();
					    	return;
		   				}
		   				
		            	// CATEGORIA "S" is set only on the bundle for the TIPOS-specific screens.
		            	bundle.putString("CATEGORIA", "S");
		   				bundle.putString("TITOLO", extras.getString("TITOLO"));
		   				bundle.putString("TIPOOPE", extras.getString("TIPOOPE"));
		   				bundle.putString("IDCAUSALE", extras.getString("IDCAUSALE"));
		   				bundle.putString("IDCARD", extras.getString("IDCARD"));
		   				bundle.putString("SALDOR", extras.getString("SALDOR"));
		   				bundle.putString("SALDOP", extras.getString("SALDOP"));
		   				bundle.putString("DESCROPE", extras.getString("DESCROPE"));
		   				bundle.putString("MINVAL", extras.getString("MINVAL"));
		   				bundle.putString("MAXVAL", extras.getString("MAXVAL"));
		   				bundle.putString("RICHIESTAPIN", extras.getString("RICHIESTAPIN"));
		        		// These three keys are read from the intent directly; extras was taken
		        		// from the same intent, so the values are the same.
		        		bundle.putString("CLIENTEDESCR", getIntent().getStringExtra("CLIENTEDESCR"));
		        		bundle.putString("TIPOS", getIntent().getStringExtra("TIPOS"));
		        		bundle.putString("BCLILIST", getIntent().getStringExtra("BCLILIST"));
		        		bundle.putString("PARAM01", extras.getString("PARAM01"));
		            	bundle.putString("PARAM02", extras.getString("PARAM02"));
		            	bundle.putString("PARAM03", extras.getString("PARAM03"));
		            	bundle.putString("PARAM04", extras.getString("PARAM04"));
		            	bundle.putString("RIGATESTO01", extras.getString("RIGATESTO01"));
		            	bundle.putString("RIGATESTO02", extras.getString("RIGATESTO02"));
		            	bundle.putString("RIGATESTO03", extras.getString("RIGATESTO03"));
		            	bundle.putString("MOVCOND", extras.getString("MOVCOND"));
		            	bundle.putString("MOVCONDIMPORTO", extras.getString("MOVCONDIMPORTO"));
		            	bundle.putString("MOVCONDMINVAL", extras.getString("MOVCONDMINVAL"));
		            	bundle.putString("MOVCONDMAXVAL", extras.getString("MOVCONDMAXVAL"));
		            	bundle.putString("VALIMPORTO", extras.getString("VALIMPORTO"));
		            	bundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
		            	intent.putExtras(bundle);
			    		startActivity(intent);     
			    		finish();
		   			}
		   			catch (Exception ex)
		   			{
		   				// A missing TIPOS makes equals() throw on null and lands here, as does any
		   				// other exception above. Either way the user goes to MovimentoMainActivity
		   				// with the same reduced bundle as the default branch.
		   				Bundle bundle = new Bundle();
		   				Intent intent = new Intent(CategoriaActivity.this, MovimentoMainActivity.class);
		   				bundle.putString("TITOLO", extras.getString("TITOLO"));
		   				bundle.putString("PARAM01", extras.getString("PARAM01"));
		            	bundle.putString("PARAM02", extras.getString("PARAM02"));
		            	bundle.putString("PARAM03", extras.getString("PARAM03"));
		            	bundle.putString("PARAM04", extras.getString("PARAM04"));
		            	bundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
		            	intent.putExtras(bundle);
						startActivity(intent);
						finish();
		   			}
				}
        	});
		}
	}
	
	/**
	 * Runs after onCreate and on every return to this screen.
	 */
	@Override
	public void onResume()
	{
	    super.onResume();
	    
		updateNetworkState();
		// Re-checked on every resume, but only online; stored credentials are checked only in
		// onCreate.
		if (!online)
		{
			// Same alert and LoginActivity redirect as in onCreate, including the ERRDESCR
			// message.
			AlertDialog offKo = new AlertDialog.Builder(this).create();
			offKo.setMessage(getString(R.string.msg_alert_offline_ko));
			offKo.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	dialog.cancel();
	            	Bundle bundle = new Bundle();
	        		Intent intent = new Intent(CategoriaActivity.this, LoginActivity.class);
	            	bundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
	            	intent.putExtras(bundle);
	                startActivity(intent);
	                finish();
	            }
	        });
	        offKo.show();
		}
	}
}
