/*
 * Receives an image through the custom SEND action or ACTION_EDIT and opens it in
 * FragmentEditImage once storage permissions are granted. onCreate and onNewIntent run
 * parseIntentAction, whose loadSourceImage fills the static CameraConfig fields lastImageUri,
 * cropPath and outputUri. onPermissionsReady, or later onPermissionsGranted under request code 13,
 * calls saveEditedImage, which builds the container, shows the fragment and passes it the image.
 * saveEditedImage reads the static lastImageUri at call time, so the most recently stored URI is
 * the one opened. Back presses go to the editor before the activity finishes.
 */
package com.zenvilin.album.camera.extern;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.FragmentEditImage;
import com.zenvilin.album.camera.util.AppUtil;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.util.AppLog.Logger;

import java.util.ArrayList;

/**
 * A standalone editor for the custom "com.zenvilin.edit.SEND" action and ACTION_EDIT. It builds its
 * own container view at show time.
 */
public class ActivityJPEdit extends ActivityExternBase {


	/**
	 * Created by the first showFragment call and reused afterwards; it gets no navFunction
	 * arguments here.
	 */
	protected FragmentEditImage editFragment = null;
	/**
	 * Set when showFragment issues its transaction, so isEditorVisible counts the editor before
	 * the asynchronous commit attaches it.
	 */
	private boolean editShown = false;

	/**
	 * Gates saveEditedImage; it is cleared when the intent carries neither data nor extras, or
	 * when setImage fails.
	 */
	private boolean isEditIntent = false;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// This skips the reload when a repeated custom SEND or EDIT carries the file already being
		// edited.
		if(CameraConfig.cropPath != null && intent != null && intent.getExtras() != null && intent.getAction() != null) {
			// Only the custom SEND action is compared through EXTRA_STREAM here; ACTION_EDIT is
			// checked through getData() below.
			String action = intent.getAction();
			if( (action.equals("com.zenvilin.edit.SEND")) &&
					intent.hasExtra(Intent.EXTRA_STREAM)) {
				Uri uri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
				String reaLPath = AppUtil.getRealPathFromURI(this, uri);
				if ( CameraConfig.cropPath.equals(reaLPath)) {
					return;
				}
			}
		}
		if(CameraConfig.cropPath != null && intent != null && intent.getData() != null && intent.getAction() != null) {
			if( Intent.ACTION_EDIT.equals(intent.getAction())) {
				Uri uri = intent.getData();
				String reaLPath = AppUtil.getRealPathFromURI(this, uri);
				if ( CameraConfig.cropPath.equals(reaLPath)) {
					return;
				}
			}
		}

