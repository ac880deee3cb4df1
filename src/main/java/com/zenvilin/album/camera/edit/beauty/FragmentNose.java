/*
 * Drives a nose-adjustment editing screen around a NoseLiftView. layoutViews sizes the control
 * panel, binds the current bitmap (or CameraConfig.lastThumbnail) to the view and leaves both
 * sliders disabled. onSizeChanged later enables the sliders, attaches their listeners and sets
 * processing. Main-slider progress goes to the view and is kept in reserved, so a balance change
 * can reapply it. Holding the secondary button sets locked and shows the original image, and the
 * slider and click handlers return early while locked or exiting.
 */
package com.zenvilin.album.camera.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.ui.NoseLiftView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.AppLog;

import io.reactivex.Single;

public class FragmentNose extends JPBeautyFragment {

    private NoseLiftView noseView;
    /**
     * Set only by create and read in layoutViews to choose the control panel height, so it must be
     * set before the view is laid out.
     */
    private boolean fullHeight;
    private TextView centerLabel;
    private TextView rightLabel;
    private TextView leftLabel;

    public static FragmentNose create(boolean fullHeight) {
        FragmentNose f = new FragmentNose();
        f.fullHeight = fullHeight;
        return f;
    }

    /**
     * Gives the view its activity first, then the image, the slider maximum as strength range, the
     * progress bar and this fragment as callback. The inherited bitmap wins, and
     * CameraConfig.lastThumbnail is used when it is null. The reset routine calls this again.
     */
    private void bindViewData() {
        noseView.setActivity(getActivity());
        if (bitmap != null ) {
            noseView.setData(bitmap, size, seekBar.getMax(), progressBar, this);
        } else {
            noseView.setData(CameraConfig.lastThumbnail, size, seekBar.getMax(), progressBar, this);
        }
    }

    /**
     * Press-and-hold comparison on the secondary button. ACTION_MASK strips the pointer index bits
     * so multi-touch actions match their cases, and notifyEditImage receives the lock state after
     * every action, moves included. Returning true consumes the gesture so its up or cancel
     * arrives here; while exiting it returns false instead.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }
            if (v.getId() == R.id.btn_secondary) {
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        locked = true;
                        secondaryButton.setBackgroundResource(R.drawable.button_beauty_origin_on);
                        noseView.showOriginalBitmap(true);
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    // ACTION_UP and a cancelled gesture both clear the lock and show the result.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        locked = false;
                        secondaryButton.setBackgroundResource(R.drawable.button_beauty_origin_off);
                        noseView.showOriginalBitmap(false);
                        break;
                    }
                }
                notifyEditImage(locked);
            }
            return true;
        }
    };
    @Override
    protected void init() {

    }

    /**
     * Destroys the view before handing it to ViewRecycler, and is skipped when layoutViews never
     * assigned it.
     */
    @Override
    protected void releaseResources() {
        if (noseView != null) {
            noseView.destory();
            ViewRecycler.recycleView(noseView);
        }
        touchListener = null;
    }

