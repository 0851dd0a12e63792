// Empty stand-in: Robolectric 4.18.1's wallpaper shadow names this SDK 36 class, and without it
// WallpaperManager.getInstance fails on SDK 35 with NoClassDefFoundError. Nothing uses it.
package android.app.wallpaper;

public class WallpaperDescription {
}
