/*
 * Shows a picture scaled to fit the screen and lets a horizontal band of it be stretched
 * vertically, stacking the upper strip, the stretched middle strip and the lower strip upward from
 * a bottom margin. A range bar supplies the band limits through setPosition and setMoving, which
 * convert bar coordinates into preview bitmap rows. initSpring cuts the preview into three strips
 * and scales the middle one, and mergeBitmap joins them into a new preview. Each committed stretch
 * is recorded as a SpringData entry, and undo or redo rebuild the preview by replaying those
 * entries. saveBitmap repeats the stretch on the full-size source, scaling the amount by the
 * preview-to-source ratio.
 */
package com.zenvilin.album.camera.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenvilin.album.camera.edit.beauty.BeautyListener;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.BackgroundTask;
import com.zenvilin.base.util.MemoryLogger;

import io.reactivex.Single;

import java.util.ArrayList;

public class SpringImageView extends View {

	/**
	 * mBitmap is the working preview and is replaced by every merge; mBitmapBefore is a copy of
	 * the first preview, drawn while the original is shown.
	 */
	private Bitmap mBitmap;
	private Bitmap mBitmapBefore;
	/**
	 * Three slots: upper strip, middle strip before scaling, and lower strip.
	 */
	private Bitmap[] mCuttedBitmaps;
	/**
	 * Set from the resize size given to setData; only x is read, to center bitmaps horizontally.
	 */
	private PointF mLayoutPoint = new PointF();
	private PointF mCenterPoint;
	/**
	 * Full-size source from setData; history replay, reset and saveBitmap all start again from it.
	 */
	private Bitmap mParamBitmap;
	private Bitmap mResizedMid;
	/**
	 * Preview height as a percentage of source height, e.g. 1000 preview rows from 4000 source
	 * rows gives 25.
	 */
	private float mResizeRatio;
	private int[] mResizeSize;
	private BeautyListener mCallback;
	private Paint mPaint;
	private int mEmptyHeight;
	/**
	 * Band limits in preview bitmap rows, set from range bar positions.
	 */
	private int mResizeTopHeight;
	private int mResizeBottomHeight;
	/**
	 * mBeforeHeight is the middle strip height before scaling and mAfterHeight after it; their
	 * difference is the stretch in preview pixels.
	 */
	private int mAfterTop, mAfterBottom, mAfterHeight, mBeforeHeight;
	private int mColor;
	private int mLastTopPosition;
	private int mLastBottomPosition;
	private int mAmount;
	private int mBarHeight;
	private int mMarginBottom;
	private RelativeLayout mTopBar;
	private ProgressBar pb_beauty;
	/**
	 * Half the vertical slack between view height and preview height; it is recomputed after each
	 * merge.
	 */
	private int mDiff;

	/**
	 * Index 0 is the base state from setData; mCurrentHistoryIndex counts the applied entries, so
	 * it runs from 1 to mHistory.size().
	 */
	private ArrayList<SpringData> mHistory;
	private int mCurrentHistoryIndex;

	private boolean mIsSpring;
	private boolean mIsMoving;
	private boolean mIsShowOriginal;
	private boolean mIsHiding;
	private boolean mIsModified;
	private boolean mIsTouchRangeBar;
	/**
	 * When false, the next setPosition pass skips the onProgress report once and then sets it back
	 * to true.
	 */
	private boolean mIsCalcRangeBar = true;
	/**
	 * Volatile so onDraw sees the replay flag across threads; nothing is drawn while it is true.
	 */
	private volatile boolean mIsReplaying;

	public interface OnTopPositionChangeListener {
		void onPositionChanged(int topPosition);
	}

	/**
	 * One history step: band limits in preview rows plus the stretch amount.
	 */
	private class SpringData {
		private int mTopPosition, mBottomPosition, mAmount;

		private int getAmount() {
			return mAmount;
		}

		private int getBottomPosition() {
			return mBottomPosition;
		}

		private int getTopPosition() {
			return mTopPosition;
		}

		private SpringData(int topPosition, int bottomPosition, int amount) {
			mTopPosition = topPosition;
			mBottomPosition = bottomPosition;
			mAmount = amount;
		}
	}

