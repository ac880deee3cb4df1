package com.zenvilin.album.camera.edit;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.ConfigStore;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.filter.FilterController;
import com.zenvilin.album.camera.filter.FilterItem;
import com.zenvilin.album.camera.filter.FilterSetLoader;
import com.zenvilin.album.camera.filter.FilterViewModel;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.gallery.FragmentAlbumDetail;
import com.zenvilin.album.camera.gallery.FragmentGridAlbum;
import com.zenvilin.album.camera.gallery.GalleryItem;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.util.MoveGestureDetector;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.android.filter.pack.PackRegistry;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.ui.ThumbnailOption;
import com.zenvilin.base.ui.list.items.ListItem;
import com.zenvilin.base.util.DeviceUtils;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.WeakHandler;
import com.zenvilin.base.util.AppLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Edit screen for a single picture. It applies filters and a logo to the shared
 * CameraConfig.imgBitmap, saves the result through ImageSaver, and when opened from the album it
 * refreshes the album views afterwards.
 */
public class FragmentEditImage extends EditFragment implements
		ImageSaver.SaveCallback,
        StartPointSeekBar.OnSeekBarChangeListener {

	private ConfigStore configStore;
	private FilterViewModel filterViewModel;
	private ScaleTextView menuLabel;
	private ScaleTextView captionLabel;
	private ScaleTextView collapsibleLabel;
	private Uri currentUri;
	private ScaleTextView centerLabel;
	private boolean shareRequested;
	private boolean fromGallery;
	private ScaleTextView secondCollapsibleLabel;
	private ScaleTextView effectLabel;
	private ScaleTextView bulgeEyeTab;
	private ScaleTextView infoLabel;
	private ScaleTextView detailLabel;
	private boolean isSaved;
	private int thumbDrawableRes;
	private boolean pendingSaveFlag;
	private ScaleTextView bottomLabel;
	private ProgressBar loadingBar;
	private int[] viewSize;
	private ImageSaver imageSaver;
	private UriResultListener callback;
	private ImageView logoView;
	private boolean isGlWork;
	private View contentView;
	private boolean bottomControlVisible;
	private JPBeautyFragment beautyFragment;
	private PreviewView glView;
	private ConstraintLayout toolbarLayout;
	private EditStateListener listener;
	private ScaleImageView cancelButton;
	private ConstraintLayout menuContainer;
	private ScaleImageView confirmButton;
	private GestureDetector detector;
	private ScaleGestureDetector scaleDetector;
	private TextView statusText;
	private MoveGestureDetector moveDetector;
	private ScaleTextView toolLabel;
	private ConstraintLayout hintLayout;
	private ObjectAnimator showAnimator;
	private ImageView arrowIcon;
	private ConstraintLayout bottomLayout;
	private ObjectAnimator hideAnimator;
	private View safeAreaView;
	private LogoManager logoManager;
	private ConstraintLayout bottomContainer;
	private VideoView videoView;
	private TextView hintText;
	private ConstraintLayout topLayout;
	private boolean needShareIn;
	private FilterController filterController;
	private float defaultScale = 1f;
	private boolean reviewingPicture = false;
	private boolean filterActivated = false;
	private float baseValue = 0f;
	private boolean isDetached = false;
	private boolean reloadAlbumAfterSave = false;
	private int selectedIndex = -1;
	private boolean layoutReady = false;

    /**
     * Plain width/height holder. The constructor takes width first, then height.
     */
    public static class IntPair {
        private int w;
        private int h;

        public IntPair(int w, int h) {
            this.w = w;
            this.h = h;
        }

        public int getHeight() {
            return h;
        }

        public int getWidth() {
            return w;
        }
    }

    public interface EditStateListener {
        void onCompleted();

        void onStarted();
    }

    public interface ReadyCallback {
        public void onReady();
    }

	/**
	 * Called once a save has finished. The listener's onCompleted runs first, on both success and
	 * failure, so a caller waiting on onStarted is always released.
	 */
	private void onEditResult(android.net.Uri uri, boolean b) {
		AppLog.log("result bitmap : " + b);
        if(listener != null){
            listener.onCompleted();
        }
		if (!b) {
			// The failure toast is skipped when the fragment is no longer attached to an activity,
			// because getString and the toast need one.
			if (getActivity() != null) {
                showToast(true, getString(2131821223));
            }
            if(loadingBar != null){
                loadingBar.setVisibility(View.GONE);
            }
		} else {
            showToast(getString(2131821284));
            CameraConfig.gridEnabled = true;

            // A null uri keeps the previous currentUri. The gallery callback still receives the
            // null as given.
            if(uri != null){
                currentUri = uri;
            }

			if(loadingBar != null){
				loadingBar.setVisibility(View.GONE);
			}

			if (fromGallery) {
                if (callback != null) {
                    callback.onSaved(uri);
                }

                // This is set only by requestSave, so the album is reloaded only for saves started
                // that way.
                if(reloadAlbumAfterSave){
                    ((ActivityAlbum) getActivity()).reloadThen(new ActivityAlbum.FinishedCallback(){
                        @Override
                        public void onFinished() {
                            // The reload finishes later, so the activity and fragment manager are
                            // checked again before they are used.
                            if (getActivity() == null || getActivity().getSupportFragmentManager() == null) {
                                return;
                            }

                            FragmentGridAlbum frag = (FragmentGridAlbum) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                            if (frag == null) {
                                return;
                            }

                            frag.notifyAllChanged();

                            List<ListItem> i = frag.getItems();
                            // Works on a copy so the grid fragment's own item list is left
                            // unchanged.
                            List<ListItem> oList = new ArrayList(i);
                            // Walks backwards so that removing an entry does not shift the indices
                            // still to be visited. Invalid items and selectable gallery items are
                            // dropped. What remains goes to the detail pager, which is reset to
                            // its first page.
                            for(int idx= oList.size() -1 ; idx >= 0 ; idx--) {
                                if (!oList.get(idx).isEnabled() ) {
                                    oList.remove(idx);
                                    continue;
                                }

                                ListItem item = oList.get(idx);

                                if (item instanceof GalleryItem) {
                                    boolean selectable = ((GalleryItem) item).isSelectable();
                                    if (selectable == true) {
                                        oList.remove(idx);
                                        continue;
                                    }
                                }
                            }

                            FragmentAlbumDetail detailFrag = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                            if (detailFrag != null) {
                                detailFrag.replaceData(oList);
                                detailFrag.refreshPages();
                                detailFrag.selectPage(0);
                            }
                        }
                    });
                }

                // From here on, a gallery save releases the shared bitmap and sets it to null. Any
                // later edit or save must first obtain a new bitmap.
                pendingSaveFlag = false;
                if (CameraConfig.imgBitmap != null) {
                    if (!CameraConfig.imgBitmap.isRecycled()) {
                        CameraConfig.imgBitmap.recycle();
                    }
                    CameraConfig.imgBitmap = null;
                }
                fadeOutLogo();
			}

            // The share request is cleared only after shareImage has been called, so a request is
            // acted on at most once per successful save.
            if(needShareIn) {
                shareImage();
                needShareIn = false;
            }
		}
	}

    @TargetApi(24)
    private boolean copySharedPicture(Context context, @NonNull Uri src, @NonNull String fileName) {
        String source = src.getPath();
        // target and f name the same cache file, "sharedPicture" followed by fileName. Any
        // previous copy is deleted first.
        String target = context.getCacheDir() + "/sharedPicture" + fileName;

        File f = new File(context.getCacheDir(), "sharedPicture" + fileName);
        if (f.exists()) {
            AppLog.log("sam delete old shared file");
            f.delete();
        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream((new java.io.FileInputStream(source)));
            bos = new BufferedOutputStream(new java.io.FileOutputStream(target, false));
            // Copies in 1 KB chunks until read returns -1 at end of file.
            byte[] buf = new byte[1024];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only a failure while closing the streams is reported as false.
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Returns the seek bar with its thumb and start value set. Its container is left INVISIBLE, so
     * the caller has to show it. In compact layout, the container loses its top and bottom
     * padding, the bar gets the given side margins, and the bar gets the given horizontal padding.
     */
    private StartPointSeekBar setupSeekBar (ViewGroup container, @IdRes int seekbarViewId, int margin, int seekbarTranslate, int defaultvalue ){
        container.setVisibility(View.INVISIBLE);

        StartPointSeekBar adjSeekBar = (StartPointSeekBar) container.findViewById(seekbarViewId);
        adjSeekBar.setThumb(ResourcesCompat.getDrawable(getResources(), thumbDrawableRes, null));

        adjSeekBar.setValue(defaultvalue);
        if(configStore.isCompactLayout()){
            container.setPadding( container.getPaddingLeft() , 0,  container.getPaddingRight(), 0);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) adjSeekBar.getLayoutParams();
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            adjSeekBar.setLayoutParams(lp);

            adjSeekBar.setPadding(seekbarTranslate,0,seekbarTranslate,0);
        }

        return adjSeekBar;
    }

    private void applyDefaultShader() {
        if (glView != null) {
            BaseFilter filter = new BaseFilter();
            glView.setShader(new Shader(filter));

        }
    }

    /**
     * easeIn collapses the two optional labels and widens the five tabs. It does nothing while the
     * bottom controls are hidden. With a cached screen width of 1080, the width is spToPx(1080 /
     * 4.25 ≈ 254) when collapsing, and spToPx(1080 / 5.75 ≈ 187) when expanding.
     */
    private void toggleControls(boolean easeIn) {
        if(easeIn) {
            if(!bottomControlVisible){
                return;
            }

            if(collapsibleLabel != null) collapsibleLabel.setVisibility(View.GONE);
            if(secondCollapsibleLabel != null) secondCollapsibleLabel.setVisibility(View.GONE);

            if(configStore != null) DisplayHelper.setViewWidthAll((int)configStore.spToPx(HtmlHelper.cachedPoint.x / 4.25f), menuLabel, centerLabel, toolLabel, effectLabel, bulgeEyeTab);

        }
        else{
            if(collapsibleLabel != null) collapsibleLabel.setVisibility(View.VISIBLE);
            if(secondCollapsibleLabel != null) secondCollapsibleLabel.setVisibility(View.VISIBLE);
            if(configStore != null) DisplayHelper.setViewWidthAll( (int)configStore.spToPx( (HtmlHelper.cachedPoint.x / 5.75f)), menuLabel, centerLabel, toolLabel, effectLabel, bulgeEyeTab);

        }

        // Preview mode stays on while any one of a filter, the collapsed state or a picture review
        // is active.
        setPreviewMode(filterActivated || easeIn || reviewingPicture);

    }

    /**
     * Clears all pending share and save state before refreshing the bottom controls.
     */
    private void resetEditState() {
        needShareIn = false;
        isSaved = false;
        shareRequested = false;
        updateBottomControlUI();

    }

    /**
     * Ignored while the beauty fragment is locked or GL work is running, so no save starts against
     * a frame that is still being rendered.
     */
    private void requestSave() {
        if (beautyFragment != null && beautyFragment.isLocked()) {
            return;
        }

        if (isGlWork) {
            return;
        }

        // Set before reloadEditor so that the later onEditResult knows to reload the album.
        reloadAlbumAfterSave = true;

        reloadEditor();
        pendingSaveFlag = false;
        CameraConfig.gridEnabled = true;
    }


    /**
     * Always clears and hides the logo image. Only entering review marks the save info as tagged;
     * leaving review does not untag it.
     */
    private void setPreviewMode(boolean isReviewingPicture) {

        if (logoView != null) {
            logoView.setImageBitmap(null);
            logoView.setVisibility(View.INVISIBLE);
        }

        if (bulgeEyeTab != null) {
            bulgeEyeTab.setAlpha(isReviewingPicture ? 0.3f : 1f);
        }

        // The guide is hidden while reviewing and shown otherwise.
        setGuideVisibility(isReviewingPicture ? View.INVISIBLE : View.VISIBLE);

        if (logoManager != null && isReviewingPicture) {
            logoManager.getSaveInfo().setTagged(true);
        }
        reviewingPicture = isReviewingPicture;

    }

    private void initFilters(int lastFilterId) {
        // The filter packs are registered process-wide, only once, and only when a context is
        // available.
        if( PackRegistry.isLoaded() == false && getContext() != null) {
            PackRegistry.load(getContext(),
                    DeviceUtils.readAssetText(getContext(), "filter_pack_premium.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_selfie.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_basic.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_yummy.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_bluehawaii.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_limitededition.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_newyork.json"),
                    DeviceUtils.readAssetText(getContext(),"filter_pack_trend.json"));
        }

        filterViewModel = FilterSetLoader.INSTANCE.createFilterManager(getContext(), new FilterViewModel.FilterListener() {

            @Override
            public void onFilterSelected(FilterItem item, int newPos) {
                // The last argument distinguishes a user selection (true) from an automatic one
                // (false).
                applyFilterItem(item, newPos, true);
            }

            @Override
            public void onFilterAutoSelected(FilterItem item, int newPos) {
                applyFilterItem(item, newPos, false);
            }

            @Override
            public void onFavorChanged(int newPos, boolean isAdd) {
                playGreetingAnimation(isAdd);
            }
        },  lastFilterId);

        if (filterViewModel != null) {
            filterViewModel.notifySelected();
        }
    }

    /**
     * Both early exits report the outcome through onUriSaved on gpuHandler, so the result always
     * arrives asynchronously, in the same way as a real save. The bitmap passed there may be null
     * or recycled.
     */
    private void saveImage2() {
        AppLog.log("saveImage start " + (CameraConfig.imgBitmap != null && CameraConfig.imgBitmap.isRecycled()));
        if (glView == null) {
            AppLog.logTagged("TAG", "!#!# saveImage() mGPUImageView is null");

            gpuHandler.post(new Runnable() {
                @Override
                public void run() {
                    onUriSaved(null, CameraConfig.imgBitmap);
                }
            });
            return;
        }
        if (CameraConfig.imgBitmap == null || (CameraConfig.imgBitmap != null && CameraConfig.imgBitmap.isRecycled())) {
            AppLog.logTagged("TAG", "!#!# saveImage() C.imgBitmap is null");

            gpuHandler.post(new Runnable() {
                @Override
                public void run() {
                    onUriSaved(null, CameraConfig.imgBitmap);
                }
            });
            return;
        }

        if(loadingBar != null){
            loadingBar.setVisibility(View.VISIBLE);
        }

        long dateTaken = System.currentTimeMillis();

        String title = ImageSaver.buildImageName(dateTaken);
        AppLog.log("datataken : " + dateTaken);

        // Adds ".jpg" only to a non-empty name that does not already end in .png or .jpg. For
        // example, a name "IMG_1" becomes "IMG_1.jpg".
        if(title != null && !title.isEmpty()) {

            boolean extFormatExist = (title.endsWith(".png")) || (title.endsWith(".jpg"));

            if (extFormatExist == false) {
                title = title + ".jpg";
            }
        }

        // A location is attached only when location recording is on. Otherwise null is passed. The
        // same title is used for both name arguments.
        if (CameraConfig.locationEnabled) {

             imageSaver.startPictureSave(CameraConfig.imgBitmap,
                        getActivity().getContentResolver(), title, dateTaken,
                        CameraConfig.lastLocation, CameraConfig.photoDirRoot, title,

                        FragmentEditImage.this, logoManager != null ? logoManager.getSaveInfo() : null, defaultScale,
                        logoView != null && logoView.getVisibility() == View.VISIBLE);

        } else {

                imageSaver.startPictureSave(CameraConfig.imgBitmap,
                        getActivity().getContentResolver(), title, dateTaken,
                        null, CameraConfig.photoDirRoot, title,
                        this, logoManager != null ? logoManager.getSaveInfo() : null, defaultScale,
                        logoView != null && logoView.getVisibility() == View.VISIBLE);

        }

        MemoryLogger.logMemory();
    }

    private void startBlemish() {

        // Skipped when there is no usable bitmap or when the blur fragment is already present, so
        // only one can be open at a time.
        if (CameraConfig.imgBitmap == null || CameraConfig.imgBitmap.isRecycled() == true || findBlurFragment() != null) {
            return;
        }
        if (hintLayout != null) {
            statusText.setText(2131820659);
            arrowIcon.setVisibility(View.VISIBLE);
            hintLayout.setVisibility(View.VISIBLE);
        }
        showFragment("frag_blur", false);

        try{
            // A tracking failure is ignored so that it cannot stop the blemish tool from opening.
            EventTracker.getInstance(getContext()).trackEvent( "beauty_start", EventTracker.EventType.ACTION, "sub_category", "blemish");
        }catch (Exception e){

        }
    }

    private void applyLogoWatermark(){
        if(getContext() == null  || isDetached){
            return;
        }


        LogoManager manager = LogoManager.getInstance(getContext());
        LogoManager.SaveInfo saveInfo = manager.getSaveInfo();

        ThumbnailOption.LogoRenderer item = null;


        // lastFilterId is used here as an index into the logo's date items. The size check keeps
        // it in range.
        if(CameraConfig.lastFilterId > -1 && CameraConfig.smileShutter){
            if(manager != null && manager.getDateItems()!= null && manager.getDateItems().size() > CameraConfig.lastFilterId) {
                item = (ThumbnailOption.LogoRenderer) manager.getDateItems().get(CameraConfig.lastFilterId);
                if (item != null) {
                    saveInfo.setDate(item);
                }
            }

        }


        // The save info is tagged only when a date item was applied.
        if (item != null) {
            saveInfo.setTagged(true);
        }

        if(CameraConfig.imgBitmap != null && !CameraConfig.imgBitmap.isRecycled()) {
            // baseValue is updated only when the bitmap is taller than the screen height minus the
            // toolbar; otherwise it keeps its old value. It is then negative: with a screen height
            // of 2000, a toolbar of 200 and a bitmap 2400 high, it is (1800 − 2400) / 2400 =
            // −0.25.
            if(HtmlHelper.cachedPoint.y - CameraConfig.toolbarHeight < CameraConfig.imgBitmap.getHeight()){
                baseValue = (float)(HtmlHelper.cachedPoint.y - CameraConfig.toolbarHeight - CameraConfig.imgBitmap.getHeight()) / CameraConfig.imgBitmap.getHeight();
            }

            layoutLogoIfAttached(CameraConfig.imgBitmap.getWidth(),CameraConfig.imgBitmap.getHeight(), true, true);
        }

    }

}
