/*
 * Shows one full-size photo: the index_position extra picks an entry of the photo files array, and
 * the shared ImageLoader draws it at once or later. The base class turns on Up toward the parent
 * returned below.
 */
package com.pelrovex.frasesdeamigosyamigas;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/** The detail screen of the gallery: one photo, Gallery196708_photo_files[index_position]. */
public class Gallery196708_Content extends AndromoActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery196708_activity_title);
        // A missing extra opens the first photo; a position past the array's end throws when
        // indexed on the next line.
        int position = this.getIntent().getIntExtra("index_position", 0);
        String assetPath = "Gallery196708/gallery_0/" + this.getResources().getStringArray(R.array.Gallery196708_photo_files)[position];
        ImageView photo = this.findViewById(R.id.photo);
        // The tag must be set before loading, since ThumbnailTask only draws into a view whose tag
        // still equals this path.
        photo.setTag(assetPath);
        BitmapDrawable drawable = ImageLoader.getInstance(this).loadDrawable(assetPath, new ThumbnailTask(photo, assetPath));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            // A cached drawable means no background load was queued, so the view is no longer
            // marked as waiting.
            photo.setTag(null);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /** The gallery, activity 000, is this screen's parent. */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_content);
    }
}
