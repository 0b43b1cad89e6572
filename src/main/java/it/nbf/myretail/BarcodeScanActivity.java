/*
 * Runs a full-screen camera scanner that hands one decoded barcode, or another chosen exit, back
 * to the activity that started it. onCreate turns the "SCAN_FORMATS" extra into scanFormats and
 * then builds the CameraSource, optionally sized by SCAN_WIDTH and SCAN_HEIGHT. onResume sets the
 * header, status text and three buttons from intent extras and restarts the preview. Each frame
 * goes through the inner BarcodeScanProcessor, whose detector only looks for the formats in
 * scanFormats; the first hit's raw value is returned under SCAN_RESULT. The buttons give other
 * exits: IDSERVIZIO returned as IDSERVIZIOREG, a typed number returned as INPUTVALUE, or a plain
 * cancel.
 */
package it.nbf.myretail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.annotation.KeepName;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import it.nbf.myretail.camera.CameraSource;
import it.nbf.myretail.camera.CameraSourcePreview;
import it.nbf.myretail.camera.FrameMetadata;
import it.nbf.myretail.camera.GraphicOverlay;
import it.nbf.myretail.camera.VisionProcessorBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Also listens for item selection and checked changes: a new selection installs a fresh processor
 * and a toggle switches camera facing, and both restart the preview on the same CameraSource.
 */
