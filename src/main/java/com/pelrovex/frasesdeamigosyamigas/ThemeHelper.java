package com.pelrovex.frasesdeamigosyamigas;

import android.content.Context;

public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The theme that the manifest gives the application. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
