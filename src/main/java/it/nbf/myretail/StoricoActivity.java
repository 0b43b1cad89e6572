/*
 * Shows a paged list of movements fetched from the server, lets the user switch among up to five
 * filters, load more rows and reverse a single movement by swiping it. onCreate checks the network
 * and stored credentials, colours the views from preferences, and builds the filter buttons. The
 * buttons come either from the intent's PARAM02/PARAM03 lists or from pref_servtipo, and onCreate
 * then sends the first request through loadMovements. Replies arrive in handleDocumentWithDialog
 * and handleDocument, which either build the adapter from a MovementsResponse or, after a
 * successful reversal, clear the list and reload the active filter. The fields rows, listOffset,
 * filterIndex, currentCode and movementsResponse are shared across these callbacks and are reset
 * together whenever the list restarts.
 */
package it.nbf.myretail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import it.nbf.evoapplibrary.Constants;
import it.nbf.evoapplibrary.ItemStyle;
import it.nbf.evoapplibrary.MovementsResponse;
import it.nbf.evoapplibrary.NoScrollListView;
import it.nbf.evoapplibrary.RequestParam;
import it.nbf.evoapplibrary.ServerRequestTask;
import it.nbf.evoapplibrary.ResponseParser;
import it.nbf.evoapplibrary.SwipeListener;
import it.nbf.evoslidemenu.SlideMenu;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Relies on inherited members that are not declared here, such as online, task,
 * updateNetworkState, showOfflineDialog, hideKeyboard, tintDrawable, the colour helpers,
 * applyButtonTheme and buildSlideMenu.
 */
public class StoricoActivity extends MenuActivity {
    /**
     * onCreate replaces this with the launching intent's extras, or with an empty Bundle when
     * there are none, so the later containsKey checks never run on null.
     */
    private Bundle intentExtras = new Bundle();
    private Bitmap iconBitmap;
    private Integer pageNumber = 1;
    /**
     * This is the list position selected after each MOVLIST reply. Each load-more tap advances it
     * by one page, and it goes back to 0 whenever the list restarts from the first page.
     */
    private Integer listOffset = 0;
    private SharedPreferences prefs;
    private Button menuButton, refreshButton, firstFilterButton, secondFilterButton, thirdFilterButton, fourthFilterButton, fifthFilterButton, stornoButton;
    private GradientDrawable backgroundDrawable;
    private LinearLayout filterLayout, contentLayout, headerLayout, rowButtonLayout;
    private TextView titleView, emptyLabel;
    private NoScrollListView listView;
    /**
     * currentCode is the filter code that refreshList reloads. listType starts as "01", can be
     * replaced by the first PARAM01 entry, and is handed to every new StoricoRowAdapter.
     */
    private String currentCode, listType = "01", firstFilterCode, secondFilterCode, thirdFilterCode, fourthFilterCode, fifthFilterCode, searchText = "";
    /**
     * These are parallel arrays split from PARAM03 and PARAM02, where index i of the codes belongs
     * with index i of the labels.
     */
    private String[] filterCodes, filterLabels;
    /**
     * Holds 0 to 4 and is set only by the five filter buttons. It decides which of the five filter
     * codes is reloaded after a load-more tap or a successful reversal, and stays 0 until a button
     * is pressed.
     */
    private Integer filterIndex = 0;
    private BitmapDrawable logoDrawable;
    /**
     * Rebuilt from scratch on every loadMovements call, so no parameter carries over from one
     * request to the next.
     */
    private List<RequestParam> params;
    /**
     * This list is passed to every MovementsResponse as it is built, and it is cleared on a filter
     * change, on a refresh and after a reversal.
     */
    private List<ItemStyle> rows = new LinkedList<>();
    private RequestParam currentParam;
    private StoricoRowAdapter adapter;
    /**
     * The most recent MOVLIST task. Its progress dialog is dismissed by hand in
     * handleDocumentWithDialog, because loadMovements turns off auto-dismiss.
     */
    private ServerRequestTask loadTask;
    private ItemStyle selectedRow;
    /**
     * Holds the last parsed MOVLIST reply, and its nbloc value is sent back with the next request.
     * It is null until the first reply arrives, which is why every call on it below is guarded or
     * inside a try.
     */
    private MovementsResponse movementsResponse;
    private ResponseParser stornoResponse;
    /**
     * Set as the list's touch listener once rows exist. The item click handler reads the last
     * swipe it detected to tell a swipe from a plain tap.
     */
    private SwipeListener swipeListener = new SwipeListener();
    private SlideMenu slideMenu;

