/*
 * Checks that FilterAdjuster.adjust accepts a bare ShaderFilter and that new BlurFilter and
 * EmbossFilter instances take their fragmentSource from the static value set just before.
 */
package com.zenvilin.android.engine.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The editor's adjust sliders and the effect filters they drive. */
@RunWith(RobolectricTestRunner.class)
public class FilterAdjusterTest {

    @Test
    public void aSliderOnAShaderFilterWithoutATypeDoesNotFail() {
        // Passes if adjust returns without throwing; there is no assertion.
        new FilterAdjuster(new ShaderFilter()).adjust(80);
    }

    @Test
    public void blurAndEmbossCompileTheShaderTextAssignedToThem() {
        BlurFilter.fragmentSource = "blur";
        EmbossFilter.fragmentSource = "emboss";
        try {
            // Field access follows the static type, so the cast reads BaseFilter's instance field,
            // not the static one assigned above.
            assertEquals("blur", ((BaseFilter) new BlurFilter()).fragmentSource);
            assertEquals("emboss", ((BaseFilter) new EmbossFilter()).fragmentSource);
        } finally {
            BlurFilter.fragmentSource = "";
            EmbossFilter.fragmentSource = "";
        }
    }
}
