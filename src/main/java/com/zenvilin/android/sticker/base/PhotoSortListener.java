/*
 * Callbacks a photo sort view fires for back, confirm and add taps.
 */
package com.zenvilin.android.sticker.base;

public interface PhotoSortListener {
    void onBackClicked();
    void onConfirmClicked();
    void onAddClicked();
}
