/*
 * Hosts a brush-style blur editor on a BlurImageView inside the shared beauty fragment base.
 * layoutViews finds the view, sizes the tool panel, gives the view the source bitmap and queues a
 * reset. onSizeChanged then wires the slider and one shared touch listener to the undo, redo and
 * compare controls. Flags from the base class (exiting, locked, processing, panelOpen) gate the
 * handlers. applyEffect hands the finished bitmap back as a Single, and releaseResources tears the
 * view down and drops the listener.
 */
package com.zenvilin.album.camera.edit.beauty;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.ui.BlurImageView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;

import io.reactivex.Single;

public class FragmentBlur extends JPBeautyFragment {
    public static FragmentBlur newInstance() {
        return new FragmentBlur();
    }

    /**
     * Drawing surface found in layoutViews; it is null until then, which is why setBusy and the
     * toggle click check it first.
     */
    private BlurImageView blurView;

    /**
     * One listener serves three controls, told apart by view id. It returns false only while
     * exiting, so otherwise every event is consumed. The undo and redo cases do nothing while
     * locked, which is set while the compare button is held, so the image can't change during a
     * comparison.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }
            switch (v.getId()) {
                case R.id.fk_button_layout: {
                    if (locked) {
                        break;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // On press the undo icon switches to a pressed look only when an undo
                            // is available. The release below always calls undo and then
                            // onProcessed, which redraws both icons from the view's current undo
                            // and redo state.
                            if (blurView.isCanUndo()) {
                                leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), backgroundResId, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            blurView.undo();
                            onProcessed();
                            break;
                    }
                    break;
                }
                case R.id.seek_view: {
                    if (locked) {
                        break;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Same press and release scheme as the undo case, but for redo and the
                            // right icon.
                            if (blurView.isCanRedo()) {
                                rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), accentResId, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            blurView.redo();
                            onProcessed();
                            break;
                    }
                    break;
                }
                case R.id.btn_secondary: {
                    // the original image is shown while the button is held down
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            locked = true;
                            secondaryButton.setBackgroundResource(R.drawable.rect_ripple_round_black_30);
                            blurView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            locked = false;
                            secondaryButton.setBackgroundResource(R.drawable.rect_ripple_round_black_25);
                            blurView.showOriginalBitmap(false);
                            break;
                    }

                    // Runs for every event on this button, including moves, so the base class is
                    // told the current locked value each time.
                    notifyEditImage(locked);
                    break;
                }
            }
            return true;
        }
    };

    /**
     * The listener copies the view's processing flag into the edit image's auto-applied setting;
     * editImage may be null, and the call is skipped then.
     */
    private void setupBlurView() {
        blurView.setData(bitmap, size, progressBar, this, new BlurImageView.OnProcessingListener() {
            @Override
            public void onProcessing(boolean processing) {
                if (editImage != null)
                    editImage.setAutoApplied(processing);
            }
        });
    }

    @Override
    protected void init() { }

    @Override
    protected void releaseResources() {
        // The view is checked for null because this can run before layoutViews has found it; the
        // touch listener field is cleared either way.
        if (blurView != null) {
            blurView.setOnTouchListener(null);
            blurView.destory();
            ViewRecycler.recycleView(blurView);
        }
        touchListener = null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_sharpen;
    }

    @Override
    protected void setBusy(boolean busy) {
        if (blurView != null) {
            blurView.setHideStatus(busy);
        }
    }

