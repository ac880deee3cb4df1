/*
 * Checks that rotating and flipping in the editor change the pixels themselves, not just the view.
 * A 4x2 bitmap with one red pixel at (1,0) is opened through FragmentEditImageTest.openEditorOn,
 * with trampoline schedulers installed first so loading and applying finish within the idles. The
 * right rotation and the horizontal flip are clicked in that order, then OK.
 * CameraConfig.lastThumbnail is then checked for the swapped size and the pixel's new position.
 */
package com.zenvilin.album.camera.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class FragmentRotateTest {

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void rotateRightAndFlipAreBakedIntoThePictureOnOk() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // All pixels but one are left fully transparent (0). A single red pixel makes its move
        // traceable.
        Bitmap picture = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        picture.setPixel(1, 0, Color.RED);
        FragmentEditImage editor = FragmentEditImageTest.openEditorOn(picture);

        editor.getView().findViewById(R.id.btn_rotate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tool = editor.getChildFragmentManager().findFragmentByTag("frag_rotate").getView();
        tool.findViewById(R.id.button_rotate_right).performClick();
        // The order matters: the flip applies to the already rotated 2x4 picture.
        tool.findViewById(R.id.button_flip_horizontal).performClick();
        editor.getView().findViewById(R.id.btn_edit_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A quarter turn clockwise takes (1,0) of the 4x2 picture to (1,1) of a 2x4 one; the
        // flip then mirrors it to (0,1).
        Bitmap result = CameraConfig.lastThumbnail;
        // The quarter turn swaps the dimensions: 4x2 becomes 2x4.
        assertEquals(2, result.getWidth());
        assertEquals(4, result.getHeight());
        assertEquals(Color.RED, result.getPixel(0, 1));
        // The red pixel's pre-flip spot is empty, so the flip moved it rather than copied it.
        assertEquals(0, result.getPixel(1, 1));
    }
}
