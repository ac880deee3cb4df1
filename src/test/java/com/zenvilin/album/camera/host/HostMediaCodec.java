/*
 * The host's stand-in for the phone's video encoder: Robolectric's MediaCodec, which gives an
 * encoder no input Surface and ignores the end of its input, hands out a Surface and ends the
 * stream as a device's encoder does. What is drawn into the Surface is not encoded, so a
 * recording's file holds no video. Registered for every run in
 * src/test/resources/robolectric.properties.
 */
package com.zenvilin.album.camera.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    @RealObject
    private MediaCodec realCodec;

    @Implementation
    protected Surface createInputSurface() {
        // Frames drawn into this Surface reach no encoder.
        return new Surface(new SurfaceTexture(0));
    }

    /** The encoder's last output buffer carries the end-of-stream flag. */
    @Implementation
    protected void signalEndOfInputStream() {
        // Queues a zero-length input at time 0 with the end-of-stream flag, without waiting for a
        // free buffer.
        realCodec.queueInputBuffer(realCodec.dequeueInputBuffer(0), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
