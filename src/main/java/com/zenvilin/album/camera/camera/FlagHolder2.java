/*
 * Wraps a single boolean fixed at construction and exposes it through getValue.
 */
package com.zenvilin.album.camera.camera;

public class FlagHolder2 {
    private final boolean value;

    public FlagHolder2(boolean flag) {
        this.value = flag;
    }

    public boolean getValue() {
        return value;
    }
}
