// Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
// container empty, so the screens that hand it their container run as they would without a fill.
package com.pelrovex.frasesdeamigosyamigas;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        Log.i("AdHelper", "ad service stand-in: no ad for " + activity.getClass().getSimpleName());
    }
}
