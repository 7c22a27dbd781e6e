/*
 * Runs the app's launcher activity under Robolectric as a device would, answers its permission
 * request and prints what followed. Setting the system property allow to false denies storage, and
 * starts sets how many launches run in a row, 1 by default. Each pass first notes the newest
 * dialog, so that only a dialog shown by this launch counts. Unless such a dialog appeared, it
 * waits up to ten seconds for a started activity. It then prints the status text, the started
 * intent, the dialog message and the ROM folder's contents, and destroys the activity.
 */
package nostalgia.framework.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.nes.lin.qcontra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import nostalgia.framework.Utils;

/** The start, not a test: does the host's part, as Android would, and prints what the app did. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        boolean allow = !"false".equals(System.getProperty("allow"));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Takes the launcher class from the manifest, so the run follows whatever activity the
        // manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        for (int i = 1; i <= Integer.getInteger("starts", 1); i++) {
            System.out.println("== start " + i + ": " + launcher.getName());
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(app).clearNextStartedActivities();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
            Activity activity = controller.get();
            PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null) {
                System.out.println("storage permission asked: " + (allow ? "Allow" : "Deny"));
                // Makes one result per requested permission, all carrying the same answer.
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (allow) {
                    // Granting in the shadow as well makes later permission checks agree with the
                    // results passed in.
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                }
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            }
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog(), dialog = latest == before ? null : latest;
            // A dialog waits for the user, so no start is awaited; otherwise the wait is up to 100
            // tenths, that is ten seconds.
            Intent started = dialog == null ? SplashActivityTest.awaitStarted(100) : null;
            File roms = new File(Utils.getDefaultROMsDIR());
            System.out.printf("status: %s%nstarted: %s%ndialog: %s%nROM folder %s: %s%n",
                    ((TextView) activity.findViewById(R.id.statusTxt)).getText(), started == null ? null : started.toUri(0),
                    dialog == null ? null : shadowOf(dialog).getMessage(), roms, Arrays.toString(roms.list()));
            controller.pause().stop().destroy();
        }
    }
}
