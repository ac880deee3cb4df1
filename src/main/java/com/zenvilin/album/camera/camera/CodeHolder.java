package com.zenvilin.album.camera.camera;

/**
 * Model class to provide code.
 */
public class CodeHolder {
    final int code;

    /**
     * Stores the code as given.
     */
    public CodeHolder(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
