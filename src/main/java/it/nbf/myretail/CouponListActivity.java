/*
 * Shows the coupons of one card in a list that is fetched from the server in blocks. onCreate
 * checks connectivity and the stored credentials, styles the screen from preferences and sends a
 * COUPONLIST request for the IDCARD extra. handleDocument receives the reply, parses it with the
 * shared coupons list, fills the adapter and keeps the next block number in blocCode. Tapping a
 * coupon, or receiving a single coupon when BCOUPON is S, opens CouponGetActivity. Tapping the
 * load-more row requests the next block, whose reply goes through handleDocument again. Moving to
 * the coupon, client-list and main screens forwards the caller's TITOLO, PARAM01 to PARAM04 and
 * TIPOMAIN extras.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.nbf.evoapplibrary.CouponRow;
import it.nbf.evoapplibrary.CouponListParser;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.XmlReader;
import it.nbf.evoapplibrary.ServerRequestTask;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CouponListActivity extends MenuActivity {

	private TextView titleText;
	private CouponAdapter couponAdapter;
	private ListView couponList;
	private TextView emptyLabel;
	private LinearLayout headerLayout;
	private LinearLayout listLayout;
	private Button backButton;
	/**
	 * Holds the most recently started request task; each new COUPONLIST request overwrites it.
	 */
	private AsyncTask<?, ?, ?> serverTask;
	
	/**
	 * True only when the BCOUPON extra equals "S"; it enables opening a lone coupon directly.
	 */
	private Boolean hasCouponFlag;
	private SharedPreferences preferences;
	/**
	 * Starts as an empty Bundle so it is non-null on the offline path; otherwise onCreate replaces
	 * it with the launching intent's extras.
	 */
	private Bundle extras;
	private Integer retryCount;
	private Integer pageIndex;
	private Integer sortOrder;
	private Integer filterMode;
	/**
	 * Block number sent as nbloc by the load-more row; it starts at 1 and each parsed reply
	 * replaces it.
	 */
	private Integer blocCode;
	/**
	 * Only ever set to 0 in onCreate, so the list is scrolled to the top after each reply.
	 */
	private Integer selectedPosition;

	private Bitmap backIconBitmap;
	private CouponRow selectedCoupon;
	private CouponListParser couponResponse;

	/**
	 * Rows that persist across replies; the parser receives this list and the load-more handler
	 * removes rows from it by position.
	 */
	private List<CouponRow> coupons;

	/**
	 * A false appResult shows appError. Otherwise only a COUPONLIST reply with exactly one
	 * HostData element is processed, and any other reply is dropped silently. An exception
	 * anywhere inside shows the generic lbl_erroreope dialog instead.
	 */
	@Override
	public void handleDocument(Boolean appResult,
			Document response, String opName, String appError) {

		try {
			AlertDialog alertDialog;

			if (appResult) {
				if (opName.equals("COUPONLIST")) {

					NodeList hostNodes = response.getElementsByTagName("HostData");
					new XmlReader();
					if (hostNodes.getLength() == 1) {

						couponResponse = new CouponListParser(response,
								this,
								coupons);
						// Read before the message and error checks, so the next load-more uses the
						// new block even when a message is shown.
						blocCode = couponResponse.getNextBlock();
						// A non-empty message takes precedence over both the error and the list;
						// in that case the list is not rebuilt.
						if (!couponResponse.getMessage().equals("")) {
							alertDialog = new AlertDialog.Builder(CouponListActivity.this).create();
							alertDialog.setMessage(couponResponse.getMessage());
							alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							alertDialog.show();

						} else if (couponResponse.getError().equals("")) {

							// Reached only when message and error are both empty; every such reply
							// replaces the previous adapter.
							couponAdapter = new CouponAdapter(this,
									R.layout.couponlistrow_layout, couponResponse.getCoupons());

							couponList.setAdapter(couponAdapter);

							try {
								// Any failure to scroll is ignored so that the listener is still
								// attached below.
								couponList.setSelection(selectedPosition);
							} catch (Exception e) {}

							if (couponResponse.getCoupons().size() > 0) {
								// Example: a reply with one row and BCOUPON=S opens that coupon
								// immediately and closes this screen. A reply with two rows, or
								// with BCOUPON missing, shows the list instead.
								if ((couponResponse.getCoupons().size() == 1) && hasCouponFlag) {
									selectedCoupon = (CouponRow) couponResponse.getCoupons().get(0);
									Bundle coupongetBundle = new Bundle();
									Intent coupongetIntent = new Intent(this,
											CouponGetActivity.class);

									try {
										// If reading extras throws, BCLILIST falls back to "N",
										// which the coupon screen receives.
										coupongetBundle.putString("BCLILIST", extras.getString("BCLILIST"));
									} catch (Exception e) {
										coupongetBundle.putString("BCLILIST", "N");
									}
									coupongetBundle.putString("IDCARD",extras.getString("IDCARD"));
									coupongetBundle.putString("IDCOUPON",selectedCoupon.getId());
									try {
										// A non-empty TITOLO is forwarded; a missing or empty
										// TITOLO gives title_coupon. A throw while reading it,
										// such as a null value reaching equals, also gives
										// title_coupon.
										coupongetBundle.putString("TITOLO",
												((extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ?
												extras.getString("TITOLO") : getString(R.string.title_coupon)));
									} catch (Exception e) {
										coupongetBundle.putString("TITOLO",getString(R.string.title_coupon));
									}
									coupongetBundle.putString("PARAM01",extras.getString("PARAM01"));
									coupongetBundle.putString("PARAM02",extras.getString("PARAM02"));
									coupongetBundle.putString("PARAM03",extras.getString("PARAM03"));
									coupongetBundle.putString("PARAM04",extras.getString("PARAM04"));
									coupongetBundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
									// COUPONMAIN "S" is set only on this automatic path, not when
									// the user taps a row.
									coupongetBundle.putString("COUPONMAIN", "S");
									coupongetIntent.putExtras(coupongetBundle);
									startActivity(coupongetIntent);
									finish();
								} else {

									// A new listener is attached with each non-empty reply, so it
									// reads the latest blocCode and rows.
									AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
										@SuppressWarnings({ "rawtypes", "unchecked" })
										public void onItemClick(AdapterView parent, View view, int position, long id) {

											selectedCoupon = (CouponRow) parent.getItemAtPosition(position);

											// A row of type "N" is the load-more row, not a coupon.
											// The tapped index is removed from coupons and the
											// card's next block (blocCode) is requested. The reply
											// comes back through handleDocument and rebuilds the
											// adapter and this listener.
											if (selectedCoupon.getRowType().equals("N")) {
												List<RequestParam> requestParamsGetCoupon = new ArrayList<RequestParam>();
												requestParamsGetCoupon.add(new RequestParam("nbloc",blocCode.toString()));
												requestParamsGetCoupon.add(new RequestParam("v01", extras.getString("IDCARD")));

												coupons.remove(position);

												serverTask = new ServerRequestTask(CouponListActivity.this,"COUPONLIST",requestParamsGetCoupon).execute();

											} else {

												// A normal coupon row opens CouponGetActivity with
												// the same extras as the automatic path, minus
												// COUPONMAIN.
												Bundle coupongetBundle = new Bundle();
												Intent coupongetIntent = new Intent(CouponListActivity.this,CouponGetActivity.class);
												try {
													coupongetBundle.putString("BCLILIST", extras.getString("BCLILIST"));
												} catch (Exception e) {
													coupongetBundle.putString("BCLILIST", "N");
												}
												coupongetBundle.putString("IDCARD",extras.getString("IDCARD"));
												coupongetBundle.putString("IDCOUPON",selectedCoupon.getId());
												try {
													coupongetBundle.putString("TITOLO",
															((extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ?
															extras.getString("TITOLO") : getString(R.string.title_coupon)));
												} catch (Exception e) {
													coupongetBundle.putString("TITOLO",getString(R.string.title_coupon));
												}
												coupongetBundle.putString("PARAM01",extras.getString("PARAM01"));
												coupongetBundle.putString("PARAM02",extras.getString("PARAM02"));
												coupongetBundle.putString("PARAM03",extras.getString("PARAM03"));
												coupongetBundle.putString("PARAM04",extras.getString("PARAM04"));
												coupongetBundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
												coupongetIntent.putExtras(coupongetBundle);
												startActivity(coupongetIntent);
												finish();
											}
										}
									};

									couponList.setOnItemClickListener(itemClickListener);
								}

							}
							else {
								// With zero rows only the empty label becomes visible, and no
								// click listener is attached.
								emptyLabel.setVisibility(View.VISIBLE);
							}
						} else {
							// The parser reported an error, so it is shown instead of the list.
							alertDialog = new AlertDialog.Builder(CouponListActivity.this).create();
							alertDialog.setMessage(couponResponse.getError());
							alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							alertDialog.show();
						}
					} 
				}
			} else {

				// The request itself failed, and appError is shown as received.
				alertDialog = new AlertDialog.Builder(CouponListActivity.this).create();
				alertDialog.setMessage(appError);
				alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				alertDialog.show();
			}

		} catch (Exception e) {

			AlertDialog alertDialog = new AlertDialog.Builder(CouponListActivity.this).create();
			alertDialog.setMessage(getString(R.string.lbl_erroreope));
			alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alertDialog.show();


		}
	}

	/**
	 * Back key and back button are separate paths. The key goes through handleBackPress, while the
	 * button builds its own navigation below.
	 */
	@Override
	public void onBackPressed(){
		// Codice di ritorno
		handleBackPress();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults are set before the credential check so the fields are non-null even when that
		// path ends at the login screen.
		hasCouponFlag = false;
		extras = new Bundle();
		retryCount = 0;
		pageIndex = 0;
		sortOrder = 0;
		filterMode = 0;
		blocCode = 1;
		selectedPosition = 0;
		coupons = new LinkedList<CouponRow>();
		setContentView(R.layout.couponlist_layout);
		updateNetworkState();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Goes to login when the device is offline, when pref_login is empty, or when the password
		// is empty. The password is read from pref_password, falling back to pref_pwd.
		if (!online || preferences.getString("pref_login", "").equals("") 
				|| ((!preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals("")) ? false : true)) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
			alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					Bundle loginExtras = new Bundle();
					Intent loginIntent = new Intent(CouponListActivity.this, LoginActivity.class);
					loginExtras.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
					loginIntent.putExtras(loginExtras);
					startActivity(loginIntent);
					finish();
				}
			});
			alertDialog.show();

		}
		else {
			// Replaces the empty Bundle only on the online path; the back button and the request
			// read it from here on.
			extras = getIntent().getExtras();

			backButton = (Button) findViewById(R.id.couponlist_btnIndietro);
			emptyLabel = (TextView) findViewById(R.id.couponlist_lblEmpty);
			titleText = (TextView) findViewById(R.id.couponlist_txtTitle);
			headerLayout = (LinearLayout) findViewById(R.id.couponlist_Header);
			listLayout = (LinearLayout) findViewById(R.id.couponlist_Layout);

			couponList = (ListView) findViewById(R.id.lst_coupon);
			coupons.clear();

			headerLayout = (LinearLayout) findViewById(R.id.couponlist_Header);
			titleText.setText(getResources().getString(R.string.title_couponlist));

			// Each colour comes from preferences, with a resource string as the default when the
			// key is unset.
			setLayoutAndTextColors(headerLayout, titleText, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), 
					preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));

			setLayoutColor(listLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));

			setTextViewColor(emptyLabel, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));

			setButtonColors(backButton, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));

			// A custom back-button text in pref_tb07 replaces the icon entirely.
			if (!preferences.getString("pref_tb07", "").equals("")) {
				backButton.setText(preferences.getString("pref_tb07", ""));
			}
			else {

				try {
					// Loads the icon from the app's private files under the name in pref_backicon,
					// which defaults to "ic_back".
					try (FileInputStream in = openFileInput(preferences.getString("pref_backicon", "ic_back"))) {
						backIconBitmap = BitmapFactory.decodeStream(in);
					}
					// Scales the loaded icon to the bundled ic_back's width and height so that a
					// custom file matches the default size.
					BitmapDrawable backIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(backIconBitmap,
							BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getWidth(),
							BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getHeight(),
							true)); 
					backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(backIcon, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);

				} catch (Exception e) {
					// If the file is missing or cannot be decoded, the bundled ic_back is used,
					// still tinted with pref_cb07.
					backIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
					backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), backIconBitmap), null, null, null);

					BitmapDrawable backIcon = new BitmapDrawable(getResources(), backIconBitmap); 
					backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(backIcon, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
				}
			}

			try {
				// A missing BCOUPON makes getString return null, equals throws, and the catch
				// leaves the flag false.
				hasCouponFlag = extras.getString("BCOUPON").equals("S") ? true : false;
			} catch (Exception e) {
				hasCouponFlag = false;
			}

			backButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					hideKeyboard();
					// Returns to the client list only when BCLILIST is exactly "S"; any other
					// value, including null, goes to CouponMainActivity.
					if ("S".equals(extras.getString("BCLILIST"))) {
						Bundle clientListBundle = new Bundle();
						Intent clientListIntent = new Intent(CouponListActivity.this, ClienteListActivity.class);
						try {
							clientListBundle.putString("TITOLO",
									((extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ?
									extras.getString("TITOLO") : getString(R.string.title_coupon)));
						} catch (Exception e) {
							clientListBundle.putString("TITOLO",getString(R.string.title_coupon));
						}
						clientListBundle.putString("PARAM01",extras.getString("PARAM01"));
						clientListBundle.putString("PARAM02",extras.getString("PARAM02"));
						clientListBundle.putString("PARAM03",extras.getString("PARAM03"));
						clientListBundle.putString("PARAM04",extras.getString("PARAM04"));
						clientListBundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
						clientListIntent.putExtras(clientListBundle);
						// This screen is finished before the client list starts, so it does not
						// stay on the back stack.
						CouponListActivity.this.finish();
						startActivity(clientListIntent);
					}
					else {
						Bundle mainExtras = new Bundle();
						try {
							mainExtras.putString("TITOLO",
									((extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("")) ?
									extras.getString("TITOLO") : getString(R.string.title_coupon)));
						} catch (Exception e) {
							mainExtras.putString("TITOLO",getString(R.string.title_coupon));
						}
						mainExtras.putString("PARAM01",extras.getString("PARAM01"));
						mainExtras.putString("PARAM02",extras.getString("PARAM02"));
						mainExtras.putString("PARAM03",extras.getString("PARAM03"));
						mainExtras.putString("PARAM04",extras.getString("PARAM04"));
						try { 
							mainExtras.putString("TIPOMAIN", extras.getString("TIPOMAIN")); 
						} catch (Exception e) {}

						Intent mainIntent = new Intent(CouponListActivity.this, CouponMainActivity.class);
						mainIntent.putExtras(mainExtras);
						startActivity(mainIntent);
						finish();
					}
				}
			});

			// Without IDCARD no request is sent, handleDocument never runs and the list stays
			// empty.
			if (extras.containsKey("IDCARD")) {
				List<RequestParam> requestParams = new ArrayList<RequestParam>();
				requestParams.add(new RequestParam("v01", extras.getString("IDCARD")));
				// The first request has no nbloc; only later load-more requests send one.
				serverTask = new ServerRequestTask(this,"COUPONLIST",requestParams).execute();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateNetworkState();
		if (!online) {
			AlertDialog alertDialog = new AlertDialog.Builder(CouponListActivity.this).create();
			alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
			alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					Bundle loginExtras = new Bundle();
					Intent loginIntent = new Intent(CouponListActivity.this, LoginActivity.class);
					loginExtras.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
					loginIntent.putExtras(loginExtras);
					startActivity(loginIntent);
					finish();
				}
			});
			alertDialog.show();

		} 
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hideKeyboard();
		return true;
	}

}
