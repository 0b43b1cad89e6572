/*
 * Reads the HostData and ApplicationData elements of a parsed XML reply. Only when both report a
 * status of "0" does it copy the application fields into the default SharedPreferences and build
 * the in-memory menu and category lists. All the work happens in the constructor, and the getters
 * expose what it left behind. A non-zero HostData status fills the error message and a non-zero
 * ApplicationData status fills the description; in either case nothing is written to the
 * preferences. All preference writes go through one editor and are saved by a single commit at the
 * end of the success path.
 */
package it.nbf.evoapplibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lettura dei dati applicativi dal documento XML e salvataggio nelle preferenze
 *
 */

public class ConfigParser {
	
	/* variabili di classe */
	
	private String errorMessage = "";
	/**
	 * Filled with AD_descr only when ApplicationData reports a non-zero status; it stays empty on
	 * success.
	 */
	private String description = "";
	/**
	 * Section code of the previous menu row. A header entry is emitted whenever the next row's
	 * code differs, so the first row opens a section unless its own section code is empty.
	 */
	private String lastSectionCode = "";
	
	private SharedPreferences sharedPreferences;
	
	/**
	 * Menu entries in document order: section headers (last argument "S") interleaved with the
	 * rows (last argument "N") that follow them.
	 */
	private ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
	private ArrayList<Category> categories = new ArrayList<Category>();
	/**
	 * Scratch reference, used only while the constructor builds entries.
	 */
	private MenuItem2 currentItem;
	
	/* costruttori */

	public ConfigParser(Document doc, BaseActivity activityContext) {
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activityContext);
		
		XmlReader nodeReader;
		NodeList nodeList;
		Element element;

		nodeList = doc.getElementsByTagName("HostData");		
		nodeReader = new XmlReader();
		
