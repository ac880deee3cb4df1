/*
 * Checks the text drawables ThumbnailOption makes for watermarks. Multi-line date text has the
 * width of one line and a height of both lines plus the logo_linespace dimension between them.
 * Letter spacing widens the text, and empty text is replaced by a single space.
 */
package com.zenvilin.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvilin.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailOptionTest {

    private final ThumbnailOption option = new ThumbnailOption(RuntimeEnvironment.getApplication());

    @Test
    public void dateLinesStackWithTheLineSpacingBetweenThem() {
        ThumbnailOption.LogoRenderer line = option.createDrawable("2024.03.15", ThumbnailOption.WatermarkStyle.DATE, 0);
        ThumbnailOption.LogoRenderer twoLines = option.createDrawable("2024.03.15\n2024.03.15", ThumbnailOption.WatermarkStyle.DATE, 0);
        float spacing = RuntimeEnvironment.getApplication().getResources().getDimension(R.dimen.logo_linespace);

        assertEquals("2024.03.15", line.getText());
        assertTrue(line.getTextWidth() > 0 && line.getTextHeight() > 0);
        assertEquals(line.getTextWidth(), twoLines.getTextWidth(), 0);
        // Two lines measure 2 * h plus one spacing; the int cast and the 1-pixel delta absorb
        // rounding.
        assertEquals((int) (2 * line.getTextHeight() + spacing), twoLines.getTextHeight(), 1);
        // The intrinsic width is the text width truncated to an int.
        assertEquals((int) line.getTextWidth(), line.getIntrinsicWidth());
    }

    @Test
    public void letterSpacingWidensTheDateAndEmptyTextKeepsOneLine() {
        float plain = option.createDrawable("12.31", ThumbnailOption.WatermarkStyle.DATE, 0).getTextWidth();
        float spaced = option.createDrawable("12.31", ThumbnailOption.WatermarkStyle.DATE, 0.3f).getTextWidth();
        // Spacing 0.3 widens the same five characters compared with spacing 0.
        assertTrue(spaced > plain);

        ThumbnailOption.LogoRenderer empty = option.createDrawable("", ThumbnailOption.WatermarkStyle.SIGNATURE, 0);
        // Empty text becomes a single space, so the drawable still holds one line to measure.
        assertEquals(" ", empty.getText());
    }
}
