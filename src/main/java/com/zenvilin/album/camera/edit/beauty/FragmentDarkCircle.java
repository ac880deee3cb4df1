/*
 * Hosts a dark-circle retouch editor on a DarkCircleView inside the shared beauty fragment base.
 * layoutViews finds the view, sizes the tool panel, loads the source bitmap or else the last
 * camera thumbnail, and queues a reset. onSizeChanged then attaches the slider and one shared
 * touch listener for undo, redo and compare. onClear restores margins and pushes the default
 * strength into both slider and view. applyEffect returns the saved bitmap as a Single, and
 * releaseResources destroys and recycles the view.
 */
package com.zenvilin.album.camera.edit.beauty;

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
import com.zenvilin.album.camera.ui.DarkCircleView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;

import io.reactivex.Single;

public class FragmentDarkCircle extends JPBeautyFragment {
    public static FragmentDarkCircle newInstance() {
        return new FragmentDarkCircle();
    }
    /**
     * Default slider value restored by onClear; the view receives it plus 15, so 15 becomes 30.
     */
    private int progress = 15;
    private DarkCircleView darkCircleView;
    /**
     * Dispatches by view id for undo, redo and compare. It returns false only while exiting. While
     * locked, the undo and redo cases return true at once, consuming the event without acting on
     * it.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(exiting){
                return false;
            }
            switch (v.getId()) {
                case R.id.fk_button_layout: {
                    if(locked){
                        return true;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // The undo icon gets a pressed look only when undo is possible;
                            // release always undoes and lets onProcessed redraw both icons.
                            if (darkCircleView.isCanUndo()) {
                                leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), backgroundResId, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            darkCircleView.undo();
                            onProcessed();
                            break;
                    }
                    break;
                }
                case R.id.seek_view: {
                    if(locked){
                        return true;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Mirror of the undo case, for redo and the right icon.
                            if (darkCircleView.isCanRedo()) {
                                rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), accentResId, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            darkCircleView.redo();
                            onProcessed();
                            break;
                    }
                    break;
                }
                case R.id.btn_secondary: {
                    // the original image is shown while the button is held down
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // While held, locked blocks undo, redo, the slider and clicks; release
                            // or cancel clears it. notifyEditImage then receives the current value
                            // on every event for this button, including moves.
                            locked = true;
                            secondaryButton.setBackgroundResource(R.drawable.rect_ripple_round_black_30);
                            darkCircleView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            locked = false;
                            secondaryButton.setBackgroundResource(R.drawable.rect_ripple_round_black_25);
                            darkCircleView.showOriginalBitmap(false);
                            break;
                    }

                    notifyEditImage(locked);
                    break;
                }
            }
            return true;
        }
    };
    /**
     * The activity is set on the view before its data. When the fragment has no bitmap, the last
     * camera thumbnail from CameraConfig is used as the source instead.
     */
    private void setupDarkCircleView() {
        darkCircleView.setActivity(getActivity());
        if (bitmap != null)
            darkCircleView.setData(bitmap, size, progressBar, this);
        else
            darkCircleView.setData(CameraConfig.lastThumbnail, size, progressBar, this);
    }

    @Override
    protected void init() { }

    @Override
    protected void releaseResources() {
        // The null check covers a release that happens before layoutViews has run.
        if (darkCircleView != null) {
            darkCircleView.setOnTouchListener(null);
            darkCircleView.destory();
            ViewRecycler.recycleView(darkCircleView);
        }
        touchListener = null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_darkcircles;
    }

    @Override
    protected void setBusy(boolean busy) {
        if (darkCircleView != null) {
            darkCircleView.setHideStatus(busy);
        }
    }

    @Override
    protected void layoutViews(View v) {
        super.layoutViews(v);
        // The panel is set up the same way as the other beauty screens: a fixed pixel height from
        // HtmlHelper, a white background, and raised to the front.
        darkCircleView = root.findViewById(R.id.SkinColorView);

        final ViewGroup rectView = (ConstraintLayout) root.findViewById(R.id.tool_layout);
        ViewGroup.LayoutParams params = rectView.getLayoutParams();
        params.height = HtmlHelper.pixelHeight;
        rectView.setLayoutParams(params);
        rectView.setBackgroundColor(Color.WHITE);

        if(titleText!=null) {
            titleText.setText(getString(R.string.dark_circle));
        }
        toggleButton.setOnClickListener(this);
        root.findViewById(R.id.tool_layout).bringToFront();
        showBottomPanel = true;


        // Large screens get scaled padding, a scaled thumb offset and slightly unequal left and
        // right margins.
        if (layoutHelper.isLargeScreen()) {
            int padding = (int) layoutHelper.getScaledDimension(R.dimen.x_50);
            seekBar.setPadding(padding, seekBar.getPaddingTop(), padding, seekBar.getPaddingBottom());
            seekBar.setThumbOffset((int) layoutHelper.getScaledDimension(R.dimen.x_40));
            ViewGroup.MarginLayoutParams seekBarParams = (ViewGroup.MarginLayoutParams) seekBar.getLayoutParams();
            seekBarParams.leftMargin = (int) layoutHelper.getScaledDimension(R.dimen.x_14);
            seekBarParams.rightMargin = (int) layoutHelper.getScaledDimension(R.dimen.x_15);
            seekBar.setLayoutParams(seekBarParams);
        }

        // The view is given its source before the reset is queued.
        setupDarkCircleView();
        setPendingAction(new Runnable() {
            @Override
            public void run() {
                if (darkCircleView != null) {
                    darkCircleView.reset();
                }
                MemoryLogger.logMemory();
            }
        });
        postSizeChanged(R.raw.guide_darkcircle, R.string.adjust_dark_circle);

        Logger.log("end");
    }

