/*
 * Supplies "nav_default_edit" as the navigation function for ActivityExternEditBase.
 */
package com.zenvilin.album.camera.extern;

public class ActivityExternEdit extends ActivityExternEditBase {

    @Override
    protected String getNavFunction() {
        return "nav_default_edit";
    }
}
