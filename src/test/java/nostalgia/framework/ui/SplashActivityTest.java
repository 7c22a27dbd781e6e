/*
 * Robolectric tests of the splash screen. The launch helper builds and sets up SplashActivity,
 * granting storage first if asked, and awaitStarted idles the main looper until the activity
 * starts something. The tests cover registration with NesApplication, the switch-file fetch from a
 * local HTTP server and the new-version dialog. They also cover permission denial and
 * cancellation, copying the bundled ROM, progress text, keeping a ROM that is already there, and
 * timer cancellation. The tests share the isNewVersion preferences, the ROM file and the static
 * isCanLoadingRom flag, so some of them reset these before launching.
 */
package nostalgia.framework.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.nes.lin.qcontra.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.TimerTask;

import nostalgia.appnes.NesApplication;
import nostalgia.framework.BaseApplication;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The activity must request these two permissions in this exact order, because
     * assertArrayEquals also compares order.
     */
    static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same preferences file and key that the switch stub writes, so tests can preset the
     * fetched package name or read it back.
     */
    final SharedPreferences switchPrefs = app.getSharedPreferences("isNewVersion", Context.MODE_PRIVATE);
    /**
     * Matches Utils.getDefaultROMsDIR for package com.nes.lin.qcontra, with the bundled asset's
     * file name added.
     */
    final File rom = new File(Environment.getExternalStorageDirectory(), "com.nes.lin.qcontra/roms/game.nes");

    ActivityController<SplashActivity> launch(boolean granted) {
        if (granted) {
            // Must happen before setup, because the activity already asks for permission while it
            // is being set up.
            shadowOf(app).grantPermissions(STORAGE);
        }
        // Clears intents left by earlier launches, so awaitStarted sees only what this launch
        // starts.
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /** Runs the main looper for up to the given tenths of a second, until an activity other than the permission request starts. */
    static Intent awaitStarted(int tenths) throws InterruptedException {
        // With tenths set to 50, this makes at most 50 sleeps of 100 ms, about five seconds,
        // before returning null.
        for (int wait = 0; wait < tenths; wait++) {
            Thread.sleep(100);
            // Runs whatever the activity has posted to the main looper since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Requesting permissions is itself an activity start carrying this action, so it is
            // consumed and skipped, and the wait goes on.
            if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    static String status(SplashActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusTxt)).getText().toString();
    }

    @Test
    public void startLaunchesSplashAndRegistersIt() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity activity = launch(false).get();
        assertTrue(NesApplication.getInstance().activityList.contains(activity));
        // The status is empty because, without the permission, nothing has been loaded yet.
        assertEquals("", status(activity));
    }

    @Test
    public void switchCheckStoresTheServedPackage() throws Exception {
        // A one-slot array lets the handler, which runs on a server thread, pass the requested
        // path back.
        String[] asked = new String[1];
        // Port 0 lets the system choose a free port, which getAddress reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked[0] = exchange.getRequestURI().getPath();
            exchange.sendResponseHeaders(200, 0);
            // The leading space and the newline check that the stored value gets trimmed.
            exchange.getResponseBody().write(" com.other.app\n".getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty("moreapps.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            launch(false);
            // The fetch runs on a background thread, so this polls for up to five seconds until
            // the key appears.
            for (int wait = 0; wait < 50 && !switchPrefs.contains("urpackagename"); wait++) {
                Thread.sleep(100);
            }
            assertEquals("com.other.app", switchPrefs.getString("urpackagename", ""));
            // The switch file is named after the package, with its dots replaced by hyphens and
            // .txt appended.
            assertEquals("/com-nes-lin-qcontra.txt", asked[0]);
        } finally {
            // Clearing the property stops later tests from fetching, because the stub skips the
            // fetch when the property is unset.
            System.clearProperty("moreapps.url");
            server.stop(0);
        }
    }

    @Test
    public void anotherPackageShowsNewVersionDialogAndOwnNameDoesNot() {
        // commit writes synchronously, so the value is in place before the activity reads it.
        switchPrefs.edit().putString("urpackagename", "com.other.app").commit();
        SplashActivity activity = launch(false).get();
        // When a different package is stored, the activity shows the dialog instead of asking for
        // permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking Update must open the store page for the stored package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.other.app", shadowOf(app).getNextStartedActivity().getDataString());

        switchPrefs.edit().putString("urpackagename", app.getPackageName()).commit();
        activity = launch(false).get();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // Getting the same dialog object back shows that no new dialog was built when the stored
        // name is this app's own.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedPermissionOpensAppDetailsAndCancelledOneCopies() throws Exception {
        SplashActivity activity = launch(false).get();
        assertEquals(10000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // One denial among the results is enough to open app details, and nothing is copied.
        activity.onRequestPermissionsResult(10000, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Intent details = awaitStarted(10);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.nes.lin.qcontra", details.getDataString());
        assertFalse(rom.exists());

        // An empty result array, as a cancelled request delivers, must still go on to the copy.
        launch(false).get().onRequestPermissionsResult(10000, new String[0], new int[0]);
        assertNotNull(awaitStarted(50));
        assertTrue(rom.exists());
    }

    @Test
    public void copyWritesTheBundledRoms() throws Exception {
        // setAccessible lets the test call copyFile whatever its access level.
        var copyFile = SplashActivity.class.getDeclaredMethod("copyFile", InputStream.class, String.class);
        copyFile.setAccessible(true);
        // An unconnected pipe fails on its first read, so this copy fails; the launch below must
        // still write the full asset.
        copyFile.invoke(launch(false).get(), new PipedInputStream(), rom.getPath());
        // Reset here, so that the final assertion proves this launch set the flag.
        BaseApplication.isCanLoadingRom = false;
        launch(true);
        assertNotNull(awaitStarted(50));
        assertArrayEquals(app.getAssets().open("roms/game.nes").readAllBytes(), Files.readAllBytes(rom.toPath()));
        assertTrue(BaseApplication.isCanLoadingRom);
    }

    @Test
    public void progressShowsThenGalleryStartsOnce() throws Exception {
        SplashActivity activity = launch(true).get();
        Intent gallery = awaitStarted(50);
        // After the copy, the status shows the final 100% progress text.
        assertEquals("Loading Data 100%,Please Wait!", status(activity));
        assertEquals(app.getString(R.string.action_gallery_page), gallery.getAction());
        // These flags make the gallery replace the whole task, leaving no splash screen behind it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, gallery.getFlags());
        // Two more seconds without another start check that the gallery is launched only once.
        assertNull(awaitStarted(20));
    }

    @Test
    public void romAlreadyThereIsKeptAndGalleryStartsAtOnce() throws Exception {
        // A ROM that is already there must be kept as it is: it is not overwritten, the flag is
        // not set, and the status stays empty.
        rom.getParentFile().mkdirs();
        Files.write(rom.toPath(), "mine".getBytes());
        BaseApplication.isCanLoadingRom = false;
        SplashActivity activity = launch(true).get();
        assertNotNull(awaitStarted(50));
        assertEquals("", status(activity));
        assertEquals("mine", new String(Files.readAllBytes(rom.toPath())));
        assertFalse(BaseApplication.isCanLoadingRom);
    }

    @Test
    public void leavingCancelsTheTimer() {
        // Taking the activity through to destroy must cancel its timer, and a cancelled Timer
        // throws IllegalStateException on schedule.
        ActivityController<SplashActivity> controller = launch(true).pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> controller.get().timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }
}
