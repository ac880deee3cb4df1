/*
 * Runs the beauty and body editing views and BeautyProcessor on small generated bitmaps and checks
 * which pixels their saved output changes or keeps. Before each test a plain activity is built as
 * the host context and static HtmlHelper screen values are fixed; most tests share a listener that
 * ignores every callback. The helpers build the inputs and read the results: gradient gives
 * neighbouring pixels distinct colours, stroke replays a touch gesture, and changed finds the
 * bounds of altered pixels. Where a view finishes its work later, the test waits on a latch or on
 * a busy flag while it idles the main looper between short sleeps.
 */
package com.zenvilin.album.camera.edit.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cysavan.android.jni.JPBeauty;
import com.getkeepsafe.relinker.ReLinker;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.edit.body.ControllerView;
import com.zenvilin.album.camera.ui.BlurImageView;
import com.zenvilin.album.camera.ui.DarkCircleView;
import com.zenvilin.album.camera.ui.MosaicImageView;
import com.zenvilin.album.camera.ui.SkintoneView;
import com.zenvilin.album.camera.ui.SmileView;
import com.zenvilin.album.camera.ui.SpringImageView;
import com.zenvilin.album.camera.ui.WaistView;
import com.zenvilin.base.config.HtmlHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The pixel work of the beauty and body tools: what each tool's result changes. */
@RunWith(RobolectricTestRunner.class)
public class BeautyToolsTest {
    private AppCompatActivity activity;
    /**
     * Empty callbacks for the tests that never wait on the view's progress or load events.
     */
    private final BeautyListener listener = new BeautyListener() {
        @Override public void onClear() {}
        @Override public void onFinish() {}
        @Override public void onSizeChanged(int w, int h) {}
        @Override public void onProgress(int p, int min, int max, int level) {}
        @Override public void onProcessed() {}
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // These HtmlHelper values are static, so setting them before each test keeps every test on
        // the same values whatever ran before.
        HtmlHelper.cachedPoint = new Point(200, 250);
        HtmlHelper.pixelHeight = 0;
    }

    private static Bitmap gradient(int w, int h) {
        // Red follows x mod 256 and green y mod 256 with blue fixed at 90, so (70, 80) is rgb(70,
        // 80, 90) and any pixel moved by a warp shows up as a colour change.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) b.setPixel(x, y, Color.rgb(x % 256, y % 256, 90));
        return b;
    }

