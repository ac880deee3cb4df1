/*
 * Reshapes a face in a bitmap by drawing it through a 21 by 21 vertex mesh and moving those
 * vertices, either automatically from a detected face box (repeated cheek and jaw passes) or by
 * hand with a circular brush the user drags. setData copies or scales the input, builds the grid
 * through FaceLift.initVetex, and then either runs face detection on an AsyncTask or goes straight
 * to manual mode. Each finished manual stroke stores a mesh snapshot in FaceLift's history list
 * and its parameters in a stroke list, and onDraw draws the snapshot at the current history index.
 * Switching modes freezes the current mesh as the new original and records the manual segment in
 * SaveHistoryData. saveBitmap replays all of this on the full-size bitmap, with every coordinate
 * scaled by the ratio of the two widths.
 */
package com.zenvilin.album.camera.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.BeautyListener;
import com.zenvilin.album.camera.edit.beauty.FaceDetectorWrapper;
import com.zenvilin.album.camera.edit.beauty.MinimapView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.MemoryLogger;

import io.reactivex.Single;

import java.util.ArrayList;

/**
 * Most state is built by setData, and both overloads return at once while mBitmap is set, so a
 * view is loaded once until destory clears the bitmap; onDraw draws nothing until setSize has
 * created mCenterPoint.
 */
public class FaceLiftView extends AppCompatImageView {
	/**
	 * Length in milliseconds of the brush circle grow animation started on touch-down.
	 */
	private final int ANIM_DURATION = 200;

	/**
	 * Base brush size in dp: setData adds 125 to it, and setProgress adds value * 2.5 in manual
	 * mode.
	 */
	private int mCircleSize = 10;
	private int mCurrentFaceKey;
	/**
	 * Last auto slider value, used as the number of cheek and jaw passes processFaceResizing
	 * applies.
	 */
	private int mProgress;
	/**
	 * Vertex count, (mMeshWidth + 1) * (mMeshHeight + 1), which is 441 for the 20 by 20 mesh;
	 * vertex arrays hold twice this many floats.
	 */
	private int mArrayCount;
	/**
	 * Number of empty auto slots FaceLift adds after the original in its history; it stays 0 on
	 * the activity setData path.
	 */
	private int mArraySize;
	/**
	 * Auto progress captured when switching to manual, saved into the next SaveHistoryData so a
	 * save can replay that auto segment.
	 */
	private int mLastAutoProgress;
	/**
	 * Drag direction in whole degrees from angles(), passed to smudgeManual.
	 */
	private double mAngle;
	/**
	 * Per-side multipliers for cheek displacement; setBalance keeps both at 1 or above.
	 */
	private float mLeftBalance = 1f, mRightBalance = 1f;
	/**
	 * Copy of the mesh carried across a mode switch; while it is non-null,
	 * processFaceLiftFromHistory replays an auto segment before that entry's strokes.
	 */
	private float[] mLastMatrix;
	private ProgressBar pb_beauty;
	/**
	 * True in manual brush mode; selects which branch onDraw and setProgress take.
	 */
	private boolean mIsManual;
	private boolean mIsEditable;
	/**
	 * Set from outside; while true the brush circle keeps the brush size and the face outline is
	 * not drawn.
	 */
	private boolean mIsProcessing;
	private boolean mIsShowOriginal;
	/**
	 * True between the first ACTION_MOVE and ACTION_UP, so onDraw shows the live mMatrixAfterMove
	 * instead of a history snapshot.
	 */
	private boolean mIsResizing;
	/**
	 * Set by setProgress; tells setBalance that an auto result exists and must be reset.
	 */
	private boolean mIsModified;
	/**
	 * Set only by the activity overload of setData; makes saveBitmap replay the stroke list
	 * directly instead of the saved history.
	 */
	private boolean mIsFromBeautyEdit;
	/**
	 * True while face detection runs; onDraw then draws the plain bitmap.
	 */
	private boolean mIsLoadData;
	/**
	 * While true the manual touch listener ignores events and does not consume them.
	 */
	private boolean mIsHiding;
	/**
	 * While true touches go to PhotoViewAttacher for pan and zoom instead of smudging.
	 */
	private boolean mIsMoving;
	private boolean mIsTouchDown;
	/**
	 * Decides whether failedGetFace shows the detection-failed dialog (false) or just reports the
	 * size (true).
	 */
	private boolean mIsWithoutDetection;
	/**
	 * Set on the view's thread when saveBitmap is called and cleared at the end of a successful
	 * save; it changes onDraw's source bitmap and turns off screen-only overlays.
	 */
	private boolean mIsSaving;
	// The canvas the save draws into: the only one drawn on while mIsSaving is set
	private Canvas mSaveCanvas;
	// Full-size source drawn through the mesh while mIsSaving is set
	private Bitmap mSaveSource;
	/**
	 * Receives size, clear, processed and finish events; may be null.
	 */
	private BeautyListener mCallback;
	/**
	 * Touch-down point in bitmap coordinates, the centre of the current stroke.
	 */
	private PointF mBefore;
	/**
	 * Absolute x and y distances from the touch-down point to the current finger position, in
	 * bitmap coordinates.
	 */
	private PointF mGap;
	/**
	 * Last touch-down point in view coordinates, where the brush circle is drawn.
	 */
	private PointF mTouch;
	/**
	 * Top-left offset that would centre the bitmap in the layout; onDraw only checks that it is
	 * not null.
	 */
	private PointF mCenterPoint;
	/**
	 * Current on-screen size of the brush circle; the animator writes it on each frame.
	 */
	private PointF mCircleSizePoint;
	/**
	 * Layout size; setSize sets it to the resized bitmap's size.
	 */
	private Point mLayoutPoint;
	/**
	 * Box of the selected face in bitmap coordinates; it feeds both the outline and the auto
	 * anchors.
	 */
	private RectF mSelectRect;
	private Drawable mCircle;
	private Activity mActivity;
	private ValueAnimator mAnim;
	private Paint mFacePaint, mBeautyBitPaint, mRectPaint;
	/**
	 * Working copy owned by this view (scaled or copied in setData) and recycled in destory.
	 */
	private Bitmap mBitmap;
	/**
	 * Bitmap bounds painted white under the image before it is drawn with SRC_ATOP.
	 */
	private Rect mBitmapRect;
	/**
	 * Magnifier that shows the area under the finger while a stroke is made.
	 */
	private MinimapView mCrop;
	private SparseArray<Face> mFaces;
	private Face mCurrentFace;
	private NaturalDialog mAlertDialog;
	private FaceLift mFace;
	/**
	 * One entry per manual segment ended by switching to auto, plus one added when a save starts
	 * in manual mode; only the detection overload of setData creates the list.
	 */
	private ArrayList<FaceLift.SaveHistoryData> mSaveHistoryData;
	/**
	 * Parameters of the latest ACTION_MOVE; only this one is committed on ACTION_UP, as the whole
	 * stroke.
	 */
	private FaceLift.SmudgeData mLastData;
	private PhotoViewAttacher mAttacher;
	/**
	 * Mesh columns and rows copied from FaceLift; drawBitmapMesh needs them to read vertex arrays
	 * of (w + 1) * (h + 1) points.
	 */
	private int mMeshWidth;
	private int mMeshHeight;
	private FaceLiftHistoryNullException nullException1 = new FaceLiftHistoryNullException("mFace.getFaceHistory is null");
	private FaceLiftHistoryNullException nullException2 = new FaceLiftHistoryNullException("mFace.getFaceHistory().get(mFace.getCurrentIndex()) is null");

	/**
	 * Constructor for code; the two XML constructors leave activity, progress bar and listener
	 * null, so setActivity or setData must supply them.
	 */
	public FaceLiftView(Activity activity, ProgressBar progress, BeautyListener listener) {
		super(activity);
		this.mActivity = activity;
		this.mCallback = listener;
		this.pb_beauty = progress;
	}

	public FaceLiftView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceLiftView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Gives the drag direction in degrees, clockwise from straight up in screen coordinates:
	 * moving right with no vertical change gives atan(0) + 90 = 90, moving left gives atan(0) +
	 * 270 = 270, and a nearly straight upward drag to the right gives about -90 + 90 = 0. When x
	 * is unchanged neither branch runs and the result is 0; the int cast drops the fraction.
	 */
	private double angles(float moveX, float moveY, float downX, float downY) {
		double agnle = 0;
		if(moveX - downX > 0)		{agnle = Math.atan((moveY-downY)/(moveX-downX)) + (Math.PI/2);}
		else if(moveX - downX < 0)	{agnle = Math.atan((moveY-downY)/(moveX-downX)) + (Math.PI *1.5);}
		return (int) Math.toDegrees(agnle);
	}

	/**
	 * Builds the dialog failedGetFace shows when detection ran and found no face; the activity
	 * overload of setData clears it again.
	 */
	private void initDialog() {
		mAlertDialog = new NaturalDialog(mActivity);
		mAlertDialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
		mAlertDialog.setCustomType(NaturalDialog.CustomType.FACE_DETECT_FAILED.toString());
	}

