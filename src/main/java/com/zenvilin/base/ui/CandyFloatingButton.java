/*
 * A touch-driven image button: it inflates an image inside a wrapper and scales the whole view in
 * response to the gesture. Touch down enlarges it, moves track whether the finger is still inside,
 * and release runs the behaviour picked by the current AnimationMode: restore then click, hide,
 * show, hide then show, spring, or an immediate click. The animator sets capture defaultScale and
 * scaleOffset when they are built, so those values should be set before setMode or
 * setShowDefaultAnimation(true) rebuilds them. Images given to setNormalImage are only stored; the
 * show listener and the release animator put them into the ImageView.
 */
package com.zenvilin.base.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.zenvilin.base.R;
import com.zenvilin.base.anim.interpolator.SpringInterpolator;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog.Logger;

public class CandyFloatingButton extends FrameLayout {
    /**
     * One decelerator instance is shared by every button, for press, release, hide and show.
     */
    private static final DecelerateInterpolator decelerator;
    private static final SpringInterpolator springInterpolator;

    static {
        new AnticipateOvershootInterpolator(3.0f);
        decelerator = new DecelerateInterpolator();
        springInterpolator = new SpringInterpolator();
    }

    /**
     * Set when a release starts an animation; cleared when a show finishes, when a hide leaves the
     * button hidden, or when a NORMAL release ends in a click.
     */
    private boolean animating;
    /**
     * Mode that decides what the next release does; finished hides and shows copy defaultMode back
     * into it.
     */
    private com.zenvilin.base.ui.CandyFloatingButton.AnimationMode mode;
    /**
     * Mode restored into mode after a hide or show completes; applyMode can change it without
     * touching the current mode.
     */
    private com.zenvilin.base.ui.CandyFloatingButton.AnimationMode defaultMode;
    /**
     * Read only by the hide listener to decide whether a hide chains into a show.
     */
    private com.zenvilin.base.ui.CandyFloatingButton.AnimationMode playMode;
    private com.zenvilin.base.ui.CandyFloatingButton.ButtonMode buttonMode;
    /**
     * Cleared when the release animator ends; in CONFIRM mode a true value makes the release
     * restore the scale instead of starting confirmAnimation.
     */
    private boolean confirmed;
    /**
     * Extra scale added while pressed: 0.15 by default, 0.25 after setMode(CAMERA), so with
     * defaultScale 1.0 a press grows the view to 1.15 or 1.25.
     */
    private float scaleOffset;
    private float defaultScale;
    private ImageView imageView;
    private RelativeLayout wrapper;
    private android.animation.AnimatorSet pressAnimation;
    private android.animation.AnimatorSet cancelAnimator;
    private android.animation.AnimatorSet springAnimation;
    private android.animation.AnimatorSet confirmAnimation;
    private android.animation.AnimatorSet hideAnimation;
    private android.animation.AnimatorSet showAnimation;
    private Drawable drawable;
    /**
     * Main image; it is pushed into the ImageView when a show starts or a release animation ends,
     * not when it is set.
     */
    private Drawable image;
    /**
     * Shown from the moment of a NORMAL release until the release animator ends and swaps image
     * back in.
     */
    private Drawable clickedImage;
    /**
     * Previous main image, shown when a hide starts while no release animation is in progress.
     */
    private Drawable beforeImage;
    /**
     * Transparent drawable compared by reference in onTouchEvent, where it counts as having no
     * image.
     */
    private ColorDrawable emptyDrawable;
    /**
     * -1 means no resource id; the touch check treats only -1 as missing.
     */
    private int imageId;
    private int beforeImageId;
    private android.animation.Animator.AnimatorListener hideListener;
    private android.animation.Animator.AnimatorListener showListener;

