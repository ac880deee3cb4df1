package com.zenvilin.album.camera.edit.beauty;

/**
 * One body overlay of the abs / belly / chest / breast list: the overlay image and its thumbnail.
 */
public class BodyPartItem {
    private final int imageRes;
    private final int iconRes;

    /**
     * Both are resource ids, kept unchanged for the item's whole life.
     */
    public BodyPartItem(int imageRes, int iconRes) {
        this.imageRes = imageRes;
        this.iconRes = iconRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getIconRes() {
        return iconRes;
    }
}
