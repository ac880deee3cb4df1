/*
 * A Camera1Controller that adds no behavior of its own.
 */
package com.zenvilin.android.engine.camera;

import android.content.Context;

public class DefaultCameraController extends Camera1Controller {
    public DefaultCameraController(Context context) {
        super(context);
    }
}
