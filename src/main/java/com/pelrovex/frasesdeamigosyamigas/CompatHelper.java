package com.pelrovex.frasesdeamigosyamigas;

import android.app.Activity;
import android.content.Intent;

public final class CompatHelper {
    private CompatHelper() {
    }

    /** ACTION_ATTACH_DATA, "set picture as", is part of every Android version. */
    public static boolean supportsSetAs() {
        return true;
    }

    /** This build has no fallback of its own: without a "set as" app the wallpaper is set directly. */
    public static boolean hasSetAsFallback() {
        return false;
    }

    /** Opens the system's wallpaper picker. */
    public static void showSetAsFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
