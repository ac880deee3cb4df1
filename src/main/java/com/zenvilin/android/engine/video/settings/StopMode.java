package com.zenvilin.android.engine.video.settings;

/**
 * How a recording ends: FINISH keeps the file, CANCEL discards the session.
 */
public enum StopMode {
    /**
     * CANCEL has ordinal 0 and FINISH has ordinal 1.
     */
    CANCEL, FINISH
}
