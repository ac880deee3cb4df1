/*
 * Applies face warps to a bitmap in a chain. The native JPBeauty engine does an eye bulge first,
 * then nose lift, face lift and smile run as mesh warps drawn with Canvas.drawBitmapMesh, each
 * stage feeding the next. setSource stores the source bitmap and builds the warp helpers, and
 * setFaceData supplies the landmarks. The level setters store a level and, when allowed, start
 * ProcessTask, which runs applyBeauty on the source in the background, keeps the output in
 * resultBitmap and then reports onProcessed. processAsync runs the same chain once on another
 * bitmap, scaling the landmarks by its width ratio to the source. release frees the native engine
 * and the helpers.
 */
package com.zenvilin.album.camera.edit.beauty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import com.getkeepsafe.relinker.ReLinker;
import com.cysavan.android.jni.JPBeauty;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.FaceLiftView;
import com.zenvilin.album.camera.ui.NoseLiftView;
import com.zenvilin.album.camera.ui.SmileView;
import com.zenvilin.base.util.BackgroundTask;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.WeakHandler;

import io.reactivex.Single;

import java.util.ArrayList;

public class BeautyProcessor implements ImageSaver.SaveCallback {
    /**
     * Native engine for the eye bulge; the load-failure listener sets it to null, after which
     * applyBeauty skips the bulge stage.
     */
    private JPBeauty beautyEngine;
    private Callback callback;
    /**
     * Bitmap given to setSource; the mesh stages never recycle it, so it stays usable as the input
     * of each new ProcessTask run.
     */
    private Bitmap sourceBitmap;
    /**
     * Output of the latest run; it can be the very same object as sourceBitmap when no stage
     * changed the image, which is why every recycle of it first compares against sourceBitmap.
     */
    private Bitmap resultBitmap;
    private Bitmap backupBitmap;
    private FaceLiftView.FaceLift faceLift;
    private NoseLiftView.NoseLift noseLift;
    private Context context;
    private RectF faceRect;

    /**
     * Strengths are passed to each helper's initVetex when its mesh is built and are set only in
     * setSource.
     */
    private int faceLiftStrength;
    private int noseLiftStrength;
    private int smileStrength;

    /**
     * Levels come from the setters and are passed to the helpers' process calls on every run.
     */
    private int faceLiftLevel;
    private int noseLiftLevel;
    private int smileLevel;
    /**
     * Bulge factor for computeBulgeEye, set by setScale as the slider value divided by 800, so 400
     * gives 0.5.
     */
    private double scale;

    private SmileView.Smile smile;
    private FaceData faceData;

    /**
     * Set when a ProcessTask starts and cleared in onPostExecute; the level setters start no new
     * run while it is set.
     */
    private boolean processing;
    /**
     * Shared anti-aliased, dithered, filtering paint for every mesh draw; a mesh stage draws
     * nothing while it is null, so setSource must run before any warp.
     */
    private Paint paint;

    /**
     * Loads the native engine through ReLinker; if the library fails to load, the listener tears
     * the engine down and clears the field.
     */
    public BeautyProcessor(Context context) {
        new WeakHandler();
        this.context = context;
        beautyEngine = new JPBeauty(context, new ReLinker.LoadListener() {
            @Override
            public void success() {
            }

            @Override
            public void failure(Throwable error) {
                beautyEngine.uninitAll();
                beautyEngine = null;
            }
        });
    }

    /**
     * Rebuilds each helper's mesh for sourceBitmap at the stored strengths; faceLift and noseLift
     * must be non-null, which setSource ensures, while smile may be absent when its strength was
     * 0.
     */
    private void initVertices() {
        faceLift.initVetex(sourceBitmap, faceLiftStrength);
        noseLift.initVetex(sourceBitmap, noseLiftStrength);
        if (this.smile != null) {
            this.smile.initVetex(sourceBitmap, smileStrength);
        }
    }

