/*
 * Runs the inherited external edit flow with a different navFunction value for the editor.
 */
package com.zenvilin.album.camera.extern;

public class ActivityExternEditFilter extends ActivityExternEditBase {
    @Override
    protected String getNavFunction() {
        return "nav_filter filter";
    }
}
