/*
 * Builds the ROM folder path from the static act field. Callers must set act first, or
 * getDefaultROMsDIR throws NullPointerException.
 */
package nostalgia.framework;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

public class Utils {
    public static Activity act;

    // The ROM folder: "roms" in a folder named after the app's package on external storage.
    public static String getDefaultROMsDIR() {
        File dir = new File(Environment.getExternalStorageDirectory(), act.getPackageName());
        return new File(dir, "roms").getAbsolutePath();
    }
}
