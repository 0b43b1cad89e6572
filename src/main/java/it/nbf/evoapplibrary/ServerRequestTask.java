/*
 * Sends one operation to the server as a form-encoded POST in the background and hands the parsed
 * XML reply back to the activity that started it. onPreExecute shows a progress dialog, except for
 * PUSHREG. doInBackground calls performRequest, which builds the body from shared preferences and
 * extra parameters, then posts it. onPostExecute then calls handleResult. performRequest reports
 * through the success, xmlResult and errorMessage fields rather than its return value, and
 * handleResult reads them on the main thread. PUSHREG needs the constructor that takes a
 * registration id, which is saved to preferences and sent.
 */
package it.nbf.evoapplibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

public class ServerRequestTask extends AsyncTask {
    private ProgressDialog pd;
    private String loadingMessage;
    private String errorMessage = "";
    private Context context;
    private NavigationActivity caller;
    private List<RequestParam> params;
    private SharedPreferences prefs;
    /**
     * When set, resources come from caller instead of owner, and the result goes to caller instead
     * of owner.
     */
    private Boolean useCallerContext = false;
    private Boolean readyToSend = false;
    private Boolean showProgress = true;
    /**
     * While true, handleResult dismisses the progress dialog itself. disableAutoDismiss clears it
     * so the dialog is handed over still open.
     */
    private Boolean keepDialog = true;
    /**
     * Outcome of the last performRequest, read by handleResult in place of the task's return
     * value.
     */
    private Boolean success = false;
    private String serverUrl;
    private BaseActivity owner;
    private Document xmlResult;
    private String operation;
    /**
     * When set, performRequest waits one second before connecting.
     */
    private Boolean delayStart = true;
    private String xmlNotification;
    private String appVersion;
    private String gcmId = "";
    private String requestParams = "";

    public ServerRequestTask(BaseActivity _owner, String op) {
        init(_owner, op);
    }

    /**
     * Used for PUSHREG: gcmId is the registration id appended to the request. If it is empty, the
     * request is not sent.
     */
    public ServerRequestTask(BaseActivity _owner, String op, String gcmId) {
        initWithGcmId(_owner, op, gcmId);
    }

    /**
     * params are appended to the body after the standard fields, each value URL-encoded.
     */
    public ServerRequestTask(BaseActivity _owner, String op, List<RequestParam> params) {
        this.params = params;
        init(_owner, op);
    }

