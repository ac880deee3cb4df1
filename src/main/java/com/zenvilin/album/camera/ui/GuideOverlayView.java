/*
 * Draws a camera guide overlay in one of four modes chosen by setGuidelines, which also sets the
 * paint colour; onDraw dispatches on the mode. The modes are rule-of-thirds lines, an evenly
 * spaced grid for tilt mode, and a translucent white fill with a circular hole erased by a
 * CLEAR-mode paint. setImageSize reduces the grid's line count along the image's longer side.
 * setIs16x9 moves the circle's centre upward.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class GuideOverlayView extends View {

    /**
     * setGuidelines accepts the integers 0 to 3, matching these four constants.
     */
    public static final int GUIDELINES_TILT = 3;
    private static final int GUIDELINES_OFF = 0;
    private static final int GUIDELINES_ON = 1;
    private static final int GUIDELINES_CIRCLE = 2;

    /**
     * These grid line counts start at 7 and are reduced by setImageSize.
     */
    private int mHoriLine = 7;
    private int mVertiLine = 7;
    private int mGuidelines = GUIDELINES_OFF;
    private Paint mGuidelinePaint, mGuideCirclePaint;
    private boolean mIs16x9 = false;


    public GuideOverlayView(Context context) {
        super(context);
        init();
    }

    public GuideOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void drawCircleGuide(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();

        final float centerX = 0 + (width - 0) / 2;
        float centerY = 0 + (height - 0) / 2;
        // For 16:9 the vertical centre is divided by 4/3. For example, a height of 1600 puts the
        // centre at 600 instead of 800. The radius is always half the width.
        double ratio = mIs16x9 ? ((double) 4 / 3) : 1;
        centerY = (float) (centerY / ratio);
        final float radius = (width - 0) / 2;

        // The save and restore keep the clip from leaking into later drawing on the same canvas.
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.drawColor(Color.parseColor("#ddffffff"));
        // mGuideCirclePaint uses CLEAR, so this erases the fill inside the circle instead of
        // painting over it.
        canvas.drawCircle(centerX, centerY, radius - 1, mGuideCirclePaint);
        canvas.restore();
    }

    private void drawRuleOfThirdsGuidelines(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();

        // The lines sit at one and two thirds. For example, a width of 900 gives vertical lines at
        // 300 and 600.
        final float w = ((width - 0) / 3);
        final float h = ((height - 0) / 3);

        float x = 0 + w;
        canvas.drawLine(x, 0, x, height, mGuidelinePaint);
        x = width - w;
        canvas.drawLine(x, 0, x, height, mGuidelinePaint);

        float y = 0 + h;
        canvas.drawLine(0, y, width, y, mGuidelinePaint);
        y = height - h;
        canvas.drawLine(0, y, width, y, mGuidelinePaint);
    }

    private void drawTiltGuidelines(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Each loop draws mVertiLine or mHoriLine lines, the last on the far edge. For example, a
        // width of 700 with 7 lines puts them at 100, 200, and so on up to 700.
        float vertiStep = width / mVertiLine;
        float horiStep = height / mHoriLine;
        int i;

        float x = 0;
        for (i = 0; i < mVertiLine; i++) {
            x += vertiStep;
            canvas.drawLine(x, 0, x, height, mGuidelinePaint);
        }

        float y = 0;
        for (i = 0; i < mHoriLine; i++) {
            y += horiStep;
            canvas.drawLine(0, y, width, y, mGuidelinePaint);
        }
    }

    private void init() {
        mGuidelinePaint = new Paint();
        mGuidelinePaint.setColor(Color.parseColor("#AAf8f8f8"));
        mGuidelinePaint.setStrokeWidth(1);
        mGuideCirclePaint = new Paint();
        // CLEAR erases destination pixels regardless of the paint colour, which is what cuts the
        // hole in drawCircleGuide.
        mGuideCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mGuidelines = GUIDELINES_OFF;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // OFF shares the thirds drawing. setGuidelines(OFF) gives the paint zero alpha, so the
        // lines are not visible.
        if (mGuidelines == GUIDELINES_OFF || mGuidelines == GUIDELINES_ON) {
            drawRuleOfThirdsGuidelines(canvas);
        } else if (mGuidelines == GUIDELINES_CIRCLE) {
            drawCircleGuide(canvas);
        }else if (mGuidelines == GUIDELINES_TILT) {
            drawTiltGuidelines(canvas);
        }

    }

    public void setGuideLineWidth(int lineWidth){
        if(mGuidelinePaint != null) {
            mGuidelinePaint.setStrokeWidth(lineWidth);
        }
    }

    public void setGuidelines(int guidelines) {
        if (guidelines < 0 || guidelines > 3) {
            throw new IllegalArgumentException("Guideline value must be set between 0 and 3." + " See documentation.");
        }
        mGuidelines = guidelines;
        if (mGuidelines == GUIDELINES_ON) {
            mGuidelinePaint.setColor(0xAAF8F8F8);
        } else if (mGuidelines == GUIDELINES_TILT) {
            mGuidelinePaint.setColor(0x66F8F8F8);
        } else if (mGuidelines == GUIDELINES_OFF) {
            mGuidelinePaint.setColor(0x00f8f8f8);
        } else if (mGuidelines == GUIDELINES_CIRCLE) {
            mGuideCirclePaint.setColor(0xAAF8F8F8);
        }
        invalidate();
    }

    public void setImageSize(int width, int height) {
        // x is the aspect ratio, at least 1. The count along the longer side is divided by it and
        // floored at 2. For example, 4000x3000 gives x≈1.33 and mHoriLine 7→5. Each call divides
        // the current counts, so repeated calls compound.
        float x = (float) Math.max(width, height) / (float) Math.min(width, height);

        if (width > height) {
            mHoriLine = (int) (mHoriLine/x);
        } else {
            mVertiLine = (int) (mVertiLine/x);
        }
        if (mVertiLine < 2) {
            mVertiLine = 2;
        }
        if (mHoriLine < 2) {
            mHoriLine = 2;
        }
    }

    public void setIs16x9(boolean is16x9) {
        // No invalidate is issued, so the change shows on the next draw.
        mIs16x9 = is16x9;
    }
}
