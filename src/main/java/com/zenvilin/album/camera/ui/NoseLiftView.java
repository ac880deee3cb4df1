/*
 * Shows a photo that can be warped sideways around the nose. Face detection places a draggable,
 * resizable selection frame on the nose, and a progress value then pinches the image through a
 * 20-by-20 bitmap mesh. The view owns a working copy of the bitmap, a PhotoViewAttacher for zoom,
 * a NoseManualImg for the frame and a NoseLift that builds and caches one mesh per progress level.
 * onDraw draws the cached mesh for the current level through the display matrix. setData must run
 * first, since it builds every helper and starts detection on a background task. saveBitmap later
 * replays the same warp on a full-size bitmap by drawing the view into a canvas over it while
 * mIsSaving is set.
 */
package com.zenvilin.album.camera.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.BeautyListener;
import com.zenvilin.album.camera.edit.beauty.FaceDetectorWrapper;
import com.zenvilin.album.camera.edit.beauty.MinimapView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.AppLog.Logger;

import io.reactivex.Single;

import java.util.ArrayList;

public class NoseLiftView extends AppCompatImageView {

	/**
	 * Bounds on the frame's scale factor, checked by setInitScale and setController; a scale
	 * outside them is ignored rather than clamped.
	 */
	public float MAX_SCALE_SIZE = 3.0F;
	public float MIN_SCALE_SIZE = 1.0F;
	private Paint mNosePaint;
	private Paint mBeautyBitPaint;
	/**
	 * Target size of the working bitmap, width then height; its width is also the divisor that
	 * turns full-size coordinates into working ones during save.
	 */
	private int[] mResizeSize;
	/**
	 * Multipliers for the sideways push, each kept at 1.0 or above by setBalance.
	 */
	private float mLeftBalance;
	private float mRightBalance;
	/**
	 * Mesh cell counts copied from NoseLift and handed to drawBitmapMesh together with the cached
	 * vertex arrays.
	 */
	private int mMeshHeight;
	private int mMeshWidth;
	private NoseLift mNose;
	private boolean mIsDetected;
	/**
	 * Offset that would centre the bitmap in the layout size, computed by initSize.
	 */
	private PointF mCenterPoint;
	private Point mLayoutPoint;
	/**
	 * Highest progress level; the mesh cache holds this many slots plus one for level 0.
	 */
	private int mArraySize;
	private SparseArray<Face> mFaces;
	private NoseManualImg mImg;
	private PhotoViewAttacher mAttacher;
	private int mWidth, mHeight;
	private int mDisplayWidth;
	private int mDisplayHeight;
	/**
	 * Last progress level, reused by saveBitmap to replay the warp at full size.
	 */
	private int mIndex;
	/**
	 * Working copy scaled to mResizeSize; detection, the mesh and the display all use it, while
	 * mBitmapOriginal keeps the caller's bitmap for reset.
	 */
	private Bitmap mBitmap;
	private RectF mViewRect;
	/**
	 * Set on a touch-down on the resize handle; move events then resize the frame instead of
	 * moving it.
	 */
	private boolean mInController;
	private float mLastPointX;
	private float mLastPointY;
	private NaturalDialog mAlertDialog;
	private Face mCurrentFace;
	private boolean mIsMoving;
	private boolean mIsShowOriginal;
	private RectF mSelectRect;
	/**
	 * Set by setProgress and setBalance and cleared on touch-up; a touch-down while it is set
	 * drops the cached meshes.
	 */
	private boolean mIsModified;
	private boolean mIsAreaMoving;
	private boolean mIsProcessing;
	private Bitmap mBitmapOriginal;
	private boolean mIsSaving;
	// The canvas the save draws into: the only one drawn on while mIsSaving is set
	private Canvas mSaveCanvas;
	// Full-size source drawn through the mesh while mIsSaving is set
	private Bitmap mSaveSource;
	private Activity mActivity;
	private boolean mIsAreaMoved;
	private boolean mIsHiding;
	private MinimapView mCrop;
	/**
	 * Extra pixels added to the right and bottom of the resize handle's hit area.
	 */
	private int mRegionPadding;
	private BeautyListener mCallback;
	private ProgressBar pb_beauty;

	/**
	 * Runs setData before init, so the paints do not yet exist while setData builds its helpers;
	 * mLayoutPoint has to exist first because setData writes the layout size into it through
	 * setSize.
	 */
	public NoseLiftView(Activity activity, Bitmap bitmap, int[] resize, int arraySize, ProgressBar progress, BeautyListener callback) {
		super(activity);

		mActivity = activity;
		mLayoutPoint = new Point(resize[0], resize[1]);

		setData(bitmap, resize, arraySize, progress, callback);
		init();
	}

	public NoseLiftView(Context context, AttributeSet atts) {
		super(context, atts);

		mLayoutPoint = new Point();
		init();
	}

	public NoseLiftView(Context context, AttributeSet atts, int i) {
		super(context, atts, i);

		mLayoutPoint = new Point();
		init();
	}

	private void init() {
		initBooleanVariables();
		initPaint();
	}

	private void initBooleanVariables() {
		mIsProcessing = false;
		mIsShowOriginal = false;
	}

	/**
	 * Only this path builds the failure dialog, so without a call here a failed detection shows no
	 * dialog.
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;

		if (mActivity != null)
			initDialog();
	}

	private void initDialog() {
		mAlertDialog = new NaturalDialog(mActivity);
		mAlertDialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
		mAlertDialog.setCustomType(NaturalDialog.CustomType.FACE_DETECT_FAILED.toString());
	}

	/**
	 * Needs mBitmap to be set, since initSize centres against its size.
	 */
	public void setSize(int width, int height) {
		if (mLayoutPoint != null)
			mLayoutPoint.set(width, height);

		initSize();
	}

	public void setAreaMoved(boolean bMoved) {
		mIsAreaMoved = bMoved;
	}

	/**
	 * Reads the cached screen size and assigns the longer side to width in landscape and the
	 * shorter in portrait; a 1080 by 1920 screen gives 1080 by 1920 in portrait and 1920 by 1080
	 * in landscape. These are the bounds NoseManualImg.setPos checks against.
	 */
	private void initDisplay() {
		mRegionPadding = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(5.0F);

		int width = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y) : Math.min(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
		mDisplayWidth = width;

		int height = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y) : Math.max(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
		mDisplayHeight = height;

		setLayoutSize();
	}

