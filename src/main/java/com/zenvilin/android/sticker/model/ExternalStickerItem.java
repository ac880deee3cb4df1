/*
 * Sticker item that also carries the package and group it belongs to, plus an enabled flag.
 */
package com.zenvilin.android.sticker.model;

public class ExternalStickerItem extends StickerItem {

    private String packageName;
    private String groupId;

    /**
     * Stays true unless set, which reloadPackage relies on.
     */
    private boolean enabled = true;

    public String getGroupId(){
        return groupId;
    }

    public String getPackageName(){
        return packageName;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public void setEnabled(boolean ok){
        this.enabled = ok;
    }

    public void setGroupId(String id){
        this.groupId = id;
    }

    public void setPackageName(String name){
        this.packageName = name;
    }
}
