/*
 * Lets the user search customers on the server and pick one, then forwards the chosen card to the
 * screen selected by the TIPOMAIN extra. onCreate checks connectivity and stored credentials,
 * colors the views from preferences, reads the hint and search mode from PARAM04, and wires the
 * search and back buttons. A search sends a CLILIST request through ServerRequestTask, and
 * handleDocumentWithDialog handles CLILIST documents: it parses them with ClientListParser, builds
 * a new adapter and scrolls to selectionIndex. Tapping a "load more" row requests the next block
 * with the same search text and advances selectionIndex; tapping any other row opens the next
 * activity and finishes this one.
 */
package it.nbf.myretail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.BaseActivity;
import it.nbf.evoapplibrary.CardRow;
import it.nbf.evoapplibrary.ClientListParser;
import it.nbf.evoapplibrary.NoScrollListView;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.XmlReader;
import it.nbf.evoapplibrary.ServerRequestTask;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ClienteListActivity extends BaseActivity {
	private EditText searchInput;
	private Button backButton, searchButton;
	private TextView emptyView, titleView;
	/**
	 * Replaced in onCreate by the launching intent's extras, which are null when the intent
	 * carries none. Every later read of TIPOMAIN, TITOLO or the PARAM values goes through this
	 * field.
	 */
	private Bundle extras = new Bundle();
	
	/**
	 * selectionIndex adds up across "load more" requests and is reset by a new search. After each
	 * new page the list scrolls to this position.
	 */
	private Integer pendingCount = 0, loadedCount = 0, totalCount = 0, pageCount = 0, pageNumber = 1, selectionIndex = 0;
	/**
	 * Handed to ClientListParser with each CLILIST reply. It is cleared only in onCreate and when
	 * a new search starts, so it lives on across "load more" requests.
	 */
	private List<CardRow> clientList = new LinkedList<CardRow>();
	/**
	 * Parser of the latest reply. Its client list backs the adapter, and its next-block number and
	 * block size drive the "load more" request and the selectionIndex step.
	 */
	private ClientListParser clientListResult;
	private CardRow selectedClient;
	/**
	 * Reused as scratch while the "load more" request parameters are built.
	 */
	private RequestParam currentParam;
	private NoScrollListView clientListView;
	/**
	 * Task of the most recent CLILIST request. handleDocumentWithDialog calls dismissProgress on
	 * it when it reports a result or an error.
	 */
	private ServerRequestTask requestTask;
	private AsyncTask<?, ?, ?> runningTask;
	private ClientListAdapter clientAdapter;
	private SharedPreferences preferences;
	private LinearLayout headerLayout, mainLayout;
	/**
	 * Shared scratch bitmap, used first for the back icon and then for the search icon.
	 */
	private Bitmap iconBitmap;
	/**
	 * Search mode passed to ClientListAdapter. It stays "01" unless PARAM04 carries a second "|"
	 * field.
	 */
	private String searchMode = "01";
	
	/**
	 * The screen is set up only when the device is online and both login and password are stored.
	 * Otherwise an alert sends the user to LoginActivity, with the offline message in ERRDESCR,
	 * once OK is tapped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clientelist_layout);
		
		updateNetworkState();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The password is read from pref_password, then from pref_pwd, then defaults to "", so a
        // value stored under either key counts. online is read right after updateNetworkState.
        if (online == false || preferences.getString("pref_login", "").equals("") || preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals("")) {
        	AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setMessage(getString(R.string.msg_alert_offline_ko));
            alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int i) {
                   dlg.cancel();

        			// The login screen starts and this activity finishes only from the OK button,
        			// so the screen stays behind the alert until then.
        			Bundle b = new Bundle();
    				Intent intent = new Intent(ClienteListActivity.this, LoginActivity.class);

    				b.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
    				intent.putExtras(b);
    				startActivity(intent);
    		        finish();
                }
            });
            alert.show();
        } else {
		
	        // assegno gli extras
			extras = getIntent().getExtras();

			// assegno i componenti da inizializzare
			backButton = ((Button) this.findViewById(R.id.clientelist_btnIndietro));
	        searchButton = ((Button) this.findViewById(R.id.clientelist_btnSearch));
	        emptyView = (TextView) findViewById(R.id.clientelist_lblEmpty);
	        searchInput = (EditText) this.findViewById(R.id.clientelist_txtSearchText);
	        titleView = (TextView) findViewById(R.id.clientelist_txtTitle);
	        headerLayout = (LinearLayout) findViewById(R.id.clientelist_Header);
	        mainLayout = (LinearLayout) findViewById(R.id.clientelist_mainLayout);
	        clientListView = (NoScrollListView) findViewById(R.id.lst_clienti);
	        
	        // svuoto la lista dei clienti (per sicurezza)
	        clientList.clear();
	        
	        // Keeps the keyboard from switching to full-screen extract mode, so the list stays
	        // visible while typing.
	        searchInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			
			if (preferences.getString("pref_login", "").equals("") || preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals("")) {
				Bundle b = new Bundle();
				Intent intent = new Intent(this, LoginActivity.class);

				b.putString("ERRDESCR", getString(R.string.lbl_erroreope));
				intent.putExtras(b);
				startActivity(intent);
		        finish();
			} else {
		        // titolo
		        titleView.setText(getResources().getString(R.string.title_clientelist));

		        // imposto gli sfondi in base alle impostazioni
		        setLayoutAndTextColors(headerLayout, 
						titleView,
						preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), 
						preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
				
		        // Each color comes from its preference and falls back to the bundled resource
		        // string when that preference is unset.
		        setLayoutColor(mainLayout,
						preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
				
				setTextViewColor(emptyView,
						preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
				
				setButtonColors(backButton, 
						preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
						preferences.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));
				
				setButtonAllColors(searchButton,
						preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)),
						preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
				
		        // inizializzo l'icona nel pulsante di back
		        if (!preferences.getString("pref_tb07", "").equals("")) {
		        	// A non-empty pref_tb07 text replaces the icon; the icon branch runs only when
		        	// that text is empty.
		        	backButton.setText(preferences.getString("pref_tb07", ""));
		        } else {
			        try {
			            // The custom icon is read from app-private storage, using the file name in
			            // pref_backicon (default "ic_back"). try-with-resources closes the stream
			            // before the bitmap is scaled.
			            try (FileInputStream fis = openFileInput(preferences.getString("pref_backicon", "ic_back"))) {
			                iconBitmap = BitmapFactory.decodeStream(fis);
			            }
			            
			            // The custom bitmap is scaled to the width and height of the bundled
			            // ic_back drawable, so an image of any size shows at the standard icon
			            // size. It is then tinted with pref_cb07.
			            BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap, BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_back).getWidth(), BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_back).getHeight(), true));
			            backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
			        } catch (Exception ex) {
			        	// Any failure above, such as a missing file or a null decode passed to
			        	// createScaledBitmap, falls back to the bundled ic_back, tinted with the
			        	// same pref_cb07 color.
			        	iconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_back);
			        	backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
						BitmapDrawable drawable = new BitmapDrawable(getResources(), iconBitmap);
						backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
					}
				}
				
		        // inizializzo l'icona nel pulsante di cerca
		        try {
		        	// Bundled search icon, tinted with pref_bc02. A failure here leaves the button
		        	// without an icon but does not stop setup.
		        	iconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_search);
					searchButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
					BitmapDrawable drawable = new BitmapDrawable(getResources(), iconBitmap);
					searchButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))), null, null, null);
		        } catch (Exception ex) {
				}
				
				// imposto i parametri della search in base alla stringa ricevuta (hint|modalità)
				try {
					// PARAM04 holds "hint|mode". The -1 split limit keeps empty fields, so
					// "Cerca|02" gives hint "Cerca" and mode "02", while "|02" keeps the layout's
					// hint and sets mode "02". Fields after the second are ignored. Missing extras
					// or a missing PARAM04 throw inside the try and leave the defaults.
					if (!extras.getString("PARAM04").equals("")) {
						String[] tmpParams = extras.getString("PARAM04").split("\\|", -1);

						for (int i = 0; i < tmpParams.length; i++) {
							if (i == 0) {
								if (!tmpParams[i].equals("")) {
									searchInput.setHint(tmpParams[i]);
								}
							} else if (i == 1) {
								this.searchMode = tmpParams[i];
							}
						}
					}
				} catch (Exception ex) {
					
				}
				
				// click sul pulsante CERCA!
				searchButton.setOnClickListener(new View.OnClickListener() {
					// Empty search text does nothing, so no request is sent without a term.
					public void onClick(View v) {
						// cerco solo se è stato inserito un testo
						if ((!searchInput.getText().toString().equals(""))) {
							hideKeyboard();

							// svuoto la lista dei clienti; a new search opens at the top
					        clientList.clear();
					        selectionIndex = 0;
							
							// uso la stringa inserita per effettuare la chiamata CLILIST
							try {
								List<RequestParam> listParams = new ArrayList<RequestParam>();
								
								// nbloc goes out empty for a fresh search, whereas a "load more"
								// tap fills it with the parser's next block number. The search
								// text is sent in v01 both times.
								listParams.add(new RequestParam("nbloc", ""));
								listParams.add(new RequestParam("v01", searchInput.getText().toString()));
								
								requestTask = new ServerRequestTask(ClienteListActivity.this, "CLILIST", listParams);
								
								// Auto-dismiss is turned off because handleDocumentWithDialog
								// dismisses the progress itself. execute() returns straight away
								// and the request runs in the background.
								requestTask.disableAutoDismiss();
								runningTask = requestTask.execute();
							} catch (Exception ex) {
								// If the request cannot be built or started, the generic operation
								// error is shown and the list stays cleared.
								AlertDialog alert = new AlertDialog.Builder(ClienteListActivity.this).create();
								alert.setMessage(getString(R.string.lbl_erroreope));
								
								alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg, int i) {
										dlg.cancel();
									}
								});
								alert.show();
							}
						}
					}
				});
				
				// cliccando sul pulsante Back devo tornare alla MAIN
				backButton.setOnClickListener(new View.OnClickListener() {
					// Back returns to the main screen chosen by TIPOMAIN: M goes to
					// MovimentoMainActivity, C to CouponMainActivity and P to OpePersActivity,
					// each forwarding PARAM01–PARAM04. P also forwards PARAM05, PARAM06 and
					// CODOPEPERS.
					public void onClick(View v) {
						try {
							// nascondo eventuale tastiera a schermo
							hideKeyboard();
							
							if (extras.getString("TIPOMAIN").equals("M")){
								Bundle b = new Bundle();
								Intent intent = new Intent(ClienteListActivity.this, MovimentoMainActivity.class);
								
								try {
									// TITOLO is forwarded only when it is present and non-empty.
									// Otherwise, or if reading it throws, the default movement
									// title is used.
									b.putString("TITOLO", ((extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ? extras.getString("TITOLO") : getString(R.string.title_movimento)));
								} catch (Exception ex) {
									b.putString("TITOLO", getString(R.string.title_movimento));
								}
								b.putString("PARAM01", extras.getString("PARAM01"));
								b.putString("PARAM02", extras.getString("PARAM02"));
								b.putString("PARAM03", extras.getString("PARAM03"));
								b.putString("PARAM04", extras.getString("PARAM04"));
								intent.putExtras(b);
								finish();
								startActivity(intent);
							} else {
								if (extras.getString("TIPOMAIN").equals("C")) {
									Bundle b = new Bundle();
									Intent intent = new Intent(ClienteListActivity.this, CouponMainActivity.class);
									
									try {
										b.putString("TITOLO", ((extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ? extras.getString("TITOLO") : getString(R.string.title_coupon)));
									} catch (Exception ex) {
										b.putString("TITOLO", getString(R.string.title_coupon));
									}
									b.putString("PARAM01", extras.getString("PARAM01"));
									b.putString("PARAM02", extras.getString("PARAM02"));
									b.putString("PARAM03", extras.getString("PARAM03"));
									b.putString("PARAM04", extras.getString("PARAM04"));
									intent.putExtras(b);
									startActivity(intent);
								} else if (extras.getString("TIPOMAIN").equals("P")) {
									Bundle b = new Bundle();
									Intent intent = new Intent(ClienteListActivity.this, OpePersActivity.class);
									
									// The P screen takes its title from TITOLOOPEPERS rather than
									// TITOLO.
									b.putString("TITOLO", extras.getString("TITOLOOPEPERS"));
									b.putString("PARAM01", extras.getString("PARAM01"));
									b.putString("PARAM02", extras.getString("PARAM02"));
									b.putString("PARAM03", extras.getString("PARAM03"));
									b.putString("PARAM04", extras.getString("PARAM04"));
									b.putString("PARAM05", extras.getString("PARAM05"));
									b.putString("PARAM06", extras.getString("PARAM06"));
									b.putString("CODOPEPERS", extras.getString("CODOPEPERS"));
									intent.putExtras(b);
									startActivity(intent);
								} else {
									// An unknown TIPOMAIN returns before finish(), so the screen
									// stays open and nothing is started.
									return;
								}
								// Reached only by the C and P branches; the M branch calls
								// finish() itself.
								finish();
							}
						} catch (Exception ex) {
							// Any exception above, such as null extras or a missing TIPOMAIN,
							// falls back to the movement main screen, using the same title rule.
							Bundle b = new Bundle();
							Intent intent = new Intent(ClienteListActivity.this, MovimentoMainActivity.class);
							
							try {
								b.putString("TITOLO", ((extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ? extras.getString("TITOLO") : getString(R.string.title_movimento)));
							} catch (Exception e) {
								b.putString("TITOLO", getString(R.string.title_movimento));
							}
							b.putString("PARAM01", extras.getString("PARAM01"));
							b.putString("PARAM02", extras.getString("PARAM02"));
							b.putString("PARAM03", extras.getString("PARAM03"));
							b.putString("PARAM04", extras.getString("PARAM04"));
							intent.putExtras(b);
							finish();
							startActivity(intent);
						}
					}
				});
				
				try {
					// Puts the cursor after any text already in the field.
					searchInput.setSelection(searchInput.getText().toString().length());
				} catch (Exception ex) {
				}
	        }
        }
	}

	/**
	 * super.onBackPressed is not called, so the system back key runs handleBackPress instead of
	 * closing the activity directly.
	 */
	@Override
	public void onBackPressed() {
		handleBackPress();
	}
	
	/**
	 * Connectivity is checked again on every resume, so a connection lost while away sends the
	 * user to login. Credentials are not rechecked here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		updateNetworkState();
		
		if (online == false) {
        	AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setMessage(getString(R.string.msg_alert_offline_ko));
            alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int i) {
                   dlg.cancel();

        			Bundle b = new Bundle();
    				Intent intent = new Intent(ClienteListActivity.this, LoginActivity.class);

    				b.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
    				intent.putExtras(b);
    				startActivity(intent);
    		        finish();
                }
            });
            alert.show();
        }
	}
	
	/**
	 * A loaded CLILIST document must contain exactly one HostData element, or it is dropped
	 * without a message. A host error takes precedence over an error description, and either one
	 * is shown in an OK alert. Documents for other function names are ignored. A failed load shows
	 * errDescription, and any exception shows the generic operation error.
	 */
	@Override
	public void handleDocumentWithDialog(Boolean documentLoaded, Document document, String functionName, String errDescription, ProgressDialog progressDialog) {
		try {
			if (documentLoaded) {
				if (functionName.equals("CLILIST")) {
					// controllo che ci sia soltanto un HostData
					NodeList hostData = document.getElementsByTagName("HostData");
					XmlReader xml = new XmlReader();
					AlertDialog alert;
					
					// Progress is dismissed before the HostData check, so the silent return on a
					// wrong count does not leave it on screen.
					requestTask.dismissProgress();
					
					if (hostData.getLength() == 1) {
						// devo memorizzare in una lista tutti i clienti che vengono trovati in base alla search
						clientListResult = new ClientListParser(document, ClienteListActivity.this, clientList);

						// se ritorna un errore lo devo mostrare in un alert...
						if (!clientListResult.getHostError().equals("")) {
							// Both error branches only build the alert; it is shown once at the
							// end, and the success branch returns before reaching it.
							alert = new AlertDialog.Builder(this).create();
							alert.setMessage(clientListResult.getHostError());
							
							alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int i) {
									dlg.cancel();
								}
							});
						} else if (!clientListResult.getErrorDescription().equals("")) {
							alert = new AlertDialog.Builder(this).create();
							alert.setMessage(clientListResult.getErrorDescription());
							
							alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int i) {
									dlg.cancel();
								}
							});
                        } else {
							// assegno l'adapter alla Listview
							clientAdapter = new ClientListAdapter(ClienteListActivity.this, R.layout.clientelistrow_layout, clientListResult.getClients(), this.searchMode);
							clientListView.setAdapter(clientAdapter);
							
							requestTask.dismissProgress();
							
							try {
								// A selection error is swallowed, so the list is still shown.
								clientListView.setSelection(this.selectionIndex);
							} catch (Exception ex) {
							}
							
							if (clientListResult.getClients().size() > 0) {
								emptyView.setVisibility(View.GONE);
								
								// evento OnClickListener sulla Listview che visualizza i clienti
								AdapterView.OnItemClickListener actionListClienti = new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
										// The tapped row is kept in selectedClient so the code
										// below can read its row type and card id.
										selectedClient = (CardRow) parent.getItemAtPosition(position);
										
										// A row with rowType "N" is the "load more" entry. It is
										// removed from the list before the next block is
										// requested.
										if (selectedClient.getRowType().equals("N")) {
											// rimossa l'icona di "load more" dalla lista e, in fondo alla lista, aggiungo gli altri clienti
											clientListResult.getClients().remove(position);
											// nbloc takes the parser's next block number. If
											// reading it throws, for example because it is null,
											// block "1" is sent instead.
											List<RequestParam> listParams = new ArrayList<RequestParam>();
											
											try {
												currentParam = new RequestParam("nbloc", clientListResult.getNextBlock().toString());
											} catch (Exception ex) {
												currentParam = new RequestParam("nbloc", "1");
											}
											listParams.add(currentParam);
											
											currentParam = new RequestParam("v01", searchInput.getText().toString());
											listParams.add(currentParam);
											
											// The same search text goes in v01, so the next block
											// continues the current search. Its reply comes back
											// through handleDocumentWithDialog like any other.
											requestTask = new ServerRequestTask(ClienteListActivity.this, "CLILIST", listParams);
											requestTask.disableAutoDismiss();
											runningTask = requestTask.execute();
											
											// The request runs in the background, so
											// selectionIndex is advanced here before the new
											// adapter scrolls to it. With a block size of 20, the
											// first "load more" (next block 2) moves it to 19, and
											// the next one (block 3) moves it to 39.
											if (clientListResult.getNextBlock() == 2) {
												selectionIndex += (clientListResult.getBlockSize() - 1);
											} else {
												selectionIndex += clientListResult.getBlockSize();
											}
										} else {
											// viene mostrata l'activity di competenza
											if (extras.getString("TIPOMAIN").equals("M")) {
												Bundle b = new Bundle();
												Intent intent = new Intent(ClienteListActivity.this, OpeListActivity.class);

												b.putString("IDCARD", selectedClient.getParam07());
												b.putString("BCLILIST", "S");
												b.putString("TITOLO", extras.getString("TITOLO"));
												b.putString("PARAM01", extras.getString("PARAM01"));
												b.putString("PARAM02", extras.getString("PARAM02"));
												b.putString("PARAM03", extras.getString("PARAM03"));
												b.putString("PARAM04", extras.getString("PARAM04"));
												b.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
												
												intent.putExtras(b);
												startActivity(intent);
												finish();
											} else if (extras.getString("TIPOMAIN").equals("C")) {
												Bundle b = new Bundle();
												Intent intent = new Intent(ClienteListActivity.this, CouponListActivity.class);

												b.putString("IDCARD", selectedClient.getParam07());
												b.putString("BCLILIST", "S");
												b.putString("TITOLO", extras.getString("TITOLO"));
												b.putString("PARAM01", extras.getString("PARAM01"));
												b.putString("PARAM02", extras.getString("PARAM02"));
												b.putString("PARAM03", extras.getString("PARAM03"));
												b.putString("PARAM04", extras.getString("PARAM04"));
												b.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
												
												intent.putExtras(b);
												startActivity(intent);
												finish();
											} else if (extras.getString("TIPOMAIN").equals("P")) {
												// The P screen gets its title from TITOLOOPEPERS,
												// plus PARAM05, PARAM06 and CODOPEPERS, but no
												// BCLILIST or TIPOMAIN.
												Bundle b = new Bundle();
												Intent intent = new Intent(ClienteListActivity.this, OpePersActivity.class);
												
												b.putString("IDCARD", selectedClient.getParam07());
												b.putString("TITOLO", extras.getString("TITOLOOPEPERS"));
												b.putString("PARAM01", extras.getString("PARAM01"));
												b.putString("PARAM02", extras.getString("PARAM02"));
												b.putString("PARAM03", extras.getString("PARAM03"));
												b.putString("PARAM04", extras.getString("PARAM04"));
												b.putString("PARAM05", extras.getString("PARAM05"));
												b.putString("PARAM06", extras.getString("PARAM06"));
												b.putString("CODOPEPERS", extras.getString("CODOPEPERS"));
												
												intent.putExtras(b);
												startActivity(intent);
												finish();
											}
										}
									}
								};
								// The listener is set again on each non-empty reply, replacing the
								// previous one.
								clientListView.setOnItemClickListener(actionListClienti);
							} else {
								// With no clients, the no-data label is shown and registered as
								// the list's empty view.
								emptyView.setVisibility(View.VISIBLE);
								emptyView.setText(getString(R.string.lbl_nessundatopresente));
								clientListView.setEmptyView(emptyView);
							}
							// Returning here skips the alert.show below, which only the two error
							// branches use.
							return;
						}
					} else {
						// A reply without exactly one HostData element is dropped, with no alert.
						return;
					}
					
					alert.show();
				}
			} else {
				// A document that failed to load is reported with the errDescription passed in.
				requestTask.dismissProgress();
				
				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setMessage(errDescription);
				
				alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int i) {
						dlg.cancel();
					}
				});
				alert.show();
			}
		} catch (Exception ex) {
			// Any exception while parsing or showing the reply ends here with the generic
			// operation error.
			requestTask.dismissProgress();
			
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setMessage(getString(R.string.lbl_erroreope));
			
			alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int i) {
					dlg.cancel();
				}
			});
			alert.show();
		}
	}
	
	/**
	 * Touches that no view consumes hide the keyboard. Returning true marks them as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motion) {
		// nascondo eventuale tastiera a schermo
		hideKeyboard();
		return true;
	}
}
