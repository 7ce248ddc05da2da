/*
 * Tracks open activities in a static list, filled by push and drained by remove, so exitApp can
 * finish them all and end the process, and finishAllExceptMain can close those above a
 * MainActivity.
 */
package app.util;

import android.app.Activity;
import android.os.Process;

import com.braberel.hcdriver.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

    public static List<Activity> activities = new ArrayList<>();

    public static void push(Activity activity) {
        activities.add(activity);
    }

    public static void exitApp() {
        for (Activity activity : activities) {
            if (activity != null) {
                activity.finish();
            }
        }
        System.exit(0);
        Process.killProcess(Process.myPid());
    }

    public static void finishAllExceptMain() {
        // Walks from the top and never touches index 0; removing index i leaves lower indices in
        // place. Example: [Splash, Main, A, B] finishes B and A, then stops at Main.
        for (int i = activities.size() - 1; i > 0; i--) {
            Activity activity = activities.get(i);
            if (activity != null) {
                if (activity instanceof MainActivity) {
                    break;
                }
                activity.finish();
                activities.remove(i);
            }
        }
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

}
