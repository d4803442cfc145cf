/*
 * Fetches album art by URL through Glide at up to 800 by 480 and derives an icon no larger than
 * 128 pixels on either side. The pair is kept per URL in one LRU cache that both lookups share.
 * loadBitmap answers a cache hit before it returns; on a miss it answers later from Glide's
 * callback, after storing the pair, so getCachedBitmap only finds icons for URLs that finished
 * loading earlier.
 */
package com.veltavex.beatz;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Loads album art through Glide and keeps the last few in memory, each as a large bitmap and a
 * notification-sized icon.
 */
public class ArtworkLoader {

    private static final int MAX_ART_WIDTH = 800;
    private static final int MAX_ART_HEIGHT = 480;
    private static final int ICON_SIZE = 128;

    private static ArtworkLoader instance = null;

    /**
     * The default LruCache size counts each entry as one, so this holds ten URLs and drops the
     * least recently used first; index 0 is the large bitmap, index 1 the icon.
     */
    private final LruCache<String, Bitmap[]> cache = new LruCache<>(10);

    private ArtworkLoader() {
    }

    public static ArtworkLoader getInstance() {
        if (instance == null) {
            instance = new ArtworkLoader();
        }
        return instance;
    }

    /**
     * Returns the cached icon for url, or null when it has not been loaded yet.
     */
    public Bitmap getCachedBitmap(String url) {
        Bitmap[] bitmaps = cache.get(url);
        return bitmaps == null ? null : bitmaps[1];
    }

    /**
     * Must be called on the main thread; callback runs there once the art has loaded.
     */
    public void loadBitmap(final String url, final ArtworkCallback callback) {
        Bitmap[] cached = cache.get(url);
        if (cached != null) {
            // Answered synchronously, so the callback may run before loadBitmap returns.
            callback.onBitmapLoaded(url, cached[0], cached[1]);
            return;
        }
        Glide.with(BeatzApplication.getAppContext()).load(url).asBitmap()
                .into(new SimpleTarget<Bitmap>(MAX_ART_WIDTH, MAX_ART_HEIGHT) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The smaller ratio keeps the aspect ratio with both sides within 128: an
                        // 800 by 480 bitmap gives min(0.16, 0.267) = 0.16, so the icon is 128 by
                        // 77.
                        float scale = Math.min((float) ICON_SIZE / resource.getWidth(), (float) ICON_SIZE / resource.getHeight());
                        // Math.max(1, ...) keeps a side of a very thin image from rounding to
                        // zero, which createScaledBitmap would reject.
                        Bitmap icon = Bitmap.createScaledBitmap(resource, Math.max(1, Math.round(resource.getWidth() * scale)),
                                Math.max(1, Math.round(resource.getHeight() * scale)), true);
                        cache.put(url, new Bitmap[]{resource, icon});
                        callback.onBitmapLoaded(url, resource, icon);
                    }
                });
    }

    public interface ArtworkCallback {
        void onBitmapLoaded(String url, Bitmap resource, Bitmap icon);
    }
}
