/*
 * The two capture modes, picture and video. Each constant answers isVideo through its own method
 * body.
 */
package com.zenvilin.album.camera.camera;

/**
 * Recording mode.
 */
public enum CaptureMode {

    PICTURE {
        @Override
        public boolean isVideo() {
            return false;
        }
    },

    VIDEO {
        @Override
        public boolean isVideo() {
            return true;
        }
    };

    public abstract boolean isVideo();
}
