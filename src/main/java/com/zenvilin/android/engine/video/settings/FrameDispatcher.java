package com.zenvilin.android.engine.video.settings;

import com.zenvilin.android.engine.video.render.gles.TextureSource;

import java.util.ArrayDeque;

/**
 * The pool of same-sized textures that recorded frames are copied into. A texture is taken with
 * acquireSource and given back once its frame is encoded (dispatch) or dropped (recycle).
 */
public class FrameDispatcher {
    private static final FrameDispatcher instance = new FrameDispatcher();
    private final ArrayDeque<TextureSource> free = new ArrayDeque<>();
    private int width;
    private int height;
    private int textureCount;

    public static FrameDispatcher getInstance() {
        return instance;
    }

    /**
     * Makes count textures of the size, on the GL thread; the flag is not used.
     */
    public synchronized void allocate(int width, int height, boolean unused, int count) {
        // Pooled textures are deleted first; ones still out come back through recycle, which
        // deletes them only if their size changed.
        free();
        this.width = width;
        this.height = height;
        for (int i = 0; i < count; i++) {
            TextureSource source = new TextureSource();
            source.setSize(width, height);
            free.add(source);
        }
        textureCount = count;
    }

    /**
     * Deletes the textures in the pool; ones still out are dropped when they come back.
     */
    public synchronized void free() {
        for (TextureSource source : free) {
            source.release();
        }
        free.clear();
        textureCount = 0;
        // A size of zero makes recycle delete any sized texture that comes back after free.
        width = 0;
        height = 0;
    }

    public synchronized boolean isAllocated() {
        // False after free, or after allocate with a count of 0.
        return textureCount > 0;
    }

    /**
     * The number of textures ready to take.
     */
    public synchronized int getQueueSize() {
        return free.size();
    }

    public synchronized TextureSource acquireSource() {
        // Returns null when no texture is free.
        return free.poll();
    }

    /**
     * Gives back a texture whose frame was not used; first means it is taken again next.
     */
    public synchronized void recycle(TextureSource source, boolean first) {
        if (source == null) {
            return;
        }
        // The size is the only check that a returning texture belongs to the current pool.
        if (source.getWidth() != width || source.getHeight() != height) {
            source.release();
        } else if (first) {
            // At the front of the queue, so acquireSource hands it out next.
            free.addFirst(source);
        } else {
            free.addLast(source);
        }
    }

    /**
     * Gives back a texture whose frame has been encoded.
     */
    public void dispatch(TextureSource source, boolean first) {
        // Encoded frames return by the same path as dropped ones.
        recycle(source, first);
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }

    public synchronized int getTextureCount() {
        return textureCount;
    }
}
