/*
 * Measures the default display once, derives a scale ratio from its width, and then converts dp,
 * dimen and px values with that ratio so that sizes follow screen width. getInstance keeps one
 * shared helper built from the application context. The constructor runs initScreenSize, which
 * calls getScreenSize and, through applyScale, calcScaleRatio; only after that is isLargeScreen
 * decided. Conversion and text methods read scaleRatio: 1.0 leaves values unscaled, and any other
 * value multiplies pixel sizes by it. Static helpers resize or set margins on views through their
 * existing layout params.
 */
package com.zenvilin.base.display;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.DimenRes;

import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.FontLoader;

import java.lang.reflect.Method;

public class DisplayHelper {
    protected final Context context;
    protected static final Object instanceLock = new Object();
    /**
     * Guarded by instanceLock; it stays null until the first getInstance call, so peekInstance can
     * return null.
     */
    protected static DisplayHelper instance;
    protected boolean debugEnabled = false;
    /**
     * Size measured at construction in portrait form, with the navigation bar height taken off y.
     */
    protected Point realScreenSize;

    /**
     * True whenever the ratio is off the reference, including narrower screens where scaleRatio
     * ends up below 1.
     */
    protected boolean isScaled;
    protected boolean isLargeScreen = false;
    /**
     * 0 means not yet computed; after calcScaleRatio it is either 1.0 or the reference divided by
     * the measured ratio.
     */
    private float scaleRatio = 0.0f;
    protected int navBarHeight;

    /**
     * context is assigned first because initScreenSize, getDisplay and dpToPixel all read it.
     */
    public DisplayHelper(Context context) {
        this.context = context;
        initScreenSize();
        if (getScaleRatio() > 1.0f)
            isLargeScreen = true;
    }

