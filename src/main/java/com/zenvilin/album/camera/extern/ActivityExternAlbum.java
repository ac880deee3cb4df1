/*
 * Serves an external ACTION_GET_CONTENT request by opening the in-app album and handing the chosen
 * image's URI back to the caller. onCreate parses the intent and finishes for any other action.
 * Once the layout is ready, the base class calls onPermissionsReady, which checks storage
 * permissions under request code 13 and launches the album when they are held or later granted.
 * The album runs for result under code 1000, and onActivityResult copies its data URI into this
 * activity's result before finishing. A new intent repeats the parse and the permission check.
 */
package com.zenvilin.album.camera.extern;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.home.HomeRemoteDataLoader;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.text.EventTracker;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityExternAlbum extends ActivityExternBase {

    private boolean isImageGetIntent;

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        // Code 13 is the storage request made in onPermissionsReady; the base class handles its
        // own network request code inside super.
        if (requestCode == 13) {
            launchAlbum();
        }
    }

    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> perms, ArrayList<String> deniedPerms, boolean isPermanentDenied) {
        super.onPermissionsDenied(requestCode, perms, deniedPerms, isPermanentDenied);
        if (requestCode == 13) {
            // A denied storage request ends the activity without setting a result, so the caller
            // receives RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onLayoutReady() {
        try {
            // Tracking failures are swallowed so they cannot stop the launch that
            // super.onLayoutReady triggers next.
            EventTracker.getInstance(this).trackDetail("APP_OPEN", "App", "Share_Open", "Album");
        } catch (Exception ignored) {
        }
        if (false) {
            new HomeRemoteDataLoader(this)
                    .loadAdConfig(this, "place_home_top", "place_home_banner", "place_album_line", "place_home_ad",
                            "place_home_menu", "place_save", "place_share", "place_save_done", "place_finish",
                            "place_home_banner", "place_edit_abs_sticker_download", "place_shot_landing", "place_shot_btn",
                            "place_home_feed", "place_album_banner", "place_camera_banner")
                    .subscribe(new Observer<Object>() {
                ConcurrentHashMap<String, String> remoteData;

                @Override
                public void onSubscribe(@NonNull final Disposable disposable) {
                    Logger.debug("getRemoteData onSubscribe");
                    remoteData = new ConcurrentHashMap<>();
                }

                @Override
                public void onNext(@NonNull final Object stringStringConcurrentHashMap) {
                }

                @Override
                public void onError(@NonNull final Throwable t) {
                    Logger.log("getRemoteData onError : " + t);
                }

                @Override
                public void onComplete() {
                }
            });
        }
        // Called last so the open event is tracked before the base class runs onPermissionsReady
        // and the album may start.
        super.onLayoutReady();
    }

    @Override
    protected void onPermissionsReady() {
        super.onPermissionsReady();
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        JPActivity.PermissionState state = checkPermissions(permissions, 13);
        // When some permissions are missing, launchAlbum runs later from onPermissionsGranted
        // instead.
        if (state == JPActivity.PermissionState.ALL_GRANTED) {
            launchAlbum();
        }
    }

    private CompositeDisposable disposables2 = new CompositeDisposable();
    private void requestStoragePermission() {
        if (true) {
            onStorageReady();
        } else {
            CompositeDisposable disposables = disposables2;
            EventBus.isAvailable();
        }
    }

    private void onStorageReady() {
        // nothing to prepare
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a GET_CONTENT request with the album's request code is handled. RESULT_OK without
        // data, or any other result code, leaves the activity open.
        if (isImageGetIntent && requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null) {
                // A fresh intent carries only the picked URI, so extras from the album result do
                // not reach the caller.
                Intent intent = new Intent();
                intent.setData(data.getData());

                setResult(RESULT_OK, intent);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.jp_activity_extern_album);
        requestStoragePermission();
        parseIntentAction();
        Logger.log("external image request start");
    }

    @Override
    protected void onDestroy() {
        disposables2.dispose();
        super.onDestroy();
    }

    private void parseIntentAction() {
        final String action = getIntent().getAction();
        if (action != null && Intent.ACTION_GET_CONTENT.equals(action)) {
            isImageGetIntent = true;
        } else {
            finish();
        }
        // finish() only schedules the close, so this log still runs for a rejected or null action.
        Logger.log("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(Intent.EXTRA_STREAM));
    }

    private void launchAlbum() {
        if (isImageGetIntent) {
            Intent i = new Intent(this, ActivityAlbum.class);
            // The album starts with isImageGetIntent set and request code 1000, the code
            // onActivityResult checks.
            i.putExtra("isImageGetIntent", true);
            startActivityForResult(i, 1000);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one so parseIntentAction reads its action. The
        // permission check then runs again and may relaunch the album.
        setIntent(intent);
        parseIntentAction();
        onPermissionsReady();
    }
}
