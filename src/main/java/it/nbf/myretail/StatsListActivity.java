/*
 * Shows a list of statistics for a date range. The start and end buttons hold the dates as
 * dd/MM/yyyy text, and each request sends that text under the names v01 and v02 with the operation
 * name STATSLIST. A request starts at the end of onCreate, from the refresh button, after a date
 * picker is confirmed, and after a preset period is chosen from the option dialog. The XML
 * response arrives through handleDocument, which parses it with ResponseParser into StatsRow items
 * and binds them to the list. The shared rows list is emptied before each request. The
 * startPickerActive flag tells the one shared date listener which set of date fields to write.
 */
package it.nbf.myretail;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.Constants;
import it.nbf.evoapplibrary.StatsRow;
import it.nbf.evoapplibrary.NoScrollListView;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ResponseParser;
import it.nbf.evoapplibrary.ServerRequestTask;
import it.nbf.evoapplibrary.XmlReader;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The text of the two date buttons is the only source of the dates that are sent. The int date
 * fields near the bottom only seed the pickers and build the button text after a pick.
 */
public class StatsListActivity extends MenuActivity {
	
	 private LinearLayout layoutMain;
	 private LinearLayout headerLayout;
	 /**
	  * Built anew for each request and always holds two params, v01 from the start button text and
	  * v02 from the end button text.
	  */
	 private List<RequestParam> requestList;
	 private NoScrollListView listView;
	 private SlideMenu slideMenu;
	 private TextView titleView;
	 /**
	  * A scratch holder reused while requestList is filled; its value after filling is the v02
	  * param.
	  */
	 private RequestParam currentRequest;
	 /**
	  * Holds the most recently started request task; each new request replaces the reference.
	  */
	 private AsyncTask<?, ?, ?> statsTask;
	 private Button menuButton;
	 private Button refreshButton;
	 private Button optionButton;
	 private Button startDateButton;
	 private Button endDateButton;
	 private TextView periodLabel;
	 private Bitmap bitmap;
	 private BitmapDrawable logoDrawable;
	 private Boolean loadingFlag = false;
	 private SharedPreferences prefs;
	 /**
	  * Replaced in onCreate by the intent's extras, which may be null; every read of it sits in a
	  * try block that falls back to a default.
	  */
	 private Bundle extras = new Bundle();
	 private Integer firstCount=0;
	 private Integer secondCount=0;
	 private Integer thirdCount=0;
	 
	 private StatsRowAdapter adapter;
	 private ResponseParser parser;
	 /**
	  * Handed to ResponseParser together with the response document; every request path empties it
	  * first, the initial request relying on the clear done earlier in onCreate.
	  */
	 private List<StatsRow> rows = new LinkedList<StatsRow>();
	 /**
	  * Never reassigned in the code shown, so each successful load scrolls the list back to its
	  * first row.
	  */
	 private Integer listSelection=0;
	 
	 /**
	  * Receives a success flag, the response document, the operation name and a message. It
	  * handles failure, a foreign operation, a malformed document, a server error text and an
	  * informational text in that order. Only the last path rebuilds the list, and the first
	  * matching case ends the method. Any exception in these steps shows the generic error text
	  * instead.
	  */
	 @Override
	 public void handleDocument(Boolean fOK,Document doc,String Operation,String message)
   	{
 		// EVENTUALE MESSAGGIO ERRORE DA CONTESTO CHIAMANTE
	 	
 		try {
 		
 		// On failure the caller's message is shown as is and nothing else changes, so the list
 		// keeps whatever it showed before.
 		if (!fOK)
 		{
	     	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	     	alertDialog.setMessage(message);
	     	alertDialog.setButton(getString(R.string.btn_ok), 
			    new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
				      // organizzo l'uscita
				      dialog.cancel();
	    	     	             }
	             });
	     	alertDialog.show();
	     	return;
 		}
		
		// Responses for any other operation are ignored. A null Operation throws here, and the
		// catch below turns that into the generic error dialog.
		if (!Operation.equals("STATSLIST")) return;
			
          	NodeList stats = doc.getElementsByTagName("HostData");
          	new XmlReader();
	     	
			// With zero or several HostData elements the method returns silently: no dialog and no
			// change to the list.
			if (stats.getLength()!=1) return;
			
