/*
 * Shared startup for the external-entry activities: onCreate copies saved settings into
 * CameraConfig, checks network permissions under request code 10, and loads eight filter packs
 * from asset JSON. When the layout is ready it calls the onPermissionsReady hook, which is empty
 * here and which subclasses override to request their own permissions and start their screen.
 * onDestroy clears stickers and cancels queued requests before the superclass teardown.
 */
package com.zenvilin.album.camera.extern;

import android.Manifest;
import android.os.Bundle;

import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.save.RequestQueueManager;
import com.zenvilin.android.filter.pack.PackRegistry;
import com.zenvilin.android.sticker.manager.StickerManager;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.DeviceUtils;

public class ActivityExternBase extends NaturalActivity {

    private void requestNetworkPermission() {
        // Event subscription starts only once network permissions are held, either at once from
        // onCreate or later from onPermissionsGranted with code 10.
        subscribeEvents();
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        if (requestCode == 10) {
            requestNetworkPermission();
        }
    }

    @Override
    protected void onLayoutReady() {
        // This is the only bridge from layout readiness to a subclass's permission step, so a
        // subclass overriding onLayoutReady must call super to reach it.
        onPermissionsReady();
    }

    protected void onPermissionsReady() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // preferences comes from the superclass and may be null, in which case CameraConfig keeps
        // its current values. The fallback defaults are photoDirPlain, 1 and 100.
        if (preferences != null) {
            CameraConfig.photoDirRoot = preferences.getString("imageSavePath", CameraConfig.photoDirPlain);
            CameraConfig.saveQuality = preferences.getInt("adBoxType", 1);
            CameraConfig.zoomLevel = preferences.getInt("adTypeShowRatio", 100);
            CameraConfig.photoDirRoot = preferences.getString("imageSavePath", CameraConfig.photoDirPlain);
        }

        String[] netPermissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.WAKE_LOCK
        };
        JPActivity.PermissionState state = checkPermissions(netPermissions, 10);
        if (state == JPActivity.PermissionState.ALL_GRANTED) {
            requestNetworkPermission();
        }

        // init filter packs
        PackRegistry.load(this,

                // premium filter
                DeviceUtils.readAssetText(this, "filter_pack_premium.json"),
                // selfie
                DeviceUtils.readAssetText(this, "filter_pack_selfie.json"),
                // basic
                DeviceUtils.readAssetText(this, "filter_pack_basic.json"),
                // yummy
                DeviceUtils.readAssetText(this, "filter_pack_yummy.json"),
                // bluehawaii
                DeviceUtils.readAssetText(this, "filter_pack_bluehawaii.json"),
                // limitededition
                DeviceUtils.readAssetText(this, "filter_pack_limitededition.json"),
                // newyork
                DeviceUtils.readAssetText(this, "filter_pack_newyork.json"),
                // trend
                DeviceUtils.readAssetText(this, "filter_pack_trend.json")
        );
        Logger.log("external image request start");
    }

    @Override
    protected void onDestroy() {
        StickerManager.clearStickers();
        RequestQueueManager.getInstance().cancelAll();
        super.onDestroy();
    }
}
