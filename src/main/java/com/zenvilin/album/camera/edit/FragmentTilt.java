/*
 * Runs the tilt editing screen, where one seek bar sets straighten, horizontal-skew or
 * vertical-skew on a TiltView, depending on the selected mode button. layoutViews finds and wires
 * every view, then selects straighten mode by calling onClickView. While the bar is dragged, each
 * change goes to tiltView.setProgress and updateLabels, and a guide grid is shown; releasing the
 * bar fades the grid out and hides it. Switching mode loads that mode's stored progress from
 * tiltView back into the bar. applyEffect asks tiltView.saveBitmap for the result and treats a
 * visible progressBar2 as a save already in progress.
 */
package com.zenvilin.album.camera.edit;

import com.zenvilin.album.camera.R;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;

import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.ui.GuideOverlayView;
import com.zenvilin.album.camera.ui.TiltView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;

import io.reactivex.Single;

/**
 * edit属性调整功能
 */
public class FragmentTilt extends JPBeautyFragment {
    private GuideOverlayView guideOverlay;
    private TiltView tiltView;

    private StartPointSeekBar seekBar2;
    private ProgressBar progressBar2;

    private ImageView straightenButton;
    private ImageView horizontalButton;
    private ImageView verticalButton;

    private TextView straightenLabel;
    private TextView horizontalLabel;
    private TextView verticalLabel;

    /**
     * Fade shared by the seek bar's stop handler and mode switches; its end listener sets the grid
     * to GONE, so the grid only disappears once a fade fully completes.
     */
    private Animation hideAnimation;

    /**
     * Kept as the ordinal int of TiltView.Mode because that is what tiltView.setData and setMode
     * take; updateLabels compares against these ordinals to choose the active label.
     */
    private int mode = TiltView.Mode.STRAIGHTEN.ordinal();  //默认是角度调整

    public static FragmentTilt newInstance() {
        return new FragmentTilt();
    }

    @Override
    protected void init() {
    }

    /**
     * Builds signed text from the bar's integer progress, e.g. -5 gives "-5" and 12 gives "+12",
     * writes it only into the active mode's label and dims the other two labels to 0.4 alpha.
     * Inactive labels keep whatever text they last had, so each mode shows its own last value.
     */
    private void updateLabels() {
        String text;

        //seekBar的滑动值
        if (seekBar2.getProgress() < 0) {
            text = "" + seekBar2.getProgress();
        } else {
            text = "+" + seekBar2.getProgress();
        }
        if (mode == TiltView.Mode.VERTICAL.ordinal()) {   //如果是纵向调整
            // Zero produces "+0", which clears the label instead of showing an unchanged value.
            if (!text.equals("+0")) {
                verticalLabel.setText(text);
            } else {
                verticalLabel.setText("");
            }
            verticalLabel.setAlpha(1.0f);
            horizontalLabel.setAlpha(0.4f);
            straightenLabel.setAlpha(0.4f);
        } else if (mode == TiltView.Mode.HORIZONTAL.ordinal()) { //如果是横向调整
            if (!text.equals("+0")) {
                horizontalLabel.setText(text);
            } else {
                horizontalLabel.setText("");
            }
            verticalLabel.setAlpha(0.4f);
            horizontalLabel.setAlpha(1.0f);
            straightenLabel.setAlpha(0.4f);
        } else {
            if (!text.equals("+0")) {
                straightenLabel.setText(text);
            } else {
                straightenLabel.setText("");
            }
            verticalLabel.setAlpha(0.4f);
            horizontalLabel.setAlpha(0.4f);
            straightenLabel.setAlpha(1.0f);
        }
        // The thumb always shows the text, including "+0", unlike the labels.
        seekBar2.setThumbString(text);
    }

    @Override
    protected void releaseResources() {
        if (root != null) {
            ViewRecycler.recycleView(root);
        }
        // Drops this fragment's reference to the touch listener after the view tree is recycled.
        touchListener = null;

        MemoryLogger.logMemory();
    }

    @Override
    protected void setBusy(boolean busy) {
        // Forwards the busy flag to tiltView; calls arriving before layoutViews has found tiltView
        // are ignored.
        if (tiltView != null) {
            tiltView.setHideStatus(busy);
        }
    }

