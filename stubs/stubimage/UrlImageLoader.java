// Helper of the xUtils BitmapUtils and Glide stand-ins: loads a URL's bytes on a worker thread, decodes them and answers on the main looper.
package stubimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public final class UrlImageLoader {
    public interface Listener {
        /** On the main looper, when the view still waits for this URL. */
        void loaded(Bitmap bitmap);

        /** On the main looper, when the URL cannot be read or decoded and the view still waits for it. */
        void failed();
    }

    private static final int TIMEOUT = 15000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The latest load of each view (main looper only): a reused list row shows only its last URL. */
    private static final Map<ImageView, Object> LATEST = new WeakHashMap<ImageView, Object>();

    private UrlImageLoader() {
    }

    /** Call on the main looper. config may be null (decoder's choice). */
    public static void load(final ImageView view, final String url, final Bitmap.Config config, final Listener listener) {
        final Object load = new Object();
        LATEST.put(view, load);
        // One new thread and a fresh download per load; unlike xUtils BitmapUtils and Glide,
        // nothing is cached.
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    URLConnection connection = new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    InputStream in = connection.getInputStream();
                    byte[] bytes = in.readAllBytes();
                    in.close();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = config;
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                } catch (IOException e) {
                    // bitmap stays null: failed
                }
                final Bitmap result = bitmap;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (LATEST.get(view) != load) {
                            return;
                        }
                        LATEST.remove(view);
                        if (result != null) {
                            listener.loaded(result);
                        } else {
                            listener.failed();
                        }
                    }
                });
            }
        }.start();
    }
}
