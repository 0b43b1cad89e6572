/*
 * Shows one coupon fetched from the server by its IDCOUPON extra and lets the user confirm it,
 * which sends a second request and then opens an outcome screen. onCreate checks the network state
 * and stored credentials, binds and colours the views, wires the three buttons and starts the
 * COUPONGET request. handleDocument receives each service response and branches on its service
 * name. The COUPONGET branch fills the display and stores the coupon fields in instance strings,
 * and the COUPONTAG branch later forwards those same strings to CouponEsitoActivity, so a tag
 * response carries real data only after a get response has filled them. The tagRequested flag is
 * shared by the confirm handler, handleDocument and onResume, and blocks a second COUPONTAG
 * request while one is pending.
 */
package it.nbf.myretail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.BaseActivity;
import it.nbf.evoapplibrary.CouponInfo;
import it.nbf.evoapplibrary.CouponParser;
import it.nbf.evoapplibrary.ResponseParser;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServerRequestTask;
import it.nbf.evoapplibrary.XmlReader;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CouponGetActivity extends BaseActivity {

    /**
     * Set when a COUPONTAG request is sent and cleared on its response and in onResume; while it
     * is true, confirm clicks send nothing.
     */
    private Boolean tagRequested = false;

    /**
     * Starts as an empty Bundle and is replaced by the launching intent's extras in onCreate, only
     * when the access checks pass. IDCOUPON, TITOLO, PARAM01 to PARAM04 and the navigation keys
     * are all read from it.
     */
    private Bundle extras = new Bundle();

    /**
     * Hold the parser and coupon data from the most recent COUPONGET response; they are rebuilt on
     * every such response.
     */
    private CouponParser couponParser;
    private CouponInfo couponInfo;

    /**
     * Set only when a COUPONTAG response has exactly one HostData element.
     */
    private ResponseParser couponTagParser;

    private SharedPreferences preferences;

    private LinearLayout mainLayout;
    private LinearLayout headerLayout;
    private Button confirmButton;
    private Button cancelButton;
    private Button backButton;
    private TextView dataLabel;
    private TextView titleView;
    private TextView couponTitleView;
    private TextView subtitleView;
    private TextView validityView;
    private TextView pickupValidityView;
    private TextView pickupValidityLabel;
    private TextView usageValidityView;
    private TextView usageValidityLabel;
    private TextView priceDescr1View;
    private TextView priceDescr2View;
    private TextView descrView;
    private TextView usageModeView;
    private TextView conditionsView;
    private TextView descrLabel;
    private TextView usageModeLabel;
    private TextView conditionsLabel;

    /**
     * Display strings filled by a successful COUPONGET response and forwarded unchanged in the
     * COUPONTAG handoff; they stay empty if no get response has succeeded. couponTitle already
     * carries the lbl_coupon prefix, and validity carries the lbl_validofinoal prefix when it is
     * not empty.
     */
    private String couponTitle = "";
    private String subtitle = "";
    private String validity = "";
    private String priceFull = "";
    private String priceDiscounted = "";
    private String discountPercent = "";
    private String advertising = "";
    private String couponType = "";

    /**
     * Reused for each icon decoded in onCreate, so it holds whichever bitmap was decoded last.
     */
    private Bitmap iconBitmap;

    /**
     * Checks svcOutcome first: false shows svcErrDsc in a dialog. On success, svcName picks the
     * COUPONGET or COUPONTAG branch, and any other name is ignored. Any exception thrown while
     * handling, such as a parser failure or a null field, is caught at the end and shown as the
     * generic lbl_erroreope message, so a malformed response ends in a dialog instead of
     * propagating out of this method.
     */
    @Override
    public void handleDocument(Boolean svcOutcome, Document svcOutput, String svcName, String svcErrDsc) {

        try {
            if (svcOutcome) {
                if (svcName.equals("COUPONGET")) {
                    couponParser = new CouponParser(svcOutput, this);
                    // Errors are checked in order: the service error first, then the parameter
                    // error. The coupon is shown only when both are empty, and each failure shows
                    // its own text in a dialog with a single OK button that just closes it.
                    if (couponParser.getServiceError().equals("")) {
                        //Nessun messaggio di errore ritornato dal servizio. Ok.
                        if (couponParser.getParamError().equals("")) {

                            // The confirm and cancel buttons are made visible only on this success
                            // path.
                            confirmButton.setVisibility(View.VISIBLE);
                            cancelButton.setVisibility(View.VISIBLE);

                            //Letti i dati del coupon
                            couponInfo = couponParser.getCoupon();

                            // The summary label is switched to lbl_riepilogoconsumo only once a
                            // coupon has been read.
                            dataLabel.setText(getString(R.string.lbl_riepilogoconsumo));
                            // Example: a coupon titled "Spesa" gives the lbl_coupon text, then ":
                            // ", then "Spesa". validity stays empty when the coupon has no end
                            // date, so no bare prefix is shown.
                            couponTitle = getString(R.string.lbl_coupon) + ": " + couponInfo.getTitle();
                            subtitle = couponInfo.getSubtitle();
                            validity = couponInfo.getValidUntil();
                            if (!validity.equals("")) {
                                validity = getString(R.string.lbl_validofinoal) + " " + validity;
                            }
                            // Prices are kept as the raw strings from the coupon. The formatting
                            // below treats them as hundredths, so "1250" gives 1250 / 100 = 12.5,
                            // displayed as 12.50 with the default locale's decimal separator.
                            priceFull = couponInfo.getFullPrice();
                            priceDiscounted = couponInfo.getDiscountedPrice();
                            discountPercent = couponInfo.getDiscountPercent();
                            advertising =  couponInfo.getAdvertising();
                            couponType = couponInfo.getType();

                            couponTitleView.setText(couponTitle);
                            // A subtitle that repeats the coupon's own title is hidden.
                            if (couponInfo.getTitle().equals(subtitle)) {
                                subtitleView.setText("");
                            } else {
                                subtitleView.setText(subtitle);
                            }
                            validityView.setText(validity);
                            // The type decides what the two price lines show: "P" shows prices, an
                            // empty type shows the discount percent, and "A" shows the advertising
                            // text. Any other type leaves both price lines untouched.
                            if (couponType.equals("P")) { //Prezzo
                                // Equal full and discounted prices leave no reduction to show, so
                                // only the coupon price line appears, with the currency after the
                                // amount. Different prices show both lines, with the currency
                                // before the amount. The currency text comes from
                                // pref_servimportovaluta and defaults to lbl_euro.
                                if (priceFull.equals(priceDiscounted)) {
                                    priceDescr1View.setVisibility(View.VISIBLE);
                                    try {
                                        // A price that is empty or not a number makes parseFloat
                                        // throw. The catch blanks only this line and leaves the
                                        // rest of the display intact. Example: "990" gives 990 /
                                        // 100 = 9.9, shown as 9.90.
                                        priceDescr1View.setText(getString(R.string.lbl_prezzocouponiamo) + ": " + new DecimalFormat("0.00").format(Float.parseFloat(priceDiscounted) / 100.0).toString() + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)));
                                    } catch (Exception e) {
                                        priceDescr1View.setText("");
                                    }
                                    priceDescr2View.setVisibility(View.INVISIBLE);
                                } else {
                                    priceDescr1View.setVisibility(View.VISIBLE);
                                    priceDescr2View.setVisibility(View.VISIBLE);
                                    try {
                                        priceDescr1View.setText(getString(R.string.lbl_prezzointero) + ": "  + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + new DecimalFormat("0.00").format(Float.parseFloat(priceFull) / 100.0).toString() + "");
                                    } catch (Exception e) {
                                        priceDescr1View.setText("");
                                    }
                                    try {
                                        priceDescr2View.setText("" + getString(R.string.lbl_prezzocouponiamo) + ": " + preferences.getString("pref_servimportovaluta", getResources().getString(R.string.lbl_euro)) + " " + new DecimalFormat("0.00").format(Float.parseFloat(priceDiscounted) / 100.0).toString());
                                    } catch (Exception e) {
                                        priceDescr2View.setText("");
                                    }
                                }
                            } else {
                                if (couponType.equals("")) {
                                    priceDescr1View.setVisibility(View.VISIBLE);
                                    // discountPercent is shown exactly as received, followed by
                                    // the lbl_perc text, with no numeric parsing, so a non-numeric
                                    // value cannot fail here.
                                    priceDescr1View.setText(getString(R.string.lbl_sconto)  + ": "  + discountPercent +  " " + getString(R.string.lbl_perc));
                                    priceDescr2View.setVisibility(View.INVISIBLE);
                                } else {
                                    if (couponType.equals("A")) {
                                        priceDescr1View.setVisibility(View.VISIBLE);
                                        priceDescr1View.setText(advertising);
                                        priceDescr2View.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }

                            // Description, usage mode and conditions each show their label only
                            // when the coupon has text for them. When the text is empty, the label
                            // is hidden with GONE so it takes no space, and the value view keeps
                            // whatever text it already had.
                            if (!couponInfo.getDescription().equals("") && couponInfo.getDescription() != null) {
                                descrView.setText(couponInfo.getDescription());
                                descrLabel.setVisibility(View.VISIBLE);
                            } else {
                                descrLabel.setVisibility(View.GONE);
                            }
                            // Pickup and usage validity rows are always hidden on this screen,
                            // whatever the coupon holds.
                            pickupValidityView.setVisibility(View.GONE);
                            pickupValidityLabel.setVisibility(View.GONE);
                            usageValidityView.setVisibility(View.GONE);
                            usageValidityLabel.setVisibility(View.GONE);
                            if (!couponInfo.getUsageMode().equals("") && couponInfo.getUsageMode() != null) {
                                usageModeView.setText(couponInfo.getUsageMode());
                                usageModeLabel.setVisibility(View.VISIBLE);
                            } else {
                                usageModeLabel.setVisibility(View.GONE);
                            }
                            if (!couponInfo.getConditions().equals("") && couponInfo.getConditions() != null) {
                                conditionsView.setText(couponInfo.getConditions());
                                conditionsLabel.setVisibility(View.VISIBLE);
                            } else {
                                conditionsLabel.setVisibility(View.GONE);
                            }

                        } else {
                            AlertDialog alertDialog;
                            //Alcuni parametri non sono validi. Mostra il messaggio di errore specifico.
                            alertDialog = new AlertDialog.Builder(CouponGetActivity.this).create();
                            alertDialog.setMessage(couponParser.getParamError());
                            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @SuppressWarnings("deprecation")
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            alertDialog.show();
                        }
                    } else {
                        AlertDialog alertDialog;
                        //Errore ritornato dal servizio. Mostra il messaggio restituito.
                        alertDialog = new AlertDialog.Builder(CouponGetActivity.this).create();
                        alertDialog.setMessage(couponParser.getServiceError());
                        alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @SuppressWarnings("deprecation")
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog.show();
                    }
                } else if (svcName.equals("COUPONTAG")) {
                    // The flag is cleared before anything else, so the user can confirm again if
                    // this response ends in an error dialog or is not handled at all.
                    tagRequested = false;
                    NodeList nodes = svcOutput.getElementsByTagName("HostData");
                    XmlReader xmlReader = new XmlReader();
                    // The response is processed only when it has exactly one HostData element.
                    // With zero or several, nothing is shown and the screen stays as it is, with
                    // confirm enabled again.
                    if (nodes.getLength() == 1) {
                        couponTagParser = new ResponseParser(svcOutput, this);
                        // A non-empty message goes straight to CouponEsitoActivity, carrying that
                        // message as COUPONTAGSTATO. An empty message goes there only if the error
                        // message is also empty, in which case COUPONTAGSTATO is empty. Otherwise
                        // the error text is shown in a dialog and the user stays on this screen.
                        if (couponTagParser.getMessage().equals("")) {
                            if (couponTagParser.getErrorMessage().equals("")) {
                                // The outcome screen gets TITOLO and PARAM01 to PARAM04 from this
                                // screen's extras, plus the coupon strings stored by the COUPONGET
                                // branch. finish() removes this screen, so it is not left on the
                                // back stack behind the outcome.
                                Bundle nextBundle = new Bundle();
                                Intent nextIntent = new Intent(this, CouponEsitoActivity.class);
                                nextBundle.putString("TITOLO", extras.getString("TITOLO"));

                                nextBundle.putString("PARAM01", extras.getString("PARAM01"));
                                nextBundle.putString("PARAM02", extras.getString("PARAM02"));
                                nextBundle.putString("PARAM03", extras.getString("PARAM03"));
                                nextBundle.putString("PARAM04", extras.getString("PARAM04"));

                                nextBundle.putString("TITOLOCOUPON", couponTitle);
                                nextBundle.putString("SOTTOTITOLO", subtitle);
                                nextBundle.putString("VALIDITA", validity);
                                nextBundle.putString("PREZZOINTERO", priceFull);
                                nextBundle.putString("PREZZOSCONTATO", priceDiscounted);
                                nextBundle.putString("PERCSCONTO", discountPercent);
                                nextBundle.putString("PUBBLICITA", advertising);
                                nextBundle.putString("TIPO", couponType);
                                nextBundle.putString("COUPONTAGSTATO", couponTagParser.getMessage());

                                nextIntent.putExtras(nextBundle);
                                startActivity(nextIntent);
                                finish();
                            } else {
                                AlertDialog alertDialog;
                                //Alcuni parametri non sono validi. Mostra il messaggio di errore specifico.
                                alertDialog = new AlertDialog.Builder(CouponGetActivity.this).create();
                                alertDialog.setMessage(couponTagParser.getErrorMessage());
                                alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @SuppressWarnings("deprecation")
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.show();
                            }
                        } else {
                            // Same handoff as the branch above, reached when the tag response
                            // carries a message, whatever its error message holds.
                            Bundle nextBundle = new Bundle();
                            Intent nextIntent = new Intent(this, CouponEsitoActivity.class);
                            nextBundle.putString("TITOLO", extras.getString("TITOLO"));

                            nextBundle.putString("PARAM01", extras.getString("PARAM01"));
                            nextBundle.putString("PARAM02", extras.getString("PARAM02"));
                            nextBundle.putString("PARAM03", extras.getString("PARAM03"));
                            nextBundle.putString("PARAM04", extras.getString("PARAM04"));

                            nextBundle.putString("TITOLOCOUPON", couponTitle);
                            nextBundle.putString("SOTTOTITOLO", subtitle);
                            nextBundle.putString("VALIDITA", validity);
                            nextBundle.putString("PREZZOINTERO", priceFull);
                            nextBundle.putString("PREZZOSCONTATO", priceDiscounted);
                            nextBundle.putString("PERCSCONTO", discountPercent);
                            nextBundle.putString("PUBBLICITA", advertising);
                            nextBundle.putString("TIPO", couponType);
                            nextBundle.putString("COUPONTAGSTATO", couponTagParser.getMessage());

                            nextIntent.putExtras(nextBundle);
                            startActivity(nextIntent);
                            finish();
                        }
                    }
                }

            } else {

                // The request itself failed, so the transport's own description svcErrDsc is shown
                // as it is.
                AlertDialog alertDialog;
                //Communication Failure
                alertDialog = new AlertDialog.Builder(CouponGetActivity.this).create();
                alertDialog.setMessage(svcErrDsc);
                alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        } catch (Exception e) {
            // Reached by any exception in either branch, including a response whose fields are
            // missing.
            AlertDialog alertDialog;
            //Errore durante l'elaborazione della risposta
            alertDialog = new AlertDialog.Builder(CouponGetActivity.this).create();
            alertDialog.setMessage(getString(R.string.lbl_erroreope));
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @SuppressWarnings("deprecation")
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * The system back key goes to the inherited handleBackPress instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * The layout is set before any check, so the access dialog has this screen behind it. When
     * access fails, only the dialog is shown: its OK button opens LoginActivity with the offline
     * message as ERRDESCR and closes this screen. In that case the views are not bound and no
     * request is sent.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.couponget_layout);

        // Refreshes the inherited online flag that the access check just below reads.
        updateNetworkState();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Access needs online set by updateNetworkState and a non-empty stored login and password.
        // The password is read from pref_password, falling back to pref_pwd. Otherwise the views
        // are never bound and no request is sent; the dialog only leads to LoginActivity.
        if (!online || preferences.getString("pref_login", "").equals("") || preferences.getString("pref_password", preferences.getString("pref_pwd", "")).equals("")) {
            //Non autenticato
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(CouponGetActivity.this).create();
            alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Bundle nextBundle = new Bundle();
                    Intent nextIntent = new Intent(CouponGetActivity.this, LoginActivity.class);
                    nextBundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    nextIntent.putExtras(nextBundle);
                    startActivity(nextIntent);
                    finish();
                }
            });
            alertDialog.show();
        } else {
            //Autenticato
            extras = getIntent().getExtras();

            // Every view used by handleDocument and the click handlers is bound here, before the
            // COUPONGET request further down is started, so a response always finds its views set.
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            cancelButton = (Button)findViewById(R.id.couponget_btnAnnulla);
            confirmButton = (Button)findViewById(R.id.couponget_btnConferma);
            backButton = (Button)findViewById(R.id.couponget_btnIndietro);
            dataLabel = (TextView)findViewById(R.id.couponget_lblDati);
            couponTitleView = (TextView)findViewById(R.id.couponget_txtCouponTitolo);
            subtitleView = (TextView)findViewById(R.id.couponget_txtSottotitolo);
            validityView = (TextView)findViewById(R.id.couponget_txtCouponValidita);
            pickupValidityView = (TextView)findViewById(R.id.couponget_txtValiditaRitiro);
            pickupValidityLabel = (TextView)findViewById(R.id.couponget_txtLblValiditaRitiro);
            usageValidityView = (TextView)findViewById(R.id.couponget_txtValiditaUtilizzo);
            usageValidityLabel = (TextView)findViewById(R.id.couponget_txtLblValiditaUtilizzo);
            priceDescr1View = (TextView)findViewById(R.id.couponget_txtCouponPrezzoDescr1);
            priceDescr2View = (TextView)findViewById(R.id.couponget_txtCouponPrezzoDescr2);
            usageModeView = (TextView)findViewById(R.id.couponget_txtModalitaUtilizzo);
            conditionsView = (TextView)findViewById(R.id.couponget_txtCondizioni);
            descrLabel = (TextView)findViewById(R.id.couponget_txtLblDescr);
            descrView = (TextView)findViewById(R.id.couponget_txtDescr);
            usageModeLabel = (TextView)findViewById(R.id.couponget_txtLblModalitaUtilizzo);
            conditionsLabel = (TextView)findViewById(R.id.couponget_txtLblCondizioni);
            titleView = (TextView)findViewById(R.id.couponget_txtTitle);
            headerLayout = (LinearLayout)findViewById(R.id.couponget_Header);
            mainLayout = (LinearLayout)findViewById(R.id.couponget_Layout);
            try {
                titleView.setText(getString(R.string.title_riepilogo));
            } catch (Exception e) {

            }

            // Colours come from preferences, with resource defaults. pref_c01 and pref_fc01 colour
            // the header, pref_c02 colours the main layout, pref_fc02 colours every text view, and
            // pref_c02 with pref_bc02 colour confirm and cancel.
            setLayoutAndTextColors(headerLayout, titleView, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));

            //Imposta la combinazione di colori primari dell'interfaccia grafica
            setLayoutColor(mainLayout, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));

            //Imposta lo stile dei testi dell'interfaccia grafica
            setTextViewColor(dataLabel, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(couponTitleView, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(subtitleView, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(validityView, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(priceDescr1View, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(priceDescr2View, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(descrLabel, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(descrView, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(pickupValidityLabel, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(pickupValidityView, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(usageValidityLabel, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(usageValidityView, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(usageModeLabel, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(usageModeView, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(conditionsLabel, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setTextViewColor(conditionsView, preferences.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setButtonAllColors(confirmButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            setButtonAllColors(cancelButton, preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)), preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)));
            // The back button uses pref_c01 and pref_cb07 instead of the pref_c02 scheme used by
            // the other two buttons.
            setButtonColors(backButton, preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)), preferences.getString("pref_cb07", getResources().getString(R.string.lbl_cb07)));

            // A non-empty pref_tb07 makes the back button show that text; otherwise it gets an
            // icon.
            if (!preferences.getString("pref_tb07", "").equals("")) {
                backButton.setText(preferences.getString("pref_tb07", ""));
            } else {
                try {
                    // The icon is read from the app's private file named by pref_backicon (default
                    // "ic_back"), scaled to the pixel size of the bundled ic_back drawable, and
                    // tinted with pref_cb07. The stream is closed by try-with-resources. Any
                    // failure, such as no such file, an undecodable image that leaves iconBitmap
                    // null, or a scaling error, falls to the catch, which uses the bundled ic_back
                    // drawable tinted the same way.
                    try (FileInputStream in = openFileInput(preferences.getString("pref_backicon", "ic_back"))) {
                        iconBitmap = BitmapFactory.decodeStream(in);
                    }
                    BitmapDrawable resizedIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_back).getHeight(), true));
                    backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(resizedIcon, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))), null, null, null);
                } catch (Exception e) {
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_back);
                    backButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap),null,null,null);
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                    backButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_cb07", getString(R.string.lbl_cb07))),null,null,null);
                }
            }

            // Back navigation rebuilds the extras the previous screen reads: IDCARD, IDCOUPON,
            // TITOLO, BCLILIST, TIPOMAIN and PARAM01 to PARAM04, copied from this screen's extras.
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideKeyboard();
                    Bundle nextBundle = new Bundle();
                    nextBundle.putString("IDCARD", extras.getString("IDCARD"));
                    nextBundle.putString("IDCOUPON", extras.getString("IDCOUPON"));
                    try {
                        // An absent TITOLO key short-circuits to title_coupon. A key present with
                        // a null value makes equals throw, and the catch also falls back to
                        // title_coupon, so an empty or missing title never reaches the next
                        // screen.
                        nextBundle.putString("TITOLO", extras.containsKey("TITOLO") && !extras.getString("TITOLO").equals("") ? extras.getString("TITOLO") : getString(R.string.title_coupon));
                    } catch (Exception e) {
                        nextBundle.putString("TITOLO", getString(R.string.title_coupon));
                    }
                    try {
                        // The defaults "N" and "C" are used only if reading these keys throws; a
                        // key that is simply absent is passed on as null.
                        nextBundle.putString("BCLILIST", extras.getString("BCLILIST"));
                        nextBundle.putString("TIPOMAIN", extras.getString("TIPOMAIN"));
                    } catch (Exception e) {
                        nextBundle.putString("BCLILIST", "N");
                        nextBundle.putString("TIPOMAIN", "C");
                    }

                    nextBundle.putString("PARAM01", extras.getString("PARAM01"));
                    nextBundle.putString("PARAM02", extras.getString("PARAM02"));
                    nextBundle.putString("PARAM03", extras.getString("PARAM03"));
                    nextBundle.putString("PARAM04", extras.getString("PARAM04"));

                    // The target is CouponListActivity unless COUPONMAIN is "S", in which case it
                    // is CouponMainActivity. An absent COUPONMAIN makes equals throw on null, and
                    // the catch keeps the list screen.
                    Intent nextIntent = new Intent(CouponGetActivity.this, CouponListActivity.class);
                    try {
                        if (extras.getString("COUPONMAIN").equals("S")) {
                            nextIntent = new Intent(CouponGetActivity.this, CouponMainActivity.class);
                        }
                    } catch (Exception e) {
                        nextIntent = new Intent(CouponGetActivity.this, CouponListActivity.class);
                    }
                    nextIntent.putExtras(nextBundle);
                    startActivity(nextIntent);
                    finish();
                }
            });

            //Icone per i buttons
            try {
                // The confirm and cancel icons come from bundled drawables tinted with pref_bc02.
                // A failure leaves that button without an icon and does not stop the rest of the
                // setup.
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_conferma);
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap),null,null,null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))),null,null,null);
            } catch (Exception e) {

            }
            try {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_annulla);
                cancelButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap),null,null,null);
                BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                cancelButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(iconDrawable, preferences.getString("pref_bc02", getString(R.string.lbl_bc02))),null,null,null);
            } catch (Exception e) {

            }

            // COUPONGET is sent once per creation of this screen, with the coupon id as v01, and
            // its answer arrives in handleDocument. If building or starting the task throws, the
            // generic error is shown and the screen stays without coupon data.
            try {
                List<RequestParam> paramList = new ArrayList<RequestParam>();
                paramList.add(new RequestParam("v01", extras.getString("IDCOUPON")));
                // The running request is kept in the inherited task field.
                task = new ServerRequestTask(CouponGetActivity.this, "COUPONGET", paramList).execute();

            } catch (Exception e) {
                AlertDialog alertDialog;
                //Communication Failure
                alertDialog = new AlertDialog.Builder(CouponGetActivity.this).create();
                alertDialog.setMessage(getString(R.string.lbl_erroreope));
                alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }

            // Cancel returns to CouponMainActivity carrying only TITOLO and PARAM01 to PARAM04, so
            // the coupon id is not passed on.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideKeyboard();
                    Bundle nextBundle = new Bundle();
                    Intent nextIntent = new Intent(CouponGetActivity.this, CouponMainActivity.class);

                    nextBundle.putString("TITOLO", extras.getString("TITOLO"));

                    nextBundle.putString("PARAM01", extras.getString("PARAM01"));
                    nextBundle.putString("PARAM02", extras.getString("PARAM02"));
                    nextBundle.putString("PARAM03", extras.getString("PARAM03"));
                    nextBundle.putString("PARAM04", extras.getString("PARAM04"));

                    nextIntent.putExtras(nextBundle);
                    startActivity(nextIntent);
                    finish();
                }
            });

            // Confirm sends COUPONTAG for the same IDCOUPON used by COUPONGET, and its result is
            // routed by the COUPONTAG branch of handleDocument.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideKeyboard();
                    // Checking and setting the flag before the request is created means repeated
                    // taps send a single COUPONTAG request. The flag is cleared only by the tag
                    // response or by onResume.
                    if (!tagRequested) {
                        tagRequested = true;
                        List<RequestParam> paramList = new ArrayList<RequestParam>();
                        paramList.add(new RequestParam("v01", extras.getString("IDCOUPON")));
                        task = new ServerRequestTask(CouponGetActivity.this, "COUPONTAG", paramList).execute();
                    }
                }
            });
        }
    }

    /**
     * Runs after onCreate and on each return to this screen. It checks only the network state, and
     * an offline device gets the same dialog, leading to LoginActivity, as in onCreate.
     */
    @Override
    public void onResume() {

        super.onResume();

        updateNetworkState();
        // On resume only online is checked, not the stored credentials tested in onCreate.
        if (!online) {
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(CouponGetActivity.this).create();
            alertDialog.setMessage(getString(R.string.msg_alert_offline_ko));
            alertDialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Bundle nextBundle = new Bundle();
                    Intent nextIntent = new Intent(CouponGetActivity.this, LoginActivity.class);
                    nextBundle.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                    nextIntent.putExtras(nextBundle);
                    startActivity(nextIntent);
                    finish();
                }
            });
            alertDialog.show();
        }

        // Clearing the flag here lets confirm send again after the screen returns to the
        // foreground, even if an earlier tag request never answered.
        tagRequested = false;
    }

}
