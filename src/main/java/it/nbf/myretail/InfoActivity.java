/*
 * Shows the app's information screen, but only when the device is online and a login and password
 * are stored in the default SharedPreferences; otherwise an alert leads back to LoginActivity with
 * an ERRDESCR extra. onCreate colours the header, content, texts and menu button from preference
 * values that have resource defaults. It also loads custom icons and logos from app-private files,
 * with bundled fallbacks, and wires a SlideMenu that both the menu button and the home action
 * toggle. onResume rechecks connectivity each time and shows the offline alert again whenever the
 * network is down.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.Constants;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;

public class InfoActivity extends MenuActivity {

	private ImageView logoView;
    private LinearLayout headerLayout;
	private TextView emailView;
	private TextView descrView;
	private Button menuButton;
	private Bitmap decodedBitmap;
	private TextView titleView;
    private LinearLayout contentLayout;
    private Bundle intentExtras = new Bundle();
	private SlideMenu slideMenu;
	private BitmapDrawable logoDrawable;
	/**
	 * Default shared preferences, read in onCreate and again on every slide menu toggle, so colour
	 * values are re-read at each toggle.
	 */
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_layout);
        updateNetworkState();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The password check reads pref_password and falls back to pref_pwd only when that key is
		// absent. An empty result from either check counts as not logged in.
		if (online && (!preferences.getString("pref_login", "").equals(""))
                && (!preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals(""))) {
            intentExtras = getIntent().getExtras();
			menuButton = (Button) findViewById(R.id.info_menuButton);
			logoView = (ImageView) findViewById(R.id.info_imgLogo);
			headerLayout = (LinearLayout) findViewById(R.id.info_Header);
            contentLayout = (LinearLayout) findViewById(R.id.info_Layout);
			descrView = (TextView) findViewById(R.id.info_lblDescr);
			emailView = (TextView) findViewById(R.id.info_lblEmail);

			titleView = (TextView) findViewById(R.id.info_txtTitle);
            // Uses the TITOLO extra unless it is missing or empty, falling back to title_info.
            // With no extras at all, or a null TITOLO, the call throws and the catch sets the same
            // fallback.
            try {
                titleView.setText(intentExtras.containsKey("TITOLO") ? (intentExtras
                        .getString("TITOLO").equals("") ? (getString(R.string.title_info)) : intentExtras
                        .getString("TITOLO")) : getString(R.string.title_info));
            } catch (Exception e) {
                titleView.setText(getResources().getString(R.string.title_info));
            }

			setLayoutAndTextColors(headerLayout, titleView,
                    preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
                    preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
			setLayoutColor(contentLayout,
                    preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
			// The description and e-mail share the pref_fc02 text colour, and the e-mail also gets
			// pref_bc02 as its link colour.
			setTextViewColor(descrView,
                    preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
			setTextViewColor(emailView,
                    preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setLinkColor(emailView,
                    preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
			setButtonColors(menuButton,
                    preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
                    preferences.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
			// A non-empty pref_tb06 turns the menu button into a text label and skips the icon
			// entirely.
			if (!preferences.getString("pref_tb06", "").equals("")) {
				menuButton
                        .setText(preferences.getString("pref_tb06", ""));
			} else {
				try {
					try (FileInputStream file = openFileInput(preferences
                            .getString("pref_menuicon", "ic_menu"))) {
						decodedBitmap = BitmapFactory.decodeStream(file);
					}
					// The custom icon is scaled to the size of the bundled ic_menu and tinted with
					// pref_cb06. A missing file, a failed read or a null decode, which makes
					// createScaledBitmap throw, lands in the catch, which uses the bundled icon
					// with the same tint.
					BitmapDrawable image = new BitmapDrawable(getResources(),
							Bitmap.createScaledBitmap(decodedBitmap,
                                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(),
                                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
					menuButton.setCompoundDrawablesWithIntrinsicBounds(
                            tintDrawable(image,
                                    preferences.getString("pref_cb06", getString(R.string.lbl_cb06))),
                            null, null, null);

				} catch (Exception e) {
					decodedBitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_menu);

					menuButton.setCompoundDrawablesWithIntrinsicBounds(
							new BitmapDrawable(getResources(), (decodedBitmap)),
                            null, null, null);
					BitmapDrawable image = new BitmapDrawable(getResources(),
                            decodedBitmap);
					menuButton.setCompoundDrawablesWithIntrinsicBounds(
                            tintDrawable(image,
                                    preferences.getString("pref_cb06", getString(R.string.lbl_cb06))),
                            null, null, null);
				}

			}

			// Any failure while setting up the slide menu hides the menu button. The click
			// listener is set as the last step, so a failure before it leaves the button with no
			// action.
			try {
				slideMenu = (SlideMenu) findViewById(R.id.info_slideMenu);

				try {
					// pref_tad03 holds seconds as text and is passed on in milliseconds, so "0.3"
					// gives 300. The empty default fails to parse, and the catch then uses
					// Constants.Defaults.defaultValue seconds times 1000. Both colours get the
					// lbl_prefcolor prefix before they reach the menu.
					slideMenu.init(InfoActivity.this, R.menu.activity_menu, this, (int) (Double
									.parseDouble(preferences.getString("pref_tad03", "")) * 1000.0),
                            (getString(R.string.lbl_prefcolor) + preferences.getString(
                                    "pref_cc03", getResources().getString(R.string.lbl_cc03))),
                            (getString(R.string.lbl_prefcolor) + preferences.getString(
                                    "pref_cbc03", getResources().getString(R.string.lbl_cbc03))));
				} catch (Exception e) {
					slideMenu.init(InfoActivity.this, R.menu.activity_menu, this, Constants.Defaults.defaultValue.intValue() * 1000,
                            (getString(R.string.lbl_prefcolor) + preferences.getString(
                                    "pref_cc03", getResources().getString(R.string.lbl_cc03))),
                            (getString(R.string.lbl_prefcolor) + preferences.getString(
                                    "pref_cbc03", getResources().getString(R.string.lbl_cbc03))));
				}
				// The menu logo comes from the file named by pref_menulogo. With no such file, the
				// bundled logo_menu is used, and buildSlideMenu receives its bitmap.
				try {
					try (FileInputStream file = openFileInput(preferences
                            .getString("pref_menulogo", ""))) {
						Bitmap bmp = BitmapFactory.decodeStream(file);
						logoDrawable = new BitmapDrawable(getResources(), bmp);
					}
				} catch (Exception e) {
					logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
				}

				buildSlideMenu(
                        slideMenu,
						(getString(R.string.lbl_prefcolor) + preferences.getString("pref_c03",
								getResources().getString(R.string.lbl_c03))),
                        logoDrawable.getBitmap());
				menuButton.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View view) {
                        hideKeyboard();
						slideMenu.toggle(
                                (getString(R.string.lbl_prefcolor) + preferences.getString(
                                        "pref_cc03", getResources().getString(R.string.lbl_cc03))),
                                (getString(R.string.lbl_prefcolor) + preferences.getString(
                                        "pref_cbc03", getResources().getString(R.string.lbl_cbc03))));
					}
				});
			} catch (Exception e) {
				menuButton.setVisibility(View.INVISIBLE);
			}
			// The info logo file defaults to the name "logo" when pref_infologo is unset. A
			// failure to open or read it shows the bundled logo_informazioni.
			try {
				try (FileInputStream file = openFileInput(preferences.getString(
						"pref_infologo", "logo"))) {
					decodedBitmap = BitmapFactory.decodeStream(file);
				}
				logoView.setImageBitmap(decodedBitmap);

			} catch (Exception e) {
				decodedBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.logo_informazioni);
				logoView.setImageBitmap(decodedBitmap);

			}

			// An empty pref_infodescr1 or pref_infodescr2 is replaced by a bundled string
			// resource.
			if (preferences.getString("pref_infodescr1", "")
					.equals("")) {
				if ("S".equals("N")) {
					descrView
							.setText(getString(R.string.lbl_info_descr));
				} else {
					descrView
							.setText(getString(R.string.lbl_info_descrwl));
				}
			} else {
				if ("S".equals("N")) {
					descrView
							.setText(preferences.getString("pref_infodescr1",
									getString(R.string.lbl_info_descr)));
				} else {
					descrView
							.setText(preferences.getString("pref_infodescr1",
									getString(R.string.lbl_info_descrwl)));
				}

			}
			if (preferences.getString("pref_infodescr2", "")
					.equals("")) {
				if ("S".equals("N")) {
					emailView
							.setText(getString(R.string.lbl_info_email));
				} else {
					emailView
							.setText(getString(R.string.lbl_info_emailwl));
				}
			} else {
				if ("S".equals("N")) {
					emailView
							.setText(preferences.getString("pref_infodescr2",
									getString(R.string.lbl_info_email)));
				} else {
					emailView
							.setText(preferences.getString("pref_infodescr2",
									getString(R.string.lbl_info_emailwl)));
				}

			}
		} else {
			// This branch runs with the network up but no stored credentials. Confirming finishes
			// the screen and sends the user to LoginActivity with the offline message as ERRDESCR.
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setMessage(getString(R.string.msg_alert_offline_ko));
			dialog.setButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();
							Bundle b = new Bundle();
							Intent i = new Intent(InfoActivity.this, LoginActivity.class);
							b.putString("ERRDESCR", (getString(R.string.msg_alert_offline_ko)));
							i.putExtras(b);
							startActivity(i);
							finish();
						}
					});
			// Offline, onResume, which always follows, shows the same dialog.
			if (online) dialog.show();

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:

			// Toggles the slide menu with the same colours the menu button uses. Opened offline or
			// without credentials, the screen has no slide menu.
			if (slideMenu != null) slideMenu.toggle(
                    (getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03",
                            getResources().getString(R.string.lbl_cc03))),
                    (getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03",
                            getResources().getString(R.string.lbl_cbc03))));

			break;
		}
		// Every item, home included, is still passed to the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
        super.onResume();
		updateNetworkState();
		if (!online) {
			// Confirming cancels the dialog and replaces this screen with LoginActivity, carrying
			// msg_alert_offline_ko as ERRDESCR.
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setMessage(getString(R.string.msg_alert_offline_ko));
			dialog.setButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();
							Bundle b = new Bundle();
							Intent i = new Intent(InfoActivity.this, LoginActivity.class);
							b.putString("ERRDESCR", (getString(R.string.msg_alert_offline_ko)));
							i.putExtras(b);
							startActivity(i);
							finish();
						}
					});
			dialog.show();

		}

	}
    /**
     * Back handling is left entirely to handleBackPress.
     */
    @Override
    public void onBackPressed() {
        handleBackPress();
    }
}
