package com.zenvilin.android.engine.video;

import android.net.Uri;

import com.zenvilin.android.engine.video.settings.ProgressCallback;
import com.zenvilin.base.util.AppLog;

import io.reactivex.ObservableEmitter;

import java.io.File;

/**
 * Completion callback of the collage encoder; always emits exactly one value, Uri.EMPTY when
 * synthesis failed or no file was written.
 */
class CollageSynthTask extends ProgressCallback {
    final CollageExportSubscriber subscriber;
    final ObservableEmitter emitter;

    CollageSynthTask(CollageExportSubscriber subscriber, ObservableEmitter emitter) {
        this.subscriber = subscriber;
        this.emitter = emitter;
    }

    @Override
    public void run() {
        Uri uri = null;
        // Only result code 1000 leads to the file being stored; any other code emits Uri.EMPTY.
        if (this.getResultCode() == 1000) {
            AppLog.Logger.debug("collageSynth:size " + subscriber.recorder.recInfo.clips.size());
            if (subscriber.handler != null) {
                subscriber.handler.sendEmptyMessage(5883);
            }

            File f = new File(subscriber.videoPath);
            if (f.exists()) {
                AppLog.Logger.log("content resolve save!! : " + f.getName());
                uri = subscriber.recorder.insertVideoToMediaStore( subscriber.resolver, f.getName(), f.getName(), System.currentTimeMillis(), 0, f.getPath(), f.length(), subscriber.location);
            }

        }
        emitter.onNext(uri != null ? uri : Uri.EMPTY);
    }
}
