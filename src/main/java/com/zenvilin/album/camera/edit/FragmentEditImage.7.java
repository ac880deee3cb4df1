package com.zenvilin.album.camera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.filter.FilterManager;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.android.engine.base.BaseConfig;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.MemoryLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {
    private ConstraintLayout adjustPanel;
    private Uri pendingUri;
    private ImageView animViewStart;
    private f.a.w.a disposables;
    private ImageView animViewStop;
    private f.a.w.a loadDisposable;
    public DismissCallback closeListener;
    private boolean fromAlbum;
    private boolean hasPendingBitmap;
    private boolean bitmapApplied;
    private Bitmap cachedBitmap;
    private float currentProgress;
    private ConstraintLayout beautyLayout;
    private ProgressBar loadingBar;
    private boolean imageLoaded;
    private ScaleTextView bottomLabelThirteenth;
    private String currentTag;
    private boolean navigationHandled;
    private ScaleTextView bodyTab;
    private ScaleTextView bottomLabelFifteenth;
    private ScaleTextView bottomLabelSixteenth;
    private ConstraintLayout editMenuLayout;
    private boolean beautyPending;
    private ConstraintLayout menuContainer;
    private boolean hasChanges;
    private View contentView;
    private boolean controlsVisible;
    private ConstraintLayout rootView;
    private PreviewView glView;
    private ConstraintLayout toolbarLayout;
    private EditStateListener editListener2;
    private View backgroundView;
    private boolean gpuReady;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private ConstraintLayout toolPanel;
    private ObjectAnimator animator;
    private ScaleTextView hintText2;
    private ConstraintLayout messageLayout;
    private ConstraintLayout videoGuideLayout;
    private TextView labelA;
    private VideoView videoView;
    private TextView labelB;
    private TextView statusText2;
    private ConstraintLayout adjustPanel3;
    private FilterManager filterManager;
    private boolean applyOnSave = true;
    private boolean backgroundReady = false;
    private boolean finishOnResume = false;
    private int selectedIndex = -1;
    private boolean actionInProgress = false;
    private int guideX = -1;
    private boolean gpuLoaded = false;
    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;
    private BooleanCallback toggleListener = new BooleanCallback() {
        @Override
        public void onResult(boolean value) {
            animateGuideText(value);
        }
    };
    private EditHelper editHelper;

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
            return label;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public int getStartIndex() {
            return startIndex;
        }
    }

    public interface BooleanCallback {
        void onResult(boolean value);
    }

    public interface LoadCallback {
        void onLoaded();

        void onFailed();
    }

    public interface EditStateListener {
        void onCompleted();

        void onCancelled();
    }

    public interface DismissCallback {
        void onDone();
    }

    /**
     * The GL view is shown 100 ms after loading ends, and only when a GPU handler exists.
     */
    private void onLoadingFinished() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
        Handler handler = gpuHandler;
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGpuView();
                }
            }, 100L);
        }
    }

    private void showMessage(String title, String detail) {
        labelA.setText(title);
        if (detail != null && !detail.isEmpty()) {
            String text = "(" + detail + ")";
            labelB.setText(text);
            labelB.setVisibility(View.VISIBLE);
        } else {
            labelB.setVisibility(View.GONE);
        }
        // One animator is built lazily and then reused. If it is still running, it is cancelled so
        // that the message restarts from full alpha. Its repeated 1.0 keyframes hold the message
        // visible for most of the one second before it fades out.
        if (animator == null) {
            ViewGroup layout = messageLayout;
            animator = ObjectAnimator.ofFloat(layout, View.ALPHA, layout.getAlpha(), 1.0f, 1.0f, 1.0f, 0.0f);
            animator.setDuration(1000L);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The view can be released before the animation ends, so the null check guards
                    // the callback.
                    if (messageLayout != null) {
                        messageLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else if (animator.isRunning()) {
            animator.cancel();
        }
        messageLayout.setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * This returns true when a usable thumbnail exists. Otherwise it shows an error, recycles and
     * clears the shared thumbnail, and hides the menus, so that a recycled bitmap is never drawn.
     */
    private boolean checkEditBitmap() {
        Bitmap bitmap = CameraConfig.lastThumbnail;
        if (bitmap != null && !bitmap.isRecycled()) {
            return true;
        }
        showToast(true, getString(2131820769));
        Bitmap current = CameraConfig.lastThumbnail;
        if (current != null && !current.isRecycled()) {
            CameraConfig.lastThumbnail.recycle();
        }
        CameraConfig.lastThumbnail = null;
        if (menuContainer != null) {
            menuContainer.setVisibility(View.INVISIBLE);
        }
        // Only one panel is hidden. adjustPanel3 takes priority whenever it is visible.
        if (adjustPanel3 != null && adjustPanel3.getVisibility() == View.VISIBLE) {
            adjustPanel3.setVisibility(View.GONE);
        } else if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
            adjustPanel.setVisibility(View.GONE);
        }
        return false;
    }

    private void applyPendingNavigation() {
        if (navigationHandled) {
            return;
        }
        Bitmap bitmap = CameraConfig.lastThumbnail;
        // There are two ways to count navigation as ready. One is that the thumbnail, GL view, GPU
        // and image are all loaded. The other is that the bitmap was applied directly while
        // applyOnSave is off. Because && binds tighter than ||, these form two separate
        // alternatives.
        if (bitmap != null && glView != null && gpuLoaded && imageLoaded || !applyOnSave && hasPendingBitmap && bitmapApplied) {
            // Once this flag is set, later calls return at the top, so the tag's section opens at
            // most once per fragment.
            navigationHandled = true;
        } else {
            // When nothing is ready yet, the section can still open early, as long as the
            // background is ready and present. That early path does not set navigationHandled, so
            // a later call can run the tag again.
            if (!backgroundReady) {
                return;
            }
            View background = backgroundView;
            if (background == null) {
                return;
            }
            background.setBackgroundColor(-1);
        }
        if (currentTag != null) {
            // The first word of the tag names the editor section to open
            String[] tagParts = currentTag.split(" ");
            if (editMenuLayout != null) {
                editMenuLayout.setVisibility(View.VISIBLE);
            }
            if (toolPanel != null) {
                toolPanel.setVisibility(View.VISIBLE);
            }
            switch (tagParts[0]) {
                case "nav_default_edit":
                    adjustPanel3.setVisibility(View.VISIBLE);
                    animateEditLayout(true);
                    break;
                case "nav_filter":
                    onClickRipple(bottomLabelFifteenth);
                    break;
                case "nav_face_edit":
                    showBeautyMenu(true, true);
                    onClickRipple(bottomLabelThirteenth);
                    break;
                case "nav_decoration":
                    onClickRipple(bottomLabelSixteenth);
                    break;
                case "nav_body_edit":
                    showBeautyMenu(true, false);
                    onClickRipple(bodyTab);
                    break;
                default:
                    break;
            }
            if (editMenuLayout != null) {
                editMenuLayout.setVisibility(View.VISIBLE);
            }
            if (toolPanel != null) {
                toolPanel.setVisibility(View.VISIBLE);
            }
            // Tracking failures are swallowed so that analytics can never stop navigation.
            try {
                EventTracker.getInstance(getContext()).trackDetail("Share_edit", "Share", "edit", tagParts[0]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The list is cleared before parsing. If the JSON is malformed partway, the list keeps only
     * the entries read before the failure.
     */
    private void parseBeautyMenu(JSONObject json) {
        if (beautyMenuNames == null) {
            beautyMenuNames = new ArrayList<>();
        }

        try {
            beautyMenuNames.clear();
            JSONArray jsonArray = json.getJSONArray("beautyMenuMap");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject menuTag = jsonArray.getJSONObject(i);
                beautyMenuNames.add(menuTag.getString("name"));
            }
        } catch (JSONException exception) {
            AppLog.Logger.log("cache parsed 2 " + exception.getLocalizedMessage());
            exception.printStackTrace();
        }
    }

    /**
     * An image smaller than 200 pixels on either side turns the controls flag on. A missing or
     * recycled thumbnail leaves the flag and the controls unchanged.
     */
    private void updateSmallImageFlag() {
        Bitmap bitmap = CameraConfig.lastThumbnail;
        if (bitmap != null && !bitmap.isRecycled()) {
            if (CameraConfig.lastThumbnail.getWidth() < 200 || CameraConfig.lastThumbnail.getHeight() < 200) {
                controlsVisible = true;
            } else {
                controlsVisible = false;
            }
            toggleControls(controlsVisible);
        }
    }

    /**
     * This behaves the same as parseBeautyMenu but reads bodyMenuMap. A parse error can leave the
     * list partially filled.
     */
    private void parseBodyMenu(JSONObject json) {
        if (bodyMenuNames == null) {
            bodyMenuNames = new ArrayList<>();
        }

        try {
            bodyMenuNames.clear();
            JSONArray jsonArray = json.getJSONArray("bodyMenuMap");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject menuTag = jsonArray.getJSONObject(i);
                bodyMenuNames.add(menuTag.getString("name"));
            }
        } catch (JSONException exception) {
            AppLog.Logger.log("cache parsed 2 " + exception.getLocalizedMessage());
            exception.printStackTrace();
        }
    }

    private void showGpuView() {
        if (fromAlbum && glView != null) {
            AppLog.Logger.log("gpuimage visible");
            ((View) glView).setVisibility(View.VISIBLE);
            ((View) glView).setAlpha(1f);
        }
    }

    private void applyBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // The bitmap is pushed to the GL view only once. bitmapApplied is set before the
            // upload, so that re-entrant calls skip it.
            if (hasPendingBitmap && !bitmapApplied) {
                AppLog.Logger.log("gpuimage set data imme");
                if (glView != null) {
                    bitmapApplied = true;
                    // Only in selection mode is the GPU handler passed along with the image.
                    // Otherwise null is passed.
                    if (CameraConfig.isSelectionMode) {
                        glView.setImageWithParams(bitmap, gpuHandler, new Shader(new BaseFilter()), Rotation.NORMAL, false, false);
                    } else {
                        glView.setImageWithParams(bitmap, null, new Shader(new BaseFilter()), Rotation.NORMAL, false, false);
                    }
                    if (!fromAlbum) {
                        ((View) glView).setAlpha(1f);
                        ((View) glView).startAnimation(AnimationUtils.loadAnimation(getActivity(), 2130772005));
                    }
                }

                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
            }

            // The views are rotated to match the current progress, truncated to an int, even when
            // no upload happened on this call.
            rotateAllViews((int) currentProgress, false);

            if (!applyOnSave) {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.INVISIBLE);
                }
            }
            applyPendingNavigation();
        } else {
            detachFragment();
        }
    }

    private void showGuideVideo(int videoResId, int textResId) {
        // Nothing happens unless both resource ids are set, meaning not -1, and the guide views
        // exist.
        if (videoResId != -1 && textResId != -1 && videoGuideLayout != null && videoView != null && statusText2 != null) {
            ViewGroup group = (ConstraintLayout) rootView.findViewById(2131297003);
            if (group != null) {
                group.setVisibility(View.VISIBLE);
            }
            videoGuideLayout.setVisibility(View.VISIBLE);
            videoGuideLayout.bringToFront();
            Uri uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + videoResId);
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            // MEDIA_INFO_VIDEO_RENDERING_START needs API 17. On older devices the placeholder is
            // never hidden by this listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Hide the placeholder once the first video frame is shown
                videoView.setOnInfoListener((player, what, extra) -> {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        View placeholder = rootView.findViewById(2131296354);
                        if (placeholder != null) {
                            placeholder.setVisibility(View.GONE);
                        }
                        return true;
                    }
                    return false;
                });
            }
            // The guide video loops until it is stopped elsewhere.
            videoView.setOnPreparedListener(player -> player.setLooping(true));
            videoView.start();
            statusText2.setText(textResId);
        }
    }

    /**
     * Scales the bitmap down when it exceeds the texture size limit.
     */
    private Bitmap resizeBitmapToLimit(Bitmap b) {
        // A null input passes straight through as null.
        if (b == null) {
            return null;
        }

        int thresh = BaseConfig.textureLevel;
        // A texture level of zero means no limit was set, so 3000 is used in its place.
        if (thresh == 0) {
            thresh = 3000;
        }

        int w = b.getWidth();
        int h = b.getHeight();

        // A bitmap that fits on both sides is returned as the same object, unchanged and not
        // recycled.
        if (w <= thresh && h <= thresh) {
            return b;
        }

        // Past the limit the image is shrunk so its longer side lands at 0.703125 of the limit,
        // not at the limit itself. With the 3000 fallback that target is 2109: a 4000x3000 bitmap
        // gets ratio 2109/4000, about 0.527, giving 2109x1581.
        int targetThresh = (int) (thresh * 0.703125f);
        float ratio;
        // The ratio is taken from the width whenever the width is over the limit, otherwise from
        // the height. A bitmap over the limit on both sides is therefore scaled by its width
        // alone, so its height can stay above the target when it is taller than it is wide.
        if (w > thresh) {
            ratio = (float) targetThresh / (float) w;
        } else {
            ratio = (float) targetThresh / (float) h;
        }
        float afterW = w * ratio;
        float afterH = h * ratio;

        AppLog.Logger.log("GGGG checkNResizeBitmap resized bitmap before " + w + " " + h + " after : " + afterW + " " + afterH);

        // The pixels are handed to the native library first, and only then is the source bitmap
        // recycled. Reordering these lines would hand recycled pixels to the library. Callers must
        // not touch the bitmap they passed in once it has been resized, because it is recycled
        // here.
        ImageNativeLibrary il = new ImageNativeLibrary(b);
        b.recycle();
        MemoryLogger.logMemory();
        // Target dimensions are rounded down to even values
        int scaledW = (int) afterW;
        int scaledH = (int) afterH;
        // An odd dimension is reduced by one, so 1581 becomes 1580. Both output sides are
        // therefore even.
        il.scale(scaledW % 2 == 1 ? scaledW - 1 : scaledW, scaledH % 2 == 1 ? scaledH - 1 : scaledH,
                ImageNativeLibrary.ScaleMode.BilinearInterpolation);
        Bitmap result = il.takeBitmap();
        AppLog.Logger.log("GGGG checkNResizeBitmap resized bitmap result " + (result != null));

        return result;
    }

    private void animateFilterPanel(boolean show) {
        // Under either config flag, the toolbar is left exactly as it is.
        if (CameraConfig.defaultFlag | CameraConfig.premiumFlag) return;
        if (show) {
            AppLog.Logger.log("robin filter isShow : " + show);
            toolbarLayout.setVisibility(View.VISIBLE);
            toolbarLayout.clearAnimation();
            // Alpha is reset before the fade, so an interrupted earlier fade never leaves the
            // toolbar at a partial alpha.
            toolbarLayout.setAlpha(0.0f);
            toolbarLayout.animate().alpha(1.0f).setDuration(300).setListener(null).start();
        } else {
            AppLog.Logger.log("robin filter isShow : " + show);
            toolbarLayout.clearAnimation();
            toolbarLayout.setAlpha(1.0f);
            // The toolbar is only set to GONE after the fade-out, so it stays touchable while
            // fading.
            toolbarLayout.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (toolbarLayout != null) {
                        toolbarLayout.setVisibility(View.GONE);
                    }
                }
            }).start();
        }
    }

    private void dispatchNavigationCode(int index) {
        // While one navigation action is in progress, every further code is dropped until the flag
        // is cleared elsewhere.
        if (actionInProgress) {
            return;
        }
        switch (index) {
            case 200:
                actionInProgress = true;
                openFilter();
                showEditBars();
                break;
            case 100:
                actionInProgress = true;
                onClickView(bottomLabelThirteenth);
                showEditBars();
                break;
            case 101:
                // The tool opens directly only when the adjust panel is already showing. Otherwise
                // the code opens the face or body tab first, and it does not set actionInProgress,
                // so the same code can be sent again.
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    openFaceLift();
                } else {
                    onClickView(bottomLabelThirteenth);
                }
                showEditBars();
                break;
            case 102:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    startBlemish();
                } else {
                    onClickView(bottomLabelThirteenth);
                }
                showEditBars();
                break;
            case 103:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showSpring();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 104:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showPelvis();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 105:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    openFemaleBreast();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 106:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showWaist();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 107:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    AppLog.Logger.log("NAVI_BEAUTY_SOFTENING enterSkinSmooth");
                    actionInProgress = true;
                    enterSkinSmooth();
                } else {
                    AppLog.Logger.log("NAVI_BEAUTY_SOFTENING onClickView");
                    onClickView(bottomLabelThirteenth);
                }
                showEditBars();
                break;
            case 108:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    // Code 108 opens the same tool as 101, but it also marks beauty as pending.
                    beautyPending = true;
                    openFaceLift();
                } else {
                    onClickView(bottomLabelThirteenth);
                }
                showEditBars();
                break;
            case 109:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showFemaleAbsGuide();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 110:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showNose();
                } else {
                    onClickView(bottomLabelThirteenth);
                }
                showEditBars();
                break;
            case 111:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    enterWhitening();
                } else {
                    onClickView(bottomLabelThirteenth);
                }
                showEditBars();
                break;
            case 112:
                actionInProgress = true;
                onClickView(bodyTab);
                showEditBars();
                break;
            case 113:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    openMaleAbs();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 114:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showChestGuide();
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 115:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showSkinTone("frag_skintone");
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            case 116:
                if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
                    actionInProgress = true;
                    showSkinTone("frag_white_skintone");
                } else {
                    onClickView(bodyTab);
                }
                showEditBars();
                break;
            default:
                break;
        }
    }

    private void fadeTextView(boolean show) {
        if (hintText2 == null) {
            return;
        }
        // A fade is skipped when the view is already in the target state, which avoids restarting
        // a running fade.
        if (show) {
            if (hintText2.getVisibility() == View.VISIBLE) {
                return;
            }
        } else {
            if (hintText2.getVisibility() != View.VISIBLE) {
                return;
            }
        }
        hintText2.clearAnimation();
        // The view is made visible first so that the fade-out is actually seen, and it only
        // becomes GONE at the end.
        hintText2.setVisibility(View.VISIBLE);
        hintText2.setAlpha(1.0f);
        ObjectAnimator fade;
        if (show) {
            fade = ObjectAnimator.ofFloat(hintText2, View.ALPHA, 0f, 1.0f);
        } else {
            fade = ObjectAnimator.ofFloat(hintText2, View.ALPHA, 1.0f, 0f);
        }
        fade.setDuration(250);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!show) {
                    hintText2.setVisibility(View.GONE);
                }
            }
        });
        fade.start();
    }

    /**
     * This stops both frame animations if they are running. A background that is not an
     * AnimationDrawable throws ClassCastException, which is caught and logged here.
     */
    private void pauseEditing() {
        try {
            if (animViewStart != null) {
                AnimationDrawable frames = (AnimationDrawable) animViewStart.getBackground();
                if (frames != null && frames.isRunning()) {
                    frames.stop();
                }
            }
            if (animViewStop != null) {
                AnimationDrawable frames = (AnimationDrawable) animViewStop.getBackground();
                if (frames != null && frames.isRunning()) {
                    frames.stop();
                }
            }
        } catch (Exception e) {
            try {
                AppLog.Logger.log("morgan landing error : " + e.toString());
                e.printStackTrace();
            } catch (Exception innerException) {
                innerException.printStackTrace();
            }
        }
    }
}
