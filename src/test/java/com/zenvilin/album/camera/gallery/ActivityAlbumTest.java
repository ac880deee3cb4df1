/*
 * Drives the album activity on Robolectric: it loads media-store photos into the grid and opens
 * the pager when a photo is tapped. It also checks paging in more rows on scroll, returning a URI
 * in pick mode, narrowing to one folder, and deleting another app's photo through the system's
 * delete request. Before each test the Rx io and main schedulers are replaced with trampoline so
 * loads finish inside the calling code, and two photos are added with MediaRows; after each test
 * the plugins are reset. open builds and lays out the activity so the grid has view holders. tap
 * finds a cell by path in the grid fragment's items and clicks the holder at that index.
 */
package com.zenvilin.album.camera.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.MediaRows;
import com.zenvilin.album.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class ActivityAlbumTest {
    /**
     * URIs returned by MediaRows for the two photos added before each test; older has the earlier
     * timestamp.
     */
    private Uri older;
    private Uri newest;

    @Before
    public void writePhotos() {
        // Trampoline runs scheduled work at once on the current thread, so a load started during
        // setup has finished before the test reads the grid.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // newest is 100 later than older, so it sorts first in a newest-first grid.
        older = MediaRows.image("/sdcard/DCIM/Cam/a.jpg", "Cam", 1_600_000_000L);
        newest = MediaRows.image("/sdcard/DCIM/Cam/b.jpg", "Cam", 1_600_000_100L);
    }

    @After
    public void resetRx() {
        // Resetting keeps the trampoline schedulers from leaking into later tests.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    private ActivityAlbum open(Intent intent) {
        // Callers pass only extras; the component is set here.
        intent.setClass(RuntimeEnvironment.getApplication(), ActivityAlbum.class);
        // Taps and back reach the activity once its window has focus.
        ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class, intent).setup()
                .windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = album.findViewById(R.id.recyclerView);
        // A RecyclerView binds view holders only after measure and layout, so without this
        // findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return album;
    }

    /** Taps the grid cell of the photo at path. */
    private void tap(ActivityAlbum album, String path) {
        FragmentGridAlbum grid = (FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album");
        List<?> cells = grid.getItems();
        for (int i = 0; i < cells.size(); i++) {
            // Cells of other types are skipped, and the item index doubles as the adapter
            // position.
            if (cells.get(i) instanceof GalleryItem2 && ((GalleryItem2) cells.get(i)).path.equals(path)) {
                RecyclerView view = album.findViewById(R.id.recyclerView);
                // The holder exists only for cells inside the laid-out 1080x1920 area; for a cell
                // outside it this throws a NullPointerException.
                view.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no cell for " + path);
    }

    @Test
    public void opensOnTheMediaStorePhotosAndTheirPager() {
        ActivityAlbum album = open(new Intent().putExtra("isFromCamera", true));
        FragmentGridAlbum grid = (FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album");
        List<String> paths = new ArrayList<>();
        for (Object cell : grid.getItems()) {
            if (cell instanceof GalleryItem2) paths.add(((GalleryItem2) cell).path);
        }
        // b.jpg comes first because its timestamp is later.
        assertEquals(List.of("/sdcard/DCIM/Cam/b.jpg", "/sdcard/DCIM/Cam/a.jpg"), paths);

        tap(album, "/sdcard/DCIM/Cam/a.jpg");
        FragmentAlbumDetail pager = (FragmentAlbumDetail) album.getSupportFragmentManager().findFragmentByTag("frag_album_detail");
        assertNotNull(pager);
        // a.jpg is the second photo in the grid, so the pager opens at position 1.
        assertEquals(1, pager.getCurrentPosition());
        album.onBackPressed();
        // Back closes the pager, so its fragment is no longer found by tag.
        assertNull(album.getSupportFragmentManager().findFragmentByTag("frag_album_detail"));
    }

    @Test
    public void scrollingToTheGridsEndLoadsTheNextBatch() {
        // 128 photos with earlier timestamps than the two from setup, for 130 in all.
        for (int i = 0; i < 128; i++) {
            MediaRows.image("/sdcard/DCIM/Cam/p" + i + ".jpg", "Cam", 1_500_000_000L + i);
        }
        // as Home's gallery button opens it
        ActivityAlbum album = open(new Intent().putExtra("isFromCamera", true));
        RecyclerView view = album.findViewById(R.id.recyclerView);
        // Scrolls to the last loaded cell, then lays out again so the scroll takes effect, and
        // idles so the load that follows can run.
        view.scrollToPosition(view.getAdapter().getItemCount() - 1);
        view.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();

        int photos = 0;
        for (Object cell : ((FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album")).getItems()) {
            if (cell instanceof GalleryItem2) photos++;
        }
        // All 130 photos are in the grid only if the next batch was loaded after the scroll.
        assertEquals(130, photos);
    }

    @Test
    public void pickModeReturnsTheTappedPhotosUri() {
        ActivityAlbum album = open(new Intent().putExtra("isImageGetIntent", true));
        tap(album, "/sdcard/DCIM/Cam/b.jpg");
        // In pick mode a tap returns RESULT_OK with the tapped photo's URI and finishes the
        // activity, without opening the pager.
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertEquals(newest, shadowOf(album).getResultIntent().getData());
        assertTrue(album.isFinishing());
    }

    @Test
    public void theFolderSheetNarrowsTheGridToOneAlbum() {
        // A third photo in a Trip folder, newer than both Cam photos.
        MediaRows.image("/sdcard/Trip/c.jpg", "Trip", 1_600_000_200L);
        ActivityAlbum album = open(new Intent().putExtra("isFromCamera", true));
        album.findViewById(R.id.album_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = album.getSupportFragmentManager().findFragmentByTag("frag_album_folders")
                .getView().findViewById(R.id.rv_folders);
        // The folder list gets the same measure and layout as the grid so its rows exist to be
        // clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Clicks the photo of the row titled Trip, which selects that folder.
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("Trip")) {
                row.findViewById(R.id.iv_photo).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        List<String> paths = new ArrayList<>();
        for (Object cell : ((FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album")).getItems()) {
            if (cell instanceof GalleryItem2) paths.add(((GalleryItem2) cell).path);
        }
        assertEquals(List.of("/sdcard/Trip/c.jpg"), paths);
        // The title shows the chosen folder's name.
        assertEquals("Trip", ((TextView) album.findViewById(R.id.album_title)).getText().toString());
    }

    /**
     * The media store as it treats another app's photos: it refuses their delete, and hands out
     * the system's delete request, which deletes them once the user agrees.
     */
    private static class AnotherAppsPhotos extends ContentProvider {
        /**
         * Read when this object is built, so it holds the media provider registered before this
         * one replaces it; every method except delete forwards to it.
         */
        final ContentProvider media = ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        final List<Uri> requested = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return media.query(uri, projection, selection, args, order); }
        @Override public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) { return media.query(uri, projection, args, signal); }
        @Override public String getType(Uri uri) { return media.getType(uri); }
        @Override public Uri insert(Uri uri, ContentValues values) { return media.insert(uri, values); }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return media.update(uri, values, selection, args); }
        /**
         * Direct deletes fail, as they do for a photo the app does not own.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { throw new SecurityException("not the owner of " + uri); }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Collects the URI of every item in any ClipData among the extras into requested;
            // extras must be non-null.
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof ClipData) {
                    ClipData clip = (ClipData) extras.get(key);
                    for (int i = 0; i < clip.getItemCount(); i++) requested.add(clip.getItemAt(i).getUri());
                }
            }
            Bundle out = new Bundle();
            // Hands back an immutable PendingIntent under "result" as the delete request; its
            // intent's action is the method name.
            out.putParcelable("result", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(method), PendingIntent.FLAG_IMMUTABLE));
            return out;
        }
    }

    @Test
    public void deletingAnotherAppsPhotoAsksTheUserAndTheGridDropsItOnYes() {
        // Built before it is registered, so its media field wraps the original provider.
        AnotherAppsPhotos store = new AnotherAppsPhotos();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        store.attachInfo(RuntimeEnvironment.getApplication(), info);
        // From here on, media-store calls through the content resolver reach the wrapper.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        ActivityAlbum album = open(new Intent().putExtra("isFromCamera", true));
        tap(album, "/sdcard/DCIM/Cam/a.jpg");
        album.findViewById(R.id.album_delete).performClick();

        // The activity must have started the PendingIntent from call() for a result, and
        // Robolectric records that request.
        ShadowActivity.IntentSenderRequest request = shadowOf(album).getLastIntentSenderRequest();
        assertNotNull(request);
        // Only the tapped photo was put in the delete request.
        assertEquals(List.of(older), store.requested);
        // the user agrees: the system deletes the photo and answers OK
        store.media.delete(older, null, null);
        // Reports the user's OK under the request's own code, so the activity can match it to the
        // delete.
        album.onActivityResult(request.requestCode, Activity.RESULT_OK, null);

        List<String> paths = new ArrayList<>();
        for (Object cell : ((FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album")).getItems()) {
            if (cell instanceof GalleryItem2) paths.add(((GalleryItem2) cell).path);
        }
        // Only b.jpg remains after the grid drops the deleted photo.
        assertEquals(List.of("/sdcard/DCIM/Cam/b.jpg"), paths);
    }
}
