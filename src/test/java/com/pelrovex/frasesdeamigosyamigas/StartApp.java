package com.pelrovex.frasesdeamigosyamigas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: launches the manifest's launcher activity as
 * Android would, prints what the screen shows and saves it to target/screen.png. Asserts nothing;
 * the plain test run leaves it out (run it with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo;
        launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();
        show(activity);
    }

    static void show(Activity activity) throws Exception {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Lets the background decoding finish and delivers its results on the main thread.
        for (int i = 0; i < 100 && !allDrawn(recycler); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title \"" + activity.getActionBar().getTitle() + "\"");
        int count = recycler == null ? 0 : recycler.getChildCount();
        System.out.println("Thumbnails shown: " + count);
        for (int i = 0; i < count; i++) {
            View child = recycler.getChildAt(i);
            int position = recycler.getChildAdapterPosition(child);
            ImageView thumbnail = child.findViewById(R.id.thumbnail);
            String file = ((Gallery196708.PhotoAdapter) recycler.getAdapter()).fileNames[position];
            System.out.println("  " + position + ": Gallery196708/gallery_0/" + file
                    + (thumbnail.getDrawable() != null ? " drawn " + thumbnail.getWidth() + "x" + thumbnail.getHeight() : " not drawn"));
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static boolean allDrawn(RecyclerView recycler) {
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            if (((ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }
}
