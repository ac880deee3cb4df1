package com.zenvilin.android.engine.video.settings;

/**
 * Runs on the caller's handler when a background job ends; the job sets its result code first.
 */
public abstract class ProgressCallback implements Runnable {
    /**
     * Volatile, because the job thread writes it and the handler thread reads it.
     */
    private volatile int resultCode;

    public void setResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
