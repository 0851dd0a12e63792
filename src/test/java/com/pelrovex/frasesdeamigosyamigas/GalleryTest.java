package com.pelrovex.frasesdeamigosyamigas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** Starts the manifest's launcher activity, as the launcher would. */
    static Gallery196708 launchGallery() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(Gallery196708.class.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(Gallery196708.class, launch).setup().get();
    }

    /** Runs the main looper until the background decoding has handed every thumbnail over. */
    static void awaitThumbnails(RecyclerView recycler) throws InterruptedException {
        for (int i = 0; i < 200 && !allDrawn(recycler); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean allDrawn(RecyclerView recycler) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (((ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void opensTheGridWithOneDrawnSquareThumbnailPerIndexFile() throws Exception {
        Gallery196708 gallery = launchGallery();
        assertEquals(gallery.getString(R.string.Gallery196708_activity_title), gallery.getActionBar().getTitle());

        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        int photos = gallery.getResources().getStringArray(R.array.Gallery196708_photo_index_files).length;
        assertEquals(photos, recycler.getAdapter().getItemCount());
        DisplayMetrics display = gallery.getResources().getDisplayMetrics();
        int columns = (int) Math.ceil((double) display.widthPixels / Math.min(display.widthPixels / 3, display.heightPixels / 3));
        assertEquals(columns, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());

        awaitThumbnails(recycler);
        assertEquals(Math.min(photos, columns * 2), recycler.getChildCount());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            assertNotNull(thumbnail.getDrawable());
            assertEquals(display.widthPixels / columns, thumbnail.getLayoutParams().width);
            assertEquals(display.widthPixels / columns, thumbnail.getLayoutParams().height);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingTheSecondThumbnailOpensTheSecondPhoto() throws Exception {
        Gallery196708 gallery = launchGallery();
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        awaitThumbnails(recycler);
        recycler.getChildAt(1).performClick();

        Intent detail = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery196708_Content.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("index_position", -1));
        Gallery196708_Content content = Robolectric.buildActivity(Gallery196708_Content.class, detail).setup().get();
        ImageView photo = content.findViewById(R.id.photo);
        for (int i = 0; i < 200 && photo.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The second placeholder photo, amigos_2.jpg, is solid green.
        int pixel = ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(10, 10);
        assertTrue(Color.green(pixel) > 100 && Color.red(pixel) < 80 && Color.blue(pixel) < 80);
    }

    @Test
    public void upLeadsFromTheDetailToTheGalleryAndTheGalleryHasNoUp() {
        Gallery196708 gallery = launchGallery();
        assertEquals(0, gallery.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(shadowOf(gallery).clickMenuItem(android.R.id.home));

        Intent detail = new Intent(gallery, Gallery196708_Content.class).putExtra("index_position", 0);
        Gallery196708_Content content = Robolectric.buildActivity(Gallery196708_Content.class, detail).setup().get();
        assertTrue((content.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(content).clickMenuItem(android.R.id.home));
        assertEquals(Gallery196708.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content.isFinishing());
    }

    /** The menu that a long press on the thumbnail at this position opens. */
    static ContextMenuBuilder longPress(Gallery196708 gallery, int position) throws InterruptedException {
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        awaitThumbnails(recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    @Test
    public void longPressOffersWallpaperAndShareForThatPosition() throws Exception {
        Gallery196708 gallery = launchGallery();
        ContextMenuBuilder menu = longPress(gallery, 2);
        assertEquals(gallery.getString(R.string.photo_context_menu_title), menu.getHeaderTitle());
        assertEquals(2, menu.size());
        assertEquals(1, menu.getItem(0).getGroupId());
        assertEquals(gallery.getString(R.string.photo_context_menu_wallpaper), menu.getItem(0).getTitle());
        assertEquals(3, menu.getItem(1).getGroupId());
        assertEquals(gallery.getString(R.string.photo_context_menu_share), menu.getItem(1).getTitle());
        assertEquals(2, menu.getItem(0).getItemId());
        assertEquals(2, menu.getItem(1).getItemId());
    }

    @Test
    public void shareStreamsThePhotoThroughTheAppsProvider() throws Exception {
        Gallery196708 gallery = launchGallery();
        MenuItem share = longPress(gallery, 1).getItem(1);
        assertTrue(gallery.onContextItemSelected(share));

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(gallery.getString(R.string.share_using), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String asset = "Gallery196708/gallery_0/" + gallery.getResources().getStringArray(R.array.Gallery196708_photo_files)[1];
        assertEquals("/" + asset, stream.getPath());
        assertEquals("image/jpeg", gallery.getContentResolver().getType(stream));
        try (InputStream shared = gallery.getContentResolver().openInputStream(stream);
             InputStream original = gallery.getAssets().open(asset)) {
            assertArrayEquals(original.readAllBytes(), shared.readAllBytes());
        }
        try {
            gallery.getContentResolver().openInputStream(Uri.withAppendedPath(stream, "missing.jpg"));
            fail("a URI naming no asset opens nothing");
        } catch (FileNotFoundException expected) {
        }
    }

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Test
    public void wallpaperAsksForStorageFirstAndADeniedAnswerDoesNothing() throws Exception {
        Gallery196708 gallery = launchGallery();
        MenuItem wallpaper = longPress(gallery, 0).getItem(0);
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(gallery.onContextItemSelected(wallpaper));
        assertEquals(gallery.getString(R.string.file_save_permission_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(gallery).getLastRequestedPermission());
        gallery.onContextItemSelected(wallpaper);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);

        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        Gallery196708 noRationale = launchGallery();
        noRationale.onContextItemSelected(longPress(noRationale, 0).getItem(0));
        assertEquals(STORAGE, shadowOf(noRationale).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(noRationale).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the permission prompts
        noRationale.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{-1});
        noRationale.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[0]);
        assertNull(shadowOf(noRationale).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Frases de Amigos y Amigas/wallpaper.jpg").exists());
    }

    @Test
    public void grantedWallpaperIsExportedThenOfferedToSetAsApps() throws Exception {
        Gallery196708 gallery = launchGallery();
        MenuItem wallpaper = longPress(gallery, 1).getItem(0);
        gallery.onContextItemSelected(wallpaper);
        gallery.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{0});

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Frases de Amigos y Amigas");
        try (InputStream exported = new FileInputStream(new File(folder, "wallpaper.jpg"));
             InputStream original = gallery.getAssets().open("Gallery196708/gallery_0/amigos_2.jpg")) {
            assertArrayEquals(original.readAllBytes(), exported.readAllBytes());
        }
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(gallery.getString(R.string.set_as_chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("media", attach.getData().getAuthority());
        assertEquals(new File(folder, "wallpaper.jpg").getPath(),
                shadowOf(gallery.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("_data"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        gallery.onContextItemSelected(wallpaper);
        assertTrue(new File(folder, "wallpaper1.jpg").exists());
    }

    @Test
    public void withoutASetAsAppTheWallpaperIsSetDirectlyAndToastedOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Gallery196708 gallery = launchGallery();
        gallery.onContextItemSelected(longPress(gallery, 2).getItem(0));
        assertNotNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals(0, ShadowToast.shownToastCount());

        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
