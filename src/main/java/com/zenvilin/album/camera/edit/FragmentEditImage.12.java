package com.zenvilin.album.camera.edit;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import com.zenvilin.album.camera.data.C;
import com.zenvilin.album.camera.edit.beauty.FragmentAutoBeauty;
import com.zenvilin.album.camera.edit.beauty.FragmentBlur;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.edit.body.FragmentAbs;
import com.zenvilin.album.camera.edit.body.FragmentBreast;
import com.zenvilin.album.camera.edit.logo.FragmentLogo;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.edit.sticker.FragmentStickerEdit;
import com.zenvilin.album.camera.filter.FilterHelper;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.view.EngineImageView;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.AppLog;

import java.io.File;
import org.json.JSONObject;

public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {

    private ConstraintLayout mainLayout;
    private Uri pendingUri;
    private boolean isDirty;
    private ScaleTextView scaleTextView;
    private f.a.w.a disposables;
    private Uri currentUri;
    private boolean hasPendingSave;
    private boolean fromAlbum;
    private boolean hasPendingBitmap;
    private boolean bitmapApplied;
    private float currentProgress;
    private boolean animating;
    private ScaleTextView secondScaleTextView;
    private ProgressBar loadingBar;
    private int[] imageSize;
    private SharedPreferences prefs;
    private int[] bitmapSize;
    private boolean imageLoaded;
    private ImageSaver imageSaver;
    private UriResultListener callback;
    private ImageView logoView;
    private ConstraintLayout contentLayout;
    private boolean stateFlag;
    private boolean modeFlag;
    private View contentView;
    private boolean viewFlag;
    private JPBeautyFragment beautyFragment;
    private EngineImageView glView;
    private ScaleImageView scaleImageView;
    private GestureDetector gestureDetector;
    private TextView statusText;
    private ScaleGestureDetector scaleGestureDetector;
    private TextView hintText;
    private ConstraintLayout hintLayout;
    private ImageView arrowIcon;
    private ConstraintLayout subLayout;
    private ImageView hintIcon;
    private LogoManager logoManager;
    private ConstraintLayout menuContainer;
    private CustomHorizontalScrollView scrollView;
    private VideoView videoView;
    private CustomHorizontalScrollView secondScrollView;
    private TextView messageText;
    private View overlayView;
    private ConstraintLayout adjustPanel3;
    private FilterHelper filterHelper;
    private EditFragment.SaveState saveState = EditFragment.SaveState.SAVED;
    private FragmentLogo logoFragment = null;
    private boolean isFlagged = false;
    private float defaultScale = 1.0F;
    private boolean hasChanges2 = false;
    private FragmentStickerEdit stickerFragment = null;
    private boolean applyOnSave = true;
    private boolean bitmapFlag = false;
    private boolean extraFlag = false;
    private int selectedIndex = -1;
    private int guideX = -1;
    private int pendingIndex = -1;
    private boolean gpuLoaded = false;

    // ===== Static utility classes =====
    public static class LabelRange {
        private String label;
        private int startIndex;
        private int endIndex;

        public LabelRange(String label, int startIndex, int endIndex) {
            this.label = label;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public String getLabel() {
            return this.label;
        }

        public int getEndIndex() {
            return this.endIndex;
        }

        public int getStartIndex() {
            return this.startIndex;
        }
    }

    /**
     * The first value is exposed as the width through getWidth.
     */
    public static class IntPair {
        private int first;
        private int height;

        public IntPair(int first, int height) {
            this.first = first;
            this.height = height;
        }

        public int getHeight() {
            return this.height;
        }

        /**
         * This returns the first constructor argument.
         */
        public int getWidth() {
            return this.first;
        }
    }

    // ===== Callback interfaces =====
    public interface LoadCallback {
        void onLoaded();

        void onFailed();
    }

    public interface EditStateListener {
        void onCompleted();
        void onCancelled();
    }

    public interface ReadyCallback {
        void onReady();
    }

    private void startImageLoad() {
        if (C.cropPath != null) {
            this.currentUri = parseUri(C.cropPath);
        }

        // In camera mode with applyOnSave, nothing is saved here. The spinner is hidden and ripple
        // re-enabled, and the method returns.
        if (!this.fromAlbum && this.applyOnSave) {
            if (this.loadingBar != null && this.loadingBar.getVisibility() == 0) {
                this.loadingBar.setVisibility(View.GONE);
            }
            setRippleEnabled(true);
            return;
        }

        AppLog.Logger.log("start " + (C.lastThumbnail != null && C.lastThumbnail.isRecycled()));

        if (C.lastThumbnail != null && !C.lastThumbnail.isRecycled()) {
            // One timestamp serves as the save time and, via C.shareText, as the share text. Both
            // therefore always match.
            long dataTaken = System.currentTimeMillis();
            AppLog.Logger.log("datataken : " + dataTaken);

            // Without applyOnSave, the crop path and name come from C.lastImageUri. The MediaStore
            // row with the same _data path supplies its _ID as C.filterIndex. If no row matches,
            // C.filterIndex keeps its previous value.
            if (!this.applyOnSave) {
                File cropFile = new File(C.lastImageUri.getPath());
                C.cropPath = cropFile.getPath();
                C.stickerPath = cropFile.getName();
                C.shareText = String.valueOf(dataTaken);
                String path = Uri.parse(cropFile.getPath()).getPath();
                Cursor cursor = getContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{path}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        C.filterIndex = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    }
                    cursor.close();
                }
            }
            ImageSaver imageSaver = this.imageSaver;
            FragmentActivity activity = getActivity();
            Bitmap bitmap = C.lastThumbnail;
            ContentResolver resolver = getActivity().getContentResolver();

            // 위치 저장이 켜져 있을 때만 위치 정보를 기록한다
            Location location = (C.locationEnabled) ? C.lastLocation : null;

            // The crop and sticker paths are read after the block above may have rewritten them.
            String cropPath = C.cropPath;
            String stickerPath = C.stickerPath;
            // A null logo manager saves with no logo point.
            LogoManager.CPoint cPoint = this.logoManager != null ? this.logoManager.getSaveInfo() : null;

            // The last argument is true only while the logo view is VISIBLE (0).
            imageSaver.startAlbumSave(activity, dataTaken, bitmap, resolver, location, cropPath, stickerPath, cPoint, this.defaultScale, C.shareText, this.logoView != null && this.logoView.getVisibility() == 0);
        } else {
            // Without a live thumbnail nothing is saved and only a log entry is written.
            AppLog.Logger.logWithTag("TAG", "!#!# C.imgBitmap is null");
        }
    }

    private void showChestGuide() {
        try {
            EventTracker.getInstance(getContext()).trackEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "pecs");
        } catch (Exception _ex) {}
        if (this.hintLayout != null) {
            this.hintText.setText(2131820757);
            // Chest and female abs share this one preference key, so disabling the guide in one
            // hides it in both.
            boolean guideOn = this.getPref().getBoolean("is_enable_abs_guide", true);
            this.arrowIcon.setVisibility(guideOn ? View.VISIBLE : View.GONE);  // 기본값 true이므로 처음 방문시 가이드 표시됨
            this.hintLayout.setVisibility(View.VISIBLE);
        }
        this.showFragment("frag_chest", false);
    }

    private void applyInitialState() {
        if (!this.fromAlbum && this.applyOnSave) {
            reloadEditor();
        } else {
            setEditVisible(false);
        }
    }

    private void onEditClick() {
        // Clicks are ignored while the overlay is visible.
        if (this.overlayView != null && this.overlayView.getVisibility() == View.VISIBLE) {
            return;
        }
        try {
            EventTracker.getInstance(getContext()).trackEvent("edit_click", EventTracker.EventType.ACTION);
        } catch (Exception _ex) {}
        // A second click while the adjust panel is shown closes the edit layout instead of
        // reopening it.
        if (this.adjustPanel3.isShown()) {
            this.animateEditLayout(false);
            return;
        }
        if (this.loadingBar != null && this.loadingBar.getVisibility() != 0) {
            this.loadingBar.setVisibility(View.VISIBLE);
        }

        // With a live thumbnail the GPU view opens at once. Otherwise the image is loaded first
        // and the layout animates only on success.
        boolean alreadyReady = C.lastThumbnail != null && !C.lastThumbnail.isRecycled();
        if (alreadyReady) {
            this.showGpuView();
            animateEditLayout(true);
            if (this.loadingBar != null && this.loadingBar.getVisibility() == View.VISIBLE) {
                this.loadingBar.setVisibility(View.GONE);
            }
            return;
        }
        // A notice is shown when unsaved changes exist before a fresh load.
        if (this.saveState == EditFragment.SaveState.NEED_SAVE) {
            this.showToast(true, this.getString(2131820769));
        }
        this.loadImage(new LoadCallback() {
            @Override
            public void onLoaded() {
                FragmentEditImage.this.animateEditLayout(true);
                if (FragmentEditImage.this.loadingBar != null && FragmentEditImage.this.loadingBar.getVisibility() == View.VISIBLE) {
                    FragmentEditImage.this.loadingBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed() {
                if (FragmentEditImage.this.loadingBar != null && FragmentEditImage.this.loadingBar.getVisibility() == View.VISIBLE) {
                    FragmentEditImage.this.loadingBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void sendBackEvent(String label) {
        try {
            // Album mode is sent as "2"; every other mode is sent as "Unknown".
            EventTracker.getInstance(this.getActivity()).trackDetail("Edit_Back", "Edit", "Back", label, "Value1", this.fromAlbum ? "2" : "Unknown");
        } catch (Exception e) {
            AppLog.Logger.log("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    private void showFemaleAbsGuide() {
        try {
            EventTracker.getInstance(getContext()).trackEvent("body_start", EventTracker.EventType.ACTION, "sub_category", "fabs");
        } catch (Exception _ex) {}
        if (this.hintLayout != null) {
            this.hintText.setText(2131820748);
            boolean guideOn = this.getPref().getBoolean("is_enable_abs_guide", true);
            this.arrowIcon.setVisibility(guideOn ? View.VISIBLE : View.GONE);  // 기본값 true이므로 처음 방문시 가이드 표시됨
            this.hintLayout.setVisibility(View.VISIBLE);
        }
        this.showFragment("frag_female_abs", false);
    }

    private void sendSaveEvent(String label) {
        try {
            EventTracker.getInstance(this.getActivity()).trackDetail("Edit_Save", "Edit", "Save", label);
        } catch (Exception e) {
            AppLog.Logger.log("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    /**
     * This reports the animating flag.
     */
    public boolean isSetupDone() {
        return this.animating;
    }

    protected boolean isLogoFragmentActive() {
        if (!this.isFragmentReady()) {
            return false;
        }
        // isFlagged keeps the logo tool counted as active even while its fragment is hidden.
        return this.logoFragment != null && (this.logoFragment.isVisible() || this.isFlagged);
    }

    /**
     * This reports hasPendingSave.
     */
    public boolean isFromCameraMode() {
        return this.hasPendingSave;
    }

    protected boolean isMenuVisible() {
        return this.menuContainer != null && this.menuContainer.getVisibility() == View.VISIBLE;
    }

    public void setEditListener(UriResultListener callback) {
        this.callback = callback;
    }

    protected boolean isStickerFragmentActive() {
        if (!this.isFragmentReady()) {
            return false;
        }
        // isDirty keeps the sticker tool counted as active even while its fragment is hidden.
        return this.stickerFragment != null && (this.stickerFragment.isVisible() || this.isDirty);
    }

    public void refreshPreview() {
        // Without a cached point nothing changes. Preview mode is touched only in album mode or
        // without applyOnSave.
        if (HtmlHelper.cachedPoint == null) {
            return;
        }

        if (this.fromAlbum || !this.applyOnSave) {
            this.hasChanges2 = false;
            if (this.logoManager != null) {
                if (this.logoManager.isTagged()) {
                    this.setPreviewMode(true);
                    if (this.hintIcon != null) {
                        this.hintIcon.setVisibility(View.GONE);
                    }
                } else {
                    this.setPreviewMode(false);
                    // The hint icon appears only while "isFirstLogo" is unset or true and the logo
                    // is not yet tagged.
                    if (this.prefs != null && this.prefs.getBoolean("isFirstLogo", true) && this.hintIcon != null) {
                        this.hintIcon.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
    }

    protected void onPositionChanged(String type, int x, int y) {
        // The position is stored even when no video plays, so later code can use the last
        // coordinates.
        this.guideX = x;
        this.pendingIndex = y;
        SharedPreferences prefs = getPref();
        // The key is built per type, so each guide video plays once per type. The flag is cleared
        // only after playback starts.
        String videoKey = "isGuide" + type;
        boolean needShowVideo = prefs.getBoolean(videoKey, true);
        if (needShowVideo) {
            playVideoResource(x, y);
            getPref().edit().putBoolean(videoKey, false).apply();
        }
    }

    // ===== 이미지 로딩 API =====
    public boolean setImage(Uri uri) {
        if (uri == null) {
            detachFragment();
            return false;
        }

        // Before layout completes the uri is only stored and true is returned. Loading is deferred
        // until views have sizes.
        if (!this.mIsLayoutComplete) {
            this.pendingUri = uri;
            return true;
        }

        // Images rejected by isSize512Image detach the fragment, as a null uri does.
        if (this.isSize512Image(uri.getPath())) {
            this.detachFragment();
            return false;
        }

        this.imageLoaded = false;
        // The premium path loads synchronously through loadImageFromUri and bypasses the
        // cancellable async pipeline.
        boolean needUpload = C.isPremium;

        if (needUpload) {
            AppLog.Logger.log("from collage");
            this.loadImageFromUri(uri);
        } else {
            // 아직 진행 중인 이전 로딩은 취소한다
            if (this.disposables != null && !this.disposables.c()) {
                AppLog.Logger.log("setImage cancel try : ");
                this.disposables.a();
            }
            // Each call replaces the observer. The previous one is disposed first, so only the
            // newest uri can reach onNext.
            this.disposables = new f.a.w.a<Boolean>() {
                @Override
                public void onNext(Boolean success) {
                    AppLog.Logger.log("jdoe setImage onNext " + success + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + c());

                    // The result can arrive after the fragment is detached; touching views or
                    // getString then would fail, so the result is dropped.
                    if (FragmentEditImage.this.isDetached()) {
                        return;
                    }
                    if (success) {
                        AppLog.Logger.log("");
                        FragmentEditImage.this.updateSmallImageFlag();
                        // Outside album mode the load result goes straight to onImageLoaded with
                        // C.outputUri, and the GL view is not filled here.
                        if (!FragmentEditImage.this.fromAlbum) {
                            FragmentEditImage.this.onImageLoaded(C.outputUri);
                            return;
                        }

                        // The thumbnail is pushed to the GL view only when a bitmap is pending and
                        // none has been applied yet. In selection mode gpuHandler is passed so the
                        // view can report back; otherwise no handler is given.
                        if (FragmentEditImage.this.hasPendingBitmap && !FragmentEditImage.this.bitmapApplied) {
                            if (C.isSelectionMode) {
                                glView.setImageWithParams(C.lastThumbnail, gpuHandler, new Shader(new BaseFilter()), Rotation.NORMAL, false, false);
                            } else {
                                glView.setImageWithParams(C.lastThumbnail, null, new Shader(new BaseFilter()), Rotation.NORMAL, false, false);
                            }
                        }
                        // The size is captured only once, from the first live thumbnail. A
                        // recycled or null thumbnail leaves imageSize null for a later attempt.
                        if (FragmentEditImage.this.imageSize == null &&
                            C.lastThumbnail != null && !C.lastThumbnail.isRecycled()) {
                            FragmentEditImage.this.imageSize = new int[2];
                            FragmentEditImage.this.imageSize[0] = C.lastThumbnail.getWidth();
                            FragmentEditImage.this.imageSize[1] = C.lastThumbnail.getHeight();
                        }

                        // gpuLoaded must be true before applyPendingNavigation, which is expected
                        // to act on the loaded image.
                        FragmentEditImage.this.gpuLoaded = true;
                        FragmentEditImage.this.applyPendingNavigation();
                        return;
                    }

                    // On failure the overlay is hidden and the loading bar becomes INVISIBLE, not
                    // GONE, so the layout space is kept.
                    FragmentEditImage.this.hideOverlay();
                    if (FragmentEditImage.this.getActivity() != null) {
                        FragmentEditImage.this.showToast(true, FragmentEditImage.this.getString(2131820806));
                    }

                    if (FragmentEditImage.this.loadingBar != null) {
                        FragmentEditImage.this.loadingBar.setVisibility(View.INVISIBLE);
                    }

                }

                @Override
                public void onComplete() {
                    AppLog.Logger.log("jdoe setImage onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + c());
                }

                @Override
                public void onError(Throwable e) { }
            };
            // The source runs verifyImage on a background scheduler and delivers results on the
            // main thread. It re-reads the field and emits nothing once the observer is disposed,
            // so a superseded load produces no callbacks.
            f.a.h_2.g(emitter -> {
                f.a.w.a current = FragmentEditImage.this.disposables;
                if (current != null) {
                    if (current.c()) return;
                    emitter.onNext(FragmentEditImage.this.verifyImage(FragmentEditImage.this.disposables));
                    emitter.onComplete();
                }
            }).E(f.a.y.a.b()).w(f.a.s.b.a.a()).a(this.disposables);
        }

        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            this.detachFragment();
            return;
        }
        Uri outputUri = C.outputUri;
        if (outputUri == null) {
            this.detachFragment();
            return;
        }

        if (this.isSize512Image(outputUri.getPath())) {
            this.detachFragment();
            return;
        }

        // The bitmap size is recorded before rotateAllViews, which runs only after layout;
        // otherwise rotation is applied later.
        this.bitmapSize = new int[2];
        this.bitmapSize[0] = bitmap.getWidth();
        this.bitmapSize[1] = bitmap.getHeight();
        this.imageLoaded = true;
        if (this.mIsLayoutComplete) {
            this.rotateAllViews((int)this.currentProgress, false);
        }
        this.bitmapFlag = false;
        // Navigation is dispatched while C.lastThumbnail still exists. It is recycled only
        // afterwards.
        this.dispatchNavigationCode(this.selectedIndex);
        // 공유 중인 lastThumbnail 비트맵을 해제한다
        if (C.lastThumbnail != null) {
            if (!C.lastThumbnail.isRecycled()) {
                C.lastThumbnail.recycle();
            }
            C.lastThumbnail = null;
        }
    }

    public FragmentAutoBeauty findAutoBeautyFragment() {
        if (!this.isFragmentReady()) {
            return null;
        }
        return (FragmentAutoBeauty)this.getChildFragmentManager().findFragmentByTag("frag_autobeauty");
    }

    public void initBeautyMenus() {
        if (this.getContext() == null) {
            return;
        }
        try {
            // The menus come from fixed JSON. A parse failure is only printed, so menus can stay
            // empty without any error reaching the caller.
            this.parseBeautyMenu(new JSONObject("{\n\t\"version\": 1,\n\t\"beautyMenuMap\": [{\n\t\t\"name\": \"auto_beauty\"\n\t}, {\n\t\t\"name\": \"liquify\"\n\t}, {\n\t\t\"name\": \"remove_mean\"\n\t}, {\n\t\t\"name\": \"facelift\"\n\t}, {\n\t\t\"name\": \"bulge_eye\"\n\t}, {\n\t\t\"name\": \"darkcircle\"\n\t}, {\n\t\t\"name\": \"smile\"\n\t}, {\n\t\t\"name\": \"noselift\"\n\t}, {\n\t\t\"name\": \"smoothskin\"\n\t}, {\n\t\t\"name\": \"whitenning\"\n\t}]\n}"));
            this.parseBodyMenu(new JSONObject("{\n\t\"version\": 1,\n\t\"bodyMenuMap\": [{\n\t\t\"name\": \"sexy\"\n\t}, {\n\t\t\"name\": \"waist\"\n\t}, {\n\t\t\"name\": \"pelvis\"\n\t}, {\n\t\t\"name\": \"spring\"\n\t}, {\n\t\t\"name\": \"female_abs\"\n\t}, {\n\t\t\"name\": \"male_abs\"\n\t}, {\n\t\t\"name\": \"pecs\"\n\t}]\n}"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setGuideVisibility(int visibility) {
        if (this.logoView != null) {
            this.logoView.setVisibility(visibility);
        }
    }

    // ===== 게터 =====
    public FragmentBlur findBlurFragment() {
        if (!this.isFragmentReady()) {
            return null;
        }
        return (FragmentBlur)this.getChildFragmentManager().findFragmentByTag("frag_blur");
    }

    public FragmentBreast findBreastFragment() {
        if (!this.isFragmentReady()) {
            return null;
        }
        return (FragmentBreast)this.getChildFragmentManager().findFragmentByTag("frag_breast");
    }

    public void animateGuideText(boolean visible) {
        if (visible) {
            if (this.statusText != null) {
                this.statusText.setVisibility(View.VISIBLE);
                this.statusText.bringToFront();
                // The status text is brought to the front so the fade-in is not covered by sibling
                // views.
                Animation fadeIn = AnimationUtils.loadAnimation(this.getContext(), 2130772034);
                this.statusText.startAnimation(fadeIn);
            }

        } else if (this.statusText != null) {
            // It is set INVISIBLE, not GONE, so surrounding layout does not shift during the
            // fade-out.
            this.statusText.setVisibility(View.INVISIBLE);
            Animation fadeOut = AnimationUtils.loadAnimation(this.getContext(), 2130772029);
            this.statusText.startAnimation(fadeOut);

        }
    }

    public FragmentAbs findAbsFragment() {
        if (!this.isFragmentReady()) return null;
        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_chest");
    }

    public void zoomImage(float progress) {
        // Zooming reuses the rotation routine with its second flag set to true. setBitmap passes
        // false.
        this.rotateAllViews(progress, true);
    }

    public FragmentCrop findCropFragment() {
        if (!this.isFragmentReady()) return null;
        return (FragmentCrop) getChildFragmentManager().findFragmentByTag("frag_crop");
    }

}
