/*
 * Shows a photo in a zoomable image view with a draggable, resizable marker image on top, and
 * applies a bulge warp through the JPBeauty processor at the marker's position. setData scales the
 * input into resizedBitmp and copies it into bitmapAfter, which holds the committed result.
 * processBulgeBreast builds an uncommitted preview in bitmapLastModified on an io thread. That
 * preview becomes a history entry on the next touch down, undo, redo or save. Undo and redo
 * rebuild bitmapAfter by replaying mDataHistory up to mDataCurrentIndex on resizedBitmp, and
 * saveBitmap replays the same entries on a full-size bitmap with points and sizes scaled up.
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
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.getkeepsafe.relinker.ReLinker;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.android.gms.vision.face.Face;
import com.cysavan.android.jni.JPBeauty;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.EditPlaceholder;
import com.zenvilin.album.camera.edit.beauty.BeautyListener;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.MemoryLogger;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class BulgeBreastView extends AppCompatImageView {
  private Activity mActivity;
  private Point mLayoutPoint;
  private BeautyListener mCallback;
  private int mWidth;
  private int mHeight;
  private boolean mIsShowOriginal;
  private Bitmap resultBitmap;
  /**
   * The input scaled to the layout size. It is the base for every history replay and is what is
   * drawn while the original is shown.
   */
  private Bitmap resizedBitmp;
  /**
   * Committed result of the history entries 0..mDataCurrentIndex, drawn when no preview is
   * pending.
   */
  private Bitmap bitmapAfter;
  private PhotoViewAttacher mAttacher;
  private Paint mPaint;
  private RectF mViewRect;
  private PointF mCenterPoint;
  private SparseArray<Face> mFaces;
  private boolean mInController;
  private boolean mIsMoving;
  private boolean mIsSaving;
  private float mLastPointX;
  private float mLastPointY;
  private int mRegionPadding;
  private NaturalDialog mAlertDialog;
  private AreaImg mImg;
  private JPBeauty beautyProcess;
  private ProgressBar pb_beauty;
  /**
   * Bounds for the marker's mScaleSize, checked by setController and setInitScale before any scale
   * is applied.
   */
  public float MAX_SCALE_SIZE = 0.8f;
  public float MIN_SCALE_SIZE = 0.3f;
  private boolean mIsHiding;
  /**
   * Set by AreaImg.load; getCoords divides marker coordinates by it.
   */
  private float mScale = 1f;
  private int mDisplayWidth;
  private int mDisplayHeight;

  /**
   * Preview from the last processBulgeBreast that is not yet in history. While it is non-null,
   * onDraw draws it in place of bitmapAfter.
   */
  private Bitmap bitmapLastModified;
  /**
   * Parameters of the pending preview, added to history when the preview is committed.
   */
  private BreastData mLastData;
  private ArrayList<BreastData> mDataHistory;
  /**
   * Index of the last applied history entry; -1 means none applied. Entries above it are the ones
   * redo can re-apply.
   */
  private int mDataCurrentIndex = -1;
  /**
   * True from the moment a preview finishes until it is committed to history.
   */
  private boolean isNeedSaveHistory;
  private float mLeftBalance;
  private float mRightBalance;

  /**
   * Returns false while hidden, while showing the original or while the progress bar is visible,
   * so the event is not consumed. In moving mode every event goes to the PhotoViewAttacher for pan
   * and zoom instead of the marker.
   */
  private OnTouchListener mOnTouchListener = new OnTouchListener() {
    @Override public boolean onTouch(View v, MotionEvent event) {
      if(mIsHiding) return false;
      if(mIsShowOriginal) return false;
      // Built lazily from the last layout size if setLayoutSize has not run yet.
      if(mViewRect == null) {
        mViewRect = new RectF(0, 0, mWidth, mHeight);
      }
      if(mIsMoving) {
        mAttacher.onTouch(v, event);
        return true;
      }
      if(pb_beauty != null && pb_beauty.getVisibility() == VISIBLE) return false;
      float x = event.getX();
      float y = event.getY();
      switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if(mImg == null) return false;
          if(mImg == null) return false;
          mLastPointY = y;
          mLastPointX = x;
          // A down inside the resize handle's hit box makes the rest of this gesture resize the
          // marker instead of dragging it.
          if(mImg != null && mImg.isInController(x, y)) {
            mInController = true;
          }

          // commit the pending bulge result before a new touch starts
          if(isNeedSaveHistory) {
            // Replaces bitmapAfter with a copy of the preview and recycles the preview. The
            // history entry is only added in onComplete, so the index and the committed bitmap
            // advance together. Both stages run on the main thread.
            Completable.create(emitter -> {
              try {
                if(bitmapAfter != null && bitmapLastModified != null) {
                  bitmapAfter.recycle();
                  bitmapAfter = bitmapLastModified.copy(Bitmap.Config.ARGB_8888, bitmapLastModified.isMutable());
                  bitmapLastModified.recycle();
                  bitmapLastModified = null;
                  MemoryLogger.logMemory();
                }
              } catch(Exception e) {
                emitter.onError(e);
              }
              emitter.onComplete();
            }).subscribeOn(AndroidSchedulers.mainThread())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(new CompletableObserver() {
                 @Override
                 public void onSubscribe(Disposable d) {
                   if(pb_beauty != null) pb_beauty.setVisibility(VISIBLE);
                 }

                 @Override public void onComplete() {
                   Logger.log("Robin : " + mDataCurrentIndex + " / " + mDataHistory.size());
                   // processBulgeBreast already dropped the entries past the index, so this insert
                   // appends; for example, index 1 with size 2 inserts at 2.
                   mDataHistory.add(++mDataCurrentIndex, mLastData);
                   isNeedSaveHistory = false;
                   if(pb_beauty != null) pb_beauty.setVisibility(View.GONE);
                   if(mCallback != null) mCallback.onProcessed();
                 }

                 @Override
                 public void onError(Throwable e) {
                   e.printStackTrace();
                   if(pb_beauty != null) pb_beauty.setVisibility(View.GONE);
                 }
               });
          }
          // Cleared right away, so a second down before the commit finishes does not schedule
          // another commit.
          isNeedSaveHistory = false;
          break;
        case MotionEvent.ACTION_UP:
          mInController = false;
          invalidate();
          break;
        case MotionEvent.ACTION_MOVE:
          if(mImg == null) return false;
          // Deltas are measured from the previous event, and the last point is updated each time,
          // so moves accumulate step by step.
          float dx = event.getX() - mLastPointX;
          float dy = event.getY() - mLastPointY;
          if(mInController) {
            mImg.setController(event);
            mLastPointY = y;
            mLastPointX = x;
          } else {
            mInController = false;
            // The move is skipped if it would push the marker's top-left corner below 0 or its
            // bottom-right corner past the view size. The last point is still updated, so the
            // rejected delta is not applied again on the next event.
            if(!mImg.isAreaOutOfRange(dx, dy)) {
              mImg.setMove(dx, dy);
              invalidate();
            }
            mLastPointY = y;
            mLastPointX = x;
          }
          invalidate();
          break;
      }
      return true;
    }
  };

  /**
   * One history entry: the marker center in resized-bitmap pixels, a strength level and a size in
   * pixels. On replay, the point and size are multiplied by the scale factor.
   */
  private class BreastData {
    private PointF point;
    private float level;
    private float size;
    public BreastData(PointF point, float level, float size) {
      this.point = point;
      this.level = level;
      this.size = size;
    }
    public float getLevel() {
      return level;
    }

    public PointF getPoint() {
      return point;
    }

    public float getSize() {
      return size;
    }
  }

  /**
   * sizes[0] and sizes[1] are the target width and height. mLayoutPoint must exist before setData
   * because setSize writes into it.
   */
  public BulgeBreastView(Activity activity, Bitmap data, int[] sizes, ProgressBar pb, BeautyListener callback) {
    super(activity);
    mActivity = activity;
    mLayoutPoint = new Point(sizes[0], sizes[1]);
    setData(data, sizes, pb, callback);
    init();
  }

  /**
   * Views built from XML start with no bitmap; setData must run before onDraw or the touch
   * listener do any work.
   */
  public BulgeBreastView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mLayoutPoint = new Point();
    init();
  }

  public BulgeBreastView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mLayoutPoint = new Point();
    init();
  }

  /**
   * If the native library fails to load, posts an EditPlaceholder event and drops the processor.
   * After that, each bulge step is skipped by its null check and bitmaps pass through unchanged.
   */
  private void init() {
    initBooleanVariables();
    initPaint();
    this.beautyProcess = new JPBeauty(getContext(), new ReLinker.LoadListener() {
      @Override
      public void success() {

      }
      @Override
      public void failure(Throwable t) {
        EventBus.getInstance().post(new EditPlaceholder());
        beautyProcess.uninitAll();
        beautyProcess = null;
      }
    });
    mDataHistory = new ArrayList<>();
  }

  private void initBooleanVariables() {
    mIsShowOriginal = false;
  }

  private void initDialog() {
    mAlertDialog = new NaturalDialog(mActivity);
    mAlertDialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
    mAlertDialog.setCustomType(NaturalDialog.CustomType.FACE_DETECT_FAILED.toString());
  }

  /**
   * In landscape the width is the larger coordinate of the cached point. For example, a portrait
   * (1080, 2340) gives width 1080 and height 2340. The layout size then comes from the current
   * view size, which is 0 before the first layout.
   */
  private void initDisplay() {
    mRegionPadding = LayoutHelper.getInstance(getContext()).convertDpIntToPx(5);
    mDisplayWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y) : Math.min(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
    mDisplayHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y) : Math.max(HtmlHelper.cachedPoint.x, HtmlHelper.cachedPoint.y);
    setLayoutSize(getWidth(), getHeight());
  }

  private void initPaint() {
    mPaint = new Paint();
    mPaint.setAntiAlias(true);
    mPaint.setFilterBitmap(true);
    mPaint.setColor(Color.WHITE);
    mPaint.setStrokeWidth(4);
    mPaint.setStyle(Paint.Style.STROKE);
  }

  /**
   * Offset that centers the resized bitmap in the layout, using integer division. For example, a
   * 1080x1920 layout and a 1000x1500 bitmap give (40, 210). onDraw only checks it for null.
   */
  private void initSize() {
    if(mLayoutPoint != null) {
      mCenterPoint = new PointF(mLayoutPoint.x / 2 - resizedBitmp.getWidth() / 2, mLayoutPoint.y / 2 - resizedBitmp.getHeight() / 2);
    }
  }

  // Re-applies every history entry up to the current index on a fresh copy of src.
  private Bitmap processBulgeBreastFromHistory(Bitmap src, float scaleFactor) {
    // Number of entries to replay; index -1 gives 0, so the result is an unmodified copy of src.
    int loopCnt = mDataCurrentIndex + 1;
    if(loopCnt < 0) return src;
    // The old result is recycled on the main thread, the thread onDraw runs on, so a frame being
    // drawn never meets a bitmap recycled mid-draw.
    if (bitmapAfter != null && !bitmapAfter.isRecycled()) {
      final Bitmap oldBitmap = bitmapAfter;
      bitmapAfter = null;
      AndroidSchedulers.mainThread().scheduleDirect(() -> {
        if (!oldBitmap.isRecycled()) oldBitmap.recycle();
      });
    }

    this.bitmapAfter = src.copy(Bitmap.Config.ARGB_8888, src.isMutable());
    if(this.bitmapAfter != null && !this.bitmapAfter.isRecycled()) {
      if(mDataHistory != null && mDataHistory.size() > 0) {
        for(int i = 0; i < loopCnt; i++) {
          BreastData data = mDataHistory.get(i);
          if(data != null) {
            if(beautyProcess != null) {
              // Each entry runs on the previous entry's output. The point and size are scaled by
              // scaleFactor and the level is divided by 800. For example, level 2.5 becomes
              // 0.003125, and size 100 at factor 4 becomes 400.
              beautyProcess.storeBitmap(bitmapAfter, false);
              beautyProcess.initBulgeEye();
              if(data.getPoint() != null) beautyProcess.computeBulgeEye((int) (data.getPoint().x * scaleFactor), (int) (data.getPoint().y * scaleFactor), data.getLevel() / 800.f, (int) (data.getSize() * scaleFactor));
              bitmapAfter = beautyProcess.getBitmap();
            }
          }
        }
      }
      // Torn down once after the loop, not per entry.
      if(beautyProcess != null) beautyProcess.uninitBulgeEye();
    }
    return bitmapAfter;
  }

  /**
   * Releases bitmaps, the marker, history and the processor. bitmapAfter is kept when it is
   * resultBitmap, which saveBitmap handed to its caller. Afterwards mDataHistory and mLayoutPoint
   * are null, so undo, redo, reset and setSize cannot be used.
   */
  public void destory() {
    Logger.log("Robin destroy");
    if (bitmapAfter != null && bitmapAfter != resultBitmap && !bitmapAfter.isRecycled()) {
      bitmapAfter.recycle();
      bitmapAfter = null;
    }
    if (bitmapLastModified != null && !bitmapLastModified.isRecycled()) {
      bitmapLastModified.recycle();
      bitmapLastModified = null;
    }
    if (resizedBitmp != null && !resizedBitmp.isRecycled()) {
      resizedBitmp.recycle();
      resizedBitmp = null;
    }
    if (mImg != null) {
      mImg.unload();
      mImg = null;
    }

    if(mDataHistory != null) {
      for(BreastData data : mDataHistory) {
        data = null;
      }
      mDataHistory.clear();
      mDataHistory = null;
    }

    if (beautyProcess != null) {
      beautyProcess.uninitAll();
      beautyProcess = null;
    }
    mAttacher = null;
    mViewRect = null;
    mCenterPoint = null;
    mLayoutPoint = null;
    if (mFaces != null) {
      mFaces.clear();
      mFaces = null;
    }
    mAlertDialog = null;
    mPaint = null;
    mCallback = null;
    pb_beauty = null;
    mAttacher = null;
  }

  /**
   * True when entries exist past the current index; for example, size 3 with index 0 gives true. A
   * pending preview is not counted.
   */
  public boolean isRedo() {
    if (mDataHistory != null && mDataHistory.size() > 0) {
      return mDataHistory.size() > mDataCurrentIndex + 1;
    }
    return false;
  }

  /**
   * True when at least one entry is applied, that is, when the index is not -1 and history is
   * non-empty.
   */
  public boolean isUndo() {
    if (mDataHistory != null && mDataHistory.size() > 0) {
      return mDataCurrentIndex != -1;
    }
    return false;
  }

  /**
   * Applies the attacher's zoom matrix unless saving. It then draws the first usable of: the
   * original while it is shown, the pending preview, the committed result, the resized input. The
   * marker and its handle are drawn after a restore, in view coordinates, and are hidden while
   * saving or moving.
   */
  @Override protected void onDraw(Canvas canvas) {
    if (isInEditMode()) return;
    if(mLayoutPoint == null) return;
    if (mCenterPoint == null) return;
    if (resizedBitmp == null || resizedBitmp.isRecycled()) return;
    canvas.save();
    Matrix m = null;
    if (mAttacher != null) {
      m = new Matrix();
      mAttacher.getDisplayMatrix(m);
    }
    if (mAttacher != null && m != null) {
      if (!mIsSaving) canvas.setMatrix(m);
      if (mIsShowOriginal) {
        canvas.drawBitmap(resizedBitmp, 0, 0, null);
        return;
      }

      if(bitmapLastModified != null && !bitmapLastModified.isRecycled()) {
        canvas.drawBitmap(bitmapLastModified, 0, 0, null);
      } else if(bitmapAfter != null && !bitmapAfter.isRecycled()) {
        canvas.drawBitmap(bitmapAfter, 0, 0, null);
      } else {
        canvas.drawBitmap(resizedBitmp, 0, 0, null);
      }

      canvas.restore();
      canvas.save();
      if (!mIsSaving && !mIsMoving) {
        if (mImg != null) {
          mImg.draw(canvas);
          mImg.drawRect(canvas);
        }
      }
      canvas.restore();
    } else {
      canvas.restore();
    }
  }

  /**
   * Runs on an io thread. Records the marker center, a level of alpha*2.5 and a size of marker
   * width*0.7 divided by the zoom. For example, alpha 0.4 gives level 1.0, passed as 0.00125, and
   * a 200px marker at zoom 2 gives size 70. It drops the redo entries and writes the warped result
   * into bitmapLastModified, leaving it uncommitted.
   */
  public void processBulgeBreast(float alpha) {
    Observable.create((ObservableOnSubscribe<Object>) e -> {
      Paint paint = new Paint();
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
      bitmapLastModified = bitmapAfter.copy(Bitmap.Config.ARGB_8888, bitmapAfter.isMutable());
      mLastData = new BreastData(
         new PointF(mImg.getCoords().x, mImg.getCoords().y),
         alpha * 2.5f,
         mImg.getSize() * 0.7f / mAttacher.getScale());
      // drop the redo entries beyond the current position
      for(int i = mDataHistory.size() - 1; i > mDataCurrentIndex; i--) {
        Logger.log("Robin removeIndex : " + i);
        mDataHistory.remove(i);
      }
      if(this.beautyProcess != null && this.bitmapAfter != null && !bitmapAfter.isRecycled()) {
        this.beautyProcess.storeBitmap(bitmapAfter, false);
        this.beautyProcess.initBulgeEye();
        this.beautyProcess.computeBulgeEye((int)mLastData.getPoint().x, (int)mLastData.getPoint().y, mLastData.getLevel() / 800f, (int)mLastData.getSize());
        bitmapLastModified = this.beautyProcess.getBitmap();
        this.beautyProcess.uninitBulgeEye();
      }
      e.onNext(new Object());
      e.onComplete();
    }).subscribeOn(Schedulers.io())
       .observeOn(AndroidSchedulers.mainThread())
       .subscribe(new Observer<Object>() {
           @Override
           public void onSubscribe(Disposable d) {
             if(pb_beauty != null) pb_beauty.setVisibility(VISIBLE);
          }

           @Override public void onNext(Object o) {
             if(mCallback != null) mCallback.onProgress(0, 0, 0, 0);
             if(pb_beauty != null) pb_beauty.setVisibility(GONE);
             // Marks the preview as pending; the next touch down, undo, redo or save turns it into
             // a history entry.
             isNeedSaveHistory = true;
             invalidate();
           }

           @Override
           public void onError(Throwable e) {
             Logger.log("Robin : " + e.getLocalizedMessage());
             e.printStackTrace();
           }

           @Override public void onComplete() {

           }
        });
  }

  /**
   * onSubscribe runs on the calling thread before the io step, so a pending preview is committed
   * first. For example, with size 2, index 0 and no preview, the index becomes 1 and two entries
   * are replayed. After a preview, the commit leaves the index at the last entry, so nothing is
   * redone.
   */
  public void redo() {
    Completable.create(event -> {
      if(mDataHistory.size() > mDataCurrentIndex + 1) {
        mDataCurrentIndex++;
        bitmapAfter = processBulgeBreastFromHistory(resizedBitmp, 1);
      }
      event.onComplete();
    }).subscribeOn(Schedulers.io())
       .observeOn(AndroidSchedulers.mainThread())
       .subscribe(new CompletableObserver() {
         @Override public void onSubscribe(Disposable d) {
           if(pb_beauty != null) pb_beauty.setVisibility(VISIBLE);
           if (bitmapLastModified != null && !bitmapLastModified.isRecycled()) {
             mDataHistory.add(++mDataCurrentIndex, mLastData);
             isNeedSaveHistory = false;
             bitmapLastModified.recycle();
             bitmapLastModified = null;
           }
         }

         @Override public void onComplete() {
           if(pb_beauty != null) pb_beauty.setVisibility(View.GONE);
           if(mCallback != null) mCallback.onProcessed();
           invalidate();
         }

         @Override public void onError(Throwable e) {
           if(pb_beauty != null) pb_beauty.setVisibility(View.GONE);
           e.printStackTrace();
           Logger.log("Robin error : " + e.getLocalizedMessage());
         }
       });
  }

  /**
   * Drops all history and any pending preview, and makes bitmapAfter a fresh copy of resizedBitmp.
   * Requires setData to have run.
   */
  public void reset() {
    if (bitmapAfter != null && !bitmapAfter.isRecycled()) {
      bitmapAfter.recycle();
    }
    bitmapAfter = resizedBitmp.copy(Bitmap.Config.ARGB_8888, resizedBitmp.isMutable());
    mDataHistory.clear();
    isNeedSaveHistory = false;
    mLastData = null;
    mDataCurrentIndex = -1;
    if (bitmapLastModified != null && !bitmapLastModified.isRecycled()) {
      bitmapLastModified.recycle();
      bitmapLastModified = null;
    }
    invalidate();
  }

  /**
   * Returns null while the original is shown. The Single fails when history, the cached thumbnail,
   * the marker or a working bitmap is missing or recycled. Otherwise it commits any pending
   * preview, resets zoom to 1 and replays all entries on a copy of bitmap.
   */
  public Single<Bitmap> saveBitmap(Bitmap bitmap) {
    if (mIsShowOriginal) return null;
    return Single.create(e -> {
      if (mDataHistory == null || CameraConfig.lastThumbnail == null || CameraConfig.lastThumbnail.isRecycled() || mImg == null
         || resizedBitmp == null || resizedBitmp.isRecycled() || bitmapAfter == null || bitmapAfter.isRecycled()) {
        Exception ep = new Exception("Save error : " + mDataHistory + " / " + mImg + " / " + resizedBitmp + " / " + bitmapAfter);
        e.onError(ep);
        if (pb_beauty != null) {
          pb_beauty.setVisibility(GONE);
        }
      } else {
        if(isNeedSaveHistory) {
          mDataHistory.add(++mDataCurrentIndex, mLastData);
          isNeedSaveHistory = false;
        }
        mAttacher.setScale(1f);
        mIsSaving = true;
        mPaint = null;
        // Scale from the resized to the full-size bitmap; for example, a 4000px thumbnail over a
        // 1000px resized bitmap gives 4, so points and sizes are multiplied by 4. The code uses
        // the cached thumbnail's width, so bitmap is expected to match it.
        float ratio = (float) CameraConfig.lastThumbnail.getWidth() / resizedBitmp.getWidth();
        if (resizedBitmp != null && !resizedBitmp.isRecycled()) {
          // The working bitmaps are recycled here, so the view cannot redraw the edit after a
          // save. processBulgeBreastFromHistory then skips the deferred recycle, because
          // bitmapAfter is already recycled.
          resizedBitmp.recycle();
        }
        if (bitmapAfter != null && !bitmapAfter.isRecycled()) {
          bitmapAfter.recycle();
        }
        MemoryLogger.logMemory();
        // replay the whole history on the full-size bitmap
        resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, bitmap.isMutable());
        Bitmap result = resultBitmap = processBulgeBreastFromHistory(resultBitmap, ratio);
        mIsSaving = false;
        e.onSuccess(result);
      }
    });
  }

  public void setActivity(Activity activity) {
    mActivity = activity;
    // The dialog is only built when an activity is supplied.
    if(mActivity != null) initDialog();
  }

  public void setAreaMoved(boolean isUse) {
    this.invalidate();
  }

  /**
   * For progress p, right = 1 - p/100 and left = 1 + p/100, each with a floor of 1. For example,
   * p=20 gives left 1.2 and right 1; p=-30 gives left 1 and right 1.3.
   */
  public void setBalance(int progress) {
    mRightBalance = 1.f - (float)progress / 100f;
    mLeftBalance = 1.f + (float)progress / 100f;
    if(mLeftBalance < 1) mLeftBalance = 1;
    if(mRightBalance < 1) mRightBalance = 1;
  }

  /**
   * Takes effect once: later calls are ignored after resizedBitmp is set, and null or recycled
   * input is ignored. initDisplay must come before mImg.load, because load sizes and places the
   * marker from mDisplayWidth and mDisplayHeight.
   */
  public void setData(Bitmap bitmap, int[] sizes, ProgressBar pb, BeautyListener callback) {
    if(resizedBitmp != null) return;
    if(bitmap == null || bitmap.isRecycled()) return;
    mCallback = callback;
    pb_beauty = pb;
    if (bitmap.getWidth() == sizes[0] && bitmap.getHeight() == sizes[1]) {
      resizedBitmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    } else {
      // scaled width is rounded up to an even value
      resizedBitmp = Bitmap.createScaledBitmap(bitmap, sizes[0] % 2 == 1 ? sizes[0] + 1 : sizes[0], sizes[1], true);
    }
    bitmapAfter = resizedBitmp.copy(Bitmap.Config.ARGB_8888, resizedBitmp.isMutable());
    setSize(sizes[0], sizes[1]);
    mImg = new AreaImg();
    mAttacher = new PhotoViewAttacher(this);
    setImageBitmap(resizedBitmp);
    setOnTouchListener(mOnTouchListener);
    mRightBalance = mLeftBalance = 1.f;
    initDisplay();
    if(mCallback != null) mCallback.onSizeChanged(resizedBitmp.getWidth(), resizedBitmp.getHeight());
    mImg.load(true, null, mScale);
  }

  public void setHideStatus(boolean isHide) {
    this.mIsHiding = isHide;
  }

  public void setLayoutSize(int width, int height) {
    mWidth = width;
    mHeight = height;
    mViewRect = new RectF(0, 0, mWidth, mHeight);
    invalidate();
  }

  /**
   * While true, touches go to the attacher and onDraw hides the marker.
   */
  public void setMoving(boolean mIsMoving) {
    this.mIsMoving = mIsMoving;
    invalidate();
  }

  /**
   * Writes into mLayoutPoint, so it needs the Activity constructor or an XML constructor and must
   * not follow destory.
   */
  public void setSize(int width, int height) {
    mLayoutPoint.set(width, height);
    initSize();
  }

  public void showOriginalBitmap(boolean flag) {
    mIsShowOriginal = flag;
    invalidate();
  }

  /**
   * onSubscribe first commits any pending preview, so undo right after a preview removes that
   * preview. For example, index 2 becomes 1 and two entries are replayed. At index -1 nothing
   * changes.
   */
  public void undo() {
    Completable.create(event -> {
      if(mDataCurrentIndex >= 0) {
        mDataCurrentIndex--;
        bitmapAfter = processBulgeBreastFromHistory(resizedBitmp, 1);
      }
      event.onComplete();
    }).subscribeOn(Schedulers.io())
       .observeOn(AndroidSchedulers.mainThread())
       .subscribe(new CompletableObserver() {
         @Override public void onSubscribe(Disposable d) {
           if(pb_beauty != null) pb_beauty.setVisibility(VISIBLE);
           if (bitmapLastModified != null && !bitmapLastModified.isRecycled()) {
             mDataHistory.add(++mDataCurrentIndex, mLastData);
             isNeedSaveHistory = false;
             bitmapLastModified.recycle();
             bitmapLastModified = null;
           }
         }

         @Override public void onComplete() {
           if(pb_beauty != null) pb_beauty.setVisibility(View.GONE);
           if(mCallback != null) mCallback.onProcessed();
           invalidate();
         }

         @Override public void onError(Throwable e) {
           if(pb_beauty != null) pb_beauty.setVisibility(View.GONE);
           e.printStackTrace();
           Logger.log("Robin error : " + e.getLocalizedMessage());
         }
       });
  }

  /**
   * Marker drawn over the photo. mOriginPoints holds the bitmap's corners and center as x,y pairs:
   * indices 0-1 top-left, 2-3 top-right, 4-5 bottom-right, 6-7 bottom-left, 8-9 center.
   * mAreaMatrix maps them into mPoints in view coordinates on every draw. The resize handle sits
   * near the bottom-right corner.
   */
  public class AreaImg {
    private final float SCREEN_MARGIN = 7.f;
    private RectF mContentRect;
    private RectF mOriginContentRect;
    private float mControllerWidth;
    private float mControllerHeight;
    private Bitmap mAreaBitmap;
    private Bitmap mControllerBitmap;
    private Paint mPaint;
    private float mScaleSize;
    private Matrix mAreaMatrix;
    private float[] mLastPoints;
    private float[] mOriginPoints;
    private float[] mPoints;
    private int mWidth;
    private int mHeight;
    private float mMinX;
    private float mMinY;
    private final int BUTTON_PADDING = LayoutHelper.getInstance(getContext()).convertDpIntToPx(7);
    private Paint mBorderPaint;
    private PointF mPoint;

    /**
     * Distance from the marker center, as last drawn, to (x, y).
     */
    private float caculateLength(float x, float y) {
      float x2 = mPoints[8];
      float y2 = mPoints[9];
      float lx = x - x2;
      float ly = y - y2;
      return (float) Math.sqrt(lx * lx + ly * ly);
    }

    /**
     * Angle of (x, y) around the marker center, in degrees from -180 to 180.
     */
    private float calculateDegree(float x, float y) {
      float x2 = mPoints[8];
      float y2 = mPoints[9];
      float lx = x - x2;
      float ly = y - y2;
      return (float) Math.toDegrees(Math.atan2(ly, lx));
    }

    // Center of the area in bitmap coordinates.
    private PointF getCoords() {
      // Undoes the display offset and zoom, then mScale. For example, center x 600, zoom 2,
      // display left -200 and mScale 1 give 300 + 100 = 400. The returned PointF is shared and
      // changes on each call.
      if(mPoint != null && mContentRect != null) {
        mPoint.set((mContentRect.centerX() / mAttacher.getScale() - mAttacher.getDisplayRect().left / mAttacher.getScale()) / mScale,
           (mContentRect.centerY() / mAttacher.getScale() - mAttacher.getDisplayRect().top / mAttacher.getScale()) / mScale);
      }
      return mPoint;
    }

    /**
     * On-screen marker width taken from the top-left and top-right x values of the last draw; 0
     * before the content rect exists.
     */
    private int getSize() {
      if(mContentRect == null) return 0;
      return (int)Math.abs(mPoints[2] - mPoints[0]);
    }

    /**
     * Tests the translated matrix against the view bounds using only the top-left and bottom-right
     * corners.
     */
    private boolean isAreaOutOfRange(float dx, float dy) {
      float[] points = new float[10];
      Matrix m = new Matrix(mAreaMatrix);
      m.postTranslate(dx, dy);
      m.mapPoints(points, mOriginPoints);
      return points[0] < 0 || points[1] < 0 || points[4] > getWidth() || points[5] > getHeight();
    }

    /**
     * Hit box around the bottom-right corner, padded by BUTTON_PADDING on every side and by
     * mRegionPadding on the right and bottom. The sine term shifts it by under 1px; for example,
     * scale 0.5 gives about -0.48.
     */
    private boolean isInController(float x, float y) {
      if(mContentRect == null) return false;
      float cx = mPoints[4] + (float) Math.sin(-mScaleSize);
      float cy = mPoints[5] + (float) Math.sin(-mScaleSize);
      RectF controller = new RectF(
         cx - mControllerWidth - BUTTON_PADDING,
         cy - mControllerHeight - BUTTON_PADDING,
         cx + mControllerWidth + BUTTON_PADDING + mRegionPadding,
         cy + mControllerHeight + BUTTON_PADDING + mRegionPadding);
      return controller.contains(x, y);
    }

    /**
     * Change in angle around the center between the last and current pointer positions, damped by
     * dividing by 1.7.
     */
    private float rotation(MotionEvent event) {
      float degree1 = calculateDegree(mLastPointX, mLastPointY);
      float degree2 = calculateDegree(event.getX(), event.getY());
      return (degree2 - degree1) / 1.7f;
    }

    /**
     * The factor is the pointer's distance to the center over the top-left corner's distance to
     * the center. For example, 120/100 gives 1.2, and mScaleSize 0.5 becomes 0.6. It is applied
     * about the center only if it stays within MIN..MAX and both tested corners stay inside the
     * view.
     */
    private void setController(MotionEvent event) {
      float oldLength = caculateLength(mPoints[0], mPoints[1]);
      float newLength = caculateLength(event.getX(), event.getY());
      float offset = oldLength - newLength;
      if (Math.sqrt(offset * offset) > 0) {
        float currentScaleSize = newLength / oldLength;
        float tempScaleSize = mScaleSize * currentScaleSize;
        if (tempScaleSize >= MIN_SCALE_SIZE && tempScaleSize <= MAX_SCALE_SIZE) {
          float[] vals = new float[10];
          Matrix m = new Matrix(mAreaMatrix);
          m.postScale(currentScaleSize, currentScaleSize, mPoints[8], mPoints[9]);
          m.mapPoints(vals, mOriginPoints);
          if (!(vals[0] < 0) && !(vals[1] < 0) && !(vals[4] > getWidth()) && !(vals[5] > getHeight())) {
            mAreaMatrix.postScale(currentScaleSize, currentScaleSize, mPoints[8], mPoints[9]);
            mScaleSize = tempScaleSize;
          }
        }
      }
    }

    /**
     * A value outside MIN..MAX is ignored, leaving the matrix unscaled and mScaleSize at the value
     * load set.
     */
    private void setInitScale(float scaleValue) {
      if (scaleValue >= MIN_SCALE_SIZE && scaleValue <= MAX_SCALE_SIZE) {
        mAreaMatrix.postScale(scaleValue, scaleValue, mPoints[8], mPoints[9]);
        mScaleSize = scaleValue;
      }
    }

    /**
     * hW and hH are half the marker size times the given scale. A position is rejected when the
     * marker would lie wholly beyond SCREEN_MARGIN of a display edge. Otherwise the matrix is
     * translated by the top-left point, after any initial scale.
     */
    private boolean setPos(float x, float y, float scaleX, float scaleY) {
      float hW = (mWidth / 2) * scaleX;
      float hH = (mHeight / 2) * scaleY;
      float minX = x - hW;
      float minY = y - hH;
      if((minX > mDisplayWidth - SCREEN_MARGIN) || x + hW < SCREEN_MARGIN) return false;
      if((minY > mDisplayHeight - SCREEN_MARGIN) || y + hH < SCREEN_MARGIN) return false;
      mMinX = minX;
      mMinY = minY;
      mAreaMatrix.postTranslate(mMinX, mMinY);
      return true;
    }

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
     * Refreshes mPoints and mContentRect from the matrix before drawing, so hit tests, getSize and
     * getCoords use the last drawn position.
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

    /**
     * For example, side 100 gives 100 - 70.71 = 29.29, truncated to 29 and halved by integer
     * division to 14. The handle is centered 14px up and left of the bottom-right corner.
     */
    public void drawRect(Canvas canvas) {
      if (mControllerBitmap != null && !mControllerBitmap.isRecycled() && mAreaMatrix != null) {
        float side = mPoints[2] - mPoints[0];
        // offset of the resize handle from the area's corner
        double v = (int) (side - Math.sqrt(Math.pow(side, 2) / (double) 2)) / 2;
        canvas.drawBitmap(
           mControllerBitmap,
           mPoints[4] - (int) v - mControllerWidth / 2,
           mPoints[5] - (int) v - mControllerHeight / 2, mBorderPaint);
      }
    }

    public Bitmap getBitmap() {
      return mAreaBitmap;
    }

    /**
     * Decodes the marker and handle drawables again, recycling the previous ones. Without a usable
     * point, x starts at 2/5 (left) or 4/5 of the cached width, using integer division. The arrays
     * and matrix are created only on the first load and reused after.
     */
    public void load(boolean isLeft, PointF point, float scale) {
      if (mAreaBitmap != null && !mAreaBitmap.isRecycled()) {
        mAreaBitmap.recycle();
        mAreaBitmap = null;
      }
      mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_keep_24dp);
      mWidth = mAreaBitmap.getWidth();
      mHeight = mAreaBitmap.getHeight();

      if (mControllerBitmap != null && !mControllerBitmap.isRecycled()) {
        mControllerBitmap.recycle();
        mControllerBitmap = null;
      }

      mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_resize_24dp);
      mControllerWidth = mControllerBitmap.getWidth();
      mControllerHeight = mControllerBitmap.getHeight();

      float startPosX, startPosY;
      if(point == null || point.x == 0 || point.y == 0) {
        startPosX = isLeft ? HtmlHelper.cachedPoint.x / 5 * 2 : HtmlHelper.cachedPoint.x / 5 * 4;
        startPosY = (HtmlHelper.cachedPoint.y - HtmlHelper.pixelHeight) / 2;
      } else {
        startPosX = point.x + mAttacher.getDisplayRect().left;
        startPosY = point.y + mAttacher.getDisplayRect().top;
      }
      mScale = scale;
      // Scale used for the placement bounds: 0.2 times the larger display side over the larger
      // marker side. For example, 2340/72*0.2 = 6.5.
      float ratio = (float) ((float) Math.max(mDisplayWidth, mDisplayHeight) / Math.max(mWidth, mHeight) * 0.2);
      mScaleSize = 0.5f;
      float width = mWidth;
      float height = mHeight;
      if (mOriginPoints == null) {
        mOriginPoints = new float[]{ 0, 0, width, 0, width, height, 0, height, width / 2, height / 2 };
      }
      if (mOriginContentRect == null) {
        mOriginContentRect = new RectF(0, 0, width, height);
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
      // Initial scale from the marker-to-display ratios. For example, a width ratio of 0.6 gives
      // min(0.3/0.6, 1) = 0.5, which is within bounds and applied. The result of each branch goes
      // through setInitScale's MIN..MAX check.
      float dwRatio = (float) mWidth / mDisplayWidth;
      float dhRatio = (float) mHeight / mDisplayHeight;
      if (dwRatio < 0.25f && dhRatio < 0.25f) {
        float dRatio = dwRatio < dhRatio ? dhRatio : dwRatio;
        float r = Math.min(0.25f / dRatio, 1);
        setInitScale(r);
      } else if (dwRatio >= 0.5f || dhRatio >= 0.5f) {
        if (dwRatio >= 0.5f) {
          float r = Math.min(0.3f / dwRatio, 1);
          setInitScale(r);
        } else {
          float r = Math.min(0.3f / dhRatio, 1);
          setInitScale(r);
        }
      }
      setPos(startPosX, startPosY, ratio, ratio);
    }

    /**
     * No bounds check here; the touch listener calls isAreaOutOfRange first.
     */
    public void setMove(float dx, float dy) {
      mAreaMatrix.postTranslate(dx, dy);
    }

    /**
     * mPoint is created once and reused by getCoords.
     */
    private AreaImg() {
      mPaint = new Paint();
      mPaint.setAntiAlias(true);
      mPaint.setFilterBitmap(true);
      mPoint = new PointF();

      mBorderPaint = new Paint();
      mBorderPaint.setAntiAlias(true);
      mBorderPaint.setFilterBitmap(true);

      mBorderPaint.setColor(Color.WHITE);
      mBorderPaint.setStrokeWidth(4);

    }
  }

}
