/*
 * Checks that the EventTracker singleton writes events to the log under its TAG only while
 * enabled. trackEvent logs "name TYPE key=value" and trackDetail logs the name followed by its
 * three parts joined with slashes.
 */
package com.zenvilin.base.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    @Test
    public void eventsAreRecordedOnlyWhileCollectionIsEnabled() {
        EventTracker tracker = EventTracker.getInstance(RuntimeEnvironment.getApplication());
        tracker.disable();
        tracker.trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "nose");
        // ShadowLog captures Log calls, so an empty list means nothing was written while disabled.
        assertTrue(ShadowLog.getLogsForTag(EventTracker.TAG).isEmpty());

        tracker.enable();
        tracker.trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "nose");
        tracker.trackDetail("Edit_Save", "Edit", "Save", "crop");
        assertEquals("beauty_start ACTION sub_category=nose", ShadowLog.getLogsForTag(EventTracker.TAG).get(0).msg);
        assertEquals("Edit_Save Edit/Save/crop", ShadowLog.getLogsForTag(EventTracker.TAG).get(1).msg);
        // The singleton outlives this test, so it is left disabled for any test that follows.
        tracker.disable();
    }
}