@KeepName
public final class BarcodeScanActivity extends AppCompatActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

  /**
   * Tokens accepted in the comma-separated SCAN_FORMATS extra; matching is exact and
   * case-sensitive, and tokens that match none of these are ignored.
   */
  private static final String QR_CODE = "QR_CODE";
  private static final String CODE_128 = "CODE_128";
  private static final String CODE_39 = "CODE_39";
  private static final String EAN_13 = "EAN_13";
  private static final String ALL_FORMATS = "ALL_FORMATS";
  /**
   * Result extra key that carries the raw value of the scanned barcode back to the caller.
   */
  private static final String SCAN_RESULT = "SCAN_RESULT";

  private static final String TAG = "LivePreviewActivity";
  private static final String BARCODE_DETECTION = "Barcode Detection";

  private CameraSource cameraSource = null;
  private CameraSourcePreview cameraPreview;
  private GraphicOverlay graphicOverlay;
  /**
   * Only BARCODE_DETECTION installs a frame processor in startCameraSource; any other value is
   * logged as unknown and changes nothing.
   */
  private String selectedModel = BARCODE_DETECTION;

  /**
   * Must be filled before startCameraSource runs, because the BarcodeScanProcessor constructor
   * reads it to build the detector options.
   */
  private String[] scanFormats;
  private Button skipButton, typeButton, cancelButton;
  private TextView headerView, statusView;

  /**
   * Filled in onResume only when DIGITA is "S", and read later when the type button opens its
   * dialog.
   */
  private String dialogTitle = "", dialogHint = "", dialogPositiveText = "", dialogNegativeText = "";

  private SharedPreferences preferences;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d(TAG, "onCreate");

    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    setContentView(R.layout.barcodescan_layout);

    try{
      // Splits on bare commas with no trimming, so "QR_CODE, EAN_13" yields " EAN_13", which
      // matches no format. When the extra is absent getStringExtra returns null, split throws, and
      // the catch below takes over.
      scanFormats = getIntent().getStringExtra("SCAN_FORMATS").split(",");
    }
    catch (Exception e){
      // Default when SCAN_FORMATS is missing: QR, Code 128, Code 39 and EAN-13. ALL_FORMATS is not
      // part of the default.
      scanFormats = (QR_CODE+","+
          CODE_128+","+
          CODE_39+","+
          EAN_13).split(",");
    }

    cameraPreview = (CameraSourcePreview) findViewById(R.id.firePreview);
    if (cameraPreview == null) {
      Log.d(TAG, "Preview is null");
    }
    graphicOverlay = (GraphicOverlay) findViewById(R.id.fireFaceOverlay);
    if (graphicOverlay == null) {
      Log.d(TAG, "graphicOverlay is null");
    }

    try{
      // The sized constructor is used only when both extras are non-zero; for example
      // SCAN_WIDTH=1280 with no SCAN_HEIGHT reads height 0 and falls back to the default size.
      if(getIntent().getIntExtra("SCAN_WIDTH", 0) == 0 || getIntent().getIntExtra("SCAN_HEIGHT", 0) == 0){
        startCameraSource(selectedModel);
      }
      else{
        startCameraSource(selectedModel, getIntent().getIntExtra("SCAN_WIDTH", 0), getIntent().getIntExtra("SCAN_HEIGHT", 0));
      }
    }
    catch (Exception e){
      // Any exception while reading the size extras also falls back to the default-size source.
      startCameraSource(selectedModel);
    }

  }

  @Override
  public void onResume() {
    super.onResume();

    // Fullscreen and the hidden action bar are applied again on every resume, not only once in
    // onCreate.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    getSupportActionBar().hide();

    // The buttons and text views are looked up here, so these fields stay null until the first
    // onResume.
    skipButton = (Button) findViewById(R.id.btnAction1);
    typeButton = (Button) findViewById(R.id.btnAction2);
    cancelButton = (Button) findViewById(R.id.btnAction3);

    headerView = (TextView) findViewById(R.id.header_view);
    statusView = (TextView) findViewById(R.id.status_view);

    try {
      // Starting state: only cancel is shown, and the extras below may add skip and type.
      skipButton.setVisibility(View.GONE);
      typeButton.setVisibility(View.GONE);
      cancelButton.setVisibility(View.VISIBLE);

      // Same pattern for each label below: the extra is used only if it is present and non-empty,
      // otherwise the string resource. For example INFOTESTATA="" shows lbl_letturacodice.
      final String INFOTESTATA = getIntent().hasExtra("INFOTESTATA") ? (!getIntent().getStringExtra("INFOTESTATA").equals("") ? getIntent().getStringExtra("INFOTESTATA") : getString(R.string.lbl_letturacodice)) : getString(R.string.lbl_letturacodice);
      headerView.setText(INFOTESTATA);

      final String INFOAGG = getIntent().hasExtra("INFOAGG") ? (!getIntent().getStringExtra("INFOAGG").equals("") ? getIntent().getStringExtra("INFOAGG") : getString(R.string.msg_default_status)) : getString(R.string.msg_default_status);
      statusView.setText(INFOAGG);

      final String BTN1TEXT = getIntent().hasExtra("BTN1TEXT") ? (!getIntent().getStringExtra("BTN1TEXT").equals("") ? getIntent().getStringExtra("BTN1TEXT") : getString(R.string.lbl_salta)) : getString(R.string.lbl_salta);
      skipButton.setText(BTN1TEXT);

      final String BTN2TEXT = getIntent().hasExtra("BTN2TEXT") ? (!getIntent().getStringExtra("BTN2TEXT").equals("") ? getIntent().getStringExtra("BTN2TEXT") : getString(R.string.lbl_digita)) : getString(R.string.lbl_digita);
      typeButton.setText(BTN2TEXT);

      final String BTN3TEXT = getIntent().hasExtra("BTN3TEXT") ? (!getIntent().getStringExtra("BTN3TEXT").equals("") ? getIntent().getStringExtra("BTN3TEXT") : getString(R.string.lbl_annulla)) : getString(R.string.lbl_annulla);
      cancelButton.setText(BTN3TEXT);

      // The skip button appears only for a non-empty IDSERVIZIO; a click returns that value as
      // IDSERVIZIOREG with RESULT_OK, in an intent that reuses the launching intent's action.
      if(getIntent().hasExtra("IDSERVIZIO") && !getIntent().getStringExtra("IDSERVIZIO").equals("")){
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setGravity(Gravity.LEFT);
        skipButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            try {
              Intent intent = new Intent(getIntent().getAction());
              intent.putExtra("IDSERVIZIOREG",getIntent().getStringExtra("IDSERVIZIO"));
              setResult(Activity.RESULT_OK, intent);
              finish();
            }
            catch (Exception e){

            }
          }
        });
      }
      else{
        skipButton.setVisibility(View.GONE);
      }

      // DIGITA must equal "S" exactly to enable typed entry. The type button is centred when skip
      // is also visible and left-aligned otherwise, so the two buttons don't overlap.
      if(getIntent().hasExtra("DIGITA")){
        if(getIntent().getStringExtra("DIGITA").equals("S")){
          typeButton.setVisibility(View.VISIBLE);
          if (skipButton.getVisibility() == View.VISIBLE) {
            typeButton.setGravity(Gravity.CENTER);
          } else {
            typeButton.setGravity(Gravity.LEFT);
          }

          // The dialog texts are captured now so the click handler below can read them from the
          // fields.
          dialogTitle = getIntent().hasExtra("TITOLODIALOG") ? (!getIntent().getStringExtra("TITOLODIALOG").equals("") ? getIntent().getStringExtra("TITOLODIALOG") : getString(R.string.lbl_titolodialogdigita)) : getString(R.string.lbl_titolodialogdigita);
          dialogHint = getIntent().hasExtra("PLACEHOLDERDIALOG") ? (!getIntent().getStringExtra("PLACEHOLDERDIALOG").equals("") ? getIntent().getStringExtra("PLACEHOLDERDIALOG") : getString(R.string.lbl_placeholderdialogdigita)) : getString(R.string.lbl_placeholderdialogdigita);
          dialogPositiveText = getIntent().hasExtra("BTN1DIALOG") ? (!getIntent().getStringExtra("BTN1DIALOG").equals("") ? getIntent().getStringExtra("BTN1DIALOG") : getString(R.string.lbl_btn1dialogdigita)) : getString(R.string.lbl_btn1dialogdigita);
          dialogNegativeText = getIntent().hasExtra("BTN2DIALOG") ? (!getIntent().getStringExtra("BTN2DIALOG").equals("") ? getIntent().getStringExtra("BTN2DIALOG") : getString(R.string.lbl_btn2dialogdigita)) : getString(R.string.lbl_btn2dialogdigita);

          typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeScanActivity.this);

              // A TextView is used as a custom title so the title's size, colour and centring can
              // be set.
              TextView tv = new TextView(BarcodeScanActivity.this);
              tv.setText(dialogTitle);
              tv.setGravity(Gravity.CENTER);
              tv.setTextSize(15);
              tv.setTextColor(Color.WHITE);
              tv.setPadding(0, 10, 0, 10);
              builder.setCustomTitle(tv);

              LinearLayout layout = new LinearLayout(BarcodeScanActivity.this);
              layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
              layout.setOrientation(LinearLayout.VERTICAL);

              final EditText input = new EditText(BarcodeScanActivity.this);
              LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
              lp.setMargins(10, 0, 10, 0);
              input.setLayoutParams(lp);
              input.setHint(dialogHint);
              input.setTextSize(13);
              // The number class gives a digit keyboard; suggestions are turned off.
              input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
              layout.addView(input);

              builder.setView(layout);
              // These empty listeners only make the dialog create the two buttons. The real
              // handlers are attached after show(), because a default listener always dismisses
              // the dialog.
              builder.setPositiveButton(dialogPositiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
              });
              builder.setNegativeButton(dialogNegativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
              });

              final AlertDialog dialog = builder.create();
              dialog.show();
              // getButton returns a button only after show(). Overriding its View listener lets
              // the dialog stay open when the field is blank.
              dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  try{
                    // The keyboard is hidden first, and any failure is swallowed so that it can't
                    // block the submit.
                    input.setInputType(InputType.TYPE_NULL);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                  }
                  catch(Exception e){

                  }

                  // Blank or whitespace-only input leaves the dialog open. Otherwise the trimmed
                  // text is returned as INPUTVALUE with RESULT_OK and the activity finishes.
                  if(!input.getText().toString().trim().equals("") && input.getText().toString().trim() != null) {
                    dialog.dismiss();
                    try {
                      Intent intent = new Intent(getIntent().getAction());
                      intent.putExtra("INPUTVALUE",input.getText().toString().trim());
                      setResult(Activity.RESULT_OK, intent);
                      finish();
                    }
                    catch (Exception e){

                    }
                  }
                }
              });

              dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  // Negative: hide the soft keyboard, close the dialog and keep scanning.
                  getWindow().setSoftInputMode(
                      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                  dialog.dismiss();
                }
              });
            }
          });
        }
        else{
          // DIGITA is present but not "S": the type button is hidden and its label reset.
          typeButton.setText(getString(R.string.lbl_digita));

          typeButton.setVisibility(View.GONE);
        }
      }
      else{
        // DIGITA is absent: the button keeps the GONE set above, and only its label is reset.
        typeButton.setText(getString(R.string.lbl_digita));
      }

      try {
        if(getIntent().hasExtra("BC02")){
          if(!getIntent().getStringExtra("BC02").equals("")) {
            // BC02 is appended to the lbl_prefcolor prefix and parsed as a colour. An unparseable
            // value makes Color.parseColor throw, and the catch below falls back to black on all
            // three buttons.
            skipButton.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getIntent().getStringExtra("BC02")));
            typeButton.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getIntent().getStringExtra("BC02")));
            cancelButton.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getIntent().getStringExtra("BC02")));
          }
          else{
            skipButton.setTextColor(Color.BLACK);
            typeButton.setTextColor(Color.BLACK);
            cancelButton.setTextColor(Color.BLACK);
          }
        }
        else{
          skipButton.setTextColor(Color.BLACK);
          typeButton.setTextColor(Color.BLACK);
          cancelButton.setTextColor(Color.BLACK);
        }
      } catch (Exception e) {
        skipButton.setTextColor(Color.BLACK);
        typeButton.setTextColor(Color.BLACK);
        cancelButton.setTextColor(Color.BLACK);
      }
    } catch (Exception e) {
      // If anything in the setup above throws, the screen falls back to cancel only, with default
      // labels.
      skipButton.setVisibility(View.GONE);
      typeButton.setVisibility(View.GONE);

      cancelButton.setVisibility(View.VISIBLE);
      cancelButton.setText(getString(R.string.lbl_annulla));
      cancelButton.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+"000000"));

      headerView.setText(getString(R.string.lbl_letturacodice));
    }

    // Cancel finishes without setResult, so the caller receives RESULT_CANCELED.
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    // Clearing the transformation method shows the labels exactly as given, not upper-cased by the
    // button style.
    skipButton.setTransformationMethod(null);
    typeButton.setTransformationMethod(null);
    cancelButton.setTransformationMethod(null);

    Log.d(TAG, "onResume");

    // Restarts the preview that onPause stopped; the CameraSource itself is kept between pause and
    // resume.
    startPreview();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Only the preview stops here; the camera source is released in onDestroy.
    cameraPreview.stop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (cameraSource != null) {
      cameraSource.stop();
    }
  }

  @Override
  public synchronized void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    // A new selection replaces the frame processor but reuses the existing CameraSource. The
    // camera restarts only when hasAllPermissions passes; otherwise the missing permissions are
    // requested first.
    selectedModel = parent.getItemAtPosition(pos).toString();
    Log.d(TAG, "Selected model: " + selectedModel);
    cameraPreview.stop();
    if (hasAllPermissions()) {
      startCameraSource(selectedModel);
      startPreview();
    } else {
      requestMissingPermissions();
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // Do nothing.
  }

  @Override
  public void onCheckedChanged(CompoundButton view, boolean isChecked) {
    Log.d(TAG, "Set facing");
    if (cameraSource != null) {
      // Checked selects the front camera and unchecked the back one; the preview is restarted in
      // both cases.
      cameraSource.setFacing(isChecked ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    }
    cameraPreview.stop();
    startPreview();
  }

  /**
   * Creates the CameraSource only on the first call, installs a new processor and sets facing,
   * then starts the preview. onResume starts the preview again afterwards.
   */
  private void startCameraSource(String model) {
    if (cameraSource == null) {
      cameraSource = new CameraSource(this, graphicOverlay);
    }

    try {
      switch (model) {
        case BARCODE_DETECTION:
          Log.i(TAG, "Using Barcode Detector Processor");
          cameraSource.setMachineLearningFrameProcessor(new BarcodeScanProcessor());
          break;
        default:
          Log.e(TAG, "Unknown model: " + model);
      }
      // facing: 1 = front camera, 0 = back camera
      if(getIntent().hasExtra("FRONT_CAMERA")){
        // The FRONT_CAMERA extra only needs to be present; its value is never read.
        cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
      }
      else{
        cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
      }
      startPreview();
    } catch (Exception e) {
      Log.e(TAG, "can not create camera source: " + model);
    }
  }

  /**
   * Width and height matter only when no source exists yet. If the sized constructor throws, the
   * default-size source is built instead; the rest matches the other overload.
   */
  private void startCameraSource(String model, int width, int height) {
    if (cameraSource == null) {
      try{
        cameraSource = new CameraSource(this, graphicOverlay, width, height);
      }
      catch (Exception e){
        cameraSource = new CameraSource(this, graphicOverlay);
      }
    }

    try {
      switch (model) {
        case BARCODE_DETECTION:
          Log.i(TAG, "Using Barcode Detector Processor");
          cameraSource.setMachineLearningFrameProcessor(new BarcodeScanProcessor());
          break;
        default:
          Log.e(TAG, "Unknown model: " + model);
      }
      if(getIntent().hasExtra("FRONT_CAMERA")){
        cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
      }
      else{
        cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
      }
      startPreview();
    } catch (Exception e) {
      Log.e(TAG, "can not create camera source: " + model);
    }
  }

  /**
   * An IOException stops the source and sets it to null, so later startPreview calls do nothing
   * until startCameraSource builds a new one.
   */
  private void startPreview() {
    if (cameraSource != null) {
      try {
        if (cameraPreview == null) {
          Log.d(TAG, "resume: Preview is null");
        }
        if (graphicOverlay == null) {
          Log.d(TAG, "resume: graphOverlay is null");
        }
        cameraPreview.start(cameraSource, graphicOverlay);
      } catch (IOException e) {
        Log.e(TAG, "Unable to start camera source.", e);
        cameraSource.stop();
        cameraSource = null;
      }
    }
  }

  /**
   * The camera is restarted only if every required permission is now granted; requestCode is not
   * checked.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, final String[] permissions, int[] grantResults) {
    Log.i(TAG, "Permission granted!");
    if (hasAllPermissions()) {
      startCameraSource(selectedModel);
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private static boolean hasPermission(Context context, String permission) {
    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "Permission granted: " + permission);
      return true;
    }
    Log.i(TAG, "Permission NOT granted: " + permission);
    return false;
  }

  private String[] getRequiredPermissions() {
    try{
      return new String[] {Integer.toString(1)};
    }
    catch (Exception e){
      return new String[]{};
    }
  }

  /**
   * Returns true only when every entry from getRequiredPermissions is granted; an empty array
   * yields true.
   */
  private boolean hasAllPermissions() {
    for (String permission : getRequiredPermissions()) {
      if (!hasPermission(this, permission)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Requests only the permissions not yet granted, with request code 1. When none are missing, no
   * request is made.
   */
  private void requestMissingPermissions() {
    List<String> missingPermissions = new ArrayList<>();
    for (String permission : getRequiredPermissions()) {
      if (!hasPermission(this, permission)) {
        missingPermissions.add(permission);
      }
    }
    if (!missingPermissions.isEmpty()) {
      ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), 1);
    }
  }

  /**
   * Inner (non-static) class: it reads the outer scanFormats and calls the activity's setResult
   * and finish when a barcode is found.
   */
  class BarcodeScanProcessor extends VisionProcessorBase<List<FirebaseVisionBarcode>> {

    private final FirebaseVisionBarcodeDetector detector;

    public BarcodeScanProcessor() {
      // Build recognized array
      ArrayList<Integer> recognizedFormats = new ArrayList<Integer>();
      // Each token maps to one detector format constant; a repeated token adds a repeated
      // constant.
      if(scanFormats.length > 0){
        for(int i = 0;i < scanFormats.length;i++){
          switch(scanFormats[i]){
            case QR_CODE:
              recognizedFormats.add(FirebaseVisionBarcode.FORMAT_QR_CODE);
              break;
            case CODE_128:
              recognizedFormats.add(FirebaseVisionBarcode.FORMAT_CODE_128);
              break;
            case CODE_39:
              recognizedFormats.add(FirebaseVisionBarcode.FORMAT_CODE_39);
              break;
            case EAN_13:
              recognizedFormats.add(FirebaseVisionBarcode.FORMAT_EAN_13);
              break;
            case ALL_FORMATS:
              recognizedFormats.add(FirebaseVisionBarcode.FORMAT_ALL_FORMATS);
              break;
            default:
              break;
          }
        }
      }
      // The list is copied to an int array, and the builder takes the first format separately from
      // the rest. For example ["QR_CODE","EAN_13"] becomes setBarcodeFormats(FORMAT_QR_CODE,
      // [FORMAT_EAN_13]).
      int[] bcdFormats=new int[recognizedFormats.size()];
      Iterator<Integer> iterator = recognizedFormats.iterator();
      for(int i=0;i<bcdFormats.length;i++){
        bcdFormats[i]=iterator.next();
      }

      FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder()
          .setBarcodeFormats(bcdFormats[0],
              Arrays.copyOfRange(bcdFormats, 1, bcdFormats.length))
          .build();

      // The detector is built once per processor, so format changes need a new processor.
      detector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);
    }

    @Override
    public void stop() {
      try {
        // Releases the detector's resources when the pipeline stops this processor.
        detector.close();
      } catch (IOException e) {
        Log.e("BarcodeScanProc", "Exception thrown while trying to close Barcode Detector: " + e);
      }
    }

    @Override
    protected Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
      // Hands each frame to the detector; its Task result then goes to onSuccess or onFailure.
      return detector.detectInImage(image);
    }

    @Override
    protected void onSuccess(List<FirebaseVisionBarcode> barcodes, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
      // Only the first barcode in a frame is returned. An empty list does nothing, and scanning
      // continues with the next frame.
      if (barcodes.size() > 0){
        Intent data = new Intent();
        data.putExtra(SCAN_RESULT, barcodes.get(0).getRawValue());
        setResult(RESULT_OK, data);
        finish();
      }
    }

    @Override
    protected void onFailure(Exception e) {
      // A failed frame is only logged; the activity keeps scanning.
      Log.e("BarcodeScanProc", "Barcode detection failed " + e);
    }
  }

}
