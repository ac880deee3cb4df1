/*
 * Provides a bulge editing screen built around a BulgeBreastView. layoutViews sizes the layout and
 * gives the view the bitmap, and the seek bar and touch handlers are installed in onSizeChanged.
 * Releasing the seek bar disables it, shows the progress bar and asks the view to process at that
 * strength. The view reports back through onProgress, which re-enables input and refreshes the
 * undo and redo icons. One touch listener handles undo, redo and hold-to-compare, and applyEffect
 * returns the view's save Single.
 */
package com.zenvilin.album.camera.edit.body;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.ui.BulgeBreastView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.AppLog.Logger;

import io.reactivex.Single;

/**
 * 丰胸界面
 */
public class FragmentBreast extends JPBeautyFragment {

    /**
     * Holds the edit and its undo/redo state, queried through isUndo and isRedo; it is destroyed
     * and recycled in releaseResources.
     */
    private BulgeBreastView bulgeView;

    public static FragmentBreast newInstance() {
        return new FragmentBreast();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_breast;
    }

    @Override
    protected void init() {

    }

    /**
     * Returns false while exiting or while the progress bar shows. Undo and redo are consumed but
     * do nothing while compare is held.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (exiting) {
                return false;
            }
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                return false;
            }
            switch (view.getId()) {
                case R.id.fk_button_layout:
                    if (locked) {
                        return true;
                    }
                    // A press previews the undo icon with the inherited backgroundResId drawable
                    // when an undo step exists. The undo itself runs only on ACTION_UP, and
                    // onProcessed then resets the seek bar and icons.
                    final int once = motionEvent.getAction() & MotionEvent.ACTION_MASK;
                    if (once == MotionEvent.ACTION_DOWN) {
                        if (bulgeView.isUndo()) {
                            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), backgroundResId, null));
                        }
                    } else if (once == MotionEvent.ACTION_UP) {
                        bulgeView.undo();
                        onProcessed();
                    }
                    break;
                case R.id.seek_view:
                    if (locked) {
                        return true;
                    }
                    // Same pattern for redo, using accentResId on press.
                    int twice = motionEvent.getAction() & MotionEvent.ACTION_MASK;
                    if (twice == MotionEvent.ACTION_DOWN) {
                        if (bulgeView.isRedo()) {
                            rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), accentResId, null));
                        }
                    } else if (twice == MotionEvent.ACTION_UP) {
                        bulgeView.redo();
                        onProcessed();
                    }
                    break;
                case R.id.btn_secondary:
                    // 点击按住图片查看原图
                    final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
                    // Holding sets locked, which blocks undo, redo, clicks and seek bar handling
                    // until ACTION_UP or ACTION_CANCEL clears it.
                    if (action == MotionEvent.ACTION_DOWN) {
                        FragmentBreast.this.locked = true;
                        FragmentBreast.this.secondaryButton.setBackgroundResource(R.drawable.round_unfold_panel_shown);
                        bulgeView.showOriginalBitmap(true);
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        FragmentBreast.this.locked = false;
                        FragmentBreast.this.secondaryButton.setBackgroundResource(R.drawable.round_unfold_panel);
                        bulgeView.showOriginalBitmap(false);
                    }
                    notifyEditImage(FragmentBreast.this.locked);
                    break;
            }
            return true;
        }
    };

    /**
     * Falls back to CameraConfig.lastThumbnail when this fragment has no bitmap.
     */
    private void setupBulgeView() {
        bulgeView.setActivity(getActivity());
        if (bitmap != null) {
            bulgeView.setData(bitmap, size, progressBar, this);
        } else {
            bulgeView.setData(CameraConfig.lastThumbnail, size, progressBar, this);
        }

    }

    @Override
    protected void releaseResources() {
        if (null != bulgeView) {
            bulgeView.destory();
            ViewRecycler.recycleView(bulgeView);
        }
        // Also drops the touch listener reference after the view is destroyed and recycled.
        this.touchListener = null;
    }

    /**
     * Disables the seek bar and returns null if the progress bar is already visible; otherwise it
     * shows the progress bar and returns bulgeView.saveBitmap. When that is null, the progress bar
     * and seek bar are restored. When a Single is returned, both stay in their busy state.
     */
    public Single<Bitmap> applyEffect(Bitmap bitmap) {
        if (seekBar != null) {
            seekBar.setEnabled(false);
        }
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> result = bulgeView.saveBitmap(bitmap);
        if (result != null) {
            return result;
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (seekBar != null) {
                seekBar.setEnabled(true);
            }
            return null;
        }
    }

