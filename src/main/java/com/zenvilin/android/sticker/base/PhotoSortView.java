/*
 * Shows a stack of bitmap stickers over the image and lets the user drag, rotate, scale, flip,
 * fade and delete them by touch. dispatchTouchEvent hit-tests stickers from the top down and moves
 * the chosen one to the end of the list, so onDraw paints it last and gives it a border and four
 * corner handles. Each Sticker keeps two matrices that get the same translate, rotate and scale
 * steps, with the flip applied only to the drawing matrix. Corner and center positions are
 * refreshed only inside Sticker.draw, so touch handling always works against the geometry of the
 * last frame drawn. Taps on handles, on a sticker or on empty space are passed to the
 * PhotoSortListener, and any change to the set, or to the top sticker's alpha, calls the
 * onStickersChanged hook.
 */
package com.zenvilin.android.sticker.base;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.zenvilin.android.sticker.R;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.AppLog;

import java.util.ArrayList;

public class PhotoSortView extends ImageView {
    /**
     * Static, so every PhotoSortView shares one canvas size; both stay 0 until setCanvasSize is
     * called, and fitToCanvas centers new stickers from them.
     */
    private static int canvasWidth;
    private static int canvasHeight;
    /**
     * Ordered back to front: index 0 is drawn first and the last element is the selected, top-most
     * sticker that getSelectedImg returns.
     */
    public ArrayList<Sticker> stickers = new ArrayList<>();
    /**
     * Lower limit on the combined scale in setScale and applyRotateScale; fitToCanvas resets it to
     * 0.
     */
    public float minScale = 0f;
    /**
     * These three flags are set on ACTION_DOWN over a handle and checked on ACTION_UP, so a handle
     * fires only when the finger both lands on it and lifts on it.
     */
    private boolean removePending = false;
    private boolean flipPending = false;
    private boolean alphaPending = false;
    /**
     * Only one gesture mode is set per ACTION_DOWN; rotating is checked first on ACTION_MOVE, and
     * both are cleared when the gesture ends.
     */
    private boolean rotating;
    private boolean translating;
    private Sticker removedSticker;
    private Paint backgroundPaint;
    private float lastTouchX;
    private float lastTouchY;
    private Resources resources;
    private PhotoSortListener photoSortListener;
    private RectF canvasRect;
    private Sticker selectedSticker;
    private float currentScale = 1f;
    /**
     * Square of ±handleSize around the ACTION_DOWN point that missed every sticker; a background
     * tap is reported only if ACTION_UP falls inside it.
     */
    private RectF tapRect;
    /**
     * Measured in pixels; 10 dp, so 20 px at a density of 2.
     */
    private int handleSize;
    private boolean touchEnabled = true;
    private boolean animating = false;

    private boolean locked = false;
    private boolean showBorders = false;

    private int touchPadding;

    /**
     * maxSide and minSide are both derived from the cached screen point in init; clampAndPlace and
     * fitToCanvas use maxSide for x limits and minSide for y limits.
     */
    private int maxSide;

    private int minSide;

    public PhotoSortView(Context context) {
        this(context, null);
        init(context);
    }

