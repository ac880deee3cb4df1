package com.zenvilin.android.engine.base.ogles.work;

/**
 * A unit of GL work run on a thread with a current context.
 */
public interface GlStage {
    void setupGl();

    /**
     * Runs with the same context current as setupGl.
     */
    void teardownGl();

    /**
     * Handles queued work, once or until the end when repeat is set; false once the end was seen.
     */
    boolean runLoop(boolean repeat);
}