    @Override
    protected void setBusy(boolean status) {
        if (bulgeView != null) {
            // The busy state is forwarded to the view as its hide status.
            bulgeView.setHideStatus(status);
        }
    }

    @Override
    protected void layoutViews(View view) {
        super.layoutViews(view);
        bulgeView = root.findViewById(R.id.bulge_breast_view);

        // The main layout takes the shared pixelHeight, a white background and the front of the
        // z-order; bottomPanel is brought to front later so it stays above it.
        ConstraintLayout mainLayout = root.findViewById(R.id.blue_layout);
        ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
        params.height = HtmlHelper.pixelHeight;
        mainLayout.setLayoutParams(params);
        mainLayout.setBackgroundColor(Color.WHITE);

        showBottomPanel = true;
        // A zero measure spec is UNSPECIFIED, so the seek bar gets a measured size before layout.
        seekBar.measure(0, 0);
        titleText = root.findViewById(R.id.title_label);
        root.findViewById(R.id.blue_layout).bringToFront();
        toggleButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        if (titleText != null) {
            layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.font_size_headline, titleText);
        }
        setupBulgeView();

        // The pending action resets the edit: buttons hidden, area not moved, seek bar at 0 and
        // the view reset.
        setPendingAction(() -> {
            if (bulgeView != null) {
                showBottomPanel = true;
                hideButtons(false);

                bulgeView.setAreaMoved(false);
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                bulgeView.reset();
            }
            com.zenvilin.base.util.MemoryLogger.logMemory();
        });
        bottomPanel.bringToFront();
        postSizeChanged(R.raw.guide_sexy, R.string.jp_bulge_breast_guide);
        Logger.log("end");
    }


    /**
     * Resets the seek bar to 0 and switches each undo/redo icon between opened and closed,
     * depending on whether a step is available.
     */
    @Override
    public void onProcessed() {
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        if (bulgeView.isUndo()) {
            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_jp_undo_opened, null));
        } else {
            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_jp_undo_closed, null));
        }
        if (bulgeView.isRedo()) {
            rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_jp_redo_opened, null));
        } else {
            rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_jp_redo_closed, null));
        }
    }

    /**
     * Consumes back while not processing, and closes an open panel (ending the view's move mode)
     * before deferring to the base class.
     */
    @Override
    public boolean onBackPressed() {
        if (!processing) {
            return true;
        }
        if (panelOpen) {

            togglePanel();
            bulgeView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Locked or exiting ignores clicks. Otherwise the base handler runs first, and the toggle
     * button then flips the panel and keeps the view in move mode while it is open.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(View view) {
        if (locked) {
            return;
        }
        if (exiting) {
            return;
        }

        super.onClickView(view);

        if (view.getId() == R.id.btn_toggle) {
            if (bulgeView == null) {
                return;
            }

            togglePanel();
            bulgeView.setAreaMoved(false);
            bulgeView.setMoving(panelOpen);
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // The seek bar listener, the processing flag and the touch listeners are all set up here,
        // so input is handled only after this callback.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Dragging changes nothing; the effect is applied only when tracking stops.
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }

                if (locked) {
                    return;
                }

                // Starting a drag reveals the buttons if the compare button is still invisible.
                if (FragmentBreast.this.secondaryButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
                buttonsShown = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }

                if (locked) {
                    return;
                }

                if (FragmentBreast.this.seekBar == null || FragmentBreast.this.progressBar == null) {
                    return;
                }
                // Input stays disabled and the image is marked as being edited until onProgress
                // reports completion; the release value is kept in reserved.
                FragmentBreast.this.seekBar.setEnabled(false);
                notifyEditImage(true);
                progressBar.setVisibility(View.VISIBLE);
                reserved = seekBar.getProgress();
                bulgeView.processBulgeBreast(reserved);
            }
        });

        processing = true;
        secondaryButton.setOnTouchListener(touchListener);
        toolLayout.setOnTouchListener(touchListener);
        sliderLayout.setOnTouchListener(touchListener);
    }

    /**
     * Completion callback from the view: re-enables the seek bar, hides the progress bar,
     * refreshes the icons and clears the edit flag set when tracking stopped.
     */
    @Override
    public void onProgress(int x1, int y1, int x2, int y2) {
        if (seekBar != null) {
            seekBar.setEnabled(true);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (bulgeView.isUndo()) {
            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_jp_undo_opened, null));
        } else {
            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_jp_undo_closed, null));
        }
        if (bulgeView.isRedo()) {
            rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_jp_redo_opened, null));
        } else {
            rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_jp_redo_closed, null));
        }
        notifyEditImage(false);
    }

}