    @Override
    protected void setBusy(boolean on) {
        if (noseView != null) {
            noseView.setHideStatus(on);
        }
    }
    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_beauty_nose;
    }

    /**
     * A visible progress bar means a save is already running, so a second call returns null.
     * Otherwise the bar is shown before saveBitmap runs. If that yields null, the bar is hidden
     * again and null is returned, so callers must check. On success the bar is left visible.
     */
    public Single<Bitmap> applyEffect(Bitmap bitmap) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> success = noseView.saveBitmap(bitmap);
        if (success == null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            return null;
        }
        return success;
    }

    @Override
    protected void layoutViews(View parent) {
        super.layoutViews(parent);
        noseView = root.findViewById(R.id.nose_lift);
        ConstraintLayout panel = root.findViewById(R.id.control_panel);
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        if (fullHeight) {
            getContext();
            LayoutHelper.getInstance2(getContext()).getDpWidth();
            lp.height = HtmlHelper.pixelHeight - 0;
        } else {
            lp.height = HtmlHelper.pixelHeight;
        }
        panel.setLayoutParams(lp);
        panel.setBackgroundColor(Color.WHITE);
        toggleButton.setOnClickListener(this);
        // measure(0,0) uses UNSPECIFIED specs, which gives the bar's natural height before any
        // layout pass. Copying that height to the start-point slider makes both sliders the same
        // height.
        seekBar.measure(0,0);
        ConstraintLayout.LayoutParams startLp = (ConstraintLayout.LayoutParams) startPointSeekBar.getLayoutParams();
        startLp.height = seekBar.getMeasuredHeight();
        AppLog.debug("Alex sb_value : " + seekBar.getWidth());
        startPointSeekBar.setValue(0.0);
        leftLabel = root.findViewById(R.id.text_value_left);
        rightLabel = root.findViewById(R.id.text_value_right);
        centerLabel = root.findViewById(R.id.text_value_middle);
        if (startPointSeekBar != null) {
            startPointSeekBar.setValue(0.0);
        }
        confirmButton.setOnClickListener(this);
        bottomPanel = null;
        if (titleText != null && centerLabel != null) {
            layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.beauty_label_text_size, titleText, centerLabel);
        }
        if (leftLabel != null && rightLabel != null) {
            layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.beauty_title_text_size, leftLabel, rightLabel);
        }
        // The left label takes the content margin as left padding and the right label takes it as
        // right padding, and both move down by the title margin.
        int panelTitleMarginTop = (int) layoutHelper.convertDimenToPx(R.dimen.panel_title_margin_top);
        int panelContentMargin = (int) layoutHelper.convertDimenToPx(R.dimen.beauty_panel_content_margin);
        // horizontal
        leftLabel.setPadding(panelContentMargin, leftLabel.getPaddingTop(), leftLabel.getPaddingRight(), leftLabel.getPaddingBottom());
        ViewGroup.MarginLayoutParams tlp = (ViewGroup.MarginLayoutParams) leftLabel.getLayoutParams();
        tlp.topMargin = panelTitleMarginTop;
        leftLabel.setLayoutParams(tlp);

        // horizontal
        rightLabel.setPadding(rightLabel.getPaddingLeft(), rightLabel.getPaddingTop(), panelContentMargin, rightLabel.getPaddingBottom());
        ViewGroup.MarginLayoutParams rrlp = (ViewGroup.MarginLayoutParams) rightLabel.getLayoutParams();
        rrlp.topMargin = panelTitleMarginTop;
        rightLabel.setLayoutParams(rrlp);

        root.findViewById(R.id.control_panel).bringToFront();
        bindViewData();
        // No seek bar listener is attached yet, so the zeroing inside onClear does not reach the
        // view.
        onClear();
        // Reset routine, and setPendingAction decides when it runs. It zeroes both sliders, resets
        // and rebinds the view, hides the buttons and clears the moved flag before redrawing. Once
        // noseView is null it only logs memory.
        setPendingAction(new Runnable() {
            @Override
            public void run() {
                if (noseView != null) {
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    if (startPointSeekBar != null) {
                        startPointSeekBar.setValue(0.0);
                    }
                    noseView.reset();
                    showBottomPanel = true;
                    bindViewData();
                    hideButtons(false);
                    noseView.setAreaMoved(false);
                    noseView.invalidate();
                }
                MemoryLogger.logMemory();
            }
        });
        postSizeChanged(R.raw.guide_nose, R.string.beauty_menu_nose);
        // Only onSizeChanged enables the sliders and attaches their listeners.
        seekBar.setEnabled(false);
        startPointSeekBar.setEnabled(false);
        AppLog.debug("end");
    }

    /**
     * Zeroes the main slider. After onSizeChanged, setProgress fires the listener when the value
     * changes, so unless the screen is locked or exiting, reserved and the view's progress drop to
     * 0 too.
     */
    @Override
    public void onProcessed() {
        seekBar.setProgress(0);
    }

    /**
     * Until onSizeChanged sets processing, back presses are consumed with no action. After that,
     * an open panel is closed and the view's moving mode is turned off; otherwise the base class
     * decides.
     */
    @Override
    public boolean onBackPressed() {
        if (!processing) {
            return true;
        }
        if (panelOpen) {
            togglePanel();
            noseView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * The base handler sees every click first. The toggle button then flips the panel, clears the
     * moved flag and sets moving to the new panelOpen value.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        if (exiting) {
            return;
        }
        if (locked) {
            return;
        }
        super.onClickView(v);
        int id = v.getId();
        if (id == R.id.btn_toggle) {
            if (noseView == null) {
                return;
            }
            togglePanel();
            noseView.setAreaMoved(false);
            noseView.setMoving(panelOpen);
        }
    }

    /**
     * Sets 25dp side margins on both sliders. applyDimension scales by display density and the
     * cast truncates, so at density 2.625, 25dp gives 65.625 and then 65px. It then zeroes
     * progress and shows the toggle button.
     */
    @Override
    public void onClear() {
        ConstraintLayout.LayoutParams slp = (ConstraintLayout.LayoutParams)seekBar.getLayoutParams();
        slp.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25.0F, getResources().getDisplayMetrics()), slp.topMargin,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25.0F, getResources().getDisplayMetrics()), slp.bottomMargin);
        ConstraintLayout.LayoutParams slpp = (ConstraintLayout.LayoutParams)startPointSeekBar.getLayoutParams();
        slpp.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25.0F, getResources().getDisplayMetrics()), slpp.topMargin,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25.0F, getResources().getDisplayMetrics()), slpp.bottomMargin);
        seekBar.setProgress(0);
        toggleButton.setVisibility(View.VISIBLE);
        showBottomPanel = true;
    }

    @Override
    public void onProgress(int progress, int extra, int max, int mode) {

    }

    /**
     * Enables the sliders, attaches their listeners, sets processing and attaches the comparison
     * listener. It must follow layoutViews because every listener writes to noseView.
     */
    @Override
    public void onSizeChanged(int new_size, int save_size) {
        seekBar.setEnabled(true);
        startPointSeekBar.setEnabled(true);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) {
                    return;
                }
                if (locked) {
                    return;
                }
                // Kept so the balance slider can replay the current strength.
                reserved = progress;
                noseView.setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (locked) {
                    return;
                }
                if (secondaryButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
                buttonsShown = true;
                // The view stays flagged as processing from the start of a drag until
                // onStopTrackingTouch.
                noseView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (locked) {
                    return;
                }
                noseView.setProcessingFlag(false);
            }
        });

        startPointSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar slider, double value) {
                if (exiting) {
                    return;
                }
                if (locked) {
                    return;
                }
                // The cast truncates toward zero, so 12.7 becomes 12. The stored strength is then
                // applied again so the view recomputes at the new balance.
                noseView.setBalance((int) value);
                noseView.setProgress(reserved);
            }

            @Override
            public void onStopTracking(StartPointSeekBar slider) {
                if (exiting) {
                    return;
                }
                if (locked) {
                    return;
                }
                noseView.setProcessingFlag(false);
            }

            @Override
            public void onStartTracking(StartPointSeekBar slider) {
                if (exiting) {
                    return;
                }
                if (locked) {
                    return;
                }
                if (secondaryButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
                noseView.setProcessingFlag(true);

            }
        });
        processing = true;
        secondaryButton.setOnTouchListener(touchListener);
    }
}
