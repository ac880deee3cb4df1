/*
 * A Handler that passes each delivered message to a MessageListener it holds only through a
 * WeakReference. Queued messages therefore do not keep the listener alive. Once the listener is
 * collected, or if none was given, messages are dropped after the base handling.
 */
package com.zenvilin.base.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Simple Handler wrapper used to prevent memory leaks
 */
public class WeakHandler extends Handler {

    private final WeakReference<MessageListener> mHandlerActivity;

    /**
     * Without a listener, handleMessage does nothing beyond the base Handler's handling.
     */
    public WeakHandler() {
        mHandlerActivity = new WeakReference<>(null);
    }

    public WeakHandler(MessageListener ca) {
        mHandlerActivity = new WeakReference<>(ca);
    }

    public WeakHandler(Looper looper) {
        // Messages are delivered on the given looper's thread with no extra callback, and no
        // listener is attached.
        super(looper, null);
        mHandlerActivity = new WeakReference<>(null);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        MessageListener listener = mHandlerActivity.get();
        // This is null either when the listener has been garbage collected or when the handler was
        // built without one.
        if (listener == null) {
            return;
        }

        listener.handleMessage(msg);
    }

    public interface MessageListener {

        void handleMessage(Message msg);
    }

}
