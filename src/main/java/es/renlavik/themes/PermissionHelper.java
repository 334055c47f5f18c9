/*
 * Asks for runtime permissions and reports a single granted or denied outcome. checkPermissions
 * stores the activity, request code and callback, then on Android 6.0 and later filters out
 * permissions already held and either reports onGranted at once or asks the system. The activity
 * must forward its onRequestPermissionsResult here, after checkPermissions, since that call sets
 * the code and callback used to match and answer.
 */
package es.renlavik.themes;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private int requestCode;
    private Activity activity;
    private PermissionCallback callback;


    private String[] filterUngranted(String[] permissions) {
        List<String> ungranted = new ArrayList<>();
        for (String permission : permissions) {
            // For {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE} with read already granted, only
            // WRITE_EXTERNAL_STORAGE is returned; if all are held the array is empty and
            // requestMissing reports onGranted.
            if (!isGranted(permission)) {
                ungranted.add(permission);
            }
        }
        return ungranted.toArray(new String[0]);
    }

    /**
     * Runtime prompts exist from API 23 (M); older versions grant at install time, so
     * checkPermissions reports success without asking.
     */
    private boolean needsRuntimePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }


    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestMissing(String[] permissions, int requestCode)
    {
        String[] toRequest = filterUngranted(permissions);
        if (toRequest.length == 0) {
            callback.onGranted();
        } else {
            ActivityCompat.requestPermissions(activity, toRequest, requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Results for any other request code are ignored and no callback fires.
        if (requestCode == this.requestCode) {
            // An empty result array, as when the request is interrupted, counts as denial.
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    // Only WRITE_EXTERNAL_STORAGE decides: for results {CAMERA denied,
                    // WRITE_EXTERNAL_STORAGE granted} onGranted fires, and if write storage isn't
                    // in the request at all, any non-empty result grants.
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            callback.onDenied();
                            return;
                        }
                    }
                }
                callback.onGranted();

            } else {
                callback.onDenied();
            }
        }

    }

    public void checkPermissions(Activity a, String[] permissions, int requestCode , PermissionCallback callback)
    {

        activity = a;
        this.requestCode = requestCode;
        this.callback = callback;

        if (!needsRuntimePermission()) {
            this.callback.onGranted();
            return;
        }

        requestMissing(permissions, requestCode);
    }

    public interface PermissionCallback {
        void onDenied();

        void onGranted();
    }
}
