/*
 * Runs the mosaic editing screen on top of the shared beauty-fragment base, with a MosaicImageView
 * doing the actual painting. layoutViews finds the view, gives it the bitmap, progress bar and a
 * listener, and queues a reset. onSizeChanged then wires the seek bar to brush size and attaches
 * one shared touch listener to three controls: hold-to-compare, undo and redo. After every undo,
 * redo or reset, onProcessed refreshes the two icons from the view's isUndo/isRedo state. The
 * exiting and locked flags gate all input, and locked stays set while the compare button is held.
 */
package com.zenvilin.album.camera.edit;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.ui.BlurImageView;
import com.zenvilin.album.camera.ui.MosaicImageView;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.ViewRecycler;

import io.reactivex.Single;

public class FragmentMosaic extends JPBeautyFragment {

    private MosaicImageView mosaicView;
    /**
     * Shared by toolLayout, secondaryButton and sliderLayout and routed by view id; it returns
     * true for every id it sees while not exiting, so it consumes those touches.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) return false;
            switch (v.getId()) {
                case R.id.btn_secondary:
                    // Holding the button shows the original image
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // locked blocks the undo, redo, seek bar and click handlers until the
                            // finger lifts or the gesture is cancelled.
                            locked = true;
                            secondaryButton.setBackgroundResource(R.drawable.area_selected);
                            mosaicView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            locked = false;
                            secondaryButton.setBackgroundResource(R.drawable.area_unselected);
                            mosaicView.showOriginalBitmap(false);
                            break;
                    }
                    // Runs for every event on this button, including moves, passing the current
                    // locked state.
                    notifyEditImage(locked);
                    break;
                case R.id.fk_button_layout:
                    if (locked) break;
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            if (mosaicView.isUndo()) {
                                // Gives press feedback only when an undo is available; the real
                                // undo waits for ACTION_UP.
                                leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), backgroundResId, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // onProcessed runs after the step so the icons follow the new history
                            // state.
                            mosaicView.undo();
                            onProcessed();
                            break;
                    }
                    break;
                case R.id.seek_view:
                    if (locked) break;
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            if (mosaicView.isRedo()) {
                                rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), accentResId, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            mosaicView.redo();
                            onProcessed();
                            break;
                    }
                    break;
            }
            return true;
        }
    };

    public static FragmentMosaic newInstance() {
        FragmentMosaic fragment = new FragmentMosaic();

        return fragment;
    }

    /**
     * The callback forwards the view's undo flag to the parent editor's auto-apply setting; it
     * does nothing when editImage is null.
     */
    private void setupMosaicData() {
        mosaicView.setData(bitmap, size, progressBar, this, new BlurImageView.OnProcessingListener() {
            @Override
            public void onProcessing(boolean undo) {
                FragmentEditImage f = FragmentMosaic.this.editImage;
                if (f != null) f.setAutoApplied(undo);
            }
        });
    }

    @Override
    protected void releaseResources() {
        if (mosaicView != null) {
            // Nulling the listener after recycling drops its reference to this fragment once the
            // views are released.
            mosaicView.destory();
            ViewRecycler.recycleView(mosaicView);
        }
        touchListener = null;
    }

    @Override
    protected void setBusy(final boolean visible) {
        if (mosaicView != null) {
            // While busy, the mosaic view is switched to its hidden state through setHideStatus.
            mosaicView.setHideStatus(visible);
        }
    }

    @Override
    protected void layoutViews(View view) {
        super.layoutViews(view);
        mosaicView = root.findViewById(R.id.mosaic_view);

        // Keeps the bottom panel drawn above the mosaic view that shares its parent.
        if (bottomPanel != null) bottomPanel.bringToFront();
        if (toggleButton != null) toggleButton.setOnClickListener(this);
        if (titleText != null) titleText.setText(getString(R.string.button_mosaic));

        // These ids are stored on the base-class fields as well as applied to the seek bar right
        // away.
        thumbResId = R.drawable.button_mosaic_edit;
        progressResId = R.drawable.seekbar_mosaic_edit;
        seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), thumbResId, null));
        seekBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), progressResId, null));

        showBottomPanel = true;

        // Must run after mosaicView is found, because setData is called on it.
        setupMosaicData();
        // The queued action resets the mosaic and refreshes the icons; the null check covers the
        // view already being released when it runs.
        setPendingAction(new Runnable() {
            @Override
            public void run() {
                if (mosaicView != null) {
                    mosaicView.reset();
                    onProcessed();
                }
            }
        });
        Logger.debug("end");
    }

    /**
     * Also sets buttonsShown before showing the buttons; both icons are chosen only from the
     * current isUndo/isRedo state.
     */
    @Override
    public void onProcessed() {
        buttonsShown = true;
        showButtons(true);
        if (mosaicView.isUndo()) {
            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_selection_undo_selected, null));
        } else {
            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_selection_undo, null));
        }

        if (mosaicView.isRedo()) {
            rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_selection_reset, null));
        } else {
            rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_selection_reset_disabled, null));
        }
    }

    @Override
    public boolean onBackPressed() {
        // While the panel is open, Back closes it and stops moving mode instead of leaving the
        // screen.
        if (panelOpen) {
            togglePanel();
            mosaicView.setMoving(false);
            return true;
        }

        return super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        // Checks happen before super.onClickView, so a locked or exiting screen ignores clicks
        // entirely, including those the base class would handle.
        if (locked) return;
        if (exiting) return;
        super.onClickView(v);

        if (v.getId() == R.id.btn_toggle) {
            if (mosaicView == null) return;
            togglePanel();
            // Moving mode follows the panel's state after the toggle, so opening the panel turns
            // it on.
            mosaicView.setMoving(panelOpen);
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Input listeners are attached here, not in layoutViews; until this runs, the slider and
        // buttons have no handlers from this class.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) return;
                if (locked) return;
                // The 10 offset sets the smallest brush size: progress 0 gives size 10, and
                // progress 40 gives 50.
                mosaicView.setBubbleSize(progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (locked) return;
                mosaicView.showCircle(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (locked) return;
                mosaicView.showCircle(false);
            }
        });

        processing = true;

        toolLayout.setOnTouchListener(touchListener);
        secondaryButton.setOnTouchListener(touchListener);
        sliderLayout.setOnTouchListener(touchListener);
    }

    @Override
    public void onProgress(final int acneCount, final int adjustType, final int pimpleType, final int redEyeType) {

    }

    /**
     * A visible progress bar is taken to mean a save is already running, so a second call returns
     * null without starting another. Otherwise the bar is shown and the work goes to the mosaic
     * view.
     */
    public Single<Bitmap> applyEffect(final Bitmap original) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) return null;
            progressBar.setVisibility(View.VISIBLE);
        }

        final Single<Bitmap> source = mosaicView.saveBitmap(original);
        if (source != null) return source;

        // The bar is hidden again only when no Single came back; if a Single is returned, the bar
        // stays visible here.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        return null;
    }

    @Override
    public void onClear() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_mosaic;
    }

    @Override
    protected void init() {

    }
}
