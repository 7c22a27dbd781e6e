/*
 * Application base that holds one global flag, which starts false.
 */
package nostalgia.framework;

import android.app.Application;

public class BaseApplication extends Application {
    // Set when the splash writes a new ROM file.
    public static boolean isCanLoadingRom = false;
}
