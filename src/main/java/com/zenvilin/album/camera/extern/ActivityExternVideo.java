/*
 * Answers MediaStore.ACTION_VIDEO_CAPTURE requests by launching CameraActivity with an
 * isVideoCaptureIntent extra and relaying its result. parseIntentAction accepts only that action,
 * finishing on any other, and stores the caller's EXTRA_OUTPUT in CameraConfig.lastImageUri. After
 * camera, storage and audio permissions are all granted under request code 13, startCameraCapture
 * starts the camera for request code 1. onActivityResult returns any video URI as RESULT_OK and
 * then finishes.
 */
package com.zenvilin.album.camera.extern;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.camera.CameraActivity;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.android.engine.gl.GlConfig;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.util.AppLog.Logger;

import java.util.ArrayList;

public class ActivityExternVideo extends ActivityExternBase {

	/**
	 * Set by parseIntentAction; startCameraCapture launches the camera only while this is true.
	 */
	private boolean	isVideoCaptureIntent = false;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Installed before parsing, because parseIntentAction and loadOutputUri read getIntent().
		setIntent(intent);
		parseIntentAction();
		onPermissionsReady();
	}

	@Override
	public void	onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_extern_video);
		Logger.info("external take video request start");
		// reqGlEsVersion keeps the major version in its upper 16 bits, so a value of at least
		// 0x30000 means OpenGL ES 3.0 or newer; the result is stored in the shared GlConfig flag.
		GlConfig.glEs3Supported = (( ActivityManager ) getSystemService( ACTIVITY_SERVICE )).
				getDeviceConfigurationInfo ().reqGlEsVersion >= 0x30000;
		parseIntentAction();
	}

	private void	startCameraCapture() {
		if(isVideoCaptureIntent){
			Intent i = new Intent(ActivityExternVideo.this, CameraActivity.class);
			i.putExtra("isVideoCaptureIntent", isVideoCaptureIntent);
			startActivityForResult(i, 1);
		}
	}

	@Override
	protected void	onLayoutReady() {
		super.onLayoutReady();
		try {
			// Any exception from event tracking is swallowed, so it cannot interrupt the launch.
			EventTracker.getInstance(this).trackDetail("APP_OPEN", "App"
					, "Share_Open"
					, "Video");
		} catch (Exception ex) {
		}
	}

	@Override
	protected void	onPermissionsGranted(int requestCode) {
		super.onPermissionsGranted(requestCode);
		if (requestCode == 13) {
			startCameraCapture();
		}
	}

	@Override
	protected void	onPermissionsReady() {
		super.onPermissionsReady();
		// All four permissions must be granted at once; otherwise capture starts only from
		// onPermissionsGranted with the same request code 13.
		if (checkPermissions(new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"}, 13 ) == JPActivity.PermissionState.ALL_GRANTED) {
			startCameraCapture();
		}
	}

	@Override
	protected void	onPermissionsDenied(int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions, boolean blockWithMe) {
		super.onPermissionsDenied(requestCode, grantedPermissions, deniedPermissions, blockWithMe);
		switch( requestCode )
		{
			case 13:
				finish();
				break;
		}
	}

	/**
	 * The activity finishes for every request code. RESULT_OK with the video URI is set only when
	 * the camera returns data that has a URI; otherwise the caller gets the activity's default
	 * result.
	 */
	@Override
	protected void	onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			case 1:
				if(data != null){
					Uri capturedVideo = data.getData();
					if(capturedVideo != null){
						Intent intent = new Intent();
						intent.setData(capturedVideo);

						setResult(RESULT_OK,  intent);
						Logger.info("uri : "+capturedVideo.getPath());
					}
				}
		}
		finish();
	}

	private void parseIntentAction() {
		String action = getIntent().getAction();
		if( (action != null) && (
				(MediaStore.ACTION_VIDEO_CAPTURE.equals(action))
		) ) {
			isVideoCaptureIntent = true;
			loadOutputUri();
		}
		else {
			isVideoCaptureIntent = false;
			finish();
		}

		Logger.info("mIsImageCaptureIntent action "+action+" | "+ getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
	}

	/**
	 * With extras, EXTRA_OUTPUT becomes lastImageUri, which can be null when the caller supplied
	 * no output location.
	 */
	private void loadOutputUri() {
		if( this.getIntent() == null ) {
			return;
		}
		Bundle extras = this.getIntent().getExtras();
		if( isVideoCaptureIntent ) {
			if( extras != null) {
				CameraConfig.lastImageUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
			}
			else{
				CameraConfig.lastImageUri = Uri.parse("");
			}

			Logger.info("isVideoCaptureIntent C.mSaveUri : " + CameraConfig.lastImageUri);
		}
	}
}