    /**
     * A visible progress bar means a save is running, and null is returned. If the view yields no
     * Single the bar is hidden again; otherwise it stays shown here.
     */
    public Single<Bitmap> applyEffect(Bitmap bitmap) {
        if(progressBar!=null){
            if(progressBar.getVisibility()==View.VISIBLE){
                return null;
            }

            progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> observable = darkCircleView.saveBitmap(bitmap);
        if(observable != null){
            return observable;
        }
        if(progressBar!=null){
            progressBar.setVisibility(View.GONE);
        }
        return null;
    }

    @Override
    public void onClear() {
        // The slider's side margins are reset to 25 dp each while its top and bottom margins are
        // kept. The container, if present, loses all margins.
        ConstraintLayout.MarginLayoutParams params2 = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
        params2.setMargins(layoutHelper.convertDpIntToPx(25), params2.topMargin, layoutHelper.convertDpIntToPx(25), params2.bottomMargin);
        seekBar.setLayoutParams(params2);

        if(container!=null) {
            ConstraintLayout.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            container.setLayoutParams(layoutParams);
        }
        // The slider is set to the stored default of 15 and the slider value plus 15 is pushed to
        // the view directly. The listener, if it fires, sends the same value plus 15, so the two
        // paths give the view the same number.
        seekBar.setProgress(progress);
        darkCircleView.setProgress(seekBar.getProgress() + 15);
        darkCircleView.setVisibility(View.VISIBLE);
        setShowBottomPanel(true);
    }

    @Override
    public void onProgress(int id, int progress, int total, int position) {

    }

    @Override
    public void onProcessed() {
        // Runs after every undo and redo; the active or gray arrows show whether another step is
        // possible.
        buttonsShown = true;
        showButtons(true);

        if (darkCircleView.isCanUndo()) {
            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_back, null));
        } else {
            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_back_gray, null));
        }

        if (darkCircleView.isCanRedo()) {
            rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_next, null));
        } else {
            rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_next_gray, null));
        }
    }

    @Override
    public boolean onBackPressed() {
        // An open panel is closed first and the view's moving mode is turned off to match;
        // otherwise the base class handles back.
        if (panelOpen) {
            togglePanel();
            darkCircleView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(View v) {
        // Clicks are ignored while the compare button is held or the screen is exiting.
        if(locked){
            return;
        }
        if(exiting){
            return;
        }
        super.onClickView(v);
        switch (v.getId()) {
            case R.id.btn_toggle:
                if(darkCircleView == null){
                    return;
                }
                togglePanel();

                // Moving mode follows the panel state the toggle just set.
                darkCircleView.setMoving(panelOpen);
                break;
        }
    }

    @Override
    public void onSizeChanged(int seekbarTextId, int titleId) {
        // Each slider value reaches the view plus 15, so the range starts at 15 rather than 0, and
        // slider 40 gives 55. The circle preview shows only during a drag.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if(exiting){
                    return;
                }
                if(locked){
                    return;
                }
                darkCircleView.setProgress(value + 15);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(exiting){
                    return;
                }
                if(locked){
                    return;
                }
                if (darkCircleView != null) {
                    darkCircleView.showCircle(true);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(exiting){
                    return;
                }
                if(locked){
                    return;
                }
                if (darkCircleView != null) {
                    darkCircleView.showCircle(false);
                }
            }
        });
        // Attaching the touch listener here makes undo, redo and compare respond. The progress bar
        // is hidden once this setup is done.
        processing = true;
        toolLayout.setOnTouchListener(touchListener);
        secondaryButton.setOnTouchListener(touchListener);
        sliderLayout.setOnTouchListener(touchListener);
        progressBar.setVisibility(View.GONE);
    }
}
