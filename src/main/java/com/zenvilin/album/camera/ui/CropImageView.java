/*
 * Fits the bitmap into the view by one uniform scale, centred, giving imageRect. cropRect is kept
 * in view coordinates: moves and fitAspect hold it inside imageRect, and corner drags clamp the
 * finger to it. layoutImage runs on setImageBitmap and on size changes, and resets the window to
 * the whole image unless told to keep it; a fixed ratio then applies fitAspect. getCroppedImage
 * maps cropRect into the pixels of any bitmap through imageRect's scale, so a window set on a
 * preview can cut a full-size copy.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.reactivex.Single;

/**
 * Shows a bitmap fitted in the view under a crop window that is dragged by its inside and resized
 * by its corners, free or held to an aspect ratio. Guidelines: 0 none, 1 while touched, 2 and up
 * always.
 */
public class CropImageView extends View {

    /**
     * Smallest side of the window when a corner is dragged, in pixels. It is also the distance
     * within which a touch grabs a corner.
     */
    private static final float MIN_SIZE = 48f;

    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();

    private Bitmap bitmap;
    private int guidelines = 1;
    private boolean fixedAspectRatio;
    private int aspectX = 1;
    private int aspectY = 1;
    /** The corner being dragged (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left), 4 moves the window, -1 none. */
    private int dragged = -1;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
        guidePaint.setColor(0x88FFFFFF);
        guidePaint.setStrokeWidth(1f);
    }

    /** Shows the bitmap; recyclePrevious frees the one shown before, keepCropWindow keeps the window. */
    public void setImageBitmap(Bitmap bitmap, boolean recyclePrevious, boolean keepCropWindow) {
        // Recycles only when asked and when the new bitmap is a different object, so passing the
        // same bitmap again does not free it.
        if (recyclePrevious && this.bitmap != null && this.bitmap != bitmap && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
        // The window is reset when it is not to be kept, or when there is none yet.
        layoutImage(!keepCropWindow || cropRect.isEmpty());
        invalidate();
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixed) {
        this.fixedAspectRatio = fixed;
        if (fixed) {
            fitAspect();
        }
        invalidate();
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        // Non-positive parts are ignored, which keeps the previous ratio and avoids dividing by
        // zero in fitAspect.
        if (aspectX <= 0 || aspectY <= 0) {
            return;
        }
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        if (fixedAspectRatio) {
            fitAspect();
            invalidate();
        }
    }

    /** The window's part of src (src may be larger than the bitmap shown), cut on subscription. */
    public Single<Bitmap> getCroppedImage(Bitmap src) {
        // Returns null rather than a Single when nothing can be cut, so callers must check.
        if (src == null || src.isRecycled() || imageRect.isEmpty()) {
            return null;
        }
        // Example: src 4000 wide and imageRect 1000 wide give sx 4, so a window 250 px right of
        // the image's left edge starts at x 1000.
        float sx = src.getWidth() / imageRect.width();
        float sy = src.getHeight() / imageRect.height();
        int x = clamp(Math.round((cropRect.left - imageRect.left) * sx), 0, src.getWidth() - 1);
        int y = clamp(Math.round((cropRect.top - imageRect.top) * sy), 0, src.getHeight() - 1);
        // Width and height are clamped to what remains after x and y and are at least 1, so the
        // rectangle stays inside src.
        int w = clamp(Math.round(cropRect.width() * sx), 1, src.getWidth() - x);
        int h = clamp(Math.round(cropRect.height() * sy), 1, src.getHeight() - y);
        // x, y, w and h are fixed now, so later window changes do not alter what a subscription
        // cuts.
        return Single.fromCallable(() -> Bitmap.createBitmap(src, x, y, w, h));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage(true);
    }

    private void layoutImage(boolean resetWindow) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Fit scale is the smaller ratio: a 1080x1920 view and a 4000x3000 bitmap give 0.27, so
        // the image is 1080x810 with 555 px above and below.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f);
        if (resetWindow) {
            cropRect.set(imageRect);
            if (fixedAspectRatio) {
                fitAspect();
            }
        }
    }

    /** The largest window of the aspect ratio inside the image, centred on the current window. */
    private void fitAspect() {
        if (imageRect.isEmpty()) {
            return;
        }
        // Example: a 1000x600 image at 16:9 gives 1000x562.5; at 1:1 the height 1000 is too tall,
        // so it becomes 600x600.
        float ratio = (float) aspectX / aspectY;
        float w = imageRect.width();
        float h = w / ratio;
        if (h > imageRect.height()) {
            h = imageRect.height();
            w = h * ratio;
        }
        // Centres on the current window when there is one, otherwise on the image.
        float cx = cropRect.isEmpty() ? imageRect.centerX() : cropRect.centerX();
        float cy = cropRect.isEmpty() ? imageRect.centerY() : cropRect.centerY();
        cropRect.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
        // Shifts the window back by however far it sticks out on each side; as it is no larger
        // than the image, one shift per axis suffices.
        cropRect.offset(Math.max(0, imageRect.left - cropRect.left) - Math.max(0, cropRect.right - imageRect.right),
                Math.max(0, imageRect.top - cropRect.top) - Math.max(0, cropRect.bottom - imageRect.bottom));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = hitTest(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                // The gesture is consumed only if it starts on a corner or inside the window;
                // otherwise the following moves are not delivered here.
                return dragged >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragged == 4) {
                    // Clamps the step so the window stops at the image edges, e.g. 20 px from the
                    // right edge, a 50 px move shifts it 20.
                    float dx = Math.max(imageRect.left - cropRect.left, Math.min(x - lastX, imageRect.right - cropRect.right));
                    float dy = Math.max(imageRect.top - cropRect.top, Math.min(y - lastY, imageRect.bottom - cropRect.bottom));
                    cropRect.offset(dx, dy);
                } else if (dragged >= 0) {
                    moveCorner(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = -1;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /**
     * Corners are tested first, in order 0 to 3, each within a square reaching MIN_SIZE to every
     * side, so on a small window a corner wins over a move.
     */
    private int hitTest(float x, float y) {
        float reach = MIN_SIZE;
        float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i][0]) < reach && Math.abs(y - corners[i][1]) < reach) {
                return i;
            }
        }
        return cropRect.contains(x, y) ? 4 : -1;
    }

    /** Moves the dragged corner, the opposite one staying; a fixed ratio follows the width. */
    private void moveCorner(float x, float y) {
        boolean left = dragged == 0 || dragged == 3;
        boolean top = dragged == 0 || dragged == 1;
        // The anchor (ax, ay) is the opposite corner, which stays put.
        float ax = left ? cropRect.right : cropRect.left;
        float ay = top ? cropRect.bottom : cropRect.top;
        float nx = Math.max(imageRect.left, Math.min(x, imageRect.right));
        float ny = Math.max(imageRect.top, Math.min(y, imageRect.bottom));
        // The MIN_SIZE floor holds even when the finger crosses the anchor, so the window never
        // flips.
        float w = Math.max(MIN_SIZE, left ? ax - nx : nx - ax);
        float h = Math.max(MIN_SIZE, top ? ay - ny : ny - ay);
        if (fixedAspectRatio) {
            // Height follows the width; if it does not fit between the anchor and the image edge,
            // it shrinks and width is derived back. Example: 4:3 and w 400 give h 300; room 240
            // gives h 240 and w 320.
            h = w * aspectY / aspectX;
            float room = top ? ay - imageRect.top : imageRect.bottom - ay;
            if (h > room) {
                h = room;
                w = h * aspectX / aspectY;
            }
        }
        cropRect.set(left ? ax - w : ax, top ? ay - h : ay, left ? ax : ax + w, top ? ay : ay + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // Four rectangles dim the image outside the window: full-width bands above and below, then
        // side pieces level with the window.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect, framePaint);
        // && binds tighter than ||, so mode 1 shows the thirds only while a drag is active.
        if (guidelines >= 2 || guidelines == 1 && dragged >= 0) {
            for (int i = 1; i < 3; i++) {
                float gx = cropRect.left + cropRect.width() * i / 3f;
                float gy = cropRect.top + cropRect.height() * i / 3f;
                canvas.drawLine(gx, cropRect.top, gx, cropRect.bottom, guidePaint);
                canvas.drawLine(cropRect.left, gy, cropRect.right, gy, guidePaint);
            }
        }
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(v, max));
    }
}
