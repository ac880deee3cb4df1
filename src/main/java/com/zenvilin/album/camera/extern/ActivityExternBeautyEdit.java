/*
 * Supplies "nav_face_edit" as the navigation function for ActivityExternEditBase.
 */
package com.zenvilin.album.camera.extern;

public class ActivityExternBeautyEdit extends ActivityExternEditBase {

    @Override
    protected String getNavFunction() {
        return "nav_face_edit";
    }
}