    public PhotoSortView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    public PhotoSortView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new AccelerateInterpolator();
        init(context);
    }

    /**
     * Called from each constructor. The chained constructors mean one new view runs it up to three
     * times, and each run rebuilds the same fields.
     */
    private void init(Context context) {
        touchPadding = dpToPx(context, 5);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#f9f9f9"));
        backgroundPaint.setStyle(Paint.Style.FILL);
        resources = getResources();
        handleSize = DisplayHelper.getInstance(context).convertDpIntToPx(10);
        tapRect = new RectF();
        // The screen size is cached in a static field shared by the whole process, so it is
        // measured only once.
        if (HtmlHelper.cachedPoint == null) {
            HtmlHelper.cachedPoint = DisplayHelper.getInstance(context).initScreenSize();
        }

        // In landscape maxSide takes the larger coordinate and in portrait the smaller, and
        // minSide takes the other one. For a 1080 by 1920 point in portrait, that gives maxSide
        // 1080 and minSide 1920.
        maxSide = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y) : Math.min(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
        minSide = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y) : Math.max(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
    }

    public void showBorders() {
        showBorders = true;
        invalidate();
    }

    public void recycleStickers() {
        int n = stickers.size();

        for (int i = 0; i < n; ++i) {
            stickers.get(i).recycle();
        }
    }

    /**
     * Turns touch handling back on; lock does the reverse, and while touch is off draw shows no
     * border or handles.
     */
    public void unlock() {
        locked = false;
        setmIsClickable(true);
    }

    /**
     * applyDimension returns a float and the cast truncates it; 5 dp at density 2.75 gives 13.75,
     * stored as 13.
     */
    public int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
                .getDisplayMetrics());
    }

    /**
     * Handles the whole gesture here instead of in onTouchEvent, and returns false while locked or
     * while a flip animation runs, so those touches are not consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When setCanvasSize has not run yet, this gives an empty 0 by 0 rect, and containsTouch
        // is then always false, so nothing can be dragged.
        if (canvasRect == null) {
            canvasRect = new RectF(0, 0, canvasWidth, canvasHeight);
        }

        if (!touchEnabled) {
            return false;
        }

        if (animating) {
            return false;
        }


        float x = event.getX();
        float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!touchEnabled) {
                    return false;
                }
                // Clears any handle taps left over from an earlier gesture before this one is
                // classified.
                removePending = flipPending = alphaPending = false;

                // Selecting also moves the sticker to the top, so the handle checks below always
                // test the sticker that was just brought forward.
                Sticker i = findStickerAt(x, y);
                if (i != null) {
                    showBorders = false;
                    selectSticker(i);
                    if (touchEnabled) {
                    }
                } else {
                    selectSticker(null);
                }

                // Order matters where handle rects overlap on a small sticker: rotate wins, then
                // remove, alpha and flip, and then the sticker body.
                if (selectedSticker != null && selectedSticker.isOnRotateHandle(x, y)) {
                    rotating = true;
                    lastTouchX = x;
                    lastTouchY = y;
                } else if (selectedSticker != null && selectedSticker.isOnRemoveHandle(x, y)) {
                    removePending = true;
                } else if (selectedSticker != null && selectedSticker.isOnAlphaHandle(x, y)) {
                    alphaPending = true;
                } else if (selectedSticker != null && selectedSticker.isOnFlipHandle(x, y)) {
                    flipPending = true;
                } else {
                    // Test if touching inside the selection rect
                    if (selectedSticker != null && selectedSticker.containsPoint(x, y)) {
                        lastTouchX = x;
                        lastTouchY = y;
                        translating = true;
                    }
                    if (selectedSticker == null) {
                        tapRect.set(x - handleSize, y - handleSize, x + handleSize, y + handleSize);
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // mappedPoints are only refreshed in draw, so each rotate step uses corner and
                // center positions from the previous frame plus the last touch stored here.
                if (rotating && selectedSticker != null) {
                    selectedSticker.applyRotateScale(event);
                    invalidate();
                    lastTouchX = x;
                    lastTouchY = y;
                    return true;
                }
                // If the finger landed on nothing (neither flag is set) but a sticker is still
                // selected, the move is consumed without changing anything.
                if (translating && selectedSticker != null) {
                    // Translate
                    float dx = x - lastTouchX;
                    float dy = y - lastTouchY;

                    rotating = false;

                    // Movements of 2 px or less are ignored, and lastTouch is left where it was,
                    // so small steps add up until their total passes the threshold instead of
                    // being lost.
                    double d = Math.sqrt((dx * dx) + (dy * dy));
                    if (d > 2) {
                        // A drag is refused if it would push the sticker's center outside
                        // canvasRect, which keeps the center on the canvas.
                        if (selectedSticker.containsTouch(canvasRect, dx, dy)) {
                            selectedSticker.translate(dx, dy);
                            postInvalidate();
                            lastTouchX = x;
                            lastTouchY = y;
                        }
                    }
                    return true;
                } else {
                    return selectedSticker != null;
                }
            case MotionEvent.ACTION_UP:

                // These three branches return before the reset below, so the pending flags stay
                // set until the next ACTION_DOWN clears them.
                if (selectedSticker != null && selectedSticker.isOnRemoveHandle(x, y) && removePending) {
                    removeSticker(selectedSticker);
                    return true;
                }

                // The alpha handle only notifies the listener through onAddClicked; any alpha
                // change comes back later through setAlphaImage.
                if (selectedSticker != null && selectedSticker.isOnAlphaHandle(x, y)
                        && alphaPending) {
                    // Inform the handler that the alpha handle was tapped
                    if (photoSortListener != null) {
                        photoSortListener.onAddClicked();
                    }

                    return true;
                }

                if (selectedSticker != null && selectedSticker.isOnFlipHandle(x, y) && flipPending) {
                    flipSticker(selectedSticker);
                    return true;
                }

                // Background taps come through only when the listener is set; otherwise the event
                // is not consumed and the touch state is not reset.
                if (selectedSticker == null) {
                    // Handle tapping on Background area
                    if (tapRect.contains(x, y)) {
                        // Inform the handler of a tap on the background
                        if (photoSortListener != null) {
                            photoSortListener.onBackClicked();
                            return true;
                        }
                    }
                    return false;
                } else {
                    // Inform the handler a tap has occurred.
                    if (photoSortListener != null) {
                        // Reached after any gesture on a selected sticker that did not end on a
                        // handle, drags and rotations included.
                        photoSortListener.onConfirmClicked();
                    }
                }
                // fall through to reset the touch state
            case MotionEvent.ACTION_CANCEL:
                // Resetting on both UP and CANCEL ensures a cancelled gesture cannot leave
                // rotating or translating on for the next ACTION_MOVE.
                lastTouchX = 0;
                lastTouchY = 0;
                rotating = false;
                translating = false;
                removePending = false;
                flipPending = false;
                alphaPending = false;
                break;
        }

        return true;
    }

    /**
     * Reports the top sticker's alpha from 0 to 255, or -1 when the list is empty.
     */
    public int getCurAlpha() {
        if (hasSelectableStickers()) {
            if (getSelectedImg() != null) {
                return getSelectedImg().getAlpha();
            }
        }
        return -1;
    }

    /**
     * Returns the last element rather than selectedSticker; the two match after a touch because
     * selectSticker moves the chosen sticker to the end.
     */
    public Sticker getSelectedImg() {
        if (hasSelectableStickers()) {
            return stickers.get(stickers.size() - 1);
        }

        return null;
    }


    public int getStickerCount() {
        if (stickers != null) {
            return stickers.size();
        }
        return -1;
    }

    /**
     * Null bitmaps are ignored. A new sticker goes on top but is not selected until it is touched,
     * though onDraw still gives it a border since it is last.
     */
    public void addSticker(Bitmap bb) {
        if (bb == null) {
            return;
        }

        stickers.add(new Sticker(bb));

        // fitToCanvas has to run before the first draw because it creates the matrices and point
        // arrays; it returns false when the sticker would lie off screen, and then no redraw is
        // requested here.
        boolean invalid = stickers.get(stickers.size() - 1).fitToCanvas();
        AppLog.debug("robin sticker added !!");
        if (invalid) {
            invalidate();
        }
        onStickersChanged();
    }

    /**
     * Each Sticker.draw call also refreshes that sticker's mapped points and selected flag, which
     * hit-testing relies on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int n = stickers.size();
        // When showBorders is true, every sticker, the top one included, is drawn without its
        // border and handles; the next touch down on a sticker clears the flag.
        if (showBorders) {
            for (int i = 0; i < n; ++i) {
                Sticker sticker = stickers.get(i);
                sticker.draw(canvas, false);
            }
        } else {
            // Only the top sticker, the last index, gets a border and handles.
            for (int i = 0; i < n; ++i) {
                if (n - 1 == i) {
                    Sticker sticker = stickers.get(i);
                    sticker.draw(canvas, true);
                } else {
                    Sticker sticker = stickers.get(i);
                    sticker.draw(canvas, false);
                }
            }
        }
    }

    /**
     * Recycles every sticker bitmap before emptying the list; onStickersChanged is not called
     * here.
     */
    public void clearStickers() {
        recycleStickers();
        stickers.clear();
        invalidate();
    }

    /**
     * Walks from the top of the stack down, so where stickers overlap, the one drawn last wins.
     */
    public Sticker findStickerAt(float x, float y) {
        int n = stickers.size();

        for (int i = n - 1; i >= 0; --i) {
            Sticker i2 = stickers.get(i);
            // Compare against Mapped points
            if (i2.hitTest(x, y)) {
                return i2;
            }
        }

        return null;
    }

    /**
     * Starts an animation that blocks touch input until it reaches its final value.
     */
    public void flipSticker(Sticker sticker) {
        sticker.flipAnimated(sticker);
    }

    /**
     * Applies only to the top sticker, the one getSelectedImg returns.
     */
    public void setAlphaImage(int alpha) {
        if (stickers != null && stickers.size() > 0) {
            stickers.get(stickers.size() - 1).setAlpha(alpha);
            invalidate();
            onStickersChanged();
        }
    }

    public void setOnPhotoSortListener(PhotoSortListener photoSortListener) {
        this.photoSortListener = photoSortListener;
    }

    /**
     * Controls both touch input and handle drawing; lock and unlock call it along with setting the
     * locked flag.
     */
    public void setmIsClickable(boolean b) {
        this.touchEnabled = b;
        invalidate();
    }

    /**
     * Checks the selected flags written by the last draw, so it is true only when some sticker was
     * last painted with its border.
     */
    public boolean hasStickers() {
        if (stickers != null) {
            for (Sticker sticker : stickers) {
                if (sticker.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True whenever the list holds at least one sticker, whether or not any sticker has been
     * touched.
     */
    public boolean hasSelectableStickers() {
        if (stickers != null && stickers.size() > 0) {
            return true;
        }

        return false;
    }


    public boolean isLocked() {
        return locked;
    }


    public void lock() {
        locked = true;
        setmIsClickable(false);
    }

    /**
     * Removing and re-adding moves the sticker to the end of the list, which puts it on top in
     * both drawing and hit-testing; a null argument clears the selection but leaves the order
     * alone.
     */
    public void selectSticker(Sticker sticker) {
        if (sticker != null) {
            selectedSticker = sticker;
            stickers.remove(sticker);
            stickers.add(sticker);
        } else {
            selectedSticker = null;
        }

        invalidate();
    }

    /**
     * Only takes the sticker out of the list; its bitmap is still live and the sticker is kept in
     * removedSticker.
     */
    public void removeSticker(Sticker sticker) {
        if (stickers != null && stickers.size() > 0) {
            AppLog.debug("!!! Remove Img : " + sticker);
            removedSticker = sticker;
            stickers.remove(sticker);
            invalidate();
            onStickersChanged();
        }
    }

    /**
     * Writes the shared static size and rebuilds canvasRect at once, so drag limits change for the
     * next gesture.
     */
    public void setCanvasSize(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
        canvasRect = new RectF(0, 0, canvasWidth, canvasHeight);
        invalidate();
    }

    /**
     * Empty hook that subclasses can override; it runs after addSticker, setAlphaImage and
     * removeSticker.
     */
    public void onStickersChanged() {
    }

    /**
     * Inner class, so it reads and writes the view's resources, touchEnabled, animating, minScale,
     * currentScale and lastTouch fields directly.
     */
    class Sticker {
        private final float borderStroke = 4;
        private int alpha = 255;
        /**
         * Gets every translate, rotate and scale that matrix gets, but never the flip, so the
         * points mapped through it keep handles in place while a sticker is mirrored.
         */
        private Matrix baseMatrix;
        private int bitmapHeight;
        private int bitmapWidth;
        private Paint borderPaint;
        private float bottom;
        private float centerX;
        private float centerY;
        private Bitmap bitmap;
        private RectF mappedBounds;
        private RectF originalBounds;
        /**
         * Five x,y pairs in bitmap space: top-left, top-right, bottom-right, bottom-left and
         * center, giving indices 0 to 9.
         */
        private float[] originalPoints;
        /**
         * Filled by draw: the remove handle sits at indices 0 and 1, flip at 2 and 3, rotate at 4
         * and 5, alpha at 6 and 7, and the pivot for rotate and scale at 8 and 9.
         */
        private float[] mappedPoints;
        private Matrix matrix;
        private Bitmap rotateIcon;
        private float rotateIconHeight;
        private float rotateIconWidth;
        private Bitmap removeIcon;
        private float removeIconHeight;
        private float removeIconWidth;
        private Bitmap flipIcon;
        private float flipIconWidth;
        private float flipIconHeight;
        private Bitmap alphaIcon;
        private float alphaIconWidth;
        private float alphaIconHeight;
        private Matrix savedMatrix;
        private float scaleX;
        private float scaleY;
        private boolean selected = false;
        /**
         * True until the first fitToCanvas call, which builds the matrices and chooses an initial
         * scale.
         */
        private boolean needsFit = true;
        private Paint bitmapPaint;

        /**
         * Decodes its own copy of all four handle icons, so each sticker holds four more bitmaps
         * on top of its image.
         */
        public Sticker(Bitmap bitmap) {
            this.bitmap = bitmap;

            this.rotateIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_rotate);
            this.rotateIconWidth = rotateIcon.getWidth();
            this.rotateIconHeight = rotateIcon.getHeight();

            this.removeIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_remove);
            this.removeIconWidth = removeIcon.getWidth();
            this.removeIconHeight = removeIcon.getHeight();

            this.flipIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_hflip);
            this.flipIconWidth = flipIcon.getWidth();
            this.flipIconHeight = flipIcon.getHeight();

            this.alphaIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_alpha);
            this.alphaIconWidth = alphaIcon.getWidth();
            this.alphaIconHeight = alphaIcon.getHeight();

            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setFilterBitmap(true);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStrokeWidth(borderStroke);

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
        }

        /**
         * Places the sticker with (x, y) as its center, unless the scaled box would lie fully
         * outside a 10 px margin of the screen size. Example: a 400 px wide bitmap at scale 0.5
         * centered at x 540 gives left 440 and right 640.
         */
        private boolean clampAndPlace(float x, float y, float scaleX, float scaleY, float rotation) {
            float halfWidth = (float) (bitmapWidth / 2) * scaleX;
            float halfHeight = (float) (bitmapHeight / 2) * scaleY;

            float left = x - halfWidth;
            float top = y - halfHeight;
            float right = x + halfWidth;
            float bottom = y + halfHeight;

            // When this returns false, the center, scale and matrices stay as they were, so
            // nothing is translated into place.
            if (left > maxSide - 10 || right < 10 || top > minSide - 10 || bottom < 10) {
                return false;
            } else {
                this.centerX = x;
                this.centerY = y;
                this.scaleX = scaleX;
                this.scaleY = scaleY;

                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;

                // Adds to whatever the matrices already hold; on the first fit they hold only the
                // initial scale about the origin, so the bitmap's top-left lands at (left, top).
                this.matrix.postTranslate(left, top);
                this.baseMatrix.postTranslate(this.left, this.top);
            }

            return true;
        }

        /**
         * Distance from the sticker center as last drawn; applyRotateScale compares this for the
         * top-left corner and the finger to get its scale factor.
         */
        private float distanceFromCenter(float x, float y) {
            float dx = x - mappedPoints[8];
            float dy = y - mappedPoints[9];

            return (float) Math.sqrt((dx * dx) + (dy * dy));
        }

        /**
         * Angle in degrees from the sticker center, between -180 and 180 as returned by atan2.
         */
        private float angleFromCenter(float x, float y) {
            float dx = x - mappedPoints[8];
            float dy = y - mappedPoints[9];

            return (float) Math.toDegrees(Math.atan2(dy, dx));
        }

        /**
         * Tests the sticker's center moved by (dx, dy), not the finger position.
         */
        private boolean containsTouch(RectF rect, float dx, float dy) {
            return rect.contains(dx + mappedPoints[8], dy + mappedPoints[9]);
        }

        private boolean isOnAlphaHandle(float x, float y) {
            float pointX = mappedPoints[6];
            float pointY = mappedPoints[7];

            RectF alphaRect = new RectF(pointX - (alphaIconWidth / 2) - 5, pointY
                    - (alphaIconHeight / 2) - 5, pointX + (alphaIconWidth / 2) + 5, pointY
                    + (alphaIconHeight / 2) + 5);

            return alphaRect.contains(x, y);
        }

        /**
         * Hit area grows by 5 px on every side plus touchPadding on the right and bottom, which
         * gives the bottom-right corner more room away from the sticker.
         */
        private boolean isOnRotateHandle(float x, float y) {
            float pointX = mappedPoints[4];
            float pointY = mappedPoints[5];

            RectF rotateRect = new RectF(pointX - (rotateIconWidth / 2) - 5, pointY
                    - (rotateIconHeight / 2) - 5, pointX + (rotateIconWidth / 2) + 5 + touchPadding, pointY
                    + (rotateIconHeight / 2) + 5 + touchPadding);
            return rotateRect.contains(x, y);
        }

        private boolean isOnRemoveHandle(float x, float y) {
            float pointX = mappedPoints[0];
            float pointY = mappedPoints[1];

            RectF removeRect = new RectF(pointX - (removeIconWidth / 2) - 5, pointY
                    - (removeIconHeight / 2) - 5, pointX + (removeIconWidth / 2) + 5, pointY
                    + (removeIconHeight / 2) + 5);
            return removeRect.contains(x, y);
        }

        private boolean isOnFlipHandle(float x, float y) {
            float pointX = mappedPoints[2];
            float pointY = mappedPoints[3];
            RectF flipRect = new RectF(pointX - (flipIconWidth / 2) - 5, pointY
                    - (flipIconHeight / 2) - 5, pointX + (flipIconWidth / 2) + 5, pointY
                    + (flipIconHeight / 2) + 5);
            return flipRect.contains(x, y);
        }

        /**
         * A jump of about ±360 when the angle crosses the ±180 line comes out as a full turn,
         * which looks unchanged.
         */
        private float rotationDelta(MotionEvent event) {
            float a1 = angleFromCenter(lastTouchX, lastTouchY);
            float a2 = angleFromCenter(event.getX(), event.getY());
            return a2 - a1;
        }

        /**
         * Scales both matrices about the last drawn center and records the factor in currentScale.
         * During the first fitToCanvas, mappedPoints are still all zero, so the pivot is the
         * bitmap origin.
         */
        public void setScale(float scale) {
            if (scale >= minScale) {
                matrix.postScale(scale, scale, mappedPoints[8], mappedPoints[9]);
                baseMatrix.postScale(scale, scale, mappedPoints[8], mappedPoints[9]);
                currentScale = scale;
            }
        }

        public void translate(float x, float y) {
            this.matrix.postTranslate(x, y);
            this.baseMatrix.postTranslate(x, y);
        }

        /**
         * Only the sticker image is recycled; afterwards draw returns early and the sticker is
         * invisible.
         */
        public void recycle() {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        /**
         * Widens the axis-aligned bounds of the rotated sticker using the remove icon's size, so
         * taps on the corner handles still select the sticker.
         */
        public boolean hitTest(float x, float y) {
            RectF buf = new RectF(mappedBounds);

            buf.left = buf.left - (removeIconWidth / 2 - 5);
            buf.right = buf.right + (removeIconWidth / 2 + 5 + touchPadding);
            buf.top = buf.top - (removeIconWidth / 2 - 5);
            buf.bottom = buf.bottom + (removeIconWidth / 2 + 5 + touchPadding);

            return buf.contains(x, y);
        }

        /**
         * Skips drawing when there is no bitmap, or when fitToCanvas has not yet created matrix.
         */
        public void draw(Canvas canvas, boolean showBorder) {
            if (bitmap == null || bitmap.isRecycled() || matrix == null) {
                AppLog.debug("robin sticker null");
                return;
            }

            canvas.save();
            // Both mappings write into the same arrays, so the baseMatrix results win and a
            // flipped sticker keeps its unflipped handle positions.
            matrix.mapPoints(mappedPoints, originalPoints);
            baseMatrix.mapPoints(mappedPoints, originalPoints);
            matrix.mapRect(mappedBounds, originalBounds);
            baseMatrix.mapRect(mappedBounds, originalBounds);

            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
            canvas.restore();

            // Whether a sticker counts as selected is decided each time it is drawn, not when it
            // is touched.
            selected = showBorder;

            // The four lines run corner to corner around the transformed rect, and each icon is
            // centered on its corner.
            if (showBorder && touchEnabled) {
                canvas.drawLine(mappedPoints[0], mappedPoints[1], mappedPoints[2],
                        mappedPoints[3], borderPaint);
                canvas.drawLine(mappedPoints[2], mappedPoints[3], mappedPoints[4],
                        mappedPoints[5], borderPaint);
                canvas.drawLine(mappedPoints[4], mappedPoints[5], mappedPoints[6],
                        mappedPoints[7], borderPaint);
                canvas.drawLine(mappedPoints[6], mappedPoints[7], mappedPoints[0],
                        mappedPoints[1], borderPaint);

                canvas.drawBitmap(rotateIcon, mappedPoints[4] - (rotateIconWidth / 2),
                        mappedPoints[5] - (rotateIconHeight / 2), borderPaint);
                canvas.drawBitmap(removeIcon, mappedPoints[0] - (removeIconWidth / 2),
                        mappedPoints[1] - (removeIconHeight / 2), borderPaint);
                canvas.drawBitmap(flipIcon, mappedPoints[2] - (flipIconWidth / 2), mappedPoints[3]
                        - (flipIconHeight / 2), borderPaint);
                canvas.drawBitmap(alphaIcon, mappedPoints[6] - (alphaIconWidth / 2), mappedPoints[7]
                        - (alphaIconHeight / 2), borderPaint);
            }
        }

        public int getAlpha() {
            return alpha;
        }

        public boolean containsPoint(float x, float y) {
            return mappedBounds.contains(x, y);
        }

        public boolean isSelected() {
            return selected;
        }

        private float right;
        private float left;
        private float top;

        // must call this before showing
        public boolean fitToCanvas() {
            // The scale comes from the bitmap's size relative to maxSide and minSide: tiny images
            // are scaled up, large ones down, and middle-sized ones keep scale 1.
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            float centerX;
            float centerY;
            float scaleX;
            float scaleY;

            if (needsFit) {
                centerX = canvasWidth / 2;
                centerY = canvasHeight / 2;
                // Provisional scale is a fifth of the view's horizontal side over the bitmap's longer
                // side; for example maxSide 1080 and a 540 px bitmap give 2 * 0.2 = 0.4.
                scaleX = (float) maxSide / Math.max(bitmapWidth, bitmapHeight);
                scaleX = (float) (scaleX * 0.2);
                scaleY = scaleX;
                needsFit = false;
                currentScale = 1.0f;

                try {
                    float BW = bitmapWidth;
                    float BH = bitmapHeight;
                    // Corners are listed clockwise from the top-left, with the center as the last
                    // pair, and mappedPoints uses the same order.
                    originalPoints = new float[]{0, 0,
                            BW, 0,
                            BW, BH,
                            0, BH,
                            BW / 2, BH / 2};

                    originalBounds = new RectF(0, 0, BW, BH);
                    mappedPoints = new float[10];
                    mappedBounds = new RectF();

                    matrix = new Matrix();
                    baseMatrix = new Matrix();

                    // Width is measured against maxSide and height against minSide, so each value
                    // is the share of the screen that side takes at scale 1.
                    float bl = (float) bitmapWidth / maxSide;
                    float bs = (float) bitmapHeight / minSide;

                    boolean nl = bl < 0.25f;
                    boolean ns = bs < 0.25f;

                    // Both ratios under 0.25 means scaling up so the larger ratio becomes 0.25,
                    // capped at 2.3. Example: 200 by 150 with sides 1080 and 1920 gives 0.185 and
                    // 0.078, so f = 0.25 / 0.185 ≈ 1.35.
                    if (nl && ns) {
                        float f = Math.min(0.25f / ((bl < bs) ? bs : bl), 2.3f);

                        minScale = 0f;
                        setScale(f);

                        AppLog.info("GGGG NEDD SCALE " + bitmapWidth + " " + maxSide + " "
                                + bitmapHeight + " " + minSide + " " + nl + " " + ns + " " + f + " " + currentScale);
                    } else {
                        // A ratio of at least 0.5 scales down so that ratio becomes 0.3, with
                        // width tested first. Example: 800 px wide over 1080 gives 0.74, so f =
                        // 0.3 / 0.74 ≈ 0.41.
                        boolean sl = bl >= .5f;
                        boolean ss = bs >= .5f;

                        if (sl || ss) {
                            float f = sl ? Math.min(0.3f / bl, 1f) : Math.min(0.3f / bs, 1f);

                            minScale = 0f;
                            setScale(f);

                            AppLog.info("GGGG NEDD SCALE down " + minScale + " " + bitmapWidth + " "
                                    + maxSide + " " + bitmapHeight + " " + minSide + " " + sl + " " + ss + " " + f + " " + currentScale);
                        }

                    }
                } catch (Exception e) {

                    AppLog.debug("robin e : " + e.toString());
                    e.printStackTrace();
                }
                // currentScale is either what setScale stored above, or 1 when neither branch
                // scaled.
                scaleX = scaleY = currentScale;

            } else {
                // Later calls reuse the center and scale saved by the last clampAndPlace, and may
                // replace a center coordinate with 10 or with the side length minus 10, depending
                // on the edges stored then.
                centerX = this.centerX;
                centerY = this.centerY;
                scaleX = this.scaleX;
                scaleY = this.scaleY;

                if (right < 10) {
                    centerX = 10;
                } else if (left > maxSide - 10) {
                    centerX = maxSide - 10;
                }

                if (bottom > 10) {
                    centerY = 10;
                } else if (top > minSide - 10) {
                    centerY = minSide - 10;
                }
            }

            // Rotation is passed as 0 and the result is the placement result, which addSticker
            // uses to decide whether to redraw.
            return clampAndPlace(centerX, centerY, scaleX, scaleY, 0);
        }


        /**
         * Alpha is applied through bitmapPaint, so it affects only the sticker image, not the
         * border or handle icons.
         */
        public void setAlpha(int alpha) {
            if (bitmapPaint != null) {
                this.alpha = alpha;
                bitmapPaint.setAlpha(alpha);
            }
        }

        /**
         * Called for every move while rotating, with lastTouch still holding the previous finger
         * position, which gives the rotation step.
         */
        public void applyRotateScale(MotionEvent event) {
            matrix.postRotate(rotationDelta(event), mappedPoints[8], mappedPoints[9]);
            baseMatrix.postRotate(rotationDelta(event), mappedPoints[8], mappedPoints[9]);

            // The scale factor comes from the top-left corner, not the previous touch. Example: a
            // corner 100 px from the center with the finger at 150 px gives a factor of 1.5,
            // applied only if currentScale × 1.5 stays at or above minScale.
            float oldDistance = distanceFromCenter(mappedPoints[0], mappedPoints[1]);
            float newDistance = distanceFromCenter(event.getX(), event.getY());

            float dx = oldDistance - newDistance;
            double test = Math.sqrt(dx * dx);
            if (test > 0) {
                float scale = newDistance / oldDistance;
                if ((currentScale * scale) >= minScale) {
                    matrix.postScale(scale, scale, mappedPoints[8], mappedPoints[9]);
                    baseMatrix.postScale(scale, scale, mappedPoints[8], mappedPoints[9]);
                    currentScale = currentScale * scale;
                }
            }
        }

        /**
         * Animates the horizontal scale from 1 to -1 over 250 ms around the bitmap's local center.
         * Starting from the current matrix means a second flip returns the sticker to normal.
         */
        public void flipAnimated(Sticker stickerToFlip) {
            savedMatrix = new Matrix(matrix);
            animating = true;
            final ValueAnimator scaler = ValueAnimator.ofFloat(1, -1);
            scaler.setDuration(250);
            scaler.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float currentScale = (Float) valueAnimator.getAnimatedValue();

                    // Each frame starts again from the saved matrix, so the animated scale
                    // replaces the last frame's instead of stacking on it.
                    matrix = new Matrix(savedMatrix);
                    if (bitmap != null && !bitmap.isRecycled())
                        matrix.preScale(currentScale, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    invalidate();
                    // Touch input comes back only when the animator reports exactly -1, its end
                    // value.
                    if ((Float) valueAnimator.getAnimatedValue() == -1)
                        animating = false;
                }
            });
            scaler.start();
        }
    }
}
