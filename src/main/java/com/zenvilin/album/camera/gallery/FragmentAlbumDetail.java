/*
 * Shows a list of gallery items as full-screen pages that the user swipes through, one photo or
 * looping video per page. It reports page changes, loaded photo bitmaps and taps to listeners set
 * by its host. The host hands over the list and start index with setData before the view is built;
 * setupViewPager then creates the inner MediaPagerAdapter, which inflates either a zoomable image
 * page or a TextureView video page for each position. Video uses one shared MediaPlayer, started
 * only once the page's surface exists, the player is prepared and a nonzero video size is known;
 * VideoState tracks these per position. Fragment lifecycle calls pause, stop, resume and release
 * that player, and layout changes from the activity-scoped camera UI view model make the adapter
 * drop and rebuild all pages.
 */
package com.zenvilin.album.camera.gallery;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.camera.state.CameraUiStateViewModel;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.FragmentEditImage;
import com.zenvilin.album.camera.ui.CustomInfoDialog;
import com.zenvilin.album.camera.ui.ViewPagerWithLock;
import com.zenvilin.base.JPApplication;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.list.items.ListItem;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.WeakHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragmentAlbumDetail extends NaturalFragment {

    private View rootView;
    private ViewPagerWithLock viewPager;
    private MediaPagerAdapter pagerAdapter;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * The list passed to setData, kept by reference and not copied; removeItem, replaceData and
     * onDestroy change or empty that same list object.
     */
    private ArrayList<ListItem> dataList;
    /**
     * Index of the page treated as current: set by setData and selectPage, updated by the
     * adapter's setPrimaryItem as pages are shown, and read by removeCurrent, peekCurrent,
     * deleteCurrent and showInfoDialog.
     */
    private int currentIndex;

    private CustomInfoDialog infoDialog;

    /**
     * Removes the item at currentIndex from the list and rebuilds the pages; does nothing when
     * that index is out of range.
     */
    public void deleteCurrent() {
        removeItem(currentIndex);
    }

    /**
     * Host callbacks: onPhotoLoaded fires after a photo page's bitmap has finished loading,
     * onPageChanged whenever the fragment picks or reports a page; the callers in this class pass
     * the item's path as the fourth argument.
     */
    public interface PhotoListener {
        void onPhotoLoaded(int position, Bitmap bitmap, GalleryItem2 item);
        void onPageChanged(boolean isPhoto, int type, String subject, String caption, String filename, int position);
    }

    private ScaleImageView infoButton;

    /**
     * Holds the last volume given to setVideoVolume, not an angle; prepareVideo applies it to each
     * new player, and onHiddenChanged resets it to 0 when the fragment is shown again, so players
     * created afterwards start muted until the volume is set again.
     */
    private float rotation = 0.0f;

    public interface TapListener {
        void onTap(boolean show);
    }

    private PhotoListener photoListener = null;

    /**
     * Posts hideRunnable; onDestroy sets it to null, after which scheduleAutoHide does nothing.
     */
    private WeakHandler handler = new WeakHandler();
    private TapListener tapListener = null;
    /**
     * Holds the view model subscriptions made in subscribeData; cleared in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Obtained in onAttach from the activity, so it must exist before init subscribes and before
     * the adapter builds any page, since instantiateItem reads isCompact.
     */
    private CameraUiStateViewModel viewModel;

    private Animation fadeOutAnimation;
    private AnimationListener fadeOutListener;

    /**
     * Fades the root view out: it makes the root visible, plays anim_out and, once that ends,
     * leaves the root invisible. The animation and its listener are built on first use and reused
     * after that.
     */
    private void showControls() {
        if (fadeOutAnimation == null) {
            fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_out);
        }

        if (fadeOutListener == null) {
            fadeOutListener = new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rootView.clearAnimation();
                    rootView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };

            fadeOutAnimation.setAnimationListener(fadeOutListener);
        }

        // Made visible first so the fade is drawn even if the root was hidden before.
        rootView.setVisibility(View.VISIBLE);
        rootView.startAnimation(fadeOutAnimation);
    }

    /**
     * Becomes true once hideRunnable has run.
     */
    private boolean autoHidden;

    /**
     * Runs after the 4 s delay set by scheduleAutoHide(true); it cancels any other pending post of
     * itself and marks autoHidden.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleAutoHide(false);
            autoHidden = true;
        }
    };

    /**
     * true posts hideRunnable to run in 4000 ms; false cancels a pending post. Both do nothing
     * once onDestroy has set the handler and runnable to null.
     */
    private void scheduleAutoHide(boolean sche) {
        if ((handler != null) && (hideRunnable != null)) {
            if (sche) {
                handler.postDelayed(hideRunnable, 4000);
            }
            else {
                handler.removeCallbacks(hideRunnable);
            }
        }
    }

    private void subscribeData() {
        // Both layout streams do the same thing: when the view model's layout is the one that
        // stream drives, all pages and the player are dropped and the pages are rebuilt with a
        // fresh pending surface.
        disposables.add(viewModel.flagStream().distinctUntilChanged().subscribe(cameraInfo -> {
            if (pagerAdapter != null) {
                if (viewModel.isLarge()) {
                    pagerAdapter.releaseAll();
                    pagerAdapter.resetSurface();
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }));

        disposables.add(viewModel.compactStream().distinctUntilChanged().subscribe(cameraInfo -> {
            if (pagerAdapter != null) {
                if (viewModel.isExpanded()) {
                    pagerAdapter.releaseAll();
                    pagerAdapter.resetSurface();
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }));
    }

    /**
     * Pads the info button equally on all sides by half the preview X offset minus half the icon
     * height. Example: previewOffsetX 200 and an icon 48 px high give off 100 and padding 100 - 24
     * = 76 px per side; integer halving means a 49 px icon also subtracts 24. Any exception, such
     * as a missing activity or button, is only logged.
     */
    private void applyButtonPadding() {
        try {
            float off = (CameraConfig.previewOffsetX) / 2f;
            Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_info_btn);

            int padding = (int)off - dr.getIntrinsicHeight() / 2;
            infoButton.setPadding(padding, padding, padding, padding);
        }
        catch(Exception e) {
            AppLog.Logger.debug("casey e : " + e.toString());
        }
    }

    /**
     * Returns the bitmap shown on the page at position, or null when the adapter, the page view or
     * a bitmap drawable is missing.
     */
    public Bitmap getBitmapAt(int position) {
        if (pagerAdapter != null) {
            return pagerAdapter.getBitmapAt(position);
        }
        else {
            return null;
        }
    }

    /**
     * Prefers the pager's own selection and falls back to currentIndex before the view exists.
     */
    public int getCurrentPosition() {
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        }
        else {
            return currentIndex;
        }
    }

    public void setPhotoListener(PhotoListener listener) {
        photoListener = listener;
    }

    public void setTapListener(TapListener listener) {
        tapListener = listener;
    }

    /**
     * Builds the pager from the root view. It must run after setData, since it reads dataList and
     * currentIndex, and it does nothing without an activity because the adapter takes its inflater
     * from it.
     */
    private void setupViewPager(final View v) {
        if (getActivity() == null) {
            AppLog.Logger.debug("start get acitivity is null");
            return;
        }
        AppLog.Logger.debug("start");
        rootView = v;
        viewPager = (ViewPagerWithLock) v.findViewById(R.id.alb_pager);
        pagerAdapter = new MediaPagerAdapter();
        // Marks the start page as the video to play, so when its TextureView surface becomes
        // available the adapter, with pendingSurface still true, prepares playback for it without
        // any page-change event.
        pagerAdapter.setCurrentVideo(currentIndex);
        // 10 px gap between neighbouring pages.
        viewPager.setPageMargin(10);
        viewPager.setSwipeUnLock();
        viewPager.setAdapter(pagerAdapter);
        // The start page is selected before the change listener is attached, so onPageSelected
        // does not fire for it; the block at the end reports it instead.
        viewPager.setCurrentItem(currentIndex);

        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                AppLog.Logger.debug(position + "");

                // These defaults describe a non-gallery item as a photo with no path.
                int type = -1;
                String subject = "";
                String path = null;
                String filename = "";
                boolean isPhoto = true;

                if (dataList != null && position < dataList.size()) {
                    ListItem item = dataList.get(position);

                    if (item instanceof GalleryItem2) {
                        GalleryItem2 gi = (GalleryItem2)item;
                        type = gi.viewType;
                        path = gi.path;
                        subject = gi.subject;
                        filename = gi.fileName;
                        // Here only a duration of exactly -1 counts as a photo.
                        isPhoto = gi.duration == -1;
                    }
                }

                // On a video page, playVideo tears down the old player and prepares a new one for
                // this page. On a photo page, the video is paused and currentVideo set to -1, so
                // later pause, resume and stop calls find no VideoState under that key and do
                // nothing.
                if (!isPhoto) {
                    if (pagerAdapter != null) {
                        pagerAdapter.playVideo(position);
                    }
                }
                else if (pagerAdapter != null) {
                    pagerAdapter.pauseVideo();
                    pagerAdapter.setCurrentVideo(-1);
                }

                if (photoListener != null) {
                    photoListener.onPageChanged(isPhoto, type, subject, path, filename, position);
                }

                // Analytics failures are swallowed so that a tracking error cannot break paging.
                try {
                    String paging = "" + position;
                    EventTracker.getInstance(getActivity()).trackDetail("Album_Detail_Swipe", "Swipe", paging, isPhoto ? "image" : "video");
                }
                catch(Exception e) {
                    AppLog.Logger.debug("sendFirebaseAnalytics error");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The fragment itself is the click listener; onClickView handles this button's id by
        // opening the info dialog.
        infoButton = (ScaleImageView) rootView.findViewById(R.id.btnInfo);
        infoButton.setOnClickListener(this);

        if (dataList != null) {
            boolean isPhoto;
            int type;
            String path;
            String subject;
            String filename;

            // A start index outside the list throws here, and setup then stops without notifying
            // the listener.
            try {
                ListItem item = dataList.get(currentIndex);

                if (item instanceof GalleryItem2) {
                    GalleryItem2 gi = (GalleryItem2)item;
                    long duration = gi.duration;
                    // Here a photo is duration <= -1.
                    isPhoto = duration <= -1;
                    type = gi.viewType;
                    path = gi.getPath();
                    subject = gi.subject;
                    filename = gi.fileName;
                }
                else {
                    isPhoto = true;
                    type = -1;
                    path = null;
                    subject = "";
                    filename = "";
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return;
            }

            // Reports the start page once, because onPageSelected is not called for it.
            if (photoListener != null) {
                photoListener.onPageChanged(isPhoto, type, subject, path, filename, currentIndex);
            }

            AppLog.Logger.debug("end");
        } else {
            AppLog.Logger.debug("Error : mDataList is null");
        }
    }

    /**
     * True only when the application is a JPApplication whose state is BACKGROUND; a missing
     * activity, application or state counts as foreground. The surface and player callbacks use it
     * to skip starting playback while backgrounded.
     */
    private boolean isInBackground() {
        if (getActivity() != null) {
            Application app = getActivity().getApplication();

            if (app != null) {
                if ((app instanceof JPApplication)) {
                    JPApplication.AppState state = ((JPApplication)app).getAppState();
                    if (state != null && state == JPApplication.AppState.BACKGROUND) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public FragmentEditImage.EditStateListener getSwipeListener() {
        return swipeListener;
    }

    public View getViewPager() {
        return viewPager;
    }

    /**
     * Pager adapter for the gallery items and owner of the single MediaPlayer; it is also the
     * SurfaceTextureListener of every video page. Page views are held weakly in itemViews and
     * playback readiness in itemStates, both keyed by adapter position.
     */
    private class MediaPagerAdapter extends PagerAdapter implements TextureView.SurfaceTextureListener {
        /**
         * When true, the next surface that becomes available for currentVideo prepares a new
         * player; starts true and is set again by resetSurface.
         */
        private boolean pendingSurface = true;
        /**
         * Position of the video page whose player is active, or -1 when a photo page is current.
         */
        private int currentVideo = -1;
        private MediaPlayer player;
        /**
         * paused and stopped record what pauseVideo and stopVideo did to the player, so
         * resumeVideo knows whether start alone is enough or prepare must run first.
         */
        private boolean paused = false;
        private boolean stopped = false;
        /**
         * Weak references, so a page the pager has dropped does not stay reachable through this
         * map.
         */
        private SparseArray<WeakReference<View>> itemViews = new SparseArray<WeakReference<View>>();
        private SparseArray<WeakReference<ImageView>> infoIcons = new SparseArray<WeakReference<ImageView>>();
        private LayoutInflater inflater;

        /**
         * Readiness per video position; an entry exists only after that page's surface has become
         * available.
         */
        private SparseArray<VideoState> itemStates = new SparseArray<VideoState>();

        /**
         * Needs an attached activity; setupViewPager checks for one before constructing this.
         */
        public MediaPagerAdapter() {
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            return dataList == null ? 0 : dataList.size();
        }

        /**
         * Sets the given drawable on the icon, shows it, fades it from full to zero opacity over
         * 300 ms, then hides it with GONE. A second call restarts the fade with the new drawable.
         */
        private void fadeIcon(int resId, final ImageView v) {
            Animation fadeAni = new AlphaAnimation(1.0f, 0.0f);
            fadeAni.setDuration(300);
            fadeAni.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            if (v != null) {
                v.setImageDrawable(getResources().getDrawable(resId));
                v.clearAnimation();
                v.startAnimation(fadeAni);
            }
        }

        /**
         * Looks up the page for videoIndex and wraps the SurfaceTexture of the first TextureView
         * among its direct children in a new Surface. Returns null if no page is stored for the
         * index, its view has been collected or it has no TextureView child.
         */
        private Surface findVideoSurface(int videoIndex) {
            if (itemViews != null) {
                for (int i = 0; i < itemViews.size(); i++) {
                    int position = itemViews.keyAt(i);

                    if (videoIndex == position) {
                        View itemView = itemViews.get(position).get();

                        if (itemView != null) {
                            ViewGroup layout = (ViewGroup) itemView;

                            for (int j = 0; j < layout.getChildCount(); j++) {
                                View v = layout.getChildAt(j);

                                if ((v != null) && (v instanceof TextureView)) {
                                    AppLog.Logger.debug("" + position);
                                    Surface surface = new Surface(((TextureView) v).getSurfaceTexture());
                                    return surface;
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Creates a new player for the item at position and prepares it synchronously on the
         * calling thread; playback then starts from whichever of the prepared or size callbacks
         * completes the pair of flags. Throws IOException if the source cannot be set or prepared,
         * which both callers swallow. A non-gallery item yields an empty path.
         */
        private void prepareVideo(final Surface surface, final int position) throws IOException {
            ListItem item = dataList.get(position);
            String path = "";

            if (item instanceof GalleryItem2) {
                GalleryItem2 gi = (GalleryItem2)item;
                path = gi.path;
            }

            // A new player starts neither paused nor stopped.
            paused = false;
            stopped = false;
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setSurface(surface);
            player.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Ignored unless this page's surface has already registered a VideoState.
                    if (itemStates != null && itemStates.indexOfKey(position) > -1) {
                        if (isInBackground()) {
                            return;
                        }

                        VideoState vs = itemStates.get(position);
                        // Example: if the size event came first, sizeKnown is already true, so
                        // setting prepared completes the pair and playback starts here; otherwise
                        // the size callback starts it later.
                        vs.prepared = true;
                        itemStates.put(position, vs);

                        if (vs.prepared && vs.sizeKnown && player != null) {
                            AppLog.Logger.debug("");
                            player.start();

                            if (itemViews != null && itemViews.indexOfKey(currentVideo) > -1) {
                                View item = itemViews.get(currentVideo).get();
                                if (item != null) {
                                    ViewGroup layout = (ViewGroup) item;

                                    for (int i = 0; i < layout.getChildCount(); i++) {
                                        View v = layout.getChildAt(i);
                                        if ((v != null) && (v instanceof TextureView)) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
                    AppLog.Logger.debug("called " + videoWidth + " " + videoHeight + " " + currentVideo);

                    if (isInBackground()) {
                        return;
                    }

                    // A zero dimension means no usable video size yet, so sizeKnown stays false
                    // and playback keeps waiting.
                    if (videoWidth == 0 || videoHeight == 0) {
                        AppLog.Logger.debug("invalid video" + " width(" + videoWidth + ") or height(" + videoHeight + ")");
                        return;
                    }

                    if (itemStates != null && itemStates.indexOfKey(position) > -1) {
                        VideoState vs = itemStates.get(position);
                        vs.sizeKnown = true;
                        itemStates.put(position, vs);

                        if (vs.prepared && vs.sizeKnown && player != null) {
                            AppLog.Logger.debug("");

                            player.start();

                            if (itemViews != null && itemViews.indexOfKey(currentVideo) > -1) {
                                View item = itemViews.get(currentVideo).get();
                                if (item != null) {
                                    ViewGroup layout = (ViewGroup) item;

                                    for (int i = 0; i < layout.getChildCount(); i++) {
                                        View v = layout.getChildAt(i);
                                        if ((v != null) && (v instanceof TextureView)) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // Looping keeps a video page replaying until it is paused or the player is replaced.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(true);
            // The listeners are in place before prepare(), so its prepared and size events reach
            // them.
            player.prepare();
            // Applies the last volume from setVideoVolume to the new player.
            setVolume(rotation);
        }

        /**
         * Builds the page for position: a video layout when the item's duration is above -1,
         * otherwise a photo layout. Returns null for an out-of-range position or a non-gallery
         * item. Each new view is added at child index 0 of the pager and recorded in itemViews.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View v = null;
            // Read once per page, so a layout change only affects pages built afterwards; the view
            // model streams force a full rebuild for that.
            boolean isCompact = viewModel.isCompact();

            if (dataList != null && position < dataList.size()) {
                GalleryItem2 gi = null;
                ListItem item = dataList.get(position);

                if (item instanceof GalleryItem2) {
                    gi = (GalleryItem2)item;
                }

                if (gi == null) {
                    return null;
                }

                if (gi.duration > -1L) {
                    View newView = inflater.inflate(R.layout.alb_item_media, collection, false);
                    TextureView tv = (TextureView) newView.findViewById(R.id.albVideo);
                    ImageView icon = (ImageView) newView.findViewById(R.id.infoIcon);

                    // Width over height, taken before the orientation swap below.
                    float ratio = (float) gi.width / (float) gi.height;
                    // The box the video must fit: its height starts from the cached point's y, is
                    // halved in compact mode, then loses the status bar height in compact mode or
                    // pixelHeight - pixelDepth otherwise. Its width is the cached x, or in compact
                    // mode the box height times the ratio. Example: y 2280, x 1080, not compact,
                    // pixelHeight - pixelDepth 280 gives a 1080 x 2000 box.
                    int videoMinHeight = HtmlHelper.cachedPoint.y;
                    int videoMaxWidth = HtmlHelper.cachedPoint.x;

                    if (isCompact) {
                        videoMinHeight /= 2;
                    }

                    videoMinHeight -= isCompact ? (CameraConfig.statusBarHeight) : (HtmlHelper.pixelHeight - HtmlHelper.pixelDepth);

                    if (isCompact) {
                        videoMaxWidth = (int) ((float) videoMinHeight * ratio);
                    }

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();

                    if (isCompact) {
                        // -1 is RelativeLayout.TRUE: compact mode pins the video to the top,
                        // otherwise it is centred.
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                    }
                    else {
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    }

                    int videoWidth = gi.width;
                    int videoHeight = gi.height;

                    // Rotated videos swap dimensions, so the landscape or portrait choice below
                    // matches how they are shown.
                    if (gi.orientation == 90 || gi.orientation == 270) {
                        videoWidth = gi.height;
                        videoHeight = gi.width;
                    }

                    // Landscape fills the box width and scales the height; portrait fills the box
                    // height and scales the width; square uses the smaller box side for both.
                    // Example: a 1920 x 1080 video at orientation 0 in a 1080 x 2000 box gets
                    // width 1080 and height 1080 * 0.5625 = 607.5, truncated to 607, then made
                    // even: 608.
                    if (videoWidth > videoHeight) {
                        lp.width = videoMaxWidth;
                        lp.height = (int) (videoMaxWidth * (((float) videoHeight / (float) videoWidth)));

                        if (lp.height % 2 == 1) {
                            lp.height += 1;
                        }
                    }
                    else if (videoWidth < videoHeight) {
                        lp.height = videoMinHeight;
                        lp.width = (int) (videoMinHeight * (((float) videoWidth / (float) videoHeight)));

                        // In this branch the even rounding applies to the box height, not to the
                        // scaled width.
                        if (lp.height % 2 == 1) {
                            lp.height += 1;
                        }
                    }
                    else {
                        lp.width = lp.height = Math.min(videoMaxWidth, videoMinHeight);
                    }

                    AppLog.Logger.debug("video size setting : " + position + " " + gi.orientation + " " + videoWidth + " " + videoHeight + " " + lp.width + " " + lp.height + " ");

                    tv.setLayoutParams(lp);
                    // The adapter receives this texture's surface events;
                    // onSurfaceTextureAvailable matches the texture back to this position.
                    tv.setSurfaceTextureListener(this);
                    tv.setVisibility(View.VISIBLE);
                    // Tapping the video toggles pause: a resume flashes the play icon, a pause
                    // flashes the pause icon. Both calls do nothing unless the current video's
                    // surface, preparation and size are all ready.
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (paused) {
                                resumeVideo();
                                fadeIcon(R.drawable.play_icon, icon);
                            }
                            else {
                                pauseVideo();
                                fadeIcon(R.drawable.pause_icon, icon);
                            }
                        }
                    });
                    itemViews.put(position, new WeakReference<View>(newView));
                    // Index 0 places the new page beneath the pager's existing children.
                    collection.addView(newView, 0);
                    v = newView;
                }
                else {
                    v = inflater.inflate(R.layout.alb_item_photo, collection, false);

                    ConstraintLayout layout = v.findViewById(R.id.layRender);
                    PhotoView imageView = v.findViewById(R.id.image);
                    final ProgressBar progress = v.findViewById(R.id.imageProgress);

                    // In compact mode the image height is fixed at half the cached y minus the
                    // status bar height and the bottom constraint is dropped; otherwise a height
                    // of 0, match constraint, stretches it to the layout's bottom.
                    ConstraintSet set = new ConstraintSet();
                    set.clone(layout);
                    set.constrainHeight(imageView.getId(), isCompact ? (HtmlHelper.cachedPoint.y / 2 - CameraConfig.statusBarHeight) : 0);

                    if (isCompact) {
                        set.clear(imageView.getId(), ConstraintSet.BOTTOM);
                    }
                    else {
                        set.connect(imageView.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM);
                    }

                    set.applyTo(layout);

                    // A page built before the loader is initialised shows neither an image nor
                    // progress.
                    if ((imageLoader != null) && (imageLoader.isInited())) {
                        // Loads from the local file path; the options from onCreate disable memory
                        // and disk caching, so each page build decodes the file again.
                        imageLoader.displayImage(
                                "file://" + gi.path,
                                imageView,
                                displayOptions,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        if (progress != null) {
                                            progress.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        // Each failure type maps to a short toast message, and the
                                        // spinner is hidden afterwards in every case.
                                        String message = null;
                                        switch (failReason.getType()) {
                                            case IO_ERROR:
                                                message = "Input/Output error";
                                                break;
                                            case DECODING_ERROR:
                                                message = "Image can't be decoded";
                                                break;
                                            case NETWORK_DENIED:
                                                message = "Downloads are denied";
                                                break;
                                            case OUT_OF_MEMORY:
                                                message = "Out Of Memory error";
                                                break;
                                            case UNKNOWN:
                                                message = "Unknown error";
                                                break;
                                        }
                                        Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();

                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        if ((progress != null)) {
                                            progress.setVisibility(View.GONE);
                                        }

                                        AppLog.Logger.debug("quinn2 " + loadedImage.getWidth() + " " + loadedImage.getHeight() + " / " + loadedImage.isRecycled());

                                        if (loadedImage != null && !loadedImage.isRecycled()) {
                                            // Re-reads the item at position when loading finishes,
                                            // so the listener gets whatever sits at that index
                                            // then, or null if the list has shrunk or holds
                                            // another type.
                                            GalleryItem2 loadGi = null;

                                            if (dataList != null && position < dataList.size()) {
                                                ListItem listItem = dataList.get(position);

                                                if (listItem instanceof GalleryItem2) {
                                                    loadGi = (GalleryItem2)listItem;
                                                }
                                            }

                                            if (photoListener != null) {
                                                photoListener.onPhotoLoaded(position, loadedImage, loadGi);
                                            }
                                            AppLog.Logger.debug("quinn current image resize put!! " + position + " " + loadedImage.getWidth() + " " + loadedImage.getHeight() + " " + imageView.getDrawable().getIntrinsicWidth() + " " + imageView.getDrawable().getIntrinsicHeight());
                                        }

                                        // A new attacher is built on each completed load: a tap on
                                        // the photo calls onTap(true), the image is fitted and
                                        // centred, and the attacher is stored as the image view's
                                        // tag.
                                        PhotoViewAttacher attacher = new PhotoViewAttacher((ImageView) imageView);
                                        attacher.setOnPhotoTapListener((view1, x, y) -> {
                                            if (tapListener != null) {
                                                tapListener.onTap(true);
                                            }
                                        });

                                        attacher.setScaleType(ScaleType.FIT_CENTER);
                                        attacher.update();
                                        imageView.setTag(attacher);
                                    }
                                }
                        );
                    }

                    itemViews.put(position, new WeakReference<View>(v));
                    collection.addView(v, 0);
                }
            }

            return v;
        }

        /**
         * Three readiness flags for one video position: pauseVideo, resumeVideo and stopVideo act
         * only when all three are true, while the two player callbacks start playback once
         * prepared and sizeKnown are both true.
         */
        class VideoState {
            public boolean surfaceReady;
            public boolean prepared;
            public boolean sizeKnown;
        }

        /**
         * Recycles the page view stored for position and drops its VideoState; the itemViews entry
         * itself stays.
         */
        private void removeItemViews(int position) {
            if (itemViews != null && itemViews.indexOfKey(position) > -1) {
                ViewRecycler.recycleView(itemViews.get(position).get());
            }

            if (itemStates != null && itemStates.indexOfKey(position) > -1) {
                itemStates.remove(position);
            }
        }

        /**
         * View-based overload of destroyItem: recycles the page, clears its tag and removes it
         * from the pager.
         */
        @Override
        public void destroyItem(View collection, int position, Object view) {
            View mView = (View) view;
            removeItemViews(position);
            mView.setTag(null);
            ((ViewPager) collection).removeView(mView);

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }

        /**
         * Scans only the direct children of the page root for a view with id image holding a
         * BitmapDrawable, and returns that drawable's bitmap.
         */
        public Bitmap getBitmapAt(int position) {
            if (itemViews != null && itemViews.indexOfKey(position) > -1) {
                ViewGroup layout = (ViewGroup) itemViews.get(position).get();

                if (layout != null) {
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        View v = layout.getChildAt(i);

                        if ((v != null) && (v instanceof ImageView) && v.getId() == R.id.image) {
                            ImageView imageView = (ImageView) v;

                            if (imageView.getDrawable() != null && imageView.getDrawable() instanceof BitmapDrawable) {
                                AppLog.Logger.debug("current image resize get!! " + position + " ");
                                return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            }
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Drops the loader's memory cache, the player, all VideoStates and all page views. Because
         * the player is released and set to null first, stopAndClear only clears the states here.
         */
        private void releaseAll() {
            if ((imageLoader != null) && (imageLoader.isInited())) {
                imageLoader.clearMemoryCache();
            }

            if (player != null) {
                player.release();
                player = null;
            }

            stopAndClear();

            if (itemViews != null) {
                ViewRecycler.recycleViews(itemViews);

                itemViews.clear();
            }
        }

        /**
         * Pauses only if currentVideo has a VideoState with all three flags set and a player
         * exists; otherwise paused keeps its previous value.
         */
        public void pauseVideo() {
            if (itemStates != null && itemStates.indexOfKey(currentVideo) > -1) {
                VideoState vs = itemStates.get(currentVideo);

                if (vs.surfaceReady && vs.sizeKnown && vs.prepared) {
                    if (player != null) {
                        player.pause();
                        paused = true;
                    }
                }
            }
        }

        /**
         * Needs the same readiness plus paused. If stopVideo has run since, the player is prepared
         * again before start; if that prepare fails, it returns with paused still true. Example:
         * onPause pauses, onStop stops, then onResume prepares and starts.
         */
        public void resumeVideo() {
            if (itemStates != null && itemStates.indexOfKey(currentVideo) > -1) {
                VideoState vs = itemStates.get(currentVideo);

                if (vs.surfaceReady && vs.sizeKnown && vs.prepared) {
                    if (player != null && paused) {
                        if (stopped) {
                            try {
                                player.prepare();
                            } catch (IOException | IllegalStateException e) {
                                return;
                            }
                            stopped = false;
                        }
                        player.start();
                        paused = false;
                    }
                }
            }
        }

        /**
         * Stops the current player and marks it stopped, so the next resume prepares it again
         * first.
         */
        public void stopVideo() {
            if (itemStates != null && itemStates.indexOfKey(currentVideo) > -1) {
                VideoState vs = itemStates.get(currentVideo);

                if (vs.surfaceReady && vs.sizeKnown && vs.prepared) {
                    if (player != null) {
                        player.stop();
                        stopped = true;
                    }
                }
            }
        }

        /**
         * The pager keeps no saved state for this adapter, and restoreState ignores what it is
         * given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Clears every VideoState, then stops and releases a remaining player.
         */
        private void stopAndClear() {
            if (itemStates != null) {
                itemStates.clear();
            }

            if (player != null) {
                player.stop();
                player.release();
            }
        }

        /**
         * Ignores the event while backgrounded. Otherwise it finds the page whose TextureView owns
         * this texture, replaces that page's VideoState with a fresh one marked surfaceReady, and
         * handles only that first match.
         */
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
            if (isInBackground()) {
                return;
            }

            if (itemViews != null) {
                for (int i = 0; i < itemViews.size(); i++) {
                    int position = itemViews.keyAt(i);
                    View itemView = itemViews.get(position).get();

                    if (itemView != null) {
                        ViewGroup layout = (ViewGroup) itemView;

                        for (int j = 0; j < layout.getChildCount(); j++) {
                            View v = layout.getChildAt(j);

                            if ((v != null) && (v instanceof TextureView) && (((TextureView) v).getSurfaceTexture() == surface)) {
                                // A fresh state drops any earlier prepared and sizeKnown flags for
                                // this position.
                                VideoState vs = new VideoState();
                                vs.surfaceReady = true;
                                itemStates.put(position, vs);

                                AppLog.Logger.debug("surface a " + position + " " + currentVideo + " " + pendingSurface + " " + videoPending);

                                // Only the current video's surface consumes pendingSurface: any
                                // old player is released and a new one is prepared on this
                                // texture, with preparation errors swallowed.
                                if (pendingSurface) {
                                    if (position == currentVideo) {
                                        pendingSurface = false;
                                        if (player != null) {
                                            player.release();
                                            player = null;
                                        }
                                        try {
                                            prepareVideo(new Surface(surface), position);
                                        } catch (Exception e) {
                                        }
                                    }
                                }

                                // A request left by removeCurrent or peekCurrent replays the
                                // current video through playVideo, which replaces the player once
                                // more.
                                if (videoPending) {
                                    if (position == currentVideo) {
                                        videoPending = false;
                                        playVideo(currentVideo);
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returning false tells TextureView that the listener, not the view, is responsible for
         * releasing the SurfaceTexture.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            AppLog.Logger.debug("surfaceDestroyed called");
            return false;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            AppLog.Logger.debug("called " + width + " " + height + " " + currentIndex);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

        /**
         * Makes pos the current video and prepares a new player on the surface found for that
         * page. Any exception, including a failed prepare, is swallowed silently.
         */
        public void playVideo(int pos) {
            if (player != null) {
                // The old player is paused, reset and released before prepareVideo replaces it
                // with a new instance.
                player.pause();
                player.reset();
                player.release();
                player = null;
            }

            try {
                currentVideo = pos;
                AppLog.Logger.debug("playVideo a " + pos);
                Surface surface = findVideoSurface(pos);
                prepareVideo(surface, pos);
            } catch (Exception e) {

            }
        }

        /**
         * Makes the next surface that becomes available for currentVideo prepare a fresh player;
         * used after a layout change and in onStop.
         */
        public void resetSurface() {
            pendingSurface = true;
        }

        @Override
        /** 보여지는 페이지가 변경될 때 호출 **/
        public void setPrimaryItem(View container, int position, Object object) {
            AppLog.Logger.verbose("setPrimaryItem : " + position);

            if (position != currentIndex && object != null && container != null) {
                currentIndex = position;
            }
        }

        /**
         * Sets the position that surface events and playback controls act on, without touching the
         * player; -1 means none.
         */
        public void setCurrentVideo(int idx) {
            currentVideo = idx;
        }

        /**
         * Uses the same value for both channels, on MediaPlayer's 0 to 1 scale, and affects only
         * an existing player.
         */
        public void setVolume(float value) {
            if (player != null) {
                player.setVolume(value, value);
            }
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages, which is
         * how removals and layout changes show up; each rebuilt video page reports its surface
         * again.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Empties the old list object before switching to the new one, so a caller still holding the
     * old list sees it emptied. Throws NullPointerException if no list was set, and pages update
     * only after refreshPages or another notifyDataSetChanged.
     */
    public void replaceData(ArrayList<ListItem> list) {
        dataList.clear();
        dataList = null;
        dataList = list;
    }

    /**
     * Set when the item handed out by removeCurrent or peekCurrent is a video; the next surface
     * for currentVideo then restarts playback through playVideo and clears it.
     */
    private boolean videoPending;

    public ArrayList<ListItem> getDataList() {
        return dataList;
    }

    /**
     * Removes and returns the item at currentIndex, or returns null for a missing or empty list.
     * currentIndex must be in range, or get throws IndexOutOfBoundsException.
     */
    public ListItem removeCurrent() {
        if (dataList == null) {
            return null;
        }

        if (dataList.size() == 0) {
            return null;
        }

        // Reset first, so the flag is left set only when a video is handed out.
        videoPending = false;

        ListItem item = dataList.get(currentIndex);

        if (item != null) {
            if (item instanceof GalleryItem2) {
                long duration = ((GalleryItem2)item).duration;

                if (duration > -1) {
                    videoPending = true;
                }
            }
        }

        removeItem(currentIndex);
        return item;
    }

    /**
     * Works like removeCurrent but leaves the list unchanged; it still sets videoPending for a
     * video.
     */
    public ListItem peekCurrent() {
        if (dataList == null) {
            return null;
        }

        if (dataList.size() == 0) {
            return null;
        }

        videoPending = false;

        ListItem item = dataList.get(currentIndex);

        if (item != null) {
            if (item instanceof GalleryItem2) {
                long duration = ((GalleryItem2)item).duration;

                if (duration > -1) {
                    videoPending = true;
                }
            }
        }

        return item;
    }

    /**
     * Both callers pass currentIndex, which is also the index removed from the list.
     */
    private void removeItem(int adapterPosition) {
        AppLog.Logger.debugWithTag("TAG", "!!! delete : " + adapterPosition);

        // Ignores an index outside 0..size-1; an empty list always fails this check.
        if (adapterPosition < 0 || adapterPosition >= dataList.size() || dataList.size() < 1) {
            return;
        }

        if (pagerAdapter != null) {
            pagerAdapter.removeItemViews(adapterPosition);
        }

        dataList.remove(currentIndex);

        if (pagerAdapter != null) {
            // With POSITION_NONE every page is rebuilt, so the remaining items shift into place.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void refreshPages() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Must be called before the view is built; keeps the caller's list object, so later removals
     * and onDestroy change it.
     */
    public void setData(ArrayList<ListItem> list, int position) {
        this.dataList = list;
        currentIndex = position;

        AppLog.Logger.debug(currentIndex + "");
    }

    /**
     * rootView is set by setupViewPager; calling this before then throws.
     */
    public void showRootView() {
        rootView.setVisibility(View.VISIBLE);
    }

    public void rotateButton(float degree, final int duration) {
        // Ignored until the base fragment's mIsLayoutComplete flag is set.
        if (!mIsLayoutComplete) {
            return;
        }

        if (infoButton != null) {
            // Animates the info button to the absolute angle degree over duration ms.
            infoButton.animate().setDuration(duration).rotation(degree);
        }
    }

    /**
     * Reports pos to the listener as a photo whatever the item's duration; an out-of-range or
     * non-gallery position reports the defaults.
     */
    public void notifyPhotoSelected(int pos) {
        int type = -1;
        String subject = "";
        String path = null;
        String filename = "";

        if (dataList != null && pos < dataList.size()) {
            ListItem item = dataList.get(pos);

            if (item instanceof GalleryItem2) {
                GalleryItem2 gi = (GalleryItem2)item;
                type = gi.viewType;
                path = gi.path;
                subject = gi.subject;
                filename = gi.fileName;
            }
        }

        if (photoListener != null) {
            photoListener.onPageChanged(true, type, subject, path, filename, pos);
        }
    }

    /**
     * Edit-state listener handed out by getSwipeListener: completion unlocks pager swiping,
     * cancellation locks it.
     */
    private FragmentEditImage.EditStateListener swipeListener = new FragmentEditImage.EditStateListener() {
        private void unlock() {
            if (viewPager != null) {
                viewPager.setSwipeUnLock();
            }
        }

        @Override
        public void onCompleted() {
            unlock();
        }

        @Override
        public void onCancelled() {
            if (viewPager != null) {
                viewPager.setSwipeLock();
            }
        }
    };

    /**
     * Setting the same adapter again makes the pager discard and rebuild its pages before jumping
     * to pos; nothing happens without the pager or the adapter.
     */
    public void setPagerItem(int pos) {
        if (viewPager != null) {
            if (pagerAdapter != null) {
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(pos);
            }
        }
    }

    /**
     * Selects pos both as currentIndex and in the pager, then reports it to the listener; pos must
     * lie within the list, or get throws.
     */
    public void selectPage(int pos) {
        currentIndex = pos;
        setPagerItem(pos);

        if (dataList != null) {
            boolean isPhoto;
            int type;
            String path;
            String subject;
            String filename;

            ListItem item = dataList.get(currentIndex);

            if (item instanceof GalleryItem2) {
                GalleryItem2 gi = (GalleryItem2)item;
                long duration = gi.duration;
                isPhoto = duration <= -1;
                type = gi.viewType;
                path = gi.getPath();
                subject = gi.subject;
                filename = gi.fileName;
            }
            else {
                isPhoto = true;
                type = -1;
                path = null;
                subject = "";
                filename = "";
            }

            if (photoListener != null) {
                photoListener.onPageChanged(isPhoto, type, subject, path, filename, currentIndex);
            }
        } else {
            AppLog.Logger.debug("Error : mDataList is null");
        }
    }

    /**
     * Applies value to the current player and remembers it for later players; without an adapter
     * nothing is stored.
     */
    public void setVideoVolume(float value) {
        if (pagerAdapter != null) {
            pagerAdapter.setVolume(value);
            rotation = value;
        }
    }

    /**
     * Detaches this fragment and returns false.
     */
    public boolean handleBack() {
        detachFragment();
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.alb_pager;
    }

    @Override
    protected void findViews(View rootView) {
        setupViewPager(rootView);
    }

    /**
     * Starts listening for layout changes and sets the info button padding; needs viewModel from
     * onAttach and infoButton from setupViewPager.
     */
    @Override
    protected void init() {
        subscribeData();
        applyButtonPadding();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLog.Logger.debug("");

        // Relies on findViews having already set rootView.
        showRootView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppLog.Logger.debug("");

        if (getActivity() != null) {
            // Scoped to the activity, so it is shared with other fragments that use the same
            // activity and outlives this fragment.
            viewModel = new ViewModelProvider(getActivity()).get(CameraUiStateViewModel.class);
        }
    }

    @Override
    public void onClickView(View view) {
        int viewId = view.getId();

        if (viewId == R.id.btnInfo) {
            showInfoDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance();
        // Placeholder loading_expand for empty or failed URIs, view reset before each load, no
        // memory or disk cache, exact scaling, full ARGB_8888 colour, EXIF orientation honoured,
        // 300 ms fade-in.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.loading_expand)
                .showImageOnFail(R.drawable.loading_expand)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
    }

    @Override
    public void onDestroy() {
        AppLog.Logger.debug("");

        // Removing the callback and setting both handler and runnable to null makes later
        // scheduleAutoHide calls do nothing.
        if (handler != null) {
            if (hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
                hideRunnable = null;
            }
            handler = null;
        }

        disposables.clear();

        if (pagerAdapter != null) {
            pagerAdapter.releaseAll();
        }

        if ((imageLoader != null) && (imageLoader.isInited())) {
            imageLoader.clearMemoryCache();
        }

        // Clears the list object passed to setData, which the host may still hold.
        if (dataList != null) {
            dataList.clear();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppLog.Logger.debug("");

        // Recycles the whole view tree built for this fragment.
        ViewRecycler.recycleView(rootView);

        MemoryLogger.logMemory();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        AppLog.Logger.debug(hidden + " " + (CameraConfig.lastThumbnail != null) + " " + (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()));

        // When shown again, the remembered volume resets to 0 and the root becomes visible; when
        // hidden, the root fades out and ends invisible.
        if (!hidden) {
            rotation = 0f;
            showRootView();
        }
        else {
            showControls();
        }
    }

    @Override
    public void onPause() {
        // Pauses only a fully ready current video.
        if (pagerAdapter != null) {
            pagerAdapter.pauseVideo();
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.Logger.debug("");

        // Resumes only a ready video that pauseVideo paused; see resumeVideo for the re-prepare
        // after a stop.
        if (pagerAdapter != null) {
            pagerAdapter.resumeVideo();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AppLog.Logger.debug("");
    }

    @Override
    public void onStop() {
        // pendingSurface is set before stopping, so that when pages report their surfaces again
        // the current video gets a fresh player.
        if (pagerAdapter != null) {
            pagerAdapter.resetSurface();
            pagerAdapter.stopVideo();
        }

        super.onStop();
    }

    public void showInfoDialog() {
        // Skips when there is no current item or a dialog opened by this fragment is already
        // showing.
        if ((dataList == null) || (currentIndex >= dataList.size() || currentIndex < 0)) {
            return;
        }

        if ((infoDialog != null) && (infoDialog.isShowing())) {
            return;
        }

        ListItem item = dataList.get(currentIndex);

        if (item instanceof GalleryItem2) {
            GalleryItem2 gi = (GalleryItem2)item;
            // The dialog gets the item's path and whether it is a video, that is, a duration above
            // -1; non-gallery items open nothing.
            infoDialog = new CustomInfoDialog(getActivity(), gi.path, gi.duration > -1L);
            infoDialog.show();
        }
    }
}
