/*
 * Provides the shared base for beauty-edit panels: a fragment whose tool container slides up over
 * the edited image, with a slider, toggle, secondary and confirm buttons. findViews looks up and
 * styles the views and fits the preview size into the screen area above the panel. It also builds
 * fade animations for the buttons and slide animators for the container, then either lays out the
 * views or shows a progress bar while loading. enterAnim and exitAnim drive the slide in and out,
 * and the end of the slide-out removes the fragment. Subclasses supply setBusy and
 * releaseResources, while shared flags such as animating, panelOpen, exiting and locked gate
 * clicks and button animations.
 */
package com.zenvilin.album.camera.edit.beauty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.ActionCallback;
import com.zenvilin.album.camera.edit.FragmentEditImage;
import com.zenvilin.album.camera.ui.NaturalDialog;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;

public abstract class JPBeautyFragment extends NaturalFragment implements BeautyListener {

    /**
     * True from the start to the end of the slide-out; while set, clicks are ignored and back
     * handling won't call remove() again.
     */
    protected boolean exiting;
    protected String tag;
    /**
     * Set by setBitmapWithTag when a tag is given; findViews then shows the progress bar instead
     * of calling layoutViews.
     */
    protected boolean loading;
    protected int reserved;
    protected boolean fromCache;
    protected boolean locked;
    /**
     * Read by hideButtons and togglePanel; buttons are only hidden, or re-shown on panel close,
     * while this is true.
     */
    protected boolean buttonsShown;
    /**
     * Flipped by togglePanel; true means the buttons have been hidden and the toggle shows the
     * closed-eye icon.
     */
    protected boolean panelOpen;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    /**
     * Gates every animation and visibility change of bottomPanel; when false the bottom panel is
     * left untouched.
     */
    protected boolean showBottomPanel;
    protected ActionCallback editCallback;
    protected FragmentEditImage editImage;
    private FragmentEditImage.BooleanCallback toggleListener;
    /**
     * Passed to the confirm dialog and run on its positive answer; cleared in onDestroyView.
     */
    private Runnable pendingAction;
    protected Bitmap bitmap;
    private Animator showAnimator;
    /**
     * Preview width and height in pixels, index 0 and 1, computed in findViews to fit the area
     * above the panel.
     */
    protected int[] size;
    private Animator hideAnimator;
    /**
     * Stored by setRotation and applied in enterAnim, so the rotation must be set before the
     * fragment enters.
     */
    private float rotationAngle;
    private int rotationDuration;
    protected Animation showAnim;
    /**
     * True while showAnim or hideAnim is running; set by their listeners and read to skip
     * overlapping starts.
     */
    protected boolean animating;
    protected Animation hideAnim;
    protected boolean processing;
    protected int progressResId;
    protected int backgroundResId;
    protected int accentResId;
    protected int thumbResId;
    /**
     * 0.8 for quarter turns and 1 otherwise, set by rotateViews before it calls animateRotation.
     */
    private float rotationScale;
    /**
     * Cleared to null when the confirm dialog is answered either way.
     */
    private NaturalDialog activeDialog;
    protected ViewGroup container;
    protected SeekBar seekBar;
    protected ConstraintLayout toolLayout;
    protected TextView titleText;
    protected StartPointSeekBar startPointSeekBar;
    protected ConstraintLayout sliderLayout;
    protected ImageView leftIcon;
    protected ScaleTextView valueText;
    protected ImageView rightIcon;
    protected Button toggleButton;
    protected Button secondaryButton;
    protected Button confirmButton;
    protected ConstraintLayout bottomPanel;
    protected ProgressBar progressBar;
    protected LayoutHelper layoutHelper;

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void onProcessed() {
    }

    @Override
    public void onClear() {

    }