	private void initPaint() {
		mNosePaint = new Paint();
		mNosePaint.setAntiAlias(true);
		mNosePaint.setFilterBitmap(true);
		mNosePaint.setColor(-1);
		mNosePaint.setStrokeWidth(4.0F);
		mNosePaint.setStyle(Paint.Style.STROKE);

		mBeautyBitPaint = new Paint();
		mBeautyBitPaint.setAntiAlias(true);
		mBeautyBitPaint.setDither(true);
		mBeautyBitPaint.setFilterBitmap(true);
	}

	/**
	 * Uses integer division: a 1080-wide layout with a 1001-wide bitmap gives 540 - 500 = 40.
	 * onDraw draws nothing while this is null.
	 */
	private void initSize() {
		if (mLayoutPoint != null)
			mCenterPoint = new PointF(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, mLayoutPoint.y / 2 - mBitmap.getHeight() / 2);
	}

	/**
	 * Builds the mesh for the given level from the frame's current nose points and size, caches it
	 * in NoseLift's history, then redraws; onDraw picks that level because the call also sets
	 * NoseLift's current index.
	 */
	public void setProgress(int progress) {
		mIsModified = true;
		mIndex = progress;

		if (mNose != null && mImg != null && mBitmap != null && !mBitmap.isRecycled() && mAttacher != null)
			mNose.processNoseResizing(mBitmap, mIndex, mImg.getLeftNose(), mImg.getRightNose(), mImg.getNoseSize(), mAttacher.getScale(), 1.0F, mLeftBalance, mRightBalance);

		invalidate();
	}

	private void setCropView(Bitmap bitmap, float xPos, float yPos) {
		if (mCrop != null && mImg != null && mAttacher != null) {
			mCrop.setBitmap(bitmap);
			mCrop.setManualAreaBitmap(mImg);
			mCrop.setCenter(xPos, yPos);
			mCrop.setScale(mAttacher.getScale());
			mCrop.setPhotoAttacher(mAttacher);
			mCrop.setLayoutSize(getWidth(), getHeight());
		}
	}

	/**
	 * Maps a signed progress to two multipliers clamped to at least 1.0: 30 gives left 1.0 and
	 * right 1.3, -30 gives left 1.3 and right 1.0, so only one side is strengthened at a time.
	 * Resetting the mesh cache makes the next setProgress rebuild with the new values.
	 */
	public void setBalance(int progress) {
		mIsModified = true;
		float width = progress / 100.0F;
		mLeftBalance = 1.0F - width;
		mRightBalance = 1.0F + width;

		if (mLeftBalance < 1.0F)
			mLeftBalance = 1.0F;

		if (mRightBalance < 1.0F)
			mRightBalance = 1.0F;

		if (mIsModified)
			mNose.reset();

		invalidate();
	}

	/**
	 * Measures with unspecified specs and keeps the result as the touch area rectangle.
	 */
	public void setLayoutSize() {
		measure(0, 0);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		mViewRect = new RectF(0.0F, 0.0F, mWidth, mHeight);
		invalidate();
	}

	public void setProcessingFlag(boolean bProcess) {
		mIsProcessing = bProcess;
		invalidate();
	}

	public void setMoving(boolean moving) {
		mIsMoving = moving;
		invalidate();
	}

	/**
	 * Draws in two passes: the image through the warp mesh under the zoom matrix, then, on a fresh
	 * save, the selection frame and minimap in view coordinates. During a save no zoom matrix is
	 * applied, so the mesh lands 1:1 on the full-size bitmap and the overlays are skipped.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// While saving, the shown view draws nothing: the save is rebuilding the mesh on its own thread
		if (mIsSaving && canvas != mSaveCanvas)
			return;
		if (isInEditMode())
			return;

		if (mLayoutPoint == null || mCenterPoint == null)
			return;

		if ((mBitmap == null || mBitmap.isRecycled()) && !mIsSaving)
			return;

		if (mNose == null) {
			return;
		}

		canvas.save();
		Matrix display = null;

		if (mAttacher != null) {
			display = new Matrix();
			mAttacher.getDisplayMatrix(display);
		}

		if (mAttacher == null || display == null) {
			canvas.restore();
			return;
		}

		if (!mIsSaving)
			canvas.setMatrix(display);

		if (mIsShowOriginal) {
			canvas.drawBitmap(mBitmap, 0.0F, 0.0F, null);
			return;
		}

		// The full-size source is a separate copy because the save canvas writes into the bitmap
		// the mesh would otherwise read from.
		Bitmap meshSource = (mIsSaving && mSaveSource != null) ? mSaveSource : mBitmap;
		// A level whose mesh has not been built yet is null in the history, and then the image is
		// drawn unwarped.
		if (mNose != null && mNose.getNoseHistory() != null && mNose.getNoseHistory().get(mNose.getCurrentIndex()) != null) {
			canvas.drawBitmapMesh(meshSource, mMeshWidth, mMeshHeight, mNose.getNoseHistory().get(mNose.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
		} else {
			canvas.drawBitmap(meshSource, 0.0F, 0.0F, null);
		}

		canvas.restore();
		canvas.save();

		if (!mIsSaving) {
			// The frame is hidden in zoom mode; otherwise it shows when idle without a pending
			// area move, while it is being dragged, or when no warp change is pending.
			if (!mIsMoving && (mImg != null && !mIsProcessing && !mIsAreaMoved || mImg != null && mIsAreaMoving || mImg != null && !mIsModified))
				mImg.draw(canvas);

			if (mCrop != null)
				mCrop.draw(canvas);
		}

		canvas.restore();
	}

	/**
	 * Rebuilds the working bitmap from the kept original with the same even-width rule as setData,
	 * and reloads the frame at the nose points found by detection or, without them, at the screen
	 * centre. The mesh cache is not touched here.
	 */
	public void reset() {
		if (mBitmapOriginal != null && !mBitmapOriginal.isRecycled()) {
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
			}

			if (mImg != null)
				mImg.unload();

			if (mBitmapOriginal.getWidth() != mResizeSize[0] || mBitmapOriginal.getHeight() != mResizeSize[1])
				mBitmap = Bitmap.createScaledBitmap(mBitmapOriginal, mResizeSize[0] % 2 == 1 ? mResizeSize[0] + 1 : mResizeSize[0], mResizeSize[1], true);
			else
				mBitmap = mBitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);

			if (mImg != null && mNose != null && mNose.getNose() != null && mNose.getLeftNose() != null && mNose.getRightNose() != null)
				mImg.load(mNose.getNose(), mNose.getLeftNose(), mNose.getRightNose(), mScale);
			else
				mImg.load(null, null, null, mScale);