    private static void stroke(View view, float... xy) {
        // Coordinates come in x, y pairs: the first pair is ACTION_DOWN, the last ACTION_UP, the
        // rest ACTION_MOVE, so two pairs make a tap; an odd count would index past the array.
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Down time stays 0 and the event time is the pair offset, so event times grow through
            // the gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, xy[i], xy[i + 1], 0));
        }
    }

    @Test
    public void autoBeautyBulgesTheEyesOfTheDetectedFaceAndKeepsItsSource() throws Exception {
        // The native library loads asynchronously and success() releases this latch; failure()
        // does nothing, so a failed load surfaces as the 10-second await returning false.
        CountDownLatch loaded = new CountDownLatch(1);
        new JPBeauty(activity, new ReLinker.LoadListener() {
            @Override public void success() { loaded.countDown(); }
            @Override public void failure(Throwable t) {}
        });
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        Bitmap source = gradient(200, 200);
        // A face box of 120x120 at (40, 40) with the left eye at (70, 80) and the right eye at
        // (130, 80), which gives the processor two eye centres to work on.
        Face face = new Face(0, new PointF(40, 40), 120, 120, 0, 0, 0, new Landmark[]{
                new Landmark(new PointF(70, 80), Landmark.LEFT_EYE), new Landmark(new PointF(130, 80), Landmark.RIGHT_EYE)},
                new Contour[0], -1, -1, -1, 1);
        BeautyProcessor processor = new BeautyProcessor(activity);
        processor.setSource(source, 100, 100, 100, null);
        processor.setFaceData(new FaceData(face, source, null));
        processor.setScale(400, false);

        // A mutable copy is processed so the result can be compared with the untouched source, and
        // blockingGet waits for the asynchronous result.
        Bitmap result = processor.processAsync(source.copy(Bitmap.Config.ARGB_8888, true)).blockingGet();

        // (78, 80) and (122, 80) lie 8 pixels inside each eye toward the face centre; on the
        // gradient any displacement there changes the colour.
        assertNotEquals(source.getPixel(78, 80), result.getPixel(78, 80));
        assertNotEquals(source.getPixel(122, 80), result.getPixel(122, 80));
        assertFalse(source.isRecycled());
    }

    @Test
    public void autoBeautyWithoutAFaceEndsInAnErrorInsteadOfWaitingForever() {
        Bitmap source = gradient(100, 100);
        BeautyProcessor processor = new BeautyProcessor(activity);
        processor.setSource(source, 100, 100, 100, null);

        // test() subscribes without waiting, so the IllegalStateException must already have been
        // delivered when assertError runs.
        processor.processAsync(source.copy(Bitmap.Config.ARGB_8888, true)).test()
                .assertError(IllegalStateException.class);
    }

    @Test
    public void absMaskLandsOnTheSamePlaceOfTheFullSizePhoto() {
        // A uniform grey photo makes any non-grey pixel in a result the view's own drawing.
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        ControllerView view = new ControllerView(activity, null);
        view.setSource(photo, new int[]{200, 200}, listener);
        view.layout(0, 0, 200, 200);
        view.setResource(R.drawable.abs_1);
        // One draw pass into a throwaway canvas runs the view's drawing before warpBitmap is
        // called, as it would be on screen.
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        // The same mask is applied to a 200x200 preview and to the 400x400 photo, so the saved
        // bounds should be the shown bounds doubled, e.g. a shown centre x of 60 should give about
        // 120.
        Rect shown = changed(photo, view.warpBitmap(Bitmap.createScaledBitmap(photo, 200, 200, false)));
        Rect saved = changed(photo, view.warpBitmap(photo.copy(Bitmap.Config.ARGB_8888, true)));
        // The tolerance of 2 covers rounding in the doubled centre; the width gets 4 since both
        // edges may round.
        assertEquals(2 * shown.centerX(), saved.centerX(), 2);
        assertEquals(2 * shown.centerY(), saved.centerY(), 2);
        assertEquals(2 * shown.width(), saved.width(), 4);
    }

    /** The bounds of the pixels of result that differ from the grey of photo. */
    private static Rect changed(Bitmap photo, Bitmap result) {
        // Rect.union sets an empty rect to the first pixel's box and grows it afterwards, so the
        // result stays empty only when nothing differs from the grey at (0, 0).
        Rect bounds = new Rect();
        for (int y = 0; y < result.getHeight(); y++)
            for (int x = 0; x < result.getWidth(); x++)
                if (result.getPixel(x, y) != photo.getPixel(0, 0)) bounds.union(x, y, x + 1, y + 1);
        return bounds;
    }

    @Test
    public void blurBrushSoftensWhereItPaintsAndUndoRedoReplayTheStroke() {
        Bitmap checker = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 100; x++) checker.setPixel(x, y, ((x / 2 + y / 2) & 1) == 0 ? Color.BLACK : Color.WHITE);
        BlurImageView view = new BlurImageView(activity);
        view.layout(0, 0, 100, 100);
        view.setData(checker, new int[]{100, 100}, null, listener, processing -> {});
        // Down at (10, 50), moves to (50, 50) and (90, 50), up at (90, 50): one horizontal stroke
        // across row 50.
        stroke(view, 10, 50, 50, 50, 90, 50, 90, 50);

        // Unblurred pixels have a red of 0 or 255; a value strictly between 40 and 215 at (50, 50)
        // shows the pixel was mixed.
        int grey = Color.red(view.saveBitmap(checker.copy(Bitmap.Config.ARGB_8888, true)).blockingGet().getPixel(50, 50));
        assertTrue(grey > 40 && grey < 215);
        view.undo();
        // After undoing the only stroke nothing is left to undo, and the saved picture must equal
        // the checkerboard.
        assertFalse(view.isCanUndo());
        assertTrue(view.saveBitmap(checker.copy(Bitmap.Config.ARGB_8888, true)).blockingGet().sameAs(checker));
        view.redo();
        // Redo replays that one stroke, leaving nothing to redo and the blur back in the output.
        assertFalse(view.isCanRedo());
        assertFalse(view.saveBitmap(checker.copy(Bitmap.Config.ARGB_8888, true)).blockingGet().sameAs(checker));
    }

    @Test
    public void whiteningBrushBrightensTheSkinUnderTheStrokeOnly() {
        Bitmap skin = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Uniform skin of rgb(150, 110, 90), so a green above 110 means the pixel was brightened.
        skin.eraseColor(Color.rgb(150, 110, 90));
        SkintoneView view = new SkintoneView(activity, null);
        view.layout(0, 0, 200, 200);
        view.setActivity(activity);
        view.setData(skin, new int[]{200, 200}, null, listener);
        view.setWhiteningMode(true);
        view.setEraserMode(false);
        view.setProgress(0);
        // A stroke along row 40 from x = 40 to 130, with the last point repeated so the up event
        // lands where the last move ended.
        stroke(view, 40, 40, 70, 40, 100, 40, 130, 40, 130, 40);

        Bitmap result = view.saveBitmap(skin.copy(Bitmap.Config.ARGB_8888, true)).blockingGet();
        assertTrue(Color.green(result.getPixel(85, 40)) > 110);
        // (100, 195) is far below the stroke and must keep its exact colour.
        assertEquals(skin.getPixel(100, 195), result.getPixel(100, 195));
    }

    @Test
    public void waistWarpMovesThePixelsAroundTheSelectedArea() {
        Bitmap body = gradient(200, 250);
        WaistView view = new WaistView(activity, body, new int[]{200, 250}, 30, listener);
        view.setProgress(30);

        Bitmap result = view.saveBitmap(body.copy(Bitmap.Config.ARGB_8888, true)).blockingGet();
        // Only checks that the warp changed some pixel of the saved body; it does not check where.
        assertFalse(result.sameAs(body));
    }

    @Test
    public void darkCircleViewMadeForAPhotoShowsIt() {
        DarkCircleView view = new DarkCircleView(activity, gradient(200, 250), new int[]{200, 250}, null, listener);
        assertNotNull(view.getDrawable());
    }

    @Test
    public void springStretchesTheBandBetweenTheHandles() throws Exception {
        Bitmap legs = Bitmap.createBitmap(100, 250, Bitmap.Config.ARGB_8888);
        // Red equals the row index, so a result pixel's red tells which source row it came from.
        for (int y = 0; y < 250; y++)
            for (int x = 0; x < 100; x++) legs.setPixel(x, y, Color.rgb(y, 0, 0));
        SpringImageView view = new SpringImageView(activity, null);
        // The 80x200 preview shows the 100x250 picture at a ratio of 1.25, which is how preview
        // rows map to picture rows.
        view.layout(0, 0, 80, 200);
        view.setData(legs, 0, new int[]{80, 200}, 0, Color.CYAN, null, listener);
        // the band is rows 40..80 of the 80x200 preview, i.e. rows 50..100 of the picture
        view.setMoving(true, 40, 80, false);
        // Ends the handle move started by the previous call before the spring is set up.
        view.setMoving(false);
        assertTrue(view.initSpring(40));

        // 40 preview rows more are 50 picture rows: the band grows and all below it moves down
        Bitmap result = view.saveBitmap().blockingGet();
        // 250 rows plus the 50 added to the band gives a height of 300.
        assertEquals(300, result.getHeight(), 1);
        // Row 20 lies above the band and keeps its pixel.
        assertEquals(legs.getPixel(50, 20), result.getPixel(50, 20));
        // Row 290, ten from the bottom, came from source row 240 after the 50-row shift, so its
        // red is 240.
        assertEquals(240, Color.red(result.getPixel(50, result.getHeight() - 10)), 1);
    }

    @Test
    public void smileSaveKeepsTheFullSizePictureWhereNothingIsWarped() throws Exception {
        Bitmap checker = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++) checker.setPixel(x, y, ((x + y) & 1) == 0 ? Color.BLACK : Color.WHITE);
        // the view works on a 100x100 preview; the save is at the picture's 200x200
        CountDownLatch noFace = new CountDownLatch(1);
        SmileView view = new SmileView(activity, checker, new int[]{100, 100}, 30, null, new BeautyListener() {
            @Override public void onClear() { noFace.countDown(); }
            @Override public void onFinish() {}
            @Override public void onSizeChanged(int w, int h) {}
            @Override public void onProgress(int p, int min, int max, int level) {}
            @Override public void onProcessed() {}
        });
        view.setActivity(activity);
        view.layout(0, 0, 100, 100);
        // Up to 250 rounds of idling and 20 ms sleeps, about 5 seconds, stopping as soon as the
        // latch is released; it does not fail if the time runs out.
        for (int i = 0; i < 250 && noFace.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        Bitmap result = view.saveBitmap(checker.copy(Bitmap.Config.ARGB_8888, true)).blockingGet();
        // (101, 100) is white and (100, 100) black on the one-pixel checker, so any downscale and
        // upscale of the picture would change at least one of them.
        assertEquals(checker.getPixel(101, 100), result.getPixel(101, 100));
        assertEquals(checker.getPixel(100, 100), result.getPixel(100, 100));
    }

    @Test
    public void mosaicUndoOfTheOnlyStrokeTakesItOffTheShownPicture() throws Exception {
        Bitmap picture = gradient(100, 100);
        MosaicImageView view = new MosaicImageView(activity);
        view.layout(0, 0, 100, 100);
        CountDownLatch loaded = new CountDownLatch(1);
        // A one-element array lets the lambda record the processing flag the view reports.
        boolean[] busy = {false};
        view.setData(picture, new int[]{100, 100}, null, new BeautyListener() {
            @Override public void onClear() {}
            @Override public void onFinish() {}
            // onSizeChanged marks the picture as loaded, and the loop below waits for it.
            @Override public void onSizeChanged(int w, int h) { loaded.countDown(); }
            @Override public void onProgress(int p, int min, int max, int level) {}
            @Override public void onProcessed() {}
        }, processing -> busy[0] = processing);
        for (int i = 0; i < 250 && loaded.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Snapshot of the view before the stroke, to compare with after the undo.
        Bitmap untouched = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(untouched));
        // A down and an up at (50, 50), a single tap-sized stroke.
        stroke(view, 50, 50, 50, 50);
        Bitmap stroked = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(stroked));
        assertFalse(stroked.sameAs(untouched));

        view.undo();
        // Idles while the view reports it is processing, for at most 250 rounds.
        for (int i = 0; i < 250 && busy[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Bitmap undone = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(undone));
        assertTrue(undone.sameAs(untouched));
    }
}
