/*
 * The host's stand-in for the display's texture layer: on a device a TextureView gets its
 * SurfaceTexture when the hardware renderer first draws it, which the host never does. Registered
 * for every run in src/test/resources/robolectric.properties.
 */
package com.zenvilin.album.camera.host;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * A TextureView attached to a window with a non-zero size gets a new SurfaceTexture, and its
 * listener onSurfaceTextureAvailable once, just after the attach or layout (where a device would
 * draw). TextureView's own code then tells the listener of size changes and, on detach, of the
 * texture's end, and answers getSurfaceTexture and isAvailable.
 */
@Implements(TextureView.class)
public class HostTextureView extends ShadowTextureView {
    @RealObject
    private TextureView realView;

    @Implementation
    protected void onAttachedToWindow() {
        // @Direct runs TextureView's own method, not this one, so there is no recursion.
        reflector(TextureViewReflector.class, realView).onAttachedToWindow();
        // Posted to run after the attach is done; the size may still be zero here, so the size
        // change posts again.
        realView.post(this::makeAvailable);
    }

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        reflector(TextureViewReflector.class, realView).onSizeChanged(w, h, oldw, oldh);
        realView.post(this::makeAvailable);
    }

    /**
     * Runs after both attach and size change; only the first run that finds a size creates a
     * texture.
     */
    private void makeAvailable() {
        TextureViewReflector view = reflector(TextureViewReflector.class, realView);
        int width = realView.getWidth();
        int height = realView.getHeight();
        // An existing texture means the listener was already told; a zero side waits for a later
        // layout.
        if (view.getSurface() != null || !realView.isAttachedToWindow() || width == 0 || height == 0) {
            return;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        surface.setDefaultBufferSize(width, height);
        // Written into TextureView's own field so its getSurfaceTexture and isAvailable answer
        // from it.
        view.setSurface(surface);
        // A listener set after this point is never told of this texture.
        if (view.getListener() != null) {
            view.getListener().onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);

        @Accessor("mSurface")
        SurfaceTexture getSurface();

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);

        @Accessor("mListener")
        TextureView.SurfaceTextureListener getListener();
    }
}
