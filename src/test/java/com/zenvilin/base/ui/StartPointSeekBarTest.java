/*
 * Checks how StartPointSeekBar maps values to thumb positions. By default the range is -100..100
 * with 0 at the centre, getProgress truncates toward zero, and setAbsoluteMinMaxValue changes the
 * range. The second test shows the listener hears only the setValue overload passed true, and
 * receives the value rather than the thumb position.
 */
package com.zenvilin.base.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartPointSeekBarTest {

    @Test
    public void valuesMapToThumbPositionsWithTheCentreAtZero() {
        StartPointSeekBar bar = new StartPointSeekBar(RuntimeEnvironment.getApplication());
        // The default -100..100 range spans 200.
        assertEquals(200, bar.getMax());
        bar.setValue(0);
        assertEquals(0.5, bar.getNormalizedThumbValue(), 1e-9);
        bar.setValue(-100);
        assertEquals(0, bar.getNormalizedThumbValue(), 1e-9);
        assertEquals(-100, bar.getProgress());
        bar.setValue(100);
        assertEquals(1, bar.getNormalizedThumbValue(), 1e-9);
        // -3.7 truncates toward zero to -3, not down to -4.
        bar.setValue(-3.7);
        assertEquals(-3, bar.getProgress());

        bar.setAbsoluteMinMaxValue(0, 100);
        // In a 0..100 range, 25 sits (25 - 0) / (100 - 0) = 0.25 of the way along.
        bar.setValue(25);
        assertEquals(0.25, bar.getNormalizedThumbValue(), 1e-9);
        assertEquals(25, bar.getProgress());
    }

    @Test
    public void aNotifyingSetReportsTheValueNotThePosition() {
        StartPointSeekBar bar = new StartPointSeekBar(RuntimeEnvironment.getApplication());
        // NaN marks "never called"; assertEquals on doubles treats NaN as equal to NaN.
        double[] reported = {Double.NaN};
        bar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                reported[0] = value;
            }

            @Override
            public void onStartTracking(StartPointSeekBar seekBar) {
            }

            @Override
            public void onStopTracking(StartPointSeekBar seekBar) {
            }
        });
        bar.setValue(40);
        assertEquals(Double.NaN, reported[0], 0);
        bar.setValue(40, true);
        // The listener gets 40, not the normalized position (40 + 100) / 200 = 0.7.
        assertEquals(40, reported[0], 1e-9);
    }
}
