/*
 * Handles outside SEND, "SENDB" and EDIT requests by opening the shared image in
 * FragmentEditImage. onCreate and onNewIntent run parseIntentAction, which sets isEditIntent. It
 * then calls loadSourceImage, which writes the image location into the static CameraConfig fields
 * lastImageUri, cropPath and outputUri and rejects extensions other than jpg, jpeg and png. Once
 * both storage permissions are granted under request code 13, saveEditedImage shows the editor and
 * hands it lastImageUri. A failed load, an unsupported extension or a denied permission finishes
 * the activity. Subclasses choose the editor's starting tool by overriding getNavFunction, which
 * reaches the fragment as its "navFunction" argument.
 */
package com.zenvilin.album.camera.extern;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.FragmentEditImage;
import com.zenvilin.album.camera.home.HomeRemoteDataLoader;
import com.zenvilin.album.camera.util.AppUtil;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.WeakHandler;
import com.zenvilin.base.util.AppLog.Logger;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityExternEditBase extends ActivityExternBase {
    /**
     * Disposed in onDestroy through releaseResources; a disposed CompositeDisposable disposes
     * anything added to it later, so it cannot be reused after that point.
     */
    private CompositeDisposable disposables3 = new CompositeDisposable();

    /**
     * Created lazily by showFragment on first use and kept afterwards, so later calls only unhide
     * the same instance instead of replacing it.
     */
    protected FragmentEditImage editFragment = null;
    /**
     * Set as soon as showFragment issues its transaction, so isEditorVisible already reports the
     * editor before the asynchronous commit has attached the fragment.
     */
    private boolean editShown = false;

    /**
     * Cleared by loadSourceImage for unsupported extensions; both permission callbacks check it,
     * so the editor is not opened while the delayed finish is pending.
     */
    private boolean validExtension = true;
    /**
     * saveEditedImage does nothing unless this is true; it is cleared again when no image source
     * exists or the editor fails to load the image.
     */
    private boolean isEditIntent = false;

    /**
     * Read only when showFragment first creates the editor, and stored as its "navFunction"
     * argument; later intents reuse the existing fragment, so a changed value would not take
     * effect.
     */
    protected String getNavFunction() {
        return "nav_default_edit";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A repeated SEND or EDIT of the file already being edited returns early.
        if(CameraConfig.cropPath != null && intent != null && intent.getExtras() != null && intent.getAction() != null) {
            if( ("android.intent.action.SEND".equals(intent.getAction()) ||
                    "android.intent.action.SENDB".equals(intent.getAction())) &&
                    intent.hasExtra(Intent.EXTRA_STREAM)) {
                Uri uri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
                // The path is resolved the same way loadSourceImage fills cropPath, so equal files
                // compare as equal strings even when their URIs differ.
                String reaLPath = AppUtil.getRealPathFromURI(this, uri);
                if ( CameraConfig.cropPath.equals(reaLPath)) {
                    return;
                }
            }
        }
        // EDIT carries the file in getData() rather than EXTRA_STREAM, so it needs its own
        // comparison against the path stored by the previous load.
        if(CameraConfig.cropPath != null && intent != null && intent.getData() != null && intent.getAction() != null) {
            if( Intent.ACTION_EDIT.equals(intent.getAction())) {
                Uri uri = intent.getData();
                String reaLPath = AppUtil.getRealPathFromURI(this, uri);
                if ( CameraConfig.cropPath.equals(reaLPath)) {
                    return;
                }
            }
        }

        // parseIntentAction and loadSourceImage read getIntent(), so the new intent must be
        // installed first or they would reparse the one the activity was created with.
        setIntent(intent);
        parseIntentAction();
        // Re-runs the permission check so an already-granted request opens the new image
        // immediately.
        onPermissionsReady();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extern_base);
        // May call finish() for an unaccepted action; onCreate still completes, but the activity
        // is already closing.
        parseIntentAction();
        setupEditor();
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    private void setupEditor() {
        // editor 설정
        if (true) {
            onEditorSetup();
        }
        else {
            CompositeDisposable disposables = disposables3;
            EventBus.getInstance();
        }
    }

    private void onEditorSetup() {
    }

    private void releaseResources() {
        disposables3.dispose();
    }

    /**
     * True when the fragment exists and is either attached and visible or has been requested
     * through showFragment, which covers the window before the commit runs.
     */
    private boolean isEditorVisible() {
        return editFragment !=null &&
                (editFragment.isVisible() ||
                editShown );
    }

    /**
     * Only "TAG_FRAG_EDIT" is handled; any other tag leaves the begun transaction uncommitted and
     * changes nothing. The first call replaces the contents of R.id.container with a new editor,
     * and later calls only show it if hidden. commitAllowingStateLoss lets the change go through
     * even after the state has been saved, at the cost of it not being restored.
     */
    private void showFragment(String tag, boolean activity) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch(tag) {
            case "TAG_FRAG_EDIT":
                if( editFragment == null ) {
                    editFragment =  new FragmentEditImage();
                    Bundle b = new Bundle();
                    b.putString("navFunction", getNavFunction());
                    // Arguments are attached before the fragment is added, because the fragment
                    // reads them after it is attached.
                    editFragment.setArguments(b);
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
     * The editor gets the back press first; its onBackPressed result is returned as the blocked
     * flag, and when it is false the activity finishes. When the editor is not considered visible,
     * the superclass decides.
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
     * Opens the editor on CameraConfig.lastImageUri. showFragment runs first, so editFragment is
     * non-null by the time it is used. If setImage reports failure, isEditIntent is cleared so a
     * later permission callback will not retry, and the activity finishes.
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
     * Accepts ACTION_SEND, the literal "SENDB" string and ACTION_EDIT; any other action, including
     * null, finishes the activity. isEditIntent must be set before loadSourceImage, because that
     * method reads the intent only while the flag is true.
     */
    private void parseIntentAction() {
        String action = getIntent().getAction();
        if( (action != null) && (
                (Intent.ACTION_SEND.equals(action))
                        || ("android.intent.action.SENDB".equals(action))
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

    private void loadSourceImage() {
        if( this.getIntent() == null ) {
            return;
        }
        Bundle extras = this.getIntent().getExtras();
        if( isEditIntent ) {
            // If there is neither data nor extras, there is nothing to open: the later load is
            // disabled and the activity closes.
            if( extras == null && this.getIntent().getData() == null) {
                isEditIntent = false;
                finish();
            }
            else {
                // Each flag defaults to false when the extra is absent, so every new intent resets
                // all three shared CameraConfig values.
                CameraConfig.isRecording = this.getIntent().getBooleanExtra("isFromFBM", false);
                CameraConfig.isFromNoah = this.getIntent().getBooleanExtra("isFromNoah", false);
                CameraConfig.beautyEnabled = this.getIntent().getBooleanExtra("isFromAi", false);
                // EDIT requests carry the image as data and SEND requests as EXTRA_STREAM; data
                // wins when both are present.
                if( this.getIntent().getData() != null ) {
                    CameraConfig.lastImageUri = this.getIntent().getData();
                }
                else {
                    CameraConfig.lastImageUri = extras.getParcelable(Intent.EXTRA_STREAM);
                }
                Logger.info("C.mSaveUri pre : "+ CameraConfig.lastImageUri);
                if(CameraConfig.lastImageUri != null && !CameraConfig.lastImageUri.toString().contains("file://") && !CameraConfig.lastImageUri.toString().contains("file:///")) {

                    try {
                        CameraConfig.cropPath = AppUtil.getRealPathFromURI(this, CameraConfig.lastImageUri);
                        CameraConfig.lastImageUri = Uri.parse("file://" + CameraConfig.cropPath);
                    } catch (Exception e) {
                        CameraConfig.outputUri = CameraConfig.lastImageUri;
                    }
                } else if (CameraConfig.lastImageUri != null) {
                    // A file URI already holds the path, so cropPath is its path component.
                    CameraConfig.cropPath = CameraConfig.lastImageUri.getPath();
                }
                // the editor decodes and reads the photo's EXIF through these two
                CameraConfig.outputUri = CameraConfig.lastImageUri;
                Logger.info("C.mSaveUri post: "+ CameraConfig.lastImageUri);
            }
        }

        // The extension is everything after the last dot of the URI path. For example
        // "/sdcard/x/photo.HEIC" yields "HEIC", which fails the case-insensitive jpg, jpeg and png
        // check. A path with no dot gives lastIndexOf -1, so substring(0) returns the whole path,
        // which also fails.
        if (CameraConfig.lastImageUri != null) {
            String uriString = CameraConfig.lastImageUri.getPath();
            String fileExt = uriString.substring(uriString.lastIndexOf(".") + 1);
            if(!(fileExt.equalsIgnoreCase("jpg") || fileExt.equalsIgnoreCase("jpeg") || fileExt.equalsIgnoreCase("png"))){
                validExtension = false;
                // A toast failure is only printed, so the delayed finish below is still scheduled.
                try {
                    Toast.makeText(this, fileExt + " " + getString(R.string.not_supported_format), Toast.LENGTH_SHORT).show();
                }catch(Exception e){
                    e.printStackTrace();
                }
                Logger.info("fail - extension : " + fileExt);
                // The activity stays open for 2000 ms after the toast before it finishes.
                new WeakHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000L);
            }


        }

    }

    /**
     * Only request code 1003 is forwarded to the editor fragment, and only if it exists; other
     * codes are left to the superclass call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch( requestCode )
        {
            case 1003:
                if( editFragment != null ) {
                    editFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;

        }
    }

    /**
     * Request code 13 must match the code passed to checkPermissions in onPermissionsReady; the
     * extension check is repeated here because a grant can arrive after loadSourceImage rejected
     * the file.
     */
    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        if( requestCode == 13 && validExtension ) {
            saveEditedImage();
        }
    }

    @Override
    protected void	onPermissionsReady() {
        super.onPermissionsReady();
        // When the result is not ALL_GRANTED, the editor opens only later from
        // onPermissionsGranted, or the activity closes from onPermissionsDenied.
        PermissionState nextState = checkPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 13);
        if( nextState == JPActivity.PermissionState.ALL_GRANTED && validExtension) {
            saveEditedImage();
        }
    }




    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions, boolean blockWithMe) {
        super.onPermissionsDenied(requestCode, grantedPermissions, deniedPermissions, blockWithMe);
        // A denial under request 13 finishes the activity; other codes are left to the superclass.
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
        LayoutHelper.getInstance2(this).refreshLayout();
        if( CameraConfig.saveQuality == 1 && false ) {
            HomeRemoteDataLoader loader = new HomeRemoteDataLoader(this);
            loader.loadAdConfig(this, "place_home_top"
                    , "place_home_banner"
                    , "place_album_line"
                            , "place_home_ad"
                            , "place_home_menu"
                            , "place_save"
                            , "place_share"
                            , "place_save_done"
                    , "place_finish"
                            , "place_home_banner"
                            , "place_edit_abs_sticker_download"
                            , "place_shot_landing"
                            , "place_shot_btn"
                            , "place_home_feed"
                            , "place_album_banner"
                            , "place_camera_banner" )
                    .subscribe(new Observer<Object>() {
                        ConcurrentHashMap<String, Object> results;
                        @Override
                        public void onSubscribe(Disposable d) {
                            Logger.debug("getRemoteData onSubscribe");
                            results = new ConcurrentHashMap<String, Object>();
                        }

                        @Override
                        public void onNext(Object remoteObject) {


                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.info("getRemoteData onError : "+e);
                        }

                        @Override
                        public void onComplete() {
                        }

                    });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