    @Override
    public void onProgress(int id, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onFinish() {

    }


    public boolean isLocked() {
        return locked;
    }

    /**
     * A non-forced call first clears animating, so the hide starts even in the middle of a running
     * animation. A forced call keeps the flag and does nothing while an animation runs. In both
     * cases nothing happens unless buttonsShown is true and hideAnim has been built by findViews.
     */
    protected void hideButtons(boolean force) {
        if (!force) {
            animating = false;
        }
        if (!animating && buttonsShown && hideAnim != null) {
            if (confirmButton != null) {
                confirmButton.clearAnimation();
                confirmButton.startAnimation(hideAnim);
            }
            if (secondaryButton != null) {
                secondaryButton.clearAnimation();
                secondaryButton.startAnimation(hideAnim);
            }
            // The bottom panel is only animated when showBottomPanel is set, and the hide listener
            // only makes it invisible in that case.
            if (bottomPanel != null && showBottomPanel) {
                bottomPanel.clearAnimation();
                bottomPanel.startAnimation(hideAnim);
            }
        }

    }

    /**
     * Example: rotation -90 or 270 gives abs 90 or 270, so the scale is 0.8; 0 or 180 keeps the
     * scale at 1.
     */
    public void rotateViews(float rotation, int duration) {
        rotationScale = 1f;
        if (Math.abs(rotation) == 90f || Math.abs(rotation) == 270f) {
            rotationScale = 0.8f;
        }

        animateRotation(rotation, duration, rotationScale);
    }

    /**
     * Both this fragment's bitmap and the shared last thumbnail must be present and not recycled;
     * the deferred checks in findViews and layoutViews detach the fragment when this fails.
     */
    protected boolean hasValidBitmap() {
        return bitmap != null && !bitmap.isRecycled() && CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled();
    }

    public boolean isProcessing() {
        return processing;
    }

    /**
     * On a null bitmap, a host that isn't a JPActivity causes the fragment to detach at once; the
     * field is assigned either way, so bitmap becomes null too.
     */
    public void setBitmap2(Bitmap bmp, boolean compress) {
        if (bmp == null) {
            if (getActivity() != null && getActivity() instanceof JPActivity) {
                ((JPActivity) getActivity()).isBackBlocked();
            } else {
                this.detachFragment();
            }
        }

        bitmap = bmp;
    }

    /**
     * A non-null tag marks the fragment as loading, which matters only if this runs before
     * findViews, where the flag chooses between the progress bar and layoutViews.
     */
    public void setBitmapWithTag(final Bitmap bmp, final boolean compress, final String tag) {
        if (tag != null) {
            loading = true;
        }
        setBitmap2(bmp, compress);
    }

    /**
     * Records whether the bitmap came from the cache, then takes the same path as
     * setBitmapWithTag.
     */
    public void setBitmapWithOptions(final Bitmap bmp, final boolean compress, final boolean fromCache, final String tag) {
        this.fromCache = fromCache;
        setBitmapWithTag(bmp, compress, tag);
    }

    /**
     * Only stores the values; nothing rotates until enterAnim calls rotateViews with them.
     */
    public void setRotation(float rotation, int duration) {
        this.rotationAngle = rotation;
        this.rotationDuration = duration;
    }

    /**
     * The tag defaults lazily to the subclass's simple name, so each subclass posts under its own
     * name unless a tag was set earlier.
     */
    protected void postSizeChanged(final int guideVideoId, final int captionId) {
        if (tag == null) tag = getClass().getSimpleName();
        EventBus.getInstance().post(new FragmentEditImage.LabelRange(tag, guideVideoId, captionId));
    }

    protected void layoutViews(final View parent) {

        // Runs after the current layout pass. If the bitmap or thumbnail is missing or recycled by
        // then, the fragment detaches and the edit callback is told it is done.
        parent.post(new Runnable() {
            @Override
            public void run() {
                if (!hasValidBitmap()) {
                    detachFragment();

                    if (editCallback != null)
                        editCallback.onDone();
                }
            }
        });

        // Dimension resources are converted to pixels through layoutHelper, which findViews must
        // have created first.
        final int padding = (int) layoutHelper.convertDimenToPx(R.dimen.seek_padding);
        layoutHelper.convertDimenToPx(R.dimen.scrollbar_size);
        final int padding_tall = (int) layoutHelper.convertDimenToPx(R.dimen.padding_medium);
        // Both sliders get 70% of the cached screen width, e.g. 1080 px gives 756 px; without a
        // cached point the width becomes 0.
        final int seek = HtmlHelper.cachedPoint == null ? 0 : (int) (HtmlHelper.cachedPoint.x * 0.7f);

        if (seekBar != null) {
            ViewGroup.LayoutParams rlp = seekBar.getLayoutParams();
            rlp.width = seek;
            seekBar.setLayoutParams(rlp);
            seekBar.setPadding(padding_tall, padding, padding_tall, padding);
        }

        if (startPointSeekBar != null) {
            ViewGroup.LayoutParams rlp = startPointSeekBar.getLayoutParams();
            rlp.width = seek;
            startPointSeekBar.setLayoutParams(rlp);
            // The start-point slider gets double top padding and its horizontal inset through
            // setLRPadding instead of view padding.
            startPointSeekBar.setPadding(0, padding * 2, 0, padding);
            startPointSeekBar.setLRPadding(padding_tall);
        }

        if (container != null) {
            final ViewGroup.LayoutParams plp = container.getLayoutParams();
            // The container takes the shared panel height and is raised above its siblings so it
            // draws over the preview.
            plp.height = HtmlHelper.pixelHeight;
            container.setLayoutParams(plp);
            container.bringToFront();
        }
    }

    protected void setShowBottomPanel(boolean flag) {
        this.showBottomPanel = flag;
    }

    /**
     * Opening swaps in the closed-eye icon and hides the buttons. Closing restores the eye icon
     * and shows the buttons again only if buttonsShown is set. In either case the listener
     * receives the new panelOpen value.
     */
    protected void togglePanel() {
        if (panelOpen) {
            panelOpen = false;
            if (toggleButton != null) {
                toggleButton.setBackgroundResource(R.drawable.beauty_eye);
            }
            if (buttonsShown)
                showButtons(false);
        } else {
            panelOpen = true;
            if (toggleButton != null) {
                toggleButton.setBackgroundResource(R.drawable.beauty_eye_close);
            }
            hideButtons(false);
        }
        if (toggleListener != null)
            toggleListener.onResult(panelOpen);
    }

    public void setToggleListener(FragmentEditImage.BooleanCallback callback) {
        this.toggleListener = callback;
    }

    public void setEditCallback(ActionCallback callback) {
        this.editCallback = callback;
    }

    /**
     * Rotates only the value text and the three buttons through their view property animators, and
     * only once the fragment's view exists. Exceptions are printed, not rethrown.
     */
    protected void animateRotation(float rotation, int duration, float scale) {

        View parent = getView();


        if (parent != null) {
            try {
                if (valueText != null)
                    valueText.animate().setDuration(duration).rotation(rotation);
                if (toggleButton != null)
                    toggleButton.animate().setDuration(duration).rotation(rotation);
                if (secondaryButton != null)
                    secondaryButton.animate().setDuration(duration).rotation(rotation);
                if (confirmButton != null)
                    confirmButton.animate().setDuration(duration).rotation(rotation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * editImage is found in findViews by the "frag_edit" tag, so this does nothing before
     * findViews or when no such fragment is attached.
     */
    protected void notifyEditImage(final boolean flag) {
        if (editImage != null) {
            editImage.setAutoApplied(flag);
        }

    }

    public void setPendingAction(Runnable action) {
        this.pendingAction = action;
    }

    /**
     * When called for the panel, it returns early if any of the buttons is already visible or an
     * animation is running, so a visible set isn't faded in twice. Other calls always restart
     * showAnim on each present view.
     */
    protected void showButtons(boolean fromPanel) {

        if (fromPanel) {
            if ((secondaryButton != null && secondaryButton.getVisibility() == View.VISIBLE)
                    || (bottomPanel != null && showBottomPanel && bottomPanel.getVisibility() == View.VISIBLE)
                    || (confirmButton != null && confirmButton.getVisibility() == View.VISIBLE) || animating)
                return;
        }

        if (secondaryButton != null) {
            secondaryButton.clearAnimation();
            secondaryButton.startAnimation(showAnim);
        }
        if (bottomPanel != null && showBottomPanel) {
            bottomPanel.clearAnimation();
            bottomPanel.startAnimation(showAnim);
        }
        if (confirmButton != null) {
            confirmButton.clearAnimation();
            confirmButton.startAnimation(showAnim);
        }

    }

    /**
     * Called with true when the slide-out starts and with false when it ends.
     */
    protected abstract void setBusy(final boolean flag);

    @Override
    public void detachFragment() {
        remove();
    }

    @Override
    protected void enterAnim() {
        // Applies the rotation stored by setRotation before the slide-in; showAnimator exists only
        // after findViews has run.
        rotateViews(rotationAngle, rotationDuration);
        if (showAnimator != null) {
            showAnimator.start();
        }
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {


        // When the slide-out ends, exiting and busy are cleared. The fragment is then removed
        // through the parent's child manager if it is nested, otherwise through the activity's
        // manager. commitNow removes it synchronously, and exceptions are printed.
        if (hideAnimator != null) {
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    exiting = false;
                    setBusy(false);
                    try {
                        if (getParentFragment() != null) {
                            getParentFragment().getChildFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                        } else if (getActivity() != null) {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(getCurrentFragment()).commitNow();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    exiting = true;
                    setBusy(true);
                }
            });
            hideAnimator.start();
        }
    }

    @Override
    protected void findViews(final View parent) {

        if (getActivity() == null)
            AppLog.Logger.log("start get acitivity is null");
        if (size != null)
            AppLog.Logger.log("width : " + size[0] + " height : " + size[1]);

        // Same deferred bitmap check as in layoutViews, queued here so it also runs while loading,
        // when layoutViews is skipped.
        parent.post(new Runnable() {
            @Override
            public void run() {
                if (!hasValidBitmap()) {
                    detachFragment();

                    if (editCallback != null)
                        editCallback.onDone();
                }
            }
        });

        layoutHelper = LayoutHelper.getInstance2(getContext());

        // Slider drawables are kept in fields so subclasses can read or replace them.
        thumbResId = R.drawable.beauty_seek_knob;
        progressResId = R.drawable.beauty_seek_progress;
        backgroundResId = R.drawable.beauty_progress_small;
        accentResId = R.drawable.beauty_seek_accent;

        try {
            container = parent.findViewById(R.id.fk_container);
            // An empty listener makes the container clickable so taps stop at the panel.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Consumes clicks so they don't reach views below the panel.
                }
            });
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        secondaryButton = (Button) parent.findViewById(R.id.btn_secondary);
        toolLayout = (ConstraintLayout) parent.findViewById(R.id.fk_button_layout);
        sliderLayout = parent.findViewById(R.id.seek_view);
        bottomPanel = parent.findViewById(R.id.bottom_layout_edit);
        valueText = parent.findViewById(R.id.txt_value);

        leftIcon = parent.findViewById(R.id.sticker_left);
        rightIcon = parent.findViewById(R.id.sticker_right);
        toggleButton = (Button) parent.findViewById(R.id.btn_toggle);
        progressBar = parent.findViewById(R.id.progressbar);
        titleText = parent.findViewById(R.id.txt_title);
        if (titleText != null) {
            layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.size_sp, titleText);
        }

        try {
            seekBar = (SeekBar) parent.findViewById(R.id.sticker_seekbar);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        confirmButton = (Button) parent.findViewById(R.id.btn_confirm);

        // The container is made fully opaque and, when found, given the shared panel height before
        // layout.
        if (container != null) {
            container.getLayoutParams().height = HtmlHelper.pixelHeight;
            container.setAlpha(1);
        } else {
            parent.findViewById(R.id.fk_container).setAlpha(1);
        }

        if (confirmButton != null) {
            confirmButton.setOnClickListener(this);
            confirmButton.setBackgroundResource(R.drawable.btn_edit_apply);
            layoutHelper.styleButton(confirmButton);
        }


        if (seekBar != null) {
            seekBar.setThumb(ContextCompat.getDrawable(getContext(), thumbResId));
            seekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), progressResId));
        }

        startPointSeekBar = parent.findViewById(R.id.seek_bar_start_pointer);
        if (startPointSeekBar != null) {
            startPointSeekBar.setValue(0);
        }

        // Fit the preview size into the area above the toolbar.
        size = new int[2];
        // Requires HtmlHelper.cachedPoint to be set. The bitmap is first scaled, up or down, to
        // the height left above the panel. Example: screen 1080x2340 with panel height 540 gives
        // oHeight 1800; a 3000x4000 bitmap has ratio 4000/1800 ≈ 2.22, so it becomes 1350x1800.
        final int oHeight = HtmlHelper.cachedPoint.y - HtmlHelper.pixelHeight;
        final int oWidth = HtmlHelper.cachedPoint.x;

        if (bitmap != null && !bitmap.isRecycled()) {
            if (bitmap.getHeight() != oHeight) {
                final float ratio = (float) bitmap.getHeight() / (float) oHeight;
                size[0] = (int) (bitmap.getWidth() / ratio);
                size[1] = (int) (bitmap.getHeight() / ratio);

            } else {
                size[0] = bitmap.getWidth();
                size[1] = bitmap.getHeight();
            }
        } else {
            // Without a usable bitmap, the size starts from the full cached screen size and is
            // clamped below.
            size[0] = HtmlHelper.cachedPoint.x;
            size[1] = HtmlHelper.cachedPoint.y;
        }

        // The width is clamped to the screen width while keeping the aspect ratio: continuing the
        // example, 1350 > 1080 gives ratio 1.25, so the size becomes 1080x1440.
        if (size[0] > oWidth) {
            final float ratio = (float) size[0] / (float) oWidth;
            size[0] = (int) (size[0] / ratio);
            size[1] = (int) (size[1] / ratio);
        }
        // A final cap scales down only, to the screen height minus the panel height and
        // pixelDepth. With a pixelDepth of 200, the limit is 1600, so 1440 stays as it is.
        final int resultHeight2 = HtmlHelper.cachedPoint.y - HtmlHelper.pixelHeight - HtmlHelper.pixelDepth;
        if (size != null && size[1] > resultHeight2) {
            final float ratio = (float) resultHeight2 / (float) size[1];
            size[0] = (int) (size[0] * ratio);
            size[1] = (int) (size[1] * ratio);
        }

        showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_sticker_show);
        // Views are made invisible when the fade-in starts and visible when it ends, and animating
        // is true in between.
        showAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (confirmButton != null)
                    confirmButton.setVisibility(View.INVISIBLE);
                if (secondaryButton != null) {
                    secondaryButton.setVisibility(View.INVISIBLE);
                }
                if (showBottomPanel && bottomPanel != null) {
                    bottomPanel.setVisibility(View.INVISIBLE);
                }
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (confirmButton != null)
                    confirmButton.setVisibility(View.VISIBLE);
                if (secondaryButton != null) {
                    secondaryButton.setVisibility(View.VISIBLE);
                }
                if (showBottomPanel && bottomPanel != null) {
                    bottomPanel.setVisibility(View.VISIBLE);
                }

                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_sticker_hide);
        // The fade-out hides the views only at its end; animating covers the run so showButtons
        // and hideButtons can skip overlapping starts.
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (confirmButton != null)
                    confirmButton.setVisibility(View.INVISIBLE);
                if (secondaryButton != null) {
                    secondaryButton.setVisibility(View.INVISIBLE);
                }
                if (showBottomPanel && bottomPanel != null) {
                    bottomPanel.setVisibility(View.INVISIBLE);
                }
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            editImage = (FragmentEditImage) getActivity().getSupportFragmentManager().findFragmentByTag("frag_edit");
        }

        // On large screens all three buttons get the same square size and margins. The same local
        // variables are then reused to give the bottom panel a width, a height and a top margin
        // from other dimensions.
        if (layoutHelper.isLargeScreen()) {
            int imgTab = (int) layoutHelper.convertDimenToPx(R.dimen.btn_img_size);
            int top = (int) layoutHelper.convertDimenToPx(R.dimen.padding_align);
            int right = (int) layoutHelper.convertDimenToPx(R.dimen.padding_align2);
            if (toggleButton != null) {
                ViewGroup.MarginLayoutParams para = (ViewGroup.MarginLayoutParams) toggleButton.getLayoutParams();
                para.width = imgTab;
                para.height = imgTab;
                para.topMargin = top;
                para.rightMargin = right;
                toggleButton.setLayoutParams(para);
            }
            if (secondaryButton != null) {
                ViewGroup.MarginLayoutParams para = (ViewGroup.MarginLayoutParams) secondaryButton.getLayoutParams();
                para.width = imgTab;
                para.height = imgTab;
                para.topMargin = top;
                para.rightMargin = right;
                secondaryButton.setLayoutParams(para);
            }
            if (confirmButton != null) {
                ViewGroup.MarginLayoutParams para = (ViewGroup.MarginLayoutParams) confirmButton.getLayoutParams();
                para.width = imgTab;
                para.height = imgTab;
                para.topMargin = top;
                para.rightMargin = right;
                confirmButton.setLayoutParams(para);
            }

            if (bottomPanel != null) {
                top = (int) layoutHelper.convertDimenToPx(R.dimen.btnh);
                imgTab = (int) layoutHelper.convertDimenToPx(R.dimen.tab_height);
                right = (int) layoutHelper.convertDimenToPx(R.dimen.padding_panel_top);

                ViewGroup.MarginLayoutParams para = (ViewGroup.MarginLayoutParams) bottomPanel.getLayoutParams();
                para.width = top;
                para.height = imgTab;
                para.topMargin = right;
                bottomPanel.setLayoutParams(para);
            }
        }

        if (secondaryButton != null) {
            layoutHelper.styleButton(secondaryButton);
        }
        if (toggleButton != null) {
            layoutHelper.styleButton(toggleButton);
        }

        // While loading, layoutViews is not called here and the progress bar is shown instead.
        if (!loading) {
            layoutViews(parent);
        } else {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        // The container slides up from a toolbar-height offset to 0 on enter, and back down on
        // exit, each over 300 ms.
        showAnimator = ObjectAnimator.ofFloat(container, View.TRANSLATION_Y,
                CameraConfig.toolbarHeight, 0);
        showAnimator.setDuration(300);

        hideAnimator = ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, 0,
                CameraConfig.toolbarHeight);
        hideAnimator.setDuration(300);

        // The preferences file is named by HtmlHelper.sourceTitle and opened privately; the editor
        // is kept in a protected field for subclasses.
        prefs = getContext().getSharedPreferences(HtmlHelper.sourceTitle, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.Logger.log("");
    }

    /**
     * Returns false outside processing and does nothing else. While processing, it removes the
     * fragment unless the slide-out is already running, and still returns false.
     */
    @Override
    public boolean onBackPressed() {
        if (isProcessing()) {
            if (!isProcessing())
                return true;
            if (!exiting)
                remove();
            return false;
        }
        return false;
    }

    /**
     * Clicks are swallowed while locked or during the slide-out, before the superclass sees them.
     * Confirm opens the dialog with the pending action, which may be null, and back goes through
     * onBackPressed.
     */
    @Override
    protected void onClickView(View v) {
        if (locked) return;
        if (exiting) return;
        super.onClickView(v);

        switch (v.getId()) {
            case R.id.btn_confirm: {
                if (pendingAction != null)
                    showConfirmDialog(pendingAction);
                else showConfirmDialog(null);
                break;
            }
            case R.id.btn_back: {
                onBackPressed();
                break;
            }
        }
    }

    private void showConfirmDialog(final Runnable action) {

        String title = getString(R.string.ok_cap);
        String msg = getString(R.string.msg_confirm_use_candy);
        // In the message, each period opens a colored font span and each comma closes it, so
        // toSpanned renders the text between them in that color.
        msg = msg.replace(".", "<font color='#454545'>");
        msg = msg.replace(",", "</font>");

        NaturalDialog confirmDialog = new NaturalDialog(getActivity(), HtmlHelper.toSpanned(msg), title, new BaseAlertDialog.DialogResultListener() {
            @Override
            public void onResultNegative(BaseAlertDialog dialog) {
                dialog.dismiss();
                activeDialog = null;
            }

            @Override
            public void onResultPositive(BaseAlertDialog dialog) {
                if (action != null)
                    action.run();
                dialog.dismiss();
                activeDialog = null;
            }
        }) {

            @Override
            protected void onInitLayout() {
                // The title image collapses to zero height, and the dialog body matches the panel
                // height plus pixelDepth.
                super.onInitLayout();
                View titleImg = findViewById(R.id.img_title);
                if (titleImg != null)
                    titleImg.getLayoutParams().height = 0;

                if (ly_dialog != null)
                    ly_dialog.getLayoutParams().height = HtmlHelper.pixelHeight + HtmlHelper.pixelDepth;
            }

            @Override
            protected int getChideLayoutRes() {
                return R.layout.fk_dialog_alert;
            }

        };

        confirmDialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
        confirmDialog.setCustomType(NaturalDialog.CustomType.CANDY_INDUCE.toString());

        confirmDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        AppLog.Logger.log("");
        super.onDestroy();

    }

    /**
     * releaseResources runs first, while the views are still reachable. The animators, which
     * target the container, the fade animations and the pending action are dropped before the root
     * view is recycled and super is called.
     */
    @Override
    public void onDestroyView() {
        AppLog.Logger.log("");
        releaseResources();
        showAnimator = null;
        hideAnimator = null;
        showAnim = null;
        hideAnim = null;
        pendingAction = null;

        ViewRecycler.recycleView(root);
        MemoryLogger.logMemory();
        super.onDestroyView();
    }


    /**
     * Called at the start of onDestroyView, before the animations are dropped and the root view is
     * recycled.
     */
    protected abstract void releaseResources();

    /**
     * These lifecycle callbacks only log an empty message around the superclass call.
     */
    @Override
    public void onDetach() {
        AppLog.Logger.log("");
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.Logger.log("");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.Logger.log("");
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.Logger.log("");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.Logger.log("");
    }

}
