/*
 * Places stickers on a 400 by 600 photo area through the sticker fragments and checks what they
 * paint. Stickers are baked into a bitmap with drawSortView and the alpha of the pixels is read
 * back. Each test starts from openScreen, which builds an activity with a photo layer and a tool
 * container. show then attaches a fragment to the container with the photo layer as its sticker
 * layer. tap scrolls a row into place before clicking it, and idle pumps the main looper around
 * each step.
 */
package com.zenvilin.album.camera.edit.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.android.sticker.base.StickerFragment;
import com.zenvilin.base.config.HtmlHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class StickerPanelTest {

    /**
     * Built fresh in openScreen for each test.
     */
    private FragmentActivity activity;
    /**
     * The layer the fragments put stickers on; the tests read its first child as the touch
     * overlay.
     */
    private FrameLayout photo;
    /**
     * A generated id for the tool container, so replace has a view to put each fragment in.
     */
    private final int panel = View.generateViewId();

    @Before
    public void openScreen() {
        // Rx work sent to the io scheduler runs on the calling thread, so loading finishes before
        // the next line.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // The same 400 by 600 size that show passes to setSortSize.
        HtmlHelper.cachedPoint = new Point(400, 600);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        photo = new FrameLayout(activity);
        root.addView(photo);
        FrameLayout tools = new FrameLayout(activity);
        tools.setId(panel);
        // The photo is added before the tools, so the tools lie above it in the frame.
        root.addView(tools);
        activity.setContentView(root);
    }

    /** Koin keeps its start in a static, and each test starts the app again. */
    @After
    public void closeApp() {
        // Restores the normal io scheduler and clears the static premium flag, so neither leaks
        // into other tests.
        RxJavaPlugins.reset();
        CameraConfig.premiumFlag = false;
    }

    private <T extends StickerFragment> T show(T stickers) {
        // Sort size and container are set before the transaction, while the fragment has no view
        // yet.
        stickers.setSortSize(400, 600);
        stickers.setContainer(photo);
        // replace, not add, so a second show in the same test swaps out the first fragment; the
        // last test relies on this.
        activity.getSupportFragmentManager().beginTransaction().replace(panel, stickers).commitNow();
        idle();
        return stickers;
    }

    private static void idle() {
        // the asset-pack check answers from Play Core's own thread
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(50);
        }
    }

    public static void tap(RecyclerView list, int position) {
        // Scroll first: findViewHolderForAdapterPosition returns null for a row that is not laid
        // out, and the idle lets the scroll lay it out.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The stickers baked the way the editor bakes them into the photo. */
    private static Bitmap bake(StickerFragment stickers) {
        // A transparent 400 by 600 ARGB bitmap, so any pixel with nonzero alpha came from a
        // sticker.
        Bitmap photo = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        stickers.drawSortView(new Canvas(photo));
        return photo;
    }

    /** The bounds of the drawn stickers. */
    private static RectF drawn(StickerFragment stickers) {
        Bitmap photo = bake(stickers);
        // Starts inverted (left 400, top 600, right 0, bottom 0) and union moves the edges toward
        // each opaque pixel found; if no pixel is opaque, it stays inverted.
        RectF bounds = new RectF(400, 600, 0, 0);
        for (int j = 0; j < 600; j++) {
            for (int i = 0; i < 400; i++) {
                // getPixel returns ARGB, and the unsigned shift leaves the alpha byte, 0 to 255.
                if (photo.getPixel(i, j) >>> 24 != 0) {
                    bounds.union(i, j);
                }
            }
        }
        return bounds;
    }

    private static void touch(View view, int action, float x, float y) {
        // One event with zero times and no meta state; the tests send DOWN, MOVE and UP one at a
        // time to build a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void editorStickerIsAddedMovedAndBakedIntoThePhoto() {
        FragmentStickerEdit stickers = show(new FragmentStickerEdit());
        // Row 1 of the category list, then cell 0 of its grid, add one sticker to the photo.
        tap(stickers.getView().findViewById(R.id.list_stickers), 1);
        tap(stickers.getView().findViewById(R.id.grid_stickers), 0);

        // Where the sticker was painted; its centre is where the drag starts.
        RectF placed = drawn(stickers);
        View overlay = photo.getChildAt(0);
        // The drag goes to the overlay, the photo layer's first child, starting at the sticker's
        // centre and moving by (+60, +40).
        touch(overlay, MotionEvent.ACTION_DOWN, placed.centerX(), placed.centerY());
        touch(overlay, MotionEvent.ACTION_MOVE, placed.centerX() + 60, placed.centerY() + 40);
        touch(overlay, MotionEvent.ACTION_UP, placed.centerX() + 60, placed.centerY() + 40);
        RectF moved = drawn(stickers);

        // The baked centre must follow the finger to within 2 px.
        assertEquals(placed.centerX() + 60, moved.centerX(), 2);
        assertEquals(placed.centerY() + 40, moved.centerY(), 2);
    }

    @Test
    public void aNewStickerIsPlacedInTheMiddleOfThePhoto() {
        FragmentStickerEdit stickers = show(new FragmentStickerEdit());
        tap(stickers.getView().findViewById(R.id.list_stickers), 1);
        tap(stickers.getView().findViewById(R.id.grid_stickers), 0);

        RectF placed = drawn(stickers);
        // (200, 300) is the centre of the 400 by 600 sort size, allowing 2 px either way.
        assertEquals(200, placed.centerX(), 2);
        assertEquals(300, placed.centerY(), 2);
    }

    @Test
    public void cameraAlphaHandleShowsTheOpacityBarAndATapBesideTheStickerClosesIt() {
        // Tab 1, then pack item 0, add one sticker.
        FragmentSticker stickers = show(FragmentSticker.newInstance(true, false, 0f));
        tap(stickers.getView().findViewById(R.id.list_tabs), 1);
        tap(stickers.getView().findViewById(R.id.list_pack), 0);
        RectF placed = drawn(stickers);
        View overlay = photo.getChildAt(0);
        // A tap at the bottom-left corner of the drawn bounds hits the alpha handle, which shows
        // the opacity bar.
        touch(overlay, MotionEvent.ACTION_DOWN, placed.left, placed.bottom);
        touch(overlay, MotionEvent.ACTION_UP, placed.left, placed.bottom);
        idle();

        View bar = stickers.getView().findViewById(R.id.seekbar);
        assertTrue(bar.isShown());
        // A tap at the middle of the bar sets opacity to about half: alpha 127 of 255, within 3,
        // read at the sticker's centre.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f);
        assertEquals(127, bake(stickers).getPixel((int) placed.centerX(), (int) placed.centerY()) >>> 24, 3);

        // (5, 5) lies outside the sticker placed in the middle, so this tap beside it closes the
        // bar.
        touch(overlay, MotionEvent.ACTION_DOWN, 5, 5);
        touch(overlay, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(bar.isShown());
    }

    @Test
    public void extraPackLoadsOnlyForVipOrAnActiveReward() {
        // A fake package carrying the extra pack's name, which the shadow package manager then
        // reports as installed.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.zenvilin.android.sticker.pack1";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        shadowOf(activity.getPackageManager()).installPackage(companion);

        // Without premium the fragment lists one item; with the flag set, a fresh fragment lists
        // two, the installed pack included.
        assertEquals(1, show(FragmentSticker.newInstance(true, false, 0f)).stickerItems.size());

        CameraConfig.premiumFlag = true;
        assertEquals(2, show(FragmentSticker.newInstance(true, false, 0f)).stickerItems.size());
    }
}
