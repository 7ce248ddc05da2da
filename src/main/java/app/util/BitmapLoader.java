/*
 * Loads images by URL in three tiers: a per-instance memory cache of soft references, files saved
 * on external storage by BitmapUtils, and a background download. loadBitmap returns a bitmap at
 * once when either cache has it; otherwise it returns null and, when no download of that URL is
 * already running, starts a thread whose result is cached, saved to disk and passed to the
 * callback through a Handler on the calling thread's Looper.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.braberel.hcdriver.HDApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 异步加载图片
 */
public class BitmapLoader {

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap, String url);
    }

    /**
     * Values are soft references, so entries can be cleared under memory pressure; a cleared entry
     * makes the lookup fall through to disk.
     */
    private Map<String, SoftReference<Bitmap>> cache;
    /**
     * URLs with a download in flight. A second request for the same URL returns null instead of
     * starting another thread. Shared by every instance, and synchronized because the workers
     * remove from it.
     */
    private static List<String> loadingUrls = Collections.synchronizedList(new ArrayList<String>());
    private Bitmap bitmap;

    public BitmapLoader() {
        cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    }

    /**
     * Runs on the worker thread. Reads the whole response into memory, decodes it (subsampled if
     * wider than the screen), saves it to disk, and removes the URL from loadingUrls on success
     * and failure alike, so a later request can retry.
     */
    private static Bitmap download(String fileUrl) {
        if (fileUrl != null && fileUrl.length() > 0) {
            InputStream is = null;
            try {
                URL url = new URL(fileUrl);
                is = (InputStream) url.getContent();
                ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                // 创建字节输出流对象
                byte[] buffer = new byte[1024];
                // 创建存储数据的数组对象
                int len = -1;
                while ((len = is.read(buffer)) > 0) {
                    // 将输入流中的数据写入到字节流对象中
                    outstream.write(buffer, 0, len);
                }
                Bitmap img = null;
                byte[] data = outstream.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                BitmapFactory.decodeStream(is, null, options);
                if (options.outWidth > HDApplication.screenWidth) {/// 如果图片超出屏幕尺寸，
                    // 则压缩比例。
                    int bi = options.outWidth / HDApplication.screenWidth;
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = bi;
                    img = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } else {
                    img = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                if (img != null) {// 如果解码图片不为空
                    BitmapUtils.saveImage(fileUrl, img);// 保存图片
                }
                is.close();
                loadingUrls.remove(fileUrl);
                return img;
            } catch (Exception e) {
                try {
                    if (is != null) is.close();
                } catch (Exception ignored) {
                }
            }
        }
        loadingUrls.remove(fileUrl);
        return null;
    }

    public Bitmap load(final String url, final ImageCallback callback) {
        return loadBitmap(url, callback, false);
    }

    public Bitmap loadBitmap(final String url, final ImageCallback callback, boolean fromNet) {
        bitmap = null;
        boolean loadingUrlExists = false;
        if (cache.containsKey(url)) {
            bitmap = cache.get(url).get();
            if (bitmap != null) {
                return bitmap;
            }
        }
        // The Handler binds to the Looper of the thread calling loadBitmap, so that thread must
        // have one, such as the main thread, and the callback runs there.
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                if (message.obj != null) {// 如果当前的message.obj对象不为空，则执行回调函数
                    callback.onImageLoaded((Bitmap) message.obj, url);
                }
            }
        };
        // 开始判断图片是否存在
        bitmap = BitmapUtils.loadLocalImage(url);// 从本地加载图片
        if (bitmap != null) {// 如果加载到本地图片，则添加缓存
            cache.put(url, new SoftReference<Bitmap>(bitmap));// 添加到图片缓存中
            return bitmap;
        }

        // If the URL is already downloading, this call returns null and its callback is not the
        // one that receives that download's result.
        synchronized (loadingUrls) {
            for (int i = 0; i < loadingUrls.size(); i++) {
                String u = loadingUrls.get(i);
                if (u != null && u.equals(url)) {
                    loadingUrlExists = true;
                    break;
                }
            }
        }
        if (loadingUrlExists) {
            return null;
        }
        // 如果本地图片不存在
        loadingUrls.add(url);
        // 创建一个线程对象
        new Thread() {
            @Override
            public void run() {
                // A local of its own, so that other downloads and loadBitmap don't overwrite it.
                Bitmap bitmap = download(url);// 下载对象
                if (bitmap != null) {
                    cache.put(url, new SoftReference<Bitmap>(bitmap));
                    // 根据下载到的新对象，重新赋值.创建一个消息对象，以下载完毕的对象作为参数
                    Message message = handler.obtainMessage(0, bitmap);
                    // 发送消息给handler
                    handler.sendMessage(message);
                }
            }
        }.start();// 开始这个线程
        // Null here means the image will arrive through the callback once downloaded; a failed
        // download sends no message, so the callback is not called.
        return null;
    }

}