    @Override
    protected void layoutViews(View v) {
        super.layoutViews(v);
        // The tool panel gets a fixed pixel height from HtmlHelper, a white background, and is
        // raised above sibling views so it stays visible over the image.
        blurView = root.findViewById(R.id.blurView);
        final ViewGroup rectView = (ConstraintLayout) root.findViewById(R.id.tool_layout);
        ViewGroup.LayoutParams params = rectView.getLayoutParams();
        params.height = HtmlHelper.pixelHeight;
        rectView.setLayoutParams(params);
        rectView.setBackgroundColor(Color.WHITE);
        toggleButton.setOnClickListener(this);
        root.findViewById(R.id.tool_layout).bringToFront();
        showBottomPanel = true;
        if(titleText!=null) {
            titleText.setText(getString(R.string.adjust_blur));
        }

        // On large screens the slider gets scaled side padding and margins and a scaled thumb
        // offset.
        if (layoutHelper.isLargeScreen()) {
            int margin = (int) layoutHelper.getScaledDimension(R.dimen.x_30);
            int padding = (int) layoutHelper.getScaledDimension(R.dimen.x_50);

            seekBar.setPadding(padding, seekBar.getPaddingTop(), padding, seekBar.getPaddingBottom());

            ViewGroup.MarginLayoutParams seekBarParams = (ViewGroup.MarginLayoutParams) seekBar.getLayoutParams();
            seekBarParams.leftMargin = margin;
            seekBarParams.rightMargin = margin;
            seekBar.setLayoutParams(seekBarParams);
            seekBar.setThumbOffset((int) layoutHelper.getScaledDimension(R.dimen.x_40));
        }
        // The view is given its data before the reset is queued.
        setupBlurView();
        setPendingAction(new Runnable() {
            @Override
            public void run() {
                if (blurView != null) {
                    blurView.reset();
                }
                MemoryLogger.logMemory();
            }
        });

        Resources r = getResources();
        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
        // 25 dp converted to pixels for the display density, for example 50 px at density 2.
        int sp25 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics());
        params2.setMargins(sp25, 0, sp25, 0);


        postSizeChanged(R.raw.guide_softening, R.string.tutorial_blur);


        Logger.log("end");
    }

    /**
     * A visible progress bar is taken as a save already running, so a second call returns null
     * instead of starting another. If the view gives no Single the bar is hidden again and null is
     * returned; when a Single is returned the bar is left visible here.
     */
    public Single<Bitmap> applyEffect(Bitmap bitmap) {
        if(progressBar!=null){
            if(progressBar.getVisibility()==View.VISIBLE){
                return null;
            }

            progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> observable = blurView.saveBitmap(bitmap);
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

    }

    @Override
    public void onProgress(int type, int what, int current, int max) {

    }

    @Override
    public void onProcessed() {
        // Called after each undo or redo; each arrow gets its active drawable when that step is
        // possible and its gray one otherwise.
        buttonsShown = true;
        showButtons(true);

        if (blurView.isCanUndo()) {
            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_back, null));
        } else {
            leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_back_gray, null));
        }

        if (blurView.isCanRedo()) {
            rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_next, null));
        } else {
            rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_next_gray, null));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Until onSizeChanged sets processing, back presses are consumed and do nothing. After
        // that an open panel is closed first, and the view's moving mode is turned off to match.
        if(!processing){
            return true;
        }
        if (panelOpen) {
            togglePanel();
            blurView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(View v) {
        if(exiting){
            return;
        }
        if(locked){
            return;
        }
        super.onClickView(v);
        switch (v.getId()) {
            case R.id.btn_toggle:
                if(blurView == null){
                    return;
                }
                // The view's moving mode follows the panel state produced by the toggle.
                togglePanel();
                blurView.setMoving(panelOpen);
                break;
        }
    }

    @Override
    public void onSizeChanged(int seekbarTextId, int titleId) {
        // Slider progress is offset by 10 before it becomes the brush size, so progress 0 gives 10
        // and 50 gives 60. The circle preview is shown only while the thumb is being dragged.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(exiting){
                    return;
                }
                if(locked){
                    return;
                }
                blurView.setBubbleSize(progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(exiting){
                    return;
                }
                if(locked){
                    return;
                }
                if (blurView != null) {
                    blurView.setShowCircle(true);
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
                if (blurView != null) {
                    blurView.setShowCircle(false);
                }
            }
        });
        // The undo, redo and compare controls respond only after this point, since the touch
        // listener is attached to them here; setting processing also enables the back handling
        // above.
        processing = true;
        toolLayout.setOnTouchListener(touchListener);
        secondaryButton.setOnTouchListener(touchListener);
        sliderLayout.setOnTouchListener(touchListener);
    }
}
