/*
 * Small stateless helpers for the app's screens: reading the version name, building URLs and file
 * names, tinting the status bar, starting dialer, browser and share activities, and checking
 * external storage.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;

import com.braberel.hcdriver.api.ApiConfig;

import java.io.File;

public class CommonUtils {

    public static String getVersionName(Context context) {
        // Stays "" if the package lookup fails.
        String versionName = "";
        try {
            String pkgName = context.getPackageName();
            versionName = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
        } catch (Exception e) {

        }

        return versionName;
    }

    public static String getFileName(String path) {
        if (path != null && path.length() > 0) {
            int idx = path.lastIndexOf('/');
            // idx > 0, so a path with no '/' or whose only '/' is its first character returns "";
            // "dir/a.apk" returns "a.apk".
            if (idx > 0) {
                return path.substring(idx + 1);
            }
        }

        return "";
    }

    public static String buildUrl(String type, String path) {
        // type and path are appended as given, with no URL encoding.
        return ApiConfig.uploadReadUrl + "?type=" + type + "&path=" + path;
    }

    public static void setStatusBarColor(Activity context, int resId) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = context.getWindow();
                // setStatusBarColor takes effect only with this flag; below API 21 the method does
                // nothing, and errors are ignored.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(context.getResources().getColor(resId));
            }
        } catch (Exception e) {

        }
    }

    public static void dial(Context context, String phoneNumber) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * SD卡判断
     */
    public static boolean isSdCardMounted() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 打开指定网址
     */
    public static void openUrl(Context context, String url) {
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * 判断文件是否存在
     */
    public static boolean fileExists(String subPath, String fileName) {
        if (!isSdCardMounted()) {
            return false;
        }
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        try {
            // subPath is joined directly between the storage root and the name, so it needs a
            // leading and trailing '/', e.g. "/HCDriver/".
            String path = Environment.getExternalStorageDirectory() + subPath + fileName;
            File f = new File(path);
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 分享文字
     */
    public static void shareText(Context context, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/html");
        context.startActivity(intent);
    }

}