    @Override
    protected void layoutViews(View view) {
        tiltView = root.findViewById(R.id.tilt_view);

        int sdkVersion = Build.VERSION.SDK_INT;
        // Forces software rendering on tiltView only for API levels 11 through 17.
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2 && sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            tiltView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        ConstraintLayout button_holder = root.findViewById(R.id.fragment_content);

        ViewGroup.LayoutParams layoutParams = button_holder.getLayoutParams();
        // The container's height is taken from HtmlHelper.pixelHeight rather than from the layout
        // file.
        layoutParams.height = HtmlHelper.pixelHeight;
        button_holder.setLayoutParams(layoutParams);
        button_holder.setBackgroundColor(Color.WHITE);

        hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {  //动画结束时,网格隐藏
                guideOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        guideOverlay = root.findViewById(R.id.tilt_guide_overlay);
        guideOverlay.setGuidelines(3);
        // Without a bitmap the overlay keeps its default image size.
        if(bitmap != null){
            guideOverlay.setImageSize(bitmap.getWidth(), bitmap.getHeight());
        }
        guideOverlay.setGuideLineWidth((int) LayoutHelper.getInstance2(getContext()).dpToPixel(1));  //1dp

        // The grid is the first two entries of size divided by 1.3 and truncated, e.g. 1300 by
        // 1000 becomes 1000 by 769.
        double splitWidth = size[0] / 1.3;
        double splitHeight = size[1] / 1.3;

        ConstraintLayout.LayoutParams constraintLayout = new ConstraintLayout.LayoutParams((int)splitWidth,
                (int)splitHeight);
        // Constraining all four sides to the parent centers the grid.
        constraintLayout.topToTop = ConstraintSet.PARENT_ID;
        constraintLayout.bottomToBottom = ConstraintSet.PARENT_ID;
        constraintLayout.leftToLeft = ConstraintSet.PARENT_ID;
        constraintLayout.rightToRight = ConstraintSet.PARENT_ID;

        guideOverlay.setLayoutParams(constraintLayout);

        secondaryButton.setOnTouchListener(touchListener);

        seekBar2 = root.findViewById(R.id.tilt_seek_bar);
        seekBar2.setTextInfo(FontLoader.getRegular(getContext()), layoutHelper.convertDimenToPx(R.dimen.seek_bar_font_size),
                Color.WHITE);
        seekBar2.setValue(0);
        seekBar2.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_seek_thumb_alt, null));

        if (HtmlHelper.cachedPoint != null) {
            ConstraintLayout.LayoutParams seekBarParams = (ConstraintLayout.LayoutParams) seekBar2.getLayoutParams();
            // The bar takes 60 percent of the cached x value, e.g. 1080 gives 648.
            seekBarParams.width = (int) (HtmlHelper.cachedPoint.x * 0.6f);
        }

        seekBar2.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTracking(StartPointSeekBar seekBar) {
                // All three handlers ignore input while the inherited exiting or locked flags are
                // set.
                if(exiting) return;
                if(locked) return;

                // A fade still running would later hide the grid mid-drag, so it is reset and
                // detached; VISIBLE is set afterwards so the grid stays shown.
                if (!hideAnimation.hasEnded()) {
                    hideAnimation.reset();
                    guideOverlay.clearAnimation();
                }
                buttonsShown = true;
                guideOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if(exiting) return;
                if(locked) return;

                // The double value is truncated toward zero, so 3.7 becomes 3 and -3.7 becomes -3;
                // updateLabels reads the bar's own progress.
                tiltView.setProgress((int) value);
                updateLabels();
            }

