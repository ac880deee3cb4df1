/*
 * Checks how the loader reads image rows from the media store into gallery items with day headers,
 * and into folder entries. Each test inserts rows through MediaRows.image with a path, a bucket
 * name and a time in seconds, then loads into the lists held by the test instance. photoLoader
 * ties those lists and the item class together. The io and main-thread schedulers run on the
 * trampoline, so loadMediaAsync and loadFolders have filled the lists when they return. A CONTINUE
 * load only goes on from an earlier INIT load.
 */
package com.zenvilin.album.camera.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenvilin.album.camera.MediaRows;
import com.zenvilin.album.camera.folder.MediaInfo;
import com.zenvilin.album.camera.gallery.GalleryItem2;
import com.zenvilin.album.camera.gallery.HeaderItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {
    /**
     * 86400 seconds in a day, the unit the row times use.
     */
    private static final long DAY = 86400;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test starts with empty item and header
     * lists.
     */
    private final ArrayList<GalleryItem2> items = new ArrayList<>();
    private final ArrayList<HeaderItem> headers = new ArrayList<>();

    @Before
    public void runRxInPlace() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    private MediaLoader photoLoader() {
        return new MediaLoader(context).setDataList(items).setCellList(headers).setItemClass(GalleryItem2.class);
    }

    @Test
    public void loadsBatchesOf99AndTheNextBatchGoesOnFromTheFirstRowLeft() {
        // The times rise by one second per index, so p149 is the newest row and p0 the oldest.
        for (int i = 0; i < 150; i++) {
            MediaRows.image("/sdcard/DCIM/Cam/p" + i + ".jpg", "Cam", 1_600_000_000L + i);
        }
        MediaLoader loader = photoLoader();
        loader.loadMediaAsync();
        // The first batch holds 99 of the 150 rows, newest first.
        assertEquals(99, items.size());
        assertEquals("/sdcard/DCIM/Cam/p149.jpg", items.get(0).path);
        assertTrue(loader.hasMore());

        // CONTINUE adds the remaining 51 rows. That gives 150 distinct paths in all, with the
        // oldest row, p0, at the end.
        loader.setLoadMode(MediaLoader.LoadMode.CONTINUE).loadMediaAsync();
        HashSet<String> paths = new HashSet<>();
        for (GalleryItem2 item : items) paths.add(item.path);
        assertEquals(150, paths.size());
        assertEquals("/sdcard/DCIM/Cam/p0.jpg", items.get(149).path);
        assertFalse(loader.hasMore());
    }

    @Test
    public void groupsByDayAndSkipsGifsEmptyFilesAndEncodedBuckets() {
        // Of the six rows, the GIF, the row whose bucket is "a%2Fb" and the row given size 0 must
        // be dropped. That leaves c, b and a, newest first.
        long day1 = 1_600_000_000L;
        MediaRows.image("/sdcard/DCIM/Cam/a.jpg", "Cam", day1);
        MediaRows.image("/sdcard/DCIM/Cam/b.jpg", "Cam", day1 + 60);
        MediaRows.image("/sdcard/DCIM/Cam/c.jpg", "Cam", day1 + DAY);
        MediaRows.image("/sdcard/DCIM/Cam/moving.gif", "Cam", day1 + 120);
        MediaRows.image("/sdcard/x/d.jpg", "a%2Fb", day1 + 180);
        Uri empty = MediaRows.image("/sdcard/DCIM/Cam/empty.jpg", "Cam", day1 + 240);
        ContentValues size0 = new ContentValues();
        size0.put(MediaStore.MediaColumns.SIZE, 0);
        // The size is set to 0 after the insert, so the row exists but counts as an empty file.
        context.getContentResolver().update(empty, size0, null, null);

        photoLoader().loadMediaAsync();
        assertEquals(3, items.size());
        assertEquals("c.jpg", items.get(0).fileName);
        // Two headers, one for each distinct day: c's day and the day shared by a and b.
        assertEquals(2, headers.size());
        // Each day's header sits on its first (newest) item only.
        assertNotNull(items.get(0).getHeader());
        assertNotNull(items.get(1).getHeader());
        assertNull(items.get(2).getHeader());
        // b and a are 60 seconds apart in their rows, yet both report the same getTime.
        assertEquals(items.get(1).getTime(), items.get(2).getTime());
    }

    @Test
    public void loadsAgainAfterAFailedLoad() {
        MediaRows.image("/sdcard/DCIM/Cam/a.jpg", "Cam", 1_600_000_000L);
        MediaLoader loader = photoLoader();
        // CONTINUE with no query open fails.
        loader.setLoadMode(MediaLoader.LoadMode.CONTINUE).loadMediaAsync();
        // The INIT load after the failed CONTINUE still returns the one row, so a failure does not
        // block later loads.
        loader.setLoadMode(MediaLoader.LoadMode.INIT).loadMediaAsync();
        assertEquals(1, items.size());
    }

    @Test
    public void foldersStartWithAllPhotosThenEachBucketWithItsCount() {
        MediaRows.image("/sdcard/DCIM/Cam/a.jpg", "Cam", 1_600_000_000L);
        MediaRows.image("/sdcard/DCIM/Cam/b.jpg", "Cam", 1_600_000_100L);
        MediaRows.image("/sdcard/Trip/c.jpg", "Trip", 1_600_000_200L);
        ArrayList<MediaInfo> folders = new ArrayList<>();
        new MediaLoader(context).setDataList(folders).setItemClass(MediaInfo.class).loadFolders();

        // Three folders: the all-photos entry first, then one for each of the two buckets.
        assertEquals(3, folders.size());
        assertEquals(MediaLoader.allPhotosLabel, folders.get(0).getTitle());
        // The all-photos entry has sortOrder -1 and counts all three rows.
        assertEquals(-1, folders.get(0).sortOrder);
        assertEquals(3, folders.get(0).getCount());
        // The order of the buckets is not fixed, so each count is checked against its title.
        for (MediaInfo folder : folders.subList(1, 3)) {
            assertEquals(folder.getTitle().equals("Cam") ? 2 : 1, folder.getCount());
        }
    }
}