    /**
     * Callback for requests made with a progress dialog. A failed request shows errorDescription.
     * A completed request is routed by requestId to MOVLIST or MOVSTORNO, and any other id is
     * ignored. An exception anywhere in the handling is replaced by the generic lbl_erroreope
     * alert, so a malformed reply never reaches the user as a crash.
     */
    @Override
    public void handleDocumentWithDialog(Boolean result, Document document, String requestId, String errorDescription, final ProgressDialog pd) {
        try {
            if (result) {
                if (requestId.equals("MOVLIST")) {
                    // This pairs with disableAutoDismiss in loadMovements. Every MOVLIST request is
                    // created that way, so without this call the progress dialog stays open.
                    loadTask.dismissProgress();
                    // The reply is parsed into shared state that later clicks and the next
                    // loadMovements call rely on. A non-empty error is checked first and wins over
                    // a message, and in that case the list is left as it was.
                    movementsResponse = new MovementsResponse(document, this, rows);
                    if (!movementsResponse.getError().equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        AlertDialog alert = builder.create();
                        alert.setMessage(movementsResponse.getError());
                        alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        alert.show();
                    } else {
                        // There are three outcomes. An empty message with at least one row builds
                        // a new adapter, an empty message with no rows shows the empty label, and
                        // a non-empty message is shown as an alert.
                        if (movementsResponse.getMessage().equals("")) {
                            if (movementsResponse.getRows().size() > 0) {
                                // A new adapter is made on each reply over the response's full row
                                // list, so the old adapter is dropped rather than appended to.
                                adapter = new StoricoRowAdapter(this, R.layout.storicorow_layout, movementsResponse.getRows(), listType);
                                listView.setAdapter(adapter);
                                listView.setOnTouchListener(swipeListener);
                                try {
                                    // Jumps to the offset set by the load-more tap. For example,
                                    // with a page size of 20 and nbloc not 2, the first tap moves
                                    // the offset from 0 to 20 and the list opens at position 20.
                                    // If selection fails, the list stays at the top.
                                    listView.setSelection(listOffset);
                                } catch (Exception ex) {
                                    // Non ? possibile impostare la lista.
                                }
                                // The listener is rebuilt on each reply. It reaches
                                // movementsResponse through the field, so it always acts on the
                                // latest response.
                                final OnItemClickListener itemClickListener = new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                                        // getting values from selected ListItem
                                        selectedRow = (ItemStyle) a.getItemAtPosition(position);
                                        // A row whose rowType is "N" is a load-more entry, not a
                                        // movement. Tapping it removes it from the response rows
                                        // and sends the active filter's request again. The filter
                                        // is chosen by filterIndex, not by currentCode.
                                        if (selectedRow.getRowType().equals("N")) {
                                            // The adapter was built on this same list, so the
                                            // click position indexes it directly. The entry is
                                            // removed before the next request is sent.
                                            movementsResponse.getRows().remove(position);
                                            // There is no default case. An index outside 0 to 4
                                            // sends no request, but the offset below still
                                            // advances.
                                            switch (filterIndex) {
                                                case 0:
                                                    loadMovements(firstFilterCode);
                                                    break;
                                                case 1:
                                                    loadMovements(secondFilterCode);
                                                    break;
                                                case 2:
                                                    loadMovements(thirdFilterCode);
                                                    break;
                                                case 3:
                                                    loadMovements(fourthFilterCode);
                                                    break;
                                                case 4:
                                                    loadMovements(fifthFilterCode);
                                                    break;
                                            }
                                            // Traced: with a page size of 20, nbloc 2 moves the
                                            // offset from 0 to 19 and any other nbloc moves it
                                            // from 0 to 20. This runs right after the request is
                                            // started, before its reply is handled.
                                            if (movementsResponse.getNbloc() == 2)
                                                listOffset = listOffset + movementsResponse.getPageSize() - 1;
                                            else
                                                listOffset = listOffset + movementsResponse.getPageSize();
                                        } else {
                                            // Other rows react only to a swipe, and a plain tap
                                            // does nothing. Right-to-left shows the storno button
                                            // only when stornoFlag is "S". Left-to-right hides and
                                            // empties the row's button area.
                                            if (swipeListener.isSwipeDetected()) {
                                                if (swipeListener.getSwipeDirection() == SwipeListener.Direction.RL) {
                                                    if (selectedRow.getStornoFlag().equals("S")) {
                                                        // A new button is made on every right-to-left swipe
                                                        // of an eligible row. The row's button area is
                                                        // emptied first, so only one button is ever shown
                                                        // there.
                                                        stornoButton = new Button(StoricoActivity.this);
                                                        // The label comes from stornoLabel, falling back to
                                                        // lbl_stornamov when stornoLabel is null or empty.
                                                        stornoButton.setText(selectedRow.getStornoLabel() == null || selectedRow.getStornoLabel().equals("")
                                                                ? getResources().getText(R.string.lbl_stornamov) : selectedRow.getStornoLabel());
                                                        stornoButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                                                        stornoButton.setFocusable(false);
                                                        // One colour is a fixed value and the other is
                                                        // pref_c02, falling back to lbl_c02 when that
                                                        // preference is unset.
                                                        setButtonAllColors(stornoButton, "FF4250", prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
                                                        // The shared field now points at the swiped row's
                                                        // layout. The Close handler below uses this field,
                                                        // so it acts on whichever row was swiped last.
                                                        rowButtonLayout = (LinearLayout) v.findViewById(R.id.storicorow_btnLayout);
                                                        try {
                                                            // Emptying may fail, for example if the row has no
                                                            // such layout. The failure is ignored and the button
                                                            // is still added.
                                                            rowButtonLayout.removeAllViews();
                                                        } catch (Exception ex) {
                                                            // Non ? possibile rimuovere tutti i controlli sul layout.
                                                        }
                                                        rowButtonLayout.addView(stornoButton);
                                                        rowButtonLayout.setVisibility(View.VISIBLE);
                                                        // A final copy is taken so that the confirm handler
                                                        // sends the row that was actually swiped, even if a
                                                        // later tap changes selectedRow.
                                                        final ItemStyle swipedRow = selectedRow;
                                                        stornoButton.setOnClickListener(new OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(StoricoActivity.this);
                                                                builder.setMessage(R.string.lbl_conferma_storno);
                                                                builder.setPositiveButton(R.string.lbl_conferma, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        // The swiped row's code and status go out as v01
                                                                        // and v02.
                                                                        List<RequestParam> params = new ArrayList<RequestParam>();
                                                                        params.add(new RequestParam("v01", swipedRow.getCode()));
                                                                        params.add(new RequestParam("v02", swipedRow.getStatus()));
                                                                        // The reply is handled by the MOVSTORNO branches of
                                                                        // the callbacks in this class, and on success they
                                                                        // reload the active filter. The progress dialog of
                                                                        // this task is not dismissed by hand, because
                                                                        // auto-dismiss is left on.
                                                                        task = new ServerRequestTask(StoricoActivity.this, "MOVSTORNO", params).execute();
                                                                    }
                                                                });
                                                                builder.setNegativeButton(R.string.lbl_chiudi, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        // Closing sends nothing. It only hides and empties
                                                                        // the button area of the row swiped last.
                                                                        rowButtonLayout.setVisibility(View.GONE);
                                                                        rowButtonLayout.removeAllViews();
                                                                    }
                                                                });
                                                                builder.show();
                                                            }
                                                        });
                                                    }
                                                } else if (swipeListener.getSwipeDirection() == SwipeListener.Direction.LR) {
                                                    try {
                                                        rowButtonLayout = (LinearLayout) v.findViewById(R.id.storicorow_btnLayout);
                                                        rowButtonLayout.setVisibility(View.GONE);
                                                        rowButtonLayout.removeAllViews();
                                                    } catch (Exception ex) {
                                                        // Non ? possibile rimuovere tutti i controlli sul layout.
                                                    }
                                                }
                                            }
                                        }
                                    }
                                };
                                // Attached only when rows exist, so an empty reply leaves the
                                // previous listener in place.
                                listView.setOnItemClickListener(itemClickListener);
                            } else {
                                // The list's adapter was set to null before the request by a
                                // filter button, a refresh or a reversal, so the empty view
                                // becomes visible.
                                emptyLabel.setVisibility(View.VISIBLE);
                                listView.setEmptyView(emptyLabel);
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            AlertDialog alert = builder.create();
                            alert.setMessage(movementsResponse.getMessage());
                            alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            alert.show();
                        }
                    }
                } else if (requestId.equals("MOVSTORNO")) {
                    // Same order as MOVLIST: an error string is checked before the message, and
                    // either one stops the reload.
                    stornoResponse = new ResponseParser(document, this);
                    if (!stornoResponse.getErrorMessage().equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        AlertDialog alert = builder.create();
                        alert.setMessage(stornoResponse.getErrorMessage());
                        alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        alert.show();
                    } else {
                        if (stornoResponse.getMessage().equals("")) {
                            // Resets the whole list state before reloading, so the new request
                            // starts from page 1 at offset 0. If adapter or movementsResponse is
                            // still null, the catch skips the remaining resets but the reload
                            // below still runs.
                            try {
                                adapter.clear();
                                listView.setAdapter(null);
                                rows.clear();
                                listOffset = 0;
                                movementsResponse.setPage(1);
                            } catch (Exception ex) {
                                // Non ? possibile rimuovere le righe dalla lista.
                            }
                            // The filter index, not currentCode, picks what is reloaded, matching
                            // the load-more path.
                            switch (filterIndex) {
                                case 0:
                                    loadMovements(firstFilterCode);
                                    break;
                                case 1:
                                    loadMovements(secondFilterCode);
                                    break;
                                case 2:
                                    loadMovements(thirdFilterCode);
                                    break;
                                case 3:
                                    loadMovements(fourthFilterCode);
                                    break;
                                case 4:
                                    loadMovements(fifthFilterCode);
                                    break;
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            AlertDialog alert = builder.create();
                            alert.setMessage(stornoResponse.getMessage());
                            alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            alert.show();
                        }
                    }
                }
            } else {
                // On failure the progress dialog of the last MOVLIST task is dismissed whichever
                // request failed. If that call throws, the outer catch shows lbl_erroreope instead
                // of errorDescription.
                loadTask.dismissProgress();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alert = builder.create();
                alert.setMessage(errorDescription);
                alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        } catch (Exception e) {
            // Reached for any exception in the handling above, including an unexpected reply
            // shape. The specific error is replaced by the generic lbl_erroreope text.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alert = builder.create();
            alert.setMessage(getString(R.string.lbl_erroreope));
            alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alert.show();
        }
    }

    /**
     * Callback for requests without a progress dialog. Only MOVSTORNO replies are acted on, with
     * the same error, message and reload rules as the MOVSTORNO branch of
     * handleDocumentWithDialog. A failed request shows errorDescription without touching any
     * progress dialog, and exceptions become the lbl_erroreope alert.
     */
    @Override
    public void handleDocument(Boolean result, Document document, String requestId, String errorDescription) {
        try {
            if (result) {
                if (requestId.equals("MOVSTORNO")) {
                    stornoResponse = new ResponseParser(document, this);
                    if (!stornoResponse.getErrorMessage().equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        AlertDialog alert = builder.create();
                        alert.setMessage(stornoResponse.getErrorMessage());
                        alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        alert.show();
                    } else {
                        if (stornoResponse.getMessage().equals("")) {
                            // Same reset sequence as in the dialog callback. The catch lets the
                            // reload go ahead even when nothing has been loaded yet.
                            try {
                                adapter.clear();
                                listView.setAdapter(null);

                                rows.clear();
                                listOffset = 0;
                                movementsResponse.setPage(1);
                            } catch (Exception ex) {
                                // Non ? possibile rimuovere le righe dalla lista.
                            }
                            switch (filterIndex) {
                                case 0:
                                    loadMovements(firstFilterCode);
                                    break;
                                case 1:
                                    loadMovements(secondFilterCode);
                                    break;
                                case 2:
                                    loadMovements(thirdFilterCode);
                                    break;
                                case 3:
                                    loadMovements(fourthFilterCode);
                                    break;
                                case 4:
                                    loadMovements(fifthFilterCode);
                                    break;
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            AlertDialog alert = builder.create();
                            alert.setMessage(stornoResponse.getMessage());
                            alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            alert.show();
                        }
                    }
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alert = builder.create();
                alert.setMessage(errorDescription);
                alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alert = builder.create();
            alert.setMessage(getString(R.string.lbl_erroreope));
            alert.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alert.show();
        }
    }

    /**
     * Sends one MOVLIST request for a filter code. The first parameter is always nbloc. Codes "01"
     * and "02" then add v01 with a different value, and codes "03" to "07" add one of v02 to v06
     * set to "S". For example, code "04" after a reply with nbloc 2 sends nbloc=2 and v03=S. An
     * unknown code sends nothing, and a null code throws on equals and returns silently through
     * the catch.
     */
    public void loadMovements(String code) {
        try {
            params = new ArrayList<>();
            try {
                // Carries the last reply's nbloc into the next request. When there is no reply
                // yet, the exception from the null response gives "1" instead.
                currentParam = new RequestParam("nbloc", movementsResponse.getNbloc().toString());
            } catch (Exception ex) {
                currentParam = new RequestParam("nbloc", "1");
            }
            params.add(currentParam);
            if (code.equals("01")) {
                currentParam = new RequestParam("v01", "R");
                params.add(currentParam);
                loadTask = new ServerRequestTask(this, "MOVLIST", params);
                // Must be called before execute so the dialog stays open until
                // handleDocumentWithDialog dismisses it. The task is also stored in the inherited
                // task field.
                loadTask.disableAutoDismiss();
                task = loadTask.execute();
            } else if (code.equals("02")) {
                currentParam = new RequestParam("v01", "P");
                params.add(currentParam);
                loadTask = new ServerRequestTask(this, "MOVLIST", params);
                loadTask.disableAutoDismiss();
                task = loadTask.execute();
            } else if (code.equals("03")) {
                currentParam = new RequestParam("v02", "S");
                params.add(currentParam);
                loadTask = new ServerRequestTask(this, "MOVLIST", params);
                loadTask.disableAutoDismiss();
                task = loadTask.execute();
            } else if (code.equals("04")) {
                currentParam = new RequestParam("v03", "S");
                params.add(currentParam);
                loadTask = new ServerRequestTask(this, "MOVLIST", params);
                loadTask.disableAutoDismiss();
                task = loadTask.execute();
            } else if (code.equals("05")) {
                currentParam = new RequestParam("v04", "S");
                params.add(currentParam);
                loadTask = new ServerRequestTask(this, "MOVLIST", params);
                loadTask.disableAutoDismiss();
                task = loadTask.execute();
            } else if (code.equals("06")) {
                currentParam = new RequestParam("v05", "S");
                params.add(currentParam);
                loadTask = new ServerRequestTask(this, "MOVLIST", params);
                loadTask.disableAutoDismiss();
                task = loadTask.execute();
            } else if (code.equals("07")) {
                currentParam = new RequestParam("v06", "S");
                params.add(currentParam);
                loadTask = new ServerRequestTask(this, "MOVLIST", params);
                loadTask.disableAutoDismiss();
                task = loadTask.execute();
            }
        } catch (Exception e) {
            // Any failure while building or starting the request is dropped with no alert, and the
            // list stays as it was.
            return;
        }
    }

    /**
     * Restarts the current filter from page 1 at offset 0 and reloads currentCode. Unlike the
     * filter buttons, it leaves filterIndex and the empty label as they are. The null checks allow
     * a refresh before the first reply, and only Error is caught and logged.
     */
    public void refreshList() {
        try {
            if (adapter != null) adapter.clear();
            listView.setAdapter(null);
            rows.clear();
            listOffset = 0;
            if (movementsResponse != null) movementsResponse.setPage(1);
            loadMovements(currentCode);
        } catch (Error e) {
            Log.e("SP_StoricoActivity", "on doSearch(s_codoperazioneSelected)");
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storico_layout);
        updateNetworkState();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The password is read from pref_password, falling back to pref_pwd. If the device is
        // offline or either credential is empty, the offline dialog pointing to LoginActivity is
        // shown and none of the views below are looked up.
        if (!online || prefs.getString("pref_login", "").equals("") || prefs.getString("pref_password", prefs.getString("pref_pwd", "")).equals("")) {
            showOfflineDialog(LoginActivity.class);
        } else {
            // Get the message from the intent
            intentExtras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            menuButton = (Button) findViewById(R.id.movimento_menuButton);
            firstFilterButton = (Button) findViewById(R.id.movimento_btnFiltro1);
            secondFilterButton = (Button) findViewById(R.id.movimento_btnFiltro2);
            thirdFilterButton = (Button) findViewById(R.id.movimento_btnFiltro3);
            fourthFilterButton = (Button) findViewById(R.id.movimento_btnFiltro4);
            fifthFilterButton = (Button) findViewById(R.id.movimento_btnFiltro5);
            filterLayout = (LinearLayout) findViewById(R.id.movimento_lytFiltri);
            listView = (NoScrollListView) findViewById(R.id.lst_movimento);
            emptyLabel = (TextView) findViewById(R.id.movimento_lblEmpty);
            titleView = (TextView) findViewById(R.id.movimento_txtTitle);
            contentLayout = (LinearLayout) findViewById(R.id.movimento_Layout);
            headerLayout = (LinearLayout) findViewById(R.id.movimento_Header);
            refreshButton = (Button) findViewById(R.id.movimento_btnAggiorna);
            // This is only a starting value. Both filter setups below overwrite it before the
            // first request.
            currentCode = "01";
            try {
                // TITOLO is used unless it is absent or empty, and then the default title is
                // shown.
                titleView.setText(intentExtras.containsKey("TITOLO") && !intentExtras.get("TITOLO").equals("") ? intentExtras.getString("TITOLO") : getString(R.string.title_movimento));
            } catch (Exception e) {
                // Also reached when TITOLO is present but its value is null, because equals is
                // then called on null.
                titleView.setText(getResources().getString(R.string.title_movimento));
            }
            // Each colour is read from a preference and falls back to a bundled resource string
            // when that preference is unset.
            setLayoutAndTextColors(headerLayout, titleView, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
            setLayoutColor(contentLayout, prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
            setTextViewColor(emptyLabel, prefs.getString("pref_fc02", getResources().getString(R.string.lbl_fc02)));
            setButtonColors(menuButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
            setButtonAllColors(refreshButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_cb09", getResources().getString(R.string.lbl_cb06)));
            // The filter bar's background must be a GradientDrawable for this cast. Every colour
            // below is built the same way, as the lbl_prefcolor prefix joined to a stored value
            // and parsed by Color.parseColor.
            backgroundDrawable = (GradientDrawable) filterLayout.getBackground();
            backgroundDrawable.setColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));
            // A non-empty pref_tb06 replaces the menu icon with text. Otherwise the icon file
            // named by pref_menuicon is read from internal storage, scaled to the bundled ic_menu
            // size and tinted with pref_cb06.
            if (!prefs.getString("pref_tb06", "").equals("")) {
                menuButton.setText(prefs.getString("pref_tb06", ""));
            } else {
                try {
                    try (FileInputStream in = openFileInput(prefs.getString("pref_menuicon", "ic_menu"))) {
                        iconBitmap = BitmapFactory.decodeStream(in);
                    }
                    // Scaling to the bundled icon's width and height keeps a custom icon the same
                    // size as the default. The bundled resource is decoded twice just to read its
                    // two dimensions.
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
                } catch (Exception ex) {
                    // Any failure to open or decode the custom file falls back to the bundled
                    // ic_menu, which is then tinted the same way.
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), iconBitmap);
                    menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
                }
            }
            try {
                slideMenu = (SlideMenu) findViewById(R.id.movimento_slideMenu);
                try {
                    // pref_tad03 is parsed as a decimal and multiplied by 1000, so "1.5" gives
                    // 1500. An empty or non-numeric value throws and uses
                    // Constants.Defaults.defaultValue times 1000 instead.
                    slideMenu.init(this, R.menu.activity_menu, this, (int) (Double.parseDouble(prefs.getString("pref_tad03", "")) * 1000), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                } catch (Exception e) {
                    slideMenu.init(this, R.menu.activity_menu, this, Constants.Defaults.defaultValue * 1000, getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                }
                try {
                    // The logo comes from the internal file named by pref_menulogo. When it can't
                    // be opened or read, the bundled logo_menu is used.
                    try (FileInputStream in = openFileInput(prefs.getString("pref_menulogo", ""))) {
                        Bitmap logoBitmap = BitmapFactory.decodeStream(in);
                        logoDrawable = new BitmapDrawable(getResources(), logoBitmap);
                    }
                } catch (Exception ex) {
                    logoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
                }
                buildSlideMenu(slideMenu, getString(R.string.lbl_prefcolor) + prefs.getString("pref_c03", getResources().getString(R.string.lbl_c03)), logoDrawable.getBitmap());
                menuButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                    }
                });
            } catch (Exception e) {
                // Any failure in the slide menu setup hides the menu button. INVISIBLE keeps the
                // button's space in the header.
                menuButton.setVisibility(View.INVISIBLE);
            }
            try {
                // The refresh icon is tinted with pref_cb06. If anything fails here, the button
                // keeps its layout look.
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_refresh);
                refreshButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), iconBitmap);
                refreshButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(drawable, prefs.getString("pref_cb06", getString(R.string.lbl_cb06))), null, null, null);
            } catch (Exception ex) {
            }
            // Filters come from the intent only when both PARAM02 and PARAM03 are present and
            // non-empty. Otherwise they are derived from the stored pref_servtipo.
            if (!intentExtras.containsKey("PARAM02") || intentExtras.getString("PARAM02").equals("") || !intentExtras.containsKey("PARAM03") || intentExtras.getString("PARAM03").equals("")) {
                // Types T and E both show two buttons with the same two codes in swapped order. T
                // puts "01" first with lbl_raccolta, and E puts "02" first with lbl_prepagato. The
                // first button gets the bc02 background and c02 text, and the second gets the
                // reverse, which marks the first as active.
                if (prefs.getString("pref_servtipo", "").equals("T") || prefs.getString("pref_servtipo", "").equals("E")) {
                    backgroundDrawable = (GradientDrawable) filterLayout.getBackground();
                    backgroundDrawable.setColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));
                    if (prefs.getString("pref_servtipo", "").equals("T")) {
                        backgroundDrawable = (GradientDrawable) firstFilterButton.getBackground();
                        backgroundDrawable.setColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));
                        firstFilterButton.setTextColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02))));
                        firstFilterButton.setVisibility(View.VISIBLE);
                        firstFilterButton.setText(getString(R.string.lbl_raccolta));
                        firstFilterCode = "01";
                        secondFilterCode = "02";
                        backgroundDrawable = (GradientDrawable) secondFilterButton.getBackground();
                        backgroundDrawable.setColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02))));
                        secondFilterButton.setTextColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));
                        secondFilterButton.setVisibility(View.VISIBLE);
                        secondFilterButton.setText(getString(R.string.lbl_prepagato));
                    } else if (prefs.getString("pref_servtipo", "").equals("E")) {
                        backgroundDrawable = (GradientDrawable) firstFilterButton.getBackground();
                        backgroundDrawable.setColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));
                        firstFilterButton.setTextColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02))));
                        firstFilterButton.setVisibility(View.VISIBLE);
                        firstFilterButton.setText(getString(R.string.lbl_prepagato));
                        firstFilterCode = "02";
                        secondFilterCode = "01";
                        backgroundDrawable = (GradientDrawable) secondFilterButton.getBackground();
                        backgroundDrawable.setColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02))));
                        secondFilterButton.setTextColor(Color.parseColor(getResources().getString(R.string.lbl_prefcolor) + prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02))));
                        secondFilterButton.setVisibility(View.VISIBLE);
                        secondFilterButton.setText(getString(R.string.lbl_raccolta));

                    }
                } else {
                    // Every other type hides the filter bar. B and P use "02", R uses "01", and
                    // any other value leaves firstFilterCode null. A null code sends no request,
                    // because loadMovements returns from its catch.
                    filterLayout.setVisibility(View.GONE);
                    if (prefs.getString("pref_servtipo", "").equals("B") || prefs.getString("pref_servtipo", "").equals("P")) {
                        firstFilterCode = "02";
                    } else if (prefs.getString("pref_servtipo", "").equals("R")) {
                        firstFilterCode = "01";
                    }
                }
                // Stored so that refreshList reloads the same filter before any button is tapped.
                currentCode = firstFilterCode;
                loadMovements(currentCode);
            } else {
                try {
                    // Index 0 marks the first button as active, using the filter bar's background
                    // drawable.
                    applyButtonTheme(0, backgroundDrawable, firstFilterButton, secondFilterButton, thirdFilterButton, fourthFilterButton, fifthFilterButton);
                    // The -1 limit keeps trailing empty entries, so labels and codes stay aligned
                    // by index. For example, "A|B" with "01|03" gives two buttons with codes "01"
                    // and "03".
                    filterLabels = intentExtras.getString("PARAM02").split("\\|", -1);
                    filterCodes = intentExtras.getString("PARAM03").split("\\|", -1);
                    // Each entry fills the first button that is not yet visible, so entries go to
                    // buttons one to five in order, and entries past the fifth find no button.
                    // Only the first entry sets currentCode.
                    for (int i = 0; i < filterCodes.length; i++) {
                        try {
                            if (firstFilterButton.getVisibility() != View.VISIBLE) {
                                firstFilterButton.setVisibility(View.VISIBLE);
                                firstFilterButton.setText(filterLabels[i]);
                                firstFilterCode = filterCodes[i];
                                currentCode = firstFilterCode;
                            } else if (secondFilterButton.getVisibility() != View.VISIBLE) {
                                secondFilterButton.setVisibility(View.VISIBLE);
                                secondFilterButton.setText(filterLabels[i]);
                                secondFilterCode = filterCodes[i];
                            } else if (thirdFilterButton.getVisibility() != View.VISIBLE) {
                                thirdFilterButton.setVisibility(View.VISIBLE);
                                thirdFilterButton.setText(filterLabels[i]);
                                thirdFilterCode = filterCodes[i];
                            } else if (fourthFilterButton.getVisibility() != View.VISIBLE) {
                                fourthFilterButton.setVisibility(View.VISIBLE);
                                fourthFilterButton.setText(filterLabels[i]);
                                fourthFilterCode = filterCodes[i];
                            } else if (fifthFilterButton.getVisibility() != View.VISIBLE) {
                                fifthFilterButton.setVisibility(View.VISIBLE);
                                fifthFilterButton.setText(filterLabels[i]);
                                fifthFilterCode = filterCodes[i];
                            }
                        } catch (Exception ex) {
                            // L'array ? di lunghezza diversa
                        }
                    }
                    // With a single code there is nothing to switch between, so the bar is hidden.
                    if (filterCodes.length == 1) {
                        filterLayout.setVisibility(View.GONE);
                    }
                    // Loads the first code. The empty catch below means a failure anywhere in this
                    // setup leaves the list empty with no message.
                    loadMovements(currentCode);
                } catch (Exception e) {
                }
            }
            try {
                // Only the first "|" entry of PARAM01 is used, as listType. A missing PARAM01
                // makes getStringExtra return null, and the catch keeps the default "01". listType
                // is only read when a reply builds the adapter.
                if (!getIntent().getStringExtra("PARAM01").equals("")) {
                    String[] params = getIntent().getStringExtra("PARAM01").split("\\|", -1);
                    for (int i = 0; i < params.length; i++) {
                        if (i == 0) listType = params[i];
                    }
                }
            } catch (Exception e) {
                //Non ci sono parametro
            }
            // The five filter handlers follow the same sequence and differ only in index and code.
            // They hide the empty label, clear rows and the adapter, and set filterIndex and
            // offset 0. Then they reset the response page (guarded because no reply may exist
            // yet), restyle the buttons, and load the button's code, storing it as currentCode for
            // refresh.
            firstFilterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    emptyLabel.setVisibility(View.GONE);
                    hideKeyboard();
                    rows.clear();
                    listView.setAdapter(null);
                    filterIndex = 0;
                    listOffset = 0;
                    try {
                        movementsResponse.setPage(1);
                    } catch (Exception e) {

                    }
                    applyButtonTheme(filterIndex, (GradientDrawable) firstFilterButton.getBackground(), firstFilterButton, secondFilterButton, thirdFilterButton, fourthFilterButton, fifthFilterButton);
                    currentCode = firstFilterCode;
                    loadMovements(firstFilterCode);
                }
            });
            secondFilterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    emptyLabel.setVisibility(View.GONE);
                    hideKeyboard();
                    rows.clear();
                    listView.setAdapter(null);
                    filterIndex = 1;
                    listOffset = 0;
                    try {
                        movementsResponse.setPage(1);
                    } catch (Exception e) {

                    }
                    applyButtonTheme(filterIndex, (GradientDrawable) firstFilterButton.getBackground(), firstFilterButton, secondFilterButton, thirdFilterButton, fourthFilterButton, fifthFilterButton);
                    currentCode = secondFilterCode;
                    loadMovements(secondFilterCode);
                }
            });
            thirdFilterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    emptyLabel.setVisibility(View.GONE);
                    hideKeyboard();
                    rows.clear();
                    listView.setAdapter(null);
                    filterIndex = 2;
                    listOffset = 0;
                    try {
                        movementsResponse.setPage(1);
                    } catch (Exception e) {

                    }
                    applyButtonTheme(filterIndex, (GradientDrawable) firstFilterButton.getBackground(), firstFilterButton, secondFilterButton, thirdFilterButton, fourthFilterButton, fifthFilterButton);
                    currentCode = thirdFilterCode;
                    loadMovements(thirdFilterCode);
                }
            });
            fourthFilterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    emptyLabel.setVisibility(View.GONE);
                    hideKeyboard();
                    rows.clear();
                    listView.setAdapter(null);
                    filterIndex = 3;
                    listOffset = 0;
                    try {
                        movementsResponse.setPage(1);
                    } catch (Exception e) {

                    }
                    applyButtonTheme(filterIndex, (GradientDrawable) firstFilterButton.getBackground(), firstFilterButton, secondFilterButton, thirdFilterButton, fourthFilterButton, fifthFilterButton);
                    currentCode = fourthFilterCode;
                    loadMovements(fourthFilterCode);
                }
            });
            fifthFilterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    emptyLabel.setVisibility(View.GONE);
                    hideKeyboard();
                    rows.clear();
                    listView.setAdapter(null);
                    filterIndex = 4;
                    listOffset = 0;
                    try {
                        movementsResponse.setPage(1);
                    } catch (Exception e) {

                    }
                    applyButtonTheme(filterIndex, (GradientDrawable) firstFilterButton.getBackground(), firstFilterButton, secondFilterButton, thirdFilterButton, fourthFilterButton, fifthFilterButton);
                    currentCode = fifthFilterCode;
                    loadMovements(fifthFilterCode);
                }
            });
        }
        // The refresh button is only looked up when the user is logged in
        if (refreshButton != null) {
            // Refresh restarts the current filter from its first page.
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshList();
                }
            });
        }
    }

    /**
     * The home item toggles the slide menu with the same colour preferences used by the menu
     * button. The item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The network is checked again on every resume. When offline, the alert's OK button opens
     * LoginActivity with the offline message in ERRDESCR and finishes this activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateNetworkState();
        if (!online) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    StoricoActivity.this);
            AlertDialog alert = builder.create();
            alert.setMessage(getString(R.string.msg_alert_offline_ko));
            alert.setButton(getString(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Bundle b = new Bundle();
                            Intent intent = new Intent(
                                    StoricoActivity.this,
                                    LoginActivity.class);
                            b.putString("ERRDESCR", getString(R.string.msg_alert_offline_ko));
                            intent.putExtras(b);
                            StoricoActivity.this.startActivity(intent);
                            StoricoActivity.this.finish();
                        }
                    }
            );
            alert.show();
        }
    }
}
