package com.zenvilin.album.camera.camera;

/**
 * Model class to provide level.
 */
public class LevelHolder {
    private int level;

    /**
     * The constructor parameter is named ratio but is stored as level.
     */
    public LevelHolder(int ratio) {
        this.level = ratio;
    }

    public int getLevel() {
        return level;
    }
}
