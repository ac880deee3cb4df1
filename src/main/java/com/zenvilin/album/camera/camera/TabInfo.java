/*
 * Mutable title and visibility of one tab, Serializable so it can be stored in fragment arguments
 * and restored with a re-created tab.
 */
package com.zenvilin.album.camera.camera;

import java.io.Serializable;

public class TabInfo implements Serializable {
    private String title;
    private boolean selected;
    private boolean visible;

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVisible(boolean bVisible) {
        this.visible = bVisible;
    }
}
