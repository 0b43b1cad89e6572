/*
 * Shows the operations available for one card and sends the user to the screen that handles the
 * chosen operation. onCreate checks the network and stored credentials, binds and colours the
 * views, and sets up the back button. In one mode the button returns to a previous screen; when
 * the extra v02 is "4" it toggles a slide menu instead. If the extra IDCARD is non-empty, onCreate
 * starts an "OPELIST" ServerRequestTask, and handleDocument later fills the header, balance, card
 * warnings and list from the reply. Tapping an active row decodes its flag bits into the five flag
 * fields, starts the matching activity and finishes this one. The extras bundle from the starting
 * intent is the shared state that every navigation path copies forward.
 */
package it.nbf.myretail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.Constants;
import it.nbf.evoapplibrary.NoScrollListView;
import it.nbf.evoapplibrary.OperationRow;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.XmlReader;
import it.nbf.evoapplibrary.ServerRequestTask;
import it.nbf.evoapplibrary.CardResponse;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class OpeListActivity extends MenuActivity {

	/**
	 * Starts as an empty Bundle and is replaced in onCreate by the starting intent's extras, which
	 * Android returns as null when there are none. Most reads of it sit inside try blocks whose
	 * catch paths fall back to defaults.
	 */
	private Bundle extras = new Bundle();
	private Integer rowIndex = 0;
	private Integer rowCount = 0;
	private Integer scrollOffset = 0;
	private Integer lastPosition = 0;
	/**
	 * Passed to setSelection after each list load. Nothing here changes it from 0, so the list is
	 * positioned on its first row.
	 */
	private Integer selectedPosition = 0;	
	
	/**
	 * Receives the operation rows once handleDocument has parsed a successful reply.
	 */
	private NoScrollListView listView;

	private OperationRow selectedItem;
	/**
	 * Passed to the CardResponse constructor along with the reply. When the reply lists at least
	 * one operation, this list becomes the data of the adapter that carries the row click
	 * listener.
	 */
	private List<OperationRow> items = new LinkedList<OperationRow>();;
	
	private String operationCode = "";
	
	/**
	 * Each of these five flags holds "S" or "N". They are recomputed from the tapped row's flags
	 * bitmask before the next screen is chosen, and are forwarded to that screen as extras.
	 */
	private String puntiFlag = "N";
	private String premioFlag = "N";
	private String importoFlag = "N";
	private String movCondFlag = "N";
	private String categoriaFlag = "N";

	/**
	 * Forwarded as CLIENTEDESCR. Nothing here assigns it, so it stays an empty string.
	 */
	private String clientDescr = "";
	/**
	 * Filled from the reply's card id and forwarded as IDCARD.
	 */
	private String cardId = "";
	/**
	 * "S" only when the incoming extra MOSTRAPREMIO is exactly "S". It adds v02=4 to the request
	 * and is forwarded as MOSTRAPREMIO.
	 */
	private String mostraPremioFlag = "N";
	/**
	 * Arrives from the reply in hundredths and is reformatted to two decimals before being
	 * forwarded as SALDOP.
	 */
	private String saldoP = "";
	/**
	 * Forwarded as SALDOR exactly as the reply gave it, without reformatting.
	 */
	private String saldoR = "";

	/**
	 * Holds the most recently decoded back-button or menu icon, whether it came from a stored file
	 * or from the bundled resource.
	 */
	private Bitmap iconBitmap;
	/**
	 * Logo passed to buildSlideMenu. It comes from the stored file named by pref_menulogo, or from
	 * the bundled logo_menu when that file can't be read.
	 */
	private BitmapDrawable logoDrawable;	
	/**
	 * Assigned only when onCreate runs in menu mode (extra v02 equal to "4"). Both the back button
	 * listener and onOptionsItemSelected toggle it.
	 */
	private SlideMenu slideMenu;
	/**
	 * Kept after parsing so that the row click handler can forward the reply's three text lines as
	 * RIGATESTO01 to RIGATESTO03.
	 */
	private CardResponse response;
	private SharedPreferences prefs;
	private OperationAdapter adapter;

	/**
	 * The running OPELIST request. Its reply is delivered to handleDocument.
	 */
	private AsyncTask<?, ?, ?> task;

	private LinearLayout headerLayout;
	private LinearLayout contentLayout;
	
	private Button backButton;
	
	private TextView titleView;
	private TextView clientDescrView;
	private TextView cardLine1View;
	private TextView cardLine2View;
	private TextView errorView;
	
	@Override
	public void handleDocument(Boolean requestResult, Document xml, String callName, String errorMessage) {
		NodeList data;

		try {
			if (requestResult) {
				if (callName.equals("OPELIST")) {
					data = xml.getElementsByTagName("HostData");

					XmlReader reader = new XmlReader();

					// The reply is processed only when it holds exactly one HostData element. With
					// zero or several, nothing is shown and no dialog appears.
					if (data.getLength() == 1) {
						response = new CardResponse(xml, this, items); 

						// A non-empty description takes precedence over the list. It is shown as a
						// message, and the return after alert.show() skips all list handling.
						if(!response.getDescription().equals("")) {
							AlertDialog alert = new AlertDialog.Builder(this).create();
							alert.setMessage(response.getDescription());
							alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {  
								public void onClick(DialogInterface di, int i) {           
									// Dismisses the dialog, then leaves this screen. BCLILIST "S"
									// goes to ClienteListActivity and any other value goes to
									// MovimentoMainActivity. If BCLILIST is absent, getString
									// returns null, equals throws, and the catch below falls back
									// to MovimentoMainActivity.
									di.cancel();
									try {
										Intent menuIntent;

										if (extras.getString("BCLILIST").equals("S")) {
											Bundle menuExtras = new Bundle();
											menuIntent = new Intent(OpeListActivity.this, ClienteListActivity.class);
											try {
												// Uses the incoming TITOLO when the key is present
												// and non-empty, otherwise title_movimento. A key
												// that is present but mapped to null makes equals
												// throw, and the catch then supplies
												// title_movimento.
												menuExtras.putString("TITOLO",
														extras.containsKey("TITOLO")
																&& !extras.getString("TITOLO").equals("") ? extras
																.getString("TITOLO") : getString(R.string.title_movimento));
											} catch (Exception e) {
												menuExtras.putString("TITOLO", getString(R.string.title_movimento));
											}
											menuExtras.putString("PARAM01", extras.getString("PARAM01"));
											menuExtras.putString("PARAM02", extras.getString("PARAM02"));
											menuExtras.putString("PARAM03", extras.getString("PARAM03"));
											menuExtras.putString("PARAM04", extras.getString("PARAM04"));
											menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
											menuIntent.putExtras(menuExtras);
											// finish() only marks this activity to close and does
											// not leave the method. The startActivity after the
											// if/else still launches the chosen screen, and this
											// one drops off the back stack.
											finish();
										} else {
											Bundle menuExtras = new Bundle();
											menuIntent = new Intent(OpeListActivity.this, MovimentoMainActivity.class);
											try {
												menuExtras.putString("TITOLO",
														extras.containsKey("TITOLO")
																&& !extras.getString("TITOLO").equals("") ? extras
																.getString("TITOLO") : getString(R.string.title_movimento));
											} catch (Exception e) {
												menuExtras.putString("TITOLO", getString(R.string.title_movimento));
											}
											menuExtras.putString("PARAM01", extras.getString("PARAM01"));
											menuExtras.putString("PARAM02", extras.getString("PARAM02"));
											menuExtras.putString("PARAM03", extras.getString("PARAM03"));
											menuExtras.putString("PARAM04", extras.getString("PARAM04"));
											menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
		
											menuIntent.putExtras(menuExtras);
											finish();
										}
										
										startActivity(menuIntent);
									} catch (Exception e) {
										Bundle menuExtras = new Bundle();
										Intent menuIntent = new Intent(OpeListActivity.this, MovimentoMainActivity.class);
										try {
											menuExtras.putString("TITOLO",
													extras.containsKey("TITOLO")
															&& !extras.getString("TITOLO").equals("") ? extras
															.getString("TITOLO") : getString(R.string.title_movimento));
										} catch (Exception ex) {
											menuExtras.putString("TITOLO", getString(R.string.title_movimento));
										}
										// Intent.putExtras copies the bundle when it is called.
										// The second putExtras below therefore merges in the PARAM
										// and TIPOMAIN entries added after this one.
										menuIntent.putExtras(menuExtras);
										menuExtras.putString("PARAM01", extras.getString("PARAM01"));
										menuExtras.putString("PARAM02", extras.getString("PARAM02"));
										menuExtras.putString("PARAM03", extras.getString("PARAM03"));
										menuExtras.putString("PARAM04", extras.getString("PARAM04"));
										menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
		
										menuIntent.putExtras(menuExtras);
										finish();
										startActivity(menuIntent);
									}
								}
							});
							
							alert.show();

							return;
						}
						else {
							// An empty error message marks a usable reply. A non-empty one is
							// shown in a dialog whose OK navigates back the same way as the
							// description dialog.
							if(response.getErrorMessage().equals("")) {
								// Displays the parsed operations immediately. When there is at
								// least one, this adapter is replaced further down by one over
								// items, which is also the list the click listener reads from.
								adapter = new OperationAdapter(this, R.layout.opelistrow_layout, response.getOperations());							
								listView.setAdapter(adapter);
								
								cardId = response.getCardId();
								saldoP = response.getPositiveBalance();
								saldoR = response.getBalanceReserve();

								try {
									// Converts hundredths to units with two decimals. For example,
									// "2550" becomes 25.5, which is formatted as "25.50", or
									// "25,50" in a locale that uses a comma. A value that does not
									// parse, such as an empty string, becomes "0,00".
									saldoP = new DecimalFormat("0.00").format(Double.parseDouble(saldoP) / 100);
								}
								catch(Exception ex) {
									saldoP = "0,00";
								}
								
								Boolean cardOk = true;
								
								// Only the first failing check writes its warning, in this order:
								// card status not "A", then blacklist "S", then a client status
								// other than "N", "A" or empty. These checks only set text. The
								// list is still shown and its rows can still be tapped.
								if(!response.getCardStatus().equals("A")) {
									errorView.setText(getResources().getString(R.string.lbl_cardnonattiva));
									cardOk = false;
								}
								else if(response.getBlacklist().equals("S")) {
									errorView.setText(getResources().getString(R.string.lbl_cardblacklist));
									cardOk = false;
								}
								else if(!response.getClientStatus().equals("N") && !response.getClientStatus().equals("A") && !response.getClientStatus().equals("")) {
									errorView.setText(getResources().getString(R.string.lbl_clientenonattivo));
									cardOk = false;
								}
								
								// Each header line is overwritten only when the reply's text is
								// non-empty. An empty value leaves whatever text the view already
								// had.
								if(!response.getTextLine01().equals("")) {
									clientDescrView.setText(response.getTextLine01());
								}
								if(!response.getTextLine02().equals("")) {
									cardLine1View.setText(response.getTextLine02());
								}
								if(!response.getTextLine03().equals("")) {
									cardLine2View.setText(response.getTextLine03());
								}
								
								try {
									// Any exception from setSelection is ignored so that the list
									// setup below still runs.
									listView.setSelection(selectedPosition);
								} catch (Exception e) {}
								
								// The row click listener is attached only when the reply lists at
								// least one operation.
								if (response.getOperations().size() > 0) {
									extras.getString("PREVACT");
									
									adapter = new OperationAdapter(this, R.layout.opelistrow_layout, items);
									listView.setAdapter(adapter);
									
									listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											// Stored in a field so the branches below can read the
											// tapped row's type, code, limits and PIN requirement.
											selectedItem = (OperationRow) parent.getItemAtPosition(position);
											// Only rows with status "A" lead to another screen.
											// Any other status just shows the row's status message
											// in errorView.
											if(selectedItem.getStatus().equals("A")) {
												// bit flags: 1 punti, 2 importo, 4 premio, 8 categoria, 16 movimento condizionato
												try {
													// The flags string is parsed as a decimal integer
													// and then tested bit by bit. For example, "10" is
													// 8+2, so importoFlag and categoriaFlag become "S"
													// and the other three "N". A value that does not
													// parse clears all five flags.
													Integer combinazione = Integer.parseInt(selectedItem.getFlags());
													
													puntiFlag = (combinazione & 0x01) == 0x01 ? "S" : "N";
													importoFlag = (combinazione & 0x02) == 0x02 ? "S" : "N";
													premioFlag = (combinazione & 0x04) == 0x04 ? "S" : "N";
													categoriaFlag = (combinazione & 0x08) == 0x08 ? "S" : "N";
													movCondFlag = (combinazione & 0x10) == 0x10 ? "S" : "N";
												}
												catch(Exception ex) {
													puntiFlag = "N";
													importoFlag = "N";
													premioFlag = "N";
													categoriaFlag = "N";
													movCondFlag = "N";
												}
												
												Intent menuIntent;
												Bundle menuExtras = new Bundle();
												
												// The first set flag decides the target, in this
												// priority: punti, importo, premio, categoria, then
												// the summary screen. With flags "12" (8+4) the
												// premio bit wins and PremioActivity opens. The
												// punti, importo and default branches continue to
												// the shared tail after the if/else chain, while the
												// premio and categoria branches finish the hand-off
												// themselves and return.
												if(puntiFlag.equals("S")) {
													menuIntent = new Intent (OpeListActivity.this,PuntiActivity.class);
													menuExtras.putString("TITOLO", extras.getString("TITOLO"));
													
													menuExtras.putString("TIPOOPE", selectedItem.getType());
													menuExtras.putString("DESCROPE", selectedItem.getDescription());
													menuExtras.putString("IDCAUSALE", selectedItem.getCode());
													menuExtras.putString("MINVAL", selectedItem.getMinValue());
													menuExtras.putString("MAXVAL", selectedItem.getMaxValue());
													menuExtras.putString("MOVCOND", movCondFlag);
													menuExtras.putString("MOVCONDIMPORTO", "");
													menuExtras.putString("MOVCONDMINVAL", "");
													menuExtras.putString("MOVCONDMAXVAL", "");
													menuExtras.putString("RICHIESTAPIN", selectedItem.getPinRequired());
													
													menuExtras.putString("IMPORTO", importoFlag);													
													menuExtras.putString("CATEGORIA",categoriaFlag);
													menuExtras.putString("TELEFONO",premioFlag);
													menuExtras.putString("IDCARD",cardId);
													menuExtras.putString("CLIENTEDESCR",clientDescr);
													
													menuExtras.putString("SALDOR", saldoR);
													menuExtras.putString("SALDOP", saldoP);
												}
												else if(importoFlag.equals("S")) {
													menuIntent = new Intent (OpeListActivity.this,ImportoActivity.class);
													menuExtras.putString("TITOLO", extras.getString("TITOLO"));
													
													menuExtras.putString("TIPOOPE", selectedItem.getType());
													menuExtras.putString("DESCROPE", selectedItem.getDescription());
													menuExtras.putString("IDCAUSALE", selectedItem.getCode());
													menuExtras.putString("MINVAL", selectedItem.getMinValue());
													menuExtras.putString("MAXVAL", selectedItem.getMaxValue());
													menuExtras.putString("MOVCOND", movCondFlag);
													menuExtras.putString("MOVCONDIMPORTO", "");
													menuExtras.putString("MOVCONDMINVAL", "");
													menuExtras.putString("MOVCONDMAXVAL", "");
													menuExtras.putString("RICHIESTAPIN", selectedItem.getPinRequired());
													
													menuExtras.putString("PUNTI", puntiFlag);
													menuExtras.putString("CATEGORIA",categoriaFlag);
													menuExtras.putString("TELEFONO",premioFlag);
													menuExtras.putString("IDCARD",cardId);
													menuExtras.putString("CLIENTEDESCR",clientDescr);
													
													menuExtras.putString("SALDOR", saldoR);
													menuExtras.putString("SALDOP", saldoP);
												}
												else if(premioFlag.equals("S")) {
													// The premio screen receives the description
													// followed by the details on a new line, but only
													// when the details are non-empty.
													String descrizione = selectedItem.getDescription();													
													if(!selectedItem.getDetails().equals("")) {
														descrizione += "\n" + selectedItem.getDetails();
													}
													
													menuIntent = new Intent (OpeListActivity.this,PremioActivity.class);
													menuExtras.putString("TITOLO", extras.getString("TITOLO"));
													
													menuExtras.putString("TIPOOPE", selectedItem.getType());
													menuExtras.putString("DESCROPE", descrizione);
													menuExtras.putString("IDPREMIO", selectedItem.getCode());
													menuExtras.putString("DESCRPREMIO", selectedItem.getMinValue());
													menuExtras.putString("RICHIESTAPIN", selectedItem.getPinRequired());
													// MOVCOND is always sent as "N" on the premio path,
													// whatever the 16 bit of the flags was.
													menuExtras.putString("MOVCOND", "N");
													menuExtras.putString("MOVCONDIMPORTO", "");
													menuExtras.putString("MOVCONDMINVAL", "");
													menuExtras.putString("MOVCONDMAXVAL", "");
													
													menuExtras.putString("PUNTI", puntiFlag);
													menuExtras.putString("CATEGORIA",categoriaFlag);
													menuExtras.putString("IMPORTO",importoFlag);

													menuExtras.putString("IDCARD",cardId);
													menuExtras.putString("CLIENTEDESCR",clientDescr);
													
													menuExtras.putString("SALDOR", saldoR);
													menuExtras.putString("SALDOP", saldoP);													
													menuExtras.putString("MOSTRAPREMIO", mostraPremioFlag);

													menuExtras.putString("BCLILIST", extras.getString("BCLILIST"));
													menuExtras.putString("PARAM01", extras.getString("PARAM01"));
													menuExtras.putString("PARAM02", extras.getString("PARAM02"));
													menuExtras.putString("PARAM03", extras.getString("PARAM03"));
													menuExtras.putString("PARAM04", extras.getString("PARAM04"));
													
													menuExtras.putString("RIGATESTO01", response.getTextLine01());
													menuExtras.putString("RIGATESTO02", response.getTextLine02());
													menuExtras.putString("RIGATESTO03", response.getTextLine03());
													
													menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
													menuIntent.putExtras(menuExtras);
													finish();
													startActivity(menuIntent);
													return;
												}
												else if(categoriaFlag.equals("S")) {
													// A categoria-only row also opens ImportoActivity,
													// but without the PUNTI, TELEFONO and IMPORTO extras
													// that the importo branch sends.
													menuIntent = new Intent (OpeListActivity.this,ImportoActivity.class);
													menuExtras.putString("TITOLO", extras.getString("TITOLO"));
													
													menuExtras.putString("TIPOOPE", selectedItem.getType());
													menuExtras.putString("DESCROPE", selectedItem.getDescription());
													menuExtras.putString("IDCAUSALE", selectedItem.getCode());
													menuExtras.putString("MINVAL", selectedItem.getMinValue());
													menuExtras.putString("MAXVAL", selectedItem.getMaxValue());
													menuExtras.putString("MOVCOND", movCondFlag);
													menuExtras.putString("MOVCONDIMPORTO", "");
													menuExtras.putString("MOVCONDMINVAL", "");
													menuExtras.putString("MOVCONDMAXVAL", "");
													menuExtras.putString("RICHIESTAPIN", selectedItem.getPinRequired());
													
													menuExtras.putString("DESCROPE", selectedItem.getDescription());													
													menuExtras.putString("CATEGORIA",categoriaFlag);
													menuExtras.putString("IDCARD",cardId);
													menuExtras.putString("CLIENTEDESCR",clientDescr);
													
													menuExtras.putString("SALDOR", saldoR);
													menuExtras.putString("SALDOP", saldoP);
													menuExtras.putString("BCLILIST", extras.getString("BCLILIST"));													
													menuExtras.putString("PARAM01", extras.getString("PARAM01"));
													menuExtras.putString("PARAM02", extras.getString("PARAM02"));
													menuExtras.putString("PARAM03", extras.getString("PARAM03"));
													menuExtras.putString("PARAM04", extras.getString("PARAM04"));
													menuExtras.putString("RIGATESTO01", response.getTextLine01());
													menuExtras.putString("RIGATESTO02", response.getTextLine02());
													menuExtras.putString("RIGATESTO03", response.getTextLine03());
													menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
													menuIntent.putExtras(menuExtras);
													finish();
													startActivity(menuIntent);
													return;
												}
												else {
													menuIntent = new Intent (OpeListActivity.this,RiepilogoActivity.class);
													// The summary screen receives only the details as
													// its description. For type "03" it receives the
													// description, plus the details on a new line when
													// they are non-empty.
													String descrizione = selectedItem.getDetails();
													if(selectedItem.getType().equals("03")) {
														descrizione = selectedItem.getDescription();
														if(!selectedItem.getDetails().equals("")) {
															descrizione += "\n" + selectedItem.getDetails();
														}
													}
													menuExtras.putString("TITOLO", extras.getString("TITOLO"));
													
													menuExtras.putString("TIPOOPE", selectedItem.getType());
													menuExtras.putString("DESCROPE", descrizione);
													menuExtras.putString("IDCAUSALE", selectedItem.getCode());
													menuExtras.putString("TELEFONO", "");
													menuExtras.putString("IDPREMIO", "");
													menuExtras.putString("DESCROPE", descrizione);
													menuExtras.putString("MINVAL", selectedItem.getMinValue());
													menuExtras.putString("MAXVAL", selectedItem.getMaxValue());
													menuExtras.putString("MOVCOND", movCondFlag);
													menuExtras.putString("MOVCONDIMPORTO", "");
													menuExtras.putString("MOVCONDMINVAL", "");
													menuExtras.putString("MOVCONDMAXVAL", "");
													menuExtras.putString("RICHIESTAPIN", selectedItem.getPinRequired());
													menuExtras.putString("CATEGORIA",categoriaFlag);
													
													menuExtras.putString("IDCARD",cardId);
													menuExtras.putString("CLIENTEDESCR",clientDescr);
													menuExtras.putString("PREVACTIVITY","");
													
													menuExtras.putString("SALDOR", saldoR);
													menuExtras.putString("SALDOP", saldoP);
													
													menuExtras.putString("MOSTRAPREMIO", mostraPremioFlag);
												}												
												// Shared tail reached only from the punti, importo
												// and default branches. It adds the navigation
												// context and reply text lines, then swaps this
												// screen for the chosen one.
												menuExtras.putString("BCLILIST", extras.getString("BCLILIST"));
												
												menuExtras.putString("PARAM01", extras.getString("PARAM01"));
												menuExtras.putString("PARAM02", extras.getString("PARAM02"));
												menuExtras.putString("PARAM03", extras.getString("PARAM03"));
												menuExtras.putString("PARAM04", extras.getString("PARAM04"));

												menuExtras.putString("RIGATESTO01", response.getTextLine01());
												menuExtras.putString("RIGATESTO02", response.getTextLine02());
												menuExtras.putString("RIGATESTO03", response.getTextLine03());
												
												menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));

												menuIntent.putExtras(menuExtras);
												finish();
												startActivity(menuIntent);
											}
											else {
												// Tapping a non-active row leaves the user on this
												// screen and shows the row's own status message.
												errorView.setText(selectedItem.getStatusMessage());												
											}
										}
									});
								}								
							}
							else {
								// Same dialog and navigation as for a non-empty description, but
								// showing the reply's error message instead.
								AlertDialog alert = new AlertDialog.Builder(this).create();
								alert.setMessage(response.getErrorMessage());
								alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {  
									public void onClick(DialogInterface di, int i) {           
										di.cancel();
										try {
											Intent menuIntent;
											
											if (extras.getString("BCLILIST").equals("S")) {
												Bundle menuExtras = new Bundle();
												menuIntent = new Intent(OpeListActivity.this, ClienteListActivity.class);
												try {
													menuExtras.putString("TITOLO",
															extras.containsKey("TITOLO")
																	&& !extras.getString("TITOLO").equals("") ? extras
																	.getString("TITOLO") : getString(R.string.title_movimento));
												} catch (Exception e) {
													menuExtras.putString("TITOLO", getString(R.string.title_movimento));
												}
												menuExtras.putString("PARAM01", extras.getString("PARAM01"));
												menuExtras.putString("PARAM02", extras.getString("PARAM02"));
												menuExtras.putString("PARAM03", extras.getString("PARAM03"));
												menuExtras.putString("PARAM04", extras.getString("PARAM04"));
												menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
												menuIntent.putExtras(menuExtras);
												finish();
											} else {
												Bundle menuExtras = new Bundle();
												menuIntent = new Intent(OpeListActivity.this, MovimentoMainActivity.class);
												try {
													menuExtras.putString("TITOLO",
															extras.containsKey("TITOLO")
																	&& !extras.getString("TITOLO").equals("") ? extras
																	.getString("TITOLO") : getString(R.string.title_movimento));
												} catch (Exception e) {
													menuExtras.putString("TITOLO", getString(R.string.title_movimento));
												}
												menuExtras.putString("PARAM01", extras.getString("PARAM01"));
												menuExtras.putString("PARAM02", extras.getString("PARAM02"));
												menuExtras.putString("PARAM03", extras.getString("PARAM03"));
												menuExtras.putString("PARAM04", extras.getString("PARAM04"));
												menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
	
												menuIntent.putExtras(menuExtras);
												finish();
											}
											startActivity(menuIntent);
										} catch (Exception e) {
											Bundle menuExtras = new Bundle();
											Intent menuIntent = new Intent(OpeListActivity.this, MovimentoMainActivity.class);
											try {
												menuExtras.putString("TITOLO",
														extras.containsKey("TITOLO")
																&& !extras.getString("TITOLO").equals("") ? extras
																.getString("TITOLO") : getString(R.string.title_movimento));
											} catch (Exception ex) {
												menuExtras.putString("TITOLO", getString(R.string.title_movimento));
											}
											menuIntent.putExtras(menuExtras);
											menuExtras.putString("PARAM01", extras.getString("PARAM01"));
											menuExtras.putString("PARAM02", extras.getString("PARAM02"));
											menuExtras.putString("PARAM03", extras.getString("PARAM03"));
											menuExtras.putString("PARAM04", extras.getString("PARAM04"));
											menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
	
											menuIntent.putExtras(menuExtras);
											finish();
											startActivity(menuIntent);
										}
									}
								});
								
								alert.show();

								return;
							}
						}
					}
				}
				else {
					// A successful reply for any call other than "OPELIST" is ignored without
					// showing anything.
					return;
				}
			}
			else {
				// The request itself failed. The dialog shows the message supplied by the caller,
				// and OK only dismisses it, so the user stays on this screen.
				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setMessage(errorMessage);				
				alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface di, int i) {           
						di.cancel();
					}
				});
				
				alert.show();

				return;
			}
		} catch (Exception e) {
			// Any exception thrown while reading the reply or filling the views ends here. A
			// generic message is shown and the screen is not left.
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setMessage(getString(R.string.lbl_erroreope));
			
			alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface di, int i) {           
					di.cancel();
				}
			});
			
			alert.show();
		}
	}

	@Override
	public void onBackPressed() {
		// Routes the system back key to handleBackPress instead of super.onBackPressed.
		handleBackPress();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.opelist_layout);
		updateNetworkState();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Continues only when the device is online and both a login and a password are stored. The
		// password is looked up under pref_password, falling back to pref_pwd. Otherwise a dialog
		// sends the user to LoginActivity with the offline message as ERRDESCR, and none of the
		// views below are bound.
		if(!online || prefs.getString("pref_login", "").equals("") || prefs.getString("pref_password", prefs.getString("pref_pwd", "")).equals("")) {
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setMessage(getString(R.string.msg_alert_offline_ko));
			
			alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface di, int i) {           
					di.cancel();
					
					Bundle menuExtras = new Bundle();
					Intent loginIntent = new Intent(OpeListActivity.this, LoginActivity.class);
					menuExtras.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
					
					loginIntent.putExtras(menuExtras);
					finish();
					startActivity(loginIntent);
				}
			});
			
			alert.show();
		}
		else {			
			// From here on, extras is the starting intent's bundle, or null when the intent
			// carried no extras.
			extras = getIntent().getExtras();
			backButton = (Button)findViewById(R.id.opelist_btnIndietro);
			
			headerLayout = (LinearLayout)findViewById(R.id.opelist_Header);
			contentLayout = (LinearLayout)findViewById(R.id.opelist_Layout);

			listView = (NoScrollListView)findViewById(R.id.lst_opelist);
			
			clientDescrView = (TextView)findViewById(R.id.opelist_txtClienteDescr);
			
			cardLine1View = (TextView)findViewById(R.id.opelist_txtDescrCard1);
			cardLine2View = (TextView)findViewById(R.id.opelist_txtDescrCard2);
			
			titleView = (TextView)findViewById(R.id.opelist_txtTitle);
			errorView = (TextView)findViewById(R.id.opelist_txtErrors);
			
			titleView.setText(getResources().getString(R.string.title_opelist));
			

			// Every colour comes from a stored preference, with the matching string resource used
			// as the default when the preference is missing.
			setLayoutAndTextColors(headerLayout, titleView, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
			
			setLayoutColor(contentLayout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
			
			setTextViewColor(clientDescrView, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			
			setTextViewColor(cardLine1View, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(cardLine2View, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(errorView, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
						
			setButtonColors(backButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));
			
			// A non-empty pref_tb07 replaces the back icon with text. Otherwise the icon is read
			// from the app's private file named by pref_backicon (default "ic_back"). It is scaled
			// to the bundled ic_back dimensions and tinted with pref_cb07.
			if(!prefs.getString("pref_tb07", "").equals("")) {
				backButton.setText(prefs.getString("pref_tb07", ""));				
			}
			else {
				try {
					try (FileInputStream in = openFileInput(prefs.getString("pref_backicon", "ic_back"))) {
						iconBitmap = BitmapFactory.decodeStream(in);
					}
					BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap,BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getWidth(),BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getHeight(), true));
					backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, prefs.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
				}
				catch(Exception ex) {
					// When the stored icon can't be opened or decoded, the bundled ic_back is
					// used. The untinted drawable set first is immediately replaced by the tinted
					// one.
					iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);										
					backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);

					BitmapDrawable drawable = new BitmapDrawable(getResources(), iconBitmap);
					backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, prefs.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
				}
			}
			
			try {
				// Shows any ERRDESCR message passed in by the previous screen. An absent key makes
				// setText show nothing, and a null extras bundle throws and is ignored.
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(extras.getString("ERRDESCR"));
			}
			catch(Exception ex) {
				
			}
			
			try {				
				// Navigation mode applies when v02 is absent or is not "4": the back button leaves
				// this screen. When v02 is "4", the button toggles the slide menu instead. If
				// extras is null, containsKey throws and the outer catch installs the navigation
				// listener.
				if (!extras.containsKey("v02") || !extras.getString("v02").equals("4")) { 
					backButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								Intent menuIntent;
								
								// Same destination rules as the dialog handlers: BCLILIST "S"
								// opens the client list, anything else the main screen. Any
								// exception falls back to MovimentoMainActivity.
								if (extras.getString("BCLILIST").equals("S")) {
									Bundle menuExtras = new Bundle();
									menuIntent = new Intent(OpeListActivity.this, ClienteListActivity.class);
									try {
										menuExtras.putString("TITOLO",
												extras.containsKey("TITOLO")
														&& !extras.getString("TITOLO").equals("") ? extras
														.getString("TITOLO") : getString(R.string.title_movimento));
									} catch (Exception e) {
										menuExtras.putString("TITOLO", getString(R.string.title_movimento));
									}
									menuExtras.putString("PARAM01", extras.getString("PARAM01"));
									menuExtras.putString("PARAM02", extras.getString("PARAM02"));
									menuExtras.putString("PARAM03", extras.getString("PARAM03"));
									menuExtras.putString("PARAM04", extras.getString("PARAM04"));
									menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
									menuIntent.putExtras(menuExtras);
									finish();
								} else {
									Bundle menuExtras = new Bundle();
									menuIntent = new Intent(OpeListActivity.this, MovimentoMainActivity.class);
									try {
										menuExtras.putString("TITOLO",
												extras.containsKey("TITOLO")
														&& !extras.getString("TITOLO").equals("") ? extras
														.getString("TITOLO") : getString(R.string.title_movimento));
									} catch (Exception e) {
										menuExtras.putString("TITOLO", getString(R.string.title_movimento));
									}
									menuExtras.putString("PARAM01", extras.getString("PARAM01"));
									menuExtras.putString("PARAM02", extras.getString("PARAM02"));
									menuExtras.putString("PARAM03", extras.getString("PARAM03"));
									menuExtras.putString("PARAM04", extras.getString("PARAM04"));
									menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));

									menuIntent.putExtras(menuExtras);
									finish();
								}
								
								startActivity(menuIntent);
							} catch (Exception e) {
								Bundle menuExtras = new Bundle();
								Intent menuIntent = new Intent(OpeListActivity.this, MovimentoMainActivity.class);
								try {
									menuExtras.putString("TITOLO",
											extras.containsKey("TITOLO")
													&& !extras.getString("TITOLO").equals("") ? extras
													.getString("TITOLO") : getString(R.string.title_movimento));
								} catch (Exception ex) {
									menuExtras.putString("TITOLO", getString(R.string.title_movimento));
								}
								menuIntent.putExtras(menuExtras);
								menuExtras.putString("PARAM01", extras.getString("PARAM01"));
								menuExtras.putString("PARAM02", extras.getString("PARAM02"));
								menuExtras.putString("PARAM03", extras.getString("PARAM03"));
								menuExtras.putString("PARAM04", extras.getString("PARAM04"));
								menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));

								menuIntent.putExtras(menuExtras);
								finish();
								startActivity(menuIntent);
							}
						}
					});
				}
				else {
					// Menu mode. A non-empty pref_tb06 gives the button text; otherwise it shows
					// the menu icon from the file named by pref_menuicon, scaled to the bundled
					// ic_menu and tinted with pref_cb06.
					if(!prefs.getString("pref_tb06", "").equals("")) {
						backButton.setText(prefs.getString("pref_tb06", ""));
					}
					else {
						try {
							try (FileInputStream in = openFileInput(prefs.getString("pref_menuicon", "ic_menu"))) {
								iconBitmap = BitmapFactory.decodeStream(in);
							}
							backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
							BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap,BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(),BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
							backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
						}
						catch(Exception ex) {
							// When the stored menu icon can't be read, the bundled ic_menu is used
							// and tinted in the same way.
							iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);										
							backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);

							BitmapDrawable drawable = new BitmapDrawable(getResources(), iconBitmap);
							backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
						}
					}
					
					try {
						slideMenu = (SlideMenu)findViewById(R.id.opelist_slideMenu);						
						
						try {
							// pref_tad03 holds a duration in seconds and is converted to
							// milliseconds, so "0.3" becomes 300. If it doesn't parse, for example
							// when it is missing, Constants.Defaults.defaultValue is scaled by
							// 1000 instead. Both colours are prefixed with lbl_prefcolor.
							slideMenu.init(this, R.menu.activity_menu, this, (int)(1000 * (Double.parseDouble(prefs.getString("pref_tad03", "")))),getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
						}
						catch(Exception ex) {
							slideMenu.init(this, R.menu.activity_menu, this, 1000 * Constants.Defaults.defaultValue,getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)),getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
						}
						
						try {
							// Loads the menu logo from the private file named by pref_menulogo. If
							// that file can't be opened or decoded, the catch uses the bundled
							// logo_menu.
							try (FileInputStream in = openFileInput(prefs.getString("pref_menulogo", ""))) {
								Bitmap logoBitmap = BitmapFactory.decodeStream(in);
								logoDrawable = new BitmapDrawable(getResources(), logoBitmap);								
							}
						}
						catch(Exception ex) {							
							logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
						}
				
						buildSlideMenu(slideMenu, getString(R.string.lbl_prefcolor) + prefs.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());
						
						// Replaces the button's click handling with a menu toggle, hiding the soft
						// keyboard first.
						backButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								hideKeyboard();
								slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
							}
						});
					}
					catch(Exception ex) {
						// Any failure while setting up the slide menu hides the back button.
						// INVISIBLE keeps the button's space in the layout.
						backButton.setVisibility(View.INVISIBLE);
					}
				}
			}
			catch(Exception ex) {
				// Reached when the mode check itself throws, for example with a null extras
				// bundle. The back button then gets the same navigation listener as in navigation
				// mode.
				backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							Intent menuIntent;
							
							if (extras.getString("BCLILIST").equals("S")) {
								Bundle menuExtras = new Bundle();
								menuIntent = new Intent(OpeListActivity.this, ClienteListActivity.class);
								try {
									menuExtras.putString("TITOLO",
											extras.containsKey("TITOLO")
													&& !extras.getString("TITOLO").equals("") ? extras
													.getString("TITOLO") : getString(R.string.title_movimento));
								} catch (Exception e) {
									menuExtras.putString("TITOLO", getString(R.string.title_movimento));
								}
								menuExtras.putString("PARAM01", extras.getString("PARAM01"));
								menuExtras.putString("PARAM02", extras.getString("PARAM02"));
								menuExtras.putString("PARAM03", extras.getString("PARAM03"));
								menuExtras.putString("PARAM04", extras.getString("PARAM04"));
								menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
								menuIntent.putExtras(menuExtras);
								finish();
							} else {
								Bundle menuExtras = new Bundle();
								menuIntent = new Intent(OpeListActivity.this, MovimentoMainActivity.class);
								try {
									menuExtras.putString("TITOLO",
											extras.containsKey("TITOLO")
													&& !extras.getString("TITOLO").equals("") ? extras
													.getString("TITOLO") : getString(R.string.title_movimento));
								} catch (Exception e) {
									menuExtras.putString("TITOLO", getString(R.string.title_movimento));
								}
								menuExtras.putString("PARAM01", extras.getString("PARAM01"));
								menuExtras.putString("PARAM02", extras.getString("PARAM02"));
								menuExtras.putString("PARAM03", extras.getString("PARAM03"));
								menuExtras.putString("PARAM04", extras.getString("PARAM04"));
								menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));

								menuIntent.putExtras(menuExtras);
								finish();
							}
							
							startActivity(menuIntent);
						} catch (Exception e) {
							Bundle menuExtras = new Bundle();
							Intent menuIntent = new Intent(OpeListActivity.this, MovimentoMainActivity.class);
							try {
								menuExtras.putString("TITOLO",
										extras.containsKey("TITOLO")
												&& !extras.getString("TITOLO").equals("") ? extras
												.getString("TITOLO") : getString(R.string.title_movimento));
							} catch (Exception ex) {
								menuExtras.putString("TITOLO", getString(R.string.title_movimento));
							}
							menuIntent.putExtras(menuExtras);
							menuExtras.putString("PARAM01", extras.getString("PARAM01"));
							menuExtras.putString("PARAM02", extras.getString("PARAM02"));
							menuExtras.putString("PARAM03", extras.getString("PARAM03"));
							menuExtras.putString("PARAM04", extras.getString("PARAM04"));
							menuExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN"));

							menuIntent.putExtras(menuExtras);
							finish();
							startActivity(menuIntent);
						}
					}
				});
			}
			
			try {
				// The request is sent only when IDCARD is non-empty. A null bundle or a missing
				// IDCARD throws, the exception is swallowed, and no request is made, so the list
				// stays empty.
				if(!extras.getString("IDCARD").equals("")) {
					try{
						// Only an exact "S" enables the premio display. A missing MOSTRAPREMIO
						// throws on equals and counts as "N".
						mostraPremioFlag = extras.getString("MOSTRAPREMIO").equals("S") ? "S" : "N";
					}
					catch(Exception ex) {
						mostraPremioFlag = "N";
					}
	       			List<RequestParam> params = new ArrayList<RequestParam>();
	       			
		            // v01 carries the card id. v02=4 is added only when the premio display is
		            // enabled.
		            params.add(new RequestParam("v01", extras.getString("IDCARD")));	
		            if(mostraPremioFlag.equals("S")) {
		            	params.add(new RequestParam("v02", "4"));
		            }
		
		            // The result comes back through handleDocument.
		            task = new ServerRequestTask(this, "OPELIST", params).execute(new String[0]);
				}
			}
			catch(Exception ex) {}
		}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The home item toggles the slide menu, which is assigned only in menu mode. The item is
	    // still passed to the superclass afterwards.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
	        	break;                       
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		// Rechecks connectivity every time the screen returns to the foreground and shows the
		// offline message when the device is offline.
		super.onResume();
		
		updateNetworkState();
		if(!online) {
			// The view is looked up again here because onCreate's offline branch never assigns
			// errorView.
			errorView = (TextView)findViewById(R.id.opelist_txtErrors);
			errorView.setText(getResources().getString(R.string.msg_alert_offline_ko));
		}
	}
}
