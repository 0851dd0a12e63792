/*
 * Drives the app under Robolectric through the StartApp helpers: each test launches the manifest's
 * launcher screen and waits for the background image loads. It then checks the grid, tap and Up
 * navigation, the long-press menu, sharing through the asset provider, and the storage-permission
 * and wallpaper flows. The export tests inspect the public Pictures folder, the resolver's insert
 * records and the shadow WallpaperManager.
 */
package com.pelrovex.frasesdeamigosyamigas;

import static com.pelrovex.frasesdeamigosyamigas.StartApp.STORAGE;
import static com.pelrovex.frasesdeamigosyamigas.StartApp.awaitImages;
import static com.pelrovex.frasesdeamigosyamigas.StartApp.bytes;
import static com.pelrovex.frasesdeamigosyamigas.StartApp.longPress;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * The public Pictures subfolder where a chosen wallpaper is exported; tests check the files in
     * it, and that a refusal never creates it.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Frases de Amigos y Amigas");

    /**
     * The launcher activity is expected to be the gallery; the cast fails otherwise.
     */
    private static Gallery196708 launchGallery() throws Exception {
        return (Gallery196708) StartApp.launch();
    }

    @Test
    public void opensTheGridWithOneDrawnSquareThumbnailPerIndexFile() throws Exception {
        Gallery196708 gallery = launchGallery();
        assertEquals(gallery.getString(R.string.Gallery196708_activity_title), gallery.getActionBar().getTitle());
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // The grid shows one item per entry of the index-files array, not of the full-size photo
        // array.
        int photos = gallery.getResources().getStringArray(R.array.Gallery196708_photo_index_files).length;
        assertEquals(photos, recycler.getAdapter().getItemCount());
        DisplayMetrics display = gallery.getResources().getDisplayMetrics();
        // Columns are the screen width over one third of the shorter side, rounded up: 1080x1920
        // gives min(360, 640) = 360 and 3 columns, while 1920x1080 gives 360 and ceil(5.33) = 6.
        int columns = (int) Math.ceil((double) display.widthPixels / Math.min(display.widthPixels / 3, display.heightPixels / 3));
        assertEquals(columns, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());

        // Thumbnails decode off the main thread, so their drawables only appear after waiting.
        awaitImages(gallery);
        assertEquals(photos, StartApp.images(gallery).size());
        for (ImageView thumbnail : StartApp.images(gallery)) {
            assertNotNull(thumbnail.getDrawable());
            // Each square thumbnail is one column wide by integer division, for example 1920 / 6 =
            // 320 pixels per side.
            assertEquals(display.widthPixels / columns, thumbnail.getLayoutParams().width);
            assertEquals(display.widthPixels / columns, thumbnail.getLayoutParams().height);
        }
    }

    /**
     * Native graphics mode makes the decoded bitmap carry the asset's real pixels, which the
     * colour check below reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingTheSecondThumbnailOpensTheSecondPhoto() throws Exception {
        Gallery196708 gallery = launchGallery();
        awaitImages(gallery);
        ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // The tap on child 1 only records the started intent; the detail screen is then built from
        // it by hand.
        Intent detail = shadowOf(gallery).getNextStartedActivity();
        assertEquals(1, detail.getIntExtra("index_position", -1));
        Gallery196708_Content content = (Gallery196708_Content) StartApp.start(detail);
        awaitImages(content);
        // The second placeholder photo, amigos_2.jpg, is solid green.
        int pixel = ((BitmapDrawable) StartApp.images(content).get(0).getDrawable()).getBitmap().getPixel(10, 10);
        // Green must dominate, with red and blue low, which allows for JPEG noise.
        assertTrue(Color.green(pixel) > 100 && Color.red(pixel) < 80 && Color.blue(pixel) < 80);
    }

    @Test
    public void upLeadsFromTheDetailToTheGalleryAndTheGalleryHasNoUp() throws Exception {
        Gallery196708 gallery = launchGallery();
        // The gallery's action bar must lack the Up flag, and a home click must go unhandled.
        assertEquals(0, gallery.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(shadowOf(gallery).clickMenuItem(android.R.id.home));

        // Without an index_position extra the detail opens position 0; only its navigation is
        // checked here.
        Gallery196708_Content content = (Gallery196708_Content) StartApp.start(new Intent(gallery, Gallery196708_Content.class));
        assertTrue((content.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(content).clickMenuItem(android.R.id.home));
        // Up starts the gallery by class name and finishes the detail instead of leaving it
        // underneath.
        assertEquals(Gallery196708.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content.isFinishing());
    }

    @Test
    public void longPressOffersWallpaperAndShareForThatPosition() throws Exception {
        Gallery196708 gallery = launchGallery();
        // Position 2 is the third thumbnail; longPress first waits for images so that its view
        // holder exists.
        ContextMenuBuilder menu = longPress(gallery, 2);
        assertEquals(gallery.getString(R.string.photo_context_menu_title), menu.getHeaderTitle());
        assertEquals(2, menu.size());
        assertEquals(gallery.getString(R.string.photo_context_menu_wallpaper), menu.getItem(0).getTitle());
        assertEquals(gallery.getString(R.string.photo_context_menu_share), menu.getItem(1).getTitle());
        // The groups tell the actions apart, 1 for wallpaper and 3 for share, while both item ids
        // equal the pressed position, 2.
        assertEquals(1, menu.getItem(0).getGroupId());
        assertEquals(3, menu.getItem(1).getGroupId());
        assertEquals(2, menu.getItem(0).getItemId());
        assertEquals(2, menu.getItem(1).getItemId());
    }

    /**
     * The expected exception is the one raised by the final open of a missing asset, through the
     * provider's FileNotFoundException.
     */
    @Test(expected = FileNotFoundException.class)
    public void shareStreamsThePhotoThroughTheAppsProvider() throws Exception {
        Gallery196708 gallery = launchGallery();
        // Menu item 1 is share; position 1 is the second photo, amigos_2.jpg, as the byte
        // comparison below shows.
        assertTrue(gallery.onContextItemSelected(longPress(gallery, 1).getItem(1)));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(gallery.getString(R.string.share_using), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent's type and the provider's guess from the .jpg extension must both be
        // image/jpeg.
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/jpeg", gallery.getContentResolver().getType(stream));
        assertArrayEquals(bytes(gallery.getAssets().open("Gallery196708/gallery_0/amigos_2.jpg")),
                bytes(gallery.getContentResolver().openInputStream(stream)));

        // Appending to the photo's URI gives the path .../amigos_2.jpg/missing.jpg, which names no
        // asset.
        gallery.getContentResolver().openInputStream(Uri.withAppendedPath(stream, "missing.jpg"));
    }

    @Test
    public void wallpaperAsksForStorageFirstAndADeniedAnswerDoesNothing() throws Exception {
        Gallery196708 gallery = launchGallery();
        // With a rationale due, the app shows an explanation dialog before asking for storage.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(gallery.onContextItemSelected(longPress(gallery, 0).getItem(0)));
        assertEquals(gallery.getString(R.string.file_save_permission_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The negative button dismisses the dialog without a request, so no permission is asked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(gallery).getLastRequestedPermission());
        gallery.onContextItemSelected(longPress(gallery, 0).getItem(0));
        // Asking again and pressing positive leads to the system request with code 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);

        // Without a rationale the request goes straight out, with no dialog.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        Gallery196708 noRationale = launchGallery();
        noRationale.onContextItemSelected(longPress(noRationale, 0).getItem(0));
        assertEquals(STORAGE, shadowOf(noRationale).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(noRationale).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the permission prompts
        // A denial and an empty result array, as when the request is cancelled, must both start
        // nothing and export nothing.
        noRationale.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        noRationale.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[0]);
        assertNull(shadowOf(noRationale).getNextStartedActivity());
        assertFalse(this.folder.exists());
    }

    @Test
    public void grantedWallpaperIsExportedThenOfferedToSetAsApps() throws Exception {
        Gallery196708 gallery = launchGallery();
        // Item 0 is the wallpaper action for the second photo; granting the code 2 request below
        // continues the export.
        gallery.onContextItemSelected(longPress(gallery, 1).getItem(0));
        gallery.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        File exported = new File(this.folder, "wallpaper.jpg");
        // The export is a byte copy of the asset, amigos_2.jpg for position 1.
        assertArrayEquals(bytes(gallery.getAssets().open("Gallery196708/gallery_0/amigos_2.jpg")), bytes(new FileInputStream(exported)));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(gallery.getString(R.string.set_as_chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The attach intent points at a MediaStore URI, and the insert records the exported file's
        // path in the _data column.
        assertEquals("media", attach.getData().getAuthority());
        assertEquals(exported.getPath(), shadowOf(gallery.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("_data"));

        // Once the permission is held, choosing the wallpaper again exports at once without a
        // request, and because wallpaper.jpg is taken it writes wallpaper1.jpg.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        gallery.onContextItemSelected(longPress(gallery, 1).getItem(0));
        assertTrue(new File(this.folder, "wallpaper1.jpg").exists());
    }

    @Test
    public void withoutASetAsAppTheWallpaperIsSetDirectlyAndToastedOnce() throws Exception {
        // With activity checking on, intents that no installed app handles cannot be started, so
        // there is no set-as app and the wallpaper is set directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Gallery196708 gallery = launchGallery();
        gallery.onContextItemSelected(longPress(gallery, 2).getItem(0));
        assertNotNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // No toast yet: the success message waits for the system's wallpaper-changed broadcast.
        assertEquals(0, ShadowToast.shownToastCount());

        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        // A second broadcast must not toast again; the count stays at one.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
