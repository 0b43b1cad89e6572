/*
 * Exercises BarcodeScanActivity under Robolectric with a simulated back camera. surfaceReady makes
 * the preview surface report itself created, so the scanner opens the camera. frame draws a code
 * into an NV21 buffer, and the camera's preview callback hands that buffer to the scanner. Its
 * result is then passed back to the screen that started it. surfaceReady must come before any
 * frame, because the scanner only holds a Camera after it. Other tests cover the camera permission
 * request, the movement screen's start modes read from PARAM01 and the dialog for a typed code.
 */
package it.nbf.myretail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import it.nbf.myretail.camera.CameraSourcePreview;

/**
 * The barcode scanner: codes read from camera frames, the typed code, and how the screens start it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String CARD = "11510000000007919462";

    /** The device: one back camera, with autofocus. */
    @Before
    public void backCamera() {
        // Autofocus is declared and camera 0 is added facing back and mounted at 90 degrees, so
        // the scanner has a camera to open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void aCardScannedFromTheMovementScreenOpensItsOperationList() throws Exception {
        // Granted before the click so the scan button starts the scanner instead of a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity movement = TestSupport.startApp();
        movement.findViewById(R.id.movimento_btnRileva).performClick();
        Intent scan = shadowOf(movement).getNextStartedActivity();
        // Built from the intent the movement screen started, so that intent's extras decide what
        // the scanner reads.
        BarcodeScanActivity scanner = Robolectric.buildActivity(BarcodeScanActivity.class, scan).setup().get();
        Camera camera = surfaceReady(scanner);

        // The card is drawn as CODE_128. Decoding runs off the main thread, and the scanner
        // finishes once it has a result.
        shadowOf(camera).invokePreviewCallback(frame(camera, CARD, BarcodeFormat.CODE_128));
        TestSupport.waitUntil(scanner::isFinishing);
        // The scanner's result is handed to the movement screen by hand; the screen then opens the
        // card's list with IDCARD set.
        shadowOf(movement).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        OpeListActivity list = (OpeListActivity) TestSupport.start(shadowOf(movement).getNextStartedActivity());
        assertEquals(CARD, list.getIntent().getStringExtra("IDCARD"));
        ListView operations = list.findViewById(R.id.lst_opelist);
        TestSupport.waitUntil(() -> operations.getAdapter() != null && operations.getAdapter().getCount() > 0);
    }

    @Test
    public void withoutTheCameraPermissionTheMovementScreenAsksForItAndThenOpensTheScanner() {
        Activity movement = TestSupport.startApp();
        // With the permission denied, the click asks for it with request code 1. Robolectric also
        // records the request as a started intent with the permission-request action.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        movement.findViewById(R.id.movimento_btnRileva).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(movement).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(movement).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Answering with a grant for the same request code lets the screen go on and start the
        // scanner.
        movement.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(BarcodeScanActivity.class.getName(), shadowOf(movement).getNextStartedActivity().getComponent().getClassName());
    }

    /** Scanning as the only mode opens the scanner by itself, but not while the campaign is inactive; an unreadable mode enables all. */
    @Test
    public void scanningAsTheOnlyModeOpensTheScannerWhileTheCampaignIsActive() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity movement = TestSupport.startApp();
        // The two PARAM01 values differ only in their first field; with x the screen neither
        // enables scanning alone nor opens anything.
        Intent intent = new Intent(movement.getIntent()).putExtra("PARAM01", "x|15|CARD_NBF1|*|20|20|Numero della card|Numero card non valido");
        Activity all = Robolectric.buildActivity(MovimentoMainActivity.class, intent).setup().get();
        // Idling the main looper runs whatever the screen posted while starting, so the null check
        // below is not made too early.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(all).getNextStartedActivity());
        assertTrue(all.findViewById(R.id.movimento_txtNCard).isEnabled());

        intent.putExtra("PARAM01", "2|15|CARD_NBF1|*|20|20|Numero della card|Numero card non valido");
        Activity scanOnly = Robolectric.buildActivity(MovimentoMainActivity.class, intent).setup().get();
        // With 2 as the first field, the scanner is started after setup, hence the wait.
        TestSupport.waitUntil(() -> shadowOf(scanOnly).peekNextStartedActivity() != null);
        assertEquals(BarcodeScanActivity.class.getName(), shadowOf(scanOnly).getNextStartedActivity().getComponent().getClassName());

        // A stored campaign state of N stops the automatic start, even with the same intent.
        PreferenceManager.getDefaultSharedPreferences(movement).edit().putString("pref_campstatocamp", "N").commit();
        Activity blocked = Robolectric.buildActivity(MovimentoMainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(blocked).getNextStartedActivity());
    }

    @Test
    public void framesWithoutAnAskedCodeKeepScanningUntilOneIsRead() throws Exception {
        // SCAN_FORMATS limits the scanner to QR codes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeScanActivity.class).putExtra("SCAN_FORMATS", "QR_CODE");
        BarcodeScanActivity scanner = Robolectric.buildActivity(BarcodeScanActivity.class, intent).setup().get();
        Camera camera = surfaceReady(scanner);

        // A blank frame and a CODE_128 frame each go back without a result. read waits until the
        // buffer is returned, so isFinishing is checked only after the frame was handled.
        read(camera, frame(camera, null, null));
        assertFalse(scanner.isFinishing());
        read(camera, frame(camera, CARD, BarcodeFormat.CODE_128));
        assertFalse(scanner.isFinishing());

        // The same card as a QR code ends the scan with RESULT_OK and the code under SCAN_RESULT.
        shadowOf(camera).invokePreviewCallback(frame(camera, CARD, BarcodeFormat.QR_CODE));
        TestSupport.waitUntil(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(CARD, shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void aCodeTypedInTheDialogIsReturned() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeScanActivity.class).putExtra("DIGITA", "S");
        BarcodeScanActivity scanner = Robolectric.buildActivity(BarcodeScanActivity.class, intent).setup().get();
        // With DIGITA set to S, btnAction2 opens the dialog for typing a code.
        scanner.findViewById(R.id.btnAction2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText input = TestSupport.find(dialog.getWindow().getDecorView(), EditText.class, null);

        input.setText("  ");
        // A blank entry keeps the dialog open. A padded entry is returned trimmed under
        // INPUTVALUE, not under SCAN_RESULT.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        input.setText(" " + CARD + " ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(CARD, shadowOf(scanner).getResultIntent().getStringExtra("INPUTVALUE"));
    }

    /** The system creates the preview's surface: the scanner opens the camera on it. */
    private static Camera surfaceReady(BarcodeScanActivity scanner) throws Exception {
        // The preview view holds its SurfaceView as its first child.
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) scanner.findViewById(R.id.firePreview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are copied before the loop, so any registered or removed during
        // surfaceCreated don't disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        // The Camera isn't exposed. It's read by reflection from the scanner's cameraSource field
        // and then from that object's camera field, so renaming either breaks these tests.
        return (Camera) field(field(scanner, "cameraSource"), "camera");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Hands the camera's frame to the scanner and waits until the camera has its buffer back. */
    private static void read(Camera camera, byte[] frame) {
        // The scanner gives the buffer back to the camera once it has handled a frame, so a
        // growing count of added buffers marks the frame as read.
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        int given = buffers.size();
        shadowOf(camera).invokePreviewCallback(frame);
        TestSupport.waitUntil(() -> shadowOf(camera).getAddedCallbackBuffers().size() > given);
    }

    /** A white NV21 preview frame, with the code drawn in black when there is one. */
    private static byte[] frame(Camera camera, String code, BarcodeFormat format) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is width × height luma bytes followed by half as many chroma bytes; a 640 × 480
        // preview needs 307200 + 153600 = 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Chroma 128 means no colour; the luma part is then set to 255, which is white.
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        if (code != null) {
            // The writer scales the code to the preview's size, and each set module turns its luma
            // byte to 0, which is black.
            BitMatrix matrix = new MultiFormatWriter().encode(code, format, size.width, size.height);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) nv21[y * size.width + x] = 0;
                }
            }
        }
        return nv21;
    }
}
