package com.zenvilin.album.camera.save;

public class RequestQueueManager {

    private static RequestQueueManager instance;
    private com.android.volley.j queue;

    /**
     * Lazy singleton with no synchronization, so concurrent first calls can create separate
     * instances.
     */
    public static RequestQueueManager getInstance() {
        if (instance == null)
            instance = new RequestQueueManager();
        return instance;
    }

    public void cancelAll() {
        if (queue != null) {
            // Cancels every pending request because the filter matches all, then drops the queue
            // reference.
            queue.b((r) -> true);
            queue = null;
        }
    }
}
