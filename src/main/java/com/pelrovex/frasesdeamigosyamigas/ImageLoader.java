package com.pelrovex.frasesdeamigosyamigas;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes asset images off the main thread and keeps each decoded bitmap in a cache. Every call
 * gets a drawable of its own, so views of different sizes can show the same bitmap.
 */
public class ImageLoader {
    private static ImageLoader instance;

    private final Resources resources;
    private final Map<String, Bitmap> cache = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ImageLoader(Context context) {
        this.resources = context.getApplicationContext().getResources();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Returns the cached drawable at once. Otherwise returns null, decodes the asset in the
     * background and hands the drawable to the task on the main thread.
     */
    public BitmapDrawable loadDrawable(final String assetPath, final ThumbnailTask task) {
        Bitmap cached = this.cache.get(assetPath);
        if (cached != null) {
            return new BitmapDrawable(this.resources, cached);
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(assetPath);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            cache.put(assetPath, bitmap);
                            task.onLoaded(new BitmapDrawable(resources, bitmap));
                        }
                    }
                });
            }
        });
        return null;
    }

    private Bitmap decode(String assetPath) {
        try (InputStream input = this.resources.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Log.w("ImageLoader", "Cannot read " + assetPath, e);
            return null;
        }
    }
}
