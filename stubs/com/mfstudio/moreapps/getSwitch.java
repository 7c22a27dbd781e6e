// Stand-in for the maker's switch library: it reads the switch file from the server whose base
// address the system property "moreapps.url" gives (unset: no fetch), and shows the new-version dialog.
package com.mfstudio.moreapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class getSwitch {
    public void setOpenSwitch(final Context context, final String name) {
        final String base = System.getProperty("moreapps.url");
        if (base == null || base.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try (InputStream is = new URL(new URL(base), name).openStream()) {
                    Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
                    String text = scanner.hasNext() ? scanner.next().trim() : "";
                    context.getSharedPreferences("isNewVersion", Context.MODE_PRIVATE).edit()
                            .putString("urpackagename", text).commit();
                } catch (Exception e) {
                    Log.w("getSwitch", "switch fetch failed: " + e);
                }
            }
        }).start();
    }

    public void showNewVersionDlg(final Activity activity, final String packageName) {
        new AlertDialog.Builder(activity)
                .setMessage("A new version of this app is available.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName)));
                    }
                })
                .show();
    }
}
