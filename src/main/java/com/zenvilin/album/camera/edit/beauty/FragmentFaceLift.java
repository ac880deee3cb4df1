/*
 * Hosts a FaceLiftView and drives it from two sliders: a SeekBar sets an effect strength and a
 * StartPointSeekBar sets a balance that is applied together with the last strength. layoutViews
 * binds and sizes the views and hands the view its source bitmap; unless fromCache is set, the
 * sliders stay disabled until onSizeChanged enables them, installs their listeners and sets
 * processing. updateToggleMode, onClear and applyManualLayout switch between an automatic layout
 * with labels and a manual layout with a single centred slider. A shared touch listener handles
 * undo, redo and hold-to-compare, and the locked and exiting flags gate most handlers.
 */
package com.zenvilin.album.camera.edit.beauty;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.ui.FaceLiftView;
import com.zenvilin.album.camera.ui.NaturalDialog;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.AppLog;

import io.reactivex.Single;

/**
 * Most state read here, such as root, seekBar, startPointSeekBar, bottomPanel, locked, exiting,
 * processing, reserved and showBottomPanel, is inherited from JPBeautyFragment rather than
 * declared in this class.
 */
public class FragmentFaceLift extends JPBeautyFragment {
    /**
     * Owned by this fragment and torn down in releaseResources; several methods null-check it, but
     * onClear, onSizeChanged, onProcessed and the touch listener call it directly.
     */
    private FaceLiftView faceLiftView;
    /**
     * Labels around the sliders, visible only in the automatic layout; applyManualLayout hides all
     * three.
     */
    private TextView topLabel, middleLabel, bottomLabel;

    public FragmentFaceLift() {

    }

    /**
     * Does nothing; all view setup happens in layoutViews.
     */
    protected void init() {

    }

    /**
     * Takes no arguments, so the instance starts with only the defaults of its fields.
     */
    public static FragmentFaceLift newInstance() {
        return new FragmentFaceLift();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void layoutViews(View view) {
        // Runs the base layout first; the fields read below, such as root and seekBar, are used
        // only after it returns.
        super.layoutViews(view);

        faceLiftView = root.findViewById(R.id.imageViewFaceLift);
        // Setting any click listener makes the view clickable, even though this one has an empty
        // body.
        faceLiftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ConstraintLayout mainLayout = root.findViewById(R.id.cameraView);
        ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
        // Forces the camera container to the shared HtmlHelper.pixelHeight instead of its XML
        // height.
        params.height = HtmlHelper.pixelHeight;
        mainLayout.setLayoutParams(params);

        {
            // Raises the bottom panel above its siblings in drawing order.
            bottomPanel.bringToFront();
        }

        bottomLabel = root.findViewById(R.id.textViewSliderFaceLiftBottomLabel);
        middleLabel = root.findViewById(R.id.textViewSliderFaceLiftMiddleLabel);
        topLabel = root.findViewById(R.id.textViewSliderFaceLiftTopLabel);
        // Default title for the automatic mode; replaced below when fromCache is set.
        if (titleText != null) titleText.setText(getString(R.string.faceLiftTitle));

        // The toggle starts hidden and is shown only when manual mode is entered, by onClear or
        // updateToggleMode; the fragment itself is registered as its listener.
        if (toggleButton != null) {
            toggleButton.setVisibility(View.GONE);
            toggleButton.setOnClickListener(FragmentFaceLift.this);
        }

        // measure(0, 0) passes UNSPECIFIED specs, so the seek bar reports its natural height
        // before any layout pass; that height is then copied to the balance slider so both sliders
        // match.
        seekBar.measure(0, 0);
        seekBar.setProgress(0);
        ConstraintLayout.LayoutParams paramsTopSeek = (ConstraintLayout.LayoutParams) startPointSeekBar.getLayoutParams();
        paramsTopSeek.height = seekBar.getMeasuredHeight();

        root.findViewById(R.id.imageViewFaceLiftResetButton).setOnClickListener(this);

        progressBar = root.findViewById(R.id.progressBarGPUImage);
        if (startPointSeekBar != null) {
            startPointSeekBar.setValue(0);
        }
        // Stored for the base class to run later: it resets the view and balance slider, zeroes
        // the strength slider only in automatic mode (showBottomPanel false), calls
        // hideButtons(false) and logs memory use.
        setPendingAction(new Runnable() {
            @Override
            public void run() {
                if (faceLiftView != null) faceLiftView.reset();
                if (seekBar != null && !showBottomPanel) seekBar.setProgress(0);
                if (startPointSeekBar != null) {
                    startPointSeekBar.setValue(0);
                }
                hideButtons(false);
                MemoryLogger.logMemory();
            }
        });

        if (faceLiftView != null) {
            faceLiftView.setActivity(getActivity());
            // Uses the fragment's bitmap when present, else CameraConfig.lastThumbnail;
            // seekBar.getMax() tells the view the range of the progress values it will receive.
            if (bitmap != null) faceLiftView.setData(bitmap, size, seekBar.getMax(), progressBar, fromCache, this);
            else faceLiftView.setData(CameraConfig.lastThumbnail, size, seekBar.getMax(), progressBar, fromCache, this);
        }

        // getString throws if the fragment has no attached context; the exception is printed and
        // the title set above stays.
        if (fromCache && titleText != null) try {
            titleText.setText(getString(R.string.liquifyManual));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Three font-size groups: the value text, the title with the bottom label, and the two
        // slider start labels.
        layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.imagebeautyLabelFontSize, valueText);
        layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.imagebeautyToolFontSize, titleText, bottomLabel);
        layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.imagebeautySliderStartLabelFontSize, middleLabel, topLabel);

