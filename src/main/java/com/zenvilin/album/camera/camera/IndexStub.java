package com.zenvilin.album.camera.camera;

public class IndexStub {

    /**
     * The index argument is ignored and not stored.
     */
    public IndexStub(int index) {
    }
}
