/*
 * Sticker item holding a display name; its visibility and description setters are overridden to do
 * nothing.
 */
package com.zenvilin.android.sticker.model;

public class StickerTitle extends StickerItem {

    private String name;
    public String getName(){
        return name;
    }

    @Override
    public void setVisible(boolean visible) {
    }

    public void setName(String name){
        this.name = name;
    }

    @Override
    public void setDescription(String description) {

    }
}
