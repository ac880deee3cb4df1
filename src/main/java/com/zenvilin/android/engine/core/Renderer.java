/*
 * Contract for a component that is prepared, exposes a texture id, and is released.
 */
package com.zenvilin.android.engine.core;

public interface Renderer {
    void prepare();
    int getTextureId();
    void release();
}
