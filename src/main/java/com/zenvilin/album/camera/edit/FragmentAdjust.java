/*
 * A fragment showing a collapsible adjustment panel of seven sliders, each with a reset button.
 * onViewCreated looks up the views, works out the expanded and collapsed panel heights in pixels
 * from dimension resources, and starts a ValueAnimator that grows the panel to the expanded
 * height. On each animation frame the panel is resized and the current height is reported to the
 * AdjustListener; slider moves are also passed on as ints. togglePanel switches between the two
 * heights, and dismissPanel shrinks the panel, notifies onPanelHidden, drops the listener and
 * calls remove().
 */
package com.zenvilin.album.camera.edit;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.ui.ScaleConstraintLayout;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.ViewRecycler;

/**
 * Registered as the change listener of all seven bars, so one set of tracking and progress
 * callbacks serves every slider; seekBar tells them apart.
 */
public class FragmentAdjust extends NaturalFragment implements StartPointSeekBar.OnSeekBarChangeListener {

    private ConstraintLayout rootLayout;
    private ConstraintLayout adjustPanel;
    private ScaleConstraintLayout headerLayout;
    private ConstraintLayout contentLayout;
    private ImageView arrowIcon;

    private StartPointSeekBar brightnessBar;
    private StartPointSeekBar contrastBar;
    private StartPointSeekBar saturationBar;
    private StartPointSeekBar noiseBar;
    private StartPointSeekBar vibranceBar;
    private StartPointSeekBar vignetteBar;
    private StartPointSeekBar whiteBalanceBar;
    private ScaleImageView brightnessReset;
    private ScaleImageView contrastReset;
    private ScaleImageView saturationReset;
    private ScaleImageView noiseReset;
    private ScaleImageView vibranceReset;
    private ScaleImageView vignetteReset;
    private ScaleImageView whiteBalanceReset;

    private TextView labelOne;
    private TextView labelTwo;
    private TextView labelThree;
    private TextView labelFour;
    private TextView labelFive;
    private TextView labelSix;
    private TextView labelSeven;

    /**
     * Created only in onViewCreated; until then animateHeight returns without animating.
     */
    private ValueAnimator heightAnimator;
    private AdjustListener listener;

    /**
     * Starts true because onViewCreated first animates to expandedHeight.
     */
    private boolean expanded = true;

    /**
     * Set to seven bar heights while expandedHeight is computed.
     */
    private float sliderHeight;
    private float expandedHeight;
    private float collapsedHeight;
    /**
     * Holds the header height in pixels; both panel heights are built on it.
     */
    private float baseMargin;

    /**
     * Found lazily, on the first slider touch, rather than at view creation.
     */
    private FragmentEditImage editFragment;

    public interface AdjustListener {
        void onPanelSlide(float height);
        void onPanelHidden();
        void onAdjustValueChanged(StartPointSeekBar seekBar, int value, boolean fromUser);
    }

    /**
     * Runs on each animation frame, but only while both a listener and the panel exist; with no
     * listener the panel is not resized at all. The panel is made visible on the first positive
     * value, and the float height is truncated to int, so 120.9 becomes 120 px.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (listener != null && adjustPanel != null) {
                float value = (float) animation.getAnimatedValue();
                if (value > 0 && adjustPanel.getVisibility() != View.VISIBLE) {
                    adjustPanel.setVisibility(View.VISIBLE);
                }
                listener.onPanelSlide(value);
                DisplayHelper.setViewHeight((int) value, adjustPanel);
            }
        }
    };

    /**
     * Animates from the panel's current laid-out height rather than from a stored value, so a
     * toggle during a running animation starts from wherever the panel is.
     */
    private void animateHeight(float targetHeight) {
        if (heightAnimator == null || adjustPanel == null)
            return;

        // A target of zero or less is clamped to 1 px, so dismissPanel's 0 ends at a 1 px panel.
        if (targetHeight <= 0)
            targetHeight = 1;

        heightAnimator.setFloatValues(adjustPanel.getHeight(), targetHeight);
        heightAnimator.start();
    }

    /**
     * rootLayout must already be assigned; clicks go to this fragment's onClickView, which matches
     * on the view id.
     */
    private ScaleImageView bindResetButton(@IdRes int resId) {
        ScaleImageView resetButton = rootLayout.findViewById(resId);
        resetButton.setOnClickListener(this);
        return resetButton;
    }

