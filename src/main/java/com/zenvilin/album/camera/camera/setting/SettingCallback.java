package com.zenvilin.album.camera.camera.setting;

/**
 * Lets the host react to settings being closed and to an option being toggled.
 */
public interface SettingCallback {
    void onSettingsClosed();
    void onOptionToggled(boolean enable);
    void changeShowResult();
}
