package com.zenvilin.android.engine.video.settings;

import com.zenvilin.android.engine.video.render.gles.TextureSource;

/**
 * A frame handed to the encoding stage: a texture with its presentation time, or the end mark.
 */
public class EncodeFrame {
    public enum FrameType {
        NORMAL, EOF
    }

    /**
     * A new frame is NORMAL with timestamp 0 and no texture until set is called.
     */
    private FrameType type = FrameType.NORMAL;
    private long timestamp;
    private TextureSource texture;

    public void markEof() {
        type = FrameType.EOF;
        // An EOF frame carries no texture, so getTexture returns null for it.
        texture = null;
    }

    /**
     * A normal frame; the two flags are not used.
     */
    public void set(long timestamp, boolean unused1, boolean unused2, TextureSource texture) {
        this.type = FrameType.NORMAL;
        this.timestamp = timestamp;
        this.texture = texture;
    }

    public FrameType getType() {
        return type;
    }

    public TextureSource getTexture() {
        return texture;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