    /**
     * Initializes defaults, builds both hide and show listeners, then inflates the layout;
     * initView relies on the listeners and buttonMode already being set.
     */
    public CandyFloatingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.defaultScale = 1.0f;
        this.drawable = null;
        this.image = null;
        this.clickedImage = null;
        this.beforeImage = null;
        this.emptyDrawable = new ColorDrawable(0);
        this.imageId = -1;
        this.beforeImageId = -1;
        int pixelWidth = HtmlHelper.pixelWidth;
        this.mode = com.zenvilin.base.ui.CandyFloatingButton.AnimationMode.NORMAL;
        this.playMode = com.zenvilin.base.ui.CandyFloatingButton.AnimationMode.NORMAL;
        this.buttonMode = com.zenvilin.base.ui.CandyFloatingButton.ButtonMode.ETC;
        this.scaleOffset = 0.15f;
        // Listener for hideAnimation; on end it either chains into the show or leaves the view
        // invisible and restores the default mode.
        this.hideListener = new android.animation.Animator.AnimatorListener() {
            public void onAnimationCancel(android.animation.Animator animation) {
            }

            public void onAnimationEnd(android.animation.Animator animation) {
                // Decides whether a finished hide chains into a show. The show runs when mode is
                // HIDENSHOW and playMode is not HIDE, or whenever playMode is HIDENSHOW. playMode
                // stays NORMAL, so a HIDE leaves the button hidden.
                if ((mode == com.zenvilin.base.ui.CandyFloatingButton.AnimationMode.HIDENSHOW && playMode != com.zenvilin.base.ui.CandyFloatingButton.AnimationMode.HIDE) || playMode == com.zenvilin.base.ui.CandyFloatingButton.AnimationMode.HIDENSHOW) {
                    if ((showAnimation != null) && (image != null)) {
                        showAnimation.start();
                    }
                } else {
                    // Ends a plain hide: the view is already at scale 0, and INVISIBLE also keeps
                    // it out of layout-independent drawing until a show makes it visible again.
                    setVisibility(View.INVISIBLE);
                    animating = false;
                    mode = defaultMode;
                }
            }

            public void onAnimationRepeat(android.animation.Animator animation) {
            }

            // When the hide is started while no release animation is in progress, the previous
            // image is shown during the shrink.
            public void onAnimationStart(android.animation.Animator animation) {
                if ((beforeImage != null) && (!animating)) {
                    imageView.setImageDrawable(beforeImage);
                }
            }
        };
        // Listener for showAnimation; it makes the view visible before it grows from scale 0 and
        // puts the current image in place.
        this.showListener = new android.animation.Animator.AnimatorListener() {
            public void onAnimationCancel(android.animation.Animator animation) {
            }

            // A finished show always clears animating and restores the default mode, including
            // after a chained hide.
            public void onAnimationEnd(android.animation.Animator animation) {
                setVisibility(View.VISIBLE);
                animating = false;
                mode = defaultMode;
            }

            public void onAnimationRepeat(android.animation.Animator animation) {
            }

            public void onAnimationStart(android.animation.Animator animation) {
                setVisibility(View.VISIBLE);
                if (image != null) {
                    imageView.setImageDrawable(image);
                }
            }
        };
        // Runs after the listeners exist because createHideShowAnimations attaches them.
        this.initView();
    }

    /**
     * Inflates with attachToRoot true, so the returned view is this button itself, then wires the
     * child views and, for ETC buttons, builds all animators.
     */
    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_shine_button_navi, this, true);
        // Width and height are 0 before the first layout, so the pivot is centred only once real
        // sizes exist; the listener removes itself so the scale is reset a single time.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                resetScale();
                // The removeOnGlobalLayoutListener name exists from API 16; older releases only
                // have the deprecated removeGlobalOnLayoutListener.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener((android.view.ViewTreeObserver.OnGlobalLayoutListener) this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener((android.view.ViewTreeObserver.OnGlobalLayoutListener) this);
                }
            }
        });
        this.wrapper = view.findViewById(R.id.ly_shine_wrapper);
        this.imageView = view.findViewById(R.id.iv_main);
        // FIT_XY stretches the drawable to the ImageView bounds, which with zero padding and
        // margins fill the wrapper.
        this.imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        this.imageView.setPadding(0, 0, 0, 0);
        // The cast requires iv_main to sit directly in a RelativeLayout in the inflated layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        if (image != null) {
            if (getLayoutParams() != null) {
                Logger.debug("width : " + getLayoutParams().width + " height : " + getLayoutParams().height);
            }

            imageView.setImageDrawable(image);
        }

        // buttonMode is ETC from the constructor, so the animators are built here with
        // defaultScale 1.0 and scaleOffset 0.15.
        if (this.buttonMode != null && this.buttonMode == ButtonMode.ETC) {
            this.createAnimators();
            this.createHideShowAnimations();
        }

    }

    /**
     * Builds the press, release and spring sets from the current defaultScale and scaleOffset;
     * calling it again replaces the sets and their listeners with ones using the new values.
     */
    private void createAnimators() {
        float restoreX = this.defaultScale;
        float restoreY = this.defaultScale;
        // Zero duration makes the press a jump: with defaultScale 1.0 and offset 0.15 the view
        // snaps from 1.0 to 1.15 on touch down.
        ObjectAnimator scaleXPressAnimator = ObjectAnimator.ofFloat(this, SCALE_X, new float[]{restoreX, restoreX + this.scaleOffset});
        scaleXPressAnimator.setDuration(0L);
        scaleXPressAnimator.setInterpolator(decelerator);
        ObjectAnimator scaleYPressAnimator = ObjectAnimator.ofFloat(this, SCALE_Y, new float[]{restoreY, restoreY + this.scaleOffset});
        scaleYPressAnimator.setDuration(0L);
        scaleYPressAnimator.setInterpolator(decelerator);
        // A single target value makes the animator start from the view's current scale, so the
        // release eases back from wherever a press or spring left it.
        ObjectAnimator scaleXCancelAnimator = ObjectAnimator.ofFloat(this, SCALE_X, new float[]{restoreX});
        scaleXCancelAnimator.setDuration(150L);
        scaleXCancelAnimator.setInterpolator(decelerator);
        ObjectAnimator scaleYCancelAnimator = ObjectAnimator.ofFloat(this, SCALE_Y, new float[]{restoreY});
        scaleYCancelAnimator.setDuration(150L);
        scaleYCancelAnimator.setInterpolator(decelerator);
        // Same range as the press but over 800 ms with the spring interpolator, played on a SPRING
        // release.
        ObjectAnimator scaleXSpringAnimator = ObjectAnimator.ofFloat(this, SCALE_X, new float[]{restoreX, restoreX + this.scaleOffset});
        scaleXSpringAnimator.setDuration(800L);
        scaleXSpringAnimator.setInterpolator(springInterpolator);
        ObjectAnimator scaleYSpringAnimator = ObjectAnimator.ofFloat(this, SCALE_Y, new float[]{restoreY, restoreY + this.scaleOffset});
        scaleYSpringAnimator.setDuration(800L);
        scaleYSpringAnimator.setInterpolator(springInterpolator);
        this.pressAnimation = new android.animation.AnimatorSet();
        this.pressAnimation.playTogether(new android.animation.Animator[]{scaleYPressAnimator, scaleXPressAnimator});
        this.pressAnimation.addListener(new android.animation.Animator.AnimatorListener() {
            public void onAnimationCancel(android.animation.Animator animation) {
            }

            public void onAnimationEnd(android.animation.Animator animation) {
            }

            public void onAnimationRepeat(android.animation.Animator animation) {
            }

            public void onAnimationStart(android.animation.Animator animation) {
                setVisibility(View.VISIBLE);
            }
        });
        this.springAnimation = new android.animation.AnimatorSet();
        this.springAnimation.playTogether(new android.animation.Animator[]{scaleXSpringAnimator, scaleYSpringAnimator});
        this.springAnimation.addListener(new android.animation.Animator.AnimatorListener() {
            public void onAnimationCancel(android.animation.Animator animation) {
            }

            // Settles the scale in 200 ms: still in SPRING mode it stays enlarged at defaultScale
            // plus offset (1.15 by default), otherwise it returns to defaultScale.
            public void onAnimationEnd(android.animation.Animator animation) {
                if (getMode() == com.zenvilin.base.ui.CandyFloatingButton.AnimationMode.SPRING) {
                    CandyFloatingButton.this.animate().scaleX(defaultScale + scaleOffset).scaleY(defaultScale + scaleOffset).setDuration(200L).start();
                } else {
                    CandyFloatingButton.this.animate().scaleX(defaultScale).scaleY(defaultScale).setDuration(200L).start();
                }

            }

            public void onAnimationRepeat(android.animation.Animator animation) {
            }

            public void onAnimationStart(android.animation.Animator animation) {
                setVisibility(View.VISIBLE);
            }
        });
        this.cancelAnimator = new android.animation.AnimatorSet();
        this.cancelAnimator.playTogether(new android.animation.Animator[]{scaleYCancelAnimator, scaleXCancelAnimator});
        this.cancelAnimator.addListener(new android.animation.Animator.AnimatorListener() {
            public void onAnimationCancel(android.animation.Animator animation) {
            }

            public void onAnimationEnd(android.animation.Animator animation) {
                // The clicked image set on release shows until the release ends.
                if (imageView != null && image != null) {
                    imageView.setImageDrawable(image);
                }

                // ACTION_UP does not clear the pressed state, so a normal release still reads
                // pressed here and clicks after the 150 ms restore; a cancel or a release outside
                // clears it earlier, so only the scale is restored.
                if (isPressed() && mode == com.zenvilin.base.ui.CandyFloatingButton.AnimationMode.NORMAL) {
                    performClick();
                    animating = false;
                }

                if (confirmed) {
                    confirmed = false;
                }

            }

            public void onAnimationRepeat(android.animation.Animator animation) {
            }

            public void onAnimationStart(android.animation.Animator animation) {
                setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Pivot uses integer halves, so a width of 101 gives pivot 50; scale is set straight to
     * defaultScale without animation.
     */
    private void resetScale() {
        this.setPivotX((float) (this.getWidth() / 2));
        this.setPivotY((float) (this.getHeight() / 2));
        this.setScaleX(this.defaultScale);
        this.setScaleY(this.defaultScale);
    }

    public Drawable getBeforeImageResource() {
        return this.beforeImage;
    }

    public int getBeforeImageResourceID() {
        return this.beforeImageId;
    }

    public android.animation.AnimatorSet getCancelAnimator() {
        return this.cancelAnimator;
    }

    public float getDefaultScale() {
        return this.defaultScale;
    }

    public Drawable getDrawable() {
        return this.drawable;
    }

    /**
     * Returns what the ImageView shows right now, which may be clickedImage or beforeImage rather
     * than image.
     */
    public Drawable getDrawableImage() {
        return this.imageView.getDrawable();
    }

    public android.animation.AnimatorSet getHideAnimation() {
        return this.hideAnimation;
    }

    public Drawable getImage() {
        return this.image;
    }

    public int getImageId() {
        return this.imageId;
    }

    /**
     * CAMERA gives a larger press offset through setMode; ETC is also the constructor default.
     */
    public enum ButtonMode {
        CAMERA,
        ETC
    }


    /**
     * Selects what a release does in onTouchEvent; NO_ANIMATION clicks without any scaling and
     * SPRING skips the press jump on touch down.
     */
    public enum AnimationMode {
        NORMAL,
        HIDE,
        SHOW,
        HIDENSHOW,
        CONFIRM,
        SPRING,
        NO_ANIMATION
    }

    public AnimationMode getMode() {
        return this.mode;
    }

    public AnimationMode getPlayMode() {
        return this.playMode;
    }

    public android.animation.AnimatorSet getShowAnimation() {
        return this.showAnimation;
    }

    /**
     * Returns true for every gesture it accepts so it keeps receiving moves and the release;
     * returning false on touch down stops the rest of that gesture from arriving.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored while fully transparent or when there is nothing to show
        if (this.getAlpha() == 0.0F) {
            return false;
        } else if (this.getImageId() == -1 && (this.getImage() == null || this.getImage() == this.emptyDrawable) && this.getBackground() == null) {
            return false;
        } else {
            // Masking with 0xff strips the pointer index; 0, 1, 2 and 3 are the platform's down,
            // up, move and cancel actions.
            switch (event.getAction() & 0xff) {
                case 0:
                    // Stops a restore still running from a previous release, so the new press
                    // starts from a settled state.
                    if (this.cancelAnimator != null) {
                        this.cancelAnimator.cancel();
                    }

                    if (this.pressAnimation != null && this.mode != com.zenvilin.base.ui.CandyFloatingButton.AnimationMode.NO_ANIMATION && this.mode != com.zenvilin.base.ui.CandyFloatingButton.AnimationMode.SPRING) {
                        this.pressAnimation.start();
                    }

                    this.setPressed(true);
                    break;
                case 3:
                    // A cancelled gesture ends the press, so below it only restores the scale and
                    // never clicks.
                    this.setPressed(false);
                // Falls through from cancel with the pressed state cleared, so it always takes the
                // restore-only branch below.
                case 1:
                    if (this.isPressed()) {
                        // Clicks at once and returns without setting animating or changing the
                        // scale.
                        if (this.mode == com.zenvilin.base.ui.CandyFloatingButton.AnimationMode.NO_ANIMATION) {
                            this.performClick();
                            return true;
                        }

                        // Marks the release as animating before any set starts, which keeps the
                        // hide listener from showing beforeImage for touch-driven hides.
                        this.animating = true;
                        switch (mode) {
                            case NORMAL:
                                if (this.clickedImage != null) {
                                    this.imageView.setImageDrawable(this.clickedImage);
                                }

                                // A zero-length press can still be reported as started; cancelling
                                // it keeps it from overriding the restore.
                                if (this.pressAnimation != null && this.pressAnimation.isStarted()) {
                                    this.pressAnimation.cancel();
                                }

                                if (this.cancelAnimator != null) {
                                    this.cancelAnimator.start();
                                }
                                break;
                            case SHOW:
                                if (this.showAnimation != null && !this.showAnimation.isRunning()) {
                                    this.showAnimation.start();
                                }

                                // The click fires immediately, not after the show finishes.
                                this.performClick();
                                break;
                            case HIDE:
                            case HIDENSHOW:
                                if (this.hideAnimation != null && !this.hideAnimation.isRunning()) {
                                    this.hideAnimation.start();
                                }

                                // The click fires as the hide starts; the hide listener later
                                // decides between staying hidden and showing again.
                                this.performClick();
                                break;
                            case SPRING:
                                if (this.springAnimation != null && !this.springAnimation.isRunning()) {
                                    this.springAnimation.start();
                                }
                                this.performClick();
                                break;
                            case CONFIRM:
                                // A confirmed button is restored to its normal scale, and the
                                // restore clears confirmed when it ends; otherwise
                                // confirmAnimation plays if one exists and is not already running.
                                if (this.confirmed) {
                                    if (this.cancelAnimator != null) {
                                        this.cancelAnimator.start();
                                    }
                                } else if (this.confirmAnimation != null && !this.confirmAnimation.isRunning()) {
                                    this.confirmAnimation.start();
                                }

                                this.performClick();
                            case NO_ANIMATION:
                                break;
                        }
                    } else {
                        // Finger left the button or the gesture was cancelled: restore the scale
                        // with no click.
                        if (this.cancelAnimator != null) {
                            this.cancelAnimator.start();
                        }
                    }
                    break;
                case 2:
                    float x = event.getX();
                    float y = event.getY();
                    // Coordinates are relative to this view and the bounds are strict, so with
                    // width 100 both x = 0 and x = 100 count as outside.
                    boolean isInside = x > 0.0F && x < (float) this.getWidth() && y > 0.0F && y < (float) this.getHeight();
                    if (this.isPressed() != isInside) {
                        this.setPressed(isInside);
                    }
                    break;
            }

            return true;
        }

    }

    /**
     * With isDefault true the mode takes effect on the next release; with false only defaultMode
     * changes, and the current mode switches after the next finished hide or show.
     */
    public void applyMode(com.zenvilin.base.ui.CandyFloatingButton.AnimationMode mode, boolean isDefault) {
        if (isDefault) {
            this.defaultMode = mode;
            this.mode = this.defaultMode;
        } else {
            this.defaultMode = mode;
        }

    }

    /**
     * Builds each set only once, so a later setDefaultScale does not change the show target of 0
     * to defaultScale.
     */
    public void createHideShowAnimations() {
        if (this.hideAnimation == null) {
            // Hide shrinks from the current scale to 0 over 350 ms.
            android.animation.ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, SCALE_X, new float[]{0.0F});
            android.animation.ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, SCALE_Y, new float[]{0.0F});
            this.hideAnimation = new android.animation.AnimatorSet();
            this.hideAnimation.playTogether(new android.animation.Animator[]{scaleXAnimator, scaleYAnimator});
            this.hideAnimation.setInterpolator(decelerator);
            this.hideAnimation.setDuration(350L);
            this.hideAnimation.addListener(this.hideListener);
        }

        if (this.showAnimation == null) {
            // Show always starts from 0, whatever the current scale is, and grows to defaultScale.
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, SCALE_X, new float[]{0.0F, this.defaultScale});
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, SCALE_Y, new float[]{0.0F, this.defaultScale});
            this.showAnimation = new android.animation.AnimatorSet();
            this.showAnimation.playTogether(new android.animation.Animator[]{scaleXAnimator, scaleYAnimator});
            this.showAnimation.setInterpolator(decelerator);
            this.showAnimation.setDuration(350L);
            this.showAnimation.addListener(showListener);
        }

    }

    public void setAnimationMode(com.zenvilin.base.ui.CandyFloatingButton.AnimationMode mode) {
        this.applyMode(mode, true);
    }

    /**
     * Ids of 0 or below clear the drawable but the id itself is still stored.
     */
    public void setBeforeImageResourceID(int resId) {
        this.beforeImageId = resId;
        if (resId > 0) {
            this.beforeImage = ContextCompat.getDrawable(this.getContext(), resId);
        } else {
            this.beforeImage = null;
        }

    }

    public void setBtnSize(int htmlSize) {
    }

    /**
     * Reassigning the params makes the new margins trigger a relayout.
     */
    @Deprecated
    public void setCircleMargin(int px) {
        if (this.imageView != null) {
            RelativeLayout.LayoutParams CircleImageLayoutParams = (RelativeLayout.LayoutParams) this.imageView.getLayoutParams();
            CircleImageLayoutParams.topMargin = px;
            CircleImageLayoutParams.leftMargin = px;
            CircleImageLayoutParams.rightMargin = px;
            CircleImageLayoutParams.bottomMargin = px;
            this.imageView.setLayoutParams(CircleImageLayoutParams);
        }

    }

    public void setCirclePadding(int px) {
        if (this.imageView != null) {
            this.imageView.setPadding(px, px, px, px);
        }

    }

    public void setCircleWrapperPadding(int px) {
        if (this.wrapper != null) {
            this.wrapper.setPadding(px, px, px, px);
        }

    }

    public void setClickedImage(int resId) {
        if (resId > 0) {
            this.clickedImage = ContextCompat.getDrawable(this.getContext(), resId);
        } else {
            this.clickedImage = null;
        }

    }

    /**
     * Only stored: existing animators keep their old values until rebuilt, while resetScale reads
     * the new value when it runs at the first layout.
     */
    public void setDefaultScale(float scale) {
        this.defaultScale = scale;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Rebuilds the press, release and spring sets with the new offset; hide and show are built
     * only if they do not exist yet.
     */
    public void setMode(com.zenvilin.base.ui.CandyFloatingButton.ButtonMode mode) {
        this.buttonMode = mode;
        this.scaleOffset = this.buttonMode == ButtonMode.CAMERA ? 0.25F : 0.15F;
        this.createAnimators();
        this.createHideShowAnimations();
    }

    /**
     * Shifts the current image into beforeImage; if only an id was recorded it reloads that
     * drawable. Example: setNormalImage(a) then setNormalImage(b) leaves beforeImage as a's
     * drawable, beforeImageId a, imageId b.
     */
    public void setNormalImage(int resId) {
        if (this.imageId > 0 && this.image == null) {
            this.beforeImage = ContextCompat.getDrawable(this.getContext(), this.imageId);
        } else {
            this.beforeImage = this.image;
        }

        this.beforeImageId = this.imageId;
        this.imageId = resId;
        if (resId > 0) {
            this.image = ContextCompat.getDrawable(this.getContext(), resId);
        } else {
            this.image = null;
        }

        if (this.imageView != null && this.image != null && this.getLayoutParams() != null) {
            Logger.info("width : " + this.getLayoutParams().width + " height : " + this.getLayoutParams().height);
        }

    }

    /**
     * A drawable has no resource id, so both ids become -1 and beforeImage takes the previous
     * drawable as it is.
     */
    public void setNormalImage(Drawable image) {
        this.beforeImage = this.image;
        this.beforeImageId = -1;
        this.image = image;
        this.imageId = -1;
        if (this.imageView != null && image != null && this.getLayoutParams() != null) {
            Logger.info("width : " + this.getLayoutParams().width + " height : " + this.getLayoutParams().height);
        }

    }

    /**
     * true rebuilds the press, release and spring sets with the current scale values; false
     * changes nothing.
     */
    public void setShowDefaultAnimation(boolean show) {
        if (show) {
            this.createAnimators();
        }

    }
}