		// The new intent is installed before parsing, because parseIntentAction and
		// loadSourceImage read getIntent().
		setIntent(intent);
		parseIntentAction();
		onPermissionsReady();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extern_base);
		// Unlike onNewIntent, no permission check runs here; an unaccepted action finishes the
		// activity.
		parseIntentAction();
	}

	@Override
	protected void	onPermissionsGranted(int requestCode) {
		super.onPermissionsGranted(requestCode);
		if( requestCode == 13 ) {
			saveEditedImage();
		}
	}

	@Override
	protected void	onPermissionsReady() {
		super.onPermissionsReady();
		// If not everything is granted yet, the editor opens later from onPermissionsGranted under
		// the same request code 13, or the activity closes in onPermissionsDenied.
		PermissionState nextState = checkPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 13);
		if( nextState == PermissionState.ALL_GRANTED) {
			saveEditedImage();
		}
	}

	@Override
	protected void onPermissionsDenied(int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions, boolean blockWithMe) {
		super.onPermissionsDenied(requestCode, grantedPermissions, deniedPermissions, blockWithMe);
		switch( requestCode )
		{
			case 13:
				finish();
				break;
		}
	}

	@Override
	protected void onLayoutReady() {
		super.onLayoutReady();
		try {
			EventTracker.getInstance(this).trackDetail("APP_OPEN", "App"
					, "Open"
					, "jp_edit");
		} catch (Exception ex) {
		}
	}


  /**
   * A full-size RelativeLayout with id R.id.container is added to the window's root view before
   * the transaction, so replace() can find a view with that id. Only "TAG_FRAG_EDIT" creates or
   * unhides the editor; any other tag commits nothing.
   */
  protected void showFragment(String tag, boolean activity) {
      RelativeLayout rl = new RelativeLayout(this);
      RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT,
              RelativeLayout.LayoutParams.MATCH_PARENT);

      rl.setId(R.id.container);
      rl.setLayoutParams(rll);
      ((ViewGroup) getWindow().getDecorView().getRootView()).addView(rl);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      switch(tag) {
          case "TAG_FRAG_EDIT":
              if( editFragment == null ) {
                  editFragment =  new FragmentEditImage();
                  transaction.replace(R.id.container, editFragment, "frag_edit");
                  transaction.commitAllowingStateLoss();
              }
              else {
                  if( editFragment.isHidden() ) {
                      transaction.show(editFragment);
                      transaction.commitAllowingStateLoss();
                  }
              }
              editShown = true;
              break;
      }
  }

  /**
   * True when the fragment exists and is visible or has been requested by showFragment but not yet
   * attached.
   */
  protected boolean isEditorVisible() {
      return editFragment !=null &&
              (editFragment.isVisible() ||
                      editShown );
  }

    /**
     * The editor's onBackPressed result is returned as the blocked flag; when it is false the
     * activity finishes, and when the editor is not visible the superclass decides.
     */
    @Override
    public boolean isBackBlocked() {

        if( isEditorVisible() ) {
            boolean backBlocked = editFragment.onBackPressed();
            if( editFragment != null ) {
                if (!backBlocked) {
                    editShown = false;
                    finish();
                }
            }
            else {
                editShown = false;
                finish();
            }
            return backBlocked;
        }
        else {
            return super.isBackBlocked();
        }
    }

	/**
	 * showFragment runs before editFragment is used, so the fragment exists. A failed setImage
	 * clears isEditIntent, so a later permission callback will not retry, and the activity
	 * finishes.
	 */
	private void saveEditedImage() {
		if( isEditIntent == false ) {
			return;
		}
		showFragment("TAG_FRAG_EDIT", false);
		editFragment.setLogoVisibleOnLoad(false);
		boolean loadSuccess = editFragment.setImage( CameraConfig.lastImageUri );
		if( loadSuccess ) {
			Logger.info("success");
		}
		else {
			Logger.info("fail");
			isEditIntent = false;
			finish();
		}
	}



	/**
	 * Any action other than the custom SEND or ACTION_EDIT, including null, finishes the activity;
	 * isEditIntent is set first because loadSourceImage reads the intent only while it is true.
	 */
	private void parseIntentAction() {
		String action = getIntent().getAction();
		if( (action != null) && (
				("com.zenvilin.edit.SEND".equals(action))
						|| (Intent.ACTION_EDIT.equals(action))
		) ) {
			isEditIntent = true;
			loadSourceImage();
		}
		else {
			finish();
		}

		Logger.info("mIsImageCaptureIntent action "+action+" | "+ getIntent().hasExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Without data and extras, only isEditIntent is cleared; the activity stays open, and
	 * saveEditedImage will skip opening the editor.
	 */
	private void loadSourceImage() {
		if( this.getIntent() == null ) {
			return;
		}
		Bundle extras = this.getIntent().getExtras();
		if( isEditIntent ) {
			if( extras == null && this.getIntent().getData() == null) {
				isEditIntent = false;
				return;
			}
			// Each flag defaults to false when absent, so every new intent resets the shared
			// values.
			CameraConfig.isRecording = this.getIntent().getBooleanExtra("isFromFBM", false);
			CameraConfig.isFromNoah = this.getIntent().getBooleanExtra("isFromNoah", false);
			CameraConfig.beautyEnabled = this.getIntent().getBooleanExtra("isFromAi", false);
			// ACTION_EDIT supplies the image as data and SEND as EXTRA_STREAM; data takes
			// precedence.
			if( this.getIntent().getData() != null ) {
				CameraConfig.lastImageUri = this.getIntent().getData();
			}
			else {
				CameraConfig.lastImageUri = extras.getParcelable(Intent.EXTRA_STREAM);
			}
			Logger.info("C.mSaveUri pre : "+ CameraConfig.lastImageUri);
			// A null URI leaves cropPath and outputUri untouched from any earlier load.
			if(CameraConfig.lastImageUri != null) {

				if(!CameraConfig.lastImageUri.toString().contains("file://") && !CameraConfig.lastImageUri.toString().contains("file:///")) {
					try {
						CameraConfig.cropPath = AppUtil.getRealPathFromURI(this, CameraConfig.lastImageUri);
						CameraConfig.lastImageUri = Uri.parse("file://" + CameraConfig.cropPath);
					} catch (Exception e) {
						CameraConfig.outputUri = CameraConfig.lastImageUri;
					}
				}
				else{
					CameraConfig.cropPath = CameraConfig.lastImageUri.getPath();
				}
				CameraConfig.outputUri = CameraConfig.lastImageUri;
			}
			Logger.info("C.mSaveUri post: "+ CameraConfig.lastImageUri+" " + CameraConfig.cropPath);
		}

	}
}
