/*
 * Derives camera screen sizes from the display and publishes them into CameraConfig and HtmlHelper
 * static fields. It also applies scaled spacing and styling to text views and buttons. One shared
 * instance, built from the application context, comes from getInstance2. computeLayout is the main
 * path: it measures the screen, sizes the bottom panel from 4:3 and 16:9 preview heights, sets the
 * tall/short flags and toolbar height, then refreshes dpWidth. getPreviewTop and getPreviewHeight
 * read HtmlHelper.pixelHeight and cachedPoint, so their results depend on computeLayout having
 * run.
 */
package com.zenvilin.album.camera.config;

import com.zenvilin.album.camera.R;
import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;

public class LayoutHelper extends DisplayHelper {

    private static LayoutHelper mInstance;

    /**
     * Pixel value of R.dimen.home_card_radius, used by applyPadding when radius is -2.
     */
    private float cardRadius = 0;

    protected LayoutHelper(Context context) {
        super(context);
        cardRadius = super.convertDimenToPx(R.dimen.home_card_radius);
    }

    public static int getPreviewTop() {
        // Adds convertPxToDp of 78 and of 48 to half of HtmlHelper.pixelHeight. Example: a
        // pixelHeight of 480 gives 240 plus both converted values.
        int naturalPadding = DisplayHelper.peekInstance().convertPxToDp(78);
        int naturalPadding2 = DisplayHelper.peekInstance().convertPxToDp(48);
        return ((HtmlHelper.pixelHeight / 2) + naturalPadding) + naturalPadding2;
    }

    public static int getPreviewHeight() {
        // Cached screen height minus the preview top; throws if cachedPoint is still null.
        return HtmlHelper.cachedPoint.y - getPreviewTop();
    }

    public static LayoutHelper getInstance2(Context context) {
        // The lock makes concurrent first calls create only one instance. Keeping the application
        // context stops the singleton from holding an Activity.
        synchronized (instanceLock) {
            if (mInstance == null) {
                mInstance = new LayoutHelper(context.getApplicationContext());
            }
            return mInstance;
        }
    }

    public int getDpWidth() {
        // Always re-measures the screen first, so the result reflects the current size and
        // orientation.
        updateDpWidth();
        return CameraConfig.dpWidth;
    }

    public float getScreenRatio(Context context) {
        // Re-measures only when nothing is cached or a side is 0, which also keeps the width below
        // from being zero.
        if (HtmlHelper.cachedPoint == null
                || HtmlHelper.cachedPoint.x == 0
                || HtmlHelper.cachedPoint.y == 0)
            HtmlHelper.cachedPoint = super.initScreenSize();
        // Height plus navigation bar height, divided by width as a float. Example: 1080 x 2160
        // with a 126 px bar gives 2286 / 1080 ≈ 2.12.
        return (HtmlHelper.cachedPoint.y
                + DisplayHelper.getInstance(context).getNavBarHeight())
                / ((float) HtmlHelper.cachedPoint.x);
    }

    protected int updateDpWidth() {
        // Overwrites the shared cached point, including one that computeLayout adjusted for the
        // status bar.
        HtmlHelper.cachedPoint = super.initScreenSize();
        // Width in pixels divided by density, then truncated. Example: 1080 px at density 2.625 is
        // 411.43, stored as 411.
        CameraConfig.dpWidth = (int) (
                (float) HtmlHelper.cachedPoint.x
                        / (context.getResources().getDisplayMetrics().density)
        );
        return CameraConfig.dpWidth;
    }

