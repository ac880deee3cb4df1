/*
 * Three flash modes, each overriding getModeName to return its own lowercase name: off, auto or
 * torch.
 */
package com.zenvilin.album.camera.camera;

public enum FlashMode {
    OFF {
        @Override
        public String getModeName() {
            return "off";
        }
    },
    AUTO {
        @Override
        public String getModeName() {
            return "auto";
        }
    },
    TORCH {
        @Override
        public String getModeName() {
            return "torch";
        }
    };

    public abstract String getModeName();
}
