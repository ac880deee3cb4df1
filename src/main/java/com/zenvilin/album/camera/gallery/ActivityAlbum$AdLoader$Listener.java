package com.zenvilin.album.camera.gallery;

/**
 * Both callbacks ignore their events.
 */
class ActivityAlbum$AdLoader$Listener {
    ActivityAlbum$AdLoader$Listener(ActivityAlbum$AdLoader loader) {
    }

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
