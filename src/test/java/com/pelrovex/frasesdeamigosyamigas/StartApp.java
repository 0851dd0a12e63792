package com.pelrovex.frasesdeamigosyamigas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: launches the manifest's launcher activity as
 * Android would, prints what the screen shows and saves it to target/screen.png. The property
 * "actions" plays a user's steps in order, e.g. -Dactions=tap:1,up: "tap:N" taps thumbnail N,
 * "up" presses the action bar's Up, "back" the Back key, "share:N" long-presses thumbnail N and
 * shares it, then reads the shared stream as the receiving app would. Asserts nothing; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private Activity screen;

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo;
        launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity gallery = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();
        this.screen = gallery;
        show("screen");
        int step = 0;
        for (String action : System.getProperty("actions", "").split(",")) {
            String[] parts = action.trim().split(":");
            int position = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            System.out.println("> " + action.trim());
            step++;
            switch (parts[0]) {
                case "tap":
                    ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(position).performClick();
                    startNext(gallery);
                    show("screen-" + step);
                    break;
                case "up":
                    System.out.println("Up handled: " + shadowOf(this.screen).clickMenuItem(android.R.id.home)
                            + (this.screen.isFinishing() ? ", " + this.screen.getClass().getSimpleName() + " finished" : ""));
                    Intent parent = shadowOf(this.screen).getNextStartedActivity();
                    System.out.println("Started: " + (parent == null ? "nothing" : parent.getComponent().getClassName()));
                    if (parent != null) {
                        this.screen = gallery;
                        show("screen-" + step);
                    }
                    break;
                case "back":
                    this.screen.onBackPressed();
                    System.out.println(this.screen.getClass().getSimpleName() + " finished: " + this.screen.isFinishing());
                    this.screen = gallery;
                    show("screen-" + step);
                    break;
                case "share":
                    longPress(gallery, position, 3);
                    Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
                    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
                    System.out.println("Share intent: " + send.getAction() + " " + send.getType() + " " + stream);
                    try (InputStream shared = gallery.getContentResolver().openInputStream(stream);
                         InputStream asset = gallery.getAssets().open(stream.getPath().substring(1))) {
                        byte[] bytes = shared.readAllBytes();
                        System.out.println("The receiving app reads " + bytes.length + " bytes of type "
                                + gallery.getContentResolver().getType(stream) + ", the asset's own: " + Arrays.equals(bytes, asset.readAllBytes()));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Long-presses thumbnail N, prints the menu and picks its item of the given group. */
    private static void longPress(Activity gallery, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        ((RecyclerView) gallery.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        System.out.println("Menu \"" + menu.getHeaderTitle() + "\":");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("  " + item.getTitle() + " (group " + item.getGroupId() + ", id " + item.getItemId() + ")");
            if (item.getGroupId() == group) {
                System.out.println("Picked: " + item.getTitle());
                gallery.onContextItemSelected(item);
            }
        }
    }

    private void startNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        System.out.println("Started: " + next.getComponent().getClassName() + " " + next.getExtras());
        this.screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    private void show(String name) throws Exception {
        Activity activity = this.screen;
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ImageView photo = activity.findViewById(R.id.photo);
        // Lets the background decoding finish and delivers its results on the main thread.
        for (int i = 0; i < 100 && (!allDrawn(recycler) || photo != null && photo.getDrawable() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title \"" + activity.getActionBar().getTitle() + "\"");
        if (recycler != null) {
            System.out.println("Thumbnails shown: " + recycler.getChildCount());
            for (int i = 0; i < recycler.getChildCount(); i++) {
                View child = recycler.getChildAt(i);
                int position = recycler.getChildAdapterPosition(child);
                ImageView thumbnail = child.findViewById(R.id.thumbnail);
                String file = ((Gallery196708.PhotoAdapter) recycler.getAdapter()).fileNames[position];
                System.out.println("  " + position + ": Gallery196708/gallery_0/" + file + describe(thumbnail));
            }
        }
        if (photo != null) {
            System.out.println("Photo:" + describe(photo));
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/" + name + ".png");
    }

    private static String describe(ImageView view) {
        if (view.getDrawable() == null) {
            return " not drawn";
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return String.format(" drawn %dx%d, colour #%06X", view.getWidth(), view.getHeight(),
                bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF);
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
