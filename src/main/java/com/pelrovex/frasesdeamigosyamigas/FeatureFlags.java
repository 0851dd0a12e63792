package com.pelrovex.frasesdeamigosyamigas;

public final class FeatureFlags {
    /** Set to true to build the app without the "Set as wallpaper" menu item. */
    private static final boolean WALLPAPER_DISABLED = false;

    private FeatureFlags() {
    }

    public static boolean isWallpaperDisabled() {
        return WALLPAPER_DISABLED;
    }
}