	    // Processing goes on only when exactly one HostData element exists. Zero or several leave
	    // every result empty and write no preferences.
	    if (nodeList.getLength()==1) {
	    	element = (Element)nodeList.item(0);
			// Only an HD_stato of exactly "0" lets parsing go on to ApplicationData; any other
			// value builds errorMessage instead.
			if (nodeReader.getValue(element, "HD_stato").equals("0")) {
				nodeList = doc.getElementsByTagName("ApplicationData");				
				nodeReader = new XmlReader();
			    if (nodeList.getLength()==1) {
			    	element = (Element) nodeList.item(0);
					// Same rule as for HostData: exactly one ApplicationData element, with
					// AD_stato "0". Otherwise, with one element the description is filled, and
					// with zero or several nothing is filled.
					if (nodeReader.getValue(element, "AD_stato").equals("0")) 
					{
						// Every preference below is staged in this editor and is persisted only by
						// the commit at the end. An exception escaping before then means none of
						// them is saved.
						SharedPreferences.Editor spe = sharedPreferences.edit();
						spe.putString("pref_servtipo", nodeReader.getValue(element, "AD_SERV_tiposerv"));
						spe.putString("pref_servnumpdv", nodeReader.getValue(element, "AD_SERV_numpdv"));
						String valuta = nodeReader.getValue(element, "AD_SERV_importovaluta");
						// An empty currency falls back to the lbl_euro string, resolved by name
						// against the application package at run time rather than through a
						// compile-time resource field.
						if (valuta.equals(""))
							valuta = activityContext.getString(activityContext.getApplicationContext().getResources().getIdentifier("lbl_euro", "string", activityContext.getApplicationContext().getPackageName()));
						spe.putString("pref_servimportovaluta", valuta);
						spe.putString("pref_servdatacrea", nodeReader.getValue(element, "AD_SERV_datacrea"));
						try {
							// Credentials are written only for a non-empty login; otherwise any
							// login and password already stored stay untouched.
							if (!nodeReader.getValue(element, "AD_UTE_login").equals("") &&
								!nodeReader.getValue(element, "AD_UTE_login").equals("")) {
								spe.putString("pref_login", nodeReader.getValue(element, "AD_UTE_login"));
								spe.putString("pref_password", nodeReader.getValue(element, "AD_UTE_pwd"));
							}
						} catch (Exception e) { }
						spe.putString("pref_utentedatalastacc", nodeReader.getValue(element, "AD_UTE_datalastacc"));
						spe.putString("pref_pdvanag", nodeReader.getValue(element, "AD_PDV_anag"));
						spe.putString("pref_pdvid", nodeReader.getValue(element, "AD_PDV_idpdv"));
						spe.putString("pref_pdvragsoc", nodeReader.getValue(element, "AD_PDV_ragsoc"));
						spe.putString("pref_pdvindirizzo", nodeReader.getValue(element, "AD_PDV_indirizzo"));
						spe.putString("pref_pdvcap", nodeReader.getValue(element, "AD_PDV_cap"));
						spe.putString("pref_pdvcitta", nodeReader.getValue(element, "AD_PDV_citta"));
						spe.putString("pref_pdvprov", nodeReader.getValue(element, "AD_PDV_prov"));
						spe.putString("pref_pdvemail", nodeReader.getValue(element, "AD_PDV_email"));
						spe.putString("pref_pdvtel", nodeReader.getValue(element, "AD_PDV_tel"));
						spe.putString("pref_pdvidterm", nodeReader.getValue(element, "AD_PDV_idterm"));
						spe.putString("pref_termlimitepunti", nodeReader.getValue(element, "AD_TERM_limitepunti"));
						spe.putString("pref_termlimitepuntinum", nodeReader.getValue(element, "AD_TERM_limitepuntinum"));
						spe.putString("pref_termrichcardpassw", nodeReader.getValue(element, "AD_TERM_richcardpassw"));
						spe.putString("pref_limite", nodeReader.getValue(element, "AD_TERM_limitepunti"));
						// Starts as the raw text and is replaced below only for the listed package
						// or service types.
						String limiteVal = nodeReader.getValue(element, "AD_TERM_limitepuntinum");
						try {
							// For that package, or for service type "P", "B" or "E", the number is
							// read with a comma as decimal separator, divided by 100 and
							// reformatted with two decimals and a comma. For example "1500"
							// becomes "15,00" and "1234" becomes "12,34". A value that does not
							// parse leaves limiteVal as the raw text.
							if (activityContext.getPackageName().equals("it.nbf.evolvingesercente") || nodeReader.getValue(element, "AD_SERV_tiposerv").equals("P") ||
								nodeReader.getValue(element, "AD_SERV_tiposerv").equals("B") || nodeReader.getValue(element, "AD_SERV_tiposerv").equals("E")) {
								Double val = Double.parseDouble(nodeReader.getValue(element, "AD_TERM_limitepuntinum").replace(",", "."));
								val = val/100;
								limiteVal = new DecimalFormat("0.00").format(val).toString().replace(".", ",");
							}
						} catch (Exception e) { }
						spe.putString("pref_limiteval", limiteVal);
						spe.putString("pref_limitesottoscorta", nodeReader.getValue(element, "AD_TERM_sottoscorta"));
						spe.putString("pref_limitedescr", nodeReader.getValue(element, "AD_TERM_sottoscortamsg"));
						spe.putString("pref_campdatainizio", nodeReader.getValue(element, "AD_CAMP_datainiz"));
						spe.putString("pref_campdatafine", nodeReader.getValue(element, "AD_CAMP_datafine"));
						spe.putString("pref_campnrgiorni", nodeReader.getValue(element, "AD_CAMP_nrgiorni"));
						spe.putString("pref_camppuntoval", nodeReader.getValue(element, "AD_CAMP_puntoval"));
						spe.putString("pref_camptipocamp", nodeReader.getValue(element, "AD_CAMP_tipocamp"));
						spe.putString("pref_camptipoproc", nodeReader.getValue(element, "AD_CAMP_tipoproc"));
						spe.putString("pref_camprpunticamp", nodeReader.getValue(element, "AD_CAMP_rpunticamp"));
						spe.putString("pref_campstatocamp", nodeReader.getValue(element, "AD_CAMP_statocamp"));
						spe.putString("pref_campidrevisione", nodeReader.getValue(element, "AD_CAMP_idrevisione"));
						spe.putString("pref_camppuntovaln", nodeReader.getValue(element, "AD_CAMP_puntovaln"));
						spe.putString("pref_camppuntovalr", nodeReader.getValue(element, "AD_CAMP_puntovalr"));
						spe.putString("pref_c01", nodeReader.getValue(element, "AD_GRAF_c01"));
						spe.putString("pref_fc01", nodeReader.getValue(element, "AD_GRAF_fc01"));
						spe.putString("pref_c02", nodeReader.getValue(element, "AD_GRAF_c02"));
						spe.putString("pref_fc02", nodeReader.getValue(element, "AD_GRAF_fc02"));
						spe.putString("pref_bc02", nodeReader.getValue(element, "AD_GRAF_bc02"));
						spe.putString("pref_c03", nodeReader.getValue(element, "AD_GRAF_c03"));
						spe.putString("pref_fc03", nodeReader.getValue(element, "AD_GRAF_fc03"));
						spe.putString("pref_cc03", nodeReader.getValue(element, "AD_GRAF_cc03"));
						spe.putString("pref_cfc03", nodeReader.getValue(element, "AD_GRAF_cfc03"));
						spe.putString("pref_cbc03", nodeReader.getValue(element, "AD_GRAF_cbc03"));
						spe.putString("pref_sc03", nodeReader.getValue(element, "AD_GRAF_sc03"));
						spe.putString("pref_tb06", nodeReader.getValue(element, "AD_GRAF_tb06"));
						spe.putString("pref_cb06", nodeReader.getValue(element, "AD_GRAF_cb06"));
						spe.putString("pref_tb07", nodeReader.getValue(element, "AD_GRAF_tb07"));
						spe.putString("pref_cb07", nodeReader.getValue(element, "AD_GRAF_cb07"));
						spe.putString("pref_tb08", nodeReader.getValue(element, "AD_GRAF_tb08"));
						spe.putString("pref_cb08", nodeReader.getValue(element, "AD_GRAF_cb08"));
						spe.putString("pref_cb09", nodeReader.getValue(element, "AD_GRAF_cb09"));
						spe.putString("pref_tb09", nodeReader.getValue(element, "AD_GRAF_tb09"));
						spe.putString("pref_aic10", nodeReader.getValue(element, "AD_GRAF_aic10"));
						spe.putString("pref_ais10", nodeReader.getValue(element, "AD_GRAF_ais10"));
						spe.putString("pref_c11", nodeReader.getValue(element, "AD_GRAF_c11"));
						spe.putString("pref_fc11", nodeReader.getValue(element, "AD_GRAF_fc11"));
						spe.putString("pref_ca03", nodeReader.getValue(element, "AD_GRAF_ca03"));
						spe.putString("pref_lv03", nodeReader.getValue(element, "AD_GRAF_lv03"));
						spe.putString("pref_lvc03", nodeReader.getValue(element, "AD_GRAF_lvc03"));
						spe.putString("pref_lva03", nodeReader.getValue(element, "AD_GRAF_lva03"));
						spe.putString("pref_tad03", nodeReader.getValue(element, "AD_GRAF_tad03"));
						spe.putString("pref_scc03", nodeReader.getValue(element, "AD_GRAF_scc03"));
						spe.putString("pref_menuicon", nodeReader.getValue(element, "AD_GRAF_bgb06"));
						spe.putString("pref_backicon", nodeReader.getValue(element, "AD_GRAF_bgb07"));
						spe.putString("pref_actionicon", nodeReader.getValue(element, "AD_GRAF_bgb08"));
						spe.putString("pref_refreshicon", nodeReader.getValue(element, "AD_GRAF_bgb09"));
						spe.putString("pref_menulogo", nodeReader.getValue(element, "AD_GRAF_hbg03"));
						
					    spe.putString("pref_movcond_vis", nodeReader.getValue(element, "AD_MOVCOND_vis"));
					    spe.putString("pref_movcond_default", nodeReader.getValue(element, "AD_MOVCOND_default"));
					    spe.putString("pref_movcond_tipo", nodeReader.getValue(element, "AD_MOVCOND_tipo"));
					    spe.putString("pref_movcond_movimpdgtmin", nodeReader.getValue(element, "AD_MOVCOND_movimpdgtmin"));
					    spe.putString("pref_movcond_movimpdgtmax", nodeReader.getValue(element, "AD_MOVCOND_movimpdgtmax"));
					    spe.putString("pref_movcond_cardsaldomin", nodeReader.getValue(element, "AD_MOVCOND_cardsaldomin"));
					    spe.putString("pref_movcond_cardsaldomax", nodeReader.getValue(element, "AD_MOVCOND_cardsaldomax"));
					    spe.putString("pref_movcond_minvaltipo", nodeReader.getValue(element, "AD_MOVCOND_minvaltipo"));
					    spe.putString("pref_movcond_minvalvalore", nodeReader.getValue(element, "AD_MOVCOND_minvalvalore"));
					    spe.putString("pref_movcond_maxvaltipo", nodeReader.getValue(element, "AD_MOVCOND_maxvaltipo"));
					    spe.putString("pref_movcond_maxvalvalore", nodeReader.getValue(element, "AD_MOVCOND_maxvalvalore"));
					    spe.putString("pref_movcond_defvaltipo", nodeReader.getValue(element, "AD_MOVCOND_defvaltipo"));
					    spe.putString("pref_movcond_defvalvalore", nodeReader.getValue(element, "AD_MOVCOND_defvalvalore"));
					    spe.putString("pref_movcond_msg01", nodeReader.getValue(element, "AD_MOVCOND_msg01"));
					    spe.putString("pref_movcond_msg02", nodeReader.getValue(element, "AD_MOVCOND_msg02"));
					    spe.putString("pref_movcond_msg03", nodeReader.getValue(element, "AD_MOVCOND_msg03"));
					    spe.putString("pref_movcond_msg04", nodeReader.getValue(element, "AD_MOVCOND_msg04"));
					    spe.putString("pref_movcond_msg05", nodeReader.getValue(element, "AD_MOVCOND_msg05"));
	
						// pref_extranumparam is stored before the loop, so a non-numeric
						// AD_PARAM_num still saves that text while no extra param is stored. For a
						// count of 3, keys pref_extraparam01, 02 and 03 receive AD_PARAM_extra01,
						// 02 and 03.
						try {
						    spe.putString("pref_extranumparam", nodeReader.getValue(element, "AD_PARAM_num"));
							for (int i = 0; i < Integer.parseInt(nodeReader.getValue(element, "AD_PARAM_num")); i++) {
								try {
								    spe.putString("pref_extraparam" + String.format("%02d", i + 1), nodeReader.getValue(element, "AD_PARAM_extra" + String.format("%02d", i + 1)));
								}
								catch(Exception e) { }
							}
						}
						catch(Exception e) { }
						
						try {
							
							Element el = null;
							Node n = null;
							NodeList nl = null;
	
							/* estraggo le voci di menu da ApplicationData/AD_ArrayOf_menulist */
							
							nl = element.getElementsByTagName("AD_ArrayOf_menulist");
							if(nl != null) {
								// Only the first AD_ArrayOf_menulist is walked, and only its
								// direct children. With no such element, item(0) is null and the
								// call throws; the catch below then leaves the menu empty and
								// pref_menupers unset.
								if (nl.item(0).hasChildNodes()) {									
									for (n = nl.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
										if (n.getNodeType() == Node.ELEMENT_NODE) {
									  		// Whitespace text nodes between rows are skipped by
									  		// the element-type check. Rows whose AD_codice is
									  		// empty are skipped entirely and produce neither a row
									  		// nor a section header.
									  		el = (Element) n;
										
									  		/* alloco un nuovo item */
									  		
									  		if (!nodeReader.getValue(el, "AD_codice").equals("") && (nodeReader.getValue(el, "AD_codice")!= null)) {
										  		
										  		// The CREDITS row also copies its first three params
										  		// into the pref_info keys. It is then added to the
										  		// menu like any other row.
										  		if (nodeReader.getValue(el, "AD_codice").equals("CREDITS")) 
										  		{
													spe.putString("pref_infologo", nodeReader.getValue(el, "AD_param01"));
													spe.putString("pref_infodescr1", nodeReader.getValue(el, "AD_param02"));
													spe.putString("pref_infodescr2", nodeReader.getValue(el, "AD_param03"));
										  		}
	
										  		// A header entry, carrying only section code,
										  		// section title and offline value, precedes the
										  		// first row of each run of equal section codes. Rows
										  		// of one section must be contiguous, or that section
										  		// gets a second header.
										  		if (!lastSectionCode.equals(nodeReader.getValue(el, "AD_sezcodice"))) {									  		
										  			currentItem = new MenuItem2(nodeReader.getValue(el, "AD_sezcodice"), nodeReader.getValue(el, "AD_seztitolo"), "", "", "", "", "", 
										  					nodeReader.getValue(el, "AD_offline"), "", "", "", "", "", "", "S");	
											  		menuItems.add(currentItem);									  			
										  		}

										  		// The seventh argument is the icon file name, the
										  		// text after the last '/'. For example
										  		// "img/menu/home.png" gives "home.png", and a value
										  		// with no '/' is kept whole because lastIndexOf
										  		// returns -1.
										  		currentItem = new MenuItem2(nodeReader.getValue(el, "AD_sezcodice"), nodeReader.getValue(el, "AD_seztitolo"), nodeReader.getValue(el, "AD_codice"), 
										  				nodeReader.getValue(el, "AD_titolo1"), nodeReader.getValue(el, "AD_titolo2"), nodeReader.getValue(el, "AD_icona"), nodeReader.getValue(el, "AD_icona").substring(nodeReader.getValue(el, "AD_icona").lastIndexOf('/') + 1), 
										  				nodeReader.getValue(el, "AD_offline"), nodeReader.getValue(el, "AD_param01"), nodeReader.getValue(el, "AD_param02"), nodeReader.getValue(el, "AD_param03"), nodeReader.getValue(el, "AD_param04"), nodeReader.getValue(el, "AD_param05"), nodeReader.getValue(el, "AD_param06"), "N");	
								  		
										  		menuItems.add(currentItem);
										  		
										  		// Updated after each row, so the next row is
										  		// compared with this one's section.
										  		lastSectionCode = nodeReader.getValue(el, "AD_sezcodice");
									  		}
									  		
										}
									}

									// Set only when the menu list had children and the loop
									// finished without an exception.
									spe.putString("pref_menupers", "S");

								}
							}
				  		
						} catch (Exception e) { 
							e.printStackTrace();
						}
						
						/* categorie prodotto: righe AD_categ di ApplicationData/AD_ArrayOf_categlist (le legge CategoriaActivity) */
						NodeList categoryRows = element.getElementsByTagName("AD_categ");
						// getElementsByTagName searches all descendants of ApplicationData, so
						// every AD_categ is collected in document order whatever its parent.
						for (int i = 0; i < categoryRows.getLength(); i++) {
							Element row = (Element) categoryRows.item(i);
							categories.add(new Category(nodeReader.getValue(row, "AD_CAT_codice"), nodeReader.getValue(row, "AD_CAT_descr"), nodeReader.getValue(row, "AD_CAT_codprod")));
						}

						// commit writes synchronously and is reached only on the path where both
						// statuses were "0".
						spe.commit();
					}
						
					else
						description = nodeReader.getValue(element, "AD_descr");
			    }
			}
			else
				errorMessage = nodeReader.getValue(element, "HD_descr") + "\n " + activityContext.getString(activityContext.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", activityContext.getApplicationContext().getPackageName())) +
				java.lang.String.format("%4s", java.lang.String.format("%4s", Math.abs(Integer.parseInt(nodeReader.getValue(element, "HD_stato")))).replace(' ', '0')) + ")";
	    }
	}

	/**
	 * Empty unless HostData had a non-zero status; then it holds HD_descr, the lbl_errhd label and
	 * the zero-padded status code.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Holds AD_descr when ApplicationData reported a non-zero status; otherwise empty.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the field itself, so changes made by the caller affect this parser's list.
	 */
	public ArrayList<MenuItem2> getMenuItems() {
		return menuItems;
	}

	/**
	 * The product categories of the configuration, for BaseActivity.writeRecords.
	 */
	public ArrayList<Category> getCategories() {
		// Returns the field itself; it is empty unless both statuses were "0".
		return categories;
	}
}