    public void applyPadding(int padding, PaddingMode mode, float radius, TextView... params) {
        // A null or empty view list does nothing.
        if (params != null && params.length > 0) {
            // -1 is passed on when the size is not scaled
            float scaledRadius = -1;
            // The else belongs to the inner if. On large screens, or when radius is -1,
            // scaledRadius stays -1. Otherwise -2 picks cardRadius and any other value goes
            // through scaleDp; for example, radius 8 on a normal screen becomes scaleDp(8).
            if (!isLargeScreen && radius != -1)
                if (radius == -2)
                    scaledRadius = cardRadius;
                else
                    scaledRadius = super.scaleDp(radius);
            switch (mode) {
                case MARGIN_TOP_AND_BOTTOM: {
                    int count = params.length;
                    for (int i = 0; i < count; i++) {
                        TextView layout = params[i];
                        applyTextStyle(layout, scaledRadius);
                        // Requires MarginLayoutParams; a view whose parent gives other layout
                        // params throws ClassCastException here.
                        ViewGroup.MarginLayoutParams margin
                                = ((ViewGroup.MarginLayoutParams) layout.getLayoutParams());
                        // The same value sets both margins, and setLayoutParams then applies the
                        // change.
                        margin.topMargin = padding;
                        margin.bottomMargin = padding;
                        layout.setLayoutParams(margin);
                    }
                    break;
                }
                case PADDING_LEFT: {
                    int count = params.length;
                    for (int i = 0; i < count; i++) {
                        TextView layout = params[i];
                        applyTextStyle(layout, scaledRadius);
                        // Only the left padding changes; the other three sides are read back and
                        // kept.
                        layout.setPadding(padding, layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom());
                    }
                    break;
                }
                // Styles the views without touching spacing.
                case NONE: {
                    int count = params.length;
                    for (int i = 0; i < count; i++) {
                        TextView layout = params[i];
                        applyTextStyle(layout, scaledRadius);
                    }
                    break;
                }
                case PADDING_RIGHT: {
                    int count = params.length;
                    for (int i = 0; i < count; i++) {
                        TextView layout = params[i];
                        applyTextStyle(layout, scaledRadius);
                        // Mirror of PADDING_LEFT: only the right padding is replaced.
                        layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), padding, layout.getPaddingBottom());
                    }
                    break;
                }
            }
        }
    }

    public void refreshLayout() {
        computeLayout(false);
    }

    public void computeLayout(boolean includeBar) {
        Point screenSize = getScreenSize(includeBar);
        // screenSize is the object now cached, so adding the status bar height below also changes
        // HtmlHelper.cachedPoint until updateDpWidth replaces it at the end.
        HtmlHelper.cachedPoint = screenSize;
        screenSize.y = screenSize.y + CameraConfig.statusBarHeight;
        float screenWidth = HtmlHelper.cachedPoint.x;
        float screenHeight = HtmlHelper.cachedPoint.y;
        // 4:3 and 16:9 preview heights at full width. Example: width 1080 gives 1440 and 1920, so
        // bottomPanelHeight is 480.
        int width43 = (int) (1.33333333333333 * screenWidth);
        int height169 = (int) (1.77777777777778 * screenWidth);
        int bottomPanelHeight = height169 - width43;
        float screenRatio = screenHeight / screenWidth;
        // Both flags are cleared first, so a ratio between 1.4 and 1.8 leaves neither set.
        // Example: 2340 / 1080 ≈ 2.17 counts as tall, and 1440 / 1080 ≈ 1.33 as short.
        CameraConfig.isTallScreen = false;
        CameraConfig.isShortScreen = false;
        if (screenRatio >= 1.8f) {
            CameraConfig.isTallScreen = true;
        } else if (screenRatio <= 1.4f) {
            CameraConfig.isShortScreen = true;
        }
        // Half of the 4:3 height minus the width; a width of 1080 gives (1440 - 1080) / 2 = 180.
        float previewOffsetX = ((float) width43 - screenWidth) / 2.0f;
        float bottomPanelHeight2 = dpToPixel(15);
        float minPreviewBottomMarginPx = dpToPixel(25);
        // pixelDepth is 15 dp plus 25 dp, converted to pixels.
        HtmlHelper.pixelDepth = (int) (bottomPanelHeight2 + minPreviewBottomMarginPx);
        CameraConfig.previewOffsetX = previewOffsetX;
        CameraConfig.bottomMarginPx = 0;
        // Intrinsic height of the shutter icon, used to size the short-screen panel and to decide
        // showGridGuide.
        CameraConfig.iconHeight = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_home_shutter, null).getIntrinsicHeight();
        int previewHeight = (int) (screenHeight - width43);
        int defaultPreviewHeight = Math.round(CameraConfig.iconHeight + (2 * dpToPixel(5)));
        // Short screens size the panel from the shutter icon with 5 dp above and below, plus
        // pixelDepth. Other screens take the smaller of the space left below a 4:3 preview and the
        // 16:9 minus 4:3 difference. Example: height 2340 and width 1080 leave 900, so min(900,
        // 480) = 480.
        if (CameraConfig.isShortScreen) {
             HtmlHelper.pixelHeight = defaultPreviewHeight + HtmlHelper.pixelDepth;
        } else {
             HtmlHelper.pixelHeight = Math.min(previewHeight, bottomPanelHeight);
        }
        // Half the panel plus pixelDepth; with a panel of 480 and a pixelDepth of 105 this is 345.
        CameraConfig.toolbarHeight = (HtmlHelper.pixelHeight / 2) + HtmlHelper.pixelDepth;
        // Only ever set to true here; a later call with a smaller icon does not clear it.
        if (CameraConfig.iconHeight > (HtmlHelper.pixelHeight / 2) + convertDpIntToPx(15)) {
            CameraConfig.showGridGuide = true;
        }
        // Set only while still 0, so the first computed value is kept. Example: (480 + 105) / 1.5
        // = 390.
        if (HtmlHelper.orientation == 0) HtmlHelper.orientation = (int) (((float) HtmlHelper.pixelHeight + HtmlHelper.pixelDepth) / 1.5f);

        // Re-measures the screen and refreshes CameraConfig.dpWidth, which also replaces the
        // status-bar-adjusted cachedPoint.
        updateDpWidth();
    }

    public boolean isLargeScreen() {
        return isLargeScreen;
    }

    public void styleButton(Button button) {
        // Does nothing unless isScaled reports true.
        if (!super.isScaled())
            return;
        ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).width = (int) super.convertDimenToPx(R.dimen.home_close_size);
        ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).height = (int) super.convertDimenToPx(R.dimen.home_close_size);
        ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).topMargin = (int) super.convertDimenToPx(R.dimen.home_close_margin_top);
        ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).rightMargin = (int) super.convertDimenToPx(R.dimen.home_close_margin_right);
        // Setting the same params object again makes the view lay out with the new size and
        // margins.
        button.setLayoutParams(button.getLayoutParams());
    }

    /**
     * Chooses what applyPadding changes: nothing, left padding, right padding, or top and bottom
     * margins.
     */
    public enum PaddingMode {
        NONE, PADDING_LEFT, PADDING_RIGHT, MARGIN_TOP_AND_BOTTOM
    }

}
