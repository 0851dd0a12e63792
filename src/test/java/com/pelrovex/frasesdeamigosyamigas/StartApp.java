/*
 * Provides the Robolectric helpers that GalleryTest imports, plus a scripted run, start, that
 * replays user actions on the launched app. The helpers start activities from intents, collect the
 * screen's image views, idle the main looper until background decodes arrive, and open a
 * thumbnail's context menu. The script keeps the gallery and the current screen apart: taps and
 * menu actions go to the gallery, and each step's current screen is printed and saved.
 */
package com.pelrovex.frasesdeamigosyamigas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here: launches the manifest's launcher activity as
 * Android would, prints what the screen shows and saves it to target/screen.png. The property
 * "actions" plays a user's steps in order (see the README). Asserts nothing; the plain test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The storage permission that the wallpaper export asks for; tests grant or deny it by this
     * name.
     */
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    static Activity launch() throws Exception {
        // Resolves this package's main launcher activity as the home screen would, then starts it
        // by the resolved class.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
        return start(launch.setClassName(info.packageName, info.name));
    }

    static Activity start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        // setup() creates, starts, resumes and shows the activity, so its views are laid out on
        // return; the intent must name a component.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /** The screen's images: the gallery's thumbnails or the detail's photo. */
    static List<ImageView> images(Activity activity) {
        List<ImageView> images = new ArrayList<>();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A screen without a grid adds nothing here, and only laid-out children are seen, not
        // every adapter item.
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            images.add(recycler.getChildAt(i).findViewById(R.id.thumbnail));
        }
        if (activity.findViewById(R.id.photo) != null) {
            images.add(activity.findViewById(R.id.photo));
        }
        return images;
    }

    /** Runs the main looper, for two seconds at most, until background work has handed its result over. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Sleeping lets the background decoder thread progress, and idling then runs the results
        // it posted; on time-out the method returns quietly and the caller's assertions report the
        // miss.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void awaitImages(Activity activity) throws InterruptedException {
        // An empty image list counts as done at once.
        idleUntil(() -> images(activity).stream().allMatch(view -> view.getDrawable() != null));
    }

    /** The menu that a long press on the thumbnail at this position opens. */
    static ContextMenuBuilder longPress(Activity gallery, int position) throws InterruptedException {
        // Waiting first makes sure the grid is laid out; a position with no laid-out view holder
        // gives null below, and the call then fails.
        awaitImages(gallery);
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        ((RecyclerView) gallery.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Reads the whole stream and always closes it, even when reading fails.
     */
    static byte[] bytes(InputStream input) throws Exception {
        try (InputStream in = input) {
            return in.readAllBytes();
        }
    }

    @Test
    public void start() throws Exception {
        Activity gallery = launch();
        Activity screen = gallery;
        show(screen, "screen");
        int answer = 0;
        ShadowActivity.PermissionsRequest answered = null;
        // Actions are comma-separated, such as tap:1,up,share:2; an unset property splits to one
        // empty string, which the loop condition treats as no steps.
        String[] steps = System.getProperty("actions", "").split(",");
        for (int step = 1; step <= steps.length && !steps[0].isEmpty(); step++) {
            String[] action = steps[step - 1].split(":");
            // The number after a colon is a grid position, 0 when it is absent.
            int position = action.length > 1 ? Integer.parseInt(action[1]) : 0;
            System.out.println("> " + steps[step - 1]);
            // Taps always go to the gallery's grid, whichever screen is showing, and the started
            // detail becomes the current screen.
            if (action[0].equals("tap")) {
                ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(position).performClick();
                screen = start(shadowOf(gallery).getNextStartedActivity());
            } else if (action[0].equals("up") || action[0].equals("back")) {
                if (action[0].equals("back")) {
                    screen.onBackPressed();
                } else if (shadowOf(screen).clickMenuItem(android.R.id.home)) {
                    System.out.println("Up started " + shadowOf(screen).getNextStartedActivity());
                }
                System.out.println(screen.getLocalClassName() + " finished: " + screen.isFinishing());
                // Only a finished screen hands back to the gallery; a screen that ignored the
                // action stays current.
                screen = screen.isFinishing() ? gallery : screen;
            } else if (action[0].equals("rationale")) {
                shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            } else if (action[0].equals("deny")) {
                // Denies only the next permission request; answer returns to granted after use.
                answer = -1;
            } else if (action[0].equals("noapp")) {
                // From here on, starting an intent that no app handles fails, as when no set-as
                // app is installed.
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            } else {
                ContextMenuBuilder menu = longPress(gallery, position);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    System.out.println("Menu \"" + menu.getHeaderTitle() + "\": " + item.getTitle() + " (group " + item.getGroupId() + ", id " + item.getItemId() + ")");
                }
                // Any action other than those above, for example wallpaper:0, long-presses that
                // position and picks item 0; share picks item 1.
                gallery.onContextItemSelected(menu.getItem(action[0].equals("share") ? 1 : 0));
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // A rationale dialog that is showing gets accepted, so the permission request
                // follows.
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("Dialog \"" + shadowOf(dialog).getMessage() + "\": OK pressed");
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
                ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
                // The last request persists across steps, so comparing it with the one already
                // answered keeps it from being answered twice.
                if (request != null && request != answered) {
                    System.out.println("Permission asked: " + Arrays.toString(request.requestedPermissions) + ", code " + request.requestCode + ", answered " + (answer == 0 ? "granted" : "denied"));
                    // Discards the started permission prompt, so that the chooser read below is
                    // the app's own.
                    shadowOf(gallery).getNextStartedActivity();
                    if (answer == 0) {
                        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
                    }
                    answered = request;
                    // The result array holds 0 for granted or -1 for denied, the values of
                    // PERMISSION_GRANTED and PERMISSION_DENIED.
                    gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
                    answer = 0;
                }
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Frases de Amigos y Amigas");
                System.out.println("Exported: " + Arrays.toString(folder.list()));
                Intent chooser = shadowOf(gallery).getNextStartedActivity();
                Intent inner = chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println(chooser == null ? "No chooser started" : "Chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\" for " + inner.toUri(0));
                Uri stream = inner == null ? null : inner.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream != null) {
                    // Reads back through the resolver as a receiving app would, and compares with
                    // the asset whose name is the URI path without its leading slash.
                    byte[] bytes = bytes(gallery.getContentResolver().openInputStream(stream));
                    System.out.println("The receiving app reads " + bytes.length + " bytes of " + gallery.getContentResolver().getType(stream) + " from " + stream
                            + ", the asset's own: " + Arrays.equals(bytes, bytes(gallery.getAssets().open(stream.getPath().substring(1)))));
                }
                Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM);
                if (wallpaper != null) {
                    // The mask drops the alpha byte, leaving the colour as six hex digits.
                    System.out.println("Wallpaper now " + wallpaper.getWidth() + "x" + wallpaper.getHeight() + String.format(", colour #%06X", wallpaper.getPixel(0, 0) & 0xFFFFFF));
                    // The system then tells the apps that the wallpaper changed.
                    int toasts = ShadowToast.shownToastCount();
                    gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
                    shadowOf(Looper.getMainLooper()).idle();
                    System.out.println("Toasts shown: " + (ShadowToast.shownToastCount() - toasts) + ", latest \"" + ShadowToast.getTextOfLatestToast() + "\"");
                }
                // Clearing keeps a wallpaper set in this step from showing up in the next.
                WallpaperManager.getInstance(gallery).clear();
            }
            show(screen, "screen-" + step);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        awaitImages(activity);
        System.out.println("Screen: " + activity.getLocalClassName() + ", title \"" + activity.getActionBar().getTitle() + "\"");
        // A screen with a photo view is the detail and lists full-size files; otherwise it lists
        // the grid's index files.
        List<ImageView> images = images(activity);
        String[] files = activity.getResources().getStringArray(activity.findViewById(R.id.photo) == null
                ? R.array.Gallery196708_photo_index_files : R.array.Gallery196708_photo_files);
        // The detail's list holds only its photo, so files[first + 0] names it; the gallery has no
        // extra, so first is 0 and thumbnail i maps to files[i].
        int first = activity.getIntent().getIntExtra("index_position", 0);
        for (int i = 0; i < images.size(); i++) {
            ImageView view = images.get(i);
            Bitmap bitmap = view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
            System.out.println("  Gallery196708/gallery_0/" + files[first + i] + (bitmap == null ? " not drawn" : String.format(
                    " drawn %dx%d, colour #%06X", view.getWidth(), view.getHeight(), bitmap.getPixel(0, 0) & 0xFFFFFF)));
        }
        View decor = activity.getWindow().getDecorView();
        // Draws the whole window, action bar included, into an ARGB bitmap that is as large as the
        // decor view.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/" + name + ".png");
    }
}
