/*
 * Runs the rotate-and-flip screen: the buttons only change the orientation state held by an
 * external PreviewView, and the pixels stay untouched until applyEffect bakes that state into a
 * new bitmap. setEditors must supply the PreviewView and ImageSaver before any click or
 * applyEffect call, because both rely on them. layoutViews only finds the four buttons and their
 * labels and styles the toolbar; rotation and flip state lives in the PreviewView, not in this
 * class. When applyEffect finishes, the preview gets the new bitmap and is set back to no rotation
 * and no flips, so the transform is not applied twice.
 */
package com.zenvilin.album.camera.edit;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.ScaleRelativeLayout;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.util.FontLoader;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;

import io.reactivex.Single;

/**
 * [1] 이미지 뷰
 * [2] 회전
 * [3] 좌우반전
 * [4] 상하반전
 */

public class FragmentRotate extends JPBeautyFragment {

    //MVC
    private ImageSaver processor;
    /**
     * Assigned only through setEditors; it holds the live rotation and flip state that the buttons
     * edit.
     */
    private PreviewView previewView;

    //View
    private LinearLayout toolbarLayout;
    private ScaleRelativeLayout rotateLeftButton;
    private ScaleRelativeLayout rotateRightButton;
    private ScaleRelativeLayout flipHorizontalButton;
    private ScaleRelativeLayout flipVerticalButton;

    private TextView labelRotateLeft;
    private TextView labelRotateRight;
    private TextView labelFlipHorizontal;
    private TextView labelFlipVertical;

    // Setting & Save Model
    private Rotation rotation = Rotation.NORMAL;
    /**
     * Copies of the preview state taken at the start of applyEffect, then cleared once the result
     * is produced.
     */
    private boolean flipHorizontal;
    private boolean flipVertical;

    public static FragmentRotate newInstance() {
        return new FragmentRotate();
    }


    /**
     * Recycles the whole root view, not just one child.
     */
    @Override
    protected void releaseResources() {
        if (root != null) ViewRecycler.recycleView(root);
        MemoryLogger.logMemory();
    }

    @Override
    protected void setBusy(boolean visible) {
    }

    /**
     * Always reports a valid bitmap, because this screen edits the external preview and not a
     * bitmap held here.
     */
    @Override
    protected boolean hasValidBitmap() {
        return true;
    }

    @Override
    protected void layoutViews(View view) {
        // Does not call super.layoutViews; every view this screen needs is looked up here from
        // root.
        toolbarLayout = root.findViewById(R.id.bottom_panel);

        rotateLeftButton = root.findViewById(R.id.button_rotate_left);
        rotateLeftButton.setOnClickListener(this);

        rotateRightButton = root.findViewById(R.id.button_rotate_right);
        rotateRightButton.setOnClickListener(this);

        flipHorizontalButton = root.findViewById(R.id.button_flip_horizontal);
        flipHorizontalButton.setOnClickListener(this);
        flipVerticalButton = root.findViewById(R.id.button_flip_vertical);
        flipVerticalButton.setOnClickListener(this);

        labelRotateLeft = root.findViewById(R.id.label_rotate_left);
        labelRotateRight = root.findViewById(R.id.label_rotate_right);
        labelFlipHorizontal = root.findViewById(R.id.label_flip_horizontal);
        labelFlipVertical = root.findViewById(R.id.label_flip_vertical);

        LayoutHelper.getInstance2(getContext()).setTextTypeface(FontLoader.getRegular(getContext()),
                R.dimen.label_small, labelRotateLeft, labelRotateRight, labelFlipHorizontal, labelFlipVertical);

        // The toolbar height is set to HtmlHelper.pixelHeight.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbarLayout.getLayoutParams();
        // Sets the toolbar to HtmlHelper.pixelHeight with a solid white background.
        params.height = HtmlHelper.pixelHeight;
        toolbarLayout.setLayoutParams(params);
        toolbarLayout.setBackgroundColor(0xFFFFFFFF);

        processing = true;
        Logger.debug("end");
    }

