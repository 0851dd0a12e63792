/*
 * Checks ImageLoader alone. The first request returns null and delivers the drawable later on the
 * main thread, a repeat request comes from the cache, and a late result skips a view whose tag has
 * changed.
 */
package com.pelrovex.frasesdeamigosyamigas;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private static final String RED = "Gallery196708/gallery_0/amigos_1.jpg";
    private static final String GREEN = "Gallery196708/gallery_0/amigos_2.jpg";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The tag marks which asset the view waits for, as ThumbnailTask requires.
     */
    private ImageView waitingFor(String assetPath) {
        ImageView view = new ImageView(this.context);
        view.setTag(assetPath);
        return view;
    }

    private static void awaitDrawable(ImageView view) throws InterruptedException {
        StartApp.idleUntil(() -> view.getDrawable() != null);
    }

    @Test
    public void decodesLaterOnTheMainThreadThenAnswersFromTheCache() throws Exception {
        // A fresh loader, not the shared instance, so that each test starts with an empty cache.
        ImageLoader loader = new ImageLoader(this.context);
        ImageView view = waitingFor(RED);
        assertNull(loader.loadDrawable(RED, new ThumbnailTask(view, RED)));
        assertNull(view.getDrawable());

        awaitDrawable(view);
        assertNotNull(view.getDrawable());
        ImageView other = waitingFor(RED);
        // RED is cached by now, so a second view gets a drawable at once.
        assertNotNull(loader.loadDrawable(RED, new ThumbnailTask(other, RED)));
    }

    @Test
    public void lateDrawableSkipsAViewRecycledForAnotherAsset() throws Exception {
        ImageLoader loader = new ImageLoader(this.context);
        ImageView recycled = waitingFor(RED);
        assertNull(loader.loadDrawable(RED, new ThumbnailTask(recycled, RED)));
        recycled.setTag(GREEN);
        ImageView waiting = waitingFor(RED);
        // This is still a cache miss: the first result is only stored when the main looper runs,
        // which has not happened yet, so a second decode is queued.
        assertNull(loader.loadDrawable(RED, new ThumbnailTask(waiting, RED)));

        // Results arrive in order: once the second view has its drawable, the first one's is past.
        awaitDrawable(waiting);
        assertNotNull(waiting.getDrawable());
        assertNull(recycled.getDrawable());
    }
}
