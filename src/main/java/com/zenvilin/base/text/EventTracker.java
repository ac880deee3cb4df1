package com.zenvilin.base.text;

import android.content.Context;

import com.zenvilin.base.util.AppLog;

import java.util.Arrays;

/**
 * The app's analytics events. No analytics service is called: each event is written to the log
 * under {@link #TAG}, and only while collection is enabled (after the user agreed to it).
 */
public final class EventTracker {

    public static final String TAG = "EventTracker";

    public enum EventType {
        ACTION
    }

    private static EventTracker instance;

    /**
     * Off until enable is called, so nothing is logged before consent.
     */
    private boolean enabled;

    private EventTracker() {
    }

    /**
     * The context is not used. One tracker serves the whole process.
     */
    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    /** Starts collecting events. */
    public void enable() {
        enabled = true;
    }

    /** Stops collecting events; later ones are dropped. */
    public void disable() {
        enabled = false;
    }

    /**
     * An event with its parameters as key, value pairs, e.g. ("sub_category", "nose").
     */
    public void trackEvent(String name, EventType type, String... params) {
        StringBuilder text = new StringBuilder(name).append(' ').append(type);
        // Reads params in pairs and drops an odd trailing one, e.g. (a, 1, b) logs only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            text.append(' ').append(params[i]).append('=').append(params[i + 1]);
        }
        record(text.toString());
    }

    /**
     * An event with a category, an action, a label and extra values.
     */
    public void trackDetail(String name, String category, String action, String label, String... values) {
        // The values are appended only when there are any.
        record(name + " " + category + "/" + action + "/" + label
                + (values.length > 0 ? " " + Arrays.toString(values) : ""));
    }

    private void record(String event) {
        if (enabled) {
            AppLog.Logger.log(TAG, event);
        }
    }
}
