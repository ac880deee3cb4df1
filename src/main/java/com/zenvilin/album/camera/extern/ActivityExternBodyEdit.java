/*
 * Supplies "nav_body_edit" as the navigation function for ActivityExternEditBase.
 */
package com.zenvilin.album.camera.extern;

public class ActivityExternBodyEdit extends ActivityExternEditBase {

    @Override
    protected String getNavFunction() {
        return "nav_body_edit";
    }
}
