/*
 * Checks FilterCursor's movement over a list of four filters. Next and previous wrap at both ends
 * and update the current index, and randomIndex always lands on a different valid entry and makes
 * it current.
 */
package com.zenvilin.android.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FilterCursorTest {

    private final List<String> filters = Arrays.asList("a", "b", "c", "d");

    @Test
    public void nextAndPreviousWrapAround() {
        // Starting at the last entry, 3: next wraps to 0, previous wraps back to 3, then steps to
        // 2, which stays current.
        FilterCursor cursor = new FilterCursor(filters, 3);
        assertEquals(0, cursor.nextIndex());
        assertEquals(3, cursor.prevIndex());
        assertEquals(2, cursor.prevIndex());
        assertEquals(2, cursor.currentIndex());
    }

    @Test
    public void randomMovesToAnotherEntryOfTheList() {
        FilterCursor cursor = new FilterCursor(filters, 1);
        // Many draws, so that a pick equal to the current index or out of range would likely show
        // up.
        for (int i = 0; i < 200; i++) {
            int before = cursor.currentIndex();
            int index = cursor.randomIndex();
            assertNotEquals(before, index);
            assertTrue(index >= 0 && index < filters.size());
            assertEquals(index, cursor.currentIndex());
        }
    }
}