    /**
     * The view must already have layout params; a null view is ignored.
     */
    public static void setViewSize(int widthPx, int heightPx, View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = widthPx;
            params.height = heightPx;
            view.setLayoutParams(params);
        }
    }

    public static DisplayHelper peekInstance() {
        synchronized (instanceLock) {
            return instance;
        }
    }

    /**
     * Only the first caller's context is used, and later calls get the same helper whatever they
     * pass. The application context is stored so that the shared helper does not hold an activity.
     */
    public static DisplayHelper getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null)
                instance = new DisplayHelper(context.getApplicationContext());
            return instance;
        }
    }

    public static void setViewHeight(int h, View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = h;
            view.setLayoutParams(params);
        }
    }

    /**
     * Sets the margins of a view whose layout params support margins.
     */
    public static void setViewMargins(int leftMargin, int topMargin, int rightMargin, int bottomMargin, View view) {
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            view.setLayoutParams(p);
        }
    }

    public static void setViewWidth(int w, View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = w;
            view.setLayoutParams(params);
        }
    }

    public static void setViewHeightAll(int h, View... views) {
        for (View v : views) {
            setViewHeight(h, v);
        }
    }

    public static void setViewWidthAll(int w, View... views) {
        for (View v : views) {
            setViewWidth(w, v);
        }
    }

    // Compares the ratio of 50dp to the screen width against a fixed reference ratio.
    public void calcScaleRatio(int targetWidth) {
        // At density 3.0, 50dp is 150px. A 1080px width gives 150/1080 ≈ 0.13889, which is within
        // tolerance, so the ratio is 1.0 and nothing is scaled. A 1440px width gives 0.10417, and
        // 0.13888888 / 0.10417 ≈ 1.333, so sizes grow by a third. A width of 0 gives an infinite
        // ratio and a final scaleRatio of 0, which getScreenSize reads as not yet computed.
        float heightDP = dpToPixel(50);
        scaleRatio = heightDP / (float) targetWidth;
        if (Math.abs(scaleRatio - 0.13888888f) > 0.000001f) {
            isScaled = true;
            scaleRatio = 0.13888888f / scaleRatio;
        } else {
            isScaled = false;
            scaleRatio = 1.0f;
        }

        Logger.debug("DisplayHelper calJPGuideSize" + heightDP + " / " + targetWidth + " targetRatio : " + scaleRatio + " diff ratio :  + " + Math.abs(scaleRatio - 0.13888888f));
    }

    public Point getDefaultScreenSize() {
        return getScreenSize(false);
    }

    /**
     * originHeight is the usable height from getMetrics; it stays 0 if that call throws.
     */
    public Point getScreenSize(boolean isLandscape) {
        Point size = new Point();
        Display display = getDisplay();
        int originHeight = 0;
        try {
            DisplayMetrics d = new DisplayMetrics();
            display.getMetrics(d);
            originHeight = d.heightPixels;
        } catch (Exception ignore) {
        }
        // API 17 and later read the full physical size. Levels 14 to 16 read the raw size through
        // reflection and fall back to getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int w;
            int h;
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                w = (Integer) mGetRawW.invoke(display);
                h = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                w = display.getWidth();
                h = display.getHeight();
                Logger.debug("Couldn't use reflection to get the real display metrics.");
            }

            size.set(w, h);
        } else {
            size.set(display.getWidth(), display.getHeight());
        }

        // The difference between the real and the usable height is kept as the navigation bar height.
        if (size.y > originHeight) {
            navBarHeight = size.y - originHeight;
            if (!isLandscape) {
                size.y = originHeight;
            }
        }

        // scaleRatio and isScaled are calculated from this width only once, when the helper is built.
        if (scaleRatio == 0.0f)
            applyScale(size);
        return size;
    }

    public float dpToPixel(float inputDp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, inputDp, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts dp to px, multiplies by scaleRatio when it is not 1.0, and rounds once. For
     * example, 16dp at density 3.0 is 48px, which becomes 64 at ratio 1.333.
     */
    public int convertDpToJpPx(float fromDp) { // to int px
        float pixel = dpToPixel(fromDp);
        if (scaleRatio != 1.0f) {
            if (debugEnabled)
                Logger.debug("DisplayHelper convertJPDPtoPX(float fromDp) : " + Math.round(pixel * scaleRatio) + " = " + pixel + " * " + scaleRatio + " : " + fromDp + "dp");
            return Math.round(pixel * scaleRatio);
        }

        return Math.round(pixel);
    }

    /**
     * Unlike convertDpToJpPx, this rounds both before and after scaling. 1dp at density 2.625 is
     * 2.625px, which rounds to 3; times 1.5 that is 4.5, which rounds to 5, where the
     * single-rounding path gives 4.
     */
    public int convertDpIntToPx(int fromDp) { //to int px
        float pixel = Math.round(dpToPixel(fromDp));
        if (scaleRatio != 1.0f) {
            if (debugEnabled)
                Logger.debug("DisplayHelper convertJPDPtoPX(int fromDp) : " + Math.round(pixel * scaleRatio) + " = " + pixel + " * " + scaleRatio + " from " + fromDp + "dp");
            return Math.round(pixel * scaleRatio);
        }

        return Math.round(pixel);
    }

    /**
     * getDimensionPixelOffset truncates the dimen to whole pixels before scaling, and the scaled
     * value is rounded, so the returned float always holds a whole number.
     */
    public float convertDimenToPx(int dimenId) { // to int px
        float pixel = context.getResources().getDimensionPixelOffset(dimenId);
        if (scaleRatio != 1.0f) {
            if (debugEnabled)
                Logger.debug("DisplayHelper convertJPDPtoPXFromDimenId(int dimenId) :  " + Math.round((pixel * scaleRatio)) + " = " + pixel + " * " + scaleRatio + " from dimenId : " + dimenId);
            pixel = Math.round(pixel * scaleRatio);
        }

        return pixel;
    }

    /**
     * Undoes the scaling by dividing out scaleRatio, then divides by density and truncates toward
     * zero. For example, 64px at ratio 1.333 and density 3.0 gives 48px, then 16.
     */
    public int convertPxToDp(float fromPx) {
        float pixel = fromPx;
        if (scaleRatio != 1.0f) {
            if (debugEnabled)
                Logger.debug("DisplayHelper convertJPPXtoPX(float fromPixel) : " + (pixel / scaleRatio) + " = " + pixel + " / " + scaleRatio + " from " + fromPx + "px");
            pixel /= scaleRatio;
        }

        return (int) (pixel / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Applies scaleRatio to a pixel value without rounding.
     */
    public float scaleJpPx(float fromPx) {
        float pixel = fromPx;
        if (scaleRatio != 1.0f) {
            if (debugEnabled)
                Logger.debug("DisplayHelper convertJPPXtoPX(float fromPixel) : " + (pixel * scaleRatio) + " = " + pixel + " * " + scaleRatio + " from " + fromPx + "px");
            pixel *= scaleRatio;
        }

        return pixel;
    }

    /**
     * With COMPLEX_UNIT_PX, applyDimension returns the value unchanged.
     */
    public float pxToPixel(float pxValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, pxValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Same scaling as convertDpToJpPx, but keeps the fractional result.
     */
    public float scaleDp(float inputDp) {
        float output = dpToPixel(inputDp);
        if (scaleRatio != 1.0f)
            output *= scaleRatio;
        return output;
    }

    protected final Display getDisplay() {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @TargetApi(17)
    public Point initScreenSize() {
        realScreenSize = getDefaultScreenSize();
        return realScreenSize;
    }

    /**
     * Only large screens go through the scaled path. Screens with a ratio below 1 get the plain
     * dimension here, even though the other conversions shrink their values.
     */
    public float getScaledDimension(@DimenRes int dimenId) {
        if (isLargeScreen) {
            return convertDimenToPx(dimenId);
        }

        return context.getResources().getDimension(dimenId);
    }

    public int getNavBarHeight() {
        return navBarHeight;
    }

    public float getScaleRatio() {
        return scaleRatio;
    }

    protected void applyScale(Point displaySize) {
        calcScaleRatio(displaySize.x);
    }

    /**
     * A textSizePx of -1 keeps the current size, while the regular font is applied in every
     * non-null case.
     */
    protected void applyTextStyle(TextView textView, float textSizePx) {
        if (textView != null) {
            textView.setCompoundDrawablePadding(0);

            textView.setTypeface(FontLoader.getRegular(context));

            if (textSizePx != -1) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            }
        }
    }

    /**
     * On screens that are not large, only the typeface changes and sizes from the layout stay. On
     * large screens, one scaled size is computed and applied to every non-null view.
     */
    public void setTextTypeface(Typeface typeface, @DimenRes int textSizeDimen, TextView... views) {
        if (!isLargeScreen) {
            for (TextView textView : views) {
                if (textView != null)
                    textView.setTypeface(typeface);
            }
            return;
        }

        float textSizePx = convertDimenToPx(textSizeDimen);
        for (TextView textView : views) {
            if (textView != null) {
                textView.setTypeface(typeface);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            }
        }
    }

    public boolean isScaled() {
        return isScaled;
    }

    /** Whether the screen is wider than the reference, so that dimens and text sizes are scaled up. */
    public boolean isLargeScreen() {
        return isLargeScreen;
    }

    /**
     * Does nothing on screens that are not large, leaving the size set by the layout.
     */
    public void setTextSizeFromDimen(TextView textView, @DimenRes int dimenId) {
        if (textView != null && isLargeScreen) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDimenToPx(dimenId));
        }
    }
}
