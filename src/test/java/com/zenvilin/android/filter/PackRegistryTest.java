/*
 * Loads the shipped filter packs from assets into the static PackRegistry, then checks pack
 * lookups by id and each filter's lock flag. The array passed to load also holds a null and an
 * unparsable text, so the test shows that such entries add no pack and do not stop the load.
 */
package com.zenvilin.android.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvilin.android.filter.model.FilterDefinition;
import com.zenvilin.android.filter.model.FilterPack;
import com.zenvilin.android.filter.pack.PackRegistry;
import com.zenvilin.base.util.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackRegistryTest {

    /**
     * Linear search of a pack's filters by id; returns null when none matches.
     */
    private static FilterDefinition find(FilterPack pack, int id) {
        for (FilterDefinition filter : pack.getFilters()) {
            if (filter.getId() == id) return filter;
        }
        return null;
    }

    @Test
    public void loadsTheShippedPacksByIdWithTheirLocks() {
        Context context = RuntimeEnvironment.getApplication();
        String[] names = {"premium", "selfie", "basic", "yummy", "bluehawaii", "limitededition", "newyork", "trend"};
        // Two slots past the eight asset texts hold the bad inputs.
        String[] texts = new String[names.length + 2];
        for (int i = 0; i < names.length; i++) {
            texts[i] = DeviceUtils.readAssetText(context, "filter_pack_" + names[i] + ".json");
        }
        texts[names.length] = null;
        texts[names.length + 1] = "{broken";
        PackRegistry.load(context, texts);

        assertTrue(PackRegistry.isLoaded());
        // Ten texts yield eight packs: the null and the broken text add nothing.
        assertEquals(8, PackRegistry.getPacks().size());
        assertEquals("trend", PackRegistry.getPackName(107));
        // For an unknown id, getPackName gives an empty string while the map gives null.
        assertEquals("", PackRegistry.getPackName(4242));
        assertNull(PackRegistry.getPacks().get(4242));

        FilterPack premium = PackRegistry.getPacks().get(101);
        // the editor's OK and the camera's shutter hold back the trend pack (107) only: no other is locked
        for (FilterPack pack : PackRegistry.getPacks().values()) {
            for (FilterDefinition filter : pack.getFilters()) {
                assertTrue(filter.getGroupId() == 107 || !filter.isLocked());
            }
        }
        // The premium filter 11088 reports premium's own id, 101, as its group.
        assertEquals(101, find(premium, 11088).getGroupId());
        assertFalse(find(PackRegistry.getPacks().get(103), 10003).isLocked());
    }
}
