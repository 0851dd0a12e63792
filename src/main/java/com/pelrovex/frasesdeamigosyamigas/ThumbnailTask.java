package com.pelrovex.frasesdeamigosyamigas;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Receives a drawable that ImageLoader decoded later, for the view that asked for it. */
public class ThumbnailTask {
    private final ImageView imageView;
    private final String assetPath;

    public ThumbnailTask(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
    }

    /** Called on the main thread. A recycled view whose tag names another asset is left alone. */
    void onLoaded(BitmapDrawable drawable) {
        if (this.assetPath.equals(this.imageView.getTag())) {
            this.imageView.setImageDrawable(drawable);
        }
    }
}
