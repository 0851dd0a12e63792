/*
 * Callback for a tapped photo, given its adapter position.
 */
package com.pelrovex.frasesdeamigosyamigas;

public interface OnPhotoClickListener {
    void onPhotoClicked(int position);
}
