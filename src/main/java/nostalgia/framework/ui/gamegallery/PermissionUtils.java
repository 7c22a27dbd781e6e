/*
 * Permission helpers that both work through the static act field, which must be set before either
 * one is called. One reports whether all the listed permissions are granted, and the other sends
 * the user to this app's settings screen.
 */
package nostalgia.framework.ui.gamegallery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {
    public static Activity act;

    public static boolean checkPermissionAllGranted(String[] permissions) {
        // Returns false at the first permission that is not granted, so an empty array gives true.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(act, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Opens this app's details screen in the system settings, where the user can grant permissions.
    public static void openAppDetails() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + act.getPackageName()));
        act.startActivity(intent);
    }
}