    /**
     * Besides the base animation, turns each of the four tool buttons to the same angle over the
     * same duration.
     */
    @Override
    protected void animateRotation(float degree, int duration, float ratio) {
        super.animateRotation(degree, duration, ratio);
        if (getView() != null) {
            try {
                rotateLeftButton.animate().setDuration(duration).rotation(degree);
                rotateRightButton.animate().setDuration(duration).rotation(degree);
                flipHorizontalButton.animate().setDuration(duration).rotation(degree);
                flipVerticalButton.animate().setDuration(duration).rotation(degree);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bakes the previewed rotation and flips into the pixels.
     */
    public Single<Bitmap> applyEffect(final Bitmap original) {
        // The work runs when the Single is subscribed, and it reads previewView at that moment,
        // not when applyEffect is called.
        return Single.create(e -> {
            rotation = previewView.getIRotation();
            flipHorizontal = previewView.isFlipHorizontal();
            flipVertical = previewView.isFlipVertical();

            // Apply the previewed rotation and flips to the pixels
            final ImageNativeLibrary nativeLibrary = new ImageNativeLibrary(original);
            // The native library has received the source by this point, so the original bitmap is
            // recycled; callers must not use it afterwards.
            original.recycle();
            MemoryLogger.logMemory();

            // The switch follows the preview's current degrees; a value other than 0, 90, 180 or
            // 270 matches no case and leaves the pixels unrotated.
            int rotation = FragmentRotate.this.previewView.getIRotation().getDegrees();
            switch (rotation) {
                case 0:
                    if (FragmentRotate.this.previewView.isFlipHorizontal())
                        nativeLibrary.flipHorizontal();
                    if (FragmentRotate.this.previewView.isFlipVertical())
                        nativeLibrary.flipVertical();
                    break;
                case 90:
                    nativeLibrary.rotateCw90();
                    // After a quarter turn, both flips together are applied as both flips.
                    if (FragmentRotate.this.previewView.isFlipHorizontal() && FragmentRotate.this.previewView.isFlipVertical()) {
                        nativeLibrary.flipHorizontal();
                        nativeLibrary.flipVertical();
                    } else if (FragmentRotate.this.previewView.isFlipHorizontal() || FragmentRotate.this.previewView.isFlipVertical()) {
                        if (!FragmentRotate.this.previewView.isFlipHorizontal())
                            nativeLibrary.flipHorizontal();
                        if (!FragmentRotate.this.previewView.isFlipVertical())
                            nativeLibrary.flipVertical();
                    }
                    break;
                case 180:
                    // A half turn keeps the axes where they were, so each flip is applied as
                    // recorded, the same as at 0.
                    nativeLibrary.rotate180();
                    if (FragmentRotate.this.previewView.isFlipHorizontal())
                        nativeLibrary.flipHorizontal();
                    if (FragmentRotate.this.previewView.isFlipVertical())
                        nativeLibrary.flipVertical();
                    break;
                case 270:
                    // Same flip mapping as at 90, but after a counterclockwise quarter turn.
                    nativeLibrary.rotateCcw90();
                    if (FragmentRotate.this.previewView.isFlipHorizontal() && FragmentRotate.this.previewView.isFlipVertical()) {
                        nativeLibrary.flipHorizontal();
                        nativeLibrary.flipVertical();
                    } else if (FragmentRotate.this.previewView.isFlipHorizontal() || FragmentRotate.this.previewView.isFlipVertical()) {
                        if (!FragmentRotate.this.previewView.isFlipHorizontal())
                            nativeLibrary.flipHorizontal();
                        if (!FragmentRotate.this.previewView.isFlipVertical())
                            nativeLibrary.flipVertical();
                    }
                    break;
            }

            final Bitmap result = nativeLibrary.takeBitmap();
            // The new bitmap is registered with the ImageSaver after it is taken from the native
            // library.
            processor.trackBitmap(result);

            // Showing the baked result while resetting the orientation to NORMAL with no flips
            // keeps the preview looking the same, and a second apply does not transform it again.
            FragmentRotate.this.previewView.setImage(result);
            FragmentRotate.this.rotation = Rotation.NORMAL;
            flipHorizontal = false;
            flipVertical = false;
            FragmentRotate.this.previewView.setOrientation(FragmentRotate.this.rotation, flipHorizontal, flipVertical);

            e.onSuccess(result);
        });
    }

    /**
     * Must be called before clicks or applyEffect; when previewView is null, clicks are ignored
     * after buttonsShown is set.
     */
    public void setEditors(PreviewView previewView, ImageSaver processor) {
        this.previewView = previewView;
        this.processor = processor;
    }

    @Override
    protected void onClickView(final View v) {
        if (locked) return;
        if (exiting) return;

        super.onClickView(v);

        // Set on every click that passes the locked and exiting checks, even when previewView is
        // null.
        buttonsShown = true;
        if (previewView != null) {
            switch (v.getId()) {
                // Turns left in the cycle NORMAL, 270, 180, 90, NORMAL; requestRender redraws the
                // preview right away.
                case R.id.button_rotate_left:
                    Rotation r = previewView.getIRotation();
                    switch (r) {
                        case NORMAL:
                            r = Rotation.ROTATION_270;
                            break;
                        case ROTATION_90:
                            r = Rotation.NORMAL;
                            break;
                        case ROTATION_180:
                            r = Rotation.ROTATION_90;
                            break;
                        case ROTATION_270:
                            r = Rotation.ROTATION_180;
                            break;
                    }
                    previewView.setRotation(r);
                    previewView.requestRender();
                    break;

                // The reverse cycle of the left button: NORMAL, 90, 180, 270, NORMAL.
                case R.id.button_rotate_right:
                    r = previewView.getIRotation();
                    switch (r) {
                        case NORMAL:
                            r = Rotation.ROTATION_90;
                            break;
                        case ROTATION_90:
                            r = Rotation.ROTATION_180;
                            break;
                        case ROTATION_180:
                            r = Rotation.ROTATION_270;
                            break;
                        case ROTATION_270:
                            r = Rotation.NORMAL;
                            break;
                    }

                    previewView.setRotation(r);
                    previewView.requestRender();
                    break;

                // Horizontal means horizontal on screen. At 0 or 180 it toggles the horizontal
                // flag, and at 90 or 270 it toggles the vertical flag, since the stored flips are
                // applied before the rotation.
                case R.id.button_flip_horizontal:
                    boolean f1 = previewView.isFlipHorizontal();
                    boolean f2 = previewView.isFlipVertical();

                    // At 90 or 270 degrees the flip axes are swapped
                    switch (previewView.getIRotation()) {
                        case NORMAL:
                        case ROTATION_180:
                            f1 = !f1;
                            break;
                        case ROTATION_90:
                        case ROTATION_270:
                            if (f2) {
                                f2 = false;
                            } else {
                                f2 = true;
                            }
                            break;
                    }

                    // Keeps the current rotation and writes both flags back, only one of which has
                    // changed.
                    previewView.setOrientation(previewView.getIRotation(), f1, f2);
                    previewView.requestRender();

                    break;
                // Mirror of the horizontal case: at 0 or 180 it toggles the vertical flag, and at
                // 90 or 270 it toggles the horizontal one.
                case R.id.button_flip_vertical:
                    f1 = previewView.isFlipHorizontal();
                    f2 = previewView.isFlipVertical();

                    switch (previewView.getIRotation()) {
                        case NORMAL:
                        case ROTATION_180:
                            if (f2) {
                                f2 = false;
                            } else {
                                f2 = true;
                            }
                            break;
                        case ROTATION_90:
                        case ROTATION_270:
                            f1 = !f1;
                            break;
                    }

                    // Each flip is a toggle, so pressing the same button twice returns the preview
                    // to where it started.
                    previewView.setOrientation(previewView.getIRotation(), f1, f2);
                    previewView.requestRender();

                    break;
            }

        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_rotate;
    }

    @Override
    protected void init() {

    }
}