	/**
	 * Rebuilds the preview for the current history index: onPreExecute resets it from
	 * mParamBitmap, then doInBackground replays the entries.
	 */
	private class ProcessHistory extends BackgroundTask {

		@Override
		protected Object doInBackground(Object[] params) {
			try {
				// Replays every history step after the base entry up to the current index onto a
				// freshly reset bitmap; each step splits, stretches and merges the result before the next one.
				for (int i = 1; i < mCurrentHistoryIndex; i++) {
					// Clearing the flag makes initSpring cut fresh strips from the bitmap merged
					// in the previous step.
					mIsSpring = false;
					SpringData data = mHistory.get(i);
					initSpring(data.getAmount(), data.getTopPosition(), data.getBottomPosition());
					mergeBitmap();
					// The last replayed entry's limits become the current band so the range bar
					// matches the restored state. With index 3, entries 1 and 2 are replayed and
					// entry 2 sets the band.
					if (i == mCurrentHistoryIndex - 1) {
						mResizeTopHeight = data.getTopPosition();
						mResizeBottomHeight = data.getBottomPosition();
					}
				}
			} catch (Exception e) {
				// A failing step ends the loop, and the steps already merged stay in mBitmap.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			mIsReplaying = false;

			// Off the main thread, the callback and view updates are posted through the Activity;
			// without an Activity context, the failure is only logged.
			if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
				if (getContext() != null) {
					if (getContext() instanceof Activity) {
						((Activity) getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mCallback != null)
									mCallback.onProcessed();
								if (pb_beauty != null) {
									pb_beauty.setVisibility(GONE);
								}
								invalidate();
							}
						});
					} else {
						Logger.c("Error : Context is not activity");
					}
				} else {
					Logger.c("Error : Context is null");
				}
			} else {
				if (mCallback != null)
					mCallback.onProcessed();
				if (pb_beauty != null) {
					pb_beauty.setVisibility(GONE);
				}
				invalidate();
			}

		}

		@Override
		protected void onPreExecute() {
			mIsReplaying = true;
			if (pb_beauty != null)
				pb_beauty.setVisibility(VISIBLE);
			// mBitmap is recycled and nulled before setData, which returns early while a preview
			// exists; processSpring(false, false) only clears the spring flag. History survives
			// because setData creates it only when it is null.
			recycleBitmap(mBitmap);
			processSpring(false, false);
			mBitmap = null;
			setData(mParamBitmap, mMarginBottom, mResizeSize, mEmptyHeight, mColor, pb_beauty, mCallback);
		}
	}

	/**
	 * Loads the bitmap at once through setData; the other constructors leave it unset, and onDraw
	 * returns early until setData runs.
	 */
	public SpringImageView(Context context,
						   Bitmap bitmap,
						   int marginBottom,
						   int[] resizeSize,
						   int emptyHeight,
						   int color,
						   ProgressBar pb, 
						   BeautyListener callback) {
		super(context);
		setData(bitmap, marginBottom, resizeSize, emptyHeight, color, pb, callback);
		mCenterPoint = new PointF();
	}

	public SpringImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCenterPoint = new PointF();
	}

	public SpringImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCenterPoint = new PointF();
	}

	/**
	 * Sets the spring flag; with isUseTask and a pending stretch, it merges the strips into
	 * mBitmap.
	 */
	public void processSpring(boolean isSpring, boolean isUseTask) {
		mIsSpring = isSpring;
		if (isUseTask && mIsModified) {
			mergeBitmap();
		}
	}

	/**
	 * Replay variant: cuts mBitmap at the given rows and stretches the middle. Returns false
	 * without a usable bitmap. Example: height 1000, top 200, bottom 500 gives strips of 200, 300
	 * and 500 rows.
	 */
	public boolean initSpring(int amount, int top, int bottom) throws Exception {

		if (mBitmap == null)
			return false;
		if (mBitmap.isRecycled())
			return false;

		if (!mIsSpring) {
			if (mResizeTopHeight <= 0 || bottom - top <= 0) {
				throw new Exception("initSpring(int) -> Top or Bottom <= 0");
			}

			if (bottom - top >= mBitmap.getHeight()) {
				throw new Exception("initSpring(int) -> Bottom >= bitmap.getHeight()");
			}

			// bottom - top + top equals bottom, so a band reaching the last row is rejected and
			// the lower strip keeps at least one row.
			if (bottom - top + top >= mBitmap.getHeight()) {
				throw new Exception("initSpring(int) -> Top + Bottom >= bitmap.getHeight()");
			}

			mCuttedBitmaps[0] = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), top);
			mCuttedBitmaps[1] = Bitmap.createBitmap(mBitmap, 0, top, mBitmap.getWidth(), bottom - top);
			// mResizedMid starts as a copy of the middle strip; processSpring recycles it and
			// replaces it.
			mResizedMid = mCuttedBitmaps[1].copy(mCuttedBitmaps[1].getConfig(), mCuttedBitmaps[1].isMutable());
			mCuttedBitmaps[2] = Bitmap.createBitmap(mBitmap, 0, bottom, mBitmap.getWidth(), mBitmap.getHeight() - bottom);
			mBeforeHeight = mCuttedBitmaps[1].getHeight();
		}

		mAmount = amount;
		processSpring(amount, false);
		return true;
	}
	/**
	 * UI variant using the current band. While already springing, the unscaled middle strip is
	 * rescaled with the new amount, so repeated calls do not compound.
	 */
	public boolean initSpring(int amount) throws Exception {

		if (mBitmap == null)
			return false;
		if (mBitmap.isRecycled())
			return false;

		if (!mIsSpring) {
			// A band starting at row 0 or above is pulled inward by one row at each end, e.g.
			// 0..300 becomes 1..299.
			if (mResizeTopHeight <= 0 && mResizeBottomHeight > 1) {
				mResizeTopHeight++;
				mResizeBottomHeight--;
			}

			int resizeMidHeight = mResizeBottomHeight - mResizeTopHeight;

			if (mResizeTopHeight <= 0 || resizeMidHeight <= 0) {
				throw new IllegalStateException("initSpring(int) -> Top or Bottom <= 0");
			}

			if (resizeMidHeight >= mBitmap.getHeight()) {
				throw new Exception("initSpring(int) -> Bottom >= bitmap.getHeight()");
			}

			if ((resizeMidHeight + mResizeTopHeight >= mBitmap.getHeight())) {
				throw new Exception("initSpring(int) -> Top + Bottom >= bitmap.getHeight()");
			}

			// Strips are recut only after setData has created the array, and the old ones are
			// recycled first.
			if (mCuttedBitmaps != null) {
				for (int i = 0; i < mCuttedBitmaps.length; i++) {
					recycleBitmap(mCuttedBitmaps[i]);
				}

				mCuttedBitmaps[0] = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mResizeTopHeight);
				mCuttedBitmaps[1] = Bitmap.createBitmap(mBitmap, 0, mResizeTopHeight, mBitmap.getWidth(), resizeMidHeight);
				mResizedMid = mCuttedBitmaps[1].copy(mCuttedBitmaps[1].getConfig(), mCuttedBitmaps[1].isMutable());
				mCuttedBitmaps[2] = Bitmap.createBitmap(mBitmap, 0, mResizeTopHeight + resizeMidHeight, mBitmap.getWidth(), mBitmap.getHeight() - (resizeMidHeight + mResizeTopHeight));
				mBeforeHeight = mCuttedBitmaps[1].getHeight();
			}
		}

		mAmount = amount;
		processSpring(amount, true);
		return true;
	}

	/**
	 * Replaces mResizedMid with the stretched strip and marks the view as modified, so the next
	 * processSpring(true-or-false, true) merges and the next setMoving with isNeedInit records
	 * history.
	 */
	public void processSpring(int amount, boolean isInitSpring) throws Exception {

		Bitmap result = processSpring(mCuttedBitmaps, amount);
		if (result == null) {
			throw new Exception("processSpring(int) -> processed bitmap is null");
		}

		recycleBitmap(mResizedMid);
		mResizedMid = null;
		mResizedMid = result;
		mIsSpring = true;
		mAfterHeight = result.getHeight();
		mIsModified = true;

		if (isInitSpring) {
			invalidate();
		}
	}

	/**
	 * Scales the middle strip to the same width and its height plus amount, e.g. 300 rows and
	 * amount 60 give 360. A negative amount shrinks it, and a result height of zero or less makes
	 * createScaledBitmap throw.
	 */
	public Bitmap processSpring(Bitmap[] cuttedBitmaps, int amount) throws Exception {
		if (cuttedBitmaps != null) {

			Bitmap result = Bitmap.createScaledBitmap(cuttedBitmaps[1],
					cuttedBitmaps[1].getWidth(),
					cuttedBitmaps[1].getHeight() + amount,
					true);

			return result;
		}
		return null;
	}

	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}

	/**
	 * Draws upper strip, stretched middle and lower strip top to bottom into one bitmap of their
	 * combined height, e.g. 200 + 360 + 500 = 1060 rows. That bitmap becomes mBitmap, and the
	 * middle slot of the strip array is left null.
	 */
	public void mergeBitmap() {
		if (mResizedMid == null)
			return;

		Bitmap copy0 = Bitmap.createBitmap(mCuttedBitmaps[0]);
		Bitmap copy12 = Bitmap.createBitmap(mCuttedBitmaps[2]);
		Bitmap copy1 = Bitmap.createBitmap(mResizedMid);
		for (int i = 0; i < mCuttedBitmaps.length; i++) {
			recycleBitmap(mCuttedBitmaps[i]);
			mCuttedBitmaps[i] = null;
		}
		recycleBitmap(mResizedMid);
		mResizedMid = null;
		mCuttedBitmaps[0] = copy0;
		mCuttedBitmaps[2] = copy12;
		mResizedMid = copy1;

		Bitmap bitmap = Bitmap.createBitmap(mBitmap.getWidth(),
				mCuttedBitmaps[0].getHeight() + mResizedMid.getHeight() + mCuttedBitmaps[2].getHeight(),
				mBitmap.getConfig());
		Canvas canvas = new Canvas(bitmap);

		canvas.drawBitmap(mCuttedBitmaps[0], new Matrix(), null);
		canvas.drawBitmap(mResizedMid, 0, mCuttedBitmaps[0].getHeight(), null);
		canvas.drawBitmap(mCuttedBitmaps[2],
				0,
				mCuttedBitmaps[0].getHeight() + mResizedMid.getHeight(),
				null);

		recycleBitmap(mBitmap);
		mBitmap = null;
		mBitmap = bitmap;
		MemoryLogger.logMemory();

		getDiff();
		// mCallback must be set here; it receives the new preview size.
		mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
	}

	/**
	 * Draws the original, the plain preview, or the three strips, plus an optional band highlight,
	 * all positioned from the bottom margin.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode())
			return;
		if (mIsReplaying)
			return;
		if (mLayoutPoint == null)
			return;

		if (mBitmap == null || mBitmap.isRecycled())
			return;

		if (mPaint == null)
			return;

		canvas.save();
		try {
			setPosition();
			if (mIsShowOriginal) {
				// Centered horizontally, with the bottom edge mMarginBottom above the view bottom;
				// e.g. layout x 1080 and width 864 give x 108.
				mCenterPoint.set((mLayoutPoint.x / 2) - (mBitmapBefore.getWidth() / 2),
						getHeight() - mBitmapBefore.getHeight() - mMarginBottom);
				canvas.drawBitmap(mBitmapBefore, mCenterPoint.x, mCenterPoint.y, null);
			} else if (!mIsSpring) {
				mCenterPoint.set((mLayoutPoint.x / 2) - (mBitmap.getWidth() / 2),
						getHeight() - mBitmap.getHeight() - mMarginBottom);
				canvas.drawBitmap(mBitmap, mCenterPoint.x, mCenterPoint.y, null);
			} else {

				if (mCuttedBitmaps == null || mResizedMid == null) {
					Logger.c("bitmap is null");
					return;
				}

				for (int i = 0; i < mCuttedBitmaps.length; i++) {
					if (mCuttedBitmaps[i] != null) {
						if (mCuttedBitmaps[i].isRecycled()) {
							Logger.c("bitmap is recycled");
							return;
						}
					}
				}

				if (mResizedMid.isRecycled()) {
					Logger.c("bitmap is recycled");
					return;
				}

				// drawn bottom-up: lower part, stretched middle, then upper part
				canvas.drawBitmap(mCuttedBitmaps[2], mCenterPoint.x, mCenterPoint.y, null);
				mCenterPoint.y = mCenterPoint.y - mResizedMid.getHeight();
				canvas.drawBitmap(mResizedMid, mCenterPoint.x, mCenterPoint.y, null);
				mCenterPoint.y = mCenterPoint.y - mCuttedBitmaps[0].getHeight();
				canvas.drawBitmap(mCuttedBitmaps[0], mCenterPoint.x, mCenterPoint.y, null);
			}

			// The highlight converts band rows to view rows by adding mDiff and
			// getInitBitmapCoords(), and uses the band limits before stretching.
			if (mIsMoving) {
				canvas.drawRect((getWidth() - mBitmap.getWidth()) / 2,
						mResizeTopHeight + mDiff + getInitBitmapCoords(),
						(getWidth() - mBitmap.getWidth()) / 2 + mBitmap.getWidth(),
						mResizeBottomHeight + mDiff + getInitBitmapCoords(),
						mPaint);
			}
		} catch (Exception e) {
			// On failure, the preview is drawn at the last computed position.
			Logger.c("onDraw -> SpringFailed : " + e.getMessage());
			canvas.drawBitmap(mBitmap, mCenterPoint.x, mCenterPoint.y, null);
		}
		canvas.restore();
	}

	/**
	 * In spring mode, it splits the stretch evenly above and below the band. For example, 300 rows
	 * stretched to 360 give mAfterTop = top - 30 and mAfterBottom = bottom + 30, reported through
	 * onProgress unless moving or suppressed once.
	 */
	private void setPosition() throws Exception {
		if (mLayoutPoint != null) {
			if (mIsSpring && !mIsShowOriginal) {
				if (mResizedMid == null) {
					// The plain preview position is set before throwing so the catch in onDraw
					// draws it there.
					mCenterPoint.set((mLayoutPoint.x / 2) - (mBitmap.getWidth() / 2),
							getHeight() - mBitmap.getHeight() - mMarginBottom);
					throw new Exception("setPosition() -> mResizeMid is null");
				}

				mCenterPoint.set((mLayoutPoint.x / 2) - (mResizedMid.getWidth() / 2),
						getHeight() - mCuttedBitmaps[2].getHeight() - mMarginBottom);
				mAfterTop = mResizeTopHeight - (mAfterHeight - mBeforeHeight) / 2;
				mAfterBottom = mResizeBottomHeight + (mAfterHeight - mBeforeHeight) / 2;

				if (!mIsMoving && mIsCalcRangeBar) {
					mCallback.onProgress(mAfterTop,
							mAfterBottom,
							(mAfterHeight - mBeforeHeight) / 2,
							mDiff);
				}
				mIsCalcRangeBar = true;
			} else {
				mCenterPoint.set((mLayoutPoint.x / 2) - (mBitmap.getWidth() / 2),
						getHeight() - mBitmap.getHeight() - mMarginBottom);
			}
		}
	}

	/**
	 * True when any strip is missing or the stacked height fits in view height minus 1.5 margins;
	 * the integer division makes margin 101 count as 150.
	 */
	private boolean checkSpringMax(Bitmap resizedMid) {
		int adjustHeight = (getHeight() - (mMarginBottom / 2 * 3));

		return (!(mCuttedBitmaps[0] != null &&
				resizedMid != null &&
				mCuttedBitmaps[2] != null) ||
				mCuttedBitmaps[0].getHeight() + resizedMid.getHeight() + mCuttedBitmaps[2].getHeight() <= adjustHeight);
	}

	public void setHideStatus(boolean isHiding) {
		mIsHiding = isHiding;
	}

	/**
	 * Converts bar positions to preview rows by subtracting the empty height, the bitmap's top
	 * offset and mDiff, and adding the bar height.
	 */
	public void setPosition(int top, int bottom, int height) {
		mBarHeight = height;
		mResizeTopHeight = top - mEmptyHeight + height - getInitBitmapCoords() - mDiff;
		mResizeBottomHeight = bottom - mEmptyHeight + height - getInitBitmapCoords() - mDiff;
	}

	/**
	 * Ignored for an unusable bitmap or when a preview already exists. resizeSize needs two
	 * entries and callback must not be null.
	 */
	public void setData(Bitmap bitmap,
	                    int marginBottom,
	                    int[] resizeSize,
	                    int emptyHeight,
	                    int color,
	                    ProgressBar pb, 
	                    BeautyListener callback) {
		if (bitmap == null || bitmap.isRecycled())
			return;
		if (mBitmap != null)
			return;
		mResizeSize = resizeSize;
		mParamBitmap = bitmap;
		mBitmap = resizeImage(bitmap);
		mBitmapBefore = mBitmap.copy(mBitmap.getConfig(), mBitmap.isMutable());
		mResizeRatio = ((float) mBitmap.getHeight() / (float) mParamBitmap.getHeight()) * 100;
		mMarginBottom = marginBottom;
		mLayoutPoint.set(mResizeSize[0], mResizeSize[1]);
		mCuttedBitmaps = new Bitmap[3];
		mColor = color;
		mPaint = new Paint();
		mPaint.setColor(mColor);
		mCallback = callback;
		mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
		// Uses the current view height; before layout that is 0, so mDiff starts at minus half the
		// preview height until the next merge.
		mDiff = (getHeight() - mBitmap.getHeight()) / 2;
		mEmptyHeight = emptyHeight;

		pb_beauty = pb;

		if (mHistory == null){
			mHistory = new ArrayList<SpringData>();
			// The base entry records the band and amount at the first setData.
			mHistory.add(new SpringData(mResizeTopHeight, mResizeBottomHeight, mAmount));
			mCurrentHistoryIndex = 1;
		}
	}

	/**
	 * True once at least one entry beyond the base is applied.
	 */
	public boolean isUndo() {
		return mHistory.size() > 0 && mCurrentHistoryIndex > 1;
	}

	/**
	 * True while undone entries remain beyond the current index.
	 */
	public boolean isRedo() {
		return mHistory.size() != mCurrentHistoryIndex;
	}

	/**
	 * Example: with 4 entries and index 4, undo sets index 3 and replays entries 1 and 2.
	 */
	public void undo() {
		if (mCurrentHistoryIndex > 1) {
			mCurrentHistoryIndex--;
			new ProcessHistory().execute();
		}
	}

	public void redo() {
		if (mCurrentHistoryIndex != mHistory.size()){
			mCurrentHistoryIndex++;
			new ProcessHistory().execute();
		}
	}

	/**
	 * Recycles the preview, strips and middle strip and drops the references; mBitmapBefore and
	 * mParamBitmap are left as they are.
	 */
	public void destory() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (mCuttedBitmaps != null) {
			for (Bitmap bitmap : mCuttedBitmaps) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}

		if (mResizedMid != null && !mResizedMid.isRecycled()) {
			mResizedMid.recycle();
			mResizedMid = null;
		}
		mLayoutPoint = null;
		mCenterPoint = null;
		mPaint = null;
		mCallback = null;

		if (mHistory != null) {
			mHistory.clear();
			mHistory = null;
		}

		pb_beauty = null;
	}

	/**
	 * Rebuilds the preview from the source without touching history. When the space above the
	 * preview exceeds the last top position, it moves the top bar down to sit on the preview.
	 * mTopBar must be set, because its height is read before the null check.
	 */
	public void reset(OnTopPositionChangeListener listener) {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (mBitmapBefore != null && !mBitmapBefore.isRecycled()) {
			mBitmapBefore.recycle();
			mBitmapBefore = null;
		}
		if (mResizedMid != null && !mResizedMid.isRecycled()) {
			mResizedMid.recycle();
			mResizedMid = null;
		}
		if (mCuttedBitmaps != null) {
			for (Bitmap bitmap : mCuttedBitmaps) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			mCuttedBitmaps = null;
		}
		mBitmap = resizeImage(mParamBitmap);
		mCuttedBitmaps = new Bitmap[3];
		if (mCallback != null)
			mCallback.onProcessed();
		mIsSpring = false;
		// Example: view 1600, preview 1000 and bar 100 give 500.
		int diff = getHeight() - (mBitmap.getHeight() + mTopBar.getHeight());
		if (diff > mLastTopPosition) {
			if (mTopBar != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTopBar.getLayoutParams();
				lp.topMargin  = diff;
				mTopBar.setLayoutParams(lp);
			}
			if (listener != null)
				listener.onPositionChanged(diff);
			// isNeedInit is false, so this move adds no history entry.
			setMoving(true, diff, mLastBottomPosition, false);
		}
		invalidate();
	}

	public void showOriginalBitmap(boolean showOriginal) {
		mIsShowOriginal = showOriginal;
		invalidate();
	}

	/**
	 * Fades the band paint alpha from 120 to 0 over 100 ms; at 0 it leaves moving mode, which
	 * hides the highlight and skips the next onProgress.
	 */
	public void startFadeOutAnimation() {
		ValueAnimator animator = ValueAnimator.ofInt(120, 0);
		animator.setDuration(100);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();
				if (mPaint != null) {
					mPaint.setAlpha(value);
				}

				if (value == 0) {
					setMoving(false);
				}
				invalidate();
			}
		});
		animator.start();
	}

	/**
	 * Drives the band paint alpha toward 120 over 100 ms and redraws on each frame.
	 */
	public void startFadeInAnimation() {
		ValueAnimator animator = ValueAnimator.ofInt(120);
		animator.setDuration(100);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();
				if (mPaint != null) {
					mPaint.setAlpha(value);
				}
				invalidate();
			}
		});
		animator.start();
	}

	public void afterMove() {
		invalidate();
	}

	public void setLastTopPosition(int top) {
		mLastTopPosition = top;
	}

	public void setTopBar(RelativeLayout layout) {
		mTopBar = layout;
	}

	/**
	 * Converts bar positions to preview rows without the bar height. With isNeedInit and a pending
	 * stretch, it drops any undone entries and appends a new one. For example, 5 entries at index
	 * 3 lose the last two and then grow to 4 at index 4.
	 */
	public void setMoving(boolean isMove, int top, int bottom, boolean isNeedInit) {
		mLastBottomPosition = bottom;
		mResizeTopHeight = top - mEmptyHeight - getInitBitmapCoords() - mDiff;
		mResizeBottomHeight = bottom - mEmptyHeight - getInitBitmapCoords() - mDiff;
		mIsMoving = isMove;
		mIsTouchRangeBar = isMove;

		if (isNeedInit && mIsModified) {
			mIsModified = false;
			if (mCurrentHistoryIndex != mHistory.size()) {
				for (int i = mHistory.size(); i > mCurrentHistoryIndex; i--) {
					mHistory.remove(i - 1);
					mCallback.onProcessed();
				}
			}
			mHistory.add(new SpringData(mResizeTopHeight, mResizeBottomHeight, mAmount));
			mCurrentHistoryIndex++;
			mCallback.onProcessed();
		}
		invalidate();
	}

	/**
	 * Also suppresses the next onProgress report.
	 */
	public void setMoving(boolean isMoving) {
		mIsMoving = isMoving;
		mIsTouchRangeBar = isMoving;
		mIsCalcRangeBar = false;
		invalidate();
	}

	/**
	 * Returns null while the original is shown. Otherwise the Single rebuilds the stretch on the
	 * source and recycles every working bitmap, so the preview cannot be drawn afterwards.
	 */
	public Single<Bitmap> saveBitmap() {
		if (mIsShowOriginal)
			return null;

		return Single.create(emitter -> {
			try {

				if (mCuttedBitmaps == null || mBitmap == null || mBitmap.isRecycled()) {
					emitter.onError(new Exception("Save error : "
							+ mCuttedBitmaps
							+ " / "
							+ mBitmap));
					if (pb_beauty != null) {
						pb_beauty.setVisibility(GONE);
					}
					return;
				}

				if (mCuttedBitmaps != null) {
					// map the selected range from the preview bitmap onto the original bitmap
					int top = (mResizeTopHeight - (mIsTouchRangeBar ? mDiff : 0)) * mParamBitmap.getHeight() / mBitmap.getHeight();
					int bottom = (mResizeBottomHeight - (mIsTouchRangeBar ? mDiff : 0)) * mParamBitmap.getHeight() / mBitmap.getHeight() - top;

					for (int i = 0; i < mCuttedBitmaps.length; i++) {
						recycleBitmap(mCuttedBitmaps[i]);
						mCuttedBitmaps[i] = null;
					}

					if (mBitmapBefore != null && !mBitmapBefore.isRecycled()) {
						mBitmapBefore.recycle();
					}

					if (mResizedMid != null && !mResizedMid.isRecycled()){
						mResizedMid.recycle();
					}

					if (mBitmap != null && !mBitmap.isRecycled())
						mBitmap.recycle();

					MemoryLogger.logMemory();

					// The upper and lower strips keep at least one row. If the three heights reach
					// the source height, the middle loses one row; for example 1000, 1000 and 2000
					// make the middle 999.
					top = top < 1 ? 1 : top;
					bottom = bottom > mParamBitmap.getHeight() ? mParamBitmap.getHeight() : bottom;
					int after = (mParamBitmap.getHeight() - (top + bottom) < 1) ? 1 : mParamBitmap.getHeight() - (top + bottom);
					if (top + bottom + after >= mParamBitmap.getHeight()) bottom--;

					mCuttedBitmaps[0] = Bitmap.createBitmap(mParamBitmap, 0, 0, mParamBitmap.getWidth(), top);
					mCuttedBitmaps[1] = Bitmap.createBitmap(mParamBitmap, 0, top, mParamBitmap.getWidth(), bottom);
					mCuttedBitmaps[2] = Bitmap.createBitmap(mParamBitmap, 0, top + bottom, mParamBitmap.getWidth(), after);

					// The preview stretch is scaled to source rows, e.g. 60 pixels at ratio 25
					// gives 240.
					int amount = (int) ((mAfterHeight - mBeforeHeight) * 100 / mResizeRatio);

					recycleBitmap(mResizedMid);
					mResizedMid = null;
					Bitmap resized = Bitmap.createScaledBitmap(mCuttedBitmaps[1], mParamBitmap.getWidth(), mCuttedBitmaps[1].getHeight() + amount, true);
					mResizedMid = resized;

					int height = mCuttedBitmaps[0].getHeight() + mResizedMid.getHeight() + mCuttedBitmaps[2].getHeight();
					Bitmap bitmap = Bitmap.createBitmap(mParamBitmap.getWidth(), height, mParamBitmap.getConfig());

					Canvas canvas = new Canvas(bitmap);
					canvas.drawBitmap(mCuttedBitmaps[0], new Matrix(), null);
					canvas.drawBitmap(mResizedMid, 0, mCuttedBitmaps[0].getHeight(), null);
					canvas.drawBitmap(mCuttedBitmaps[2],
							0,
							mCuttedBitmaps[0].getHeight() + mResizedMid.getHeight(),
							null);

					// The strips stay in mCuttedBitmaps after the result is emitted.
					emitter.onSuccess(bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
				emitter.onError(e);
			}
		});
	}

	/**
	 * Fits a wide or square bitmap to 0.8 of cachedPoint.x in width, or a tall one to 0.8 of
	 * (cachedPoint.y - pixelHeight) in height, keeping the aspect ratio. Odd sizes drop one pixel
	 * to become even. Example: 4000x3000 with x 1080 gives 864x648.
	 */
	public Bitmap resizeImage(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		Bitmap result;
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			int width = ((int) (HtmlHelper.cachedPoint.x * 0.8f));
			float resizeRatio = (float) bitmap.getWidth() / width;
			int height = (int) (bitmap.getHeight() / resizeRatio);
			result = Bitmap.createScaledBitmap(bitmap,
					width % 2 == 1 ? width - 1 : width,
					height % 2 == 1 ? height - 1 : height,
					true);
		} else {
			int height = (int) ((HtmlHelper.cachedPoint.y - HtmlHelper.pixelHeight) * 0.8f);
			float resizeRatio = (float) bitmap.getHeight() / height;
			int width = (int) (bitmap.getWidth() / resizeRatio);
			result = Bitmap.createScaledBitmap(bitmap,
					width % 2 == 1 ? width - 1 : width,
					height % 2 == 1 ? height - 1 : height,
					true);
		}

		return result;
	}

	/**
	 * Offset left after the preview, margin and mDiff are removed from the view height, or 0
	 * without a preview. Example: 1600 - 1000 - 100 - 300 = 200.
	 */
	public int getInitBitmapCoords() {
		return (mBitmap == null || mBitmap.isRecycled()) ? 0
				: (getHeight() -
				mBitmap.getHeight() -
				mMarginBottom -
				mDiff);
	}

	/**
	 * Example: view 1600 and preview 1060 give 270.
	 */
	private void getDiff() {
		mDiff = (getHeight() - mBitmap.getHeight()) / 2;
	}
}
