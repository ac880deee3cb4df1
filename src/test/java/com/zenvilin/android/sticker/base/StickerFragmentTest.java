/*
 * Checks StickerFragment's recent-sticker list: it keeps at most fifteen names with the newest
 * first, moves a re-added name to the front, and stores the list in shared preferences so
 * loadRecentStickers rebuilds the same order.
 */
package com.zenvilin.android.sticker.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerFragmentTest {

    @Test
    public void keepsTheFifteenNewestRecentStickersNewestFirst() {
        StickerFragment fragment = new StickerFragment();
        // The fields are set directly, so the test needs no fragment lifecycle.
        fragment.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("recent", Context.MODE_PRIVATE);
        fragment.recentStickers = new ArrayList<>();
        for (int i = 0; i < 18; i++) {
            fragment.addRecentSticker("emoji_" + i);
        }
        // After 18 adds the list holds emoji_17 down to emoji_3. Re-adding emoji_3 moves it to the
        // front without a duplicate, leaving fifteen names that end at emoji_4.
        fragment.addRecentSticker("emoji_3");

        // Clearing the in-memory list makes loadRecentStickers read the stored copy.
        fragment.recentStickers = null;
        fragment.loadRecentStickers();

        assertEquals(Arrays.asList("emoji_3", "emoji_17", "emoji_16", "emoji_15", "emoji_14", "emoji_13", "emoji_12",
                "emoji_11", "emoji_10", "emoji_9", "emoji_8", "emoji_7", "emoji_6", "emoji_5", "emoji_4"),
                fragment.recentStickers);
    }
}
