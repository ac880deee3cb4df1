/*
 * Answers external camera intents by opening the in-app CameraActivity. parseIntentAction sets
 * capture mode for ACTION_IMAGE_CAPTURE, sets still mode for the still-image camera action, and
 * finishes for anything else; capture mode also stores the caller's output URI in
 * CameraConfig.lastImageUri. After the base class reports the layout ready, onPermissionsReady
 * checks the camera permission under code 13, and launchCamera starts the camera, asking for a
 * result only in capture mode. onActivityResult forwards the camera's output URI to the caller and
 * then finishes.
 */
package com.zenvilin.album.camera.extern;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.camera.CameraActivity;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.util.AppLog.Logger;

import java.util.ArrayList;

public class ActivityExternCamera extends ActivityExternBase {
    private boolean isStillCamera = false;
    private boolean isImageCapture = false;

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        if (requestCode == 13) {
            launchCamera();
        }
    }

    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> perms, ArrayList<String> deniedPerms, boolean isPermanentDenied) {
        super.onPermissionsDenied(requestCode, perms, deniedPerms, isPermanentDenied);
        // A denied camera request ends the activity without setting a result.
        if (requestCode == 13) {
            finish();
        }
    }

    @Override
    protected void onLayoutReady() {
        // super runs first, so the permission check and any camera launch happen before the open
        // event is tracked.
        super.onLayoutReady();
        try {
            EventTracker.getInstance(this).trackDetail("APP_OPEN", "App", "Share_Open", "Camera");
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPermissionsReady() {
        super.onPermissionsReady();
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
        };

        JPActivity.PermissionState state = checkPermissions(permissions, 13);
        if (state == JPActivity.PermissionState.ALL_GRANTED) {
            launchCamera();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 sets a result, but the finish below runs after any result that
        // reaches this activity.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The camera's EXTRA_OUTPUT URI is preferred; when it is absent, the result
                    // falls back to the data URI, which may itself be null.
                    Uri uri = (Uri) data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    if (uri != null) {
                        Intent intent = new Intent();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        setResult(RESULT_OK, intent);
                        Logger.log("uri : " + uri.getPath());
                    } else {
                        final Intent intent = new Intent();
                        Uri dataUri = data.getData();
                        intent.setData(dataUri);
                        setResult(RESULT_OK, intent);
                        Logger.log("uri2 : " + (dataUri != null ? dataUri.getPath() : null));
                    }
                } else {
                    // RESULT_OK with no data intent still reports success, just without a URI.
                    setResult(RESULT_OK);
                }
            } else {
                // Other result codes, such as RESULT_CANCELED, are passed straight through.
                setResult(resultCode);
            }
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.jp_activity_extern_camera);
        Logger.log("external take picture request start");
        parseIntentAction();
    }

    private void resolveSaveUri() {
        if (getIntent() == null) {
            return;
        }
        Bundle bundle = getIntent().getExtras();
        // Only capture requests write lastImageUri. It gets the caller's EXTRA_OUTPUT, which is
        // null if the extras lack it, or an empty parsed Uri when there are no extras at all.
        if (isImageCapture) {
            if (bundle != null) {
                CameraConfig.lastImageUri = (Uri) bundle.getParcelable(MediaStore.EXTRA_OUTPUT);
            } else {
                CameraConfig.lastImageUri = Uri.parse("");
            }
            Logger.log("mIsImageCaptureIntent C.mSaveUri : " + CameraConfig.lastImageUri);
        }
    }

    private void parseIntentAction() {
        final String action = getIntent().getAction();
        if (action != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            isImageCapture = true;
            resolveSaveUri();
        } else if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)) {
            isImageCapture = false;
            isStillCamera = true;
            resolveSaveUri();
        } else {
            isImageCapture = false;
            finish();
        }
        Logger.log("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
    }

    private void launchCamera() {
        if (isImageCapture) {
            // Capture mode waits for a result under code 1; still mode starts the camera with no
            // result expected.
            final Intent i = new Intent(this, CameraActivity.class);
            i.putExtra("isImageCaptureIntent", true);
            startActivityForResult(i, 1);
        } else if (isStillCamera) {
            final Intent i = new Intent(this, CameraActivity.class);
            i.putExtra("isImageCaptureIntent", false);
            startActivity(i);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one before reparsing, so a later request's action and
        // output URI take effect and the camera can launch again.
        setIntent(intent);
        parseIntentAction();
        onPermissionsReady();
    }
}
