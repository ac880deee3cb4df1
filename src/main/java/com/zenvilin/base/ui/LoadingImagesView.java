/*
 * Shows two images from a resource array and animates the second image's width back and forth over
 * an endless cycle. Construction reads the styled attributes, inflates the layout and calls start.
 * start calls initImages, which loads the first two array entries, sizes both images from the
 * screen width and fits them. Only on success does startAnimation build a repeating animator. Each
 * frame resizes the second image through computeWidth, and each repeat flips animDirection and
 * loads the next id into one image via getImageIndex. setImages swaps in two new ids and rebuilds
 * the animation, and window attach and detach start and end the current animator.
 */
package com.zenvilin.base.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.zenvilin.base.R;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.AppLog;

import java.util.ArrayList;

public class LoadingImagesView extends LinearLayout {

    public static final String TAG = LoadingImagesView.class.getSimpleName();

    /**
     * Resource id of the image array attribute; 0 means none was given, and initImages then
     * refuses to load anything.
     */
    private int imagesArrayRes;

    private TypedArray imagesArray;

    /**
     * Grows on every getImageIndex call and is never reset, not even by setImages.
     */
    private int imageIndex = 0;

    private int animDuration = 2000;

    private ValueAnimator animator;

    /**
     * Holds +1 while the second image widens from 0 and -1 while it narrows from imageWidth; it is
     * flipped on every repeat.
     */
    private int animDirection = 1;

    private int backgroundColor;

    private int dividerColor;

    private int imageWidth = 0;

    private int imageHeight = 0;

    private ImageView firstImage;

    private ImageView secondImage;

    private ArrayList<Integer> imageIds;

    /**
     * Lets start run at most once per instance, even when initImages fails.
     */
    private boolean started = false;

    private DisplayHelper screenHelper;

