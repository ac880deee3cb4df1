/*
 * Runs face-based beauty adjustments on a photo in an editing screen and lets the user compare the
 * result with the untouched source. layoutViews copies the incoming bitmap, creates a
 * BeautyProcessor and starts face detection in the background. onFaceDetected then takes one face,
 * hands a FaceData and the copy to the processor, and enables only the sliders that face supports.
 * Releasing a slider sends its value to the processor, and the onProcessed callback shows the
 * result and re-enables the controls. The spinner's visibility serves as a busy flag shared by the
 * slider listener, applyEffect and onClickView, and the inherited locked flag, held while the
 * secondary button is pressed, blocks all three.
 */
package com.zenvilin.album.camera.edit.beauty;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.ui.NaturalDialog;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.ViewRecycler;

import io.reactivex.Single;

/**
 * Passed to the processor as its Callback in applyFaceBeauty's setSource call; onProcessed is
 * where the controls disabled for a slider run are restored.
 */
public class FragmentAutoBeauty extends JPBeautyFragment implements BeautyProcessor.Callback {

    /**
     * Written by the detection task on a background thread and read on the main thread in
     * onFaceDetected; stays null if detection was skipped or the bitmap was unusable.
     */
    private SparseArray<Face> detectedFaces;
    /**
     * A non-null value is what lets applyEffect proceed and what re-enables the sliders at the end
     * of onFaceDetected.
     */
    private Face detectedFace;
    /**
     * Built from detectedFace and bitmap; its hasEars, hasFaceEdges and hasMouthDistance results
     * decide which sliders stay usable.
     */
    private FaceData beautyParams;
    private SeekBar seekBarIntensity, seekBarWhiten, seekBarSoften, seekBarSmooth;
    private TextView labelIntensity, labelWhiten, labelSoften, labelSmooth;
    private ConstraintLayout layoutContainer;
    private ImageView previewImage;
    /**
     * Separate copy made in layoutViews and given to the processor as its source, so the inherited
     * bitmap stays unprocessed for the press-to-compare view; this is the bitmap releaseResources
     * recycles.
     */
    private Bitmap originalBitmap;
    private BeautyProcessor beautyProcessor;
    /**
     * Start false and are only set in applyFaceBeauty, so until then setSeekBarsEnabled toggles
     * only the intensity slider.
     */
    private boolean supportsSoften, supportsWhiten, supportsSmooth;
    /**
     * VISIBLE means a detection or processing run is in flight; every guard compares against
     * VISIBLE, so INVISIBLE and GONE both count as idle.
     */
    private ProgressBar progressBar3;
    /**
     * Captured in layoutViews; it is the detector's context and the dialog's owner, and is checked
     * for NaturalActivity before detection.
     */
    private Activity hostActivity;
    /**
     * Built once in layoutViews and shown only when detection yields no face.
     */
    private NaturalDialog faceFailDialog;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_beauty_auto;
    }


    /**
     * Only the end of a drag matters; progress changes during the drag are ignored, so one
     * processor update is started per gesture.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (exiting) {
                return;
            }

            if (locked) {
                return;
            }

            // A missing spinner also blocks the update, because its visibility is the only guard
            // against starting a second run while one is busy.
            if (progressBar3 == null || progressBar3.getVisibility() == View.VISIBLE) {
                return;
            }

            // Sliders, spinner and secondary button are put into their busy state before the
            // processor call; onProcessed reverses all three, so they stay busy until that
            // callback arrives.
            setSeekBarsEnabled(false);

            if (progressBar3 != null) {
                progressBar3.setVisibility(View.VISIBLE);
            }
            if (secondaryButton != null) {
                secondaryButton.setEnabled(false);
            }

            // Each slider maps to one processor setter and passes its raw progress; the second
            // argument is true here, while applyFaceBeauty passes false to every setter and then
            // calls refresh once.
            switch (seekBar.getId()) {
                case R.id.seek_intensity:
                    if (beautyProcessor != null) {
                        beautyProcessor.setFaceLiftLevel(seekBar.getProgress(), true);
                    }
                    break;
                case R.id.seek_whiten:
                    if (beautyProcessor != null) {
                        beautyProcessor.setSmileLevel(seekBar.getProgress(), true);
                    }
                    break;
                case R.id.seek_soften:
                    if (beautyProcessor != null) {
                        beautyProcessor.setScale(seekBar.getProgress(), true);
                    }
                    break;
                case R.id.seek_smooth:
                    if (beautyProcessor != null) {
                        beautyProcessor.setNoseLiftLevel(seekBar.getProgress(), true);
                    }
                    break;
            }
        }
    };

    /**
     * Attached to the root view, the preview and the secondary button; unless exiting it returns
     * true for all of them, so their touches are consumed, but only the secondary button changes
     * any state.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }

            if (v.getId() == R.id.btn_secondary) {
                int action = event.getAction();

                // Masking strips the pointer index bits; events from extra fingers come out as
                // ACTION_POINTER_DOWN or ACTION_POINTER_UP and fall through unhandled.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // While locked, slider releases, clicks and applyEffect are ignored,
                        // so the preview cannot be replaced during the compare.
                        locked = true;
                        secondaryButton.setBackgroundResource(R.drawable.btn_panel_secondary_locked);
                        // show bitmap
                        if (bitmap != null && !bitmap.isRecycled()) {
                            previewImage.setImageBitmap(bitmap);
                            previewImage.invalidate();
                        }

                        break;
                    // ACTION_CANCEL is handled like ACTION_UP so a gesture taken over by a parent
                    // still clears locked; otherwise sliders, clicks and applyEffect would stay
                    // ignored.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        locked = false;
                        secondaryButton.setBackgroundResource(R.drawable.btn_panel_secondary_unlocked);
                        // show processed image
                        if (beautyProcessor.getResult() != null && !beautyProcessor.getResult().isRecycled()) {
                            previewImage.setImageBitmap(beautyProcessor.getResult());
                            previewImage.invalidate();
                        }

                        break;
                }
            }
            return true;
        }
    };

    public static FragmentAutoBeauty newInstance() {
        return new FragmentAutoBeauty();
    }

    /**
     * Frees what this fragment created itself: the processor, the originalBitmap copy and the view
     * tree; the inherited bitmap is not recycled here.
     */
    @Override
    protected void releaseResources() {
        if (beautyProcessor != null) {
            beautyProcessor.release();
            beautyProcessor = null;
        }

        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }

        if (root != null) {
            ViewRecycler.recycleView(root);
        }

        // With seekBarListener null, a later applyFaceBeauty call no longer attaches slider
        // listeners.
        seekBarListener = null;
        touchListener = null;
        detectedFace = null;
        if (detectedFaces != null) {
            detectedFaces.clear();
            detectedFaces = null;
        }

        beautyParams = null;
        faceFailDialog = null;
    }

    @Override
    protected void init() {

    }

    /**
     * Sliders and the secondary button start disabled here; onFaceDetected and onProcessed are
     * what enable them.
     */
    @Override
    protected void layoutViews(View view) {
        // Posted so the check runs after the view is laid out; without a usable bitmap the
        // fragment detaches itself and reports done to the edit callback.
        view.post(() -> {
            if (!hasValidBitmap()) {
                // Close fragment
                detachFragment();

                if (editCallback != null) {
                    editCallback.onDone();
                }
            }
        });

        layoutContainer = root.findViewById(R.id.container_beauty);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutContainer.getLayoutParams();
        // The container height comes from the shared HtmlHelper.pixelHeight value rather than from
        // the layout file.
        params.height = HtmlHelper.pixelHeight;
        layoutContainer.setLayoutParams(params);

        view.setOnTouchListener(touchListener);

        previewImage = root.findViewById(R.id.preview_beauty);
        previewImage.setOnTouchListener(touchListener);
        seekBarIntensity = root.findViewById(R.id.seek_intensity);
        seekBarSoften = root.findViewById(R.id.seek_soften);
        seekBarSmooth = root.findViewById(R.id.seek_smooth);
        seekBarWhiten = root.findViewById(R.id.seek_whiten);
        seekBarIntensity.setEnabled(false);
        seekBarSoften.setEnabled(false);
        seekBarWhiten.setEnabled(false);
        seekBarSmooth.setEnabled(false);

        labelIntensity = root.findViewById(R.id.text_intensity);
        labelSoften = root.findViewById(R.id.text_soften);
        labelSmooth = root.findViewById(R.id.text_smooth);
        labelWhiten = root.findViewById(R.id.text_whiten);
        // Only the whiten label is upper-cased; the other three keep their resource text as is.
        labelWhiten.setText(labelWhiten.getText().toString().toUpperCase());

        progressBar3 = root.findViewById(R.id.progressbar3);

        // Disable default behaviour
        secondaryButton.setOnTouchListener(touchListener);
        secondaryButton.setEnabled(false);

        bottomPanel = null;
        confirmButton = null;
        toggleButton = null;

        layout_toast = root.findViewById(R.id.constraintLayout);

        if (bitmap != null && !bitmap.isRecycled()) {
            // The copy keeps the source config and mutability; it becomes the processor's input,
            // while bitmap stays on screen and is shown again during the compare press.
            originalBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

            previewImage.setImageBitmap(bitmap);

            hostActivity = getActivity();
            beautyProcessor = new BeautyProcessor(getActivity());

            // Prepare dialog for Face detection failure
            faceFailDialog = new NaturalDialog(hostActivity, true);
            faceFailDialog.setDialogType(BaseAlertDialog.AlertType.CUSTOM);
            faceFailDialog.setCustomType(NaturalDialog.CustomType.FACE_DETECT_FAILED.toString());
            faceFailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (getActivity() != null && getActivity() instanceof JPActivity) {
                        ((JPActivity) getActivity()).isBackBlocked();
                    }
                }
            });

            layoutHelper.setTextTypeface(FontLoader.getRegular(getContext()), R.dimen.text_button_size, labelIntensity, labelSoften, labelSmooth, labelWhiten);
            int thumbOffset = (int) layoutHelper.getScaledDimension(R.dimen.beauty_slider_thumb_offset);
            int leftMargin = (int) layoutHelper.getScaledDimension(R.dimen.beauty_slider_margin_left);
            int rightMargin = (int) layoutHelper.getScaledDimension(R.dimen.beauty_slider_margin_right);
            int padding = (int) layoutHelper.getScaledDimension(R.dimen.beauty_slider_padding);
            int paddingLabel = (int) layoutHelper.getScaledDimension(R.dimen.beauty_slider_label_padding);
            int paddingVertical = (int) layoutHelper.getScaledDimension(R.dimen.beauty_slider_label_padding_vertical);

            seekBarIntensity.setPadding(padding, paddingVertical, padding, paddingVertical);
            seekBarSoften.setPadding(padding, paddingVertical, padding, paddingVertical);
            seekBarSmooth.setPadding(padding, paddingVertical, padding, paddingVertical);
            seekBarWhiten.setPadding(padding, paddingVertical, padding, paddingVertical);

            seekBarIntensity.setThumbOffset(thumbOffset);
            seekBarSoften.setThumbOffset(thumbOffset);
            seekBarSmooth.setThumbOffset(thumbOffset);
            seekBarWhiten.setThumbOffset(thumbOffset);

            // Smooth and whiten get the two margins swapped relative to intensity and soften; with
            // a left margin of 10 and a right margin of 30, they get left 30 and right 10.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) seekBarIntensity.getLayoutParams();
            p.leftMargin = leftMargin;
            p.rightMargin = rightMargin;
            seekBarIntensity.setLayoutParams(p);

            p = (ViewGroup.MarginLayoutParams) seekBarSoften.getLayoutParams();
            p.leftMargin = leftMargin;
            p.rightMargin = rightMargin;
            seekBarSoften.setLayoutParams(p);

            p = (ViewGroup.MarginLayoutParams) seekBarSmooth.getLayoutParams();
            p.leftMargin = rightMargin;
            p.rightMargin = leftMargin;
            seekBarSmooth.setLayoutParams(p);

            p = (ViewGroup.MarginLayoutParams) seekBarWhiten.getLayoutParams();
            p.leftMargin = rightMargin;
            p.rightMargin = leftMargin;
            seekBarWhiten.setLayoutParams(p);

            labelIntensity.setPadding(paddingLabel, paddingVertical, paddingLabel, paddingVertical);
            labelSoften.setPadding(paddingLabel, paddingVertical, paddingLabel, paddingVertical);
            labelSmooth.setPadding(paddingLabel, paddingVertical, paddingLabel, paddingVertical);
            labelWhiten.setPadding(paddingLabel, paddingVertical, paddingLabel, paddingVertical);

            // Disabled again here; they stay disabled until onFaceDetected finds a face.
            seekBarWhiten.setEnabled(false);
            seekBarIntensity.setEnabled(false);
            seekBarSmooth.setEnabled(false);
            seekBarSoften.setEnabled(false);

            // Check detected faces asynchronously
            FaceDetectTask task = new FaceDetectTask();
            task.execute();

        } else {
            // Setting processing lets onBackPressed reach super even though detection never ran.
            processing = true;
            showToast(true, getString(R.string.restore_bitmap_failure));
        }
    }

    /**
     * Shows the latest result only if it exists and is not recycled, then re-enables the supported
     * sliders, hides the spinner and enables the compare button.
     */
    @Override
    public void onProcessed() {
        buttonsShown = true;

        if (previewImage != null) {
            if (beautyProcessor != null && beautyProcessor.getResult() != null && !beautyProcessor.getResult().isRecycled()) {
                previewImage.setImageBitmap(beautyProcessor.getResult());
                previewImage.invalidate();
            }
        }

        setSeekBarsEnabled(true);

        if (progressBar3 != null) {
            progressBar3.setVisibility(View.INVISIBLE);
        }
        if (secondaryButton != null) {
            secondaryButton.setEnabled(true);
        }
    }

    /**
     * Returns null when locked, when the bitmap is missing, when work is already in progress or
     * when no face is known. The null-face return happens before the spinner is shown.
     */
    public Single<Bitmap> applyEffect(Bitmap bmp) {
        if (locked) {
            return null;
        }

        if (bmp == null || bmp.isRecycled()) {
            return null;
        }

        if (detectedFace == null) {
            return null;
        }

        if (progressBar3 != null) {
            if (progressBar3.getVisibility() == View.VISIBLE) {
                return null;
            }
            // The spinner is shown before processAsync is called, so a second call during the run
            // returns null at the check above.
            progressBar3.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> result = beautyProcessor.processAsync(bmp);

        if (result != null) {
            // Processing Started
        } else {
            if (progressBar3 != null) {
                // GONE rather than INVISIBLE; both count as idle for the VISIBLE checks, so a
                // later call can start again.
                progressBar3.setVisibility(View.GONE);
            }

            return null;
        }

        // When processing started, the spinner is left visible; this method does not hide it.
        return result;
    }

    @Override
    public boolean onBackPressed() {
        // Until processing is true, back is reported as handled without calling super; it becomes
        // true after onFaceDetected, after applyFaceBeauty, or when the bitmap could not be
        // restored.
        if (!processing) {
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    protected void onClickView(View view) {
        if (exiting) {
            return;
        }

        if (locked) {
            return;
        }

        if (progressBar3 != null) {
            if (progressBar3.getVisibility() == View.VISIBLE) {
                return;
            }
        }

        super.onClickView(view);
    }

    @Override
    protected void setBusy(boolean busy) {
        // Do nothing
    }

    /**
     * Finds faces in the inherited bitmap with the vision FaceDetector; the result lands in
     * detectedFaces and is consumed by onFaceDetected.
     */
    private class FaceDetectTask extends AsyncTask<Void, Void, Void> {

        /**
         * Cleared in onPreExecute to skip detection; doInBackground then does nothing, but
         * onPostExecute still runs, so onFaceDetected takes its no-face branch and shows the
         * failure dialog.
         */
        private boolean shouldRun = true;

        @Override
        protected void onPreExecute() {
            // Only a NaturalActivity host is checked; any other host goes straight to detection
            // with the spinner shown.
            if (hostActivity != null && hostActivity instanceof NaturalActivity) {
                if (!((NaturalActivity) hostActivity).checkOverlayPermission(false, true)) {
                    // Skip detection if the activity is not ready
                    shouldRun = false;
                    return;
                }
            }

            if (progressBar3 != null) {
                progressBar3.setVisibility(View.VISIBLE);
            }
            if (secondaryButton != null) {
                secondaryButton.setEnabled(false);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            if (shouldRun) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Run on background thread
                    FaceDetector faceDetector = new FaceDetector.Builder(hostActivity)
                            .setTrackingEnabled(true)
                            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                            .build();
                    FaceDetectorWrapper faceDetectorWrapper = new FaceDetectorWrapper(faceDetector);
                    Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                    detectedFaces = faceDetectorWrapper.detect(frame);

                    // Release
                    faceDetectorWrapper.release();
                } else {
                    Logger.log("FaceDetector : bitmap is null or recycled");
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // AsyncTask normally delivers onPostExecute on the main thread, so the runOnUiThread
            // branch is a fallback; it needs the context to be an Activity, and otherwise only
            // logs, leaving the spinner and controls in their busy state.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {

                if (getContext() != null) {
                    // Run on main thread(UI)
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onFaceDetected();
                            }
                        });
                    } else {
                        Logger.log("Error : Context is not activity");
                    }

                } else {
                    Logger.log("Error : Context is null");
                }

            } else {
                onFaceDetected();
            }
        }
    }

    /**
     * The order here matters: sliders are enabled before applyFaceBeauty sets the support flags,
     * so at that point only intensity turns on, and the final enable below adds the supported
     * ones.
     */
    private void onFaceDetected() {
        if (detectedFaces != null && detectedFaces.size() > 0) {
            // Use info from detectedFaces
            Logger.log("Success. Face size : " + detectedFaces.size());

            // valueAt(0) is the entry with the smallest key in the SparseArray; any other detected
            // faces are ignored.
            detectedFace = detectedFaces.valueAt(0);

            // Show bitmap
            if (previewImage != null) {
                previewImage.setImageBitmap(bitmap);
                previewImage.invalidate();
            }

            setSeekBarsEnabled(true);

            applyFaceBeauty();

        } else {
            Logger.log("Face detect failed");
            // Show original
            if (previewImage != null && bitmap != null && !bitmap.isRecycled()) {
                previewImage.setImageBitmap(bitmap);
            }

            // Disable all seekbars
            setSeekBarsEnabled(false);

            if (faceFailDialog != null) {
                faceFailDialog.show();
            }
        }

        if (progressBar3 != null) {
            progressBar3.setVisibility(View.INVISIBLE);
        }

        if (secondaryButton != null) {
            secondaryButton.setEnabled(true);
        }

        // Runs after applyFaceBeauty has set the support flags, so the supported sliders now turn
        // on, while unsupported ones, already disabled and reset to 0, are skipped.
        if (detectedFace != null) {
            setSeekBarsEnabled(true);
        }

        // Set on both the face and no-face paths, so back navigation reaches super once detection
        // has finished either way.
        processing = true;
    }

    /**
     * Intensity always follows enable; the other three follow it only when their support flag is
     * true, so an unsupported slider is left as it is in either direction.
     */
    private void setSeekBarsEnabled(boolean enable) {
        if (seekBarIntensity != null) {
            seekBarIntensity.setEnabled(enable);
        }

        if (seekBarSmooth != null && supportsSmooth) {
            seekBarSmooth.setEnabled(enable);
        }

        if (seekBarSoften != null && supportsSoften) {
            seekBarSoften.setEnabled(enable);
        }

        if (seekBarWhiten != null && supportsWhiten) {
            seekBarWhiten.setEnabled(enable);
        }
    }

    // Face beauty is applied at this point
    private void applyFaceBeauty() {
        // Needs both the private copy and the displayed bitmap, all four sliders and the
        // processor; if any is missing it returns before priming anything and leaves processing
        // unchanged.
        if (originalBitmap == null || originalBitmap.isRecycled()) {
            return;
        }

        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        if (seekBarIntensity == null || seekBarSmooth == null || seekBarWhiten == null || seekBarSoften == null) {
            return;
        }

        if (beautyProcessor == null) {
            return;
        }

        // Listeners are attached only here, so slider releases before a face is found start no
        // work.
        if (seekBarListener != null) {
            seekBarIntensity.setOnSeekBarChangeListener(seekBarListener);
            seekBarSmooth.setOnSeekBarChangeListener(seekBarListener);
            seekBarWhiten.setOnSeekBarChangeListener(seekBarListener);
            seekBarSoften.setOnSeekBarChangeListener(seekBarListener);
        }

        if (detectedFace != null && bitmap != null && !bitmap.isRecycled()) {
            // A new FaceData is only built when a face exists. Otherwise the one from an
            // earlier call, if any, is reused.
            beautyParams = new FaceData(detectedFace, bitmap, null);
        }

        if (beautyParams == null) {
            return;
        }

        // Only three slider maximums reach the processor: intensity, smooth and whiten; the soften
        // slider's max is not passed.
        beautyProcessor.setSource(originalBitmap, seekBarIntensity.getMax(), seekBarSmooth.getMax(), seekBarWhiten.getMax(), this);
        beautyProcessor.setFaceData(beautyParams);
        // Control seekbar availability
        supportsSoften = beautyParams.hasEars();
        supportsSmooth = beautyParams.hasFaceEdges();
        supportsWhiten = beautyParams.hasMouthDistance();

        // On the call path from onFaceDetected, detectedFaces is non-null and non-empty, so this
        // block runs; each supported slider's current progress is pushed with false, then refresh
        // is called once.
        if (detectedFaces.size() != 0) {

            beautyProcessor.setFaceLiftLevel(seekBarIntensity.getProgress(), false);

            if (supportsSmooth) {
                beautyProcessor.setNoseLiftLevel(seekBarSmooth.getProgress(), false);
            } else {
                // An unsupported slider is disabled and reset to 0 so it cannot show a value that
                // was never passed to the processor.
                seekBarSmooth.setEnabled(false);
                seekBarSmooth.setProgress(0);
            }

            if (supportsSoften) {
                beautyProcessor.setScale(seekBarSoften.getProgress(), false);
            } else {
                seekBarSoften.setEnabled(false);
                seekBarSoften.setProgress(0);
            }

            if (supportsWhiten) {
                beautyProcessor.setSmileLevel(seekBarWhiten.getProgress(), false);
            } else {
                seekBarWhiten.setEnabled(false);
                seekBarWhiten.setProgress(0);
            }

            beautyProcessor.refresh();
        }

        // Marks the screen as ready, which lets onBackPressed delegate to super.
        processing = true;
    }

    /**
     * Left empty; finishing a save causes no action in this fragment.
     */
    @Override
    public void onSaveComplete() {
    }
}
