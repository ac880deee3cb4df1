/*
 * Shows a photo through a 20×20-cell warp mesh and lets the user place two handles on the mouth
 * corners; a progress value then bends the mesh near those corners upward and outward into a
 * smile. setData copies the image and builds the Smile mesh, the two ManualImg handles and a
 * PhotoViewAttacher. It then starts LoadData, whose face detection puts the handles on detected
 * mouth corners, or on default spots with a dialog when none are found. setProgress reads the
 * handles back into bitmap coordinates and replays Smile.processSmile, and onDraw draws the
 * resulting mesh with the handles and minimap over it. saveBitmap replays the same warp at the
 * output size when its Single is subscribed and draws it into the given bitmap.
 */
package com.zenvilin.album.camera.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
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
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.MemoryLogger;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Iterator;

public class SmileView extends AppCompatImageView {
    private boolean mIsEditable;
    /**
     * When true, onDraw draws the live mesh from Smile.getMatrixAfterMove(); when false it draws
     * the history entry for the current progress.
     */
    private boolean mIsProcessing;
    private boolean mInController;
    /**
     * While set, every touch goes to the PhotoViewAttacher for pan and zoom, and onDraw hides the
     * handles.
     */
    private boolean mIsMoving;
    private boolean mIsSaving;
    // The canvas the save draws into: the only one drawn on while mIsSaving is set
    private Canvas mSaveCanvas;
    // Full-size source drawn through the mesh while mIsSaving is set
    private Bitmap mSaveSource;
    private boolean mIsTouchDown;

    /**
     * Five dp in pixels, set in initDisplay; widens the rotate-control hit box to the right and
     * below.
     */
    private int mRegionPadding;
    private BeautyListener mCallback;
    private PhotoViewAttacher mAttacher;
    private Bitmap mBitmap;
    private Paint mBeautyBitPaint;
    private Smile mSmile;
    /**
     * Layout size in pixels, taken from the resize width and height; initSize centers the bitmap
     * in it.
     */
    private Point mLayoutPoint;
    private int mCurrentFaceKey;
    /**
     * Mouth corners in bitmap coordinates: filled by face detection, then by setProgress from the
     * handle centers; saveBitmap scales them up.
     */
    private PointF mLeftMouth, mRightMouth, mCenterPoint;
    /**
     * Horizontal distance between the two mouth corners; Smile uses half of it as the warp radius.
     */
    private float mMouthSize;
    private int mDisplayWidth, mDisplayHeight;
    private int mHeight, mWidth;
    /**
     * Mesh cell counts from Smile, passed to drawBitmapMesh, whose vertex arrays hold (cells + 1)²
     * coordinate pairs.
     */
    private int mMeshWidth, mMeshHeight;
    /**
     * The resizePoint array given to setData; load uses its height for the default handle row, and
     * saveBitmap refuses to run without it.
     */
    private int[] mResizeSize;
    /**
     * Number of empty slots Smile keeps after the original grid in its history; progress values
     * index into that list.
     */
    private int mArraySize;
    /**
     * Bounds accepted by ManualImg.setInitScale; a factor outside them is ignored, not clamped.
     */
    public float MAX_SCALE_SIZE = 2.0f;
    public float MIN_SCALE_SIZE = 0.5f;
    /**
     * Per-side warp multipliers from setBalance; each is at least 1.
     */
    private float mLeftBalance, mRightBalance;
    private SparseArray<Face> mFaces;
    private Face mCurrentFace;
    private Paint mFacePaint;
    private RectF mViewRect;
    private boolean mIsHiding;

    /**
     * Given in dp and converted to pixels once in setData; radius of the touch circle on the
     * minimap.
     */
    private int CIRCLE_SIZE = 15;
    /**
     * Set by a drag of more than 5 px or after a face is found; while set, together with no click
     * and a pending warp, the handles are not drawn.
     */
    private boolean mIsAreaMoved;
    private int mProgress;
    /**
     * Set by setProgress; the next touch-down reports onProcessed and clears it, and setBalance
     * discards the warp while it is set.
     */
    private boolean mIsModified;
    private boolean mIsShowMinimap;
    /**
     * Magnifier that follows the finger while a handle is dragged.
     */
    private MinimapView mCrop;
    private ProgressBar pb_beauty;
    private Activity mActivity;
    private NaturalDialog mAlertDialog;
    private boolean mIsAreaMoving;
    private float mLastPointX, mLastPointY;

    /**
     * While set, touches fall through and onDraw draws the unwarped bitmap.
     */
    private boolean mIsShowOriginal;
    private ManualImg mSelectedImg;
    /**
     * The two mouth handles: index 0 is loaded as the left image and index 1 as the right; index 1
     * is drawn last and so is hit-tested first.
     */
    private ManualImg[] mImg;

    private final float TOUCH_TOLERANCE = 4;

    /**
     * mActivity is set before setData because the Smile built there takes it as its context; the
     * failure dialog is only created by setActivity.
     */
    public SmileView(Activity activity, Bitmap bitmap, int[] resizePoint, int arraySize, ProgressBar progressBar, BeautyListener callback) {
        super(activity);

        mActivity = activity;
        mLayoutPoint = new Point(resizePoint[0], resizePoint[1]);
        setData(bitmap, resizePoint, arraySize, progressBar, callback);
        initView();
    }

