/*
 * Mixes the PCM audio of every collage tile into one file, then starts a video-only encoder thread
 * that builds the collage video for the mixed duration. It runs when the Observable made in
 * VideoCollageRecorder.exportVideo is subscribed, and it reads the recorder's recInfo for the tile
 * list and the encoder choice. The emitter goes to a CollageSynthTask, so the Uri is emitted from
 * that callback after encoding ends, not when subscribe returns.
 */
package com.zenvilin.android.engine.video;

import android.content.ContentResolver;
import android.location.Location;
import android.net.Uri;

import com.zenvilin.android.engine.video.settings.CaptureParams;
import com.zenvilin.android.engine.video.settings.Constants;
import com.zenvilin.base.util.WeakHandler;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.List;

class CollageExportSubscriber implements ObservableOnSubscribe<Uri> {

    final VideoCollageRecorder recorder;
    final String audioPath;
    final String videoPath;
    final WeakHandler handler;
    final ContentResolver resolver;
    final Location location;

    /**
     * The fields are kept so the completion callback can reach the recorder, output path, handler,
     * resolver and location later.
     */
    CollageExportSubscriber(VideoCollageRecorder recorder, String audioPath, String videoPath, WeakHandler handler, ContentResolver resolver, Location location) {
        this.recorder = recorder;
        this.audioPath = audioPath;
        this.videoPath = videoPath;
        this.handler = handler;
        this.resolver = resolver;
        this.location = location;
    }

    public void subscribe(ObservableEmitter<Uri> emitter) throws Exception {
        // Audio paths follow clip order, which is the same order the tiles were queued and
        // recorded.
        List<CaptureParams> clips = recorder.recInfo.clips;
        String[] pcmPathList = new String[clips.size()];
        for (int i = 0; i < clips.size(); ++i) {
            pcmPathList[i] = clips.get(i).audioPath;
        }

        // mix the tiles' audio, then synthesize the collage video with the mixed duration
        long durationMs = AudioRecorderThread.mixCollages(pcmPathList, this.audioPath);
        // The mixer returns a sample count; at the audio sample rate, e.g. 44100 samples give
        // 1000 ms.
        durationMs = durationMs * 1000L / (long) Constants.audioSampleRate;
        VideoEncoderThread encoderThread = new VideoEncoderThread(
                recorder.recInfo,
                videoPath,
                (int) durationMs,
                Constants.targetFps,
                this.handler,
                new CollageSynthTask(this, emitter),
                null,
                null,
                null,
                MuxerThread.MuxMode.VIDEO_ONLY,
                recorder.recInfo.useMediaCodec
        );
        encoderThread.start();
    }


}
