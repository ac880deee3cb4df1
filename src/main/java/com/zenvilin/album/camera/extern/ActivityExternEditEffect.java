/*
 * Runs the inherited external edit flow, passing its own navFunction value to the editor.
 */
package com.zenvilin.album.camera.extern;

public class ActivityExternEditEffect extends ActivityExternEditBase {
    @Override
    protected String getNavFunction() {
        return "nav_decoration light_effect";
    }
}
