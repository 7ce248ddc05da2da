/*
 * Bitmap helpers. loadLocalImage and saveImage form a disk cache under "HCDriver/images/" on
 * external storage, keyed by the part of a URL after its last '/', and both keep images no wider
 * than HDApplication.screenWidth; the rest scale, compress, or crop bitmaps into bordered circles.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;

import com.braberel.hcdriver.HDApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmap工具类
 */

public class BitmapUtils {

    /**
     * 图片大小等比缩放
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // One factor for both axes keeps the aspect ratio. Example: 1440x900 scaled to width 720
        // gives x = 0.5 and a 720x450 result.
        float x = (float) width / w;
        Matrix matrix = new Matrix();
        matrix.postScale(x, x); // 长和宽放大缩小的比例
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    public static Bitmap loadLocalImage(String url) {
        if (url != null && url.length() > 0) {
            try {
                int lastSlashIdx = url.lastIndexOf('/');
                if (lastSlashIdx != -1) {
                    // Two URLs ending in the same file name map to the same file.
                    String filename = url.substring(lastSlashIdx + 1);
                    String path = Environment.getExternalStorageDirectory() + "/HCDriver/images/";
                    File dir = new File(path,
                            filename);
                    if (dir.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode reads only the dimensions, so the size is known before
                        // pixels are allocated.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(dir.getAbsolutePath(), options);
                        if (options.outWidth > HDApplication.screenWidth) {                                // 如果第一次加载图片的尺寸，大于屏幕宽度，则压缩加载。
                            int bi = options.outWidth / HDApplication.screenWidth;
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = bi;
                            return BitmapFactory.decodeFile(dir.getAbsolutePath(), options);
                        } else {
                            return BitmapFactory.decodeFile(dir.getAbsolutePath());
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    public static void saveImage(String url, Bitmap bit) {
        // Does nothing unless external storage is mounted; both directories are created before the
        // file is written.
        if (url != null && bit != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String path = Environment.getExternalStorageDirectory() + "/HCDriver/";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(path + "images/");
            if (!file.exists()) {
                file.mkdirs();
            }
            try {
                int lastSlashIdx = url.lastIndexOf('/');
                if (lastSlashIdx != -1) {
                    String filename = url.substring(lastSlashIdx + 1);
                    File dir = new File(path + "images/", filename);
                    // A URL ending in '/' gives an empty name, and nothing is saved.
                    if (filename.length() > 0) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        if (bit.getWidth() > HDApplication.screenWidth) {                // 如果图片宽度大于屏幕宽度，则压缩。
                            bit = scaleBitmap(bit, HDApplication.screenWidth);
                        }
                        Bitmap.CompressFormat format;

                        // Anything not ending in ".png" or ".PNG" is stored as JPEG; both formats
                        // use quality 100.
                        if (filename.endsWith(".png") || filename.endsWith(".PNG")) {
                            format = Bitmap.CompressFormat.PNG;
                        } else {
                            format = Bitmap.CompressFormat.JPEG;
                        }
                        bit.compress(format, 100, out);
                        byte[] bytes = out.toByteArray();
                        FileOutputStream outstr = new FileOutputStream(dir);
                        try {
                            outstr.write(bytes);
                        } finally {
                            outstr.close();
                        }
                        out.close();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }



    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 90; a null bitmap throws here.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        return baos.toByteArray();
    }

    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        // Uses a fixed 8-pixel white border.
        return toRoundBitmapWithBorder(bitmap, 8);
    }

    public static Bitmap toRoundBitmapWithBorder(Bitmap bitmap, int borderWidth) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int width = bitmap.getWidth();
        float roundPx;
        // Only the width is used, so the result is square; for a taller bitmap the part below
        // width pixels is cropped, and an odd width rounds the radius down, e.g. 101 gives 50.
        roundPx = width / 2;
        Bitmap output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn, giving a round image
        // with transparent corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);

        // 在白色圆形底上绘制裁剪后的圆形图片，形成边框
        Paint p = new Paint();
        p.setAntiAlias(true);
        // The white circle is borderWidth larger on each side, and the round image is drawn at
        // offset borderWidth, leaving a white ring. Example: width 100, border 8 gives a 116x116
        // result with an 8-pixel ring.
        int w = width + borderWidth * 2;
        int h = w;
        Bitmap bordered = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas borderCanvas = new Canvas(bordered);
        p.setColor(0xFFFFFFFF);
        borderCanvas.drawCircle(w / 2, w / 2, w / 2, p);
        borderCanvas.drawBitmap(output, borderWidth, borderWidth, p);
        return bordered;
    }
}
