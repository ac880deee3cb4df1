package com.zenvilin.album.camera.home;

import com.zenvilin.album.camera.home.items.HomeUIItem;

/**
 * Callbacks from a long-running filter or unlock operation back to the home screen UI.
 */
public interface FilterCallback {
    void setLoading(boolean show);
    void refresh();
    void setProgress2(int progress);
    void hideLoading();
    /**
     * Reports the new lock state for the item with the given code.
     */
    void updateItem(String code, boolean isUnlock);
    void showItem(HomeUIItem item);
    void showMessage(String message);
    void showToast(String message);
    void onStart2();
    void onResult(boolean errored, int requestCode, String errorMessage);
}
