package com.zenvilin.android.filter;

import java.util.List;
import java.util.Random;

/**
 * A position in a live list of filters. Next and previous wrap around at either end; the list is
 * read at each move, so it may change between moves.
 */
public class FilterCursor {

    private final List<?> items;
    private final Random random = new Random();
    private int index;

    public FilterCursor(List<?> items, int index) {
        this.items = items;
        this.index = index;
    }

    public int currentIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Keeps the cursor on the same entry after one is inserted before it.
     */
    public void advance() {
        index++;
    }

    /**
     * Keeps the cursor on the same entry after one before it is removed; it stops at 0.
     */
    public void retreat() {
        if (index > 0) {
            index--;
        }
    }

    public int nextIndex() {
        int size = items.size();
        // Wraps forward, e.g. with size 5, index 4 goes to 0. An empty list resets the index to 0.
        index = size == 0 ? 0 : (index + 1) % size;
        return index;
    }

    public int prevIndex() {
        int size = items.size();
        // Adding size keeps the remainder non-negative, e.g. with size 5, index 0 gives 4.
        index = size == 0 ? 0 : (index - 1 + size) % size;
        return index;
    }

    /**
     * Moves to a random entry other than the current one, or to 0 when there is no other.
     */
    public int randomIndex() {
        int size = items.size();
        if (size > 1) {
            int pick = random.nextInt(size - 1);
            // Picks from size - 1 slots and skips the current one, e.g. with index 2 and size 5,
            // picks 0..3 become 0, 1, 3, 4.
            index = pick >= index ? pick + 1 : pick;
        } else {
            index = 0;
        }
        return index;
    }
}
