/*
 * Reports a tick rate once per second: callers call tick for each frame. A background thread
 * sleeps a second at a time and posts reportTask to the Handler, which passes the count to the
 * listener and resets it to 0. start replaces any running thread and clears the count; stop makes
 * the thread exit at its next wake-up.
 */
package com.zenvilin.android.engine.timer;

import android.os.Handler;

public class FpsCallback implements Runnable {
    volatile int tickCount;
    TickListener callback;

    public FpsCallback(final TickListener callback) {
        if (callback == null) throw new NullPointerException("Callback must not be null");
        this.callback = callback;
    }

    public void tick() {
        this.tickCount++;
    }

    public boolean isRunning() {
        return thread != null;
    }

    public void start() {
        synchronized (this) {
            stop();
            tickCount = 0;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        synchronized (this) {
            thread = null;
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                Thread.sleep(1000);
                synchronized(this) {
                    // A thread replaced by start or cleared by stop exits at its next wake-up,
                    // which can take up to a second.
                    if (thread == null || thread != Thread.currentThread()) break;
                }
                handler.post(reportTask);
            }
        } catch (InterruptedException e) {
            // just fall through
        }
    }

    /**
     * Created with the constructing thread's Looper, so the listener runs on that thread and the
     * object must be built on a thread that has one.
     */
    private final Handler handler = new Handler();
    private final Runnable reportTask = new Runnable() {
        public void run() {
            callback.onTick(tickCount);
            tickCount = 0;
        }
    };

    private Thread thread;

    public interface TickListener {
        void onTick(int fps);
    }

}
