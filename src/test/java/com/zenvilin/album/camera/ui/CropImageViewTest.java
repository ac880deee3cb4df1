/*
 * Checks how a crop view laid out at 200x200, showing a 200x100 preview, maps its crop window onto
 * an 800x400 source, both in free mode and with fixed aspect ratios.
 */
package com.zenvilin.album.camera.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {

    /**
     * The view is measured and laid out exactly so that its crop window gets real bounds before
     * any crop.
     */
    private static CropImageView laidOut(Bitmap shown) {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(shown, false, false);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        return view;
    }

    @Test
    public void freeWindowKeepsTheWholePictureAndARatioCutsItScaledToTheSource() {
        CropImageView view = laidOut(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        Bitmap full = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        // The default free window covers the whole picture, so all 800x400 pixels come back.
        Bitmap whole = view.getCroppedImage(full).blockingGet();
        assertEquals(800, whole.getWidth());
        assertEquals(400, whole.getHeight());

        view.setFixedAspectRatio(true);
        view.setAspectRatio(10, 10);
        // With a 10:10 ratio, the largest square in a 2:1 source is 400x400.
        Bitmap square = view.getCroppedImage(full).blockingGet();
        assertEquals(400, square.getWidth());
        assertEquals(400, square.getHeight());

        view.setAspectRatio(160, 90);
        Bitmap wide = view.getCroppedImage(full).blockingGet();
        // With a 160:90 ratio, the result is 16:9 within a 0.02 tolerance for pixel rounding.
        assertEquals(16f / 9f, (float) wide.getWidth() / wide.getHeight(), 0.02f);
    }
}
