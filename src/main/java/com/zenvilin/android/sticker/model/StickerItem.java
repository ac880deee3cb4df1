package com.zenvilin.android.sticker.model;

/**
 * One sticker pack in the list: its images are named prefix + "_" + n for n below the count, and
 * its tab icons prefix + "_icon" and prefix + "_icon_b".
 */
public class StickerItem {

    private String prefix;
    /**
     * Image names run from prefix_0 to prefix_(count - 1). A count of 0 means no images.
     */
    private int count;
    private boolean visible = true;
    private String description;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
