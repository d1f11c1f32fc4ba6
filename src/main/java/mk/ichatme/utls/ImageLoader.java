package mk.ichatme.utls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mk.ichatme.json.JSonP;

/**
 * Shows the stub image at once, loads the picture at the URL on a background thread, then shows
 * it, or the error image when it can't be loaded. A view that was handed another URL meanwhile
 * (a recycled list row) keeps the newer one.
 */
public class ImageLoader implements ImagesByUrlProjector {
    private static final ExecutorService loaders = Executors.newFixedThreadPool(2);

    private final int stubResId;
    private final int errorResId;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Context ctx, int stubResId, int errorResId) {
        this.stubResId = stubResId;
        this.errorResId = errorResId;
    }

    @Override
    public void displayImage(final String uri, final ImageView imageView) {
        wanted.put(imageView, uri);
        imageView.setImageResource(stubResId);
        loaders.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(uri);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!uri.equals(wanted.get(imageView))) return;
                        if (bitmap != null) imageView.setImageBitmap(bitmap);
                        else imageView.setImageResource(errorResId);
                    }
                });
            }
        });
    }

    private static Bitmap load(String uri) {
        try {
            HttpURLConnection connection = JSonP.open(uri);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
