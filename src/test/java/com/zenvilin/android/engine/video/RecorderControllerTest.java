/*
 * Runs RecorderController without a camera: a RecordContext built from Constants.recordConfig
 * holds the counters the tests read, and a WeakHandler records the what code of each message the
 * recorder sends. Frames are fed by calling recordFrame inside a polling loop until encodeCount
 * moves, because the recorder starts up asynchronously. The first test follows a software session
 * through pause, resume and stop and checks the exact message sequence. The second gives a
 * hardware session an EglHelper proxy and checks that its encoder surface is destroyed once after
 * the stop.
 */
package com.zenvilin.android.engine.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.EGLSurface;
import android.os.Looper;
import android.os.Message;

import com.zenvilin.android.engine.base.ogles.EglHelper;
import com.zenvilin.android.engine.video.RecorderController.RecordResult;
import com.zenvilin.android.engine.video.settings.Constants;
import com.zenvilin.android.engine.video.settings.RecordContext;
import com.zenvilin.android.engine.video.settings.StopMode;
import com.zenvilin.base.util.WeakHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The software path: FFmpeg's replacement muxes, and frames come without a texture; the hardware
 * path encodes through the host's MediaCodec.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderControllerTest {

    /**
     * Polls every 10 ms and fails after 500 misses, about five seconds; the condition may also
     * act, as the frame-feeding loops do.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
        }
    }

    @Test
    public void startsOnFramesCountsPausesOutAndStops() throws Exception {
        List<Integer> messages = Collections.synchronizedList(new ArrayList<>());
        // Keeps only each message's what code, in arrival order.
        WeakHandler.MessageListener listener = (Message msg) -> messages.add(msg.what);
        WeakHandler handler = new WeakHandler(listener);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        RecordContext context = new RecordContext(Constants.recordConfig);
        RecorderController recorder = new RecorderController(context, handler);
        recorder.setOutput(new File(dir, "clip.mp4").getPath(), new File(dir, "clip.pcm").getPath(), 64, 64);
        recorder.setDuration(Constants.recordDuration);

        // The false flag selects the software path; the hardware test passes true.
        recorder.startRecording(0, false);
        assertTrue(recorder.isRecording());
        // the first frame starts the init; encoding begins with the first frame after it
        long[] time = {1000};
        // Each pass sends a frame 10 ms after the last, starting at 1010, until one frame has been
        // encoded.
        await(() -> {
            recorder.recordFrame(null, null, time[0] += 10, 1f);
            return context.encodeCount == 1;
        });
        // The encoded frame is the last one sent, so its timestamp becomes the recording's start.
        assertEquals(time[0], context.firstTimeMs);

        recorder.togglePause();
        assertTrue(recorder.isPausedAfterChange(true));
        // Frames at 2000 and 2500 arrive while paused and are not written.
        assertEquals(RecordResult.NOT_WRITTEN, recorder.recordFrame(null, null, 2000, 1f));
        assertEquals(RecordResult.NOT_WRITTEN, recorder.recordFrame(null, null, 2500, 1f));
        recorder.togglePause();
        assertEquals(RecordResult.WRITTEN_AND_ENCODED, recorder.recordFrame(null, null, 3000, 1f));
        // 1000 matches 3000 minus 2000, the span from the first paused frame to the first frame
        // after resuming.
        assertEquals(1000, context.pausedTimeMs);
        assertEquals(2, context.encodeCount);

        // The stop's messages arrive through the main looper, which is idled until 5885 shows up.
        recorder.stopRecording(StopMode.FINISH);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return messages.contains(5885);
        });
        // The complete ordered sequence of what codes from start to stop, ending with 5885.
        assertEquals(Arrays.asList(5890, 5891, 6030, 5880, 6040, 6041, 5881, 5882, 5883, 5885), messages);
        assertFalse(recorder.isRecording());
        assertFalse(recorder.isPausedAfterChange(true));
    }

    @Test
    public void aHardwareSessionFreesItsEncoderSurfaceOnTheFirstFrameAfterItEnds() throws Exception {
        List<Integer> messages = Collections.synchronizedList(new ArrayList<>());
        WeakHandler handler = new WeakHandler((Message msg) -> messages.add(msg.what));
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        RecordContext context = new RecordContext(Constants.recordConfig);
        RecorderController recorder = new RecorderController(context, handler);
        recorder.setOutput(new File(dir, "hw.mp4").getPath(), new File(dir, "hw.pcm").getPath(), 64, 64);
        recorder.setDuration(Constants.recordDuration);
        // the GL thread's EGL: one window surface for the encoder's input
        EGLSurface window = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, 1L));
        List<Object> destroyed = Collections.synchronizedList(new ArrayList<>());
        // The proxy returns window from createWindowSurface, records every destroyEglSurface
        // argument and returns null for all other methods.
        EglHelper egl = (EglHelper) Proxy.newProxyInstance(EglHelper.class.getClassLoader(), new Class<?>[]{EglHelper.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("destroyEglSurface")) {
                        destroyed.add(args[0]);
                    }
                    return method.getName().equals("createWindowSurface") ? window : null;
                });

        recorder.startRecording(0, true);
        long[] time = {1000};
        await(() -> {
            recorder.recordFrame(egl, null, time[0] += 10, 1f);
            return context.encodeCount == 1;
        });
        recorder.stopRecording(StopMode.FINISH);
        // Frames keep coming after the stop because the surface is expected to be freed on a later
        // frame, not inside stopRecording.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            recorder.recordFrame(egl, null, time[0] += 10, 1f);
            return !destroyed.isEmpty();
        });
        assertTrue(messages.contains(5885));
        // Exactly one destroy, and of the surface the proxy handed out.
        assertEquals(Collections.singletonList(window), destroyed);
    }
}
