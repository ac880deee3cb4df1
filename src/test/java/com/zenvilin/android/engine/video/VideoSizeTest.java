/*
 * Checks the sizes the video engine picks on the device class named in the class comment. It
 * covers the default recording size for each ratio and rotation, the output size and single clip
 * of a one-tile portrait collage, and the tile rectangles of a 2x2 grid. setUp sets the same
 * device value before every test, so each expected size is checked on one fixed device class.
 */
package com.zenvilin.android.engine.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.zenvilin.android.engine.base.gl.DeviceUtil;
import com.zenvilin.android.engine.base.gl.Rotation;
import com.zenvilin.android.engine.video.settings.CaptureParams;
import com.zenvilin.android.engine.video.settings.ConvertParams;
import com.zenvilin.android.engine.video.settings.FrameSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sizes on a device of performance level 1 (under 2 GB). */
@RunWith(RobolectricTestRunner.class)
public class VideoSizeTest {

    @Before
    public void setUp() {
        // Runs before each test, so no test depends on the device state another test left behind.
        DeviceUtil.init(1024);
    }

    private static void assertSize(int width, int height, FrameSize size) {
        // FrameSize.toString is compared as "WxH", so one equality checks both sides and a failure
        // message shows both.
        assertEquals(width + "x" + height, size.toString());
    }

    @Test
    public void defaultSizeFollowsRatioAndRotation() {
        // With Rotation.NORMAL the height is the long side: the false flag gives 360x480 (3:4) and
        // true gives 360x640 (9:16). A quarter turn with the true flag puts the long side first,
        // 852x480.
        assertSize(360, 480, RecordingRenderer.getDefaultVideoSize(Rotation.NORMAL, false));
        assertSize(360, 640, RecordingRenderer.getDefaultVideoSize(Rotation.NORMAL, true));
        assertSize(852, 480, RecordingRenderer.getDefaultVideoSize(Rotation.ROTATION_90, true));
    }

    @Test
    public void portraitClipKeepsThePictureRatioOnAlignedSizes() {
        // One row and one column at MULTIPLE_OF_OUTSIZE against a 1080x1920 target builds a
        // single-clip collage; the picked size is checked on the output, the clip rect and the
        // encoder choice.
        ConvertParams info = VideoCollageRecorder.createRecInfo(PictureRatio.PIC_4X3, Rotation.NORMAL, 1, 1, true,
                VideoCollageRecorder.CollageSizeMode.MULTIPLE_OF_OUTSIZE, 1080, 1920, 0);
        // the 360x480 pick turns landscape; 3:4 of its 360 height is 270, rounded up to 8s
        assertSize(272, 360, info.outputSize);
        assertEquals(1, info.clips.size());
        CaptureParams clip = info.clips.get(0);
        // With a single tile, the clip fills the whole output frame from the origin.
        assertEquals(new Rect(0, 0, 272, 360), clip.rect);
        assertTrue(clip.horzFlip);
        assertTrue(clip.videoPath.endsWith(".mp4"));
        // tiles this narrow are left to the software encoder
        assertFalse(info.useMediaCodec);
        assertTrue(info.checkCoordinateIntegrity());
    }

    @Test
    public void squareTilesAlignToEightAndFillTheFrame() {
        // For a 1280x720 frame split 2 by 2 at ratio 1, each square tile is 720 / 2 = 360 on a
        // side, a multiple of 8. The grid covers 720x720, so the last tile runs from (360, 360) to
        // (720, 720).
        Rect[] tiles = RecordingRenderer.buildTileRects(new FrameSize(1280, 720), 2, 2, 1f, Rotation.NORMAL);
        assertEquals(new Rect(0, 0, 360, 360), tiles[0]);
        assertEquals(new Rect(360, 360, 720, 720), tiles[3]);
    }
}
