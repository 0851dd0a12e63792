/*
 * Shows a grid of photos bundled as app assets and lets the user open one, share it, or set it as
 * wallpaper. onCreate sizes the columns from the display and attaches PhotoAdapter. Its view
 * holders pass taps to onPhotoClicked and build a context menu: the group id picks the action and
 * the item id carries the adapter position. The wallpaper action first checks storage write
 * permission, keeping the position in pendingPosition until onRequestPermissionsResult.
 * setAsWallpaper then either streams the asset into WallpaperManager or exports a copy, registers
 * it with the media store and offers a "set as" chooser. wallpaperPending links a direct wallpaper
 * write to WallpaperReceiver, which is registered in onCreate and unregistered in onDestroy.
 */
package com.pelrovex.frasesdeamigosyamigas;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery196708 extends AndromoActivity implements OnPhotoClickListener {
    /**
     * Static and computed once, when the class loads; PhotoViewHolder also reads it to decide
     * whether the wallpaper menu entry and the context menu listener exist at all.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;
    private static AndromoActivity.ParentNavigationHelper navigationHelper = new AndromoActivity.ParentNavigationHelper();
    protected RecyclerView recyclerView;
    Gallery196708.PhotoAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Set to 2 just before asking for permission; the rationale dialog's listener reads this field
     * later, and onRequestPermissionsResult only handles code 2.
     */
    int permissionRequestCode;
    /**
     * The same instance has to be passed to both registerReceiver and unregisterReceiver, so it is
     * kept in a final field.
     */
    private final BroadcastReceiver wallpaperReceiver = new Gallery196708.WallpaperReceiver();
    /**
     * Derived in onCreate from the display size and handed to the adapter as the square thumbnail
     * edge in pixels.
     */
    private int columnWidth = 0;
    /**
     * Holds the adapter position across the asynchronous permission request so the result callback
     * knows which photo to use.
     */
    private int pendingPosition;
    private int spanCount = 0;
    /**
     * 1 selects a grid with spacing decoration; 0 and any other value give a plain vertical list
     * with no decoration.
     */
    private int layoutMode = 1;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper only while it is still -1.
     */
    int themeId = -1;
    private int unusedId = -1;
    /**
     * True only between the start of a direct WallpaperManager write and either its failure or the
     * next wallpaper-changed broadcast.
     */
    private boolean wallpaperPending = false;

    private Uri exportPhoto(int position, boolean asWallpaper) {
        String assetPath = this.getPhotoAssetPath(position);
        File file = null;
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The extension keeps its dot: "sunset.png" gives ".png", which uniqueFileName
                // appends directly after the base name.
                String extension = fileName.substring(fileName.lastIndexOf("."));
                if (asWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }

                File directory;
                // From API 8 the platform gives the public Pictures folder; older versions build
                // the same path by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Frases de Amigos y Amigas");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Frases de Amigos y Amigas");
                }

                // The mkdirs result is not checked; if the folder is still missing, opening the
                // output stream fails with an IOException, which the copy's catch handles.
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                String targetPath = directory.getAbsolutePath();
                if (targetPath != null) {
                    targetPath = uniqueFileName(targetPath, fileName, extension);
                }

                Uri fileUri;
                if (targetPath != null) {
                    fileUri = Uri.parse(targetPath);
                    if (fileUri != null) {
                        file = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }

                if (file != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws FileNotFoundException, an IOException, and the catch
                        // below returns null.
                        copyAssetToFile(this.getResources().getAssets().openFd(assetPath), file);
                        // Asks the media scanner to index the new file so gallery apps and the
                        // media store can see it.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy leaves no partial file and no URI to hand on.
                        file.delete();
                        return null;
                    }
                }

                return fileUri;
            }
        }

        return null;
    }

    /**
     * Returns a MediaStore content URI for the file. It first looks for an existing row whose
     * _data column equals the absolute path; a row with _id 42 gives EXTERNAL_CONTENT_URI followed
     * by "/42". If no row matches, it inserts one, but only when the file exists; otherwise it
     * returns null.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                }
            } finally {
                cursor.close();
            }
        }

        // The scan requested in exportPhoto runs asynchronously, so the row may not exist yet;
        // inserting it directly still gives the chooser a content URI to hand out.
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put("_data", absolutePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return null;
    }

    // Appends a counter to the name until no file with that name exists in the directory.
    private static String uniqueFileName(String directory, String baseName, String extension) {
        // For base "wallpaper" and ".jpg" the loop tries wallpaper.jpg, then wallpaper1.jpg,
        // wallpaper2.jpg and so on, stopping at the first free name.
        String fileName = baseName + extension;
        int counter = 0;

        File candidate = new File(directory, fileName);
        while (candidate.exists()) {
            ++counter;
            fileName = baseName + counter + extension;
            candidate = new File(directory, fileName);
        }

        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Streams the asset into the file in 8 KB chunks through buffered streams. Any IOException is
     * logged and rethrown, so exportPhoto sees every failure and deletes the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    // Closing the buffered output flushes its last bytes, so a write error can
                    // first show up here and is rethrown like a copy error.
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a position to its asset path under Gallery196708/gallery_0/ using the photo_files
     * array. The adapter draws thumbnails from photo_index_files, so both arrays are indexed by
     * the same position. An empty entry yields "", which every caller tests before use.
     */
    private String getPhotoAssetPath(int position) {
        String[] photoFiles = this.getResources().getStringArray(R.array.Gallery196708_photo_files);
        if (photoFiles[position] != "") {
            return "Gallery196708/gallery_0/" + photoFiles[position];
        }

        return "";
    }

    /**
     * Writes the wallpaper directly only on versions before Gingerbread that CompatHelper reports
     * cannot use "set as"; every other case goes through setPictureAs and a system chooser.
     * Nothing happens when wallpaperEnabled is false.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.supportsSetAs()) {
                String assetPath = this.getPhotoAssetPath(position);
                if (assetPath != "") {
                    try {
                        // Raised before setStream, so the wallpaper-changed broadcast that follows
                        // a successful write finds it true and the receiver shows the success
                        // toast.
                        this.wallpaperPending = true;
                        InputStream stream = this.getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(stream);
                        } finally {
                            stream.close();
                        }
                        this.getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                    } catch (IOException e) {
                        // On a failed write no broadcast is expected, so the flag is dropped here
                        // and an error toast is shown instead.
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            this.setPictureAs(position);
        }
    }

    /**
     * Exports the photo to shared storage, resolves it to a MediaStore URI and offers it through
     * an ATTACH_DATA chooser, so the user picks which app applies it. If the export fails, an
     * error toast is shown; if no media URI can be found or made, it does nothing.
     */
    private void setPictureAs(int position) {
        if (wallpaperEnabled) {
            String assetPath = this.getPhotoAssetPath(position);
            if (assetPath != "") {
                // wallpaperEnabled is always true at this point, so the export is saved under the
                // "wallpaper" base name.
                Uri fileUri = this.exportPhoto(position, wallpaperEnabled);
                if (fileUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                Uri mediaUri = findOrInsertMediaUri(this, new File(fileUri.getPath()));
                if (mediaUri != null) {
                    Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                    attachIntent.setDataAndType(mediaUri, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    // Lets the receiving app open the media URI.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(attachIntent, this.getString(R.string.set_as_chooser_title));
                    // The chooser is started as a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);

                    try {
                        this.startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // When CompatHelper provides a fallback, that replaces the direct
                        // wallpaper write below.
                        if (CompatHelper.hasSetAsFallback()) {
                            CompatHelper.showSetAsFallback(this);
                            return;
                        }

                        // No app handles "set as": fall back to setting the wallpaper directly.
                        try {
                            if (assetPath != "") {
                                try {
                                    this.wallpaperPending = true;
                                    InputStream stream = this.getResources().getAssets().open(assetPath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(stream);
                                    } finally {
                                        stream.close();
                                    }
                                    this.getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                                } catch (IOException ioException) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException nullPointerException) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPhotoClicked(int position) {
        try {
            // The detail screen class is looked up by name; if it cannot be found, the tap is
            // ignored.
            Class contentClass = Class.forName("com.pelrovex.frasesdeamigosyamigas.Gallery196708_Content");
            Intent intent = new Intent(this, contentClass);
            // An existing detail screen in the task is reused instead of stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen receives the tapped position under the "index_position" key.
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery196708_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The holder put the adapter position into the menu item id, so itemId is a photo position
        // here.
        int itemId = item.getItemId();
        // getAdapterPosition() gives NO_POSITION when the holder is not bound. Such items carry no
        // usable position and go to the superclass.
        if (itemId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        // Group ids match the ones PhotoViewHolder uses: 1 is the wallpaper entry and 3 is the
        // share entry; group 2 is handled with no action.
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Both the request code and the position are stored before any dialog or
                    // system prompt, because the result arrives later on another callback.
                    this.permissionRequestCode = 2;
                    this.pendingPosition = itemId;
                    // Without the permission the export folder cannot be written yet.
                    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            String message = this.getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Any other button leaves the request unsent.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(Gallery196708.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery196708.this.permissionRequestCode);
                                    }
                                }
                            };
                            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                        } else {
                            // Uses the literal 2, which equals permissionRequestCode as set above,
                            // so onRequestPermissionsResult matches it.
                            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                        }
                    } else {
                        // Permission already granted, so the wallpaper flow starts at once.
                        this.setAsWallpaper(this.pendingPosition);
                    }
                }
                break;
            case 2:
                break;
            case 3:
                if (shareEnabled) {
                    Intent chooser;
                    if (shareEnabled) {
                        Intent shareIntent = new Intent("android.intent.action.SEND");
                        // The MIME type is always image/jpeg, whatever the asset's extension.
                        shareIntent.setType("image/jpeg");
                        String assetPath = this.getPhotoAssetPath(itemId);
                        if (assetPath != "") {
                            // The stream is a content URI made from the app's asset provider
                            // authority plus the asset path, for example
                            // ".../FileAssetProvider/Gallery196708/gallery_0/photo.jpg", so no
                            // copy to storage is needed for sharing.
                            shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.pelrovex.frasesdeamigosyamigas.provider.FileAssetProvider/" + assetPath));
                            chooser = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
                        } else {
                            chooser = null;
                        }
                    } else {
                        chooser = null;
                    }

                    if (chooser != null) {
                        this.startActivity(chooser);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any wallpaper action can run, so a change made through this screen is
        // always seen while it exists.
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        this.registerReceiver(this.wallpaperReceiver, filter);
        if (this.themeId == -1) {
            this.themeId = ThemeHelper.getThemeId(this);
        }

        this.setToolbarTitle(R.string.Gallery196708_activity_title);
        this.recyclerView = this.findViewById(R.id.recycler);
        if (this.recyclerView != null) {
            Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
            // Thumbnails are about a third of the shorter screen side; columns fill the full width.
            this.columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Worked example: on a 1000×1600 display, columnWidth = min(333, 533) = 333; integer
            // division gives 3 columns, but 1000/333.0 ≈ 3.003 is larger, so spanCount rises to 4.
            // On 1080×1920, 1080/360 is exactly 3 and stays 3.
            this.spanCount = display.getWidth() / this.columnWidth;
            if (this.spanCount < (double) display.getWidth() / this.columnWidth) {
                this.spanCount++;
            }

            // Spreads the width evenly across the columns: 1000/4 gives 250-pixel columns, and any
            // remainder pixels are dropped by the integer division.
            this.columnWidth = display.getWidth() / this.spanCount;
            this.recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager manager;
            switch (this.layoutMode) {
                case 0:
                    manager = new LinearLayoutManager(this);
                    break;
                case 1:
                    manager = new GridLayoutManager(this, this.spanCount);
                    break;
                default:
                    manager = new LinearLayoutManager(this);
            }

            this.layoutManager = manager;
            this.recyclerView.setLayoutManager(this.layoutManager);
            // The recomputed columnWidth becomes each thumbnail's square size; the activity itself
            // is the click listener.
            this.adapter = new Gallery196708.PhotoAdapter(this, this.columnWidth, this);
            if (this.layoutMode == 1) {
                // Spacing decoration applies only to the grid layout.
                this.recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
            }

            this.recyclerView.setAdapter(this.adapter);
        }

        // Loads the ad into the content ad container once the views exist.
        AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container when the delayed-load hook fires.
        AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would still hold this
        // activity after it is destroyed.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes go to the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Proceeds only when the single requested permission came back granted. An empty result,
        // as after a cancelled prompt, does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsWallpaper(this.pendingPosition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_index_main);
    }

    /**
     * Feeds the grid from the photo_index_files array: one item per entry, each shown as a square
     * thumbnail thumbnailSize pixels wide. Thumbnails load through the shared ImageLoader, and
     * taps and context menus are handled in PhotoViewHolder.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        String[] fileNames;
        Resources resources;
        int photoIndexFilesArrayId = R.array.Gallery196708_photo_index_files;
        private OnPhotoClickListener clickListener;
        private ImageLoader imageLoader = null;
        private final LayoutInflater inflater;
        private int thumbnailSize;

        public PhotoAdapter(Context context, int thumbnailSize, OnPhotoClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            this.imageLoader = ImageLoader.getInstance(context);
            this.resources = context.getResources();
            this.fileNames = this.resources.getStringArray(this.photoIndexFilesArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            // Item count is the length of the index array, so positions run from 0 to length − 1.
            return this.fileNames.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Gallery196708.PhotoAdapter.PhotoViewHolder photoHolder = (Gallery196708.PhotoAdapter.PhotoViewHolder) holder;
            if (photoHolder != null && photoHolder.thumbnail != null) {
                String assetPath = "Gallery196708/gallery_0/" + this.fileNames[position];
                ThumbnailTask task = new ThumbnailTask(photoHolder.thumbnail, assetPath);
                // When loadDrawable returns a drawable at once, it is shown and the tag is
                // cleared. When it returns null, the tag keeps the asset path, and the task built
                // for this view and path is the one handed to the loader.
                photoHolder.thumbnail.setTag(assetPath);
                BitmapDrawable drawable = this.imageLoader.loadDrawable(assetPath, task);
                if (drawable != null) {
                    photoHolder.thumbnail.setImageDrawable(drawable);
                    photoHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            // Each holder gets the square size and the click listener at creation, so rebinding
            // only changes the image.
            return new Gallery196708.PhotoAdapter.PhotoViewHolder(view, this.thumbnailSize, this.clickListener);
        }

        /**
         * Holds one thumbnail view and turns taps and long presses into activity calls, always
         * reading the current adapter position at event time.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private OnPhotoClickListener clickListener;

            public PhotoViewHolder(View view, int size, OnPhotoClickListener clickListener) {
                super(view);
                this.clickListener = clickListener;
                view.setOnClickListener(this);
                // The context menu is attached only when at least one of its two actions is
                // enabled, so with both off a long press shows no menu.
                if (Gallery196708.wallpaperEnabled || Gallery196708.shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = view.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Forces a square thumbnail of the computed column size; LinearLayout params
                    // are used for the thumbnail.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }

            @Override
            public final void onClick(View view) {
                if (this.clickListener != null) {
                    // May be NO_POSITION while the adapter is changing; it is passed on unchanged.
                    int position = this.getAdapterPosition();
                    this.clickListener.onPhotoClicked(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the item id of each entry, and groups 1 and 3 tell
                // onContextItemSelected which action was picked.
                int position = this.getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (Gallery196708.wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (Gallery196708.shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Listens for wallpaper-changed broadcasts and confirms a wallpaper write that this activity
     * started.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Changes made elsewhere, or through the chooser path, which never raises the flag,
            // show no toast; clearing the flag means one write gives one toast.
            if (Gallery196708.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery196708.this.wallpaperPending = false;
            }
        }
    }
}
