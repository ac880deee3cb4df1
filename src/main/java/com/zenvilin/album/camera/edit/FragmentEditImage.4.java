package com.zenvilin.album.camera.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.logo.FragmentLogo;
import com.zenvilin.album.camera.edit.sticker.FragmentStickerEdit;
import com.zenvilin.album.camera.event.AdShowEvent;
import com.zenvilin.album.camera.filter.FilterViewModel;
import com.zenvilin.album.camera.gallery.FragmentAlbumDetail;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.FilterAdjuster;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.AppLog;

import f.a.n;

public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {
    private String currentTag;
    private PreviewView glView;
    private int logoIndex = -1;
    private Bitmap cachedBitmap;
    private int[] bitmapSize;
    private boolean fromAlbum;

    private ScaleTextView labelF;
    private ScaleTextView labelR;
    private ScaleTextView labelM;
    private ScaleTextView labelL;
    private ScaleTextView menuText9;
    private ScaleTextView menuText7;
    private CustomHorizontalScrollView hScrollView;

    private ScaleTextView directionLabel2;
    private ScaleTextView directionLabel4;
    private ScaleTextView directionLabel6;

    private ScaleTextView bottomLabelSeventh;

    private ScaleTextView bottomLabelTwelfth;
    private ScaleTextView hintLabel;
    private ScaleTextView hintText2;
    private ImageView logoView;
    private FragmentLogo logoFragment = null;
    private ScaleImageView smallImage;
    private boolean filterActive = false;
    private boolean filterActive2 = false;
    private ProgressBar loadingBar;

    private EditStateListener editListener2;
    private PointF logoOffset;
    public interface DismissCallback {
        void onDone();
    }

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    public static class IntPair {
        private int width;
        private int height;

        public IntPair(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    private FilterAdjuster exposureAdjuster;
    private FilterAdjuster cropTool;
    private FilterAdjuster faceEffect;

    private ImageView animViewStart;

    private ConstraintLayout beautyPanel;
    private ConstraintLayout beautyLayout;

    private ConstraintLayout panel3Layout;
    private ConstraintLayout bottomLayout;
    private ImageSaver imageSaver;
    private ConstraintLayout adjustPanel2;
    private ScaleImageView cropButton;
    private boolean autoBeautyDone;
    private boolean gpuReady;
    private FilterViewModel filterController;
    private ConstraintLayout bottomBar;
    private ConstraintLayout toolPanel2;

    private ScaleImageView cancelButton;

    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;

    public interface BooleanCallback {
        void onResult(boolean result);
    }
    private boolean applyOnSave = true;

    public interface EditStateListener {
        void onCancelled();
        void onCompleted();
    }
    private boolean hasChanges;

    private ConstraintLayout toolPanel;
    private View contentView;
    private View overlayView;
    private boolean controlsVisible;


    /**
     * Applies whichever edit tool is currently open and then returns. Checks run in a fixed order
     * and the first match wins, so an earlier branch shadows any later one that is also true.
     * Reordering the checks changes which tool gets applied when more than one is open.
     */
    private void applyEdit() {
        AppLog.debug("robin click applyEdit");
        // While gpuReady is true, this method does nothing at all. No tool is applied, no panel is
        // closed and nothing is tracked.
        if (gpuReady) {
            return;
        }
        AppLog.debug("robin click isAdjustMode() : " + isAdjustPanelShown());
        // The adjust panel is checked first, so it takes priority over every other tool.
        if (isAdjustPanelShown()) {
            // Without a preview or its shader there is nothing to apply, so the adjust panel is
            // left open unchanged.
            if (glView == null || glView.getShader() == null) {
                return;
            }
            // Analytics failures are swallowed so they can never block the edit from being
            // applied. The same pattern is used around every tracking call below.
            try {
                EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "adjust");
            } catch (Exception ignored) {}
            applyShader();
            // The check is repeated because applyShader() runs first and may already have changed
            // whether the panel is shown. dismissPanel() is only called if the panel is still up.
            if (isAdjustPanelShown()) {
                adjustFragment.dismissPanel();
            }
            return;
        }
        // The beauty, focusing and softening panels are shader-based. They are finished
        // synchronously through applyShader() and do not load a new bitmap.
        if (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) {
            // If a sub-menu is open inside the panel, the first tap only backs out of that menu. A
            // second tap is needed to apply the effect.
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }
            // The panel only closes when a shader was applied. Without a preview or shader it
            // stays visible and nothing is saved.
            if (glView != null && glView.getShader() != null) {
                try {
                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "whitening");
                } catch (Exception ignored) {}
                applyShader();
                setPanelVisible(false, beautyPanel);
            }
            return;
        }

        if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
            if (glView != null && glView.getShader() != null) {
                try {
                    EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "focusing");
                } catch (Exception ignored) {}
                applyShader();
                setPanelVisible(false, beautyLayout);
            }
            return;
        }


        if (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) {
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }

            // Unlike the two panels above, this event is tracked before the shader check, so it is
            // recorded even when nothing is applied.
            try {
                EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "softening");
            } catch (Exception ignored) {}

            if (glView != null && glView.getShader() != null) {
                applyShader();
                setPanelVisible(false, panel3Layout);
            }
            return;
        }


        // From here on, each tool fragment produces a new bitmap asynchronously. The pattern is
        // the same for each: show loadingBar on subscribe, install the result as
        // CameraConfig.lastThumbnail and in the preview, remove the fragment, confirm the save,
        // and hide loadingBar on success or error.
        if (getFaceLiftFragment() != null) {
            // As with the panels, an open sub-menu consumes the first tap.
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }
            try {
                // The tool works on the current CameraConfig.lastThumbnail. Its result replaces
                // that field, so the tools chain: each later edit starts from the previous tool's
                // output.
                n<Bitmap> task = getFaceLiftFragment()
                        .applyEffect(CameraConfig.lastThumbnail);
                // A null task means the tool has nothing to produce. In that case the method
                // returns without closing the fragment or showing loadingBar.
                if (task != null) {
                    task
                            .g(f.a.y.a.a())
                            .c(f.a.s.b.a.a())
                            .a(new f.a.p<Bitmap>() {
                                @Override
                                public void onSubscribe(f.a.t.b d) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                    // The same fragment serves two modes, and only the tracked
                                    // sub_category differs between them.
                                    if (getFaceLiftFragment().isLiquifyMode()) {
                                        AppLog.debug("casey liquify end");
                                        try {
                                            EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "liquify");
                                        } catch (Exception ignored) {}
                                    } else {
                                        try {
                                            EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "facelift");
                                        } catch (Exception ignored) {}
                                    }

                                    // The previous thumbnail is not recycled in this branch; it is
                                    // only replaced.
                                    CameraConfig.lastThumbnail = bitmap;
                                    glView.setImage(CameraConfig.lastThumbnail);
                                    // The fragment is fetched again here instead of being
                                    // captured, so this call depends on it still being attached
                                    // when the result arrives.
                                    getFaceLiftFragment().remove();
                                    confirmSave();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                    e.printStackTrace();
                                    // On error the fragment stays open and lastThumbnail is
                                    // unchanged, so the user can retry or cancel.
                                    showToast(true, getString(2131820769));
                                }
                            });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }



        if (getSpringFragment() != null) {
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }
            n<Bitmap> task = getSpringFragment()
                    .applyEffect();
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                // The old thumbnail is recycled before the new bitmap replaces it.
                                // This frees its pixel memory immediately instead of waiting for
                                // the garbage collector.
                                if (CameraConfig.lastThumbnail != null
                                        && !CameraConfig.lastThumbnail
                                        .isRecycled()) {
                                    CameraConfig.lastThumbnail
                                            .recycle();
                                    CameraConfig.lastThumbnail = null;
                                }
                                CameraConfig.lastThumbnail = bitmap;
                                // The new bitmap is handed to imageSaver so the saver can keep
                                // track of it. Only some branches make this call.
                                imageSaver.trackBitmap(bitmap);
                                glView.setImage(bitmap);

                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "spring");
                                } catch (Exception ignored) {}
                                // Here loadingBar is hidden only after the image is installed and
                                // the event tracked. In some other branches it is hidden first.
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                                getSpringFragment().remove();
                                confirmSave();
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                            }
                        });
            }
            return;
        }

        // Same flow as above. In this branch the previous thumbnail is not recycled.
        if (getNoseFragment() != null) {
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }
            try {
                n<Bitmap> task = getNoseFragment()
                        .applyEffect(CameraConfig.lastThumbnail);
                if (task != null) {
                    task
                            .g(f.a.y.a.a())
                            .c(f.a.s.b.a.a())
                            .a(new f.a.p<Bitmap>() {
                                @Override
                                public void onSubscribe(f.a.t.b d) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                    CameraConfig.lastThumbnail = bitmap;
                                    glView.setImage(CameraConfig.lastThumbnail);
                                    getNoseFragment().remove();
                                    confirmSave();
                                    try {
                                        EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "nose");
                                    } catch (Exception ignored) {}
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                    e.printStackTrace();
                                    showToast(true, getString(2131821223));
                                }
                            });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }


        if (getEyeFragment() != null) {
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }

            n<Bitmap> task = getEyeFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                                // The previous thumbnail is recycled before being replaced, as in
                                // the spring branch.
                                if (CameraConfig.lastThumbnail != null
                                        && !CameraConfig.lastThumbnail
                                        .isRecycled()) {
                                    CameraConfig.lastThumbnail
                                            .recycle();
                                    CameraConfig.lastThumbnail = null;
                                }
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(CameraConfig.lastThumbnail);
                                getEyeFragment().remove();
                                confirmSave();

                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "eye");
                                } catch (Exception ignored) {}
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                            }
                        });
            }
            return;
        }

        // This branch tracks under "body_finish"/"sexy", the same category used by the abs and
        // breast branches further down.
        if (findBreastFragment() != null) {
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }

            n<Bitmap> task = findBreastFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                if (CameraConfig.lastThumbnail != null
                                        && !CameraConfig.lastThumbnail
                                        .isRecycled()) {
                                    CameraConfig.lastThumbnail
                                            .recycle();
                                    CameraConfig.lastThumbnail = null;
                                }
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                findBreastFragment().remove();
                                confirmSave();
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }

                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
                                } catch (Exception ignored) {}
                            }

                            // The toast is shown before loadingBar is hidden; the order only
                            // affects what appears first on screen.
                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }


        if (findBlurFragment() != null) {
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }

            n<Bitmap> task = findBlurFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                findBlurFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "blemish");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }


        if (getDarkCircleFragment() != null) {
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }

            n<Bitmap> task = getDarkCircleFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getDarkCircleFragment().remove();
                                confirmSave();

                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "darkcircle");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }


        if (getSkintoneFragment() != null) {
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }
            n<Bitmap> task = getSkintoneFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {

                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getSkintoneFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "skintone");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }


        if (getSmileFragment() != null) {
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }

            n<Bitmap> task = getSmileFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getSmileFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "smile");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }


        if (getWaistFragment() != null) {
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }

            n<Bitmap> task = getWaistFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getWaistFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "waist");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }


        if (getPelvisFragment() != null) {
            if (isMenuVisible()) {
                onBackPressed();
                return;
            }

            n<Bitmap> task = getPelvisFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getPelvisFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "pelvis");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }

        // The tilt, crop, rotate, mosaic and auto-beauty tools have no sub-menu check. A tap
        // always applies them straight away.
        if (getTiltFragment() != null) {
            n<Bitmap> task = getTiltFragment().applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                                    CameraConfig.lastThumbnail.recycle();
                                    CameraConfig.lastThumbnail = null;
                                }
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getTiltFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "tilt");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }

        if (findCropFragment() != null) {
            n<Bitmap> task = findCropFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                if (CameraConfig.lastThumbnail != null
                                        && !CameraConfig.lastThumbnail
                                        .isRecycled()) {
                                    CameraConfig.lastThumbnail
                                            .recycle();
                                    CameraConfig.lastThumbnail = null;
                                }
                                // The crop result is registered with imageSaver before it becomes
                                // lastThumbnail.
                                imageSaver.trackBitmap(bitmap);
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                findCropFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "crop");
                                } catch (Exception ignored) {}
                                // Cropping can change the image size, so the small-image state is
                                // refreshed only after the new bitmap is installed.
                                updateSmallImageFlag();
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }

        if (getRotateFragment() != null) {
            n<Bitmap> task = getRotateFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                // The rotate result already has its rotation applied. The preview
                                // is therefore reset to NORMAL with no flips, so the rotation is
                                // not applied a second time.
                                glView.setOrientation(Rotation.NORMAL,
                                        false, false);
                                getRotateFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "rotate");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }

        if (getMosaicFragment() != null) {
            n<Bitmap> task = getMosaicFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                glView.setImage(bitmap);
                                getMosaicFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "mosaic");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }

        if (findAutoBeautyFragment() != null) {
            n<Bitmap> task = findAutoBeautyFragment()
                    .applyEffect(CameraConfig.lastThumbnail);
            if (task != null) {
                task
                        .g(f.a.y.a.a())
                        .c(f.a.s.b.a.a())
                        .a(new f.a.p<Bitmap>() {
                            @Override
                            public void onSubscribe(f.a.t.b d) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                CameraConfig.lastThumbnail = bitmap;
                                imageSaver.trackBitmap(CameraConfig.lastThumbnail);
                                glView.setImage(bitmap);
                                findAutoBeautyFragment().remove();
                                confirmSave();
                                try {
                                    EventTracker.getInstance(getContext()).trackEvent("beauty_finish", EventTracker.EventType.ACTION, "sub_category", "auto");
                                } catch (Exception ignored) {}
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(2131821223));
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }

        // Sticker finishing composites the stickers into the photo itself, instead of keeping them
        // as a separate layer.
        if (isStickerFragmentActive()) {
            // With no stickers placed, editing just ends. The photo is untouched and confirmSave()
            // is not called.
            if (stickerFragment.hasStickers()) {
                // Without a preview or shader the stickers cannot be baked in, so the state is set
                // to NEED_SAVE and the fragment stays open.
                if (glView == null || glView.getShader() == null) {
                    setEditState(EditFragment.SaveState.NEED_SAVE);
                    return;
                }

                try {
                    EventTracker.getInstance(getActivity()).trackDetail("Sticker_Ok", "Sticker", "Click", "true");
                } catch (Exception e) {
                    AppLog.debug("sendFirebaseAnalytics error");
                }

                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
                // captureFullBitmap receives a clone of the current shader, so later changes to
                // the preview's shader do not affect the capture.
                imageSaver.captureFullBitmap(CameraConfig.lastThumbnail, new ImageSaver.BitmapCallback() {

                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }
                        // A null or recycled result is treated as a failure. It marks the state
                        // NEED_SAVE and leaves lastThumbnail as it was.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            CameraConfig.lastThumbnail = bitmap;
                            imageSaver.trackBitmap(bitmap);
                            // These values give the image's placement inside the preview, which is
                            // centred on both axes. Example: a 1080x1920 view showing a 1080x1440
                            // image gives startX 0, startY 240 and bottomY 1680.
                            int startX = (glView.getWidth() - glView.getFinalWidth()) / 2;
                            int startY = (glView.getHeight() - glView.getFinalHeight()) / 2;
                            int bottomY = glView.getFinalHeight() + startY;
                            Point screenSize = HtmlHelper.cachedPoint;
                            // The sticker layer is drawn at screen size, minus the two HtmlHelper
                            // heights. This makes its coordinates match the preview's. Example: an
                            // 1080x2000 screen with heights 150 and 100 gives a 1080x1750 layer.
                            Bitmap bmp = Bitmap.createBitmap(
                                    screenSize.x,
                                    screenSize.y - HtmlHelper.pixelHeight - HtmlHelper.pixelDepth,
                                    Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            // The source rect's bottom simplifies to bottomY. With the numbers
                            // above it is (0, 240, 1080, 1680), which is the area where the image
                            // is drawn. That area is scaled onto the full thumbnail, so the
                            // sticker positions line up with the photo at any resolution.
                            stickerFragment.drawStickers(canvas);

                            // Cut the image area out of the sticker layer and draw it over the photo.
                            new Canvas(CameraConfig.lastThumbnail).drawBitmap(bmp,
                                    new Rect(startX, startY, bmp.getWidth() - startX,
                                            bmp.getHeight() - (bmp.getHeight() - bottomY)),
                                    new Rect(0, 0,
                                            CameraConfig.lastThumbnail.getWidth(),
                                            CameraConfig.lastThumbnail.getHeight()), new Paint(Paint.ANTI_ALIAS_FLAG));
                            if (CameraConfig.lastThumbnail != null) {
                                // The stickers are now baked into the bitmap and it is reloaded.
                                // The preview is given a plain BaseFilter shader because any
                                // filter effect is already part of the captured result.
                                glView.setShader(new Shader(new BaseFilter()));
                                glView.setImage(CameraConfig.lastThumbnail);
                            }

                            stickerFragment.exitEditing();
                            // The ripple effect is only re-enabled when applyOnSave is set; the
                            // same rule applies in the no-sticker path below.
                            if (applyOnSave) {
                                setRippleEnabled(true);
                            }
                            confirmSave();
                        } else {
                            setEditState(EditFragment.SaveState.NEED_SAVE);
                        }

                    }
                }, glView.getShader().clone());
            } else {
                stickerFragment.exitEditing();
                if (applyOnSave) {
                    setRippleEnabled(true);
                }
            }
            return;
        }
        if (findFilterFragment() != null) {
            // Filters in group 107 need a premium or default entitlement. Without one, an ad event
            // is posted and the filter is not applied. The callback is empty, so nothing is
            // applied after the ad either; a further tap is needed.
            if (filterController.getCurrentGroupId() == 107
                    && !CameraConfig.defaultFlag
                    && !CameraConfig.premiumFlag) {
                EventBus.getDefault().post(
                        new AdShowEvent(filterController.getCurrentFilterId(),
                                () -> {

                                }));
                return;
            }

            // Unlike the other branches, loadingBar is shown here but not hidden within this
            // method.
            if (glView != null && glView.getShader() != null) {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
                applyShader();
                setAdjustControlsVisible(false);
                findFilterFragment().remove();
            } else {
                setEditState(EditFragment.SaveState.NEED_SAVE);
            }
            return;
        }
        if (isLogoFragmentActive()) {
            try {
                EventTracker.getInstance(getContext()).trackEvent("edit_finish", EventTracker.EventType.ACTION, "sub_category", "watermark");
            } catch (Exception ignored) {}
            // The selected logo only counts while the logo view is visible. A selection on a
            // hidden view is ignored.
            if (logoFragment != null) {
                if (logoView != null && logoView.getVisibility() == View.VISIBLE) {
                    logoIndex = logoFragment.getSelectedIndex();
                    // The camera-wide settings are only changed for edits that did not come from
                    // the album and only when applyOnSave is true.
                    if (logoIndex > -1 && !fromAlbum && applyOnSave) {
                        CameraConfig.cameraId = logoIndex;
                        CameraConfig.smileShutter = logoIndex > -1;
                    }
                }
                // Turning the logo off overrides the selection made above. It resets both cameraId
                // and logoIndex to -1.
                if (!fromAlbum && applyOnSave) {
                    CameraConfig.smileShutter = !logoFragment.isOff();
                    if (!CameraConfig.smileShutter) {
                        CameraConfig.cameraId = -1;
                        logoIndex = -1;
                    }
                }

                // filterActive mirrors whether a logo is selected, with -1 meaning none.
                // applyLogoFilter() runs after this and can read the updated flag.
                if (logoIndex == -1) {
                    filterActive = false;
                } else {
                    filterActive = true;
                }
            }
            applyLogoFilter();
            if (logoFragment != null) {
                logoFragment.hideWithAnimation();
            }
            // The album pager, the preview and the adjust panel all slide back to y = 0 over 250
            // ms. This undoes the shift used while the logo panel was open.
            if (getActivity() != null) {
                FragmentAlbumDetail fm = (FragmentAlbumDetail)(
                        getActivity().getSupportFragmentManager()
                        .findFragmentByTag("frag_album_detail"));
                if (fm != null) {
                    if (fm.getViewPager() != null)
                        fm.getViewPager().animate()
                                .y(0)
                                .setDuration(250).start();
                }
            }
            if (glView != null) {
                ((View) glView).animate()
                        .y(0)
                        .setDuration(250).start();
            }
            if (adjustPanel2 != null) {
                adjustPanel2.animate()
                        .y(0)
                        .setDuration(250).start();
            }


            // The logo is shifted by half of logoOffset, with the vertical direction inverted.
            // Example: an offset of (40, 60) gives a translation of (20, -30). With no offset the
            // logo returns to (0, 0).
            float offsetX = 0.0f;
            float offsetY = 0.0f;
            if (logoOffset != null) {
                offsetX = logoOffset.x / 2f;
                offsetY = logoOffset.y / 2f;
            }
            if (logoView != null) {
                logoView.setTranslationX(offsetX);
                logoView.setTranslationY(-offsetY);
            }

            confirmSave();
            return;
        }

        // These four body branches call the subscribing chain on applyEffect's result without a
        // null check, unlike the branches above. They also have no sub-menu check.
        if (getMaleAbsFragment() != null) {
            getMaleAbsFragment()
                    .applyEffect(CameraConfig.lastThumbnail)
                    .g(f.a.y.a.a())
                    .c(f.a.s.b.a.a())
                    .a(new f.a.p<Bitmap>() {
                        @Override
                        public void onSubscribe(f.a.t.b d) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            // The old thumbnail is only recycled when the tool returned a
                            // different bitmap. If the tool hands back the same instance,
                            // recycling it would destroy the result that is about to be shown.
                            if (bitmap != CameraConfig.lastThumbnail
                                    && CameraConfig.lastThumbnail != null
                                    && !CameraConfig.lastThumbnail
                                    .isRecycled()) {
                                CameraConfig.lastThumbnail
                                        .recycle();
                                CameraConfig.lastThumbnail = null;
                            }
                            CameraConfig.lastThumbnail = bitmap;
                            glView.setImage(bitmap);
                            getMaleAbsFragment().remove();
                            confirmSave();
                            if (loadingBar != null) {
                                loadingBar.setVisibility(
                                        View.GONE);
                            }
                            try {
                                EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
                            } catch (Exception ignored) {}
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            showToast(true, getString(2131821223));
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    });
            return;
        }
        if (getFemaleAbsFragment() != null) {
            getFemaleAbsFragment()
                    .applyEffect(CameraConfig.lastThumbnail)
                    .g(f.a.y.a.a())
                    .c(f.a.s.b.a.a())
                    .a(new f.a.p<Bitmap>() {
                        @Override
                        public void onSubscribe(f.a.t.b d) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (bitmap != CameraConfig.lastThumbnail
                                    && CameraConfig.lastThumbnail != null
                                    && !CameraConfig.lastThumbnail
                                    .isRecycled()) {
                                CameraConfig.lastThumbnail
                                        .recycle();
                                CameraConfig.lastThumbnail = null;
                            }
                            CameraConfig.lastThumbnail = bitmap;
                            glView.setImage(bitmap);

                            getFemaleAbsFragment().remove();
                            confirmSave();

                            if (loadingBar != null) {
                                loadingBar.setVisibility(
                                        View.GONE);
                            }

                            try {
                                EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
                            } catch (Exception ignored) {}
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            showToast(true, getString(2131821223));
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    });
            return;
        }
        if (getFemaleBreastFragment() != null) {
            getFemaleBreastFragment()
                    .applyEffect(CameraConfig.lastThumbnail)
                    .g(f.a.y.a.a())
                    .c(f.a.s.b.a.a())
                    .a(new f.a.p<Bitmap>() {
                        @Override
                        public void onSubscribe(f.a.t.b d) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (bitmap != CameraConfig.lastThumbnail
                                    && CameraConfig.lastThumbnail != null
                                    && !CameraConfig.lastThumbnail
                                    .isRecycled()) {
                                CameraConfig.lastThumbnail
                                        .recycle();
                                CameraConfig.lastThumbnail = null;
                            }
                            CameraConfig.lastThumbnail = bitmap;
                            glView.setImage(bitmap);

                            getFemaleBreastFragment().remove();
                            confirmSave();

                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }

                            try {
                                EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
                            } catch (Exception ignored) {}
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            showToast(true, getString(2131821223));
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    });
            return;
        }
        if (findAbsFragment() != null) {
            findAbsFragment()
                    .applyEffect(CameraConfig.lastThumbnail)
                    .g(f.a.y.a.a())
                    .c(f.a.s.b.a.a())
                    .a(new f.a.p<Bitmap>() {
                        @Override
                        public void onSubscribe(f.a.t.b d) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (bitmap != CameraConfig.lastThumbnail
                                    && CameraConfig.lastThumbnail != null
                                    && !CameraConfig.lastThumbnail
                                    .isRecycled()) {
                                CameraConfig.lastThumbnail
                                        .recycle();
                                CameraConfig.lastThumbnail = null;
                            }
                            CameraConfig.lastThumbnail = bitmap;
                            glView.setImage(bitmap);
                            findAbsFragment().remove();
                            confirmSave();
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                            try {
                                EventTracker.getInstance(getContext()).trackEvent("body_finish", EventTracker.EventType.ACTION, "sub_category", "sexy");
                            } catch (Exception ignored) {}
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            showToast(true, getString(2131821223));
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    });
            return;
        }
        // This is reached only when no tool or panel is open; in that case the tap leaves edit
        // mode.
        exitEditMode();

        // The result of isBackBlocked() is not used here. It is only called for whatever effect
        // the call has on the activity.
        if (getActivity() != null) {
            ((JPActivity) getActivity()).isBackBlocked();
        }
    }

}
