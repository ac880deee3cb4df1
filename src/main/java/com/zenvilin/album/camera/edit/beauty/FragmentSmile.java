/*
 * Drives a smile-adjustment editing screen around a SmileView. layoutViews binds the current
 * bitmap (or CameraConfig.lastThumbnail), sizes the control panel and labels, and leaves both
 * sliders disabled. onSizeChanged then enables the sliders, attaches their listeners and sets
 * processing. The main slider's value is stored in reserved and sent to the view, and the
 * start-point slider sets the balance and replays reserved. Holding the secondary button sets
 * locked and shows the original image, and slider and click handlers ignore input while locked or
 * exiting.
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
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.ui.SmileView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.AppLog;

import io.reactivex.Single;

public class FragmentSmile extends JPBeautyFragment {

    /**
     * Stores fullHeight as a plain field on the new instance, and layoutViews reads it to size the
     * control panel.
     */
    public static FragmentSmile create(boolean fullHeight) {
        FragmentSmile f = new FragmentSmile();
        f.fullHeight = fullHeight;
        return f;
    }
    private TextView bottomLeftLabel;
    private TextView bottomCenterLabel;
    private TextView topCenterLabel;
    private TextView topRightLabel;
    private boolean fullHeight;
    private SmileView smileView;

    /**
     * Seeds the view with its activity, then with the inherited bitmap or, when that is null,
     * CameraConfig.lastThumbnail, using the slider maximum as strength range. Called by
     * layoutViews and again by the reset routine.
     */
    private void bindViewData() {
        smileView.setActivity(getActivity());
        if (bitmap != null ) {
            smileView.setData(bitmap, size, seekBar.getMax(), progressBar, this);
        } else {
            smileView.setData(CameraConfig.lastThumbnail, size, seekBar.getMax(), progressBar, this);
        }
    }

    /**
     * Destroys the view before recycling it. The null check covers the case where layoutViews
     * never assigned it.
     */
    @Override
    protected void releaseResources() {
        if (smileView != null) {
            smileView.destory();
            ViewRecycler.recycleView(smileView);
        }
        touchListener = null;
    }

    @Override
    protected void setBusy(boolean on) {
        if (smileView != null) {
            smileView.setHideStatus(on);
        }
    }

    @Override
    protected void layoutViews(View parent) {
        super.layoutViews(parent);
        smileView = root.findViewById(R.id.sv_smiling);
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
        startPointSeekBar.setValue(0.0);
        ConstraintLayout.LayoutParams startLp = (ConstraintLayout.LayoutParams) startPointSeekBar.getLayoutParams();
        // measure(0,0) with UNSPECIFIED specs gives the bar's natural height. That height is
        // copied to the start-point slider so the two sliders match before layout.
        seekBar.measure(0,0);
        seekBar.setProgress(0);
        startLp.height = seekBar.getMeasuredHeight();

        bottomLeftLabel = root.findViewById(R.id.text_value_middle);
        topRightLabel = root.findViewById(R.id.text_value_left);
        topCenterLabel = root.findViewById(R.id.text_value_right);
        bottomCenterLabel = root.findViewById(R.id.bottom_center);

        // Raises the control panel above its siblings in the parent's drawing order.
        root.findViewById(R.id.control_panel).bringToFront();

        showBottomPanel = true;
        layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.beauty_label_text_size, bottomCenterLabel, bottomLeftLabel);
        layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.beauty_title_text_size, topRightLabel, topCenterLabel);

        // The two bottom labels sit minimumPxValue above the bottom. topRightLabel is padded on
        // the left and topCenterLabel on the right by the content margin, and both move down by
        // the title margin.
        int minimumPxValue = (int) layoutHelper.convertDimenToPx(R.dimen.beauty_bottom_margin);
        int panelTitleMarginTop = (int) layoutHelper.convertDimenToPx(R.dimen.panel_title_margin_top);
        int panelContentMargin = (int) layoutHelper.convertDimenToPx(R.dimen.beauty_panel_content_margin);

        ViewGroup.MarginLayoutParams blp = (ViewGroup.MarginLayoutParams) bottomCenterLabel.getLayoutParams();
        blp.bottomMargin = minimumPxValue;
        bottomCenterLabel.setLayoutParams(blp);
        ViewGroup.MarginLayoutParams llp = (ViewGroup.MarginLayoutParams) bottomLeftLabel.getLayoutParams();
        llp.bottomMargin = minimumPxValue;
        bottomLeftLabel.setLayoutParams(llp);

        topRightLabel.setPadding(panelContentMargin, topRightLabel.getPaddingTop(), topRightLabel.getPaddingRight(), topRightLabel.getPaddingBottom());
        ViewGroup.MarginLayoutParams rlp = (ViewGroup.MarginLayoutParams) topRightLabel.getLayoutParams();
        rlp.topMargin = panelTitleMarginTop;
        topRightLabel.setLayoutParams(rlp);

        topCenterLabel.setPadding(topCenterLabel.getPaddingLeft(), topCenterLabel.getPaddingTop(), panelContentMargin, topCenterLabel.getPaddingBottom());
        ViewGroup.MarginLayoutParams rrlp = (ViewGroup.MarginLayoutParams) topCenterLabel.getLayoutParams();
        rrlp.topMargin = panelTitleMarginTop;
        topCenterLabel.setLayoutParams(rrlp);
        confirmButton.setOnClickListener(this);
        bindViewData();
        bottomPanel = null;
        // Reset routine, and setPendingAction decides when it runs. Besides zeroing both sliders
        // and rebinding, it calls smileView.reset(true). onProcessed runs after hideButtons, so
        // its showButtons call comes last and buttonsShown is set.
        setPendingAction(new Runnable() {
            @Override
            public void run() {
                if (smileView != null) {

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    if (startPointSeekBar != null) {
                        startPointSeekBar.setValue(0.0);
                    }
                    smileView.reset(true);
                    showBottomPanel = true;
                    bindViewData();
                    hideButtons(false);
                    onProcessed();
                    smileView.setAreaMoved(false);
                    smileView.invalidate();
                }
                MemoryLogger.logMemory();
            }
        });
        // Sliders stay off until onSizeChanged turns them on.
        seekBar.setEnabled(false);
        startPointSeekBar.setEnabled(false);
        postSizeChanged(R.raw.guide_smile, R.string.beauty_menu_smile);
        AppLog.debug("end");
    }

    /**
     * The progress bar doubles as a busy marker: if it is already visible, a save is under way and
     * null comes back. Otherwise the bar is shown, and it is hidden again only when saveBitmap
     * returns null. In that case null is returned too, so callers must handle null.
     */
    public Single<Bitmap> applyEffect(Bitmap bitmap) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> success = smileView.saveBitmap(bitmap);
        if (success == null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            return null;
        }
        return success;
    }

    /**
     * Marks the buttons as shown and shows them. buttonsShown later lets the balance slider show
     * them again.
     */
    @Override
    public void onProcessed() {
        buttonsShown = true;
        showButtons(true);
    }

    /**
     * Consumed with no action until onSizeChanged sets processing. After that, an open panel is
     * closed and moving mode is cleared; otherwise the base class handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (!processing) {
            return true;
        }
        if (panelOpen) {
            togglePanel();
            smileView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Dropped during a comparison hold or while exiting. Otherwise the base handler runs first,
     * and the toggle button then flips the panel and sets the view's moving flag to panelOpen.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {
        if (locked) {
            return;
        }
        if (exiting) {
            return;
        }
        super.onClickView(v);
        int id = v.getId();
        if (id == R.id.btn_toggle) {
            if (smileView == null) {
                return;
            }
            togglePanel();
            smileView.setAreaMoved(false);
            smileView.setMoving(panelOpen);
        }
    }

    /**
     * Gives both sliders 25dp side margins through layoutHelper and zeroes the main slider. That 0
     * is passed straight to the view, so the view resets even before any seek bar listener exists.
     */
    @Override
    public void onClear() {
        ConstraintLayout.LayoutParams slp = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
        slp.setMargins(layoutHelper.convertDpIntToPx(25), slp.topMargin,
                layoutHelper.convertDpIntToPx(25), slp.bottomMargin);
        ConstraintLayout.LayoutParams slpp = (ConstraintLayout.LayoutParams) startPointSeekBar.getLayoutParams();
        slpp.setMargins(layoutHelper.convertDpIntToPx(25), slpp.topMargin,
                layoutHelper.convertDpIntToPx(25), slpp.bottomMargin);
        seekBar.setProgress(0);
        toggleButton.setVisibility(View.VISIBLE);
        smileView.setProgress(seekBar.getProgress());
        showBottomPanel = true;
    }

    /**
     * Must follow layoutViews, because every listener attached here writes to smileView. It also
     * sets processing, which onBackPressed checks, and attaches touchListener.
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
                // Stored so the start-point slider can replay the current strength at a new
                // balance.
                reserved = progress;
                smileView.setProgress(reserved);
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
                // The processing flag spans a main-slider drag; the start-point slider never sets
                // it.
                smileView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (locked) {
                    return;
                }
                smileView.setProcessingFlag(false);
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
                // The double is truncated toward zero (12.7 becomes 12) before the stored strength
                // is reapplied at that balance.
                smileView.setBalance((int) value);
                smileView.setProgress(reserved);
            }

            @Override
            public void onStopTracking(StartPointSeekBar slider) {
            }

            @Override
            public void onStartTracking(StartPointSeekBar slider) {
                if (exiting) {
                    return;
                }
                if (locked) {
                    return;
                }
                // Shows the buttons again only once buttonsShown has been set by a main-slider
                // drag or by onProcessed.
                if (buttonsShown && secondaryButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
            }
        });

        processing = true;
        secondaryButton.setOnTouchListener(touchListener);
    }

    /**
     * Field initializers run at construction regardless of their position, so this listener exists
     * before onSizeChanged attaches it. ACTION_MASK strips the pointer bits, and notifyEditImage
     * gets the lock state after every action. It returns true to consume the gesture, and false
     * while exiting so the event passes on.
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
                        smileView.showOriginalBitmap(true);
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    // ACTION_UP and a cancelled gesture both release the lock and show the result.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        locked = false;
                        secondaryButton.setBackgroundResource(R.drawable.button_beauty_origin_off);
                        smileView.showOriginalBitmap(false);
                        break;
                    }
                }
                notifyEditImage(locked);
            }
            return true;
        }
    };

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_beauty_smile;
    }


    @Override
    protected void init() {}

    @Override
    public void onProgress(int progress, int extra, int max, int mode) {

    }
}
