/*
 * Wraps an android.os.Message in one holder, storing the reference exactly as given.
 */
package com.zenvilin.album.camera.camera;

import android.os.Message;

/**
 * Model class to wrap message.
 */
public class MessageHolder {
    private Message message;

    public MessageHolder(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