    /**
     * Layout-inflated form with no image yet: setActivity and setData must follow before the view
     * can draw or detect faces.
     */
    public SmileView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mLayoutPoint = new Point();
        initView();
    }

    public SmileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mLayoutPoint = new Point();
        initView();
    }

    /**
     * Fallback when no face or no mouth corners were found: the listener is told to clear, and
     * both handles load at their default spots because the point passed is null. mAlertDialog
     * exists only after setActivity.
     */
    private void failedDetectFace(){
        mCurrentFace = null;
        // Dialog로 얼굴 인식 실패
        mAlertDialog.show();
        mCallback.onClear();
        mImg[0].load(true, null);
        mImg[1].load(false, null);
    }

    private void initBooleanVariables() {
        mIsProcessing = false;
        mIsEditable = true;
        mIsShowOriginal = false;
        mIsTouchDown = false;
        mIsModified = false;
    }

    /**
     * Prepares the dialog that failedDetectFace shows; it needs a non-null activity.
     */
    private void initDialog() {
        mAlertDialog = new NaturalDialog(mActivity);
        mAlertDialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
        mAlertDialog.setCustomType(NaturalDialog.CustomType.FACE_DETECT_FAILED.toString());
    }

    private void initDisplay() {
        mRegionPadding = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(5f);

        // The cached screen size is read by orientation: a cached 1080×2280 gives width 1080 and
        // height 2280 in portrait, and 2280 by 1080 in landscape.
        mDisplayWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y) : Math.min(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
        mDisplayHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y) : Math.max(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);

        setLayoutSize();
    }

    private void initPaint() {
        mFacePaint = new Paint();
        mFacePaint.setAntiAlias(true);
        mFacePaint.setFilterBitmap(true);
        mFacePaint.setColor(Color.WHITE);
        mFacePaint.setStrokeWidth(4f);
        mFacePaint.setStyle(Paint.Style.STROKE);

        mBeautyBitPaint = new Paint();
        mBeautyBitPaint.setAntiAlias(true);
        mBeautyBitPaint.setDither(true);
        mBeautyBitPaint.setFilterBitmap(true);
    }

    private void initSize() {
        if (mLayoutPoint != null) {
            // Integer arithmetic: a 1080×1440 layout with a 1000×1400 bitmap gives an offset of
            // (40, 20). onDraw draws nothing while this point is null.
            mCenterPoint = new PointF(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, mLayoutPoint.y / 2 - mBitmap.getHeight() / 2);
        }
    }

    private void initView() {
        initBooleanVariables();
        initPaint();
    }

    /**
     * Re-enables editing and returns every warp to the original grid; the handle positions are
     * kept.
     */
    public void clearBitmap() {
        mIsEditable = true;
        mIsModified = false;
        if (mSmile != null) {
            mSmile.reset();
        }
    }

    /**
     * Touch flow: down picks the handle under the finger and notes whether a rotate control was
     * hit; move rotates or drags that handle and updates the minimap; up hides the minimap and
     * clears the gesture flags.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (mIsHiding) {
                return false;
            }

            if (mIsShowOriginal) {
                return false;
            }

            if (mViewRect == null) {
                mViewRect = new RectF(0, 0, mWidth, mHeight);
            }

            // Pan/zoom mode: the attacher gets the raw event and no handle logic runs.
            if (mIsMoving) {
                mAttacher.onTouch(v, event);
                return true;
            }

            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mImg == null) {
                        return false;
                    }
                    // The handle is picked before the modified check, so onProcessed is reported
                    // on any touch-down after a warp, even one that misses both handles.
                    mSelectedImg = getSelectedImg(x, y);
                    if (mIsModified) {
                        mCallback.onProcessed();
                        mIsModified = false;
                    }

                    if (mSelectedImg == null) {
                        return false;
                    }

                    mLastPointY = y;
                    mLastPointX = x;

                    // Any handle's control counts, not only the selected one's; mInController
                    // stays set until ACTION_UP.
                    for (int i = 0; i < mImg.length; i++) {
                        if (mImg[i] == null) {
                            continue;
                        }

                        if (mImg[i].isInController(x, y)) {
                            mInController = true;
                        }
                    }
                    // Touching a rotate control does not open the minimap.
                    if(mCrop != null && mBitmap != null && !mInController){
                        setCropView(mBitmap, x, y);
                        mIsTouchDown = true;
                        mCrop.fadeInAnchored(SmileView.this);
                        mCrop.checkNearEdge(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mSelectedImg == null) {
                        return false;
                    }

                    float distanceX = event.getX() - mLastPointX;
                    float distanceY = event.getY() - mLastPointY;

                    // A move of more than 5 px on either axis, measured from the last handled
                    // point, marks the area as moved.
                    if (Math.abs(distanceX) > 5f || Math.abs(distanceY) > 5f) {
                        mIsAreaMoved = true;
                    }

                    // Control held: the handle rotates about its center by a fifth of the angle
                    // swept since the last point.
                    if (mInController) {
                        mSelectedImg.setController(event);

                        mLastPointX = x;
                        mLastPointY = y;
                    } else {
                        mInController = false;
                        // A drag that would bring the handle's first or third corner within
                        // MARGIN_SELECT_AREA of the view edge is not applied, yet the last point
                        // still advances, so that step's motion is not applied later.
                        if (!mSelectedImg.isAreaOutOfRange(distanceX, distanceY)) {
                            mSelectedImg.setMove(distanceX, distanceY);
                            invalidate();
                        }
                        mLastPointX = x;
                        mLastPointY = y;
                    }

                    if(mBitmap != null && mCrop != null){
                        mCrop.checkNearEdge(event.getX(), event.getY());
                        setCropView(mBitmap, x, y);
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    if(mCrop != null && mSelectedImg != null && !mInController){
                        mCrop.fadeOutAnchored(SmileView.this);
                    }
                    // mIsModified is cleared here too, so a warp set during the gesture is not
                    // reported at the next touch-down.
                    mInController = false;
                    mIsAreaMoving = false;
                    mIsModified = false;
                    invalidate();
                    break;
            }

            return true;
        }
    };

    /**
     * Minimap variant that draws a path and, optionally, the touch circle. It returns early while
     * mFacePaint is null, which saveBitmap sets. The path width is 25 dp divided by the zoom
     * scale, e.g. 75 px at scale 3 becomes 25.
     */
    private void setCropView(Bitmap bitmap, PointF point, Path path, Paint paint, boolean showSelectedCircle) {
        if (mAttacher == null || mFacePaint == null) {
            return;
        }

        if(mCrop == null){
            return;
        }

        mCrop.setBitmap(bitmap);
        mCrop.setPoint(point);
        mCrop.setScale(mAttacher.getScale());
        mCrop.setPath(path, paint, LayoutHelper.getInstance2(getContext()).dpToPixel(25f)/mAttacher.getScale());
        mCrop.setLayoutSize(getWidth(), getHeight());
        if(showSelectedCircle){
            mCrop.setTouchCircle(point, CIRCLE_SIZE, mFacePaint);
        }else{
            mCrop.setTouchCircle(null, 0, null);
        }
    }

    /**
     * Feeds the minimap the bitmap, the selected handle, the touch point in view coordinates and
     * the current zoom; without a selected handle it does nothing.
     */
    private void setCropView(Bitmap bitmap, float x, float y) {

        if (mSelectedImg == null || mAttacher == null) {
            return;
        }

        if(mCrop == null){
            return;
        }

        mCrop.setBitmap(bitmap);
        mCrop.setManualAreaBitmap(mSelectedImg);
        mCrop.setCenter(x, y);
        mCrop.setScale(mAttacher.getScale());
        mCrop.setPhotoAttacher(mAttacher);
        mCrop.setLayoutSize(getWidth(), getHeight());
    }

    /**
     * Frees the working bitmap, both handle bitmaps and the minimap, and drops the references. It
     * expects setData to have run, since it walks mImg without a null check; the view cannot draw
     * afterwards.
     */
    public void destory() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        for (ManualImg manualImg : mImg) {
            if (manualImg != null) {
                manualImg.unload();
            }
        }

        mSmile = null;
        mOnTouchListener = null;
        mViewRect = null;
        mCenterPoint = null;
        mLeftMouth = mRightMouth = null;
        mLayoutPoint = null;
        if(mFaces != null){
            mFaces.clear();
            mFaces = null;
        }
        mAlertDialog = null;
        mCurrentFace = null;
        mFacePaint = null;
        mBeautyBitPaint = null;
        mCallback = null;
        pb_beauty = null;
        mAttacher = null;
        if(mCrop != null){
            mCrop.recycle();
            mCrop = null;
        }
    }

    /**
     * Walks from the last handle to the first so the one drawn on top wins; the hit box is the
     * handle bounds grown by MARGIN_SELECT_AREA on each side.
     */
    public ManualImg getSelectedImg(float x, float y) {

        for (int i = mImg.length - 1; i >= 0; i--) {
            ManualImg manualImg = mImg[i];
            if (manualImg.containsPoint(x, y)) {
                return manualImg;
            }
        }

        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While saving, the shown view draws nothing: the save is rebuilding the mesh on its own thread
        if (mIsSaving && canvas != mSaveCanvas) {
            return;
        }

        if ((canvas == null) || isInEditMode() || mLayoutPoint == null || mCenterPoint == null) {
            return;
        }

        if ((mBitmap == null || mBitmap.isRecycled()) && !mIsSaving) {
            Logger.log("Bitmap is null or recycled");
            return;
        }

        if (mSmile == null) {
            Logger.log("Error : Smile Object is null");
            return;
        }

        // The attacher's display matrix maps bitmap pixels to the screen; without an attacher
        // nothing is drawn.
        canvas.save();
        Matrix drawMatrix = null;
        if (mAttacher != null) {
            drawMatrix = new Matrix();
            mAttacher.getDisplayMatrix(drawMatrix);
        }

        if (mAttacher == null || drawMatrix == null) {
            canvas.restore();
            return;
        }

        // The save canvas is bitmap-sized, so the warp is drawn there unscaled.
        if (!mIsSaving) {
            canvas.setMatrix(drawMatrix);
        }

        if (mIsShowOriginal) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
            return;
        }

        // During a save the canvas writes into saveBitmap itself, so the mesh reads from the
        // separate copy that saveBitmap makes.
        Bitmap meshSource = (mIsSaving && mSaveSource != null) ? mSaveSource : mBitmap;
        // Mesh choice: the live result while processing, else the stored history entry for the
        // current progress, else the plain bitmap when that entry is empty.
        if (mSmile.getMatrixAfterMove() != null && mIsProcessing) {
            canvas.drawBitmapMesh(meshSource, mMeshWidth, mMeshHeight, mSmile.getMatrixAfterMove(), 0, null, 0, mBeautyBitPaint);
        } else if ((mSmile.getMeshHistory() != null) && (mSmile.getMeshHistory().get(mSmile.getCurrentIndex()) != null)) {
            canvas.drawBitmapMesh(meshSource, mMeshWidth, mMeshHeight, mSmile.getMeshHistory().get(mSmile.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
        } else {
            canvas.drawBitmap(meshSource, 0, 0, null);
        }
        canvas.restore();

        canvas.save();

        // Handles and minimap are screen overlays and never go into a saved image.
        if (!mIsSaving) {
            // Handles are drawn unless panning, and then only if no warp is pending, the user has
            // clicked, or neither a drag nor processing is under way.
            if (!mIsMoving && ((mImg != null && !mIsProcessing && !mIsAreaMoved) || mIsAreaMoving || !mIsModified)) {
                for (int i = 0; i < mImg.length; i++) {
                    mImg[i].draw(canvas);
                }
                if (mSelectedImg != null) {
                    mSelectedImg.drawRect(canvas);
                }
            }

            if (mCrop != null && !mInController) {
                mCrop.draw(canvas);
            }
        }

        canvas.restore();
    }

    /**
     * Loads both handles at the stored mouth corners; a point still at (0,0) makes load use the
     * default spot.
     */
    public void reloadImg() {
        mImg[0].load(true, mLeftMouth);
        mImg[1].load(false, mRightMouth);
    }

    /**
     * Rebuilds the grid from mBitmap, then frees and reloads both handles at the stored mouth
     * corners and clears the warp.
     */
    public void reset(boolean isShowErasereset) {
        if ((mSmile != null) && (mBitmap != null) && !mBitmap.isRecycled()) {
            mSmile.initVetex(mBitmap, mArraySize);
        }

        for (ManualImg manualImg : mImg) {
            if(manualImg == null){
                continue;
            }

            manualImg.unload();
        }
        reloadImg();
        clearBitmap();
    }

    /**
     * Returns null while the original is shown. ratio scales the mouth points and size: a 4000 px
     * wide output from a 1000 px preview gives 4, so a corner at (300, 500) becomes (1200, 2000).
     */
    public Single<Bitmap> saveBitmap(Bitmap saveBitmap) {

        if (mIsShowOriginal) {
            return null;
        }
        // Set on the thread that asks for the save, the shown view's: no frame is then being drawn
        // when the save starts rebuilding the mesh, and none is drawn until it ends.
        mIsSaving = true;

        return Single.create(emitter -> {
            // Any missing input ends the save with an error and clears mIsSaving so the shown view
            // draws again.
            if ((mBitmap == null) || mBitmap.isRecycled() || saveBitmap == null || saveBitmap.isRecycled() || (mResizeSize == null) || (mRightMouth == null) || (mLeftMouth == null) || (mSmile == null)) {
                mIsSaving = false;
                emitter.onError(new Exception("Save error : " + mBitmap + " / " + saveBitmap + " / " + mResizeSize + " / " + mSmile));
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(View.GONE);
                }
                return;
            }
            // With mFacePaint null, the path variant of setCropView returns early from here on.
            mFacePaint = null;

            float ratio = saveBitmap.getWidth() / (float) mBitmap.getWidth();
            mAttacher.setScale(1f);

            MemoryLogger.logMemory();

            Canvas sCanvas = mSaveCanvas = new Canvas(saveBitmap);
            mSaveSource = saveBitmap.copy(Bitmap.Config.ARGB_8888, false);
            // The grid is rebuilt at the output size, so mSmile describes saveBitmap rather than
            // mBitmap until reset(...) rebuilds it.
            mSmile.initVetex(saveBitmap, mArraySize);
            mSmile.reset();

            PointF rightPoint = new PointF(mRightMouth.x * ratio, mRightMouth.y * ratio);
            PointF leftPoint = new PointF(mLeftMouth.x * ratio, mLeftMouth.y * ratio);
            float mouthSize = mMouthSize * ratio;

            // Same progress and balances as the preview; ratio also scales each per-step shift
            // inside smudgeSmile.
            mSmile.processSmile(saveBitmap, mProgress, leftPoint, rightPoint, mouthSize, ratio, mLeftBalance, mRightBalance);
            // draw reaches onDraw with sCanvas, which passes the saving check because it is
            // mSaveCanvas.
            draw(sCanvas);
            if (mSaveSource != null) {
                mSaveSource.recycle();
                mSaveSource = null;
            }
            mIsSaving = false;

            emitter.onSuccess(saveBitmap);
        });
    }

    /**
     * Maps a signed progress to the two side multipliers, each floored at 1 so that only one side
     * is strengthened: 30 gives left 1 and right 1.3, −30 gives left 1.3 and right 1, and 0 gives
     * 1 for both.
     */
    public void setBalance(int progress) {
        float leftBalance = (float) progress / 100f;
        mLeftBalance = 1f - leftBalance;
        mRightBalance = 1f + leftBalance;

        if (mLeftBalance < 1f) {
            mLeftBalance = 1f;
        }

        if (mRightBalance < 1f) {
            mRightBalance = 1f;
        }

        // An applied warp is discarded; the new balance takes effect at the next setProgress.
        if (mIsModified) {
            mSmile.reset();
            mIsModified = false;
        }
    }

    /**
     * Runs face detection off the main thread, then places the handles on the main thread from the
     * result.
     */
    private class LoadData extends AsyncTask<Void, Void, Void> {
        private boolean mIsAvailablePlayService = true;

        private LoadData() {
        }

        protected void onPreExecute() {
            // When the activity's overlay-permission check fails, the listener gets onFinish and
            // the bitmap size, and doInBackground returns at once, so onPostExecute takes the
            // failure path.
            if (mActivity != null && mActivity instanceof NaturalActivity && !((NaturalActivity) mActivity).checkOverlayPermission(false, true)) {
                mIsAvailablePlayService = false;

                if (mCallback != null) {
                    mCallback.onFinish();
                    if (mCallback != null) {
                        mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
                    }
                }
            } else {
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(View.VISIBLE);
                }
            }
        }

        protected Void doInBackground(Void... params) {
            if (!mIsAvailablePlayService) {
                return null;
            }

            if (mBitmap != null && !mBitmap.isRecycled()) {
                // An exception leaves mFaces unchanged, normally null, which onPostExecute treats
                // as no face.
                try {
                    FaceDetector detector = new FaceDetector.Builder(mActivity)
                            .setTrackingEnabled(true)
                            .setLandmarkType(1)
                            .build();

                    FaceDetectorWrapper detectorWrapper = new FaceDetectorWrapper(detector);
                    Frame frame = new Frame.Builder().setBitmap(mBitmap).build();
                    mFaces = detectorWrapper.detect(frame);
                    detectorWrapper.release();
                } catch (Exception e) {
                }
            } else {
                Logger.log("FaceDetector : bitmap is null or recycled");
            }
            return null;
        }

        protected void onPostExecute(Void result) {

            if (mFaces == null || mFaces.size() <= 0) {
                Logger.log("Face detect failed");
                failedDetectFace();
            } else {
                Logger.log("Success. Face size : " + mFaces.size());

                // Only the first detected face is used.
                mCurrentFace = mFaces.valueAt(0);
                if (mCurrentFace != null) {
                    Iterator landPoint = mCurrentFace.getLandmarks().iterator();

                    while (landPoint.hasNext()) {
                        Landmark land = (Landmark) landPoint.next();
                        if (land == null) {
                            continue;
                        }

                        // Types 5 and 11 are copied into the left and right mouth points; a corner
                        // that is not reported stays at (0,0), which load then treats as no
                        // position.
                        switch (land.getType()) {
                            case 5:
                                if(mLeftMouth != null && land.getPosition() != null) {
                                    mLeftMouth.set(land.getPosition().x, land.getPosition().y);
                                }
                                break;
                            case 11:
                                if(mRightMouth != null && land.getPosition() != null) {
                                    mRightMouth.set(land.getPosition().x, land.getPosition().y);
                                }
                                break;
                        }
                    }

                    // Both points are created in setData, so this branch normally runs even when
                    // landmarks were missing.
                    if ((mLeftMouth != null) && (mRightMouth != null)) {
                        if(mImg != null && mImg[0] != null && mImg[1] != null) {
                            mImg[0].load(true, mLeftMouth);
                            mImg[1].load(false, mRightMouth);
                        }
                        if (mSmile != null) {
                            // Steps Smile's history index by two.
                            mSmile.addCurrentIndex();
                        }
                        mIsAreaMoved = true;
                    } else {
                        Logger.log("Failed detect mouth");
                        failedDetectFace();
                    }
                } else {
                    failedDetectFace();
                }
            }

            if (pb_beauty != null) {
                pb_beauty.setVisibility(View.GONE);
            }

            // Reported for every outcome, so the host can size itself to the bitmap.
            if (mCallback != null && mBitmap != null && !mBitmap.isRecycled()) {
                mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
            }

            invalidate();
        }
    }

    /**
     * Needed before detection can fail, because failedDetectFace shows the dialog created here.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
        if (mActivity != null) {
            initDialog();
        }
    }

    public void setAreaMoved(boolean isAreaMoved){
        mIsAreaMoved = isAreaMoved;
    }

    /**
     * Runs once: later calls, or calls with a null or recycled bitmap, return at once. Order
     * matters: the mesh needs mBitmap; setSize and initDisplay need mLayoutPoint and the cached
     * screen size; the handles and mouth points must exist before LoadData posts its result into
     * them.
     */
    public void setData(Bitmap bitmap, int[] resizePoint, int arraySize, ProgressBar progressBar, BeautyListener callback) {
        if (mBitmap != null) {
            return;
        }

        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        mCallback = callback;
        pb_beauty = progressBar;
        // An odd target width is rounded up to even, e.g. 1081 becomes 1082, while the height is
        // used as given; a bitmap already at the target size is copied mutable instead.
        if (bitmap.getWidth() == resizePoint[0] && bitmap.getHeight() == resizePoint[1]) {
            mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            mBitmap = Bitmap.createScaledBitmap(bitmap, resizePoint[0] % 2 == 1 ? resizePoint[0] + 1 : resizePoint[0], resizePoint[1], true);
        }

        mSmile = new Smile(mActivity);
        mArraySize = arraySize;
        mSmile.initVetex(mBitmap, mArraySize);
        mMeshWidth = mSmile.getMeshWidth();
        mMeshHeight = mSmile.getMeshHeight();

        mAttacher = new PhotoViewAttacher(this);

        setSize(resizePoint[0], resizePoint[1]);
        initDisplay();

        mImg = new ManualImg[2];
        for (int i = 0; i < mImg.length; i++) {
            mImg[i] = new ManualImg();
        }

        // Converts the dp value to pixels here, once, since setData cannot run twice.
        this.CIRCLE_SIZE = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(CIRCLE_SIZE);

        setImageBitmap(mBitmap);

        mResizeSize = resizePoint;
        mRightBalance = (mLeftBalance = 1f);
        mLeftMouth = new PointF();
        mRightMouth = new PointF();

        setOnTouchListener(mOnTouchListener);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsAreaMoving = true;
            }
        });
        mCrop = new MinimapView(getContext(), resizePoint[0], HtmlHelper.cachedPoint.x);
        // Started last so that mLeftMouth, mRightMouth and mImg already exist when onPostExecute
        // fills them.
        new LoadData().execute();
    }

    public void setHideStatus(boolean isHide){
        mIsHiding = isHide;
    }

    public void setLayoutSize() {
        // measure(0, 0) passes UNSPECIFIED specs, so mWidth and mHeight are the view's wanted
        // size, not its laid-out size.
        measure(0, 0);
        this.mWidth = getMeasuredWidth();
        this.mHeight = getMeasuredHeight();
        mViewRect = new RectF(0, 0, mWidth, mHeight);
        invalidate();
    }

    public void setMoving(boolean isMoving) {
        this.mIsMoving = isMoving;
        invalidate();
    }

    public void setProcessingFlag(boolean isProcessing) {
        mIsProcessing = isProcessing;
        invalidate();
    }

    /**
     * Each call starts from the original grid. The handle centers become bitmap-space mouth
     * points, their horizontal distance becomes the warp size, and the whole warp is replayed for
     * the new progress. A zero distance skips the warp, since Smile divides by it.
     */
    public void setProgress(int progress) {
        mIsModified = true;
        mProgress = progress;
        if (mSmile != null) {
            mSmile.reset();
        }

        if (mImg != null && mImg[0] != null && mImg[1] != null) {

            if (mImg[0].getMouthPoint() != null) {
                mLeftMouth.set(mImg[0].getMouthPoint().x, mImg[0].getMouthPoint().y);
            }

            if (mImg[1].getMouthPoint() != null) {
                mRightMouth.set(mImg[1].getMouthPoint().x, mImg[1].getMouthPoint().y);
            }
        }

        if ((mLeftMouth != null) && (mRightMouth != null)) {
            mMouthSize = Math.abs(mRightMouth.x - mLeftMouth.x);
        }

        if ((mLeftMouth != null) && (mRightMouth != null) && (mMouthSize != 0)) {
            mSmile.processSmile(mBitmap, mProgress, mLeftMouth, mRightMouth, mMouthSize, 1f, mLeftBalance, mRightBalance);
        }
        invalidate();
    }

    /**
     * Needs mLayoutPoint and mBitmap to exist, because initSize reads both.
     */
    public void setSize(int width, int height) {
        mLayoutPoint.set(width, height);
        initSize();
    }

    public void showOriginalBitmap(boolean isShowOriginal) {
        mIsShowOriginal = isShowOriginal;
        invalidate();
    }
    /**
     * Holds the vertex grid and a history of warped grids indexed by progress. smudgeSmile pulls
     * the vertices near one mouth corner, and processSmile applies a pass for each corner progress
     * + 1 times, starting from the original grid.
     */
    public static class Smile {

        /**
         * The mesh is 20 cells each way: 21×21 = 441 vertices and 882 floats, the size
         * drawBitmapMesh expects for a 20×20 mesh.
         */
        private final int MESH_WIDTH = 20;
        private final int MESH_HEIGHT = 20;
        private final int COUNT = 441;

        private int mArraySize;
        private int mCurrentIndex;
        /**
         * Moved in steps of two by addCurrentIndex, redo and undo, and undo stops at zero; drawing
         * reads mCurrentIndex instead.
         */
        private int mDataHistoryIndex;
        private int mMaxHeight, mMaxWidth;
        /**
         * The latest pass result; mMatrixBeforeMove is the input to the next pass and is set back
         * to mMatrixOriginal, the undistorted grid, after each processSmile.
         */
        private float mMatrixAfterMove[];
        private float mMatrixBeforeMove[];
        private float mMatrixOriginal[];
        private Context mContext;
        /**
         * Index 0 holds the original grid; later indices hold the grid stored for that progress,
         * or null.
         */
        private ArrayList<float[]> mMeshHistory;

        public Smile(Context context) {
            mContext = context;
        }

        private void addCurrentIndex() {
            mDataHistoryIndex += 2;
        }

        private int getHistoryIndex() {
            return mDataHistoryIndex;
        }

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        public float[] getMatrixAfterMove() {
            return mMatrixAfterMove;
        }

        public ArrayList<float[]> getMeshHistory() {
            return mMeshHistory;
        }

        private void redo() {
            mDataHistoryIndex += 2;
        }

        /**
         * Appends a copy of the original grid, then inserts mArraySize nulls at indices 1 to
         * mArraySize, which pushes any later entries back. On an empty list this gives [grid, null
         * × mArraySize].
         */
        private void resetFaceHistory() {
            float[] tempHistory = new float[882];
            for (int i = 0; i < 882; i++) {
                tempHistory[i] = mMatrixOriginal[i];
            }

            mMeshHistory.add(tempHistory);

            for (int i = 1; i <= mArraySize; i++) {
                mMeshHistory.add(i, null);
            }
        }

        /**
         * Vertex i occupies slots 2i and 2i + 1.
         */
        private void setXY(float[] array, int index, float x, float y) {
            array[(index * 2 + 0)] = x;
            array[(index * 2 + 1)] = y;
        }

        /**
         * Each inner vertex within mouthSize of the center is shifted by force + temp: force falls
         * linearly from 1 at the center to 0 at the edge, and temp adds a sine ripple. At force 1
         * the ripple is 0, so the x shift is 0.03 dp × ratio × balance and the y shift 0.05 dp; at
         * force 0.25 the ripple is −0.15, leaving 0.10.
         */
        private float[] smudgeSmile(float[] befBitmapPoint, int count, int width, int height, float mouthSize, float centerX, float centerY, boolean isLeft, float ratio, float leftBalance, float rightBalance) {
            float[] afterBitmapPoint = new float[count * 2];
            int totalSize = count * 2;
            for (int index = 0; index < totalSize; index += 2) {
                float x = befBitmapPoint[(index + 0)];
                float y = befBitmapPoint[(index + 1)];

                // border vertices stay fixed
                if ((x == 0f) || (y == 0f) || (x == width) || (y == height)) {
                    afterBitmapPoint[(index + 0)] = x;
                    afterBitmapPoint[(index + 1)] = y;
                } else {
                    float diffX = Math.abs(centerX - x);
                    float diffY = Math.abs(centerY - y);

                    float dist = (float) Math.sqrt(diffX * diffX + diffY * diffY);
                    float force = (mouthSize - dist) / mouthSize;

                    float temp = 0.15f * (float) -Math.sin(2.0D * force * 3.141592653589793D);
                    if (dist < mouthSize) {
                        // The left side moves left and up, the right side right and up; both rise
                        // because y is reduced.
                        if (isLeft) {
                            afterBitmapPoint[(index + 0)] = (x - LayoutHelper.getInstance2(mContext).dpToPixel((force + temp) * 0.03F * ratio * leftBalance));
                            afterBitmapPoint[(index + 1)] = (y - LayoutHelper.getInstance2(mContext).dpToPixel((force + temp) * 0.05F * ratio * leftBalance));
                        } else {
                            afterBitmapPoint[(index + 0)] = (x + LayoutHelper.getInstance2(mContext).dpToPixel((force + temp) * 0.03F * ratio * rightBalance));
                            afterBitmapPoint[(index + 1)] = (y - LayoutHelper.getInstance2(mContext).dpToPixel((force + temp) * 0.05F * ratio * rightBalance));
                        }
                    } else {
                        afterBitmapPoint[(index + 0)] = x;
                        afterBitmapPoint[(index + 1)] = y;
                    }
                }
            }
            return afterBitmapPoint;
        }

        private void undo() {
            if (mDataHistoryIndex != 0) {
                mDataHistoryIndex -= 2;
            }
        }

        /**
         * Also resets the history. Rows use integer division before the float: with height 1000
         * each row is 50 px, and the last row lands exactly on the height, so smudgeSmile's border
         * test matches the edge vertices.
         */
        public void initVetex(Bitmap targetBitmap, int arraySize) {
            this.mMaxWidth = targetBitmap.getWidth();
            this.mMaxHeight = targetBitmap.getHeight();

            this.mArraySize = arraySize;
            int index = 0;

            mMatrixBeforeMove = new float[882];
            mMatrixOriginal = new float[882];
            mMeshHistory = new ArrayList<>();
            for (int j = 0; j <= 20; j++) {
                float tempY = (j * mMaxHeight) / 20;
                for (int k = 0; k <= 20; k++) {
                    float tempX = (k * mMaxWidth) / 20;
                    setXY(mMatrixBeforeMove, index, tempX, tempY);
                    setXY(mMatrixOriginal, index, tempX, tempY);
                    index++;
                }
            }
            resetFaceHistory();
        }

        /**
         * Stores progress as the current index, replays the pair of passes progress + 1 times, and
         * saves a copy at mMeshHistory[progress], so progress must be below the list size. The
         * point with the larger x is pushed right and the other left, whatever the order of the
         * arguments.
         */
        public float[] processSmile(Bitmap destBitmap, int progress, PointF firstPoint, PointF secondPoint, float mouthSize, float ratio, float leftBalance, float rightBalance) {
            mCurrentIndex = progress;
            int width = destBitmap.getWidth();
            int height = destBitmap.getHeight();

            for (int i = 0; i <= progress; i++) {
                if (firstPoint.x > secondPoint.x) {
                    mMatrixAfterMove = smudgeSmile(mMatrixBeforeMove, 441, width, height, mouthSize / 2.0F, firstPoint.x, firstPoint.y, false, ratio, leftBalance, rightBalance);
                    mMatrixBeforeMove = mMatrixAfterMove;
                    mMatrixAfterMove = smudgeSmile(mMatrixBeforeMove, 441, width, height, mouthSize / 2.0F, secondPoint.x, secondPoint.y, true, ratio, leftBalance, rightBalance);
                    mMatrixBeforeMove = mMatrixAfterMove;
                } else {
                    mMatrixAfterMove = smudgeSmile(mMatrixBeforeMove, 441, width, height, mouthSize / 2.0F, firstPoint.x, firstPoint.y, true, ratio, leftBalance, rightBalance);
                    mMatrixBeforeMove = mMatrixAfterMove;
                    mMatrixAfterMove = smudgeSmile(mMatrixBeforeMove, 441, width, height, mouthSize / 2.0F, secondPoint.x, secondPoint.y, false, ratio, leftBalance, rightBalance);
                    mMatrixBeforeMove = mMatrixAfterMove;
                }
            }
            // Resets the start grid so the next call replays from scratch instead of stacking on
            // this result.
            mMatrixBeforeMove = mMatrixOriginal;

            float[] afterMovePoint = new float[882];
            System.arraycopy(mMatrixAfterMove, 0, afterMovePoint, 0, mMatrixAfterMove.length);
            mMeshHistory.set(progress, afterMovePoint);
            return mMatrixAfterMove;
        }

        /**
         * Rebuilds the history as [original copy, null × mArraySize, original copy] and points
         * both working grids at the original; the grid size is kept.
         */
        public void reset() {
            if (mMeshHistory != null) {
                mMeshHistory.clear();
                float tempHistory[] = new float[882];
                if (mMatrixOriginal != null) {
                    System.arraycopy(mMatrixOriginal, 0, tempHistory, 0, 882);
                }
                mMeshHistory.add(tempHistory);
                resetFaceHistory();
            }
            mMatrixBeforeMove = mMatrixOriginal;
            mMatrixAfterMove = mMatrixOriginal;

            mCurrentIndex = 0;
        }

        public int getMeshHeight() {
            return 20;
        }

        public int getMeshWidth() {
            return 20;
        }
    }

    /**
     * A draggable, rotatable mouth-corner handle. mAreaMatrix places its image on screen, and
     * mOriginPoints holds its four corners and center in image space. draw maps these into mPoints
     * and mContentRect, which the hit tests and the rotation read.
     */
    public class ManualImg {
        private final float SCREEN_MARGIN = 7f;
        /**
         * 7 dp in pixels, while SCREEN_MARGIN itself is used as raw pixels in setPos.
         */
        private final int BUTTON_PADDING = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(SCREEN_MARGIN);
        private final int MARGIN_SELECT_AREA = (int) LayoutHelper.getInstance2(getContext()).dpToPixel(25f);
        private int mHeight, mWidth;
        private float mControllerHeight, mControllerWidth;
        private float mMinX, mMinY;
        private float mOriginPoints[];
        private float mPoints[];
        private float mLastPoints[];
        private Bitmap mAreaBitmap, mControllerBitmap;
        private Matrix mAreaMatrix;
        private Paint mBorderPaint, mPaint;
        private PointF mMouthPoint;
        private RectF mOriginContentRect, mContentRect;

        private ManualImg(){
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStrokeWidth(4f);
            mBorderPaint.setStyle(Paint.Style.STROKE);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);

            mMouthPoint = new PointF();
        }

        /**
         * Distance from the touch to the handle center as last drawn.
         */
        private float caculateLength(float nextX, float nextY) {
            float offsetX = nextX - mPoints[8];
            float offsetY = nextY - mPoints[9];

            return (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        }

        /**
         * Angle of the touch around the handle center, in degrees, from atan2 in the range −180 to
         * 180.
         */
        private float calculateDegree(float nextX, float nextY) {
            double deltaX = nextX - mPoints[8];
            double deltaY = nextY - mPoints[9];
            return (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
        }

        private boolean containsPoint(float touchX, float touchY) {
            RectF copyRectF = new RectF(mContentRect);
            copyRectF.left = copyRectF.left - MARGIN_SELECT_AREA;
            copyRectF.right += MARGIN_SELECT_AREA;
            copyRectF.top -= MARGIN_SELECT_AREA;
            copyRectF.bottom += MARGIN_SELECT_AREA;

            return copyRectF.contains(touchX, touchY);
        }

        /**
         * Converts the on-screen center to bitmap pixels as (centerX − displayRect.left) / scale,
         * e.g. (500 − 100) / 2 = 200; it reads the rect from the last draw.
         */
        private PointF getMouthPoint() {

            if (mMouthPoint != null && mContentRect != null) {
                mMouthPoint.set(mContentRect.centerX()/mAttacher.getScale() - mAttacher.getDisplayRect().left / mAttacher.getScale(), mContentRect.centerY()/mAttacher.getScale() - mAttacher.getDisplayRect().top / mAttacher.getScale());
            }

            return mMouthPoint;
        }

        /**
         * Tests a pending drag on a copy of the matrix: corner 0 minus the margin must stay inside
         * the left and top edges, and corner 2 (slots 4 and 5) plus the margin inside the right
         * and bottom edges.
         */
        private boolean isAreaOutOfRange(float distanceX, float distanceY) {

            float tempPoints[] = new float[10];
            Matrix tempMatrix = new Matrix(mAreaMatrix);
            tempMatrix.postTranslate(distanceX, distanceY);
            tempMatrix.mapPoints(tempPoints, mOriginPoints);

            return (tempPoints[0] - MARGIN_SELECT_AREA < 0) ||
                    (tempPoints[1] - MARGIN_SELECT_AREA < 0) ||
                    (tempPoints[4] + MARGIN_SELECT_AREA > getWidth()) ||
                    (tempPoints[5] + MARGIN_SELECT_AREA > getHeight());
        }

        /**
         * The hit box is centered on the bottom-right corner of the content rect, half the control
         * image plus BUTTON_PADDING each way, and reaches mRegionPadding further right and down.
         */
        private boolean isInController(float x, float y) {

            if (mContentRect == null) {
                return false;
            }
            float right = mContentRect.right;
            float bottom = mContentRect.bottom;

            RectF minMaxRect = new RectF(right - mControllerWidth / 2 - BUTTON_PADDING,
                    bottom - mControllerHeight / 2 - BUTTON_PADDING,
                    right + mControllerWidth / 2 + BUTTON_PADDING + mRegionPadding,
                    bottom + mControllerHeight / 2 + BUTTON_PADDING + mRegionPadding);
            if (minMaxRect.contains(x, y)) {
                return true;
            }
            return false;
        }

        /**
         * Only a fifth of the swept angle is applied: a 10° sweep rotates the handle by 2°.
         */
        private float rotation(MotionEvent event) {
            float curr_deg = calculateDegree(mLastPointX, mLastPointY);
            float next_deg = calculateDegree(event.getX(), event.getY());
            float delta_deg = next_deg - curr_deg;

            return delta_deg / 5f;
        }

        private void setController(MotionEvent event) {
            mAreaMatrix.postRotate(rotation(event), mPoints[8], mPoints[9]);
        }

        /**
         * An out-of-range factor is skipped, e.g. 0.375 is below MIN_SCALE_SIZE and leaves the
         * size unchanged. Scaling is about the center in mPoints from the last draw, which is the
         * origin on a fresh array.
         */
        private void setInitScale(float scaleSize) {
            if ((scaleSize < MIN_SCALE_SIZE) || (scaleSize > MAX_SCALE_SIZE)) {
                return;
            }
            mAreaMatrix.postScale(scaleSize, scaleSize, mPoints[8], mPoints[9]);
        }

        /**
         * Rejects a spot where the scaled half-size would put the handle past SCREEN_MARGIN of the
         * display; otherwise it translates by the point minus that half-size. mWidth / 2 is
         * integer division.
         */
        private boolean setPos(float x, float y, float scaleXSize, float scaleYSize) {
            float startX = mWidth / 2 * scaleXSize;
            float startY = mHeight / 2 * scaleYSize;

            float stopX = x - startX;
            float stopY = y - startY;

            if ((stopX > mDisplayWidth - SCREEN_MARGIN) || (x + startX < SCREEN_MARGIN) || (stopY > mDisplayHeight - SCREEN_MARGIN) || (y + startY < SCREEN_MARGIN)) {
                return false;
            }

            mMinX = (x - startX);
            mMinY = (y - startY);

            mAreaMatrix.postTranslate(mMinX, mMinY);
            return true;
        }

        /**
         * Same bounds check as setPos, but the translation centers the unscaled image on (x, y).
         */
        private boolean setPos_auto(float x, float y, float scaleXSize, float scaleYSize) {

            float startX = mWidth / 2 * scaleXSize;
            float startY = mHeight / 2 * scaleYSize;
            float stopX = x - startX;
            float stopY = y - startY;

            if ((stopX > mDisplayWidth - SCREEN_MARGIN) || (x + startX < SCREEN_MARGIN) || (stopY > mDisplayHeight - SCREEN_MARGIN) || (y + startY < SCREEN_MARGIN)) {
                return false;
            }

            mMinX = (x - startX);
            mMinY = (y - startY);

            mAreaMatrix.postTranslate(x - mAreaBitmap.getWidth() / 2, y - mAreaBitmap.getHeight() / 2);
            return true;
        }

        /**
         * Afterwards draw and drawRect do nothing, and load rebuilds everything, including the
         * arrays.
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
         * Refreshes mPoints and mContentRect from the matrix on each draw; the touch code and
         * drawRect rely on them.
         */
        public void draw(Canvas canvas) {
            if (mAreaBitmap != null && !mAreaBitmap.isRecycled() && mAreaMatrix != null && mPaint != null) {
                canvas.save();
                mAreaMatrix.mapPoints(mPoints, mOriginPoints);
                mAreaMatrix.mapRect(mContentRect, mOriginContentRect);
                canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);
                canvas.restore();
            }
        }

        public void drawOnMinimap(Canvas canvas, Paint paint) {
            if (mAreaBitmap != null && !mAreaBitmap.isRecycled() && mAreaMatrix != null && mPaint != null) {
                canvas.save();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                canvas.drawBitmap(mAreaBitmap, mAreaMatrix, paint);
                canvas.restore();
            }
        }

        /**
         * Grows mContentRect in place by the margin; draw recomputes the rect before each call, so
         * the growth does not pile up across frames. The control image is centered on the grown
         * rect's bottom-right corner.
         */
        public void drawRect(Canvas canvas) {

            if (mControllerBitmap != null && !mControllerBitmap.isRecycled() && mAreaMatrix != null) {
                mContentRect.left = mContentRect.left - MARGIN_SELECT_AREA;
                mContentRect.top -= MARGIN_SELECT_AREA;
                mContentRect.right += MARGIN_SELECT_AREA;
                mContentRect.bottom += MARGIN_SELECT_AREA;
                canvas.drawRect(mContentRect, mBorderPaint);

                canvas.drawBitmap(mControllerBitmap,
                        mContentRect.right - mControllerWidth / 2,
                        mContentRect.bottom - mControllerHeight / 2,
                        null);
            }
        }

        public Bitmap getBitmap() {
            return mAreaBitmap;
        }

        /**
         * Decodes the images only once. Given a non-zero point (bitmap coordinates, used as
         * offsets from the display rect), the handle goes there; otherwise it goes to 2/5 or 4/5
         * of the screen width and 2/3 of the resize height. Integer division: a 1080 width gives x
         * 432 or 864, and a 1000 height gives 666.
         */
        public void load(boolean isLeftImage, PointF position) {
            if (mAreaBitmap == null) {
                if (isLeftImage) {
                    mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.aring4);
                } else {
                    mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.aring5);
                }
            }

            mWidth = mAreaBitmap.getWidth();
            mHeight = mAreaBitmap.getHeight();

            if (mControllerBitmap == null) {
                mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pointx100);
            }

            mControllerWidth = mControllerBitmap.getWidth();
            mControllerHeight = mControllerBitmap.getHeight();

            float startX = 0f;
            float startY = 0f;

            if (position != null && (position.x != 0f) && (position.y != 0f)) {
                startX = mAttacher.getDisplayRect().left + position.x;

                startY = position.y + mAttacher.getDisplayRect().top;
            } else {
                if (isLeftImage) {
                    startX = HtmlHelper.cachedPoint.x / 5 * 2;
                } else {
                    startX = HtmlHelper.cachedPoint.x / 5 * 4;
                }
                startY = mResizeSize[1] / 3 * 2 + mAttacher.getDisplayRect().top;
            }

            float side = Math.max(mDisplayWidth, mDisplayHeight);
            float max = Math.max(mWidth, mHeight);

            // The display's longer side over the image's larger side, times 0.2: a 2280 px display
            // side and a 200 px image give 2.28. It only sizes the bounds check and, in setPos,
            // the offset.
            float firstScale = (float) (0.2D * (side / max));
            float finalWidth = mWidth;
            float finalHeight = mHeight;

            // four corners followed by the center
            if (mOriginPoints == null) {
                mOriginPoints = new float[10];
                mOriginPoints[0] = 0;
                mOriginPoints[1] = 0;
                mOriginPoints[2] = finalWidth;
                mOriginPoints[3] = 0;
                mOriginPoints[4] = finalWidth;
                mOriginPoints[5] = finalHeight;
                mOriginPoints[6] = 0;
                mOriginPoints[7] = finalHeight;
                mOriginPoints[8] = finalWidth / 2f;
                mOriginPoints[9] = finalHeight / 2f;
            }

            if (mOriginContentRect == null) {
                mOriginContentRect = new RectF(0, 0, finalWidth, finalHeight);
            }

            if (mPoints == null) {
                mPoints = new float[10];
            }

            if (mLastPoints == null) {
                mLastPoints = new float[10];
            }

            if (mContentRect == null) {
                mContentRect = new RectF();
            }

            if (mAreaMatrix == null) {
                mAreaMatrix = new Matrix();
            }

            // Image-to-display ratios choose the initial shrink. When both ratios are below 0.25
            // the quotient is above 1 and the cap makes the factor 1. When either reaches 0.5 the
            // factor is 0.3 over it, e.g. 0.6 gives 0.5.
            float widhScale = (float) mWidth / mDisplayWidth;
            float heightScale = (float) mHeight / mDisplayHeight;

            boolean widthIsBig = widhScale < 0.25f;
            boolean heightIsBig = heightScale < 0.25f;

            if (widthIsBig && heightIsBig) {
                float scaleSize = 0.25f / (widhScale < heightScale ? heightScale : widhScale);
                setInitScale(Math.min(scaleSize, 1f));
            } else if ((widhScale >= 0.5f) || (heightScale >= 0.5f)) {
                if ((widhScale >= 0.5f)) {
                    float scaleSize = 0.3f / widhScale;
                    setInitScale(Math.min(scaleSize, 1f));
                } else {
                    float scaleSize = 0.3f / heightScale;
                    setInitScale(Math.min(scaleSize, 1f));
                }
            }

            // A null point means defaults, placed by setPos; a given point uses setPos_auto. A
            // point at (0,0) takes the default coordinates but still goes through setPos_auto.
            if (position == null) {
                setPos(startX, startY, firstScale, firstScale);
            } else {
                setPos_auto(startX, startY, firstScale, firstScale);
            }
        }

        /**
         * No bounds check here; the touch code runs isAreaOutOfRange first.
         */
        public void setMove(float distanceX, float distanceY) {
            mAreaMatrix.postTranslate(distanceX, distanceY);
        }
    }
}