            @Override
            public void onStopTracking(StartPointSeekBar seekBar) {
                if(exiting) return;
                if(locked) return;

                guideOverlay.startAnimation(hideAnimation);
            }
        });

        progressBar2 = root.findViewById(R.id.tilt_progress_bar);

        ConstraintLayout straightenButtonHolder = root.findViewById(R.id.straighten_button_holder);
        ConstraintLayout horizontalButtonHolder = root.findViewById(R.id.horizontal_button_holder);
        ConstraintLayout verticalButtonHolder = root.findViewById(R.id.vertical_button_holder);

        straightenButton = straightenButtonHolder.findViewById(R.id.btn_straighten);
        straightenButton.setOnClickListener(this);

        horizontalButton = horizontalButtonHolder.findViewById(R.id.btn_skew_horizontal);
        horizontalButton.setOnClickListener(this);

        verticalButton = verticalButtonHolder.findViewById(R.id.btn_skew_vertical);
        verticalButton.setOnClickListener(this);

        straightenLabel = straightenButtonHolder.findViewById(R.id.straighten_label);
        horizontalLabel = horizontalButtonHolder.findViewById(R.id.skew_horizontal_label);
        verticalLabel = verticalButtonHolder.findViewById(R.id.skew_vertical_label);

        //设置调整label字体
        layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.seek_bar_font_size, straightenLabel, verticalLabel, horizontalLabel);

        // tiltView receives the progress bar and the starting mode together with the image and
        // size.
        tiltView.setData(bitmap, size, progressBar2, mode);

        if(toggleButton != null){
            toggleButton.setVisibility(View.GONE);
        }

        // consume clicks on the root view
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Must come last among the view lookups because onClickView uses guideOverlay, seekBar2,
        // the labels and all three buttons.
        onClickView(straightenButton);  //默认是角度调整

        layoutHelper.styleButton(secondaryButton);

        processing = true;
        Logger.log("end");
    }

    /**
     * Returns null in two cases: when progressBar2 is already visible, meaning an earlier call is
     * still running, and when tiltView.saveBitmap gives null. Only the second case hides the bar
     * again; on success the bar stays visible.
     */
    public Single<Bitmap> applyEffect(Bitmap bitmap) {
        if (progressBar2 != null) {
            if (progressBar2.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar2.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> result = tiltView.saveBitmap(bitmap);

        if (result != null){
            return result;
        }

        if (progressBar2 != null){
            progressBar2.setVisibility(View.GONE);
        }

        return null;
    }

    @Override
    protected void onClickView(View target) {
        if(locked) return;
        if(exiting) return;

        super.onClickView(target);

        // Fades the grid only if it is showing and no fade is already running, so a running fade
        // isn't restarted.
        if (guideOverlay.getVisibility() == View.VISIBLE && hideAnimation.hasEnded()) {
            guideOverlay.startAnimation(hideAnimation);
        }
        switch (target.getId()) {
            case R.id.btn_straighten:
                mode = TiltView.Mode.STRAIGHTEN.ordinal();
                tiltView.setMode(mode);
                // Each mode keeps its own progress inside tiltView, so the bar is reloaded from it
                // before the labels are refreshed; setting the mode first lets updateLabels pick
                // the right label. Ids not listed here change nothing.
                seekBar2.setValue(tiltView.getStraightenProgress());
                updateLabels();
                horizontalButton.setAlpha(0.4f);
                verticalButton.setAlpha(0.4f);
                straightenButton.setAlpha(1.0f);
                break;
            case R.id.btn_skew_horizontal:
                mode = TiltView.Mode.HORIZONTAL.ordinal();
                tiltView.setMode(mode);
                seekBar2.setValue(tiltView.getHorizontalProgress());
                updateLabels();
                horizontalButton.setAlpha(1.0f);
                verticalButton.setAlpha(0.4f);
                straightenButton.setAlpha(0.4f);
                break;
            case R.id.btn_skew_vertical:
                mode = TiltView.Mode.VERTICAL.ordinal();
                tiltView.setMode(mode);
                seekBar2.setValue(tiltView.getVerticalProgress());
                updateLabels();
                horizontalButton.setAlpha(0.4f);
                verticalButton.setAlpha(1.0f);
                straightenButton.setAlpha(0.4f);
                break;
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_tilt;
    }

    /**
     * Holding the secondary button shows the original bitmap and releasing it shows the edited one
     * again.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(exiting) return false;
            if (v.getId() == R.id.btn_secondary) {
                // Masking drops the pointer index so multi-touch action codes still match
                // ACTION_DOWN and ACTION_UP.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        secondaryButton.setBackgroundResource(R.drawable.bitmap_selected);
                        tiltView.showOriginalBitmap(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        secondaryButton.setBackgroundResource(R.drawable.bitmap_deselected);
                        tiltView.showOriginalBitmap(false);
                        break;
                }
            }
            // Returns true, so every event on the button is consumed except while exiting.
            return true;
        }
    };
}