			MemoryLogger.logMemory();
		}
	}

	/**
	 * Releases bitmaps and helpers; afterwards onDraw returns early because the layout point and
	 * centre are null.
	 */
	public void destory() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mImg != null) {
			mImg.unload();
			mImg = null;
		}

		mOnTouchListener = null;
		mAttacher = null;
		mViewRect = null;
		mResizeSize = null;
		mCenterPoint = null;
		mLayoutPoint = null;

		if (mFaces != null) {
			mFaces.clear();
			mFaces = null;
		}

		mSelectRect = null;
		mAlertDialog = null;
		mCurrentFace = null;
		mNosePaint = null;
		mBeautyBitPaint = null;
		mCallback = null;

		if (mNose != null) {
			mNose.destory();
			mNose = null;
		}

		pb_beauty = null;
	}

	/**
	 * Runs face detection off the main thread, then places the frame and reports the bitmap size
	 * through the callback.
	 */
	private class LoadData extends AsyncTask<Void, Void, Void> {
		private boolean mIsAvailablePlayService = true;

		@Override
		protected void onPreExecute() {
			// When the activity's overlay-permission check fails, the progress bar stays hidden
			// and the callback gets onFinish and the size at once.
			if (mActivity != null && mActivity instanceof NaturalActivity && !((NaturalActivity) mActivity).checkOverlayPermission(false, true)) {
				mIsAvailablePlayService = false;

				if (mCallback != null) {
					mCallback.onFinish();
					if (mCallback != null)
						mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
				}

				return;
			}

			if (pb_beauty != null)
				pb_beauty.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// The bitmap check applies only when the earlier permission check passed.
			if (mIsAvailablePlayService && (mBitmap == null || mBitmap.isRecycled())) {
				Logger.debug("FaceDetector : bitmap is null or recycled");

				return null;
			}

			// Any detection error is swallowed, leaving mFaces as it was; onPostExecute treats
			// null or empty as no face.
			try {
				FaceDetectorWrapper detector = new FaceDetectorWrapper((new FaceDetector.Builder(mActivity)).setTrackingEnabled(true)
						.setLandmarkType(FaceDetector.ALL_LANDMARKS).build());
				Frame displayFrame = (new Frame.Builder()).setBitmap(mBitmap).build();
				mFaces = detector.detect(displayFrame);

				detector.release();
			} catch (Exception ignored) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void x) {
			if (mFaces != null && mFaces.size() > 0) {
				Logger.debug("Success. Face size : " + mFaces.size());

				// Only the first detected face is used.
				mCurrentFace = mFaces.valueAt(0);

				if (mNose != null) {
					// Succeeds only when the face has nose-base and both cheek landmarks; on
					// success the frame is centred on the nose base and sized from the two side
					// points.
					mIsDetected = mNose.getNose(mCurrentFace);

					if (!mIsDetected) {
						Logger.debug("Face detected. But nose elements can't detect");
						failedGetFace();
					} else if (mImg != null) {
						mImg.load(mNose.getNose(), mNose.getLeftNose(), mNose.getRightNose(), mScale);
						mIsAreaMoved = true;
					}
				}
			} else {
				Logger.debug("Face detect failed");
				failedGetFace();
			}

			if (pb_beauty != null)
				pb_beauty.setVisibility(View.GONE);

			if (mCallback != null)
				mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());

			invalidate();
		}
	}

	/**
	 * Clears the warp, shows the failure dialog if one was built, parks the frame at the screen
	 * centre with the default size, and tells the callback to clear.
	 */
	private void failedGetFace() {
		mCurrentFace = null;
		clearBitmap();

		if (mAlertDialog != null)
			mAlertDialog.show();

		if (mImg != null) {
			mImg.load(null, null, null, mScale);
		}

		if (mCallback != null) {
			mCallback.onClear();
		}
	}

	/**
	 * Touch flow: down records the point and enters resize mode when it lands on the handle,
	 * otherwise shows the minimap; move resizes or drags the frame; up hides the minimap and
	 * clears the gesture flags. In zoom mode every event goes to the PhotoViewAttacher instead.
	 */
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mIsHiding)
				return false;

			if (mViewRect == null)
				mViewRect = new RectF(0.0F, 0.0F, mWidth, mHeight);

			if (mIsMoving) {
				mAttacher.onTouch(v, event);

				return true;
			}

			float currentTouchX = event.getX();
			float currentTouchY = event.getY();
			float distanceX;
			float distanceY;

			// Action codes are MotionEvent's: 0 is ACTION_DOWN, 1 ACTION_UP and 2 ACTION_MOVE;
			// other actions fall through and still return true.
			switch (event.getAction()) {
				case 1:
					if (mCrop != null && !mInController)
						mCrop.fadeOutAnchored(NoseLiftView.this);

					mIsAreaMoving = false;
					// Clearing this means the next touch-down keeps the cached mesh unless
					// progress or balance changes in between.
					mIsModified = false;
					mInController = false;

					if (mImg != null)
						break;

					break;

				case 0:
					if (mImg == null)
						return false;

					mIsAreaMoving = true;

					// After a warp change, touching the frame drops the cached meshes, so the
					// image shows unwarped while the frame is repositioned.
					if (mIsModified) {
						mNose.reset();
						mCallback.onProcessed();
					}

					mLastPointY = currentTouchY;
					mLastPointX = currentTouchX;

					if (mImg != null && mImg.isInController(currentTouchX, currentTouchY)) {
						mInController = true;
					} else if (mCrop != null && mImg != null && !mInController) {
						setCropView(mBitmap, mImg.getX(), mImg.getY());
						mCrop.fadeInAnchored(NoseLiftView.this);
						mCrop.checkNearEdge(mImg.getX(), mImg.getY());
					}

					break;

				case 2:
					if (mImg == null)
						return false;

					distanceX = event.getX() - mLastPointX;
					distanceY = event.getY() - mLastPointY;

					// A move of more than 5 pixels on either axis counts as a real drag; for
					// example a move of 3 by 6 sets the flag.
					if (Math.abs(distanceX) > 5.0F || Math.abs(distanceY) > 5.0F)
						mIsAreaMoved = true;

					if (mCrop != null)
						mCrop.checkNearEdge(mImg.getX(), mImg.getY());

					if (mInController) {
						mImg.setController(event);
						invalidate();
						mLastPointX = currentTouchX;
						mLastPointY = currentTouchY;
					} else {
						mInController = false;

						if (mImg != null)
							setCropView(mBitmap, mImg.getX(), mImg.getY());

						// A step that would push the frame plus its select margin past any view
						// edge is dropped while the last point still advances, so the frame stays
						// where it was for that step.
						if (!mImg.isAreaOutOfRange(distanceX, distanceY)) {
							mImg.setMove(distanceX, distanceY);
							invalidate();
						}

						mLastPointX = currentTouchX;
						mLastPointY = currentTouchY;
					}

					break;
			}

			return true;
		}
	};

	/**
	 * Drops every cached mesh so onDraw falls back to the original vertex grid.
	 */
	public void clearBitmap() {
		if (mNose != null) {
			mNose.reset();
			invalidate();
		}
	}

	public void showOriginalBitmap(boolean bShow) {
		mIsShowOriginal = bShow;
		invalidate();
	}

	/**
	 * Runs once per view: a second call returns while mBitmap is set. An odd target width is
	 * rounded up to even when the bitmap is scaled, so 999 becomes 1000, but a bitmap already at
	 * the target size is copied as is. Order matters: mBitmap must exist before setSize centres
	 * against it, initVetex before the mesh sizes are read, and the frame before LoadData can load
	 * it.
	 */
	public void setData(Bitmap bmp, int[] resize, int arraySize, ProgressBar progressBar, BeautyListener callback) {
		if (mBitmap != null) {
			return;
		}

		if (bmp == null || bmp.isRecycled()) {
			return;
		}

		mCallback = callback;
		pb_beauty = progressBar;
		mResizeSize = resize;

		if (bmp.getWidth() != mResizeSize[0] || bmp.getHeight() != mResizeSize[1])
			mBitmap = Bitmap.createScaledBitmap(bmp, mResizeSize[0] % 2 == 1 ? mResizeSize[0] + 1 : mResizeSize[0], mResizeSize[1], true);
		else
			mBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);

		mBitmapOriginal = bmp;
		mNose = new NoseLift(mActivity);

		setSize(mResizeSize[0], mResizeSize[1]);

		mArraySize = arraySize;
		mNose.initVetex(mBitmap, arraySize);
		mNose.reset();
		mSelectRect = new RectF();
		mMeshWidth = mNose.getMeshWidth();
		mMeshHeight = mNose.getMeshHeight();
		mAttacher = new PhotoViewAttacher(this);
		setImageBitmap(mBitmap);
		mImg = new NoseManualImg();
		setOnTouchListener(mOnTouchListener);
		mRightBalance = mLeftBalance = 1.0F;
		mCrop = new MinimapView(mActivity, mResizeSize[0], HtmlHelper.cachedPoint.x);
		initDisplay();
		new LoadData().execute();
	}

	public void setHideStatus(boolean bHide) {
		mIsHiding = bHide;
	}

	/**
	 * Scale between frame coordinates and the working bitmap; load multiplies the centre by it and
	 * getLeftNose and getRightNose divide by it.
	 */
	float mScale = 1.0F;

	/**
	 * Returns null when the original is being shown. Otherwise the Single, on subscription, resets
	 * zoom to 1, rebuilds the mesh at nBitmap's size, replays the current level with every
	 * coordinate scaled by the width ratio, and draws the view into nBitmap, which it then emits.
	 * For a 4000-wide nBitmap and a 1000-wide working size the ratio is 4, so nose points and
	 * radius grow fourfold.
	 */
	public Single<Bitmap> saveBitmap(Bitmap nBitmap) {
		if (mIsShowOriginal) {
			return null;
		}
		// Set on the thread that asks for the save, the shown view's: no frame is then being drawn
		// when the save starts rebuilding the mesh, and none is drawn until it ends.
		mIsSaving = true;

		return Single.create(emitter -> {
			// On any missing piece the flag is cleared and the Single fails, so the shown view
			// draws normally again.
			if (mBitmap == null || mBitmap.isRecycled() || nBitmap == null || nBitmap.isRecycled() || mResizeSize == null || mAttacher == null || mNose == null || mImg == null) {
				mIsSaving = false;
				emitter.onError(new Exception("Error : Save error " + mBitmap + " / " + nBitmap + " / " + mResizeSize + " / " + mAttacher + " / " + mNose + " / " + mImg));

				if (pb_beauty != null)
					pb_beauty.setVisibility(View.GONE);

				return;
			}

			mNosePaint = null;
			// The height uses the same ratio as the width.
			float ratio = (float) nBitmap.getWidth() / mResizeSize[0];

			if (mAttacher != null)
				mAttacher.setScale(1.0F);

			MemoryLogger.logMemory();

			Canvas faceCanvas = mSaveCanvas = new Canvas(nBitmap);
			mSaveSource = nBitmap.copy(Bitmap.Config.ARGB_8888, false);

			// Rebuilds the vertex grid over the full-size bitmap so the replayed warp lines up
			// with its pixels; the NoseLift keeps this grid after the save.
			mNose.initVetex(nBitmap, mArraySize);
			mNose.reset();
			mNose.processNoseResizing(nBitmap, mIndex, mImg.getLeftNose(), mImg.getRightNose(), mImg.getNoseSize(), mAttacher.getScale(), ratio, mLeftBalance, mRightBalance);
			// Triggers onDraw with the save canvas, which draws the mesh from the copy into
			// nBitmap.
			draw(faceCanvas);
			if (mSaveSource != null) {
				mSaveSource.recycle();
				mSaveSource = null;
			}
			// Clearing the flag lets the shown view draw again.
			mIsSaving = false;
			emitter.onSuccess(nBitmap);
		});
	}

	/**
	 * Builds and caches the warp meshes. initVetex lays out an even grid over a bitmap and
	 * resetFaceHistory prepares one slot per progress level, with slot 0 holding the unwarped
	 * grid; processNoseResizing fills a level's slot on first use by pushing vertices near one
	 * side point toward smaller x and near the other toward larger x.
	 */
	public static class NoseLift {
		private final int MESH_WIDTH = 20;
		private final int MESH_HEIGHT = 20;
		/**
		 * (20 + 1) * (20 + 1) = 441 vertices, stored as 882 interleaved x, y floats.
		 */
		private final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);
		private int mMaxWidth;
		private int mMaxHeight;
		private float[] mMatrixBeforeMove;
		private float[] mMatrixAfterMove;
		private float[] mMatrixOriginal;
		private float mNoseSize;
		private Context mContext;
		private PointF mNose;
		private PointF mLeft;
		private PointF mRight;
		private PointF mLeftCheek;
		private PointF mRightCheek;
		/**
		 * Index i holds the mesh for progress level i, or null until it is built.
		 */
		private ArrayList<float[]> mNoseHistory;
		private int mCurrentIndex;
		private int mArraySize;
		private ArrayList<NoseSmudgeData> mDataHistory;

		public NoseLift(Context context) {
			mContext = context;
			mDataHistory = new ArrayList<>();
		}

		public void destory() {
			mMatrixAfterMove = null;
			mMatrixBeforeMove = null;
			mMatrixOriginal = null;

			for (float[] matrix : mNoseHistory) {
				matrix = null;
			}

			mNoseHistory = null;

			for (NoseSmudgeData smudge : mDataHistory) {
				smudge = null;
			}

			mDataHistory = null;
			mNose = null;
			mLeftCheek = null;
			mRightCheek = null;
			mLeftCheek = null;
			mRightCheek = null;
		}

		private class NoseSmudgeData {
			private int mIndex;
			private PointF mLeft;
			private PointF mRight;
			private float mScale;
			private float mSize;

			public NoseSmudgeData(int index, PointF left, PointF right, float size, float scale) {
				mIndex = index;
				mLeft = left;
				mRight = right;
				mSize = size;
				mScale = scale;
			}

			public int getIndex() {
				return mIndex;
			}

			public PointF getLeft() {
				return mLeft;
			}

			public PointF getRight() {
				return mRight;
			}

			public float getScale() {
				return mScale;
			}

			public float getSize() {
				return mSize;
			}
		}

		private PointF getNose() {
			return mNose;
		}

		private PointF getLeftNose() {
			return mLeft;
		}

		private PointF getRightNose() {
			return mRight;
		}

		public ArrayList<float[]> getNoseHistory() {
			return mNoseHistory;
		}

		public int getCurrentIndex() {
			return mCurrentIndex;
		}

		public void setCoords(PointF nose, PointF left, PointF right) {
			mNose = nose;
			mLeft = left;
			mRight = right;
		}

		private void setXY(float[] matrix, int index, float x, float y) {
			matrix[index * 2 + 0] = x;
			matrix[index * 2 + 1] = y;
		}

		/**
		 * Reads the nose base and both cheeks from the face landmarks. The side points sit at the
		 * nose base's height, at the left cheek's x minus and the right cheek's x plus a 22nd of
		 * the face width, so a 220-pixel-wide face shifts them 10 pixels. Returns false when any
		 * of the three landmarks is missing.
		 */
		private boolean getNose(Face face) {
			if (face == null)
				return false;

			for (Landmark landmark : face.getLandmarks()) {
				switch (landmark.getType()) {
					case Landmark.LEFT_CHEEK:
						mLeftCheek = new PointF(landmark.getPosition().x, landmark.getPosition().y);
						break;

					case Landmark.RIGHT_CHEEK:
						mRightCheek = new PointF(landmark.getPosition().x, landmark.getPosition().y);
						break;

					case Landmark.NOSE_BASE:
						mNose = new PointF(landmark.getPosition().x, landmark.getPosition().y);
						break;
				}
			}

			if (mNose == null || mLeftCheek == null || mRightCheek == null)
				return false;

			mLeft = new PointF(mLeftCheek.x - (face.getWidth() / 22.0F), mNose.y);
			mRight = new PointF(mRightCheek.x + (face.getWidth() / 22.0F), mNose.y);

			return true;
		}

		/**
		 * Lays out a 21-by-21 grid of vertices spanning the bitmap. Positions use integer division
		 * before becoming floats, so a 1001-wide bitmap gets 1001 * 1 / 20 = 50 for the second
		 * column. The last column and row land exactly on the bitmap size, which smudgeNose relies
		 * on to keep the border fixed.
		 */
		public void initVetex(Bitmap bmp, int size) {
			mMaxWidth = bmp.getWidth();
			mMaxHeight = bmp.getHeight();
			mArraySize = size;
			mMatrixBeforeMove = new float[2 * COUNT];
			mMatrixOriginal = new float[2 * COUNT];
			mNoseHistory = new ArrayList<float[]>();

			int index = 0;
			for (int y = 0; y <= MESH_HEIGHT; y++) {
				// xx holds the row's y coordinate and yy the column's x; setXY receives them in x,
				// y order.
				float xx = mMaxHeight * y / MESH_HEIGHT;

				for (int x = 0; x <= MESH_WIDTH; x++) {
					float yy = mMaxWidth * x / MESH_WIDTH;
					setXY(mMatrixBeforeMove, index, yy, xx);
					setXY(mMatrixOriginal, index, yy, xx);
					index++;
				}
			}

			resetFaceHistory();
		}

		/**
		 * Builds and returns the mesh for a level from the stored side points, scaling them and
		 * the half-gap radius by size; the left point is pushed with scale and the right with
		 * balance. Returns the cached array when the level is already built.
		 */
		public float[] processNoseResizing(Bitmap bmp, int index, float size, float scale, float balance) {
			mCurrentIndex = index;
			mNoseSize = ((mLeft.x - (mRight.x)) / 2.0F) * size;
			int bmpWidth = bmp.getWidth();
			int bmpHeight = bmp.getHeight();
			float leftScale = mLeft.x * size;
			float leftBalance = mLeft.y * size;
			float rightScale = mRight.x * size;
			float rightBalance = mRight.y * size;

			if (mNoseHistory.get(mCurrentIndex) == null) {
				for (int i = 0; i < mCurrentIndex; i++) {
					mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, bmpWidth, bmpHeight, mNoseSize, leftScale, leftBalance, size, scale, true);
					mMatrixBeforeMove = mMatrixAfterMove;
					mMatrixAfterMove = smudgeNose(mMatrixAfterMove, COUNT, bmpWidth, bmpHeight, mNoseSize, rightScale, rightBalance, size, balance, false);
					mMatrixBeforeMove = mMatrixAfterMove;
				}

				// Restores the start point so the next level is built from the unwarped grid, not
				// from this result.
				mMatrixBeforeMove = mMatrixOriginal;

				float[] matrix = new float[2 * COUNT];
				System.arraycopy(mMatrixAfterMove, 0, matrix, 0, 2 * COUNT);

				mNoseHistory.set(mCurrentIndex, matrix);
			} else if (mNoseHistory.get(mCurrentIndex) != null) {
				return mNoseHistory.get(mCurrentIndex);
			}

			return mMatrixAfterMove;
		}

		public int getMeshWidth() {
			return MESH_WIDTH;
		}

		public int getMeshHeight() {
			return MESH_HEIGHT;
		}

		/**
		 * Leaves only the unwarped level 0 plus empty slots, and points both working arrays back
		 * at the original grid.
		 */
		public void reset() {
			mNoseHistory.clear();

			float[] matrix = new float[2 * COUNT];
			System.arraycopy(mMatrixOriginal, 0, matrix, 0, 2 * COUNT);

			mNoseHistory.add(matrix);
			resetFaceHistory();

			mMatrixBeforeMove = mMatrixOriginal;
			mMatrixAfterMove = mMatrixBeforeMove;
			mCurrentIndex = 0;
		}

		/**
		 * The list ends up with mArraySize + 1 entries: for mArraySize 10, index 0 is the grid
		 * copy and indices 1 to 10 are null.
		 */
		private void resetFaceHistory() {
			if (mNoseHistory == null)
				return;

			mNoseHistory.clear();

			float[] matrix = new float[2 * COUNT];
			System.arraycopy(mMatrixOriginal, 0, matrix, 0, 2 * COUNT);

			mNoseHistory.add(matrix);

			for (int i = 1; i <= mArraySize; i++) {
				mNoseHistory.add(i, null);
			}
		}

		private void addDataHistory(int index, PointF left, PointF right, float size, float scale) {
			mDataHistory.add(new NoseSmudgeData(index, left, right, size, scale));
		}

		private ArrayList<NoseSmudgeData> getDataHistory() {
			return mDataHistory;
		}

		/**
		 * Builds the mesh for a level the first time it is asked for. The points and radius come
		 * from the frame in working-bitmap coordinates, scaled by balance, which is 1 on screen
		 * and the full-size ratio during save. Each of index rounds pushes around the left point,
		 * then around the right point, so level 3 applies six pushes. A level already cached is
		 * left as is.
		 */
		private void processNoseResizing(Bitmap bmp, int index, PointF left, PointF right, float resizeSize, float widthScale, float balance, float leftBalance, float rightBalance) {
			mCurrentIndex = index;

			if (mNoseHistory.get(mCurrentIndex) == null) {
				int bmpWidth = bmp.getWidth();
				int bmpHeight = bmp.getHeight();

				// The frame size is divided by the zoom scale to turn screen pixels into bitmap
				// pixels; a 200-pixel frame at zoom 2 and balance 4 gives a radius of 400.
				float noseSize = (resizeSize / widthScale) * balance;
				float leftScale = left.x * balance;
				float leftBalanceScale = left.y * balance;
				float rightScale = right.x * balance;
				float rightBalanceScale = right.y * balance;

				// the left point is pushed with the right balance and the right point with the left balance
				for (int i = 0; i < mCurrentIndex; i++) {
					mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, bmpWidth, bmpHeight, noseSize, leftScale, leftBalanceScale, balance, rightBalance, true);
					mMatrixBeforeMove = mMatrixAfterMove;
					mMatrixAfterMove = smudgeNose(mMatrixAfterMove, COUNT, bmpWidth, bmpHeight, noseSize, rightScale, rightBalanceScale, balance, leftBalance, false);
					mMatrixBeforeMove = mMatrixAfterMove;
				}

				mMatrixBeforeMove = mMatrixOriginal;

				float[] matrix = new float[2 * COUNT];
				System.arraycopy(mMatrixAfterMove, 0, matrix, 0, 2 * COUNT);

				mNoseHistory.set(mCurrentIndex, matrix);
			}
		}

		/**
		 * Returns a new array in which each inner vertex within size of (eyeX, eyeY) moves along x
		 * only, by scaleDp of 0.05 * (w - 0.15 * sin(2πw)) * ratio * pos, where w = (size -
		 * distance) / size. With size 100 and ratio and pos 1, a vertex 50 away gets w = 0.5 and a
		 * value of 0.025, while one 75 away gets w = 0.25 and 0.05 * (0.25 - 0.15) = 0.005.
		 */
		private float[] smudgeNose(float[] matrix, int count, int bmpWidth, int bmpHeight, float size, float eyeX, float eyeY, float ratio, float pos, boolean isLeft) {
			float[] newMatrix = new float[2 * count];
			float xx, yy;
			float dx, dy;
			float area;
			float effectWeight;

			DisplayHelper helper = LayoutHelper.getInstance2(mContext);

			for (int i = 0; i < 2 * count; i += 2) {
				xx = matrix[i + 0];
				yy = matrix[i + 1];

				// Border vertices keep their place, holding the image's outline fixed; the exact
				// comparison works because initVetex places the last row and column exactly on the
				// bitmap size.
				if (xx == 0.0F || yy == 0.0F || xx == bmpWidth || yy == bmpHeight) {
					newMatrix[i + 0] = xx;
					newMatrix[i + 1] = yy;

					continue;
				}

				dx = Math.abs(eyeX - xx);
				dy = Math.abs(eyeY - yy);
				area = (float) Math.sqrt(dx * dx + dy * dy);
				effectWeight = (size - area) / size;

				float exponent = 0.15F * (float) -Math.sin(2.0D * effectWeight * Math.PI);
				float smudgeValue = 0.05F * (effectWeight + exponent) * ratio * pos;

				if (area < size) {
					// isLeft picks the direction: toward smaller x for the left point, toward
					// larger x for the right.
					if (isLeft) {
						newMatrix[i + 0] = xx - helper.scaleDp(smudgeValue);
						newMatrix[i + 1] = yy;
					} else {
						newMatrix[i + 0] = xx + helper.scaleDp(smudgeValue);
						newMatrix[i + 1] = yy;
					}
				} else {
					newMatrix[i + 0] = xx;
					newMatrix[i + 1] = yy;
				}
			}

			return newMatrix;
		}
	}

	/**
	 * The selection frame drawn over the image: an area bitmap and a resize handle mapped through
	 * mAreaMatrix. mOriginPoints holds the frame's corners and centre in its own pixels, and draw
	 * maps them into mPoints, where entries 4 and 5 are the bottom-right corner, 6 and 7 the
	 * bottom-left and 8 and 9 the centre. The hit test, resize, nose size and nose points all read
	 * mPoints as left by the last draw.
	 */
	public class NoseManualImg {
		private final float SCREEN_MARGIN = 10.0F;
		/**
		 * Extra pixels around the handle's bitmap in its hit area.
		 */
		private final int BUTTON_PADDING = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(10.0F);
		/**
		 * Gap between the frame bitmap and its border; the handle sits at the bottom-right corner
		 * offset by it.
		 */
		private final int MARGIN_SELECT_AREA = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(25.0F);
		private RectF mContentRect;
		private Paint mBorderPaint;
		private float mWidth;
		private float mHeight;
		private float mScaleSize = 1.0F;
		private float mMinX;
		private float mMinY;
		private Bitmap mAreaBitmap;
		private Matrix mAreaMatrix;
		private RectF mOriginContentRect;
		private float[] mOriginPoints;
		private float[] mPoints;
		private float[] mLastPoints;
		private Paint mPaint;
		private PointF mLeftNose;
		private PointF mRightNose;
		private PointF mCurrentPoint;
		private Bitmap mControllerBitmap;
		private float mControllerWidth;
		private float mControllerHeight;
		private float mScale;

		private NoseManualImg() {
			mBorderPaint = new Paint();
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setColor(-1);
			mBorderPaint.setStrokeWidth(4.0F);
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);
			mLeftNose = new PointF();
			mRightNose = new PointF();
			mCurrentPoint = new PointF();
		}

		/**
		 * Decodes the two drawables once and picks the centre: the screen centre, less
		 * pixelHeight, when no nose is given, else the nose position shifted by the zoom rect's
		 * offset divided by the zoom scale. It then sizes the frame from the side-point gap and
		 * scales and moves the matrix. The matrix is created only once, so a later load adds to
		 * its current transform unless unload ran in between.
		 */
		public void load(PointF centerPos, PointF left, PointF right, float scale) {
			if (mAreaBitmap == null)
				mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_reshape_manual_area);

			mWidth = mAreaBitmap.getWidth();
			mHeight = mAreaBitmap.getHeight();

			if (mControllerBitmap == null)
				mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_reshape_bodyarea_ratio);

			mControllerWidth = mControllerBitmap.getWidth();
			mControllerHeight = mControllerBitmap.getHeight();

			float xx, yy;

			if (centerPos == null) {
				Point screenSize = HtmlHelper.cachedPoint;
				xx = screenSize.x / 2;
				yy = (screenSize.y - HtmlHelper.pixelHeight) / 2;
			} else {
				xx = (centerPos.x + mAttacher.getDisplayRect().left / mAttacher.getScale());
				yy = (centerPos.y + mAttacher.getDisplayRect().top / mAttacher.getScale());
			}

			// For a 200-pixel area bitmap and a 400-pixel gap the scale is 200 / 400 + 1 = 1.5;
			// without side points 1.3 is used.
			if (left != null && right != null)
				mScaleSize = mAreaBitmap.getWidth() / Math.abs(left.x - right.x) + 1;
			else
				mScaleSize = 1.3F;

			mScale = scale;

			float width = mWidth;
			float height = mHeight;

			if (mOriginPoints == null)
				mOriginPoints = new float[]{
						0.0F, 0.0F, width, 0.0F, width, height, 0.0F, height, width / 2.0F, height / 2.0F
				};

			if (mOriginContentRect == null)
				mOriginContentRect = new RectF(0.0F, 0.0F, width, height);

			if (mPoints == null)
				mPoints = new float[10];

			if (mLastPoints == null)
				mLastPoints = new float[10];

			if (mContentRect == null)
				mContentRect = new RectF();

			if (mAreaMatrix == null)
				mAreaMatrix = new Matrix();

			setInitScale(this.mScaleSize);
			setPos(xx * mScale, yy * mScale, mScaleSize, mScaleSize);
		}

		/**
		 * Moves the frame so its scaled size is centred on (x, y) and records the top-left. A
		 * centre that would put the frame wholly beyond the display, less a 10-pixel margin, on
		 * any side is refused and nothing changes.
		 */
		private boolean setPos(float x, float y, float mWidthScale, float mHeightScale) {

			float sx = x - mWidth * mWidthScale / 2;
			float sy = y - mHeight * mHeightScale / 2;

			if (sx > mDisplayWidth - SCREEN_MARGIN || x + mWidth * mWidthScale / 2 < SCREEN_MARGIN || sy > mDisplayHeight - SCREEN_MARGIN || y + mHeight * mHeightScale / 2 < SCREEN_MARGIN) {
				return false;
			}

			mMinX = sx;
			mMinY = sy;

			if (mAreaMatrix != null) {
				mAreaMatrix.postTranslate(sx, sy);
				mAreaMatrix.mapPoints(mPoints);
			}

			if (mCurrentPoint != null)
				mCurrentPoint.set(mMinX, mMinY);

			return true;
		}

		/**
		 * A scale outside the min/max bounds is ignored; otherwise it scales about the last mapped
		 * centre, which on the first load is still (0, 0).
		 */
		private void setInitScale(float scale) {

			if (scale < MIN_SCALE_SIZE || scale > MAX_SCALE_SIZE)
				return;

			if (mAreaMatrix != null)
				mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);

			mScaleSize = scale;
		}

		private float caculateLength(float x, float y) {
			float mOppositeSide = x - mPoints[8];
			float mOppositeSide1 = y - mPoints[9];

			return (float) Math.sqrt(mOppositeSide * mOppositeSide + mOppositeSide1 * mOppositeSide1);
		}

		/**
		 * Hit test for the resize handle: a box around the handle's drawn position, padded by
		 * BUTTON_PADDING on every side and by mRegionPadding more on the right and bottom.
		 */
		private boolean isInController(float xx, float yy) {
			if (mPoints == null)
				return false;

			RectF r = new RectF(mPoints[4] + MARGIN_SELECT_AREA - (mControllerWidth / 2) - BUTTON_PADDING, mPoints[5] + MARGIN_SELECT_AREA - (mControllerHeight / 2) - BUTTON_PADDING, mPoints[4] + MARGIN_SELECT_AREA + (mControllerWidth / 2) + BUTTON_PADDING + mRegionPadding, mPoints[5] + MARGIN_SELECT_AREA + (mControllerHeight / 2) + BUTTON_PADDING + mRegionPadding);

			if (r.contains(xx, yy)) {
				return true;
			}

			return false;
		}

		/**
		 * Resizes by the ratio of the finger's distance from the frame centre to the handle's:
		 * with the handle 100 pixels out and the finger at 120 the step is 1.2, so a frame at
		 * scale 1.5 goes to 1.8. The step is dropped if the total would leave the min/max bounds
		 * or the scaled frame plus margin would cross any view edge.
		 */
		private void setController(MotionEvent event) {
			float mOppositeSide = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);
			float mLastX = event.getX();
			float mLastY = event.getY();
			float NX = caculateLength(mLastX, mLastY);
			float scale = NX - mOppositeSide;
			// Absolute difference: zero when the finger sits exactly at the handle's distance, and
			// then nothing changes.
			float mAdjecentSide = (float) Math.sqrt(scale * scale);
			float mScaleSize = 0.0F;

			if (mAdjecentSide > 0.0D) {
				mScaleSize = NX / mOppositeSide;
				float mScaleSize2 = this.mScaleSize * mScaleSize;

				if (mScaleSize2 < MIN_SCALE_SIZE || mScaleSize2 > MAX_SCALE_SIZE)
					return;

				float[] mTempPoints = new float[10];
				Matrix mAreaTempMatrix = new Matrix(mAreaMatrix);
				mAreaTempMatrix.postScale(mScaleSize, mScaleSize, mPoints[8], mPoints[9]);
				mAreaTempMatrix.mapPoints(mTempPoints, mOriginPoints);

				if (mTempPoints[0] - MARGIN_SELECT_AREA < 0.0F || mTempPoints[1] - MARGIN_SELECT_AREA < 0.0F || mTempPoints[4] + MARGIN_SELECT_AREA > getWidth() || mTempPoints[5] + MARGIN_SELECT_AREA > getHeight())
					return;

				mAreaMatrix.postScale(mScaleSize, mScaleSize, mPoints[8], mPoints[9]);
				this.mScaleSize = mScaleSize2;
			}
		}

		private void setMove(float distanceX, float distanceY) {
			if (mAreaMatrix != null)
				mAreaMatrix.postTranslate(distanceX, distanceY);

			if (mCurrentPoint != null)
				mCurrentPoint.set(mCurrentPoint.x + distanceX, mCurrentPoint.y + distanceY);
		}

		/**
		 * Tests the frame after a trial translation, using the same edge rule as setController.
		 */
		private boolean isAreaOutOfRange(float distanceX, float distanceY) {
			float[] mTempPoints = new float[10];
			Matrix mAreaTempMatrix = new Matrix(mAreaMatrix);

			mAreaTempMatrix.postTranslate(distanceX, distanceY);
			mAreaTempMatrix.mapPoints(mTempPoints, mOriginPoints);

			if (mTempPoints[0] - MARGIN_SELECT_AREA < 0.0F || mTempPoints[1] - MARGIN_SELECT_AREA < 0.0F || mTempPoints[4] + MARGIN_SELECT_AREA > getWidth() || mTempPoints[5] + MARGIN_SELECT_AREA > getHeight())
				return true;

			return false;
		}

		/**
		 * Frame width in screen pixels divided by 1.5 and truncated: a 300-pixel-wide frame gives
		 * 200.
		 */
		private float getNoseSize() {
			if (mPoints != null)
				return (int) ((mPoints[4] - mPoints[6]) / 1.5);

			return 0.0F;
		}

		/**
		 * Draws only the area bitmap through the frame matrix, with the caller's paint set to
		 * antialias and filter.
		 */
		public void drawOnMinimap(Canvas canvas, Paint fillPaint) {
			if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null)
				return;

			canvas.save();

			fillPaint.setAntiAlias(true);
			fillPaint.setFilterBitmap(true);

			canvas.drawBitmap(mAreaBitmap, mAreaMatrix, fillPaint);
			canvas.restore();
		}

		/**
		 * Refreshes mPoints and mContentRect from the matrix before drawing, which keeps the hit
		 * test and nose points in step with the frame; the border is the mapped bounds grown by
		 * MARGIN_SELECT_AREA on each side.
		 */
		public void draw(Canvas canvas) {
			if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mContentRect == null || mBorderPaint == null)
				return;

			canvas.save();

			mAreaMatrix.mapPoints(mPoints, mOriginPoints);
			mAreaMatrix.mapRect(mContentRect, mOriginContentRect);

			canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);

			mContentRect.left -= MARGIN_SELECT_AREA;
			mContentRect.top -= MARGIN_SELECT_AREA;
			mContentRect.right += MARGIN_SELECT_AREA;
			mContentRect.bottom += MARGIN_SELECT_AREA;

			canvas.drawRect(mContentRect, mBorderPaint);

			canvas.drawBitmap(mControllerBitmap, (mPoints[4] + MARGIN_SELECT_AREA) - (mControllerWidth / 2), (mPoints[5] + MARGIN_SELECT_AREA) - (mControllerHeight / 2), mBorderPaint);
			canvas.restore();
		}

		/**
		 * Frees both bitmaps and drops the matrix and point arrays, so the next load starts from a
		 * fresh identity matrix.
		 */
		private void unload() {
			if (mAreaBitmap != null && !mAreaBitmap.isRecycled()) {
				mAreaBitmap.recycle();
				mAreaBitmap = null;
			}

			if (mControllerBitmap != null && !mControllerBitmap.isRecycled()) {
				mControllerBitmap.recycle();
				mControllerBitmap = null;
			}

			mAreaMatrix = null;
			mOriginPoints = null;
			mOriginContentRect = null;
			mPoints = null;
			mLastPoints = null;
			mContentRect = null;
		}

		/**
		 * Maps the point half a nose size right of the frame centre from view coordinates back to
		 * working-bitmap coordinates: subtract the zoom rect's offset, then divide by the zoom
		 * scale and by mScale. With centre x 600, nose size 200, offset 100 and both scales 1, x
		 * is 600.
		 */
		private PointF getLeftNose() {
			if (mLeftNose == null || mPoints == null || mAttacher == null)
				return null;

			mLeftNose.set((mPoints[8] + getNoseSize() / 2 - mAttacher.getDisplayRect().left) / mAttacher.getScale() / mScale, (mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale() / mScale);

			return mLeftNose;
		}

		/**
		 * Same mapping for the point half a nose size left of the centre; the example above gives
		 * 400.
		 */
		private PointF getRightNose() {
			if (mRightNose == null || mPoints == null || mAttacher == null)
				return null;

			mRightNose.set((mPoints[8] - getNoseSize() / 2 - mAttacher.getDisplayRect().left) / mAttacher.getScale() / mScale, (mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale() / mScale);

			return mRightNose;
		}

		private int getX() {
			if (mPoints != null)
				return (int) mPoints[8];

			return 0;
		}

		private int getY() {
			if (mPoints != null)
				return (int) mPoints[9];

			return 0;
		}

		public Bitmap getBitmap() {
			return mAreaBitmap;
		}

		/**
		 * Fades the frame's bitmap and border paints from opaque to transparent over 200 ms,
		 * redrawing the view on each step; the paints are left at alpha 0.
		 */
		public void startAlphaAnimation() {
			ValueAnimator va = ValueAnimator.ofInt(255, 0);
			va.setDuration(200);
			va.setInterpolator(new DecelerateInterpolator());
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int value = ((Integer) animation.getAnimatedValue()).intValue();
					mPaint.setAlpha(value);
					mBorderPaint.setAlpha(value);
					invalidate();
				}
			});

			va.start();
		}

	}
}
