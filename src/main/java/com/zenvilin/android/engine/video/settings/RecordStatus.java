package com.zenvilin.android.engine.video.settings;

/**
 * Recording states in the order a session passes through them; getValue gives that order.
 */
public enum RecordStatus {
    RECORDING_OFF,
    SIGNAL_START,
    INIT_CALLED,
    INIT_CALLED_HW_READY,
    INIT_DONE_AND_TIMER_NOT_SET,
    INIT_DONE_AND_TIMER_SET,
    RECORDING_IN_LOOP,
    SIGNAL_END;

    public int getValue() {
        // Follows declaration order, so reordering the constants changes these values.
        return ordinal();
    }
}
