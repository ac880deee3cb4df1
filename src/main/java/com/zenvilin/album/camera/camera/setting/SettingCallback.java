package com.zenvilin.album.camera.camera.setting;

/**
 * Lets the host open the settings and react to an option being toggled.
 */
public interface SettingCallback {
    void openSettings();
    void onOptionToggled(boolean enable);
    void changeShowResult();
}
