/*
 * Builds an ACTION_VIEW intent that hands an APK file to the system installer, using a
 * FileProvider content URI on Android 7.0 and later and a plain file URI before that.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ApkInstaller {

    public static Intent createInstallIntent(Context context, String apkFilePath) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(apkFilePath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".provider", so a matching provider must be
            // declared; the read grant lets the installer open the file.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(apkFilePath));
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }
}
