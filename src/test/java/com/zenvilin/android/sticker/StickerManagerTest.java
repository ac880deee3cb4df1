/*
 * Checks StickerManager's load: default stickers come first, then the external packs a map selects
 * by group id or package name. The result is reported through a callback. The io and main
 * schedulers are routed to trampoline, so the whole chain runs on the calling thread and the
 * callback has fired before loadStickers returns. StickerManager keeps its list and selection in
 * static state, so tearDown clears both and resets the Rx hooks for the next test.
 */
package com.zenvilin.android.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvilin.android.sticker.manager.StickerManager;
import com.zenvilin.android.sticker.model.DefaultSticker;
import com.zenvilin.android.sticker.model.StickerItem;
import com.zenvilin.android.sticker.model.ExternalStickerItem;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerManagerTest {

    @After
    public void tearDown() {
        // Removes the scheduler handlers set in the test, so other tests see the normal
        // schedulers.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        StickerManager.clearStickers();
        StickerManager.setSelectedIndex(-1);
    }

    @Test
    public void loadsDefaultStickersThenThePacksTheMapShows() {
        StickerManager.clearStickers();
        // Trampoline runs each task on the current thread as it is scheduled, making the load
        // synchronous.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        Context context = RuntimeEnvironment.getApplication();
        // One key names a pack by group id and one by package name; the third holds false and 12
        // and does not appear among the loaded stickers.
        Map<String, Pair<Boolean, Integer>> shown = new HashMap<>();
        shown.put("pack_ex_1", new Pair<>(true, 0));
        shown.put("com.zenvilin.android.sticker.pack2", new Pair<>(true, 0));
        shown.put("pack_ex_3", new Pair<>(false, 12));
        List<String> results = new ArrayList<>();

        StickerManager.loadStickers(context, shown, new StickerManager.LoadCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailure(String error) {
                results.add(error);
            }
        });

        // A single "ok" means onSuccess ran once and onFailure never ran.
        assertEquals(List.of("ok"), results);
        List<StickerItem> stickers = StickerManager.getStickers();
        // The default stickers plus the two packs matched by the map, in that order.
        assertEquals(3, stickers.size());
        assertTrue(stickers.get(0) instanceof DefaultSticker);
        assertEquals("emoji", stickers.get(0).getPrefix());
        assertEquals(3, stickers.get(0).getCount());
        // After the load, the first item, the default stickers, is the selection.
        assertEquals(0, StickerManager.getSelectedIndex());
        ExternalStickerItem byId = (ExternalStickerItem) stickers.get(1);
        assertEquals("pack_ex_1", byId.getGroupId());
        assertTrue(byId.isEnabled());
        ExternalStickerItem byPackage = (ExternalStickerItem) stickers.get(2);
        assertEquals("com.zenvilin.android.sticker.pack2", byPackage.getPackageName());
        // The pack matched by package name is listed but reports not enabled, even though its map
        // entry holds true.
        assertFalse(byPackage.isEnabled());
    }
}
