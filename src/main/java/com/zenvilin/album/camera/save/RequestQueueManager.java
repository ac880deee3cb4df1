/*
 * Single shared instance, created on first use, that cancels every pending Volley request and then
 * drops its queue.
 */
package com.zenvilin.album.camera.save;

import com.android.volley.RequestQueue;

public class RequestQueueManager {

    private static RequestQueueManager instance;
    private RequestQueue queue;

    public static RequestQueueManager getInstance() {
        if (instance == null)
            instance = new RequestQueueManager();
        return instance;
    }

    public void cancelAll() {
        if (queue != null) {
            // A filter that always returns true cancels every queued request. Clearing the
            // reference afterwards makes a repeat call do nothing.
            queue.cancelAll((r) -> true);
            queue = null;
        }
    }
}
