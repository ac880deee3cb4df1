/*
 * Creates camera controllers; each call returns a new DefaultCameraController for the given
 * context.
 */
package com.zenvilin.android.engine.camera;

import android.content.Context;

public final class CameraFactory
{
    public static CameraController create(Context context)
    {
        return new DefaultCameraController(context);

    }
}