    public LoadingImagesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
        init(context);
    }

    public LoadingImagesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
        init(context);
    }

    private int getImageIndex() {
        // Post-increments, then takes the modulo, so with two ids it returns 0, 1, 0, 1 in turn;
        // for example imageIndex 2 returns 0 and leaves 3.
        return imageIndex++ % imageIds.size();
    }

    private void start() {
        if (started) {
            return;
        }

        started = true;

        // When loading or fitting fails, no animator is created and the images stay still.
        if (initImages()) startAnimation();
    }

    /**
     * Computes the width of the second image, relative to the current animation
     * values and the current animation direction.
     *
     * @param animator The reference to the animator, used to get the animated
     *                 value from.
     * @return The width in pixels of the second image.
     */
    private int computeWidth(ValueAnimator animator) {
        // With imageWidth 1080 and an animated value of 270, the width is 270 in the positive
        // direction and 810 in the negative one, so the negative pass runs the same values in
        // reverse.
        return animDirection < 0 ? imageWidth - (int) (float) animator.getAnimatedValue()
                : (int) (float) animator.getAnimatedValue();
    }

    private void init(Context context) {
        // The inflated layout must contain first_image, second_image and divider, which initImages
        // and setImages look up.
        LinearLayout.inflate(context, R.layout.loading_images_layout, this);
        screenHelper = new DisplayHelper(context);
        // start relies on screenHelper through initImages, so it must come after the helper is
        // created.
        start();
    }

    private void startAnimation() {
        if (animator != null) {
            // Only update listeners are removed, so the old animator's final value from end does
            // not resize secondImage again.
            animator.removeAllUpdateListeners();
            animator.end();
        }

        animator = ValueAnimator.ofFloat(0, imageWidth);
        // The default RESTART repeat mode counts 0 to imageWidth each cycle; the back-and-forth
        // comes from flipping animDirection in onAnimationRepeat.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(animDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                secondImage.getLayoutParams().width = computeWidth(animator);
                // Setting the width on the layout params alone does not relayout; requestLayout
                // applies it on the next pass.
                secondImage.requestLayout();
            }
        });


        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                // Entering the negative pass reloads firstImage and entering the positive pass
                // reloads secondImage, each with the next id in turn.
                animDirection = -animDirection;

                if (animDirection < 0) {
                    firstImage.setImageResource(imageIds.get(getImageIndex()));
                } else {
                    secondImage.setImageResource(imageIds.get(getImageIndex()));
                }
            }
        });

        // Runs for every new animator, including those built by setImages, so it replaces any
        // interpolator set earlier through setDividerInterpolator.
        setDividerInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingImagesView, defStyleAttr, 0);

        this.imagesArrayRes = a.getResourceId(R.styleable.LoadingImagesView_imagesArray, 0);
        this.animDuration = a.getInt(R.styleable.LoadingImagesView_animDuration, this.animDuration);
        // The default divider colour has alpha 00, so it is fully transparent unless set; the
        // default background is an opaque grey.
        this.dividerColor = a.getColor(R.styleable.LoadingImagesView_dividerColor, Color.parseColor("#00999999"));
        this.backgroundColor = a.getColor(R.styleable.LoadingImagesView_backgroundColor, Color.parseColor("#999999"));

        // The array is opened here, but its entries are read only later, in initImages.
        if (imagesArrayRes != 0)
            this.imagesArray = getResources().obtainTypedArray(imagesArrayRes);


        a.recycle();
    }

    /**
     * This method loads the images then returns true if all goes
     * well or false otherwise.
     *
     * @return true for success, false for error.
     */
    private boolean initImages() {
        if (imagesArrayRes == 0) {
            Log.e(TAG, "Images must be initialized before it can be used. You can use in XML like this: (app:imagesArray=app:imagesArray=\"@array/loading_car_images\") ");
            return false;
        }

        firstImage = findViewById(R.id.first_image);
        secondImage = findViewById(R.id.second_image);
        View divider = findViewById(R.id.divider);

        imageIds = new ArrayList<>();
        // Only entries 0 and 1 are used; a missing entry yields resource id 0.
        imageIds.add(imagesArray.getResourceId(0, 0));
        imageIds.add(imagesArray.getResourceId(1, 0));

        // These two calls use indices 0 and 1, leaving imageIndex at 2 for the first repeat.
        firstImage.setImageResource(imageIds.get(getImageIndex()));
        secondImage.setImageResource(imageIds.get(getImageIndex()));

        firstImage.setBackgroundColor(backgroundColor);
        secondImage.setBackgroundColor(backgroundColor);
        divider.setBackgroundColor(dividerColor);

        firstImage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        imageWidth = firstImage.getMeasuredWidth();
        // imageWidth ends up as the screen width in pixels, which is also the animator's end
        // value.
        imageWidth = screenHelper.initScreenSize().x;
        // Height is a fixed fraction of that width; a width of 1080 gives 749.99999952, truncated
        // to 749.
        imageHeight = (int) (0.694444444 * screenHelper.initScreenSize().x);
        try {
            fitImage(firstImage);
            fitImage(secondImage);

        } catch (Exception bitmapException) {
            // Any exception from fitImage, such as an image view without a drawable, returns
            // false, so no animation starts.
            return false;
        }

        return true;
    }

    public void fitImage(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        Matrix matrix = new Matrix();

        AppLog.Logger.log("maxWidth : " + drawable.getIntrinsicWidth() + " x " + drawable.getIntrinsicHeight() + " - " + imageWidth + " x " + imageHeight);

        // CENTER scales uniformly by the smaller ratio and centres the result; a 500x250 drawable
        // in a 1080x749 box scales by 2.16 to 1080x540 and is shifted down by 104.5.
        matrix.setRectToRect(new RectF(0F, 0F, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), new RectF(0F, 0F, imageWidth, imageHeight), Matrix.ScaleToFit.CENTER);
        // ImageView applies this matrix only when its scale type is MATRIX.
        imageView.setImageMatrix(matrix);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the same animator from its first value; animDirection keeps whatever value it
        // had at detach.
        if (animator != null)
            animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null)
            animator.end();
    }


    /**
     * Works whether or not the XML array was given, since it creates imageIds itself; imageIndex
     * and started are left as they were.
     */
    public void setImages(int res1, int res2) {
        if (imageIds == null) {
            imageIds = new ArrayList<>();
        } else {
            imageIds.clear();
        }
        imageIds.add(res1);
        imageIds.add(res2);

        firstImage = findViewById(R.id.first_image);
        secondImage = findViewById(R.id.second_image);
        View divider = findViewById(R.id.divider);

        firstImage.setImageResource(res1);
        secondImage.setImageResource(res2);

        firstImage.setBackgroundColor(backgroundColor);
        secondImage.setBackgroundColor(backgroundColor);
        divider.setBackgroundColor(dividerColor);

        firstImage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        imageWidth = firstImage.getMeasuredWidth();
        imageWidth = screenHelper.initScreenSize().x;
        imageHeight = (int) (0.694444444 * screenHelper.initScreenSize().x);
        try {
            fitImage(firstImage);
            fitImage(secondImage);
            // Runs only if both images fit; exceptions are dropped, and any earlier animator keeps
            // running.
            startAnimation();
        } catch (Exception ignored) {

        }

    }


    public void setDividerInterpolator(TimeInterpolator interpolator) {
        // Has no effect before an animator exists, and the next startAnimation replaces it with
        // AccelerateDecelerateInterpolator.
        if (animator != null)
            animator.setInterpolator(interpolator);
    }

}