	/**
	 * Falls back to manual mode without a reset, so setImageSelectStatus keeps the current mesh as
	 * the starting point. It shows the dialog only when detection was tried; otherwise it reports
	 * the bitmap size. It also hides the spinner.
	 */
	private void failedGetFace() {
		mIsManual = true;
		mCurrentFace = null;
		setImageSelectStatus(TOGGLE.MANUAL, false);
		if (!mIsWithoutDetection) {if (mAlertDialog != null) {mAlertDialog.show();}}
		else {if (mCallback != null) {mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());}}
		if (mCallback != null) {mCallback.onClear();}
		if (pb_beauty != null && pb_beauty.getVisibility() == View.VISIBLE) {pb_beauty.setVisibility(View.GONE);}
	}

	/**
	 * Face positions are in bitmap coordinates, which match the display matrix already set on the
	 * canvas, so the outline follows pan and zoom. The face's width and height serve as corner
	 * radii.
	 */
	private void drawFaceAnnotations(Canvas canvas) {
		// Outlines the current face, or the first detected face if none is selected.
		float x, y, right, bottom;
		if (mFaces == null || mFaces.size() <= 0) {return;}
		if (mCurrentFace == null) {
			// The loop runs once, so only the face at index 0 is outlined when none is selected.
			for (int i = 0; i < 1; i++) {
				Face face = mFaces.valueAt(i);
				x = face.getPosition().x;
				y = face.getPosition().y;
				right = x + face.getWidth();
				bottom = y + face.getHeight();
				mSelectRect.set(x, y, right, bottom);
				canvas.drawRoundRect(mSelectRect, face.getWidth(), face.getHeight(), mFacePaint);
			}
		}
		else {
			x = mCurrentFace.getPosition().x;
			y = mCurrentFace.getPosition().y;
			right = x + mCurrentFace.getWidth();
			bottom = y + mCurrentFace.getHeight();
			mSelectRect.set(x, y, right, bottom);
			canvas.drawRoundRect(mSelectRect, mCurrentFace.getWidth(), mCurrentFace.getHeight(), mFacePaint);
		}
	}

	/**
	 * A freshly loaded view starts in manual, editable mode with no touch or processing in
	 * progress.
	 */
	private void initBooleanVariables() {
		mIsProcessing = false;
		mIsManual = true;
		mIsEditable = true;
		mIsShowOriginal = false;
		mIsResizing = false;
		mIsTouchDown = false;
	}

	private void initPaint() {
		mFacePaint = new Paint();
		mFacePaint.setAntiAlias(true);
		mFacePaint.setFilterBitmap(true);
		mFacePaint.setColor(Color.WHITE);
		mFacePaint.setStrokeWidth(4);
		mFacePaint.setStyle(Paint.Style.STROKE);
		mFacePaint.setAlpha(160);

		mBeautyBitPaint = new Paint();
		mBeautyBitPaint.setAntiAlias(true);
		mBeautyBitPaint.setDither(true);
		mBeautyBitPaint.setFilterBitmap(true);

		mRectPaint = new Paint();
		mRectPaint.setStyle(Paint.Style.FILL);
		mRectPaint.setColor(Color.WHITE);
	}

	private void initPoints() {
		mBefore = new PointF();
		mGap = new PointF();
		mTouch = new PointF();
	}

	/**
	 * Integer division, for example a 1080 by 1920 layout and a 1000 by 1500 bitmap give (40,
	 * 210); nothing happens before initView has created mLayoutPoint.
	 */
	private void initSize(){
		if(mLayoutPoint != null){mCenterPoint = new PointF(mLayoutPoint.x/2 - mBitmap.getWidth()/2, mLayoutPoint.y/2 - mBitmap.getHeight()/2);}
	}

	/**
	 * Must run before setSize and mTouch.set in setData, which both dereference objects created
	 * here.
	 */
	private void initView() {
		mLayoutPoint = new Point();
		mCircleSizePoint = new PointF();
		initBooleanVariables();
		initPoints();
		initPaint();
	}

	/**
	 * Replays every recorded mode segment onto the target bitmap in order. If a mesh was frozen
	 * before the entry, its auto progress is reapplied with coordinates multiplied by scale and
	 * the result pushed into history; then the entry's manual strokes are replayed; then the
	 * resulting mesh is frozen as the new original at index 0, ready for the next entry. After the
	 * loop, auto mode applies the current mProgress on top.
	 */
	private void processFaceLiftFromHistory(Bitmap bitmap, float scale) {
		if(bitmap == null || bitmap.isRecycled() || mSaveHistoryData == null) {return;}
		for(FaceLift.SaveHistoryData data : mSaveHistoryData) {
			if(data == null) {continue;}
			// Needs a selected face and its box, so an entry's auto part is skipped when detection
			// found nothing.
			if(mLastMatrix != null && mSelectRect != null && mCurrentFace != null) {
				// With fewer than 100 history entries, processFaceResizing runs the passes from
				// mMatrixBeforeMove and returns the same list it already holds, so this assignment
				// keeps that list.
				mFace.setFaceHistory(mFace.processFaceResizing(bitmap, data.getProgress(), mSelectRect, mCurrentFace, scale, mLeftBalance, mRightBalance));
				// Two floats per vertex, 882 for a 441-vertex mesh.
				int count = mArrayCount * 2;
				float[] matrixs = new float[count];
				if(mFace.getMatrixAfterMove() != null) {
					System.arraycopy(mFace.getMatrixAfterMove(), 0, matrixs, 0, count);
					mFace.setMatrixOriginal(matrixs);
					mFace.setMatrixAfterMove(matrixs);
					mFace.setMatrixBeforeMove(matrixs);

					mFace.addHistoryElement(matrixs);
					mFace.addCurrentIndex();
				}
				// Cleared so only a mesh frozen later in this loop can trigger the next entry's
				// auto replay.
				mLastMatrix = null;
			}
			if(data.getData() != null) {saveManual(bitmap, data.getData(), data.getManualHistoryIndex(), scale);}
			// Save current mesh data
			if(mFace != null && mFace.getFaceHistory() != null) {
				mLastMatrix = new float[mArrayCount * 2];
				if(mFace.getMatrixAfterMove() != null) {
					System.arraycopy(mFace.getMatrixAfterMove(), 0, mLastMatrix, 0, mLastMatrix.length);
					// Rebuilds the grid from mBitmap and resets history and zoom; the three mesh
					// fields are overwritten straight away with the frozen copy.
					clearBitmap();

					mFace.setMatrixOriginal(mLastMatrix);
					mFace.setMatrixBeforeMove(mLastMatrix);
					mFace.setMatrixAfterMove(mLastMatrix);

					mFace.resetFaceHistory();
					mFace.addHistoryElement(0, mLastMatrix);
				}
			}
		}
		// Its returned list is not used; the call only updates FaceLift's mesh fields for the
		// current progress.
		if(!mIsManual && mCurrentFace != null && mSelectRect != null) {
			mFace.processFaceResizing(bitmap, mProgress, mSelectRect, mCurrentFace, scale, mLeftBalance, mRightBalance);
		}
	}

	/**
	 * Replays the first historyIndex strokes, which are the ones undo has not removed, onto a
	 * bitmap that may be larger. Position, size and gaps are multiplied by scale; for example a
	 * stroke at x = 200 on a 1000 px preview lands at x = 600 when saving 3000 px wide. Each
	 * result becomes the base for the next stroke and is pushed as a history snapshot, and
	 * historyIndex must not exceed data.size().
	 */
	private void saveManual(Bitmap resizeBitmap, ArrayList<FaceLift.SmudgeData> data, int historyIndex, float scale) {
		if(data == null || data.size() == 0 || historyIndex == 0) {return;}
		for(int i=0; i<historyIndex; i +=1) {
			FaceLift.SmudgeData clone = data.get(i);
			if(clone == null) {continue;}
			mFace.setMatrixAfterMove(
					mFace.smudgeManual(
							mFace.getMatrixBeforeMove(),
							clone.getArrayCount(),
							resizeBitmap.getWidth(),
							resizeBitmap.getHeight(),
							clone.getSize() * scale,
							clone.getX() * scale,
							clone.getY() * scale,
							clone.getXGap() * (double)scale,
							clone.getYGap() * (double)scale,
							clone.getAngles(),
							scale));
			mFace.setMatrixBeforeMove(mFace.getMatrixAfterMove());                     // Save current mesh data
			int count = mArrayCount * 2;
			float[] matrixs = new float[count];
			if(mFace.getMatrixAfterMove() != null) {
				System.arraycopy(mFace.getMatrixAfterMove(), 0, matrixs, 0, count);

				mFace.addHistoryElement(matrixs);
				mFace.addCurrentIndex();
			}
		}
	}

	/**
	 * Hands the magnifier the bitmap, the current mesh and the anchor point, plus the zoom and
	 * brush size it needs to match the main view; returns without effect until setData has created
	 * the attacher, mesh and magnifier.
	 */
	private void setCropView(Bitmap bmp, PointF beforePoint, float curX, float curY, float[] arrayData, Drawable circleDrawable, boolean isAnimate) {
		if(mCrop == null || mBeautyBitPaint == null || mAttacher == null || mFace == null) {return;}
		mCrop.setMesh(arrayData, mMeshWidth, mMeshHeight, mBeautyBitPaint);
		mCrop.setBitmap(bmp);
		mCrop.setPoint(beforePoint);
		mCrop.setScale(mAttacher.getScale());
		mCrop.setMovePoint(curX, curY);
		mCrop.setThumbnail(circleDrawable, (int) mFace.getFaceResizeSize());
		mCrop.setLayoutSize(getWidth(), getHeight());
		// Only touch-down animates the thumbnail radius; move events just update the position.
		if(isAnimate) {mCrop.animateThumbnailRadius();}
	}

	/**
	 * Animates the brush circle size toward arg over ANIM_DURATION ms, redrawing on each frame;
	 * onDraw keeps the circle visible while the animator runs.
	 */
	private void startAnimation(int arg) {
		mAnim = ValueAnimator.ofInt(arg);
		mAnim.setDuration(ANIM_DURATION);
		mAnim.setInterpolator(new DecelerateInterpolator());
		mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				if(animator == null || animator.getAnimatedValue() == null) {return;}
				int arg = (int)animator.getAnimatedValue();
				if(mCircleSizePoint != null) {
					// The circle stays round because both axes get the same animated value.
					mCircleSizePoint.set(arg, arg);
				}
				invalidate();
			}
		});
		mAnim.start();
	}

	/**
	 * 바탕 이미지 초기화.
	 */
	public void clearBitmap() {
		// Rebuilds the vertex grid from mBitmap, resets history for the current mode (this also
		// clears the stroke list) and puts zoom back to 1; callers that carry a mesh forward
		// install it after this.
		mIsEditable = true;
		mIsResizing = false;
		if(mFace != null) {
			mFace.initVetex(mBitmap, mArraySize);
			mFace.reset(mIsManual);
		}
		if(mAttacher != null) {mAttacher.setScale(1);}
	}

	public void clearHistory() {
		// Clears only the stroke list and its index; mesh snapshots are kept.
		if(mFace != null) {mFace.clearHistory();}
	}

	/**
	 * 이미지 해제.
	 */
	public void destory() {
		// Releases the bitmaps, mesh data, magnifier and recorded histories; after this the view
		// draws nothing until setData loads again.
		setOnTouchListener(null);
		if(mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if(mFace != null) {
			mFace.destory();
			mFace = null;
		}
		if(mCrop != null) {
			mCrop.recycle();
			mCrop = null;
		}

		if(mSaveHistoryData != null) {
			for(FaceLift.SaveHistoryData data : mSaveHistoryData) {
				if(data != null && data.getData() != null) {data.getData().clear();}
			}
			mSaveHistoryData.clear();
			mSaveHistoryData = null;
		}

		mCircle = null;
		clearHistory();

		mBefore = null;
		mGap = null;
		mTouch = null;
		mCenterPoint = null;
		mCircleSizePoint = null;
		mLayoutPoint = null;

		if(mFaces != null) {
			mFaces.clear();
			mFaces = null;
		}
		mSelectRect = null;
		mAlertDialog = null;
		mCurrentFace = null;
		mFacePaint = null;
		mBeautyBitPaint = null;
		mAnim = null;
		mCallback = null;
		pb_beauty = null;
		mAttacher = null;
		mLastMatrix = null;
	}

	public boolean getStatus() {return mIsManual;}

	/**
	 * True when the current index is not the last snapshot; the history list must exist.
	 */
	public boolean isRedo() {return mFace != null && mFace.getFaceHistory().size()-1 != mFace.getCurrentIndex();}

	/**
	 * True when there is a snapshot before the current one.
	 */
	public boolean isUndo() {return mFace != null && mFace.getFaceHistory().size() > 0 && mFace.getCurrentIndex() != 0;}

	@Override
	protected void onDraw(Canvas canvas) {
		// While saving, the shown view draws nothing: the save is rebuilding the mesh on its own thread
		if(mIsSaving && canvas != mSaveCanvas) {return;}
		// mCenterPoint exists only after setData's setSize call, so nothing is drawn before
		// loading.
		if(canvas == null || isInEditMode() || mLayoutPoint == null || mCenterPoint == null) {return;}

		// During a save the check on mBitmap is skipped, because the save draws from mSaveSource.
		if((mBitmap == null || mBitmap.isRecycled() || mBeautyBitPaint == null) && !mIsSaving) {Logger.log("Bitmap is null or recycled"); return;}
		if(mFace == null) {return;}
		// Paired with the restore at the end of the mesh drawing, or the immediate restore below
		// when there is no attacher.
		canvas.save();

		Matrix matrix = null;

		boolean isNull = false;

		if(mAttacher != null){
			matrix = new Matrix();
			// PhotoViewAttacher's display matrix maps bitmap coordinates to the view with the
			// current pan and zoom; mesh vertices are in bitmap coordinates.
			mAttacher.getDisplayMatrix(matrix);
		}

		if ((mAttacher == null) || (matrix == null)) {
			canvas.restore();

			isNull = true;
		}

		if(!isNull) {
			// While saving, the canvas belongs to the result bitmap, and its vertices were rebuilt
			// at that size, so no matrix is applied.
			if(!mIsSaving) {
				canvas.setMatrix(matrix);
				// Paints the bitmap bounds white; with SRC_ATOP the image then lands only where
				// this rectangle already covers the canvas.
				if(mRectPaint != null && mBitmapRect != null) {canvas.drawRect(mBitmapRect, mRectPaint);}
				mBeautyBitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			}
			// Original preview and detection in progress both show the unwarped mBitmap and skip
			// all overlays.
			if(mIsShowOriginal || mIsLoadData) {
				canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
				return;
			}
			Bitmap meshSource = (mIsSaving && mSaveSource != null) ? mSaveSource : mBitmap;
			// Manual mode draws the live mesh during a drag, otherwise the snapshot at the current
			// index, which undo and redo move; a bad index or empty slot falls back to the plain
			// bitmap.
			if(mIsManual) {
				if(mIsResizing) {
					// set mesh
					if(mFace.getMatrixAfterMove() != null) {
						canvas.drawBitmapMesh(meshSource, mMeshWidth, mMeshHeight, mFace.getMatrixAfterMove(), 0, null, 0, mBeautyBitPaint);
					}
					else {canvas.drawBitmap(meshSource, 0, 0, mBeautyBitPaint);
					}
				}
				else if(mFace.getFaceHistory() != null && mFace.getCurrentIndex() >= 0 && mFace.getCurrentIndex() < mFace.getFaceHistory().size()) {
					if(mFace.getFaceHistory().get(mFace.getCurrentIndex()) != null) {
						canvas.drawBitmapMesh(meshSource, mMeshWidth, mMeshHeight, mFace.getFaceHistory().get(mFace.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
					}
					else {canvas.drawBitmap(meshSource, 0, 0, mBeautyBitPaint);}
				}
				else {canvas.drawBitmap(meshSource, 0, 0, mBeautyBitPaint);}
			}
			else {
				if (mFace.getFaceHistory() == null || mFace.getFaceHistory().get(mFace.getCurrentIndex()) == null) {
				}
				// set mesh
				if (mFace.getFaceHistory() != null && mFace.getCurrentIndex() >= 0 && mFace.getCurrentIndex() < mFace.getFaceHistory().size()) {
					if(mFace.getFaceHistory().get(mFace.getCurrentIndex()) != null) {
						canvas.drawBitmapMesh(meshSource, mMeshWidth, mMeshHeight, mFace.getFaceHistory().get(mFace.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
					}
					else{canvas.drawBitmap(meshSource, 0, 0, mBeautyBitPaint);}
				}
				else{
					canvas.drawBitmap(meshSource, 0, 0, mBeautyBitPaint);
				}
				// Saving clears mFacePaint first, so the face outline never reaches the saved
				// image.
				if(!mIsProcessing && mFacePaint != null) {drawFaceAnnotations(canvas);}
			}
			// Cleared so later draws with this paint, including the magnifier's, are not
			// composited with SRC_ATOP.
			mBeautyBitPaint.setXfermode(null);
			canvas.restore();
			// Brush circle, white fill and magnifier are screen-only overlays, left out of a save.
			if(!mIsSaving) {
				canvas.save();
				if(mRectPaint != null) {
					// DST_ATOP with an opaque white source keeps every pixel already drawn and
					// fills the transparent ones with white, so the area around the image becomes
					// white.
					mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
					canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), mRectPaint);
					mRectPaint.setXfermode(null);
				}
				// The circle shows while manual processing is flagged, while a finger is down, or
				// while the grow animation is still running.
				if((mIsProcessing && mIsManual) || mIsTouchDown || (mAnim != null && mAnim.isRunning())) {
					// A touch point still at the origin is taken as never set and moved to the
					// layout centre, which matches the bitmap size.
					if(mBefore.x == 0 && mBefore.y == 0) {
						mBefore.x = mLayoutPoint.x / 2;
						mBefore.y = mLayoutPoint.y / 2;
					}
					// While processing, the circle shows the exact brush size instead of the
					// animated value.
					if(mIsProcessing) {mCircleSizePoint.set(mFace.getFaceResizeSize(), mFace.getFaceResizeSize());}
					/* Draw the highlighted touch spot */
					if(mCircle != null && mCircle instanceof BitmapDrawable) {
						Bitmap bm = ((BitmapDrawable)mCircle).getBitmap();
						if(bm != null && !bm.isRecycled()) {
							// The canvas is back to view coordinates here, so the circle is
							// centred on the raw touch point mTouch.
							mCircle.setBounds((int)(mTouch.x - mCircleSizePoint.x/2), (int)(mTouch.y - mCircleSizePoint.y/2),
									(int)(mTouch.x + mCircleSizePoint.x/2), (int)(mTouch.y + mCircleSizePoint.y/2));
							mCircle.setAlpha(255);
							mCircle.draw(canvas);
						}
					}
				}
				if(mCrop != null) {mCrop.draw(canvas);}
				canvas.restore();
			}
		}
	}

	/**
	 * Moves both history indices forward and redraws; snapshots beyond the index stay until the
	 * next touch-down trims them.
	 */
	public void redo() {
		mFace.redo();
		if(mCallback != null) {mCallback.onProcessed();}
		invalidate();
	}

	/**
	 * Returns to the unedited grid and drops the recorded segments, the pending stroke and auto
	 * progress; the grid is only rebuilt while mBitmap is still usable.
	 */
	public void reset() {
		if(mSaveHistoryData != null) {mSaveHistoryData.clear();}
		if(mLastData != null) {mLastData = null;}
		if(mFace != null) {
			if(mBitmap != null && !mBitmap.isRecycled()) {
				mFace.initVetex(mBitmap, mArraySize);
			}
			mFace.reset(mIsManual);
		}
		// Initialize variables
		mProgress = 0;
		mLastAutoProgress = 0;
		mLastMatrix = null;
		invalidate();
	}

	/**
	 * Renders the current edit into resultBitmap at its own size and emits it; the work runs when
	 * the Single is subscribed. Returns null while the original is being shown.
	 */
	public Single<Bitmap> saveBitmap(final Bitmap resultBitmap) {
		if(mIsShowOriginal) {return null;}
		// Set on the thread that asks for the save, the shown view's: no frame is then being drawn
		// when the save starts rebuilding the mesh, and none is drawn until it ends.
		mIsSaving = true;
		return Single.create(emitter -> {
			try {
				// Input that cannot be drawn ends the save with an error and clears the saving
				// flag, so later frames draw again.
				if(mBitmap == null || mBitmap.isRecycled() || resultBitmap == null || resultBitmap.isRecycled() || mFace == null || mAttacher == null) {
					mIsSaving = false;
					emitter.onError(new Exception("Save error : " + mBitmap + " / " + resultBitmap + " / " + mFace + " / " + mAttacher));
					if(pb_beauty != null) {pb_beauty.setVisibility(View.GONE);}

					return;
				}

				// reset scale
				mAttacher.setScale(1);

				MemoryLogger.logMemory();
				// onDraw accepts only this canvas while mIsSaving is set.
				Canvas canvas = mSaveCanvas = new Canvas(resultBitmap);
				// The mesh reads from a separate immutable copy, because the canvas writes into
				// resultBitmap itself.
				mSaveSource = resultBitmap.copy(Bitmap.Config.ARGB_8888, false);

				// Width ratio used to scale every recorded coordinate, for example 3000 / 1000 =
				// 3.
				float scale = (float)resultBitmap.getWidth() / (float)mBitmap.getWidth();
				// With no face paint, onDraw skips the face outline.
				mFacePaint = null;

				mFace.initVetex(resultBitmap, mArraySize);
				// Builds the grid at result size and resets history without clearing the stroke
				// list, which is still needed for the replay.
				mFace.reset(mIsManual, false);

				if(mIsFromBeautyEdit) {
					saveManual(resultBitmap, mFace.getSmudgeData(), mFace.getDataHistoryIndex(), scale);
				}
				else {
					// The manual segment in progress is only recorded on a switch to auto, so it
					// is added here for the replay to include.
					if(mIsManual && mSaveHistoryData != null) {
						// Store the current manual smudge history.
						ArrayList<FaceLift.SmudgeData> arr = new ArrayList<>();
						for(FaceLift.SmudgeData data : mFace.getSmudgeData()) {arr.add(data);}
						mSaveHistoryData.add(new FaceLift.SaveHistoryData(mLastAutoProgress, mFace.getDataHistoryIndex(), arr));
					}
					processFaceLiftFromHistory(resultBitmap, scale);
				}

				// Runs onDraw into the result canvas, which draws mSaveSource through the replayed
				// mesh.
				this.draw(canvas);
				if(mSaveSource != null) {mSaveSource.recycle(); mSaveSource = null;}

				// Rebuilds the preview-size grid so the on-screen view keeps working after a save
				// that started from the beauty editor.
				if(mIsFromBeautyEdit) {
					mFace.initVetex(mBitmap, mArraySize);
					mFace.reset(mIsManual);
					processFaceLiftFromHistory(resultBitmap, 1f);
				}
				// Cleared before emitting so frames drawn in response to the result are not
				// suppressed.
				mIsSaving = false;

				emitter.onSuccess(resultBitmap);
			}
			catch (Exception e){
				emitter.onError(e);
			}
		});
	}

	/**
	 * Creates the detection-failed dialog whenever an activity is given.
	 */
	public void setActivity(Activity activity) {
		this.mActivity = activity;
		if(this.mActivity != null) {
			initDialog();
		}
	}

	/**
	 * Maps the value to left/right balance factors; neither goes below 1.
	 */
	public void setBalance(int value) {
		// For example value 20 gives left 0.8, raised to 1, and right 1.2; value -30 gives left
		// 1.3 and right 0.7, raised to 1. Only one side ever goes above 1.
		float ratio = value / 100f;
		mLeftBalance = 1 - ratio;
		mRightBalance = 1 + ratio;
		if(mLeftBalance < 1) {mLeftBalance = 1;}
		if(mRightBalance < 1) {mRightBalance = 1;}
		// An existing auto result is discarded so the next setProgress call applies the new
		// balance from the original grid.
		if(mIsModified) {
			mFace.reset(mIsManual);
			mIsModified = false;
		}
	}

	/**
	 * Loads a bitmap for manual editing without face detection. Dimensions come from
	 * resizeValue[0] and resizeValue[1]; mArraySize is left as it is, so the history gets no empty
	 * auto slots.
	 */
	public void setData(final Activity activity, Bitmap bitmap, int[] resizeValue, int meshValue, final BeautyListener callback) {
		if(mBitmap != null) {return;}
		if(bitmap == null || bitmap.isRecycled()) {return;}
		initView();
		if(activity != null) {
			mActivity = activity;
			if(mFace == null) {mFace = new FaceLift(mActivity);}
			if(mSelectRect == null) {mSelectRect = new RectF();}
			// Each load gets a fresh attacher bound to this view.
			if(mAttacher != null) {mAttacher = null;}
			mAttacher = new PhotoViewAttacher(this);
			if(mCrop == null) {mCrop = new MinimapView(mActivity, resizeValue[0], HtmlHelper.cachedPoint.x);}
			// The view never keeps the caller's bitmap: it stores a scaled version or a mutable
			// ARGB_8888 copy.
			if (bitmap.getWidth() != resizeValue[0] || bitmap.getHeight() != resizeValue[1]) {
				mBitmap = Bitmap.createScaledBitmap(bitmap, resizeValue[0], resizeValue[1], true);
			}
			else {mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);}

			if(callback != null) {mCallback = callback;}

			mMeshWidth = mFace.getMeshWidth();
			mMeshHeight = mFace.getMeshHeight();

			// The grid is built on the working bitmap, so vertices span its full width and height.
			mFace.initVetex(mBitmap, 0);
			mArrayCount = (mMeshWidth+1)*(mMeshHeight+1);
			mCircle = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.circle, null);
			// Makes the layout size the bitmap size, so the brush starts at the bitmap centre.
			setSize(resizeValue[0], resizeValue[1]);
			mTouch.set(mLayoutPoint.x / 2, mLayoutPoint.y / 2);

			mCircleSize = 10;
			setImageBitmap(mBitmap);
			// Clearing the dialog and setting mIsWithoutDetection makes failedGetFace report the
			// size instead of showing a dialog.
			mAlertDialog = null;
			// Starting brush diameter is 10 + 125 = 135 dp, converted to pixels.
			mFace.setFaceResizeSize(LayoutHelper.getInstance2(getContext()).convertDpIntToPx(mCircleSize + 125));
			mIsWithoutDetection = true;
			failedGetFace();

			if(mBitmap != null) {mBitmapRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());}

			mIsFromBeautyEdit = true;
		}
		else {Logger.log("Error : activity is null");}
	}

	/**
	 * Loads a bitmap and starts face detection unless isWithoutDetection is set. mActivity must
	 * already be set, because its resources are read below. meshValue becomes the number of auto
	 * progress slots.
	 */
	public void setData(Bitmap bitmap, int[] resizeValue, int meshValue, ProgressBar bar, boolean isWithoutDetection, BeautyListener callback) {
		if(mBitmap != null) {return;}
		if(bitmap == null || bitmap.isRecycled()) {return;}
		initView();
		if(mFace == null) {mFace = new FaceLift(mActivity);}
		if(mSelectRect == null) {mSelectRect = new RectF();}
		if(mAttacher == null) {mAttacher = new PhotoViewAttacher(this);}
		if(mCrop == null) {mCrop = new MinimapView(mActivity, resizeValue[0], HtmlHelper.cachedPoint.x);}

		mCallback = callback;
		pb_beauty = bar;
		mArraySize = meshValue;

		if (bitmap.getWidth() != resizeValue[0] || bitmap.getHeight() != resizeValue[1]) {
			// When scaling, an odd target width is raised by one, so 999 becomes 1000; a bitmap
			// that already has the target size is copied unchanged.
			mBitmap = Bitmap.createScaledBitmap(bitmap, resizeValue[0] % 2 == 1 ? resizeValue[0] + 1 : resizeValue[0], resizeValue[1], true);
		}
		else {
			mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}

		mMeshWidth = mFace.getMeshWidth();
		mMeshHeight = mFace.getMeshHeight();

		mFace.initVetex(mBitmap, meshValue);
		mArrayCount = (mMeshWidth+1)*(mMeshHeight+1);
		mCircle = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.circle, null);
		setSize(resizeValue[0], resizeValue[1]);
		mTouch.set(mLayoutPoint.x / 2, mLayoutPoint.y / 2);
		setImageBitmap(mBitmap);
		mFace.setFaceResizeSize(LayoutHelper.getInstance2(getContext()).convertDpIntToPx(mCircleSize + 125));

		// Without detection the view goes straight to manual mode; otherwise LoadData decides the
		// mode once detection ends.
		if(isWithoutDetection) {
			mIsWithoutDetection = isWithoutDetection;
			failedGetFace();
		}
		else {new LoadData().execute();}

		if(mBitmap != null) {mBitmapRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());}
		mSaveHistoryData = new ArrayList<>();
	}

	public void setHideStatus(boolean status) {
		mIsHiding = status;
	}

	/**
	 * Switches brush and auto modes. Unless isReset is set, the current mesh is frozen as the new
	 * original so edits from the previous mode carry over, and a manual segment ending here is
	 * recorded in mSaveHistoryData for saveBitmap.
	 */
	public void setImageSelectStatus(TOGGLE value, boolean isReset) {
		if(value == TOGGLE.MANUAL) {

			mIsManual = true;

			mLastMatrix = null;

			if(isReset) {
				clearBitmap();
				reset();
			}
			else {
				if(mFace != null && mFace.getFaceHistory() != null && mFace.getMatrixAfterMove() != null) {
					// Remembers the auto progress that produced the frozen mesh, for
					// SaveHistoryData.
					mLastAutoProgress = mProgress;

					mLastMatrix = new float[mArrayCount * 2];
					System.arraycopy(mFace.getMatrixAfterMove(), 0, mLastMatrix, 0, mLastMatrix.length);

					// clearBitmap leaves a single copy of the fresh grid; inserting the frozen
					// mesh at index 0 puts it in front, and current index 0 now points at it.
					clearBitmap();
					mFace.setMatrixOriginal(mLastMatrix);
					mFace.setMatrixBeforeMove(mLastMatrix);
					mFace.setMatrixAfterMove(mLastMatrix);

					mFace.addHistoryElement(0, mLastMatrix);
				}
			}

			// Only manual mode gets the brush listener; auto mode removes it.
			if(mOnManualTouchListener != null) {setOnTouchListener(mOnManualTouchListener);}
		}
		else {
			mIsManual = false;

			mLastMatrix = null;

			setOnTouchListener(null);

			if(isReset) {
				if(mSaveHistoryData != null) {mSaveHistoryData.clear();}

				clearBitmap();
				reset();
			}
			else {
				if(mSaveHistoryData != null) {
					// Store the current manual smudge history.
					ArrayList<FaceLift.SmudgeData> arr = new ArrayList<>();
					for(FaceLift.SmudgeData data : mFace.getSmudgeData()) {arr.add(data);}
					mSaveHistoryData.add(new FaceLift.SaveHistoryData(mLastAutoProgress, mFace.getDataHistoryIndex(), arr));
					mFace.createNewHistory();
				}

				if(mFace != null && mFace.getFaceHistory() != null && mFace.getMatrixAfterMove() != null) {
					mLastMatrix = new float[mArrayCount * 2];
					System.arraycopy(mFace.getMatrixAfterMove(), 0, mLastMatrix, 0, mLastMatrix.length);

					clearBitmap();
					mFace.setMatrixOriginal(mLastMatrix);
					mFace.setMatrixBeforeMove(mLastMatrix);
					mFace.setMatrixAfterMove(mLastMatrix);

					// History becomes the frozen mesh followed by empty auto slots, which
					// processFaceResizing fills as the slider moves.
					mFace.resetFaceHistory();
					mFace.addHistoryElement(0, mLastMatrix);
				}
			}
		}
		// No redraw is requested while a save is running.
		if(!mIsSaving) {invalidate();}
	}

	public void setMoving(boolean isMoving) {this.mIsMoving = isMoving;}

	public void setProcessingFlag(boolean isProcessing) {
		this.mIsProcessing = isProcessing;
		invalidate();
	}

	/**
	 * In manual mode the value sets the brush diameter, for example 40 gives 10 + 100 = 110 dp. In
	 * auto mode it reapplies value passes to the selected face; without a selected face only a
	 * redraw happens.
	 */
	public void setProgress(final int value) {
		if(mFace == null) {return;}
		mIsModified = true;
		if(mIsManual) {
			mFace.setFaceResizeSize(LayoutHelper.getInstance2(getContext()).convertDpIntToPx((int)(mCircleSize + (value * 2.5))));
		}
		else {
			if(mCurrentFace != null) {
				mProgress = value;
				mFace.processFaceResizing(mBitmap, mProgress, mSelectRect, mCurrentFace, 1f, mLeftBalance, mRightBalance);
			}
		}
		invalidate();
	}

	public void setSize(int width, int height) {
		if(mLayoutPoint != null) {mLayoutPoint.set(width, height);}
		initSize();
	}

	public void showOriginalBitmap(boolean flag) {
		mIsShowOriginal = flag;
		invalidate();
	}

	/**
	 * Moves both history indices back and redraws; the later snapshots stay available to redo
	 * until a new touch-down trims them.
	 */
	public void undo() {
		mFace.undo();
		if(mCallback != null) {mCallback.onProcessed();}
		invalidate();
	}

	public enum TOGGLE {
		AUTO, MANUAL
	}

	/**
	 * Manual brush handler: down anchors the stroke, each move recomputes the mesh from the mesh
	 * as it was at touch-down, and up commits one snapshot and one stroke record.
	 */
	private View.OnTouchListener mOnManualTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Returning false leaves the event for other handlers while the view is hidden.
			if(mIsHiding) {return false;}

			if(mIsMoving) {
				mAttacher.onTouch(view, event);
				return true;
			}

			// Masking drops the pointer index, so secondary pointer events fall into no case.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					mIsTouchDown = true;
					startAnimation((int)mFace.getFaceResizeSize());
					if(mTouch != null) {
						mTouch.x = event.getX();
						mTouch.y = event.getY();
					}
					if(mBefore != null && mAttacher != null) {
						// Converts view to bitmap coordinates: a display rect starting at left 100
						// with zoom 2 maps x = 500 to (500 - 100) / 2 = 200.
						mBefore.x = (event.getX() - mAttacher.getDisplayRect().left) / mAttacher.getScale();
						mBefore.y = (event.getY() - mAttacher.getDisplayRect().top) / mAttacher.getScale();
					}

					// After undo, a new stroke drops the undone snapshots and continues from the
					// current one.
					if(mFace.getCurrentIndex() != mFace.getFaceHistory().size()-1) {
						for(int i=mFace.getFaceHistory().size()-1; i>mFace.getCurrentIndex(); i--) {mFace.removeHistoryElement(i);}

						mFace.setMatrixBeforeMove(mFace.getFaceHistory().get(mFace.getCurrentIndex()));
					}

					if(mCrop != null && mBefore != null && mFace != null && mCircle != null) {
						setCropView(mBitmap, mBefore, mBefore.x, mBefore.y, mFace.getMatrixAfterMove(), mCircle, true);
						mCrop.setPaintAlpha(255);
						mCrop.fadeIn(FaceLiftView.this, false);
						if(mTouch != null) {mCrop.checkNearEdge(mTouch.x, mTouch.y);}
					}
					invalidate();
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// Same view-to-bitmap conversion as on touch-down.
					float x = (event.getX() / mAttacher.getScale()) - (mAttacher.getDisplayRect().left / mAttacher.getScale());
					float y = (event.getY() / mAttacher.getScale()) - (mAttacher.getDisplayRect().top / mAttacher.getScale());
					if(mGap != null) {
						// Gaps are absolute; the direction comes only from mAngle.
						mGap.x = Math.abs(x - mBefore.x);
						mGap.y = Math.abs(y - mBefore.y);
					}

					mIsResizing = true;
					mAngle = angles(x, y, mBefore.x, mBefore.y);
					float size = 0.0f;
					if(mFace != null && mAttacher != null) {
						// Brush radius in bitmap pixels, so zooming in makes the brush act on a
						// smaller area of the image.
						size = mFace.getFaceResizeSize() / mAttacher.getScale();
						// Starts each move from mMatrixBeforeMove, the mesh at touch-down, so the
						// warp follows the whole drag instead of adding up per event.
						mFace.setMatrixAfterMove(
								mFace.smudgeManual(
										mFace.getMatrixBeforeMove(),
										mArrayCount,
										mBitmap.getWidth(),
										mBitmap.getHeight(),
										size,
										mBefore.x,
										mBefore.y,
										mGap.x,
										mGap.y,
										mAngle,
										1.0f));
					}
					if(mLastData != null) {mLastData = null;}
					// Stored in bitmap coordinates at scale 1, so saveManual can scale it to the
					// result size.
					mLastData = new FaceLift.SmudgeData(mArrayCount, size, mBefore.x, mBefore.y, mGap.x, mGap.y, mAngle);

					if(mBitmap != null && mBefore != null && mFace != null && mCircle != null) {
						setCropView(mBitmap, mBefore, x, y, mFace.getMatrixAfterMove(), mCircle, false);
					}
					if(mCrop != null && mTouch != null) {mCrop.checkNearEdge(mTouch.x, mTouch.y);}

					invalidate();
					break;
				}
				case MotionEvent.ACTION_UP: {
					if(mCrop != null) {mCrop.fadeOutAnchored(FaceLiftView.this);}

					if(mFace != null) {
						// Inserted at the current stroke index; if no move happened, mLastData is
						// null and saveManual skips that entry.
						mFace.addDataHistory(mLastData);
						mLastData = null;

						// The finished mesh becomes the base for the next stroke, and a copy goes
						// into history so later edits cannot change the snapshot.
						mFace.setMatrixBeforeMove(mFace.getMatrixAfterMove());            // Save current mesh data
						int count = mArrayCount * 2;
						float[] matrixs = new float[count];
						if(mFace.getMatrixAfterMove() != null) {
							System.arraycopy(mFace.getMatrixAfterMove(), 0, matrixs, 0, count);

							mFace.addHistoryElement(matrixs);
							mFace.addCurrentIndex();
						}
						if(mCallback != null) {mCallback.onProcessed();}
					}
					invalidate();
					mIsResizing = false;
					mIsTouchDown = false;
					break;
				}
			}
			return true;
		}
	};

	/**
	 * Holds the vertex arrays (x and y interleaved, two floats per vertex), the list of mesh
	 * snapshots indexed by mCurrentIndex, and a parallel list of stroke parameters indexed by
	 * mDataHistoryIndex. The smudge methods return new arrays and leave their input unchanged.
	 */
	public static class FaceLift {
		private final int MESH_WIDTH = 20;
		private final int MESH_HEIGHT = 20;
		private final int COUNT = (MESH_WIDTH+1)*(MESH_HEIGHT+1);           // 21*21

		/**
		 * Count of strokes currently applied; undo, redo and addDataHistory move it.
		 */
		private int mDataHistoryIndex;
		/**
		 * Number of empty slots resetFaceHistory adds after the original.
		 */
		private int mArraySize;
		private int mCurrentIndex;
		/**
		 * Bitmap size the grid spans; border vertices lie exactly on 0 or on these values.
		 */
		private int mMaxWidth;
		private int mMaxHeight;
		/**
		 * Brush or face-effect radius in bitmap pixels.
		 */
		private float mFaceResizeSize;
		/**
		 * Unwarped grid, copied into history slot 0 on reset.
		 */
		private float[] mMatrixOriginal;
		private float[] mMatrixAfterMove;
		private float[] mMatrixBeforeMove;
		private ArrayList<float[]> mFaceHistory;
		private ArrayList<SmudgeData> mDataHistory;
		private Context mContext;

		public FaceLift(Context context) {
			mContext = context;
			mDataHistory = new ArrayList<>();
		}

		public int getMeshWidth() {return MESH_WIDTH;}

		public int getMeshHeight() {return MESH_HEIGHT;}

		public ArrayList<float[]> getFaceHistory() {return mFaceHistory;}

		public void setFaceHistory(ArrayList<float[]> array) {mFaceHistory = array;}

		private void addCurrentIndex() {mCurrentIndex++;}

		private int getCurrentIndex() {return mCurrentIndex;}

		private int getDataHistoryIndex() {return mDataHistoryIndex;}

		private void addDataHistoryIndex() {mDataHistoryIndex++;}

		/**
		 * Both indices move together and stop at 0.
		 */
		private void undo() {
			if(mCurrentIndex != 0) {
				mCurrentIndex -= 1;
				mDataHistoryIndex -= 1;
			}
		}

		/**
		 * Both indices move together and stop at the last snapshot.
		 */
		private void redo() {
			if(mCurrentIndex != mFaceHistory.size()-1) {
				mCurrentIndex += 1;
				mDataHistoryIndex += 1;
			}
		}

		private void removeHistoryElement(int index) {
			if(mFaceHistory != null) {mFaceHistory.remove(index);}
		}

		private void addHistoryElement(float[] data) {if(mFaceHistory != null) {mFaceHistory.add(data);}}

		private void addHistoryElement(int index, float[] data) {if(mFaceHistory != null) {mFaceHistory.add(index, data);}}

		/**
		 * Inserting at the index puts a new stroke after the strokes still applied, ahead of any
		 * undone ones.
		 */
		private void addDataHistory(SmudgeData data) {
			if(mDataHistory != null) {mDataHistory.add(mDataHistoryIndex, data);}
			mDataHistoryIndex += 1;
		}

		public void clearHistory() {
			if(mDataHistory != null) {mDataHistory.clear();}
			mDataHistoryIndex = 0;
		}

		private void setFaceResizeSize(float size) {mFaceResizeSize = size;}

		private float getFaceResizeSize() {return mFaceResizeSize;}

		private float[] getMatrixBeforeMove() {return mMatrixBeforeMove;}

		private void setMatrixBeforeMove(float[] matrixBeforeMove) {mMatrixBeforeMove = matrixBeforeMove;}

		private float[] getMatrixAfterMove() {return mMatrixAfterMove;}

		private void setMatrixAfterMove(float[] matrixAfterMove) {mMatrixAfterMove = matrixAfterMove;}

		public float[] getMatrixOriginal() {return mMatrixOriginal;}

		public void setMatrixOriginal(float[] mesh) {mMatrixOriginal = mesh;}

		private ArrayList<SmudgeData> getSmudgeData() {return mDataHistory;}

		/**
		 * Vertex i occupies positions 2i and 2i + 1.
		 */
		private void setXY(float[] array, int index, float x, float y) {
			if(array == null) {return;}
			array[index * 2 + 0] = x;
			array[index * 2 + 1] = y;
		}

		/**
		 * Starts a new empty list; a list already handed out is left as it was.
		 */
		public void createNewHistory() {
			mDataHistory = new ArrayList<>();
			mDataHistoryIndex = 0;
		}

		/**
		 * Integer variant of the auto reshape. Anchors sit a quarter of the face width in from
		 * each side, at a sixth of its height above the bottom, and the jaw anchor sits at the
		 * bottom centre; with int division a 400 by 500 face in box (100, 100, 500, 600) gives
		 * cheeks at x 400 and 200, y 517, and the jaw at (300, 600), with radius 250.
		 */
		public float[] processFaceResizing(Bitmap bitmap, int arg, RectF rect, int faceWidth, int faceHeight, float scale) {
			mCurrentIndex = arg;
			mFaceResizeSize = (int) (rect.height() / 2);
			int resizeWidth = bitmap.getWidth();
			int resizeHeight = bitmap.getHeight();
			float rightX = rect.right - faceWidth / 4;
			float leftX = rect.left + faceWidth / 4;
			float jawYaxis = rect.bottom - faceHeight / 6;
			float jawXaxis = rect.left + faceWidth / 2;
			float bottomYaxis = rect.bottom;

			// An empty slot has not been computed yet: arg passes are run and a copy cached there,
			// and later calls with the same arg return the cached array.
			if(mFaceHistory.get(mCurrentIndex) == null) {
				for(int i = 0; i<mCurrentIndex; i++) {
					mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, resizeWidth, resizeHeight, mFaceResizeSize, rightX, jawYaxis, scale, 1f, 1f, true);
					mMatrixBeforeMove = mMatrixAfterMove;
					mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, resizeWidth, resizeHeight, mFaceResizeSize, leftX, jawYaxis, scale, 1f, 1f, false);
					mMatrixBeforeMove = mMatrixAfterMove;
					mMatrixAfterMove = smudgeJaw(mMatrixBeforeMove, COUNT, resizeWidth, resizeHeight, mFaceResizeSize, jawXaxis, bottomYaxis, scale);
					mMatrixBeforeMove = mMatrixAfterMove;
				}
				// Pointing back at the original makes the next call start again from the unwarped
				// grid.
				mMatrixBeforeMove = mMatrixOriginal;
				float[] mestCopy = new float[2 * COUNT];
				if(mMatrixAfterMove != null) {System.arraycopy(mMatrixAfterMove, 0, mestCopy, 0, 2*COUNT); mFaceHistory.set(mCurrentIndex, mestCopy);}
				return mMatrixAfterMove;
			}
			else if(mFaceHistory.get(mCurrentIndex) != null) {
				return mFaceHistory.get(mCurrentIndex);
			}

			return mMatrixAfterMove;
		}

		/**
		 * Same reshape as the int variant, with every anchor and the radius multiplied by scale
		 * for full-size rendering; the face's float size avoids the integer division.
		 */
		public ArrayList<float[]> processFaceResizing(Bitmap bitmap, int arg, RectF rect, Face face, float scale, float leftBal, float rightBal) {
			mFaceResizeSize = (int) (rect.height() / 2) * scale;
			int resizeWidth = bitmap.getWidth();
			int resizeHeight = bitmap.getHeight();
			float rightX = (rect.right - face.getWidth() / 4) * scale;
			float leftX = (rect.left + face.getWidth() / 4) * scale;
			float jawYaxis = (rect.bottom - face.getHeight() / 6) * scale;
			float jawXaxis = (rect.left + face.getWidth() / 2) * scale;
			float bottomYaxis = rect.bottom * scale;

			// With fewer than 100 snapshots, the passes are recomputed on each call and nothing is
			// cached; from 100 on, results are cached per progress slot and mCurrentIndex follows
			// arg.
			if(mFaceHistory.size() < 100) {
				for(int i = 0; i<arg; i++) {
					mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, resizeWidth, resizeHeight, mFaceResizeSize, rightX, jawYaxis, scale, leftBal, rightBal, true);
					mMatrixBeforeMove = mMatrixAfterMove;
					mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, resizeWidth, resizeHeight, mFaceResizeSize, leftX, jawYaxis, scale, leftBal, rightBal, false);
					mMatrixBeforeMove = mMatrixAfterMove;
					mMatrixAfterMove = smudgeJaw(mMatrixBeforeMove, COUNT, resizeWidth, resizeHeight, mFaceResizeSize, jawXaxis, bottomYaxis, scale);
					mMatrixBeforeMove = mMatrixAfterMove;
				}
				mMatrixBeforeMove = mMatrixOriginal;
			}
			else {
				mCurrentIndex = arg;
				if(mFaceHistory.get(mCurrentIndex) == null) {
					for(int i = 0; i<mCurrentIndex; i++) {
						mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, resizeWidth, resizeHeight, mFaceResizeSize, rightX, jawYaxis, scale, leftBal, rightBal, true);
						mMatrixBeforeMove = mMatrixAfterMove;
						mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, resizeWidth, resizeHeight, mFaceResizeSize, leftX, jawYaxis, scale, leftBal, rightBal, false);
						mMatrixBeforeMove = mMatrixAfterMove;
						mMatrixAfterMove = smudgeJaw(mMatrixBeforeMove, COUNT, resizeWidth, resizeHeight, mFaceResizeSize, jawXaxis, bottomYaxis, scale);
						mMatrixBeforeMove = mMatrixAfterMove;
					}
					mMatrixBeforeMove = mMatrixOriginal;
					float[] mestCopy = new float[2 * COUNT];
					if(mMatrixAfterMove != null) {
						System.arraycopy(mMatrixAfterMove, 0, mestCopy, 0, 2 * COUNT);
						mFaceHistory.set(mCurrentIndex, mestCopy);
					}
				}
				else {mMatrixAfterMove = mFaceHistory.get(mCurrentIndex);}
			}

			return mFaceHistory;
		}

		/**
		 * Builds a regular grid over the bitmap. Positions use integer division, so a 1010 px
		 * width gives x = 50 at j = 1 and exactly 1010 at j = 20; the last column therefore
		 * matches the border checks in the smudge methods. xIndex keeps counting across rows, so
		 * row i holds vertices 21i to 21i + 20.
		 */
		public void initVetex(Bitmap bitmap, int arraySize) {
			if(bitmap != null && !bitmap.isRecycled()) {
				mMaxWidth = bitmap.getWidth();
				mMaxHeight = bitmap.getHeight();
			}
			else {
				mMaxWidth = 0;
				mMaxHeight = 0;
			}
			mArraySize = arraySize;
			mMatrixBeforeMove = new float[2 * COUNT];
			mMatrixOriginal = new float[2 * COUNT];
			mFaceHistory = new ArrayList<>();
			for(int i = 0, xIndex = 0, yIndex = 0; i <= MESH_HEIGHT; i ++, yIndex = i * mMaxHeight / MESH_HEIGHT) {
				for(int j = 0, xPos = 0; j <= MESH_WIDTH; j ++, xIndex ++, xPos = j * mMaxWidth / MESH_WIDTH) {
					setXY(mMatrixBeforeMove, xIndex, xPos, yIndex);
					setXY(mMatrixOriginal, xIndex, xPos, yIndex);
				}
			}
			// The history is rebuilt too, so old snapshots never mix with a new grid.
			resetFaceHistory();
		}

		/**
		 * Moves mesh points within the radius of (touchX, touchY) upwards.
		 */
		public float[] smudgeJaw(float[] inputMatrix, int arrayCount, int resizeBitmapWidth, int resizeBitmapHeight, float radius, float touchX, float touchY, float scale){
			float[] matrixs = new float[2 * arrayCount];

			for(int index = 0; index < 2 * arrayCount; index += 2) {
				float x = inputMatrix[index + 0];
				float y = inputMatrix[index + 1];
				// Border vertices stay put, so the image edges never pull inward.
				if(x == 0 || y == 0 || x == resizeBitmapWidth || y == resizeBitmapHeight) {
					matrixs[index + 0] = x;
					matrixs[index + 1] = y;
					continue;
				}
				float dx = Math.abs(touchX - x);
				float dy = Math.abs(touchY - y);
				float d = (float) Math.sqrt((dx * dx) + (dy * dy));
				// The falloff is 1 at the centre and 0 at the radius. The sine term adds a ripple
				// that is zero at the centre, halfway out and the edge: at a quarter radius coef
				// is 0.75 and sin(1.5π) = -1, so the total is 0.75 + 0.15 = 0.9.
				float coef = ((radius - d ) / radius);
				float sin2PiCoef = -(float)Math.sin(2 * Math.PI * coef) * 0.15f;

				if(d < radius) {
					matrixs[index + 0] = x;
					// Points move up by the falloff times 0.06 times scale, run through scaleDp.
					matrixs[index + 1] = y - LayoutHelper.getInstance2(mContext).scaleDp((coef + sin2PiCoef) * 0.06f * scale);
				}
				else{
					matrixs[index + 0] = x;
					matrixs[index + 1] = y;
				}
			}

			return matrixs;
		}

		/**
		 * Moves mesh points within the radius of (touchX, touchY) horizontally:
		 * to the left for the right side, to the right otherwise.
		 */
		public float[] smudgeCheek(float[] inputMatrix, int arrayCount, int resizeBitmapWidth, int resizeBitmapHeight, float radius, float touchX, float touchY, float scale, float leftBal, float rightBal, boolean isRight) {
			float[] matrixs = new float[2 * arrayCount];
			DisplayHelper helper = LayoutHelper.getInstance2(mContext);
			for(int index = 0; index < 2 * arrayCount; index += 2) {
				float x = inputMatrix[index + 0];
				float y = inputMatrix[index + 1];
				if(x == 0 || y == 0 || x == resizeBitmapWidth || y == resizeBitmapHeight) {
					matrixs[index + 0] = x;
					matrixs[index + 1] = y;
					continue;
				}
				float dx = Math.abs(touchX - x);
				float dy = Math.abs(touchY - y);
				float d = (float) Math.sqrt((dx * dx) + (dy * dy));
				float coef = ((radius - d ) / radius);
				float sin2PiCoef = -(float)Math.sin(2 * Math.PI * coef) * 0.15f;

				if(d < radius) {
					if(isRight) {
						// The right anchor pushes points left and the left anchor pushes them
						// right, so both cheeks move toward the centre, each scaled by its balance
						// factor.
						matrixs[index + 0] = x - helper.scaleDp((coef + sin2PiCoef) * 0.05f * scale * rightBal);
						matrixs[index + 1] = y;
					}
					else {
						matrixs[index + 0] = x + helper.scaleDp((coef + sin2PiCoef) * 0.05f * scale * leftBal);
						matrixs[index + 1] = y;
					}
				}
				else{
					matrixs[index + 0] = x;
					matrixs[index + 1] = y;
				}
			}
			return matrixs;
		}

		/**
		 * Drags mesh points within the radius of (touchX, touchY) along the drag angle,
		 * with the gaps capped relative to the radius.
		 */
		public float[] smudgeManual(float[] inputMatrix, int arrayCount, int resizeBitmapWidth, int resizeBitmapHeight, float radius, float touchX, float touchY, double xGap, double yGap, double angle, float scale) {
			float[] matrixs = new float[2 * arrayCount];
			// The effect radius is two thirds of the brush size, for example 150 becomes 100.
			radius = (float)(radius / 1.5);
			double maxDist = 400 * scale;

			// Gaps are capped at 400 * scale / sqrt(radius): a radius of 100 at scale 1 caps them
			// at 40, and the division by 75 then gives about 0.53.
			if(xGap > maxDist / Math.sqrt(radius)) {xGap = (maxDist / Math.sqrt(radius));}
			if(yGap > maxDist / Math.sqrt(radius)) {yGap = (maxDist / Math.sqrt(radius));}

			xGap = xGap / 75;
			yGap = yGap / 75;

			for(int index = 0; index < 2 * arrayCount; index += 2) {
				float x = inputMatrix[index + 0];
				float y = inputMatrix[index + 1];
				if(x == 0 || y == 0 || x == resizeBitmapWidth || y == resizeBitmapHeight) {
					matrixs[index + 0] = x;
					matrixs[index + 1] = y;
					continue;
				}
				float dx = Math.abs(touchX - x);
				float dy = Math.abs(touchY - y);
				float d = (float) Math.sqrt((dx * dx) + (dy * dy));
				float coef = ((radius - d ) / radius);
				float sin2PiCoef = -(float)Math.sin(2 * Math.PI * coef) * 0.15f;

				float sin = (float) Math.sin(Math.toRadians(angle));
				float cos = (float) Math.cos(Math.toRadians(angle));

				if(d < radius) {
					// x moves by sin(angle) and y by -cos(angle), so 0 degrees pushes up and 90
					// pushes right. At the centre with radius 100 and a gap of 0.53, the shift is
					// 0.53 * 0.3 * 1 * 20 = 3.2 before scaleDp.
					matrixs[index + 0] = x + LayoutHelper.getInstance2(mContext).scaleDp((float)(sin * xGap * 0.3 * ((coef + sin2PiCoef) * ((Math.sqrt(radius) / 0.5)))));
					matrixs[index + 1] = y + LayoutHelper.getInstance2(mContext).scaleDp((float)(-cos * yGap * 0.3 * ((coef + sin2PiCoef) * ((Math.sqrt(radius) / 0.5)))));
				}
				else {
					matrixs[index + 0] = x;
					matrixs[index + 1] = y;
				}
			}

			return matrixs;
		}

		/**
		 * Also clears the stroke list.
		 */
		public void reset(boolean isManual) {
			reset(isManual, true);
		}

		public void reset(boolean isManual, boolean clearData) {
			// Manual mode keeps only a copy of the original grid; auto mode also adds the empty
			// progress slots.
			if(mFaceHistory != null && isManual) {
				mFaceHistory.clear();
				float[] mestCopy = new float[2 * COUNT];
				if(mMatrixOriginal != null) {
					System.arraycopy(mMatrixOriginal, 0, mestCopy, 0, 2 * COUNT);
					mFaceHistory.add(mestCopy);
				}
			}
			else {resetFaceHistory();}
			if(clearData) {clearHistory();}
			// Both working meshes refer to the mMatrixOriginal array itself; the smudge methods
			// return new arrays, so it is not written through them.
			mMatrixBeforeMove = mMatrixOriginal;
			mMatrixAfterMove = mMatrixBeforeMove;
			mCurrentIndex = 0;
		}

		/**
		 * Slot 0 gets a copy of the original, then one empty slot per progress step; mArraySize 10
		 * gives 11 entries.
		 */
		public void resetFaceHistory() {
			if(mFaceHistory != null) {
				mFaceHistory.clear();
				float[] mestCopy = new float[2 * COUNT];
				if(mMatrixOriginal != null) {
					System.arraycopy(mMatrixOriginal, 0, mestCopy, 0, 2 * COUNT);
					mFaceHistory.add(mestCopy);
				}
				for(int i = 1; i<=mArraySize; i++) {mFaceHistory.add(i, null);}
			}
		}

		/**
		 * Clears the mesh arrays and both lists; mFaceHistory must not be null when this is
		 * called.
		 */
		public void destory() {
			mMatrixAfterMove = null;
			mMatrixBeforeMove = null;
			mMatrixOriginal = null;

			for(float[] data : mFaceHistory) {}
			mFaceHistory.clear();
			mFaceHistory = null;

			for(SmudgeData data : mDataHistory) {}
			mDataHistory.clear();

			mContext = null;
		}

		/**
		 * One manual segment for replay: the auto progress applied before it, how many strokes
		 * were still applied, and the strokes themselves.
		 */
		private static class SaveHistoryData {
			private int mAutoProgress;
			private int mManualHistoryIndex;
			private ArrayList<SmudgeData> mManualHistoryData;
			SaveHistoryData(int autoProgress, int manualHistoryIndex, ArrayList<SmudgeData> data) {
				mAutoProgress = autoProgress;
				mManualHistoryIndex = manualHistoryIndex;
				mManualHistoryData = data;
			}

			public ArrayList<SmudgeData> getData() {
				return mManualHistoryData;
			}

			public int getManualHistoryIndex() {
				return mManualHistoryIndex;
			}

			public int getProgress() {
				return mAutoProgress;
			}
		}

		/**
		 * Parameters of one stroke in preview bitmap coordinates, enough for smudgeManual to redo
		 * it at another scale.
		 */
		private static class SmudgeData {
			private int mArrayCount;
			private double mXGap;
			private double mYGap;
			private double mAngles;
			private float mSize;
			private float mX;
			private float mY;

			SmudgeData(int arrayCount, float size, float x, float y, double XGap, double YGap, double angles) {
				mArrayCount = arrayCount;
				mSize = size;
				mX = x;
				mY = y;
				mXGap = XGap;
				mYGap = YGap;
				mAngles = angles;
			}

			public float getSize() {return mSize;}

			public float getX() {return mX;}

			public float getY() {return mY;}

			private int getArrayCount() {return mArrayCount;}

			private double getXGap() {return mXGap;}

			private double getYGap() {return mYGap;}

			private double getAngles() {return mAngles;}
		}
	}

	/**
	 * Runs face detection off the main thread; the result decides between auto mode on the first
	 * face and the manual fallback.
	 */
	private class LoadData extends AsyncTask<Void, Void, Void> {
		private boolean mIsAvailablePlayService = true;

		@Override
		protected void onPreExecute() {
			// Set before anything else, so onDraw shows the plain bitmap until onPostExecute
			// clears it.
			mIsLoadData = true;
			if (mActivity != null && mActivity instanceof NaturalActivity) {
				// When this check fails, detection is skipped: the callback is told the load has
				// finished, and the view falls back to manual.
				if (!((NaturalActivity) mActivity).checkOverlayPermission(false, true)) {
					mIsAvailablePlayService = false;
					if (mCallback != null) {
						mCallback.onFinish();
						if (mCallback != null) {
							mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
						}
						failedGetFace();
					}
					return;
				}
			}
			if(pb_beauty != null) {pb_beauty.setVisibility(View.VISIBLE);}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Any failure leaves mFaces as it was, so onPostExecute treats a null or empty result
			// as no face found.
			if (mBitmap == null || mBitmap.isRecycled()) {Logger.log("FaceDetector : bitmap is null or recycled"); return null;}
			if (!mIsAvailablePlayService) {return null;}
			try {
				// Uses the Google Mobile Vision face detector with tracking and all landmarks; the
				// detector is released straight after the single detection.
				FaceDetector detector = new FaceDetector.Builder(mActivity)
						.setTrackingEnabled(true)
						.setLandmarkType(FaceDetector.ALL_LANDMARKS)
						.build();

				FaceDetectorWrapper detectorWrapper = new FaceDetectorWrapper(detector);

				Frame frame = new Frame.Builder().setBitmap(mBitmap).build();
				mFaces = detectorWrapper.detect(frame);

				// Clean up
				detectorWrapper.release();
			} catch (Exception ignored) {}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(mFaces != null && mFaces.size() > 0) {
				Logger.log("Success. Face size : " + mFaces.size());
				mIsManual = false;
				// Switches to auto while mCurrentFace is still unset, so the frozen mesh comes
				// from the manual state; the first detected face is then selected.
				setImageSelectStatus(FaceLiftView.TOGGLE.AUTO, false);
				mCurrentFace = mFaces.valueAt(0);
				// Auto mode takes no brush touches.
				setOnTouchListener(null);
			}
			else {
				Logger.log("Face detect failed");
				failedGetFace();
			}
			if(pb_beauty != null) {pb_beauty.setVisibility(View.GONE);}

			if(mCallback != null && mBitmap != null && !mBitmap.isRecycled()) {
				mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
			}
			// Turning this off lets onDraw show the mesh again.
			mIsLoadData = false;
			invalidate();
		}
	}

	private static class FaceLiftHistoryNullException extends Exception {
		FaceLiftHistoryNullException(String text) {super(text);}
	}
}