    /**
     * Saves the registration id with the app version read in performRequest and an expiry one week
     * ahead (604800 s times 1000 ms). commit writes synchronously, here on the background thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putString("appVersion", appVersion);
        editor.putLong("onServerExpirationTimeMs", System.currentTimeMillis() + 604800 * 1000);
        editor.commit();
    }

    /**
     * Sets up the preferences, the non-cancelable spinner dialog and the fixed endpoint.
     * initWithGcmId does the same and also keeps the registration id.
     */
    private void init(BaseActivity _owner, String op) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(_owner);
        this.owner = _owner;
        this.pd = new ProgressDialog(_owner);
        this.serverUrl = "https://server.example:9443/hostapp.op";
        this.operation = op;
        this.pd.setCancelable(false);
        this.pd.setProgressStyle(0);
    }

    private void initWithGcmId(BaseActivity _owner, String op, String gcmId) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(_owner);
        this.owner = _owner;
        this.pd = new ProgressDialog(_owner);
        this.serverUrl = "https://server.example:9443/hostapp.op";
        this.operation = op;
        this.pd.setCancelable(false);
        this.pd.setProgressStyle(0);
        this.gcmId = gcmId;
    }

    /**
     * Runs on the background thread and returns true on every path. The real outcome is in
     * success, and every failure path leaves a localized text in errorMessage.
     */
    protected Boolean performRequest(String... u) {
        if( this.delayStart ){
            try {
                Thread.sleep( 1000 );
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }
        success = false;
        context = useCallerContext ? caller.getApplicationContext() : owner.getApplicationContext();
        Resources resource = useCallerContext ? caller.getResources() : owner.getResources();
        loadingMessage = resource.getString( R.string.alert_caricamentodati );
        HttpURLConnection connection;
        try {
            // Connect and read timeouts are 60 s each, and redirects are not followed.
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout( 60000 );
            connection.setReadTimeout( 60000 );
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("User-Agent", prefs.getString("s_useragent", ""));
            connection.setRequestProperty("API-Key", prefs.getString("s_apikey", ""));
            connection.setUseCaches(false);
            // Every value is URL-encoded as UTF-8, so the body holds ASCII only. The password falls
            // back to pref_pwd when pref_password is absent.
            requestParams = "ope=" + operation
                            + "&user=" + URLEncoder.encode(prefs.getString("pref_login", ""), "utf-8")
                            + "&pwd=" + URLEncoder.encode(prefs.getString("pref_password", prefs.getString("pref_pwd", "")), "utf-8")
                            + "&dispid=" + URLEncoder.encode(prefs.getString("s_dispid", ""), "utf-8")
                            + "&appid=" + URLEncoder.encode(prefs.getString("s_appid", ""), "utf-8")
                            + "&appvers=" + URLEncoder.encode(prefs.getString("s_appvers", ""), "utf-8")
                            + "&os=" + URLEncoder.encode(prefs.getString("s_os", ""), "utf-8")
                            + "&osnome=" + URLEncoder.encode(prefs.getString("s_osnome", ""), "utf-8")
                            + "&osvers=" + URLEncoder.encode(prefs.getString("s_osvers", ""), "utf-8")
                            + "&dispmarca=" + URLEncoder.encode(prefs.getString("s_dispmarca", ""), "utf-8")
                            + "&dispcpu=" + URLEncoder.encode(prefs.getString("s_dispcpu", ""), "utf-8")
                            + "&dispserial=" + URLEncoder.encode(prefs.getString("s_dispserial", ""), "utf-8")
                            + "&dispfprint=" + URLEncoder.encode(prefs.getString("s_dispfprint", ""), "utf-8")
                            + "&dispmodello=" + URLEncoder.encode(prefs.getString("s_dispmodello", ""), "utf-8")
                            + "&dispnome=" + URLEncoder.encode(prefs.getString("s_dispnome", ""), "utf-8")
                            + "&displingua=" + URLEncoder.encode(prefs.getString("s_displingua", ""), "utf-8")
                            + "&dispscreen=" + URLEncoder.encode(prefs.getString("s_screen", ""), "utf-8")
                            + "&dispres=" + URLEncoder.encode(prefs.getString("s_screenres", ""), "utf-8")
                            + "&denv=" + URLEncoder.encode(prefs.getString("s_enviro", ""), "utf-8")
                            + "&lat=" + URLEncoder.encode(prefs.getString("s_lat", ""), "utf-8")
                            + "&lon=" + URLEncoder.encode(prefs.getString("s_lon", ""), "utf-8");
            try {
                // The language defaults to the device locale when pref_lang is unset, so an 'it'
                // locale sends lingua=IT. The value is uppercased but not URL-encoded, and IT is
                // used if reading it throws.
                requestParams += "&lingua=" + prefs.getString("pref_lang", Locale.getDefault().getLanguage()).toUpperCase();
            } catch (Exception ex) {
                requestParams += "&lingua=IT";
            }
            //Per il PUSHREG si aggiunge ai parametri l'id di registrazione GCM.
            if (operation.equals("PUSHREG")) {
                this.xmlNotification = prefs.getString("s_xml_notification", "");
                // The labelled block only scopes the registration step. With no id, the request is
                // marked not ready and the PUSHREG error text is set. Otherwise the id is saved
                // and sent as v01=GCM and v02.
                pushreg: {
                    try {
                        // If the package is not found, appVersion stays unset, and
                        // storeRegistrationId saves it as it is.
                        appVersion = this.owner.getPackageManager().getPackageInfo(this.owner.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException ex) {
                    }
                    try {
                        if (this.gcmId.equals("")) {
                            readyToSend = false;
                            errorMessage = useCallerContext ? caller.getResources().getString( R.string.lbl_erroreopepushreg ) : owner.getResources().getString( R.string.lbl_erroreopepushreg );
                        } else {
                            storeRegistrationId(context, gcmId);
                            requestParams += "&v01=GCM&v02=" + URLEncoder.encode(gcmId, "utf-8");
                            readyToSend = true;
                        }
                        break pushreg;
                    } catch (Exception ex) {
                        readyToSend = false;
                        errorMessage = useCallerContext ? caller.getResources().getString( R.string.lbl_erroreopepushreg ) : owner.getResources().getString( R.string.lbl_erroreopepushreg );
                    }
                }
            } else {
                // Any operation other than PUSHREG is ready to send at this point.
                readyToSend = true;
            }
            try {
                // Extra parameter names are appended as given and only their values are encoded.
                // If params is missing or a value fails to encode, the exception is ignored and
                // the body keeps what was appended so far.
                if (!params.equals(null)) {
                    if (params.size() > 0) {
                        for (RequestParam p : params) {
                            requestParams += "&" + p.getName() + "=" + URLEncoder.encode(p.getValue(), "utf-8");
                        }
                    }
                }
            } catch (Exception ex) {
            }
            if (readyToSend) {
                // writeBytes sends only the low byte of each char, so the body has to stay ASCII.
                DataOutputStream wr = new DataOutputStream( connection.getOutputStream() );
                wr.writeBytes( requestParams );
                wr.flush();
                wr.close();
                InputStream inStream = connection.getInputStream();
                // A reply that XmlReader cannot turn into a document counts as a connection
                // failure.
                xmlResult = new XmlReader().parse( inStream );
                if( xmlResult == null ){
                    success = false;
                    errorMessage = useCallerContext ? caller.getResources().getString(R.string.str_dialog_connessione) : owner.getResources().getString(R.string.str_dialog_connessione);
                }else{
                    success = true;
                    errorMessage = "";
                }
                connection.disconnect();
            } else {
                success = false;
                // Keeps the PUSHREG error text if one was set, otherwise falls back to the
                // connection error.
                if( errorMessage.equals("") ) errorMessage = useCallerContext ? caller.getResources().getString(R.string.str_dialog_connessione) : owner.getResources().getString(R.string.str_dialog_connessione);
            }
        } catch (MalformedURLException ex) {
            // Every exception, including a bad URL or a timeout, ends as a failure with the
            // connection error text.
            success = false;
            errorMessage = useCallerContext ? caller.getResources().getString(R.string.str_dialog_connessione) : owner.getResources().getString(R.string.str_dialog_connessione);
        } catch (IOException ex) {
            success = false;
            errorMessage = useCallerContext ? caller.getResources().getString(R.string.str_dialog_connessione) : owner.getResources().getString(R.string.str_dialog_connessione);
        } catch (Exception ex) {
            success = false;
            errorMessage = useCallerContext ? caller.getResources().getString( R.string.str_dialog_connessione ) : owner.getResources().getString( R.string.str_dialog_connessione );
        }
        return true;
    }

    /**
     * Takes effect only if called before the task finishes. handleResult then passes the
     * still-open dialog to handleDocumentWithDialog, leaving its closing to the owner or to
     * dismissProgress.
     */
    public void disableAutoDismiss() {
        keepDialog = false;
    }

    /**
     * Runs on the main thread and ignores the result argument, taking the outcome from success.
     * The dialog is dismissed only while it is showing and auto-dismiss is on. With
     * useCallerContext, the caller gets handleDocument whatever keepDialog says.
     */
    protected void handleResult(Boolean result) {
        //If we have to show progress dialog, then dismiss it
        if (pd.isShowing() && keepDialog) {
            try {
                pd.dismiss();
            } catch (Exception ex) {
            }
        }
        if (!useCallerContext) {
            if (keepDialog) {
                owner.handleDocument(success, xmlResult, operation, errorMessage );
            } else {
                owner.handleDocumentWithDialog( success, xmlResult, operation, errorMessage, pd);
            }
        } else {
            caller.handleDocument(success, xmlResult, operation, errorMessage);
        }
    }

    /**
     * Dismisses the dialog and ignores any exception from doing so.
     */
    public void dismissProgress() {
        try {
            this.pd.dismiss();
        } catch (Exception ex) {
        }
    }

    @Override
    protected Object doInBackground(Object[] url) {
        return performRequest();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Boolean) result);
    }

    @Override
    protected void onPreExecute() {
        //Before calling the web, will show a dialog with progress wheel
        //If we are running a PUSHREG operation then we don't need to displays dialog
        if ((this.showProgress) && !operation.equals("PUSHREG") ) {
            if (useCallerContext) {
                // The message depends on the operation: RICHIEDIPREMIO, CONCORSOGIOCA and
                // SIGNUPREG have their own texts, and every other operation gets the generic
                // loading text.
                loadingMessage = ( operation.equals("RICHIEDIPREMIO") ) ? caller.getResources().getString(R.string.str_richiesta) : operation.equals("CONCORSOGIOCA") ? caller.getResources().getString(R.string.str_dialog_giocata) : operation.equals("SIGNUPREG") ? caller.getResources().getString(R.string.str_registrazione) : caller.getResources().getString(R.string.str_dialog_caricamento);
            } else {
                loadingMessage = ( operation.equals("RICHIEDIPREMIO") ) ? owner.getResources().getString(R.string.str_richiesta) : operation.equals("CONCORSOGIOCA") ? owner.getResources().getString(R.string.str_dialog_giocata) : operation.equals("SIGNUPREG") ? owner.getResources().getString(R.string.str_registrazione) : owner.getResources().getString(R.string.str_dialog_caricamento);
            }
            pd.setCancelable(false);
            // The dialog is shown before setContentView, which replaces its default content with
            // activity_dialog. The message and progress views can be found only after that.
            pd.show();
            pd.setProgressStyle(android.R.attr.progressBarStyleSmall);
            pd.setContentView(R.layout.activity_dialog);
            TextView lblMessage = (TextView) pd.findViewById(R.id.dialog_txtDescr);
            lblMessage.setText(loadingMessage);
            LinearLayout layout_progress = (LinearLayout) pd.findViewById(R.id.dialog_layoutProgressBar);
            LinearLayout.LayoutParams layoutParm;
            ProgressBar bar;
            // pref_ais10 picks the spinner size: 0, unset or 1 give the normal spinner, and 2
            // gives the large one. Any other value returns with the dialog showing its message but
            // no spinner.
            if (prefs.getString("pref_ais10", "0").equals("0")) {
                if (!useCallerContext) {
                    bar = new ProgressBar(owner, null, android.R.attr.progressBarStyle);
                    layoutParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    bar = new ProgressBar(caller, null, android.R.attr.progressBarStyle);
                    layoutParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
            } else if (prefs.getString("pref_ais10", "1").equals("1")) {
                if (!useCallerContext) {
                    bar = new ProgressBar( owner, null, android.R.attr.progressBarStyle);
                    layoutParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    bar = new ProgressBar(caller, null, android.R.attr.progressBarStyle);
                    layoutParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
            } else if (prefs.getString("pref_ais10", "").equals("2")) {
                if (!useCallerContext) {
                    bar = new ProgressBar(owner, null, android.R.attr.progressBarStyleLarge);
                    layoutParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    bar = new ProgressBar(caller, null, android.R.attr.progressBarStyleLarge);
                    layoutParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
            } else {
                return;
            }
            bar.setLayoutParams(layoutParm);
            bar.setPadding(0, 0, 0, 10);
            layout_progress.addView(bar);
        }
    }
}