    /**
     * Runs the stages in a fixed order, eye bulge, nose lift, face lift, smile, each taking the
     * previous output as input, and skips a stage whose landmarks, helper or paint are missing.
     * Each mesh stage draws into a new ARGB_8888 bitmap and recycles its input unless that input
     * is sourceBitmap. Returns null for a null or recycled input, and the input itself when no
     * stage ran.
     */
    private Bitmap applyBeauty(Bitmap bitmap, PointF leftEyePos, PointF rightEyePos, PointF leftFaceEdgePos, PointF rightFaceEdgePos, PointF noseBasePos, ArrayList<PointF> mouthCorners, ArrayList<Float> mouthDistances, float faceWidth, float faceHeight, RectF face, float ratio) {
        // Do eye bulge first
        Bitmap tempBmp = bitmap;

        if (bitmap == null) return null;
        if (bitmap.isRecycled()) return null;

        // Both eye points and a loaded engine are needed; otherwise tempBmp stays the input bitmap
        // for the next stage.
        if (leftEyePos != null
                && rightEyePos != null
                && beautyEngine != null) {

            if (bitmap != null && !bitmap.isRecycled()) {
                // The bitmap is stored in the engine, both bulges are computed on it, getBitmap
                // reads the result, and uninitBulgeEye then frees the bulge state, so this order
                // must be kept.
                beautyEngine.storeBitmap(bitmap, false);
                beautyEngine.initBulgeEye();

                // The bulge radius is a seventh of the face width after the int cast, so a
                // 350.6-px face gives 350 / 7 = 50; scale sets the strength.
                beautyEngine.computeBulgeEye((int) leftEyePos.x, (int) leftEyePos.y, scale, (int) faceWidth / 7);
                beautyEngine.computeBulgeEye((int) rightEyePos.x, (int) rightEyePos.y, scale, (int) faceWidth / 7);
                tempBmp = beautyEngine.getBitmap();

                beautyEngine.uninitBulgeEye();
            }
        }

        // Do nose lift
        if (noseLift != null
                && leftFaceEdgePos != null
                && rightFaceEdgePos != null
                && noseBasePos != null) {

            if (tempBmp != null && !tempBmp.isRecycled()) {
                // The nose base and both face edges place the nose mesh before its vertices are
                // computed.
                noseLift.setCoords(noseBasePos, leftFaceEdgePos, rightFaceEdgePos);

                // A null vertex array skips this stage and leaves tempBmp unchanged.
                float[] vs = noseLift.processNoseResizing(tempBmp, noseLiftLevel, 1.0f, 1.0f, 1.0f);

                if (vs != null
                        && paint != null) {
                    Bitmap bmp = Bitmap.createBitmap(tempBmp.getWidth(), tempBmp.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    // drawBitmapMesh needs at least (meshWidth + 1) * (meshHeight + 1) x,y pairs
                    // in vs, which come from the mesh that initVetex built for this helper.
                    canvas.drawBitmapMesh(tempBmp, noseLift.getMeshWidth(), noseLift.getMeshHeight(), vs, 0, null, 0, paint);

                    if (tempBmp != bmp) {
                        // The previous stage's output is freed because only the new bitmap is
                        // kept; sourceBitmap is spared so later runs can start from it again.
                        if (tempBmp != null
                                && !tempBmp.isRecycled()
                                && tempBmp != sourceBitmap) {
                            tempBmp.recycle();
                        }

                        tempBmp = bmp;
                    }
                }

            }
        }

        // Do face lift
        if (faceLift != null
                && faceWidth != 0
                && faceHeight != 0) {

            if (tempBmp != null && !tempBmp.isRecycled()) {
                float[] vs = faceLift.processFaceResizing(tempBmp,
                        faceLiftLevel,
                        face,
                        (int)faceWidth,
                        (int)faceHeight,
                        1.0f);

                if (vs != null
                        && paint != null) {
                    Bitmap bmp = Bitmap.createBitmap(tempBmp.getWidth(), tempBmp.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    canvas.drawBitmapMesh(tempBmp, faceLift.getMeshWidth(), faceLift.getMeshHeight(), vs, 0, null, 0, paint);

                    if (tempBmp != bmp) {
                        if (tempBmp != null
                                && !tempBmp.isRecycled()
                                && tempBmp != sourceBitmap) {
                            tempBmp.recycle();
                        }

                        tempBmp = bmp;
                    }
                }
            }
        }

        if (smile != null) {
            // Needs two mouth corners and at least one distance, which FaceData fills only when
            // both mouth landmarks were found.
            if (mouthCorners != null
                    && mouthDistances != null
                    && mouthCorners.size() >= 2
                    && mouthDistances.size() >= 1) {

                if (tempBmp != null && !tempBmp.isRecycled()) {
                    // Only the first distance, the horizontal gap between the corners, is passed
                    // on.
                    float[] vs = smile.processSmile(tempBmp,
                            smileLevel,
                            mouthCorners.get(0),
                            mouthCorners.get(1),
                            mouthDistances.get(0),
                            1.0f,
                            1.0f,
                            1.0f);

                    if (vs != null
                            && paint != null) {
                        Bitmap bmp = Bitmap.createBitmap(tempBmp.getWidth(), tempBmp.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        canvas.drawBitmapMesh(tempBmp, smile.getMeshWidth(), smile.getMeshHeight(), vs, 0, null, 0, paint);

                        if (tempBmp != bmp) {
                            if (tempBmp != null
                                    && !tempBmp.isRecycled()
                                    && tempBmp != sourceBitmap) {
                                tempBmp.recycle();
                            }

                            tempBmp = bmp;
                        }
                    }
                }
            }
        }

        return tempBmp;
    }

    /**
     * Frees the backup bitmap, the face-lift helper and the native engine, and drops the other
     * helpers, the paint and the callback; sourceBitmap and resultBitmap are left as they are.
     * setSource rebuilds the helpers and paint, but the engine is only created in the constructor,
     * so the eye bulge stays off after this.
     */
    public void release() {
        if (backupBitmap != null && !backupBitmap.isRecycled()) {
            backupBitmap.recycle();
            backupBitmap = null;
        }

        if (noseLift != null) {
            noseLift = null;
        }

        if (faceLift != null) {
            faceLift.destory();
            faceLift = null;
        }

        if (beautyEngine != null) {
            beautyEngine.uninitAll();
            beautyEngine = null;
        }

        smile = null;
        paint = null;
        faceRect = null;
        callback = null;

        MemoryLogger.logMemory();
    }

    /**
     * May return sourceBitmap itself, or null after a run with no usable source.
     */
    public Bitmap getResult() {
        return resultBitmap;
    }

    /**
     * After a save, this notifies the callback, rebuilds the meshes for sourceBitmap and frees the
     * backup bitmap; initVertices needs faceLift and noseLift, so this must not follow release.
     */
    @Override
    public void onUriSaved(Uri uri, Bitmap bitmap) {
        Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();

        if (callback != null) {
            callback.onSaveComplete();
        }

        initVertices();

        if (backupBitmap != null && !backupBitmap.isRecycled()) {
            backupBitmap.recycle();
            backupBitmap = null;
        }
    }

    @Override
    public void onFileSaved(Uri uri, boolean overwrite) {
    }

    /**
     * Reruns at the current levels without the processing and source checks the setters make; with
     * no face data it only reports onProcessed.
     */
    public void refresh() {
        if (faceData != null) {
            new ProcessTask().execute();
        } else if (callback != null) {
            callback.onProcessed();
        }
    }

    /**
     * Stores the bulge factor, for example 200 / 800 = 0.25. A run starts only when load is true,
     * face data is set, no run is active and the source is usable; otherwise onProcessed is
     * reported at once with the result unchanged.
     */
    public void setScale(int scale, boolean load) {
        this.scale = (double) scale / 800.0;

        if (faceData != null
                && load
                && !processing
                && sourceBitmap != null
                && !sourceBitmap.isRecycled()) {
            new ProcessTask().execute();
        } else {
            if (callback != null) {
                callback.onProcessed();
            }
        }
    }

    /**
     * Stores the face-lift level and then gates the run exactly like setScale.
     */
    public void setFaceLiftLevel(int level, boolean load) {
        this.faceLiftLevel = level;

        if (faceData != null
                && load
                && !processing
                && sourceBitmap != null
                && !sourceBitmap.isRecycled()) {
            new ProcessTask().execute();
        } else {
            if (callback != null) {
                callback.onProcessed();
            }
        }
    }

    /**
     * Stores the nose-lift level and then gates the run exactly like setScale.
     */
    public void setNoseLiftLevel(int level, boolean load) {
        this.noseLiftLevel = level;

        if (faceData != null
                && load
                && !processing
                && sourceBitmap != null
                && !sourceBitmap.isRecycled()) {
            new ProcessTask().execute();
        } else {
            if (callback != null) {
                callback.onProcessed();
            }
        }
    }

    /**
     * Stores the smile level and then gates the run exactly like setScale.
     */
    public void setSmileLevel(int level, boolean load) {
        this.smileLevel = level;

        if (faceData != null
                && load
                && !processing
                && sourceBitmap != null
                && !sourceBitmap.isRecycled()) {
            new ProcessTask().execute();
        } else {
            if (callback != null) {
                callback.onProcessed();
            }
        }
    }

    /**
     * Runs applyBeauty on sourceBitmap with the stored face data, swaps the output into
     * resultBitmap and reports onProcessed, clearing processing there.
     */
    private class ProcessTask extends BackgroundTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            processing = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (sourceBitmap != null
                    && !sourceBitmap.isRecycled()) {
                // getLeftEarTip and getRightCheek return FaceData's left and right eye points,
                // which the bulge stage centers on.
                Bitmap bmp = applyBeauty(sourceBitmap,
                        faceData.getLeftEarTip(),
                        faceData.getRightCheek(),
                        faceData.getLeftFaceEdge(),
                        faceData.getRightFaceEdge(),
                        faceData.getNoseBase(),
                        faceData.getMouthCorners(),
                        faceData.getMouthDistances(),
                        faceData.getWidth(),
                        faceData.getHeight(),
                        faceRect,
                        1.0f);

                // The old result is recycled before being replaced, unless it is sourceBitmap
                // itself, which applyBeauty hands back when no step ran.
                if (resultBitmap != null
                        && resultBitmap != sourceBitmap
                        && resultBitmap != bmp
                        && !resultBitmap.isRecycled()) {
                    resultBitmap.recycle();
                    resultBitmap = null;
                }

                resultBitmap = bmp;
            } else {
                // With no usable source the old result is freed and cleared, so getResult then
                // returns null.
                if (resultBitmap != null
                        && resultBitmap != sourceBitmap
                        && !resultBitmap.isRecycled()) {
                    resultBitmap.recycle();
                    resultBitmap = null;
                }

                resultBitmap = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When onPostExecute runs off the main thread, the callback is posted to the UI thread
            // if context is an Activity, and is called on the current thread otherwise.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onProcessed();

                                // processing is cleared inside the callback check, so it stays set
                                // when no callback is registered.
                                processing = false;
                                MemoryLogger.logMemory();
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onProcessed();

                        processing = false;
                        MemoryLogger.logMemory();
                    }
                }
            } else {
                if (callback != null) {
                    callback.onProcessed();

                    processing = false;
                    MemoryLogger.logMemory();
                }
            }
        }
    }

    /**
     * Returns a Single that, on subscribe, frees the previous result, maps each landmark from
     * sourceBitmap coordinates onto source, builds fresh warp helpers for source and emits
     * applyBeauty's output. It errors when face data or a usable source is missing. sourceBitmap
     * must already be set, because the ratio divides by its width.
     */
    public Single<Bitmap> processAsync(Bitmap source) {
        return Single.create(emitter -> {
            if (resultBitmap != null
                    && resultBitmap != sourceBitmap
                    && !resultBitmap.isRecycled()) {
                resultBitmap.recycle();
                resultBitmap = null;
            }

            MemoryLogger.logMemory();

            if (faceData == null || source == null || source.isRecycled()) {
                emitter.onError(new IllegalStateException("No face data or usable source bitmap"));
                return;
            }

            // Face data was detected on the source bitmap, so scale it by the width ratio
            float ratio = (float) source.getWidth() / sourceBitmap.getWidth();
            // A 1000-px-wide sourceBitmap and a 4000-px source give a ratio of 4, so a 200-px face
            // becomes 800 px; heights and y values use the same ratio.
            float newWidth = faceData.getWidth() * ratio;
            float newHeight = faceData.getHeight() * ratio;

            PointF leftEarTip = null;
            PointF rightCheek = null;

            // Eye points are scaled only as a pair; if either is missing, both stay null and the
            // bulge is skipped.
            if (faceData.getLeftEarTip() != null
                    && faceData.getRightCheek() != null) {
                leftEarTip = new PointF(faceData.getLeftEarTip().x * ratio, faceData.getLeftEarTip().y * ratio);
                rightCheek = new PointF(faceData.getRightCheek().x * ratio, faceData.getRightCheek().y * ratio);
            }

            PointF leftFaceEdge = null;
            PointF rightFaceEdge = null;
            PointF noseBase = null;

            // Face edges and nose base are scaled only together, matching the nose-lift check in
            // applyBeauty.
            if (faceData.getLeftFaceEdge() != null
                    && faceData.getRightFaceEdge() != null
                    && faceData.getNoseBase() != null) {
                leftFaceEdge = new PointF(faceData.getLeftFaceEdge().x * ratio, faceData.getLeftFaceEdge().y * ratio);
                rightFaceEdge = new PointF(faceData.getRightFaceEdge().x * ratio, faceData.getRightFaceEdge().y * ratio);
                noseBase = new PointF(faceData.getNoseBase().x * ratio, faceData.getNoseBase().y * ratio);
            }

            ArrayList<PointF> mouthCorners = null;
            ArrayList<Float> mouthDistances = null;

            // Distances are rebuilt from the scaled corners the same way FaceData builds them: the
            // horizontal gap, then 0.
            if (faceData.getMouthCorners() != null
                    && faceData.getMouthDistances() != null
                    && faceData.getMouthCorners().size() > 1) {

                mouthCorners = new ArrayList<>();

                mouthCorners.add(new PointF(faceData.getMouthCorners().get(0).x * ratio, faceData.getMouthCorners().get(0).y * ratio));
                mouthCorners.add(new PointF(faceData.getMouthCorners().get(1).x * ratio, faceData.getMouthCorners().get(1).y * ratio));

                mouthDistances = new ArrayList<>();
                mouthDistances.add(Math.abs(mouthCorners.get(0).x - mouthCorners.get(1).x));
                mouthDistances.add(0.0f);
            }

            RectF face = null;

            // faceRect is set only when face data had a position, so getPosition is non-null here;
            // the copy's bounds are replaced with the scaled position and size.
            if (faceRect != null) {
                face = new RectF(faceRect);
                face.set(faceData.getPosition().x * ratio, faceData.getPosition().y * ratio, faceData.getPosition().x * ratio + newWidth, faceData.getPosition().y * ratio + newHeight);
            }

            // The new helpers replace the shared fields with meshes built on source, so a later
            // ProcessTask uses them until initVertices runs again; smile is always created here,
            // unlike in setSource.
            noseLift = new NoseLiftView.NoseLift(context);
            faceLift = new FaceLiftView.FaceLift(context);
            smile = new SmileView.Smile(context);
            noseLift.initVetex(source, noseLiftStrength);
            faceLift.initVetex(source, faceLiftStrength);
            smile.initVetex(source, smileStrength);

            emitter.onSuccess(applyBeauty(
                    source,
                    leftEarTip,
                    rightCheek,
                    leftFaceEdge,
                    rightFaceEdge,
                    noseBase,
                    mouthCorners,
                    mouthDistances,
                    newWidth,
                    newHeight,
                    face,
                    ratio
            ));
        });
    }

    /**
     * Ignores a null or recycled source. Otherwise it stores the source, callback and strengths,
     * creates any missing helpers and the shared paint, and rebuilds the meshes. The smile helper
     * is created only for a nonzero strength, so with 0 the smile stage is skipped.
     */
    public void setSource(Bitmap source, int faceLiftStrength, int noseLiftStrength, int smileStrength, Callback callback) {
        if (source == null || source.isRecycled()) {
            return;
        }

        this.sourceBitmap = source;

        this.callback = callback;

        if (this.faceLift == null) {
            this.faceLift = new FaceLiftView.FaceLift(context);
        }

        if (this.noseLift == null) {
            this.noseLift = new NoseLiftView.NoseLift(context);
        }

        if (this.smile == null && smileStrength != 0) {
            this.smile = new SmileView.Smile(context);
        }

        if (this.paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
        }

        this.faceLiftStrength = faceLiftStrength;
        this.noseLiftStrength = noseLiftStrength;
        this.smileStrength = smileStrength;

        initVertices();
    }

    /**
     * Stores the face and, when it has a position, loads its landmarks and builds faceRect from
     * position and size, so position (100, 50) and size 200x240 give (100, 50, 300, 290). A face
     * without a position keeps the previous faceRect.
     */
    public void setFaceData(FaceData face) {
        faceData = face;

        if (faceData != null
                && faceData.getPosition() != null) {
            faceData.loadLandmarks();

            faceRect = new RectF(faceData.getPosition().x, faceData.getPosition().y, faceData.getPosition().x + faceData.getWidth(), faceData.getPosition().y + faceData.getHeight());
        }
    }

    /**
     * onProcessed follows every setter or refresh call, either at once or when the run ends;
     * onSaveComplete follows a saved URI.
     */
    public interface Callback {
        void onProcessed();

        void onSaveComplete();
    }
}
