/*
 * Runs start-up as a chain. onCreate shows the stored logo and starts the CONFIG request.
 * handleDocument checks the outcome in a fixed order: transport failure, unreadable reply, host
 * error, refused credentials. It then stores the menu and category data and the image preference
 * names. A background thread downloads the images, then hands openFirstSection back to the UI
 * thread. Every failure ends in backToLogin, which also closes this screen.
 */
package it.nbf.myretail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import it.nbf.evoapplibrary.AppInitializer;
import it.nbf.evoapplibrary.ConfigParser;
import it.nbf.evoapplibrary.MenuItem2;
import it.nbf.evoapplibrary.ServerRequestTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * Caricamento dopo il login: con le credenziali salvate chiede la configurazione al server (CONFIG),
 * salva preferenze, menu (menu_data) e immagini, poi apre la prima voce del menu. Se il server
 * rifiuta l'accesso o la richiesta non riesce torna al login con il messaggio (ERRDESCR).
 */
public class MainActivity extends MenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        // Logo della schermata iniziale, se presente tra i file privati
        try (FileInputStream in = openFileInput(prefs.getString("pref_aziendalogosplash", "logo"))) {
            Bitmap logo = BitmapFactory.decodeStream(in);
            if (logo != null) {
                ((ImageView) findViewById(R.id.main_imgLogo)).setImageBitmap(logo);
            }
        } catch (Exception e) {
        }

        // Dati di sessione inviati con ogni richiesta (anche quando si arriva senza passare dal login)
        new AppInitializer(MainActivity.this, "", "YOUR_APP_IDENTIFIER", "3.3", "YOUR_SENDER_ID");

        // The reply comes back to handleDocument, which reacts only to op "CONFIG".
        task = new ServerRequestTask(MainActivity.this, "CONFIG").execute();
    }

    @Override
    public void handleDocument(Boolean result, Document doc, String op, String message) {
        // Any other op is ignored here, including the reply to PUSHREG.
        if (op.equals("CONFIG")) {
            // The transport's message is shown on the login screen as it is.
            if (!result) {
                backToLogin(message, false);
                return;
            }
            final ConfigParser config;
            // Any exception while parsing becomes the generic lbl_erroreope text.
            try {
                config = new ConfigParser(doc, MainActivity.this);
            } catch (Exception e) {
                backToLogin(getString(R.string.lbl_erroreope), false);
                return;
            }
            // The host error is checked before the description, so a host failure never clears the
            // password.
            if (!config.getErrorMessage().equals("")) {
                backToLogin(config.getErrorMessage(), false);
                return;
            }
            if (!config.getDescription().equals("")) {
                // Credenziali rifiutate: il login ripropone la password vuota
                backToLogin(config.getDescription(), true);
                return;
            }

            // Registrazione push scaduta (-1 dopo login e impostazioni): si rinnova con l'id salvato
            if (prefs.getLong("onServerExpirationTimeMs", -1) < System.currentTimeMillis() && !prefs.getString("registration_id", "").equals("")) {
                new ServerRequestTask(MainActivity.this, "PUSHREG", prefs.getString("registration_id", "")).execute();
            }

            writeLines("menu_data", config.getMenuItems());
            writeRecords("categ_data", config.getCategories());

            // Le immagini arrivano come indirizzi: nelle preferenze resta il nome del file privato
            // (senza indirizzo la preferenza resta com'e' e le schermate usano il proprio default)
            for (String[] image : new String[][] { { "pref_menuicon", "ic_menu" }, { "pref_backicon", "ic_back" }, { "pref_menulogo", "" }, { "pref_infologo", "logo" } }) {
                if (!prefs.getString(image[0], "").equals("")) {
                    saveFileUrlPref(prefs.getString(image[0], ""), image[0], image[1]);
                }
            }

            // The downloads run off the UI thread, where Android forbids network access. The menu
            // opens only after all of them finish, so the first screen finds its icons on disk.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String pref : new String[] { "pref_menuicon", "pref_backicon", "pref_menulogo", "pref_infologo" }) {
                        // The address comes from the key with "_url" appended and the file name
                        // from the key itself. Either one being empty skips the download.
                        download(prefs.getString(pref + "_url", ""), prefs.getString(pref, ""));
                    }
                    // Icone del menu: indirizzo (getIconUrl) e nome del file (getIconPath)
                    for (MenuItem2 item : config.getMenuItems()) {
                        download(item.getIconUrl(), item.getIconPath());
                    }
                    // Opening a section starts activities, so it runs back on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openFirstSection(config.getMenuItems());
                        }
                    });
                }
            }).start();
        }
    }

    // Scarica l'indirizzo nel file privato, se il file non c'e' gia'
    private void download(String url, String fileName) {
        // A file already on disk is kept and never fetched again, even if its address changes.
        if (url.equals("") || fileName.equals("") || getFileStreamPath(fileName).exists()) {
            return;
        }
        try {
            InputStream input = new URL(url).openStream();
            // The whole body is buffered in memory before the file is opened, so a failed read
            // leaves no file behind.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            try {
                while ((read = input.read(chunk)) != -1) {
                    content.write(chunk, 0, read);
                }
            } finally {
                // Closes the connection even when reading throws.
                input.close();
            }
            try (FileOutputStream output = openFileOutput(fileName, MODE_PRIVATE)) {
                output.write(content.toByteArray());
            }
        } catch (Exception e) {
            // immagine non disponibile: le schermate usano quella di default
        }
    }

    // Apre la prima voce del menu (non di sezione) come fa il menu laterale
    private void openFirstSection(ArrayList<MenuItem2> items) {
        // i counts heading rows too, so the position passed is the entry's index in the full list.
        for (int i = 0; i < items.size(); i++) {
            MenuItem2 item = items.get(i);
            // Only flag "N" counts as an openable entry.
            if (item.getFlag().equals("N")) {
                // callingScreen is "" because no screen was open before this one.
                openSection(i, item.getCode(), item.getSectionCode(), item.getSectionTitle(), item.getIconUrl(), item.getTitle(),
                        item.getParam01(), item.getParam02(), item.getParam03(), item.getParam04(), item.getParam05(), item.getParam06(), "");
                return;
            }
        }
        // Reached when no entry has flag "N", which includes an empty menu.
        backToLogin(getString(R.string.lbl_erroreope), false);
    }

    private void backToLogin(String errorText, boolean clearPassword) {
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        intent.putExtra("ERRDESCR", errorText);
        if (clearPassword) {
            // The login screen receives CLEARPW "TRUE" and, per the comment above, offers an empty
            // password.
            intent.putExtra("CLEARPW", "TRUE");
        }
        // finish removes this screen, so going back from the login does not return here.
        finish();
        startActivity(intent);
    }
}
