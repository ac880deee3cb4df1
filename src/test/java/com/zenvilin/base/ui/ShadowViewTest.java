/*
 * Renders a ShadowView into an offscreen bitmap under Robolectric and checks its pixels. The
 * helper lays out and draws the view; the tests then read pixels on the middle row.
 */
package com.zenvilin.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShadowViewTest {

    private static Bitmap drawHorizontal(int width, int height) {
        ShadowView view = new ShadowView(RuntimeEnvironment.getApplication(), null);
        view.setOrientation(2);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // Without a layout pass the view has no bounds and draws nothing into the bitmap.
        view.layout(0, 0, width, height);
        // ARGB_8888 keeps a full alpha channel, so Color.alpha reads the drawn transparency.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void aHorizontalShadowFadesOutAcrossTheWidth() {
        Bitmap bitmap = drawHorizontal(20, 40);
        assertTrue(Color.alpha(bitmap.getPixel(0, 20)) > 20);
        assertTrue(Color.alpha(bitmap.getPixel(19, 20)) < 4);
    }

    @Test
    public void aOnePixelWideHorizontalShadowDrawsTheEndLine() {
        // getPixel returns the whole ARGB value, so this also requires the pixel's alpha to equal
        // the 0xFF that parseColor gives a six-digit colour.
        assertEquals(Color.parseColor("#dedede"), drawHorizontal(1, 40).getPixel(0, 20));
    }
}
