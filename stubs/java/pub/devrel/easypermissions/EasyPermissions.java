package pub.devrel.easypermissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for EasyPermissions (pub.devrel:easypermissions, not served): checks and asks for
 * runtime permissions through the framework (the served support-compat ActivityCompat and
 * ContextCompat), showing the rationale first when the system says it should be shown.
 */
public final class EasyPermissions {
    private EasyPermissions() {
    }

    /** True when every one of the permissions is granted. */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the request's permissions; the outcome reaches the activity's
     * onRequestPermissionsResult with the request's code.
     */
    public static void requestPermissions(final PermissionRequest request) {
        boolean showRationale = false;
        for (String perm : request.perms) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(request.activity, perm);
        }
        // Asks the system even when every permission is already granted. EasyPermissions then
        // skips the request and reports them as granted to its callbacks.
        if (!showRationale) {
            ActivityCompat.requestPermissions(request.activity, request.perms, request.requestCode);
            return;
        }
        // Cancelling this dialog only closes it, while EasyPermissions reports the permissions as
        // denied to its callbacks.
        new AlertDialog.Builder(request.activity)
                .setMessage(request.rationale)
                .setPositiveButton(request.positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(request.activity, request.perms, request.requestCode);
                    }
                })
                .setNegativeButton(request.negativeButtonText, null)
                .show();
    }

    /**
     * Hands a permission result on to the receivers' EasyPermissions callbacks; the callers
     * implement none (they read the result in onRequestPermissionsResult themselves), so there is
     * nothing to hand on.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
            Object... receivers) {
    }
}
