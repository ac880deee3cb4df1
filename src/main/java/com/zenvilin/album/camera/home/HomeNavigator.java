package com.zenvilin.album.camera.home;

import com.zenvilin.album.camera.home.items.HomeUIItem;

/**
 * What the home screen's pages ask the home activity to open or show.
 */
public interface HomeNavigator {
    void setBannerExpanded(boolean expanded);
    void showAd();
    void openCameraWithFilter(int filterId);
    void openSettings();
    /**
     * Opens the album to pick a photo for the beauty editor.
     */
    void openBeautyEdit(String filterName, boolean fromBeauty);
    void showItem(HomeUIItem item);
    void openFilterEdit(String filterName);
    void openBodyEdit(String filterName);
    void openGallery();
    void openCamera(boolean fromShutter, int filterId, String filterName);
}
