/*
 * Draws an optional guide over the view: a translucent white rectangle of the size given to
 * setMode, centered in the view, with a circle at the focus point cleared out of it by a
 * CLEAR-mode paint. The guide appears only while drawFadeGuide or showFadeGuide has set
 * mIsEditOutfocusingDraw, and hideFadeGuide clears it.
 */
package com.zenvilin.album.camera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.zenvilin.album.camera.R;

public class EditDrawView extends View {
	public static final String TAG = EditDrawView.class.getSimpleName();

	private boolean mIsEditOutfocusingDraw;
	private float mOutFocusX, mOutfocusY, mOutfocusRadius;
	private Context mContext;
	private Paint mNormalPaint;
	private Paint mEraserPaint;

	private Bitmap mBaseBit;

	private int mLayoutWidth, mLayoutHeight, mEmptyWidth = 0, mEmptyHeight = 0;

    public EditDrawView(Context context) {
        super(context);
		mContext = context;
		init();
    }

	public EditDrawView(Context context, AttributeSet attrs) {
		super( context, attrs );
		mContext = context;
		init();
	}

	private void init() {
		mNormalPaint = new Paint();
		mNormalPaint.setColor( Color.parseColor( "#90ffffff" ) );
		mEraserPaint = new Paint();
		mEraserPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) );
		// The blur mask softens the cleared circle's edge by the edit_outfocus_default_size
		// dimension.
		mEraserPaint.setMaskFilter( new BlurMaskFilter( mContext.getResources().getDimensionPixelSize( R.dimen.edit_outfocus_default_size ),
				BlurMaskFilter.Blur.NORMAL ) );
		mEraserPaint.setAntiAlias( true );
		mEraserPaint.setAlpha( 0 );
		// Radius in pixels until setFadeRadius changes it.
		mOutfocusRadius = 200;
	}

	public void clearEditedImg() {
		if (mBaseBit != null && !mBaseBit.isRecycled()) {
			mBaseBit.recycle();
			mBaseBit = null;
		}
	}

	public void drawFadeGuide(float fadeX, float fadeY) {
		mIsEditOutfocusingDraw = true;
		mOutFocusX = fadeX;
		mOutfocusY = fadeY;
		invalidate();
	}

	public void hideFadeGuide() {
		mIsEditOutfocusingDraw = false;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn until setMode has supplied a nonzero width.
		if (0 == mLayoutWidth) {
			return;
		}
		if (mIsEditOutfocusingDraw) {
			canvas.drawRect( mEmptyWidth, mEmptyHeight, mEmptyWidth + mLayoutWidth, mEmptyHeight + mLayoutHeight, mNormalPaint );
			canvas.drawCircle( mOutFocusX, mOutfocusY, mOutfocusRadius, mEraserPaint );
		}
	}

	/**
	 * Needs the view laid out, since it reads getWidth and getHeight; a 1080x1920 view given w
	 * 1080 and h 1440 gets offsets 0 and 240. The eraser paint is rebuilt here without the blur
	 * mask, so afterwards the circle has a hard edge.
	 */
	public void setMode(int w, int h) {
		mLayoutWidth = w;
		mLayoutHeight = h;
		mEmptyWidth = (getWidth() - w) / 2;
		mEmptyHeight = (getHeight() - h) / 2;
		mEraserPaint = new Paint();
		mEraserPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) );
		mEraserPaint.setAntiAlias( true );
		mEraserPaint.setAlpha( 0 );
	}

	public void setFadeRadius(int radius) {
		mOutfocusRadius = radius;
	}

	/**
	 * Moves the circle without invalidating; the new position appears on the next redraw.
	 */
	public void setFadeXY(float x, float y) {
		mOutFocusX = x;
		mOutfocusY = y;
	}

	public void showFadeGuide() {
		mIsEditOutfocusingDraw = true;
		invalidate();
	}

}
