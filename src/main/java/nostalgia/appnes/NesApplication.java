/*
 * Application singleton. onCreate stores the instance in a static field that getInstance returns,
 * and getInstance gives null before onCreate has run. addActivity appends to a public list and
 * keeps duplicates.
 */
package nostalgia.appnes;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import nostalgia.framework.BaseApplication;

public class NesApplication extends BaseApplication {
    private static NesApplication instance;
    public final List<Activity> activityList = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static NesApplication getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }
}