        // Dimension resources are converted to pixels and truncated to int.
        int valueTextPaddingSide = (int) layoutHelper.convertDimenToPx(R.dimen.imagebeautyValueTextPaddingSide);
        int valueTextWidth = (int) layoutHelper.convertDimenToPx(R.dimen.imagebeautyValueTextSize);
        int titleTextMargin = (int) layoutHelper.convertDimenToPx(R.dimen.imagebeautyTitleBottomMargin);
        int middleLabelMargin = (int) layoutHelper.convertDimenToPx(R.dimen.imagebeautySliderStartLabelVerticalMargin);
        int middleLabelPadding = (int) layoutHelper.convertDimenToPx(R.dimen.imagebeautySliderStartLabelPaddingSide);

        DisplayHelper.setViewWidth(valueTextWidth, valueText);
        valueText.setPadding(valueTextPaddingSide, valueText.getPaddingTop(), valueTextPaddingSide, valueText.getPaddingBottom());

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) valueText.getLayoutParams();
        lp.rightMargin = (int) layoutHelper.convertDimenToPx(R.dimen.imagebeautyValueRightMargin);
        valueText.setLayoutParams(lp);

        ViewGroup.MarginLayoutParams lpTitleText = (ViewGroup.MarginLayoutParams) titleText.getLayoutParams();
        lpTitleText.bottomMargin = titleTextMargin;
        titleText.setLayoutParams(lpTitleText);

        ViewGroup.MarginLayoutParams lpBottomLabel = (ViewGroup.MarginLayoutParams) bottomLabel.getLayoutParams();
        lpBottomLabel.bottomMargin = titleTextMargin;
        bottomLabel.setLayoutParams(lpBottomLabel);

        // The middle label gets left padding and the top label right padding with the same top
        // margin, mirroring them toward opposite ends of the slider.
        ViewGroup.MarginLayoutParams lpMiddleLabel = (ViewGroup.MarginLayoutParams) middleLabel.getLayoutParams();
        lpMiddleLabel.topMargin = middleLabelMargin;
        middleLabel.setLayoutParams(lpMiddleLabel);

        middleLabel.setPadding(middleLabelPadding, middleLabel.getPaddingTop(), middleLabel.getPaddingRight(), middleLabel.getPaddingBottom());

        ViewGroup.MarginLayoutParams lpTopLabel = (ViewGroup.MarginLayoutParams) topLabel.getLayoutParams();
        lpTopLabel.topMargin = middleLabelMargin;
        topLabel.setLayoutParams(lpTopLabel);

        topLabel.setPadding(topLabel.getPaddingLeft(), topLabel.getPaddingTop(), middleLabelPadding, topLabel.getPaddingBottom());

        // With fromCache the liquify tag and guide are posted at once; otherwise both sliders stay
        // disabled until onSizeChanged re-enables them.
        if (fromCache) {
            tag = FragmentFaceLift.class.getSimpleName() + "Liquify";
            postSizeChanged(R.raw.guide_liquify, R.string.faceLift);
        } else {
            seekBar.setEnabled(false);
            startPointSeekBar.setEnabled(false);
        }

        AppLog.log("end");
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.sub_fragment_face_lift;
    }

    /**
     * Refreshes the undo and redo icons from the view's current history: the active drawable when
     * the step is possible, the "none" drawable otherwise. Runs after each undo and redo in the
     * touch listener.
     */
    public void onProcessed() {
        buttonsShown = true;
        showButtons(true);
        if (faceLiftView.isUndo()) leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_undo, null));
        else leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_undo_none, null));
        if (faceLiftView.isRedo()) rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_redo, null));
        else rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_redo_none, null));
    }

    public boolean isFaceLiftEnabled() {
        return fromCache;
    }

    /**
     * A visible progress bar means a save is running, so a second call returns null instead of
     * starting another one. When saveBitmap gives null the bar is hidden again and null is
     * returned, so callers must handle a null Single.
     */
    public Single<Bitmap> applyEffect(Bitmap src) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) return null;
            else progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> result = faceLiftView.saveBitmap(src);
        if (result != null) return result;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Before onSizeChanged has set processing, back is swallowed and nothing happens.
        if (!processing) return true;
        // With the panel open, back only closes it and stops moving mode instead of leaving the
        // screen.
        if (panelOpen) {
            togglePanel();
            faceLiftView.setMoving(false);
            return true;
        }

        return super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(View v) {
        // Clicks are ignored while compare is held or the screen is exiting; the base handler runs
        // before the switch.
        if (locked) return;
        if (exiting) return;
        super.onClickView(v);
        final int id = v.getId();
        switch (id) {
            case R.id.btn_toggle: {
                if (faceLiftView == null) return;
                togglePanel();
                // panelOpen is read after togglePanel returns, so the view follows whatever state
                // togglePanel leaves.
                faceLiftView.setMoving(panelOpen);
                break;
            }
            case R.id.imageViewFaceLiftResetButton: {
                if (faceLiftView == null) return;
                // The guide dialog only opens after onSizeChanged has set processing.
                if (!processing) return;
                // Each period becomes an opening font tag and each comma a closing one, so "a.b,c"
                // turns into "a<font color='#454545'>b</font>c" before HtmlHelper.toSpanned
                // renders it.
                String text = getString(R.string.liquifyManualHelp).replace(".", "<font color='#454545'>").replace(",", "</font>");

                NaturalDialog dialog = new NaturalDialog(getActivity(), HtmlHelper.toSpanned(text), new BaseAlertDialog.DialogResultListener() {
                    @Override
                    public void onResultNegative(BaseAlertDialog dialog) {
                        // The negative button passes false and the positive button true into
                        // updateToggleMode, which forwards the flag to setImageSelectStatus.
                        updateToggleMode(false);
                        dialog.dismiss();
                    }

                    @Override
                    public void onResultPositive(BaseAlertDialog dialog) {
                        updateToggleMode(true);
                        dialog.dismiss();
                    }
                }) {
                    // Collapses the default dialog text to zero height and sizes the container to
                    // pixelHeight plus pixelDepth, leaving room for the custom guide layout.
                    protected void onInitLayout() {
                        super.onInitLayout();
                        View infoText = findViewById(R.id.dialog_text);
                        if (infoText != null) infoText.getLayoutParams().height = 0;
                        if (ly_dialog != null) ly_dialog.getLayoutParams().height = HtmlHelper.pixelHeight + HtmlHelper.pixelDepth;
                    }

                    @Override
                    protected int getChideLayoutRes() {
                        return R.layout.natural_dialog_guide_page;
                    }
                };
                dialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
                dialog.setCustomType(NaturalDialog.CustomType.CANDY_INDUCE.toString());
                dialog.show();
                break;
            }
        }
    }

    @Override
    public void onClear() {
        valueText.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
        params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), params.topMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), params.bottomMargin);
        ConstraintLayout.LayoutParams paramsTopSeek = (ConstraintLayout.LayoutParams) startPointSeekBar.getLayoutParams();
        paramsTopSeek.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), paramsTopSeek.topMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), paramsTopSeek.bottomMargin);

        faceLiftView.setProgress(seekBar.getProgress());
        toggleButton.setVisibility(View.VISIBLE);
        titleText.setGravity(Gravity.CENTER);
        showBottomPanel = true;
        applyManualLayout();
        seekBar.setProgress(30);
        // SeekBar fires no change callback when the value is unchanged or before onSizeChanged
        // installs a listener, so 30 is also pushed to the view directly.
        faceLiftView.setProgress(30);
    }

    /**
     * Branches on faceLiftView.getStatus(): true restores the automatic layout, false enters
     * manual mode. It returns early without a view or an attached activity, since getResources and
     * getString need one.
     */
    private void updateToggleMode(boolean toggleButtonEnabled) {
        if (faceLiftView == null) return;

        if (getActivity() == null) return;
        if (faceLiftView.getStatus()) {
            if (valueText != null) {
                valueText.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.drawable_filter_ico, null), null, null);
                valueText.setText(getString(R.string.automatic));
            }
            faceLiftView.setImageSelectStatus(FaceLiftView.TOGGLE.AUTO, toggleButtonEnabled);

            if (topLabel != null) topLabel.setVisibility(View.VISIBLE);
            if (middleLabel != null) middleLabel.setVisibility(View.VISIBLE);
            if (startPointSeekBar != null) startPointSeekBar.setVisibility(View.VISIBLE);
            if (bottomLabel != null) bottomLabel.setVisibility(View.VISIBLE);
            if (titleText != null) titleText.setText(getString(R.string.faceLiftTitle));
            if (toggleButton != null) toggleButton.setVisibility(View.GONE);
            if (bottomPanel != null) bottomPanel.setVisibility(View.GONE);
            if (seekBar != null) {
                seekBar.setProgress(0);

                // Undoes applyManualLayout: clears the parent anchors and pins the seek bar above
                // the bottom label again.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
                params.bottomToBottom = ConstraintSet.UNSET;
                params.topToTop = ConstraintSet.UNSET;
                params.bottomToTop = R.id.textViewSliderFaceLiftBottomLabel;

                seekBar.setLayoutParams(params);
            }
            // From here the pending reset action and the drag listener treat the screen as
            // automatic.
            showBottomPanel = false;
        } else {
            if (valueText != null) {
                valueText.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.drawable_manual_filter_ico, null), null, null);
                valueText.setText(R.string.manual);
            }

            if (toggleButton != null) toggleButton.setVisibility(View.VISIBLE);
            if (titleText != null) {
                titleText.setGravity(Gravity.CENTER);
                titleText.setText(getString(R.string.liquifyManual));
            }

            showBottomPanel = true;
            faceLiftView.setImageSelectStatus(FaceLiftView.TOGGLE.MANUAL, toggleButtonEnabled);
            // Manual mode starts at 30, the same value onClear uses.
            if (seekBar != null) seekBar.setProgress(30);
            applyManualLayout();
        }
        // Both branches end with hideButtons(false).
        hideButtons(false);
    }

    /**
     * Hides the labels and the balance slider and centres the seek bar vertically by anchoring its
     * top and bottom to the parent, clearing the bottomToTop anchor that the automatic layout
     * sets.
     */
    private void applyManualLayout() {
        topLabel.setVisibility(View.GONE);
        middleLabel.setVisibility(View.GONE);
        startPointSeekBar.setVisibility(View.GONE);
        bottomLabel.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams seekBarParams = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
        seekBarParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        seekBarParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        seekBarParams.bottomToTop = ConstraintSet.UNSET;
        seekBar.setLayoutParams(seekBarParams);
        // The "isFirstFaceLiftManual" flag defaults to true and is written false on the first
        // manual layout; later calls find it false and skip the write.
        if (prefs != null && prefs.getBoolean("isFirstFaceLiftManual", true)) {
            if (prefsEditor != null) {
                prefsEditor.putBoolean("isFirstFaceLiftManual", false).apply();

            }
        }
    }

    /**
     * Enables both sliders, installs their listeners, sets processing (which unlocks back and the
     * reset dialog), binds the shared touch listener and picks the tag and guide.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        seekBar.setEnabled(true);
        startPointSeekBar.setEnabled(true);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) return;
                if (locked) return;
                // Kept in reserved so a later balance change can reapply the current strength.
                reserved = progress;
                faceLiftView.setProgress(reserved);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (locked) return;
                // In automatic mode, starting a drag reveals the buttons if the compare button is
                // still invisible.
                if (!showBottomPanel) {
                    if (secondaryButton.getVisibility() == View.INVISIBLE) showButtons(true);
                }
                if (!showBottomPanel && !buttonsShown) {
                    if (editImage != null) {
                        buttonsShown = true;
                    }
                }

                // The view is flagged as processing for exactly the span of a drag;
                // onStopTrackingTouch clears it.
                faceLiftView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) return;
                if (locked) return;
                faceLiftView.setProcessingFlag(false);
            }
        });

        startPointSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (exiting) return;
                if (locked) return;
                // The balance is truncated to int, so 12.7 becomes 12, and the stored strength is
                // then reapplied so it takes effect at once.
                faceLiftView.setBalance((int) value);
                faceLiftView.setProgress(reserved);
            }

            @Override
            public void onStartTracking(StartPointSeekBar seekBar) {
                if (exiting) return;
                if (locked) return;
                // Reveals the buttons only if they were shown before.
                if (buttonsShown) {
                    if (secondaryButton.getVisibility() == View.INVISIBLE) showButtons(true);
                }
            }

            @Override
            public void onStopTracking(StartPointSeekBar seekBar) {

            }
        });

        processing = true;
        // One listener serves three views and dispatches on the view id.
        secondaryButton.setOnTouchListener(touchListener);
        toolLayout.setOnTouchListener(touchListener);
        sliderLayout.setOnTouchListener(touchListener);
        ConstraintLayout mainLayout = root.findViewById(R.id.cameraView);
        mainLayout.bringToFront();

        // getStatus true selects the liquify tag and guide; false selects the plain class name
        // with the face-lift guide and custom-filter title.
        if (faceLiftView.getStatus()) {
            tag = FragmentFaceLift.class.getSimpleName() + "Liquify";
            postSizeChanged(R.raw.guide_liquify, R.string.faceLift);
        } else {
            tag = FragmentFaceLift.class.getSimpleName();
            postSizeChanged(R.raw.guide_facelift, R.string.customFilter);
        }
    }

    @Override
    protected void releaseResources() {
        // The touch listener is detached before the view is destroyed and recycled.
        if (faceLiftView != null) {
            faceLiftView.setOnTouchListener(null);
            faceLiftView.destory();
            ViewRecycler.recycleView(faceLiftView);
        }
        touchListener = null;
    }

    /**
     * Forwards the busy state to the view's hide status.
     */
    protected void setBusy(boolean busy) {
        if (faceLiftView != null) faceLiftView.setHideStatus(busy);
    }

    @Override
    public void onProgress(int progress, int step, int progressBarValue, int max) {
        buttonsShown = true;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent me) {
            // While exiting, events are not consumed; otherwise every event returns true,
            // including events for ids not matched below.
            if (exiting) return false;

            switch (v.getId()) {
                // Undo: pressing tints the left icon when an undo is available, and releasing runs
                // undo and refreshes both icons through onProcessed. Skipped while compare is
                // held.
                case R.id.fk_button_layout: {
                    if (locked) break;
                    switch (me.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_DOWN: {
                            if (faceLiftView.isUndo()) leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), backgroundResId, null));
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            faceLiftView.undo();
                            onProcessed();
                            break;
                        }
                    } break;
                }
                // Redo mirrors undo, using accentResId on the right icon.
                case R.id.seek_view: {
                    if (locked) break;
                    switch (me.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_DOWN: {
                            if (faceLiftView.isRedo()) rightIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), accentResId, null));
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            faceLiftView.redo();
                            onProcessed();
                        }
                    } break;
                }
                case R.id.btn_secondary: {
                    // Not gated by locked, so releasing the compare button always clears the lock
                    // it set.
                    switch (me.getAction() & MotionEvent.ACTION_MASK){
                        // Holding compare shows the original image and sets locked, which blocks
                        // the sliders, undo, redo and clicks until release or a cancelled
                        // gesture.
                        case MotionEvent.ACTION_DOWN: {
                            locked = true;
                            secondaryButton.setBackgroundResource(R.drawable.ico_compare_on);
                            faceLiftView.showOriginalBitmap(true);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            locked = false;
                            secondaryButton.setBackgroundResource(R.drawable.ico_compare_off);
                            faceLiftView.showOriginalBitmap(false);
                            break;
                        }
                    }
                    // Runs for every event on the compare button, including moves, and reports the
                    // current locked state.
                    notifyEditImage(locked);
                    break;
                }
            }

            return true;
        }
    };


}
