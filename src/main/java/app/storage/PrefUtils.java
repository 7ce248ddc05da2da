/*
 * Stores and reads string settings in the app's private SharedPreferences file "HCDriver"; an
 * absent key reads back as "", and writes are applied asynchronously.
 */
package app.storage;

import android.content.Context;

public class PrefUtils {

    public static String getPref(Context context, String key) {
        return context.getSharedPreferences("HCDriver", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setPref(Context context, String key,
                               String value) {
        context.getSharedPreferences("HCDriver", Context.MODE_PRIVATE).edit().putString(key, value)
                .apply();
    }
}
