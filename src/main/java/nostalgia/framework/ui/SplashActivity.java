/*
 * Shows a splash screen that copies the ROM files bundled under the "roms" assets folder into the
 * default ROM directory, then opens the gallery page. onCreate either shows a new-version dialog
 * or goes on to the storage permission check, which leads to doBackup. doBackup starts the
 * recursive asset copy on a background thread and a Timer that either launches at once or sends
 * progress messages to handler every second. The copy thread bumps mCount per file, and handler
 * reads it for the percentage and the moment to launch. isShow is shared by the timer and handler
 * so the gallery opens once, and onDestroy cancels the timer.
 */
package nostalgia.framework.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.mfstudio.moreapps.getSwitch;
import com.nes.lin.qcontra.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import nostalgia.appnes.NesApplication;
import nostalgia.framework.BaseApplication;
import nostalgia.framework.ui.gamegallery.PermissionUtils;
import nostalgia.framework.Utils;

public class SplashActivity extends Activity {
    TextView statusTxt;
    /**
     * Number of entries directly under the "roms" assets folder, used as the progress denominator.
     */
    int totalCount =0;
    /**
     * Files handled by the copy thread, including ones skipped because they already exist; written
     * on that thread and read by handler on the main thread.
     */
    int mCount=0;
    /**
     * Set once the gallery is started so later timer ticks do nothing.
     */
    boolean isShow =false;
    TimerTask task;
    Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        NesApplication.getInstance().addActivity(this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        Utils.act = SplashActivity.this;
        statusTxt=findViewById(R.id.statusTxt);

        getSwitch web = new getSwitch();
        // Dots in the package name become dashes, so "a.b.c" gives "a-b-c.txt".
        String switchFileName = getPackageName().replace(".","-")+".txt";
        web.setOpenSwitch(SplashActivity.this, switchFileName);
        SharedPreferences sp = getApplicationContext().getSharedPreferences("isNewVersion", Context.MODE_PRIVATE);
        String urpackagename = sp.getString("urpackagename", "");
        Log.i("1111111111",urpackagename +" "+switchFileName);
        // A stored package name longer than two characters that differs from this app's shows the
        // dialog instead, and then no copy or timer is started here.
        if(urpackagename .length()>2 && !urpackagename.equals(getPackageName())) {
            web.showNewVersionDlg(SplashActivity.this,urpackagename);
        } else {
            // From API 23 storage access needs a runtime grant, while older versions grant it at
            // install.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                doPermission();
            } else {
                doBackup();
            }
        }


    }

    private void doBackup() {
        mCount =0;
        isShow =false;
        int finalcount =0;
        try {
            // totalCount counts top-level asset names and finalcount counts entries already in the
            // ROM directory; an IOException leaves finalcount at 0.
            totalCount =getAssets().list("roms").length;
            File dir = new File(Utils.getDefaultROMsDIR());
            if(dir.exists()) {
                finalcount = dir.listFiles().length;
            }
        } catch (IOException e) {
        }
        // The copy runs off the main thread so the splash keeps drawing, and it starts in both
        // branches below, so missing files are still copied when counts already match.
        new Thread(new Runnable() {
            public void run() {
                try {
                    copyFolderFromAssets(SplashActivity.this,"roms",Utils.getDefaultROMsDIR());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

        Log.i("totallcount_finalcount",totalCount+" _"+finalcount);
        timer = new Timer();
        // With 12 assets and 12 files already present, the gallery opens on the first tick without
        // waiting for the copy; otherwise message 1 goes to handler every second until launch.
        if(totalCount<=finalcount) {
        task = new TimerTask(){
            @Override
            public void run() {
                if (!isShow) {
                    startGame();
                    isShow =true;
                }
            }
            };
            timer.schedule(task, 0, 100);
        } else {
            task = new TimerTask() {
                @Override
                public void run() {
                    if (!isShow) {
                        handler.sendEmptyMessage(1);
                    }
                }
            };
            timer.schedule(task, 0, 1000);
        }

    }
    /**
     * Built during activity construction on the main thread, so handleMessage runs there and may
     * touch statusTxt.
     */
    private Handler handler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) { // update copy progress and start once done
                // This message is only sent when totalCount > finalcount >= 0, so the divisor is
                // never zero. For example, 3 of 12 gives "Loading Data 25%".
                statusTxt.setText("Loading Data " + Long.toString(100 * mCount / totalCount) + "%,Please Wait!");
                // Launch happens once the copy thread has counted as many files as there are
                // top-level asset entries.
                if(mCount >=totalCount) {
                    startGame();
                    isShow =true;
                }
            }
        }
    };

    /**
     * Cancelling stops timer ticks from reaching a destroyed activity; the task-clearing launch in
     * startGame is what ends this activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }
    private void startGame() {
        Intent intent = new Intent();
        // CLEAR_TASK together with NEW_TASK replaces the whole task, so Back from the gallery does
        // not return to the splash.
        intent.setAction(getString(R.string.action_gallery_page));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Names with a dot are copied as files and others are treated as folders, whose target folder
     * is created before recursing. An IOException ends the walk of that level only.
     */
    public void copyFolderFromAssets(Context context, String rootDirFullPath, String targetDirFullPath) {
        Log.d("Tag", "copyFolderFromAssets rootDirFullPath-" + rootDirFullPath + " targetDirFullPath-" + targetDirFullPath);
        try {
            String[] names = context.getAssets().list(rootDirFullPath);
            for (String name : names) {
                Log.d("Tag", "name-" + rootDirFullPath + "/" + name);
                if (isFileByName(name)) {
                    copyFileFromAssets(context, rootDirFullPath + "/" + name, targetDirFullPath + "/" + name);
                    mCount++;
                    Log.d("Tag", targetDirFullPath + "/" + name);
                } else {
                    String subRootDirFullPath = rootDirFullPath + "/" + name;
                    String subTargetDirFullPath = targetDirFullPath + "/" + name;
                    new File(subTargetDirFullPath).mkdirs();
                    copyFolderFromAssets(context, subRootDirFullPath, subTargetDirFullPath);
                }
            }
        } catch (IOException e) {
            Log.d("Tag", "copyFolderFromAssets IOException-" + e.getMessage());
            Log.d("Tag", "copyFolderFromAssets IOException-" + e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    /**
     * "game.nes" counts as a file and "extra" as a folder, judged by the name alone.
     */
    private static boolean isFileByName(String name) {
        if (name.contains(".")) {
            return true;
        }
        return false;

    }

    /**
     * try-with-resources closes the asset stream even when copyFile fails.
     */
    public void copyFileFromAssets(Context con, String fromAssetPath, String targetFilePath) {
        Log.d("Tag", "copyFileFromAssets ");
        try (InputStream is = con.getAssets().open(fromAssetPath)) {
            copyFile(is, targetFilePath);
        } catch (IOException e) {
            Log.d("Tag", "copyFileFromAssets IOException-" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void copyFile(InputStream is, String targetFilePath) {
        FileOutputStream fos = null;
        // Renamed to the ROM only when whole, so a cut-short copy leaves no truncated ROM.
        File part = new File(targetFilePath + ".part");
        try {
            // Only the root ROM directory is created here; subfolders come from
            // copyFolderFromAssets.
            String targetDirPath = Utils.getDefaultROMsDIR();
            File targetDir = new File(targetDirPath);
            if (!targetDir.exists()) {
                Log.d("Tag000", targetDirPath);
                targetDir.mkdirs();
            }
            // An existing file is kept and not overwritten.
            File outfile = new File(targetFilePath);
            Log.d("Tag0", targetFilePath);
            if(outfile.exists()){
                return ;
            }
            // Set only when a new file is actually about to be written.
            BaseApplication.isCanLoadingRom=true;
            Log.d("Tag2", targetFilePath);
            part.createNewFile();
            fos = new FileOutputStream(part);
            byte[] buffer = new byte[1024];
            int byteCount = 0;

            // Only byteCount bytes are written, since the last read can fill the 1024-byte buffer
            // partly.
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
            is.close();
            fos.close();
            part.renameTo(outfile);
        } catch(Exception e) {
            Log.d("TagcopyFile", "copyFileFromAssets IOException-" + e.getMessage());
            e.printStackTrace();
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException closeError) {
            }
            // Removing the partial file lets the next launch retry that ROM, because the final
            // file was never created.
            part.delete();
        }
    }
    private static final int MY_PERMISSION_REQUEST_CODE = 10000;
    /**
     * If both storage permissions are already granted the copy starts now; otherwise the system
     * prompt appears and the flow resumes in onRequestPermissionsResult.
     */
    private void doPermission() {
        PermissionUtils.act = SplashActivity.this;
        String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };
        if(PermissionUtils.checkPermissionAllGranted(PERMISSIONS_STORAGE)) {
            doBackup();
            return;
        }
        ActivityCompat.requestPermissions(SplashActivity.this, PERMISSIONS_STORAGE, MY_PERMISSION_REQUEST_CODE);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                boolean isAllGranted = true;

                // An empty grantResults array leaves isAllGranted true, so a cancelled request
                // still goes on to doBackup.
                for (int gResult : grantResults) {
                    if (gResult != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }
                if (isAllGranted) {
                    doBackup();
                } else {
                    // On any denial nothing is copied or launched from here; control passes to
                    // PermissionUtils.openAppDetails.
                    PermissionUtils.openAppDetails();
                }
                return;
            }

        }
    }

}