    /**
     * Each bar starts at 0, the same neutral value the reset buttons restore.
     */
    private StartPointSeekBar bindAdjustBar(@IdRes int seekBarId) {
        StartPointSeekBar adjustBar = rootLayout.findViewById(seekBarId);
        adjustBar.setValue(0);
        adjustBar.setOnSeekBarChangeListener(this);
        return adjustBar;
    }

    /**
     * The end listener stays attached to the shared animator, so it fires at the end of this
     * shrink. Clearing the listener stops any later end callback from reporting onPanelHidden a
     * second time, and it also stops updateListener from resizing the panel.
     */
    public void dismissPanel() {
        heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onPanelHidden();
                    listener = null;
                }
                remove();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Replaces the 300 ms toggle duration set in onViewCreated.
        heightAnimator.setDuration(500);
        animateHeight(0);
    }

    public void onRotate(float mAngle, int mMirror) {
        // Quarter turns are matched by exact float equality: -90 gives abs 90 and a scale of 0.8,
        // while 180 or 89.5 gives 1.0.
        float extraScale = Math.abs(mAngle) == 90 || Math.abs(mAngle) == 270 ? 0.8f : 1.0f;
        applyRotation(mAngle, mMirror, extraScale);
    }

    /**
     * rotateArrow receives the state before the flip. For example, when expanded is true the arrow
     * turns to 180, expanded becomes false and the panel animates to collapsedHeight.
     */
    public void togglePanel() {
        rotateArrow(expanded);
        expanded = !expanded;
        animateHeight(expanded ? expandedHeight : collapsedHeight);
    }

    public void setAdjustListener(AdjustListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.adjust_panel;
    }

    @Override
    protected void findViews(View view) {

    }

    protected void applyRotation(float mAngle, int mMirror, float extraScale) {
        View view = getView();
    }

    /**
     * The parameter shadows the field. true turns the arrow to 180; false turns it to 360 and then
     * snaps it to 0 on end, so the next turn to 180 again moves forward from 0 instead of back
     * from 360.
     */
    public void rotateArrow(boolean expanded) {
        if (arrowIcon != null) {
            arrowIcon.animate()
                    .rotation(expanded ? 180 : 360)
                    .setDuration(200)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!expanded && arrowIcon != null)
                                arrowIcon.setRotation(0);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
        }
    }

    @Override
    public void onStopTracking(StartPointSeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(StartPointSeekBar seekBar, double value) {
        if (listener != null) {
            listener.onAdjustValueChanged(seekBar, (int) value, true);
        }
    }

    @Override
    public void onStartTracking(StartPointSeekBar seekBar) {
        // Needs an attached activity. The result is cached once found; if the tag lookup returns
        // null, it is retried on the next touch.
        if (getActivity() == null || getActivity().getSupportFragmentManager() == null)
            return;
        if (editFragment == null) {
            editFragment = (FragmentEditImage) getActivity().getSupportFragmentManager().findFragmentByTag("frag_edit");
        }
    }

    @Override
    protected void onClickView(View view) {
        // Each reset id maps to one bar and sets it back to 0. A bar that is null is skipped.
        int id = view.getId();
        switch (id) {
            case R.id.reset1:
                if (brightnessBar != null) {
                    brightnessBar.setValue(0, true);
                }
                break;
            case R.id.reset2:
                if (contrastBar != null) {
                    contrastBar.setValue(0, true);
                }
                break;
            case R.id.reset3:
                if (saturationBar != null) {
                    saturationBar.setValue(0, true);
                }
                break;
            case R.id.reset4:
                if (noiseBar != null) {
                    noiseBar.setValue(0, true);
                }
                break;
            case R.id.reset5:
                if (vibranceBar != null) {
                    vibranceBar.setValue(0, true);
                }
                break;
            case R.id.reset6:
                if (vignetteBar != null) {
                    vignetteBar.setValue(0, true);
                }
                break;
            case R.id.reset7:
                if (whiteBalanceBar != null) {
                    whiteBalanceBar.setValue(0, true);
                }
                break;
        }
    }

    @Override
    protected void init() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The root layout is recycled and cleared before super, but the other view fields keep
        // their references.
        Logger.trace();
        if (rootLayout != null) {
            ViewRecycler.recycleView(rootLayout);
            rootLayout = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootLayout must be assigned before the bind helpers run, because they search inside it.
        DisplayHelper helper = LayoutHelper.getInstance2(getContext());
        rootLayout = (ConstraintLayout) view;
        adjustPanel = rootLayout.findViewById(R.id.adjust_panel);
        headerLayout = adjustPanel.findViewById(R.id.header_panel);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });
        arrowIcon = headerLayout.findViewById(R.id.arrow_icon);

        Logger.trace();

        contentLayout = (ConstraintLayout) rootLayout.findViewById(R.id.content_panel);
        // An empty click listener makes the content panel clickable, so taps on it are consumed
        // rather than passed to views behind it.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        brightnessBar = bindAdjustBar(R.id.sb_brightness);
        contrastBar = bindAdjustBar(R.id.sb_contrast);
        saturationBar = bindAdjustBar(R.id.sb_saturation);
        noiseBar = bindAdjustBar(R.id.sb_noise);
        vibranceBar = bindAdjustBar(R.id.sb_vibrance);
        vignetteBar = bindAdjustBar(R.id.sb_vinet);
        whiteBalanceBar = bindAdjustBar(R.id.sb_white_balance);

        labelOne = contentLayout.findViewById(R.id.label1);
        labelTwo = contentLayout.findViewById(R.id.label2);
        labelThree = contentLayout.findViewById(R.id.label3);
        labelFour = contentLayout.findViewById(R.id.label4);
        labelFive = contentLayout.findViewById(R.id.label5);
        labelSix = contentLayout.findViewById(R.id.label6);
        labelSeven = contentLayout.findViewById(R.id.label7);

        brightnessReset = bindResetButton(R.id.reset1);
        contrastReset = bindResetButton(R.id.reset2);
        saturationReset = bindResetButton(R.id.reset3);
        noiseReset = bindResetButton(R.id.reset4);
        vibranceReset = bindResetButton(R.id.reset5);
        vignetteReset = bindResetButton(R.id.reset6);
        whiteBalanceReset = bindResetButton(R.id.reset7);

        // All seven labels get the regular font and the label text size in one call.
        helper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.text_size_label,
                labelOne,
                labelTwo,
                labelThree,
                labelFour,
                labelFive,
                labelSix,
                labelSeven
        );

        float barHeight = helper.convertDimenToPx(R.dimen.adjust_bar_height);
        float contentPadding = helper.convertDimenToPx(R.dimen.adjust_content_padding);
        baseMargin = helper.convertDimenToPx(R.dimen.adjust_header_height);
        // The expanded height is the header, a 1 px line, seven bars and padding above and below.
        // With a header of 48, bars of 40 and padding of 8 this gives 48 + 1 + 280 + 16 = 345 px.
        expandedHeight = baseMargin + 1.0f + (sliderHeight = barHeight * 7) + 2.0f * contentPadding;
        // The collapsed height keeps the header and the 1 px line, plus HtmlHelper.pixelHeight.
        collapsedHeight = baseMargin + 1.0f + HtmlHelper.pixelHeight;

        // Only on scaled displays are the label widths, header height and padding, content padding
        // and reset-button widths reset from dimension resources.
        if (helper.isScaled()) {
            DisplayHelper.setViewWidthAll((int) helper.convertDimenToPx(R.dimen.adjust_label_width), labelOne, labelTwo, labelThree, labelFour, labelFive, labelSix, labelSeven);
            DisplayHelper.setViewHeight((int) baseMargin, headerLayout);
            int headerGap = (int) helper.convertDimenToPx(R.dimen.panel_header_padding);
            headerLayout.setPadding(headerLayout.getPaddingLeft(), headerGap, headerLayout.getPaddingRight(), headerGap);

            int panelPadding = (int) contentPadding;
            contentLayout.setPadding(contentLayout.getPaddingLeft(), panelPadding, contentLayout.getPaddingRight(), panelPadding);
            DisplayHelper.setViewWidthAll((int) helper.convertDimenToPx(R.dimen.panel_button_width), brightnessReset, contrastReset, saturationReset, noiseReset, vibranceReset, vignetteReset, whiteBalanceReset);
        }

        // The content keeps its full height of expandedHeight minus the header, 297 px in the
        // example above, whatever height the animated panel has.
        DisplayHelper.setViewHeight((int) (expandedHeight - baseMargin), contentLayout);

        heightAnimator = new ValueAnimator();
        heightAnimator.setDuration(500);
        heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        heightAnimator.addUpdateListener(updateListener);

        // Called before layout, when the panel height is still 0, so the panel grows from nothing;
        // updateListener makes it visible once the value is positive.
        animateHeight(expandedHeight);
        // Later starts, as from togglePanel, run for 300 ms.
        heightAnimator.setDuration(300);
    }
}
