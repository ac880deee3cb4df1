/*
 * Exports a one-clip collage through VideoCollageRecorder's shared instance when the clip's file
 * does not exist, and checks that the observer receives Uri.EMPTY rather than an error. The test
 * sets recInfo and the static Constants.outputPath directly, so this state stays on the singleton
 * afterwards.
 */
package com.zenvilin.android.engine.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;

import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.video.settings.CaptureParams;
import com.zenvilin.android.engine.video.settings.Constants;
import com.zenvilin.android.engine.video.settings.ConvertParams;
import com.zenvilin.android.engine.video.settings.FrameSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class VideoCollageRecorderTest {

    @Test
    public void aSingleClipWhoseFileIsMissingExportsAnEmptyUri() throws Exception {
        VideoCollageRecorder recorder = VideoCollageRecorder.getInstance();
        recorder.recInfo = new ConvertParams();
        recorder.recInfo.outputSize = new FrameSize(64, 64);
        Constants.outputPath = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.mp4").getPath();
        recorder.recInfo.clips.add(new CaptureParams(Constants.outputPath, null, new Rect(0, 0, 64, 64), Rotation.NORMAL, false));

        TestObserver<Uri> observer = new TestObserver<>();
        recorder.exportVideo(null, null, RuntimeEnvironment.getApplication().getContentResolver(), observer, 64, null);
        // The export completes asynchronously; the loop idles the main looper every 10 ms and
        // fails after 500 tries if neither a value nor an error arrives.
        for (int i = 0; observer.valueCount() + observer.errorCount() == 0; i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        observer.assertNoErrors().assertValue(Uri.EMPTY);
    }
}
