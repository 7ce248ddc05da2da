package app.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Camera, album and crop for the photo screens. The results come back to the calling activity
 * with request codes 5000 (camera, picture in cameraFilePath), 5001 (album, picture in the
 * result's data) and 5002 (crop, bitmap in the result's extras).
 */
public class ImagePicker {
    public static String cameraFilePath = Environment.getExternalStorageDirectory().getPath() + "/HCDriver/camera.jpg";

    public static void openCamera(Activity activity) {
        File file = new File(cameraFilePath);
        file.getParentFile().mkdirs();
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24)
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        else
            uri = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 5000);
    }

    public static void openAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 5001);
    }

    /** Crops to a square. */
    public static void startCrop(Uri uri, Activity activity) {
        startCrop(uri, activity, false);
    }

    /** Crops to a square, or with free proportions (documents such as bills and ID cards). */
    public static void startCrop(Uri uri, Activity activity, boolean freeAspect) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        if (!freeAspect) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
        }
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, 5002);
    }

    /** The bitmap a crop returned, or null. */
    public static Bitmap getCroppedBitmap(Intent data) {
        if (data == null) return null;
        Bundle extras = data.getExtras();
        return extras == null ? null : (Bitmap) extras.getParcelable("data");
    }

    /** The rotation, in degrees, that the camera recorded for the picture in cameraFilePath. */
    public static int getPhotoRotation() {
        try {
            int orientation = new ExifInterface(cameraFilePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception ex) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
