/*
 * Reads and writes the app's user state as typed values under fixed keys in one private
 * SharedPreferences file named by HtmlHelper.sourceTitle. Every setter uses apply, so getters see
 * the new value at once while the disk write happens in the background. The defaults describe a
 * new install: a first-time user who sees the new badge, with no VIP status, ad count, reward time
 * or completed sticker pack.
 */
package com.zenvilin.album.camera.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvilin.base.config.HtmlHelper;

/**
 * The app's stored user state (VIP, reward expiry, badges, sticker packs) in the app's preferences
 * file. Nothing in the app writes the VIP flag or the VIP ad count: they are read as stored.
 */
public class PrefUtil {
    private final SharedPreferences prefs;

    public PrefUtil(Context context) {
        // Every instance opens the same named file, so values written through one PrefUtil are
        // read by any other.
        prefs = context.getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE);
    }

    public boolean isVipUser() {
        return prefs.getBoolean("isVipUser", false);
    }

    public int getVipAdCount() {
        return prefs.getInt("vipAdCount", 0);
    }

    public long getRewardExpiredTime() {
        // 0 means no reward expiry has been stored yet.
        return prefs.getLong("rewardExpiredTime", 0L);
    }

    public void setRewardExpiredTime(long time) {
        prefs.edit().putLong("rewardExpiredTime", time).apply();
    }

    public boolean isDisplayNewBadge() {
        return prefs.getBoolean("isDisplayNewBadge", true);
    }

    public void setDisplayNewBadge(boolean display) {
        prefs.edit().putBoolean("isDisplayNewBadge", display).apply();
    }

    public boolean isFirstAppUser() {
        // Defaults to true until setFirstAppUser(false) is stored.
        return prefs.getBoolean("isFirstAppUser", true);
    }

    public void setFirstAppUser(boolean first) {
        prefs.edit().putBoolean("isFirstAppUser", first).apply();
    }

    public boolean isCompleteStickerPack1() {
        return prefs.getBoolean("isCompleteStickerPack1", false);
    }

    public void setCompleteStickerPack1(boolean complete) {
        prefs.edit().putBoolean("isCompleteStickerPack1", complete).apply();
    }

    public boolean isCompleteStickerPack2() {
        return prefs.getBoolean("isCompleteStickerPack2", false);
    }

    public void setCompleteStickerPack2(boolean complete) {
        prefs.edit().putBoolean("isCompleteStickerPack2", complete).apply();
    }

    public boolean isCompleteStickerPack3() {
        return prefs.getBoolean("isCompleteStickerPack3", false);
    }

    public void setCompleteStickerPack3(boolean complete) {
        prefs.edit().putBoolean("isCompleteStickerPack3", complete).apply();
    }
}
