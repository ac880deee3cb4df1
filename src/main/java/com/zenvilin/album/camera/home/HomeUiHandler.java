package com.zenvilin.album.camera.home;

/**
 * Maps an item code string to an int and handles back presses.
 */
public interface HomeUiHandler {
    int codeFor(String itemCode);

    boolean onBackPressed();
}
