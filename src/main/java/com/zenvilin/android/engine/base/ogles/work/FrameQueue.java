package com.zenvilin.android.engine.base.ogles.work;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A bounded blocking queue of frames between the render thread and the encoding stage.
 */
public class FrameQueue<E> {
    /**
     * Items go in at the tail and leave from the head, so frames come out in the order they were
     * put.
     */
    private final LinkedBlockingDeque<E> deque;

    public FrameQueue(int capacity) {
        // LinkedBlockingDeque rejects a capacity below 1 with IllegalArgumentException.
        deque = new LinkedBlockingDeque<>(capacity);
    }

    public void clear() {
        deque.clear();
    }

    /**
     * Waits while the queue is full.
     */
    public void put(E item) throws InterruptedException {
        deque.putLast(item);
    }

    /**
     * Waits while the queue is full.
     */
    public void offerLast(E item) throws InterruptedException {
        deque.putLast(item);
    }

    /**
     * Waits while the queue is empty.
     */
    public E takeFirst() throws InterruptedException {
        return deque.takeFirst();
    }
}