     	// The parser gets the activity and the shared rows list along with the document; its error
     	// and message getters are compared with the empty string, so a null from them would fall
     	// into the catch.
     	parser = new ResponseParser(doc,this,rows);
     	// An error text takes precedence over an informational text. Either one stops before the
     	// adapter is built, so the list is rebound only when both are empty.
     	if (!parser.getErrorMessage().equals(""))
     	{
	     	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	     	alertDialog.setMessage(parser.getErrorMessage());
	     	alertDialog.setButton(getString(R.string.btn_ok), 
			    new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
				      // organizzo l'uscita
				      dialog.cancel();
	    	     	             }
	             });
	     	alertDialog.show();
			return;
     	}
		if (!parser.getMessage().equals("")) {
	     	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	     	alertDialog.setMessage(parser.getMessage());
	     	alertDialog.setButton(getString(R.string.btn_ok), 
			    new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
				      // organizzo l'uscita
				      dialog.cancel();
	    	     	             }
	             });
	     	alertDialog.show();
			return;
		}		
		
			// A new adapter is created for each successful response instead of updating the
			// previous one.
			adapter = new StatsRowAdapter(this,R.layout.statslistrow_layout,parser.getItems());
	        listView.setAdapter(adapter);
		
		} catch (Exception e) {
			// Reached for any exception from the steps above; the return skips the scroll step
			// below.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getString(R.string.lbl_erroreope));
			alertDialog.setButton(getString(R.string.btn_ok), 
					    new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
						      // organizzo l'uscita
						      dialog.cancel();
			    	     	             }
			             });
					     	alertDialog.show();
				    
					     	return;
					     	
			}

			// Kept in its own try so that a failing scroll is ignored without a dialog;
			// listSelection is always 0 here.
			try {
		        listView.setSelection(listSelection);
		        
			} catch (Exception e) {
			}
 		
   }
	    
	    /**
	     * Called by dateSetListener after the start picker. It first rewrites the start button
	     * from startDay, startMonth and startYear, then sends both button texts. The month is
	     * stored zero-based, so day 5 and month 2 give 05/03 followed by the four-digit year. The
	     * appended space stays in the text and so in v01.
	     */
	    protected void refreshFromStartDate() {
	    	
			startDateButton.setText(
					new StringBuilder()
						.append(String.format("%02d", startDay))
						.append("/")
						.append(String.format("%02d", startMonth + 1))
						.append("/")
						.append(String.format("%04d", startYear))
						.append(" ")); 	
			
			// Both dates are read back from the button texts, so the end date is whatever the end
			// button currently shows.
			try {
				requestList= new ArrayList<RequestParam>(); 
		    	currentRequest = new RequestParam("v01",startDateButton.getText().toString());
		    	requestList.add(currentRequest);
		    	currentRequest = new RequestParam("v02",endDateButton.getText().toString());
		    	requestList.add(currentRequest);
				// The rows are emptied before the task starts, as in the other request paths.
				rows.clear();
			        statsTask = new ServerRequestTask(this, "STATSLIST", requestList).execute();
			    } catch (Exception e) {
					// Shown if building the params or starting the task throws; the buttons keep
					// the new date text.
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setMessage(getString(R.string.lbl_erroreope));
					alertDialog.setButton(getString(R.string.btn_ok), 
							    new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {
								      // organizzo l'uscita
								      dialog.cancel();
					    	     	             }
					             });
							     	alertDialog.show();
							    
							     	return;
							     	
					}

	    }

	    
	    protected void refreshFromEndDate() {
				// Mirror of refreshFromStartDate for the end button. endMonth is zero-based,
				// and the trailing space also ends up in v02.
				endDateButton.setText(
						new StringBuilder()
							.append(String.format("%02d", endDay))
							.append("/")
							.append(String.format("%02d", endMonth + 1))
							.append("/")
							.append(String.format("%04d", endYear))
							.append(" ")); 	
						
				// The start value sent here is whatever the start button shows, even if it was
				// never picked in this session.
				try {
					requestList= new ArrayList<RequestParam>(); 
			    	currentRequest = new RequestParam("v01",startDateButton.getText().toString());
			    	requestList.add(currentRequest);
			    	currentRequest = new RequestParam("v02",endDateButton.getText().toString());
			    	requestList.add(currentRequest);
					rows.clear();
				        statsTask = new ServerRequestTask(this, "STATSLIST", requestList).execute();
				    } catch (Exception e) {
						AlertDialog alertDialog = new AlertDialog.Builder(this).create();
						alertDialog.setMessage(getString(R.string.lbl_erroreope));
						alertDialog.setButton(getString(R.string.btn_ok), 
								    new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int which) {
									      // organizzo l'uscita
									      dialog.cancel();
						    	     	             }
						             });
								     	alertDialog.show();
								     	
							     	
						}

		    }

	    /**
	     * super.onBackPressed is not called here, so what happens on back is decided entirely by
	     * handleBackPress.
	     */
	    @Override
	    public void onBackPressed() {
	 	   
	 	   handleBackPress();
	    
	    }
	  
	    
	    /**
	     * The order matters: the network and credential check comes first, then view lookup, then
	     * title and period from the extras, colours and icons, the slide menu, the click
	     * listeners, and finally the first request. The listeners use the fields bound here, so an
	     * early return leaves all of them unset.
	     */
	    @Override 
		public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	        setContentView(R.layout.statslist_layout); 

	        // The online flag is read right after this call, so the check reflects the state at
	        // creation time.
	        updateNetworkState();

	        prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        
			// If pref_password is absent, the stored pref_pwd value is used as the password. Being
			// offline or having an empty login or password shows a dialog whose OK opens
			// LoginActivity with ERRDESCR set and finishes this screen. The return stops creation
			// before any view is bound.
			if (!online || prefs.getString("pref_login","").equals("") || prefs.getString("pref_password",prefs.getString("pref_pwd","")).equals(""))
			{
		     	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		     	alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
		     	alertDialog.setButton(getString(R.string.btn_ok), 
				    new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
					      // organizzo l'uscita
					      dialog.cancel();
					      // This local Bundle shadows the extras field and carries only the error
					      // description to LoginActivity.
					      Bundle extras = new Bundle();
				          Intent intent = new Intent(StatsListActivity.this,LoginActivity.class);
				          extras.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
				          intent.putExtras(extras);
				          startActivity(intent);
				          finish();
		    	     	             }
		             });
		     	alertDialog.show();
		     	return;
			}
	        
	        // May be null when the activity is started without extras; the reads below catch the
	        // resulting exception.
	        extras = getIntent().getExtras();
	        
	        menuButton = (Button) findViewById(R.id.statslist_menuButton);
	        refreshButton = (Button) findViewById(R.id.statslist_btnAggiorna);
	        startDateButton = (Button) findViewById(R.id.statslist_txtPeriodoDal);
	        endDateButton = (Button) findViewById(R.id.statslist_txtPeriodoAl);
	        optionButton = (Button) findViewById(R.id.statslist_btnOption);
	        periodLabel = (TextView) findViewById(R.id.statslist_txtPeriodo);
	        titleView = (TextView) findViewById(R.id.statslist_txtTitle);
	        headerLayout = (LinearLayout) findViewById(R.id.statslist_Header);
	        layoutMain = (LinearLayout) findViewById(R.id.statslist_Layout);
	        listView= (NoScrollListView) findViewById(R.id.lst_statslist); 
	        
	        // Clearing here covers the initial request at the end of onCreate, which does not
	        // clear rows itself.
	        rows.clear();

	        titleView.requestFocus();
	        
			if (prefs.getString("pref_login","").equals("") || prefs.getString("pref_password",prefs.getString("pref_pwd","")).equals(""))
			{
	         Bundle extras = new Bundle();
	         Intent intent = new Intent(StatsListActivity.this,LoginActivity.class);
	         extras.putString("ERRDESCR", getString(R.string.lbl_erroreope));
	         intent.putExtras(extras);
	         startActivity(intent);
	         finish();
	         return;
			}
			
	    	try
	    	{
	    		// An empty TITOLO and a missing extras bundle or key both lead to the default
	    		// statistics title; the missing cases go through the exception.
	    		titleView.setText((extras.getString("TITOLO").equals(""))?getResources().getString(R.string.title_statistiche):extras.getString("TITOLO"));
	    	}
	    	catch (Exception e)
	    	{
	    		titleView.setText(getResources().getString(R.string.title_statistiche));
	    	}
	    	
	    	try
	    	{
	    		// PARAM01 carries the period as start|end. The limit -1 keeps empty trailing
	    		// parts, so "a|" yields two elements with an empty end, while "a" yields one
	    		// element and the end button is blanked by the inner catch. An empty PARAM01
	    		// leaves both buttons with their layout text. A missing one blanks both through
	    		// the outer catch.
	    		if (!extras.getString("PARAM01").equals(""))
	    		{
	    			String[] arrDate = extras.getString("PARAM01").split("\\|", -1);
	    			try {
	    				startDateButton.setText(arrDate[0]);
	    			} catch (Exception e) {
	    				startDateButton.setText("");
	    			}
	    			try {
	    				endDateButton.setText(arrDate[1]);
	    			} catch (Exception e) {
	    				endDateButton.setText("");	    			
	    			}
	    		}	   	    		  
	    	}
	    	catch (Exception e)
	    	{
	    		startDateButton.setText("");
	    		endDateButton.setText("");	    		  
	    	}	    	
	        
	        // SETTO IL COLORE DEL TITOLO SE PRESENTE
	        setLayoutAndTextColors(headerLayout,titleView,
	                prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
	                prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
	          
	        // Every colour comes from the preferences and falls back to a string resource when the
	        // key is absent.
	        setLayoutColor(layoutMain,
	                prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));	          
	        	          
	        	        
	        setTextViewColor(periodLabel, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
	        setButtonAllColors(refreshButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)),prefs.getString("pref_cb09", getResources().getString(R.string.lbl_cb06)));
	        setButtonAllColors(optionButton, "EEEEEE",prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
	        
	        setButtonColors(menuButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));        
	        // Non-empty button text in pref_tb06 replaces the icon. Otherwise the icon is read
	        // from the app's private file named by pref_menuicon, scaled to the size of the
	        // built-in ic_menu and tinted. A missing file throws, and so does an undecodable one
	        // through the null bitmap passed to createScaledBitmap; both lead to the tinted
	        // built-in icon.
	        if (!prefs.getString("pref_tb06", "").equals(""))
	        {
	                menuButton.setText(prefs.getString("pref_tb06", ""));
	        }
	        else
	        {
	                try
	                {
	                  try (FileInputStream in = this.openFileInput(prefs.getString("pref_menuicon", "ic_menu"))) {
	                      bitmap = BitmapFactory.decodeStream(in);
	                  }
	                  menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap),null, null, null);
	                  BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
	                  menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable,prefs.getString("pref_cb06",getString(R.string.lbl_cb06))), null, null, null);	                  
	                }
	                catch (Exception e)
	                {
	                       // SE FALLISCE USO L'ICONA DI DEFAULT DEL MENU'
	                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
	                        menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap),null, null, null);
	                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
	                        menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable,prefs.getString("pref_cb06",getString(R.string.lbl_cb06))), null, null, null);
	                }
	                
	          }
	          
	          // When pref_tb08 is set the option button only gets colours; otherwise it gets the
	          // built-in calendar icon tinted with pref_bc02, and a failure there leaves it
	          // without an icon.
	          if (!prefs.getString("pref_tb08", "").equals(""))
	                  setButtonColors(optionButton, prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)),prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));	          
	          else
	          {
	                try
	                {
	                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_calendar);
	                        optionButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap),null, null, null);
	                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
	                        optionButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable,prefs.getString("pref_bc02",getString(R.string.lbl_bc02))), null, null, null);	                     
	                }
	                catch (Exception e){}	                
	          }
	          
	          // CREO L'ISTANZA DEL MENU'
	          try
	          {
	              // pref_tad03 is parsed as a decimal and scaled by 1000, so "0.25" gives 250. An
	              // empty or non-numeric value throws, and the second init uses
	              // Constants.Defaults.defaultValue times 1000 instead. Both colour arguments get
	              // the lbl_prefcolor prefix.
	              slideMenu = (SlideMenu)findViewById(R.id.statslist_slideMenu); 
	              // MENU
	              try
	              {
	                 slideMenu.init(this, R.menu.activity_menu, this,
	                          (int) (Double.parseDouble(prefs.getString("pref_tad03", ""))*1000),
	                          getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
	                          getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));	     	        	  
	              }
	              catch (Exception e)
	              {
	                              slideMenu.init(this, R.menu.activity_menu, this,
		                             Constants.Defaults.defaultValue.intValue() * 1000,
		                             getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
		                             getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));	     	        	  
	              }
	              try
	              {	            	  
	                  // The menu logo comes from the private file named by pref_menulogo. If
	                  // opening or reading it fails, the bundled logo_menu resource is used.
	                  try (FileInputStream in = this.openFileInput(prefs.getString("pref_menulogo", ""))) {
	                      Bitmap logoBitmap = BitmapFactory.decodeStream(in);
	                      logoDrawable = new BitmapDrawable(getResources(), logoBitmap);
	                  }
	              }
	              catch (Exception e)
	              {
	            	  logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
	              }
	              buildSlideMenu(slideMenu,getString(R.string.lbl_prefcolor) + prefs.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());
	              
	              // The colours are read from the preferences again on every click, so changed
	              // preferences take effect without recreating the screen.
	              menuButton.setOnClickListener(new View.OnClickListener() {
	           	   public void onClick(View v) {
	           	 	  hideKeyboard();
	           	 	  slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),
	           	 			      getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
	           	   }
	              });
	              
	          }
	          catch (Exception e)
	          {   
	              // IN CASO DI ERRORE NASCONDO IL PULSANTE MENU'
	              menuButton.setVisibility(Button.INVISIBLE); 
	          }	        
	          
	          try
	          {
	 			// The refresh icon is tinted with the same pref_cb06 colour as the menu icon; any
	 			// failure leaves the button without an icon.
	 			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_refresh);
	 			refreshButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap),null, null, null);
	 			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
	 			refreshButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable,prefs.getString("pref_cb06",getString(R.string.lbl_cb06))), null, null, null);	        		  
	          }
	          catch (Exception e){}
	         	          
	        	          
	          // Before opening the picker, the button text is split on slashes into day, month
	          // (converted to zero-based) and year, so the picker can open at the shown date. Day
	          // and month are assigned before the year. A text with the trailing space written by
	          // refreshFromStartDate fails on the year, but startYear already holds that picked
	          // value. Any parse failure keeps the previous values, which start at 0.
	          startDateButton.setOnClickListener(
	               	new View.OnClickListener() { 
	               		@Override
	               		public void onClick(View v) {     

	               			
	           	     		try
	           	     		{
	               			
		             		   // SETTO DATA CORRENTE DAL CONTROL
		               		   String[] arrData = startDateButton.getText().toString().split("\\/", -1);

		               		   startDay = Integer.parseInt(arrData[0]);
		               		   startMonth = Integer.parseInt(arrData[1])-1;
		               		   startYear = Integer.parseInt(arrData[2]);	            			   	     	
	           	     		}
	           	     		catch (Exception e){}
	           	     		
	               			// The flag has to be set before the dialog appears, because
	               			// dateSetListener reads it to decide which fields to write. showDialog
	               			// builds the dialog through onCreateDialog only the first time for an
	               			// id and reuses it afterwards, so the parsed values seed the picker
	               			// only on its first opening.
	               			startPickerActive= true;
	               			showDialog(0);

	               		}
	               		

	               	}); 
	        	          
	          endDateButton.setOnClickListener(
	               	new View.OnClickListener() { 
	               		@Override
	               		public void onClick(View v) {     

	               			
	           	     		try
	           	     		{
	               			
		             		   // SETTO DATA CORRENTE DAL CONTROL
		               		   String[] arrData = endDateButton.getText().toString().split("\\/", -1);

		               		   endDay = Integer.parseInt(arrData[0]);
		               		   endMonth = Integer.parseInt(arrData[1])-1;
		               		   endYear = Integer.parseInt(arrData[2]);	            			   	     	
	           	     		}
	           	     		catch (Exception e){}
	           	     		
	               			// Same as the start button, but with dialog id 1 and the end fields;
	               			// clearing the flag routes the picked date to refreshFromEndDate.
	               			startPickerActive= false;
	               			showDialog(1);

	               		}
	               		

	           });        	        	          
	        	          
	          
	          // Sends the dates exactly as they appear on the buttons, without reformatting them.
	          refreshButton.setOnClickListener(
	                   	new View.OnClickListener() { 
	                   		@Override
	                   		public void onClick(View v) {
	               	   		
	                   			// Each button is checked only for empty text; any other content,
	                   			// including a lone space, is sent as is.
	                   			if (startDateButton.getText().toString().equals("") || endDateButton.getText().toString().equals(""))
		               	     		{
		               	     			AlertDialog alertDialog = new AlertDialog.Builder(StatsListActivity.this).create();
		           		             	alertDialog.setMessage(getString(R.string.msg_alert_intervallo_non_valido));
		           		             	alertDialog.setButton(getString(R.string.btn_ok), 
		           				            new DialogInterface.OnClickListener() {
		           					           public void onClick(DialogInterface dialog, int which) {
		           						       // organizzo l'uscita
		           						       dialog.cancel();
		           			    	     	        }
		           		                    });
		           		             	alertDialog.show();
		           		             	return;
		               	     		}

	                   			hideKeyboard();
	               			   
	                   			rows.clear();
	                   			
	                   			// rows is cleared once more inside the try, just before the task
	                   			// starts.
	                   			try
	                   			{	                   							                   				
		               			   requestList= new ArrayList<RequestParam>(); 
		               		       currentRequest = new RequestParam("v01",startDateButton.getText().toString());
		               		       requestList.add(currentRequest);
		               		       currentRequest = new RequestParam("v02",endDateButton.getText().toString());
		               		       requestList.add(currentRequest);

		               		       // resetto la lista
		               		       rows.clear();
		               		       
		               			   // richiama la pagina con la lista delle statistiche
		               		       statsTask = new ServerRequestTask(StatsListActivity.this, "STATSLIST", requestList).execute();
		               		    } catch (Exception e) {
		           		  			AlertDialog alertDialog = new AlertDialog.Builder(StatsListActivity.this).create();
		           		  			alertDialog.setMessage(getString(R.string.lbl_erroreope));
		           		  			alertDialog.setButton(getString(R.string.btn_ok), 
		           				    new DialogInterface.OnClickListener() {
		           					   public void onClick(DialogInterface dialog, int which) {
		           					      // organizzo l'uscita
		           					      dialog.cancel();
		           	    	     	             }
		           		           });
		           				  	alertDialog.show();
		           				    return;
		           		    }	                   			
	               			   
	               		   }

	               	});
	          
	          
		        // VISUALIZZAZIONE MENU
		        final ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(this, R.layout.customdialog_layout)
		        {
			        // Styles each row of the preset dialog: centred 18-size text, with background
			        // and text colours from pref_c11 and pref_fc11 plus the lbl_prefcolor prefix.
			        // Color.parseColor throws on a malformed value, and the catch then keeps the
			        // layout's colour.
			        @Override
		            public View getView(int position, View convertView, ViewGroup parent) {
			               //getting row view
		                   View row = super.getView(position,convertView,parent);
			               TextView textView = (TextView) row.findViewById(R.id.customDialog_txtDescr);
			               
			               textView.setGravity(Gravity.CENTER);
			               textView.setTextSize(18);

			    	       try
					   		{			        		
			    	    	   textView.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_c11", getString(R.string.lbl_c11))));
			    	    	} 
			    	       catch (Exception e){}
			    	       try
					   		{			        		
			    	    	   textView.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + prefs.getString("pref_fc11", getString(R.string.lbl_fc11))));
					   		}
			    	       catch (Exception e){}	        	       

		                     return row;
		             }  	        	
		        };

		        // Six presets. The click handler identifies them by comparing label text, so the
		        // order here only affects how they are shown.
		        menuAdapter.add(getString(R.string.lbl_oggi));
		        menuAdapter.add(getString(R.string.lbl_ultimasettimana));
		        menuAdapter.add(getString(R.string.lbl_ultimomese));
		        menuAdapter.add(getString(R.string.lbl_ultimitremesi));
		        menuAdapter.add(getString(R.string.lbl_ultimoanno));
		        menuAdapter.add(getString(R.string.lbl_duratatotale));
		        

		        
		        // A new dialog is built on each click, and it reuses the single menuAdapter
		        // created above.
		        optionButton.setOnClickListener(new View.OnClickListener() {
		             public void onClick(View view) {

		            	 hideKeyboard();
		            	 
			               final AlertDialog.Builder builder = new AlertDialog.Builder(StatsListActivity.this);

			               builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int position) {
			                         
			                         // The chosen label, not its position, selects the branch
			                         // below.
			                         String presetLabel = menuAdapter.getItem(position);
			                         
			                         // The dd/MM/yyyy pattern matches the slash split used by the
			                         // date button handlers.
			                         SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			     	            	 Calendar myCal = Calendar.getInstance();
			     	            	 myCal.setTime(new Date());
			     	            	 // PERIODO FINE DATA CORRENTE
			     	            	 myCal.set(Calendar.DAY_OF_MONTH,myCal.get(Calendar.DAY_OF_MONTH));
			     	            	 myCal.set(Calendar.MONTH,myCal.get(Calendar.MONTH));
			     	            	 myCal.set(Calendar.YEAR,myCal.get(Calendar.YEAR));
			     	            	 // The end date is set to the current date before any branch
			     	            	 // runs, so every preset ends today.
			     	            	 Date endDate = myCal.getTime();		               			  	
			     	            	 endDateButton.setText(df.format(endDate));                 

			                         // Today: start and end are both the current date.
			                         if (presetLabel.equals(getString(R.string.lbl_oggi)))
			                         {
					            	    	 myCal = Calendar.getInstance();
					            	    	 myCal.setTime(new Date());
					      	            	 // PERIODO INIZIO DATA CORRENTE
					    	            	 myCal.set(Calendar.DAY_OF_MONTH,myCal.get(Calendar.DAY_OF_MONTH));
					    	            	 Date startDate = myCal.getTime();
					    	            	 startDateButton.setText(df.format(startDate));                 
			
			                         }
			                         else if (presetLabel.equals(getString(R.string.lbl_ultimasettimana)))
			                         {
					            	    	 myCal = Calendar.getInstance();
					            	    	 myCal.setTime(new Date());
					    	            	 // Calendar is lenient by default, so a negative day
					    	            	 // rolls back into the previous month. On the 3rd, 3 -
					    	            	 // 7 = -4 becomes the 27th of a 31-day previous month,
					    	            	 // exactly seven days earlier.
					    	            	 myCal.set(Calendar.DAY_OF_MONTH,myCal.get(Calendar.DAY_OF_MONTH)-7);
					    	            	 Date startDate = myCal.getTime();
					    	            	 startDateButton.setText(df.format(startDate));		                                              
			                      
			                         }			                         
			                         else if (presetLabel.equals(getString(R.string.lbl_ultimomese)))
			                         {
					            	    	 myCal = Calendar.getInstance();
					            	    	 myCal.setTime(new Date());
					    	            	 myCal.set(Calendar.DAY_OF_MONTH,myCal.get(Calendar.DAY_OF_MONTH));
					    	            	 // Month 0 minus one becomes December of the previous
					    	            	 // year. If the current day does not exist in the
					    	            	 // target month, it rolls forward: on the 31st, with a
					    	            	 // 30-day previous month, the result is the 1st of the
					    	            	 // current month.
					    	            	 myCal.set(Calendar.MONTH,myCal.get(Calendar.MONTH)-1);
					    	            	 myCal.set(Calendar.YEAR,myCal.get(Calendar.YEAR));
					    	            	 Date startDate = myCal.getTime();
					    	            	 startDateButton.setText(df.format(startDate));		                                                   
				                      
			                         }
			                         else if (presetLabel.equals(getString(R.string.lbl_ultimitremesi)))
			                         {
					            	    	 myCal = Calendar.getInstance();
					            	    	 myCal.setTime(new Date());
					    	            	 myCal.set(Calendar.DAY_OF_MONTH,myCal.get(Calendar.DAY_OF_MONTH));
					    	            	 // The same leniency applies three months back: a
					    	            	 // month below 0 wraps into the previous year, and an
					    	            	 // overflowing day rolls into the next month.
					    	            	 myCal.set(Calendar.MONTH,myCal.get(Calendar.MONTH)-3);
					    	            	 myCal.set(Calendar.YEAR,myCal.get(Calendar.YEAR));
					    	            	 Date startDate = myCal.getTime();
					    	            	 startDateButton.setText(df.format(startDate));		                                                   
				                      
			                         }		                                  
			                         else if (presetLabel.equals(getString(R.string.lbl_ultimoanno)))
			                         {
					            	    	 myCal = Calendar.getInstance();
					            	    	 myCal.setTime(new Date());
					    	            	 myCal.set(Calendar.DAY_OF_MONTH,myCal.get(Calendar.DAY_OF_MONTH));
					    	            	 // A 29 February start rolls to 1 March of the
					    	            	 // previous year, because that year has no such day.
					    	            	 myCal.set(Calendar.YEAR,myCal.get(Calendar.YEAR)-1);
					    	            	 Date startDate = myCal.getTime();
					    	            	 startDateButton.setText(df.format(startDate));		                                                   

			                      
			                         }		
			                         else if (presetLabel.equals(getString(R.string.lbl_duratatotale)))
			                         {
					            	    	 myCal = Calendar.getInstance();
					            	    	 myCal.setTime(new Date());
					            	    	 try
					            	    	 {
						            	    	 // pref_servdatacrea is read as four digits for the
						            	    	 // year, then two for the month (converted to
						            	    	 // zero-based), then two for the day. The day is set
						            	    	 // first, so a value that fails later keeps its day
						            	    	 // on the current month and year. An empty value
						            	    	 // keeps today as the start.
						            	    	 if (!prefs.getString("pref_servdatacrea","").equals(""))
						            	    	 {
						 	            	 		 myCal.set(Calendar.DAY_OF_MONTH,Integer.parseInt(prefs.getString("pref_servdatacrea", "").substring(6,8)));
							            	    	 myCal.set(Calendar.MONTH,Integer.parseInt(prefs.getString("pref_servdatacrea", "").substring(4,6))-1);
							            	    	 myCal.set(Calendar.YEAR,Integer.parseInt(prefs.getString("pref_servdatacrea", "").substring(0,4)));	            	            	    		 
						            	    	 }
					            	    	 }
					            	    	 catch (Exception e){}
					            	    	 Date startDate = myCal.getTime();
					            	    	 startDateButton.setText(df.format(startDate));		                                                   

			                      
			                         }				                         
			                       
			                         // A request is sent after any preset is chosen, using the
			                         // texts just written to both buttons.
			                         try {
							             
			                        	 requestList= new ArrayList<RequestParam>(); 
			                		     currentRequest = new RequestParam("v01",startDateButton.getText().toString());
			                	    	 requestList.add(currentRequest);
			                		     currentRequest = new RequestParam("v02",endDateButton.getText().toString());
			                	    	 requestList.add(currentRequest);   
			                	    	 rows.clear();
			                	         statsTask = new ServerRequestTask(StatsListActivity.this, "STATSLIST", requestList).execute();
			
							        } catch (Exception e) {
							  			AlertDialog alertDialog = new AlertDialog.Builder(StatsListActivity.this).create();
							  			alertDialog.setMessage(getString(R.string.lbl_erroreope));
							  			alertDialog.setButton(getString(R.string.btn_ok), 
							  				    new DialogInterface.OnClickListener() {
							  					   public void onClick(DialogInterface dialog, int which) {
							  					      // organizzo l'uscita
							  					      dialog.cancel();
							  	    	     	             }
							  	           });
							  			alertDialog.show();
							  			
							     	}
	                         			           

			                    }
			               }); 

			             // The cancel button's label is made bold through Html.fromHtml; it only
			             // dismisses the dialog and sends nothing.
			             builder.setNegativeButton(Html.fromHtml("<b>" + getString(R.string.btn_annulla) + "</b>"), new DialogInterface.OnClickListener() {

			                  public void onClick(DialogInterface dialog,int which) {
			                        dialog.dismiss();
			                  }
			             });

			             AlertDialog dialog = builder.create();
			             dialog.show();

			 	  	}
		        });
			        
		        
		        // The first request uses the button texts set from PARAM01, or the layout defaults
		        // when PARAM01 was empty. It is sent even when they are empty, because the empty
		        // check belongs only to the refresh button.
		        try
		        {
		        	
					requestList= new ArrayList<RequestParam>(); 
			    	currentRequest = new RequestParam("v01",startDateButton.getText().toString());
			    	requestList.add(currentRequest);
			    	currentRequest = new RequestParam("v02",endDateButton.getText().toString());
			    	requestList.add(currentRequest);
					
				        // richiama la pagina con la lista delle statistiche
				        statsTask = new ServerRequestTask(this, "STATSLIST", requestList).execute();				        
				    } catch (Exception e) {
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setMessage(getString(R.string.lbl_erroreope));
					alertDialog.setButton(getString(R.string.btn_ok), 
							    new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {
								      // organizzo l'uscita
								      dialog.cancel();
					    	     	             }
					             });
							     	alertDialog.show();
							     	return;
				    }		          	          
	        

	    }

	    /**
	     * One listener serves both pickers. It is created with the activity, but it reads
	     * startPickerActive only when a date is confirmed, so the value set by the last button
	     * click decides which fields it writes.
	     */
	    protected DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
	    	   public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    		   if (startPickerActive)
	    		   {
		    		    startYear = year;
			    	    startMonth = monthOfYear;
			    	    startDay = dayOfMonth;
		           	       
			    	    refreshFromStartDate();
	    		   }
	    		   else
	    		   {
			    		  endYear = year;
				    	  endMonth = monthOfYear;
				    	  endDay = dayOfMonth;
				          
				    	  refreshFromEndDate();	    			   
	    		   }
	    	      
	    	  }
	     };

	    /**
	     * true by default, so a confirmed date is treated as a start date until the end button is
	     * clicked.
	     */
	    private Boolean startPickerActive= true;
	    /**
	     * These stay 0 until a button click parses its text or a picker sets them; the month
	     * fields are zero-based, as the Calendar and DatePicker APIs expect.
	     */
	    protected int endDay;
		protected int endMonth;
		protected int endYear;
		protected int startDay;
		protected int startMonth;
		protected int startYear;
	    

		/**
		 * Id 0 builds the start picker and any other id builds the end picker. The framework calls
		 * this once per id, so the values passed here are those in place at the first opening.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			if (id == 0)
				return new DatePickerDialog(this, dateSetListener, startYear, startMonth, startDay);
			else 
				return new DatePickerDialog(this, dateSetListener, endYear, endMonth, endDay);
		}
		
		/**
		 * The network is checked again each time the screen returns to the foreground. When
		 * offline, the dialog's OK opens LoginActivity with the offline message and finishes; the
		 * credentials are not checked here.
		 */
		@Override 
		public void onResume() 
		{
			super.onResume();   
		   
			updateNetworkState();
			
			if (!online)
			{
		     	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		     	alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
		     	alertDialog.setButton(getString(R.string.btn_ok), 
				    new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
					      // organizzo l'uscita
					      dialog.cancel();
					      Bundle extras = new Bundle();
				          Intent intent = new Intent(StatsListActivity.this,LoginActivity.class);
				          extras.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
				          intent.putExtras(extras);
				          startActivity(intent);
				          finish();
		    	     	             }
		             });
		     	alertDialog.show();
				
			}
			
		}
		
	    /**
	     * Touches that reach the activity itself hide the keyboard; returning true marks the event
	     * as consumed.
	     */
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	    	   hideKeyboard();
	           return true;
	    }		
		
}
