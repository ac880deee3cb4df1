/*
 * Runs the album screen. One MediaLoader fills mediaList and headerList for the grid, and another
 * fills folderList for the folder sheet. Each finished media load gives the grid a copy of
 * mediaList, may open the pager once, and fires the queued reload listeners. The grid, pager and
 * editor are fragments found by tag on each use, so which of them is present is the screen's
 * state. The toolbar, back handling and the share and delete targets all branch on that state.
 * Grid taps go to a pick result, a check toggle, the editor or the pager, in that order, and
 * deletes, album switches and the system delete request all end in reloadMedia.
 */
package com.zenvilin.album.camera.gallery;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalActivity;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.FragmentEditImage;
import com.zenvilin.album.camera.folder.MediaInfo;
import com.zenvilin.album.camera.save.GifWriter;
import com.zenvilin.album.camera.save.MediaLoader;
import com.zenvilin.base.util.AppLog.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The album: a grid of the MediaStore's photos (or videos), a pager over them, the album folder
 * sheet and the editor. In pick mode (isImageGetIntent) a tap returns the item's content Uri.
 */
public class ActivityAlbum extends NaturalActivity implements FlexibleAdapter.OnItemClickListener,
        HeaderItem.HeaderClickListener, FragmentAlbumDetail.PhotoListener, FragmentAlbumDetail.TapListener {
    /**
     * These tags are the only handles kept on the fragments: grid(), detail() and editor() look
     * them up again each time, which also finds fragments the manager restored after a recreation.
     */
    private static final String TAG_GRID = "frag_grid_album";
    private static final String TAG_DETAIL = "frag_album_detail";
    private static final String TAG_EDIT = "frag_edit";
    private static final String TAG_FOLDERS = "frag_album_folders";

    /**
     * Filled in place by mediaLoader; the grid and the pager each get a copy, so they keep their
     * own snapshot until the next load completes.
     */
    private final ArrayList<GalleryItem2> mediaList = new ArrayList<>();
    private final ArrayList<HeaderItem> headerList = new ArrayList<>();
    private final ArrayList<MediaInfo> folderList = new ArrayList<>();
    /**
     * Callers waiting on reloadMedia(listener); the list is emptied at each completed load.
     */
    private final ArrayList<OnReloadListener> reloadListeners = new ArrayList<>();
    private MediaLoader mediaLoader;
    private MediaLoader folderLoader;
    /**
     * Read from the launching intent. True means a grid tap returns a content Uri instead of
     * browsing, and share, delete and edit stay hidden.
     */
    private boolean isImageGetIntent;
    /**
     * One-shot request to open the pager on the first item after a load; onMediaLoaded clears it.
     */
    private boolean showFirstOne;
    /**
     * -1 by default; 0 or more sends photo taps straight to the editor and is passed on in its
     * arguments.
     */
    private int navigation;
    /**
     * Compared with each item's viewType after loading; -1 means no request, and it is reset to -1
     * after the first load.
     */
    private int directAlbumDetailId;
    /** The album shown, by bucket name; null for all of them. */
    private String albumName;
    private View toolbar;
    private TextView titleView;
    private View editButton;
    private View shareButton;
    private View deleteButton;

    public interface OnReloadListener {
        void onReloaded();
    }

    public interface FinishedCallback {
        void onFinished();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        Intent intent = getIntent();
        isImageGetIntent = intent.getBooleanExtra("isImageGetIntent", false);
        boolean isFromCamera = intent.getBooleanExtra("isFromCamera", false);
        boolean fromVideo = intent.getBooleanExtra("fromVideo", false);
        showFirstOne = intent.getBooleanExtra("showFirstOne", false);
        navigation = intent.getIntExtra("navigation", -1);
        directAlbumDetailId = intent.getIntExtra("directAlbumDetailId", -1);
        // The image loader is process-wide, so it is initialised only when no earlier screen has
        // done it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(
                    ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        toolbar = findViewById(R.id.album_toolbar);
        titleView = findViewById(R.id.album_title);
        editButton = findViewById(R.id.album_edit);
        shareButton = findViewById(R.id.album_share);
        deleteButton = findViewById(R.id.album_delete);
        findViewById(R.id.album_back).setOnClickListener(this);
        // The activity handles these clicks itself; onViewClicked dispatches on the view id.
        for (View v : new View[]{titleView, editButton, shareButton, deleteButton}) {
            v.setOnClickListener(this);
        }

        // After a recreation the grid is restored under its tag, so a new one is added only when
        // none exists. commitNow makes it available at once to the calls below.
        FragmentGridAlbum grid = grid();
        if (grid == null) {
            grid = FragmentGridAlbum.newInstance(3);
            getSupportFragmentManager().beginTransaction().add(R.id.album_grid, grid, TAG_GRID).commitNow();
        }
        grid.setForSelectMode(false);
        grid.setHeaderViewType(R.layout.gridview_gallery_text_header_item_2);

        MediaLoader.MediaFilter filter = fromVideo ? MediaLoader.MediaFilter.VIDEOS
                : MediaLoader.MediaFilter.IMAGES;
        mediaLoader = new MediaLoader(this)
                .setDataList(mediaList)
                .setCellList(headerList)
                .setItemClass(GalleryItem2.class)
                .setMediaFilter(filter)
                // Date headers offer "edit" (select mode) only while browsing, not when picking.
                .setCheckable(isFromCamera && !isImageGetIntent)
                .setCellListener(this)
                .setProgressListener(new MediaLoader.ProgressListener() {
                    @Override
                    public void onFirstItem() {
                    }

                    @Override
                    public void onLoadComplete() {
                        onMediaLoaded();
                    }
                });
        // Fills folderList and, when done, updates the folder sheet only if that sheet is
        // currently showing.
        folderLoader = new MediaLoader(this)
                .setDataList(folderList)
                .setItemClass(MediaInfo.class)
                .setMediaFilter(filter)
                .setDoneListener(() -> {
                    AlbumFolderFragment sheet = (AlbumFolderFragment) getSupportFragmentManager()
                            .findFragmentByTag(TAG_FOLDERS);
                    if (sheet != null) sheet.setAlbums(folderList, albumTitle(), false);
                });
        // Fits the toolbar to whatever is open now; it is called again after every load and every
        // fragment change.
        refreshToolbar();
    }

    /** The first load waits for the grid's list, which its fragment sets up once laid out. */
    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        reloadMedia(true);
    }

    @Override
    protected void onDestroy() {
        mediaLoader.release();
        folderLoader.release();
        super.onDestroy();
    }

    private FragmentGridAlbum grid() {
        return (FragmentGridAlbum) getSupportFragmentManager().findFragmentByTag(TAG_GRID);
    }

    private FragmentAlbumDetail detail() {
        return (FragmentAlbumDetail) getSupportFragmentManager().findFragmentByTag(TAG_DETAIL);
    }

    private FragmentEditImage editor() {
        return (FragmentEditImage) getSupportFragmentManager().findFragmentByTag(TAG_EDIT);
    }

    /** The photos (or videos) shown, without the grid's date headers: the pager's pages. */
    public ArrayList<GalleryItem2> getMediaList() {
        return mediaList;
    }

    /**
     * The title text and the folder sheet's current choice; MediaLoader.allPhotosLabel covers the
     * null, all-albums case.
     */
    private String albumTitle() {
        return albumName == null ? MediaLoader.allPhotosLabel : albumName;
    }

    /** Loads the album again from its newest item; withFolders refreshes the folder sheet too. */
    public void reloadMedia(boolean withFolders) {
        // INIT mode restarts the query for the chosen bucket (null meaning all), whereas
        // loadMore's CONTINUE extends it. The grid changes only when onLoadComplete fires.
        mediaLoader.setBucketName(albumName).setLoadMode(MediaLoader.LoadMode.INIT).loadMediaAsync();
        if (withFolders) {
            folderLoader.loadFolders();
        }
    }

    public void reloadMedia(OnReloadListener listener) {
        // The next onMediaLoaded runs and drops the listener; if reloads overlap, all queued
        // listeners fire on the first completion.
        reloadListeners.add(listener);
        reloadMedia(false);
    }

    public void reloadThen(FinishedCallback callback) {
        // Wraps the callback as a reload listener, so it runs once after the next load finishes.
        reloadMedia(callback::onFinished);
    }

    /** The grid's load-more: the next batch of the open query joins the grid. */
    public void loadMore() {
        // When the query has no more rows, nothing is loaded and no load-complete event follows.
        if (mediaLoader.hasMore()) {
            mediaLoader.setLoadMode(MediaLoader.LoadMode.CONTINUE).loadMediaAsync();
        }
    }

    private void onMediaLoaded() {
        FragmentGridAlbum grid = grid();
        if (grid != null) {
            // The grid gets its own copy, so the loader's later changes to mediaList reach it only
            // on the next load.
            grid.setItems(new ArrayList(mediaList));
        }
        // A start from the camera opens the pager once, on the newest item or on the given one.
        if (showFirstOne || directAlbumDetailId >= 0) {
            // With showFirstOne the first item in the list opens; otherwise the item whose
            // viewType equals the id opens. If none matches nothing opens, and both requests are
            // cleared anyway so later loads never reopen the pager.
            for (GalleryItem2 item : mediaList) {
                if (showFirstOne || item.viewType == directAlbumDetailId) {
                    openDetail(item);
                    break;
                }
            }
            showFirstOne = false;
            directAlbumDetailId = -1;
        }
        // The listeners are copied and the list emptied before any is called. A listener that
        // queues another reload therefore waits for the next load, and the loop never sees the
        // list change.
        ArrayList<OnReloadListener> listeners = new ArrayList<>(reloadListeners);
        reloadListeners.clear();
        for (OnReloadListener listener : listeners) {
            listener.onReloaded();
        }
        refreshToolbar();
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // Only media items react; a header cell or a missing grid reports the click as unhandled.
        FragmentGridAlbum grid = grid();
        Object item = grid == null ? null : grid.getItem(position);
        if (!(item instanceof GalleryItem2)) {
            return false;
        }
        GalleryItem2 media = (GalleryItem2) item;
        // Pick mode comes first, then select mode toggles the check. With a navigation set, photos
        // (duration <= -1) go to the editor, and everything else, videos included, opens the
        // pager.
        if (isImageGetIntent) {
            setResult(RESULT_OK, new Intent().setData(contentUri(media)));
            finish();
        } else if (FragmentGridAlbum.forSelectMode) {
            media.checked = !media.checked;
            grid.refreshItemAt(position);
            refreshToolbar();
        } else if (navigation >= 0 && media.duration <= -1) {
            openEditor(media);
        } else {
            openDetail(media);
        }
        return true;
    }

    /** A date header's "edit": select mode, with that day's items checked. */
    @Override
    public void onHeaderClick(int position) {
        FragmentGridAlbum grid = grid();
        Object header = grid == null ? null : grid.getItem(position);
        if (header instanceof HeaderItem) {
            for (GalleryItem2 media : mediaList) {
                // An item belongs to the header's day when its time text equals the header title.
                // Select mode turns on even when the position held no header.
                if (((HeaderItem) header).getTitle().equals(media.getTime())) media.checked = true;
            }
        }
        setSelectMode(true);
    }

    private void setSelectMode(boolean on) {
        FragmentGridAlbum grid = grid();
        if (grid == null) return;
        grid.setForSelectMode(on);
        for (GalleryItem2 media : mediaList) {
            // Turning select mode off also clears every check, so targets() afterwards finds none
            // in the grid.
            media.selectable = on;
            if (!on) media.checked = false;
        }
        grid.notifyAllChanged();
        refreshToolbar();
    }

    private void openDetail(GalleryItem2 media) {
        // Only one pager at a time: a request while one is open is ignored.
        if (detail() != null) return;
        // The pages are a copy of mediaList at this moment. indexOf gives -1 for an item not in
        // the list, which Math.max turns into page 0.
        ArrayList pages = new ArrayList<>(mediaList);
        FragmentAlbumDetail detail = new FragmentAlbumDetail();
        detail.setData(pages, Math.max(0, pages.indexOf(media)));
        detail.setPhotoListener(this);
        detail.setTapListener(this);
        getSupportFragmentManager().beginTransaction().add(R.id.album_detail, detail, TAG_DETAIL)
                .commitNowAllowingStateLoss();
        refreshToolbar();
    }

    private void openEditor(GalleryItem2 media) {
        // Only one editor at a time; a second request while it is open does nothing.
        if (editor() != null) return;
        // the editor decodes what CameraConfig names, as the extern editors set it
        CameraConfig.cropPath = media.path;
        CameraConfig.outputUri = Uri.fromFile(new File(media.path));
        FragmentEditImage editor = new FragmentEditImage();
        Bundle args = new Bundle();
        args.putBoolean("isFromAlbum", true);
        args.putInt("navigation", navigation);
        editor.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.container, editor, TAG_EDIT)
                .commitNowAllowingStateLoss();
        FragmentAlbumDetail detail = detail();
        // While the pager is open, the editor reports its edit state to the pager's swipe
        // listener.
        if (detail != null) {
            editor.setEditStateListener(detail.getSwipeListener());
        }
        editor.setBitmap(android.graphics.BitmapFactory.decodeFile(media.path));
        refreshToolbar();
    }

    private void close(Fragment fragment) {
        // The removal is committed at once so that refreshToolbar, which looks fragments up by
        // tag, already sees it gone.
        getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        refreshToolbar();
    }

    private static Uri contentUri(GalleryItem2 media) {
        // A duration above -1 marks a video. viewType is the row id appended to the table, so a
        // photo with viewType 42 gives the images table Uri ending in /42.
        Uri table = media.duration > -1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return ContentUris.withAppendedId(table, media.viewType);
    }

    /** The page shown in the pager, or null when the pager is closed. */
    private GalleryItem2 currentItem() {
        FragmentAlbumDetail detail = detail();
        List<?> pages = detail == null ? null : detail.getDataList();
        int position = detail == null ? -1 : detail.getCurrentPosition();
        // Returns null for a closed pager, a missing page list, or a position outside the list.
        if (pages == null || position < 0 || position >= pages.size()) return null;
        Object page = pages.get(position);
        return page instanceof GalleryItem2 ? (GalleryItem2) page : null;
    }

    /** The pager's item when it is open, else the items checked in the grid. */
    private ArrayList<GalleryItem2> targets() {
        ArrayList<GalleryItem2> targets = new ArrayList<>();
        GalleryItem2 current = currentItem();
        // The pager wins: while it is open, items checked in the grid are ignored.
        if (current != null) {
            targets.add(current);
        } else {
            for (GalleryItem2 media : mediaList) {
                if (media.checked) targets.add(media);
            }
        }
        return targets;
    }

    public void selectAlbum(int sortOrder, String title) {
        // sortOrder -1 is the folder sheet's "all photos" row.
        albumName = sortOrder == -1 ? null : title;
        // Only the grid reloads for the new bucket; the folder list stays as it is.
        reloadMedia(false);
        refreshToolbar();
    }

    /** Deletes the items checked in the grid (selected) or the pager's item from the MediaStore. */
    public void deleteItems(boolean selected) {
        // With selected true the checked items are collected; with false only the pager's current
        // item is taken, or nothing when the pager is closed.
        ArrayList<GalleryItem2> doomed = new ArrayList<>();
        for (GalleryItem2 media : mediaList) {
            if (selected && media.checked) doomed.add(media);
        }
        if (!selected && currentItem() != null) doomed.add(currentItem());
        ArrayList<Uri> refused = new ArrayList<>();
        for (GalleryItem2 media : doomed) {
            Uri uri = contentUri(media);
            try {
                // Each item is deleted on its own, so one refusal does not stop the rest.
                getContentResolver().delete(uri, null, null);
            } catch (SecurityException e) {
                Logger.log("delete refused : " + media.path);
                refused.add(uri);
            }
        }
        // Another app's items: the system asks the user, deletes them on yes, and the grid reloads.
        if (!refused.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Request code 1004 is matched in onActivityResult, which reloads when the user
                // agrees. Before Android 11 refused items are only logged.
                startIntentSenderForResult(MediaStore.createDeleteRequest(getContentResolver(), refused).getIntentSender(), 1004, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Logger.log("delete request failed");
            }
        }
        // In every case the pager closes, select mode ends with its checks cleared, and media and
        // folders reload.
        FragmentAlbumDetail detail = detail();
        if (detail != null) close(detail);
        setSelectMode(false);
        reloadMedia(true);
    }

    public void deleteSelectedItems() {
        deleteItems(true);
    }

    public void onShareClick() {
        ArrayList<Uri> uris = new ArrayList<>();
        boolean video = false;
        for (GalleryItem2 media : targets()) {
            uris.add(contentUri(media));
            video |= media.duration > -1;
        }
        if (uris.isEmpty()) return;
        // With no targets nothing is sent. One Uri goes as a single EXTRA_STREAM with ACTION_SEND;
        // two or more go as a list with ACTION_SEND_MULTIPLE.
        Intent send = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        send.setType(video ? "video/*" : "image/*");
        if (uris.size() == 1) {
            send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // The read grant lets the receiving app open the content Uris.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.album_share)));
    }

    /** Saves ten frames of the pager's video as a looping GIF among the MediaStore's images. */
    public void exportGif() {
        GalleryItem2 video = currentItem();
        // Only a video (duration above -1) open in the pager qualifies; otherwise the call returns
        // quietly.
        if (video == null || video.duration <= -1) return;
        // The writing runs on the io scheduler, and success or failure is only logged, on the main
        // thread.
        Completable.fromAction(() -> writeGif(video))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> Logger.log("gif saved : " + video.path),
                        e -> Logger.log("gif failed : " + e));
    }

    private void writeGif(GalleryItem2 video) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "GIF_" + System.currentTimeMillis() + ".gif");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
        // The image row is inserted first, and its Uri gives the stream the GIF is written into.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            retriever.setDataSource(video.path);
            GifWriter gif = null;
            // Frame i is taken at duration × 100000 × i microseconds. For a 30 s video that puts
            // frames at 0, 3 s and so on up to 27 s, each at the nearest sync frame.
            for (int i = 0; i < 10; i++) {
                // duration is in seconds: a tenth of it, in microseconds, per frame
                Bitmap frame = retriever.getFrameAtTime(video.duration * 100000L * i,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // Frames the retriever cannot return are skipped, so the GIF may hold fewer than
                // ten.
                if (frame == null) continue;
                // Each frame is scaled to 320 wide, keeping its aspect: a 1920×1080 frame gives
                // 1080 × 320 / 1920 = 180 high, with 1 as the floor.
                int height = Math.max(1, frame.getHeight() * 320 / frame.getWidth());
                Bitmap scaled = Bitmap.createScaledBitmap(frame, 320, height, true);
                // The writer is created on the first usable frame and takes that frame's size;
                // later frames reuse the same writer.
                if (gif == null) gif = new GifWriter(out, scaled.getWidth(), scaled.getHeight(), 200);
                gif.addFrame(scaled);
            }
            // finish runs only when at least one frame was written.
            if (gif != null) gif.finish();
        } finally {
            retriever.release();
        }
    }

    public void setSystemBarsVisible(boolean visible) {
        // When the window gives no insets controller, the call does nothing.
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller == null) return;
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        if (visible) {
            controller.show(bars);
        } else {
            controller.hide(bars);
            // Hidden bars can be brought back briefly with a swipe.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    public void hideSystemUiLegacy() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Fits the toolbar to what is shown: the editor hides it; pager or selection shows actions. */
    public void refreshToolbar() {
        // The editor covers the screen, so the toolbar is gone whenever it is open.
        toolbar.setVisibility(editor() != null ? View.GONE : View.VISIBLE);
        GalleryItem2 current = currentItem();
        // Actions need something to act on, either the pager item or checked items, and are never
        // offered in pick mode.
        boolean actions = !isImageGetIntent && !targets().isEmpty();
        titleView.setText(current != null ? current.fileName : albumTitle());
        // Edit shows only for a photo open in the pager.
        boolean photo = current != null && current.duration <= -1;
        editButton.setVisibility(photo && !isImageGetIntent ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(actions ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(actions ? View.VISIBLE : View.GONE);
    }

    public int getPreviewHeight() {
        return LayoutHelper.getPreviewHeight();
    }

    @Override
    protected void onViewClicked(View v) {
        int id = v.getId();
        if (id == R.id.album_back) {
            onBackPressed();
        } else if (id == R.id.album_title && detail() == null) {
            AlbumFolderFragment sheet = new AlbumFolderFragment();
            sheet.setAlbums(folderList, albumTitle(), false);
            sheet.show(getSupportFragmentManager(), TAG_FOLDERS);
        } else if (id == R.id.album_edit && currentItem() != null) {
            openEditor(currentItem());
        } else if (id == R.id.album_share) {
            onShareClick();
        } else if (id == R.id.album_delete) {
            // With the pager closed the checked items are deleted; with it open, its current item.
            deleteItems(detail() == null);
        }
    }

    @Override
    public boolean isBackBlocked() {
        FragmentEditImage editor = editor();
        FragmentAlbumDetail detail = detail();
        // Back closes the innermost layer first: the editor (unless it handles back itself), then
        // the pager, then select mode. Only when none of them is open does the default handling
        // run.
        if (editor != null) {
            if (!editor.onBackPressed()) close(editor);
        } else if (detail != null) {
            close(detail);
        } else if (FragmentGridAlbum.forSelectMode) {
            setSelectMode(false);
        } else {
            return super.isBackBlocked();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1003: the filter settings the editor opened
        if (requestCode == 1003 && editor() != null) {
            editor().onActivityResult(requestCode, resultCode, data);
        }
        // 1004: the system's delete request for another app's items
        if (requestCode == 1004 && resultCode == RESULT_OK) reloadMedia(true);
    }

    @Override
    public void onPhotoLoaded(int position, Bitmap bitmap, GalleryItem2 item) {
    }

    @Override
    public void onPageChanged(boolean isPhoto, int type, String subject, String caption,
                              String filename, int position) {
        // A page change can switch between photo and video, so the title and the edit button
        // follow the new page.
        refreshToolbar();
    }

    @Override
    public void onTap(boolean show) {
        // Each tap flips the toolbar between shown and gone.
        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Both callbacks ignore their events.
     */
    static class AdLoader {
        class Listener {
            public void onAdClosed() {
            }

            public void onAdLoaded() {
            }
        }
    }
}
