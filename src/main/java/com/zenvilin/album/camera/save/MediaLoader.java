/*
 * Reads device media from MediaStore on an RxJava io thread and appends typed rows to a
 * caller-supplied list, grouping rows under header items by their header text and, in section
 * mode, inserting extra unit rows by one of several layout rules. Callers configure it through
 * chained setters, then call loadMediaAsync in INIT mode to open a cursor and read the first
 * batch, and again in CONTINUE mode to read later batches of up to 99 counted entries from the
 * same cursor; hasMore reports whether rows remain. The loading flag, cursor, bucket map and row
 * counters are shared across these calls, and the main-thread observer closes and clears the
 * cursor when rows run out (in INIT mode only for results under 100 rows). loadFolders instead
 * fills the list with MediaInfo folder rows from an album source, and countModifiedSince counts
 * media changed after a timestamp.
 */
package com.zenvilin.album.camera.save;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images.ImageColumns;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.folder.MediaInfo;
import com.zenvilin.album.camera.folder.PlaceholderItem;
import com.zenvilin.album.camera.gallery.GalleryItem;
import com.zenvilin.album.camera.gallery.GalleryItem2;
import com.zenvilin.album.camera.gallery.HeaderItem;
import com.zenvilin.album.camera.model.PhotoItem;
import com.zenvilin.album.camera.util.AppUtil;
import com.zenvilin.base.util.AppLog.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class MediaLoader {
    /**
     * Query cursor shared between an INIT load and later CONTINUE loads, so read positions carry
     * over between batches.
     */
    private Cursor cursor = null;
    private Context context = null;
    /**
     * Target list for loaded rows; its element type must match itemClass because rows are added
     * through unchecked casts, and unit rows are added as GalleryItem alongside them.
     */
    private ArrayList<?> mDataList;
    /**
     * Collects the header built for each new bucket in the GalleryItem2 path; clearing skips it
     * when it is null.
     */
    private ArrayList<HeaderItem> cellList;
    private ProgressListener progressListener = null;
    private DoneListener doneListener = null;
    private final Object lock = new Object();
    /**
     * Rows whose modification time is greater than this are marked new; the default Long.MAX_VALUE
     * marks none, and a value of 0 or below turns the check off.
     */
    private long dateThreshold = Long.MAX_VALUE;
    /**
     * When true, an INIT load or loadFolders empties the data list and cell list first; INIT also
     * resets the bucket map and bucketCount.
     */
    private boolean clearOnLoad = true;
    private boolean checkable = true;
    /**
     * A positive value is appended to the sort order as a LIMIT clause on INIT queries; -1 leaves
     * results unbounded.
     */
    private int limit = -1;
    private MediaFilter mediaFilter = MediaFilter.IMAGES;
    private HeaderItem.HeaderClickListener cellListener;
    private GalleryItem.ItemPositionListener unitListener;
    private String title = "";
    /**
     * Class object compared by identity in addItem and loadFolders to choose which row type is
     * built.
     */
    private Object itemClass = null;
    /**
     * Next bucket number to hand out; starts at 1, so the first header text seen gets bucket 1.
     */
    private int bucketCount = 1;
    /**
     * Maps header text to its bucket number, so later rows with the same text reuse the position
     * of the first one.
     */
    private Map<String, Integer> bucketIndexes = new HashMap<String, Integer>();
    /**
     * Gates all row and unit counting: when false, resetCounters, advanceRow and maybeAddUnit
     * return without effect.
     */
    private boolean sectionMode = false;
    private LayoutMode layoutMode = LayoutMode.ADD_WITH_CELL;
    /**
     * List sizes at which ADD_WITH_ARRAY_UNIT marks a unit pending.
     */
    private int[] unitSizes = {10, 15, 100, 200, 500};
    /**
     * Used as a list-size divisor by ADD_WITH_UNIT and as a line-count divisor by ADD_WITH_LINE.
     */
    private int unitSize = 30;
    /**
     * Cells placed in the current row of three; restarted when a new bucket begins or a unit is
     * placed.
     */
    private int cellCounter = 0;
    /**
     * Rows counted since the last reset, advanced each time cellCounter reaches a multiple of 3.
     */
    private int lineCounter = 0;
    /**
     * Set when a unit is due but the current row is not yet full; the unit is then placed at the
     * next row boundary.
     */
    private boolean unitPending = false;
    public static String allPhotosLabel = "All Photos";
    private String bucketName = null;
    private int parentId = -1;
    private LoadMode loadMode = LoadMode.INIT;
    /**
     * True while a load is running; loadMediaAsync and loadFolders return immediately while it is
     * set.
     */
    private boolean loading = false;
    /**
     * Counts GalleryItem2 rows marked new during a load; reset when a load subscribes.
     */
    private int skippedCount = 0;

    public MediaLoader(Context context) {
        initContext(context);
    }

    private void resetCounters() {
        if (!sectionMode) {
            return;
        }
        // Line counting starts at 1, so with ADD_WITH_LINE and unitSize 30 the first unit is due
        // after 29 further completed rows.
        lineCounter = 1;
        cellCounter = 0;
        unitPending = false;
    }

    private void advanceRow(boolean isFirstCellOfNewBucket) {
        if (!sectionMode) {
            return;
        }

        // The first cell of a new bucket restarts the row at 1; otherwise every third cell
        // completes a row, e.g. the second and third cells of a bucket take cellCounter to 2 and
        // 3, and the third bumps lineCounter.
        if (isFirstCellOfNewBucket) {
            cellCounter = 1;
        } else {
            cellCounter++;
            if ((cellCounter % 3) == 0) {
                lineCounter++;
            }
        }
    }

    // 현재 cellCounter 가 3의 배수 여부에 따라 유닛을 추가하고 새로운 카운터 시작
    private int maybeAddUnit(int position, String label) {
        if (!sectionMode) {
            return position;
        }

        // Only one unit can be pending at a time; a new due check runs only after the previous
        // unit was placed.
        if (!unitPending) {
            // Example for ADD_WITH_UNIT with unitSize 30: the check fires when the list holds 30,
            // 60 and so on entries, counting unit rows already in it.
            if (layoutMode == LayoutMode.ADD_WITH_UNIT && ((mDataList.size() % unitSize) == 0)) {
                unitPending = true;
            } else if (layoutMode == LayoutMode.ADD_WITH_ARRAY_UNIT) {
                for (int unitSize : unitSizes) {
                    if (unitSize == mDataList.size()) {
                        unitPending = true;
                        break;
                    }
                }
            } else if (layoutMode == LayoutMode.ADD_WITH_LINE) {
                // ADD_WITH_LINE restarts lineCounter at 1 once a unit is due, so the next unit
                // again needs lineCounter to climb to a multiple of unitSize.
                if ((lineCounter % unitSize) == 0) {
                    unitPending = true;
                    lineCounter = 1;
                }
            }
        }

        // The unit waits until cellCounter is a multiple of 3, i.e. a row of three is complete or
        // no cell was placed since the last restart; it takes the next position, is tagged with
        // the current bucket number bucketCount - 1, and restarts the cell count.
        if (unitPending && ((cellCounter % 3) == 0)) {
            GalleryItem item = new GalleryItem(++position, R.layout.item_gallery_unit);
            item.onPositionChanged(bucketCount - 1);
            item.setLabel(label);

            ((ArrayList<GalleryItem>) mDataList).add(item);
            cellCounter = 0;
            unitPending = false;
        }
        // The caller's counter comes back one higher when a unit was added, so units count toward
        // the batch limit.
        return position;
    }

    private void initContext(Context context) {
        this.context = context;
        // The no-category string becomes the subtitle of every header built in addItem.
        title = context.getResources().getString(R.string.no_category);
        Logger.debug("testtt2 " + LayoutMode.ADD_WITH_ARRAY_UNIT.ordinal() + " " + LayoutMode.ADD_WITH_LINE_FRONT_OF_HEADER.ordinal());
    }

    /**
     * 미디어 리스트에 아이템 추가
     *
     * @param path         파일 경로
     * @param dateModified 원본 미디어 날짜(리스트 최신 순 정렬 기준 타입)
     * @param time         UI 표시용 시간
     * @param viewType     타입
     * @param caption      제목
     * @param exists       존재 유무
     */
    private void addItem(String path, long dateModified, String time, int viewType, String caption, String bucketDisplayName, boolean exists, int pos,
                         long duration, int gridColumns, int spacing, int thumbSize) {
        // Each branch casts mDataList to its own element type; an itemClass matching none of the
        // three adds nothing.
        if (itemClass == PhotoItem.class) {
            PhotoItem photoItem = new PhotoItem<>(viewType, null);
            photoItem.path = path;
            photoItem.dateModified = String.valueOf(dateModified);
            photoItem.setTime(time);
            // loadMediaAsync passes the MediaStore row id as viewType, so id receives that row id.
            photoItem.id = viewType;

            // The first row for its header text gets a fresh header at bucket number pos; later
            // rows take the number stored in bucketIndexes.
            if (!exists) {
                HeaderItem cell = new HeaderItem(pos, context);
                cell.setSubtitle(title);
                cell.setTitle(time);
                photoItem.setPosition(pos);
                photoItem.setHeader(cell);
            } else {
                photoItem.setPosition(bucketIndexes.get(time));
            }
            ((ArrayList<PhotoItem>) mDataList).add(photoItem);

        } else if (itemClass == GalleryItem2.class) {
            GalleryItem2 galleryItem = new GalleryItem2(viewType, null);
            galleryItem.path = path;
            galleryItem.dateModified = String.valueOf(dateModified);
            galleryItem.setTime(time);
            galleryItem.viewType = viewType;
            galleryItem.subject = caption;
            galleryItem.fileName = new File(path).getName();

            // 기준 시간 이후 추가된 항목 표시
            try {
                // With the default threshold Long.MAX_VALUE no row qualifies; e.g. a threshold of
                // 1000 marks a row modified at 1001 as new and bumps skippedCount.
                if (dateThreshold > 0 && Long.parseLong(galleryItem.dateModified) > dateThreshold) {
                    galleryItem.isNew = true;
                    skippedCount++;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // A duration of -1 marks a non-video item, and the video's width, height and rotation
            // are left at their defaults.
            if (duration > -1) {
                galleryItem.duration = duration;
                galleryItem.width = gridColumns;
                galleryItem.height = spacing;
                galleryItem.orientation = thumbSize;
            }

            if (!exists) {
                // The first two placements divide by CameraConfig.maxPhotos, which this check
                // keeps from being zero.
                if (sectionMode && CameraConfig.maxPhotos != 0) {
                    if (layoutMode == LayoutMode.ADD_WITH_LINE_FRONT_OF_HEADER) {
                        // Example with maxPhotos 3: buckets 1, 4 and 7 get a unit added ahead of
                        // their first row, labelled with the header text.
                        if (((pos - 1) % CameraConfig.maxPhotos) == 0) {
                            GalleryItem item = new GalleryItem(++viewType, R.layout.item_gallery_unit);
                            item.setCallback(unitListener);
                            item.onPositionChanged(pos);
                            item.setLabel(time);
                            ((ArrayList<GalleryItem>) mDataList).add(item);
                        }
                    } else if (layoutMode == LayoutMode.ADD_WITH_LINE_END_OF_SECTION) {
                        // Example with maxPhotos 3: buckets 2, 5 and 8 get a unit added ahead of
                        // their first row.
                        if (pos > 1 && ((pos + 1) % CameraConfig.maxPhotos) == 0) {
                            GalleryItem item = new GalleryItem(++viewType, R.layout.item_gallery_unit);
                            item.setCallback(unitListener);
                            item.onPositionChanged(pos);
                            item.setLabel(time);
                            ((ArrayList<GalleryItem>) mDataList).add(item);
                        }
                    }
                }

                // Header for a new bucket, showing its check action when checkable is set and
                // wired to cellListener; it is also collected in cellList.
                HeaderItem cell = new HeaderItem(pos, context);
                cell.setShowAction(checkable);
                cell.setSubtitle(title);
                cell.setTitle(time);
                cell.setHeaderListener(cellListener);
                cellList.add(cell);

                // Here the unit, not the first row, carries the header, for buckets 1, 4 and 7
                // when maxPhotos is 3; that row itself then gets no header.
                if (sectionMode && layoutMode == LayoutMode.ADD_WITH_LINE_BEHIND_OF_HEADER
                        && ((pos - 1) % CameraConfig.maxPhotos) == 0) {
                    GalleryItem item = new GalleryItem(++viewType, R.layout.item_gallery_unit);
                    item.setCallback(unitListener);
                    item.onPositionChanged(pos);
                    item.setLabel(time);
                    item.setHeader(cell);
                    ((ArrayList<GalleryItem>) mDataList).add(item);
                } else {
                    galleryItem.setHeader(cell);
                }

                galleryItem.setPosition(pos);

            } else {
                // A header text seen before reuses the bucket number recorded when its header was
                // first built.
                galleryItem.setPosition(bucketIndexes.get(time));
            }

            ((ArrayList<GalleryItem2>) mDataList).add(galleryItem);

        } else if (itemClass == PlaceholderItem.class) {
            // Placeholder rows carry no data from the media row; one is added per accepted row.
            PlaceholderItem placeholderItem = new PlaceholderItem();
            String.valueOf(dateModified);
            ((ArrayList<PlaceholderItem>) mDataList).add(placeholderItem);
        }
    }

    public MediaLoader setCellListener(HeaderItem.HeaderClickListener listener) {
        this.cellListener = listener;
        return this;
    }

    /**
     * Drops the progress listener and context and closes any open cursor.
     */
    public void release() {
        progressListener = null;
        context = null;
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * False when there is no cursor or it sits on or past its last row; onNext nulls the cursor
     * once rows run out, which also makes this false.
     */
    public boolean hasMore() {
        if (cursor != null) {
            if (cursor.isLast()) {
                return false;
            } else if (cursor.isAfterLast()) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Queries or continues the open cursor on an io thread, appends one batch to the data list,
     * then on the main thread decides whether to keep the cursor and reports completion.
     */
    public void loadMediaAsync() {
        // A load in progress makes later calls return without doing anything.
        if(loading)
            return;
        Logger.debug(""+loadMode+" "+mediaFilter);
        loading = true;
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
                // These exceptions reach onError, which logs them and clears the loading flag.
                if (mDataList == null){ throw new NullPointerException("mDataList is null"); }
                if (itemClass == null){ throw new NullPointerException("mArrayClass is null"); }
                if (loadMode == LoadMode.CONTINUE && cursor == null){ throw new NullPointerException("CONTINUE Mode,but mCursor is null"); }

                Uri uri = null;
                String[] projection = null ;
                String selection = null;
                String sortOrder = null;

                // CONTINUE mode skips query building and reuses the cursor and bucket state from
                // earlier batches.
                if (loadMode == LoadMode.INIT) {
                    if (mediaFilter == MediaFilter.IMAGES) {
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        projection = new String[]{
                                MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE,
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED,
                                MediaStore.Images.Media.SIZE
                        };
                        if (bucketName != null && !bucketName.isEmpty()) {
                            // Apostrophes in the bucket name are doubled so the name stays one SQL
                            // string literal, e.g. a ' in the name becomes '' inside the quotes.
                            selection = ImageColumns.BUCKET_DISPLAY_NAME + " = '" + bucketName.replace("'", "''") + "'";
                        }
                        // From Android R on, modification time sorts first; on older versions,
                        // date taken does.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC, " + MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns.DATE_TAKEN + " DESC";
                        } else {
                            sortOrder = MediaStore.MediaColumns.DATE_TAKEN + " DESC, " + MediaStore.MediaColumns.DATE_MODIFIED + " DESC, " + MediaStore.MediaColumns.DATE_ADDED + " DESC";
                        }
                    } else if (mediaFilter == MediaFilter.VIDEOS) {
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        // The video projection has no title or size column, so those indexes come
                        // back -1 and their reads are skipped.
                        projection = new String[]{
                                MediaStore.Video.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.DATE_MODIFIED
                        };
                        if (bucketName != null && !bucketName.isEmpty()) {
                            selection = ImageColumns.BUCKET_DISPLAY_NAME + " = '" + bucketName.replace("'", "''") + "'";
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC, " + MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns.DATE_TAKEN + " DESC";
                        } else {
                            sortOrder = MediaStore.MediaColumns.DATE_TAKEN + " DESC, " + MediaStore.MediaColumns.DATE_MODIFIED + " DESC, " + MediaStore.MediaColumns.DATE_ADDED + " DESC";
                        }
                    } else {
                        // The Files query has no bucket or title column, so the bucket name later
                        // comes from the path and the video flag from MEDIA_TYPE.
                        uri = MediaStore.Files.getContentUri("external");
                        projection = new String[]{
                                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,
                                MediaStore.Files.FileColumns.DATA,
                                MediaStore.MediaColumns.DATE_MODIFIED
                        };
                        selection = (parentId > -1) ? " AND " + FileColumns.PARENT + " = " + parentId : FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_IMAGE
                                + " OR " + FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_VIDEO;
                        sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC, " + MediaStore.MediaColumns.DATE_ADDED + " DESC";
                    }

                    if (limit > 0) {
                        // The LIMIT rides on the sort-order argument, e.g. limit 50 turns the
                        // order into one ending in DESC LIMIT 50.
                        sortOrder += " LIMIT " + limit;
                    }
                }

                if(loadMode == LoadMode.INIT){

                    // The new cursor replaces the field; an earlier cursor was already closed in
                    // onSubscribe, which runs before this body.
                    cursor = context.getContentResolver().query(uri, projection,
                            selection, null, sortOrder);
                    // Clearing the bucket map here makes an INIT load restart bucket numbering at
                    // 1.
                    if (clearOnLoad) {
                        mDataList.clear();
                        if (cellList != null)
                            cellList.clear();
                        bucketIndexes.clear();
                        bucketCount = 1;
                    }

                    Logger.debug("cursor load "+cursor.getCount());
                }

                // Indexes are -1 for columns absent from the projection, and each read below
                // checks for that.
                int nBucketIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int nDataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int nDateIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                int nIdIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                int nTitleIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                int nMimeTypeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                int sizeIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);

                String path;
                long date;
                int id;
                String bucketDisplayName;
                String title;

                int counter = 0;
                synchronized (lock) {
                    resetCounters();

                    // A batch stops after 99 entries without reading the next row, so CONTINUE mode
                    // resumes from the open cursor at the first row not yet added.
                    while (counter < 99 && cursor.moveToNext()) {
                        path = "";
                        if (nDataIndex != -1) {
                            path = cursor.getString(nDataIndex);
                        }

                        // Without a bucket column the parent folder name of the path is used, e.g.
                        // /sdcard/DCIM/Camera/a.jpg gives Camera.
                        if (nBucketIndex == -1 && path != null) {
                            String[] folder = path.split("/");
                            bucketDisplayName = folder[folder.length - 2]; // parent folder
                        } else {
                            bucketDisplayName = cursor.getString(nBucketIndex);
                        }
                        //알수없는 버켓이나 GIF는 PASS
                        if (bucketDisplayName == null ||
                                bucketDisplayName.contains("%3A") || bucketDisplayName.contains("%2F") || bucketDisplayName.contains("%3F")) {
                            Logger.debug("!!!! pass bucket=" + bucketDisplayName);
                            continue;
                        }
                        // GIF files are detected only by the path ending in gif.
                        if (path != null && path.endsWith("gif")) {
                            Logger.debug("!!!! pass gif");
                            continue;
                        }

                        //사이즈 0인것 PASS
                        if (sizeIndex != -1) {
                            int size = cursor.getInt(sizeIndex);
                            if (size == 0) {
                                Logger.debug("!!!! pass size " + size);
                                continue;
                            }
                        }

                        // counter counts accepted rows only; the first accepted row of an INIT
                        // load triggers onFirstItem, still on the io thread.
                        if (++counter == 1) {
                            if (loadMode == LoadMode.INIT) {
                                if (progressListener != null) {
                                    progressListener.onFirstItem();
                                }
                            }
                        }
                        // Rows without a date column keep date 0 and empty header text, so they
                        // all share one bucket.
                        date = 0l;
                        String headerText = "";
                        if (nDateIndex != -1) {
                            date = cursor.getLong(nDateIndex);
                            headerText = AppUtil.paserTimeToYM(date);
                        }

                        id = -1;
                        if (nIdIndex != -1) {
                            id = cursor.getInt(nIdIndex);
                        }

                        title = "";
                        if (nTitleIndex != -1) {
                            title = cursor.getString(nTitleIndex);
                        }

                        // Video detection uses the MEDIA_TYPE column when it was queried,
                        // otherwise the current filter.
                        boolean isVideo = false;
                        if (nMimeTypeIndex != -1) {
                            isVideo = cursor.getInt(nMimeTypeIndex) == FileColumns.MEDIA_TYPE_VIDEO;
                        } else {
                            isVideo = (mediaFilter == MediaFilter.VIDEOS);
                        }

                        // 재생 시간을 읽을 수 없는 비디오는 PASS
                        long duration = -1;
                        int gridColumns = 0;
                        int spacing = 0;
                        int thumbSize = 0;
                        if (isVideo) {
                            // Duration is read in milliseconds and rounded to seconds, e.g. 2600
                            // becomes 3; a zero duration or any RuntimeException from the data
                            // source or parsing skips the row, and finally still releases the
                            // retriever on those continue paths.
                            MediaMetadataRetriever metaData = new MediaMetadataRetriever();
                            try {
                                metaData.setDataSource(path);
                                String RotationString = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                String WidhtString = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                String heightString = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String RotationString2 = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                long dur = Long.parseLong(RotationString);
                                duration = Math.round(dur / 1000.f);
                                if (dur > 0) {
                                    // The video width, height and rotation go through the locals
                                    // gridColumns, spacing and thumbSize.
                                    gridColumns = WidhtString != null ? Integer.parseInt(WidhtString) : 0;
                                    spacing = heightString != null ? Integer.parseInt(heightString) : 0;
                                    thumbSize = RotationString2 != null ? Integer.parseInt(RotationString2) : 0;
                                    Logger.debug("query video : " + gridColumns + " " + spacing + " " + RotationString2 + " " + duration);
                                } else {
                                    Logger.debug("query video abnormal pass!");
                                    continue;
                                }
                            } catch (RuntimeException ex) {
                                continue;
                            } finally {
                                metaData.release();
                            }
                        }

                        // Example: header texts A, A, B map A to 1 and B to 2, leaving bucketCount
                        // at 3; the row count advances before the item is added, so a new bucket
                        // restarts its row.
                        boolean exists = bucketIndexes.containsKey(headerText);
                        advanceRow(!exists);
                        if (!exists) {
                            bucketIndexes.put(headerText, bucketCount);
                            bucketCount++;
                        }
                        // pos is bucketCount - 1, the number just assigned for a new header; rows
                        // under an existing header look theirs up inside addItem.
                        addItem(path, date, headerText, id, title, bucketDisplayName, exists, bucketCount - 1, duration, gridColumns, spacing, thumbSize);
                        // Runs after the item is added, so the list-size checks include it.
                        counter = maybeAddUnit(counter, headerText);
                    }
                }

                // A single placeholder signal tells the main thread the batch is done.
                emitter.onNext(new Object());

                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override public void onSubscribe(Disposable d) {
                        // Runs at subscription, before the io work, so a cursor left by an earlier
                        // load is closed before INIT replaces it; the new-item count also restarts
                        // here.
                        if(loadMode == LoadMode.INIT && cursor != null){
                            cursor.close();
                        }
                        skippedCount = 0;
                    }
                    @Override public void onNext(Object object) {
                        Logger.debug("Result : "+((CameraConfig.selectedPaths!=null)?CameraConfig.selectedPaths.size():"LoadComplete!!"));
                        if(loadMode == LoadMode.INIT){
                            // An INIT result with fewer than 100 rows, all of them read, is
                            // dropped, so hasMore() returns false.
                            if(cursor != null && !cursor.isClosed() && cursor.getCount() < 100
                                    && (cursor.isLast() || cursor.isAfterLast())){
                                cursor.close();
                                cursor = null;
                            }
                        }else{
                            // In CONTINUE mode the cursor is closed and dropped once it is on or
                            // past its last row.
                            if(cursor != null && !cursor.isClosed()) {
                                if(cursor.isLast()){
                                    cursor.close();
                                    cursor = null;
                                }

                                if(cursor != null && cursor.isAfterLast()){
                                    cursor.close();
                                    cursor = null;
                                }
                            }
                        }
                        if (progressListener != null){
                            progressListener.onLoadComplete();
                        }
                        // Cleared last so a new load can start; onError does the same.
                        loading = false;
                    }
                    @Override public void onError(Throwable e) { Logger.debug("Error : " + e.getLocalizedMessage()); loading = false; }
                    @Override public void onComplete() {
                    }
                });
    }

    /**
     * TODO close cursur 구현 필요
     */
    public void loadFolders() {

        // Same busy check as loadMediaAsync; here loading is only set later, in doOnSubscribe.
        if (loading){
            return;
        }
        if (mDataList == null){
            throw new NullPointerException("mDataList is null");
        }
        if (itemClass == null){
            throw new NullPointerException("mArrayClass is null");
        }
        // Only MediaInfo rows are built here; any other item class throws.
        if (itemClass != MediaInfo.class){
            throw new NullPointerException("mArrayClass is not FolderVO");
        }

        // Any filter other than IMAGES, including IMAGE_AND_VIDEO, loads video albums.
        MediaKind mUrl = MediaKind.IMAGE;
        if (mediaFilter != MediaFilter.IMAGES)
            mUrl = MediaKind.VIDEO;

        ((MediaSource) MediaSource.Companion.createLoader(context, mUrl))
            .loadAlbums()
            .doOnSubscribe(new Consumer<Disposable>() {
                @Override
                public void accept(Disposable d) throws Exception {
                    loading = true;
                    // Lists are emptied at subscription, before any album cursor arrives.
                    if (clearOnLoad) {
                        mDataList.clear();
                        if (cellList != null)
                            cellList.clear();
                    }
                }
            })
            .doOnComplete(new Action() {
                @Override public void run() throws Exception {
                    // The done listener fires when the album source completes, then a new load is
                    // allowed.
                    if (doneListener != null)
                        doneListener.onFinished();
                    loading = false;
                }
            })
            .subscribe(new Consumer<Cursor>() {
                @Override public void accept(Cursor cursor) throws Exception {
                    // Each album row becomes a MediaInfo: its id as sortOrder, bucket display name
                    // as title, data path as name and the count column as count.
                    while (cursor.moveToNext()) {
                        int nIdIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                        int pathIndex = cursor.getColumnIndex(AlbumLoader.COLUMN_ALBUM_ID);
                        int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        int subTitleIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        int countIndex = cursor.getColumnIndex(AlbumLoader.COLUMN_COUNT);

                        int id = cursor.getInt(nIdIndex);
                        int pathIndex2 = cursor.getInt(pathIndex);
                        String data = cursor.getString(dataIndex);
                        String subTitle = cursor.getString(subTitleIndex);
                        int count = cursor.getInt(countIndex);

                        MediaInfo folderVO = new MediaInfo();
                        folderVO.sortOrder = id;
                        folderVO.setTitle(subTitle);
                        folderVO.setName(data);
                        folderVO.setCount(count);

                        ((ArrayList<MediaInfo>) mDataList).add(folderVO);
                    }
            }}, new Consumer<Throwable>() {
                // Errors reset loading without calling the done listener.
                @Override public void accept(Throwable e) throws Exception {
                    Logger.debug("Error : " + e.getLocalizedMessage());
                    loading = false;
                }
            });
    }

    public MediaLoader setUnitListener(GalleryItem.ItemPositionListener listener) {
        unitListener = listener;
        return this;
    }

    /**
     * Must be set, with an element type matching itemClass, before any load.
     */
    public MediaLoader setDataList(ArrayList<?> dataList) {
        mDataList = dataList;
        return this;
    }

    public MediaLoader setCellList(ArrayList<HeaderItem> cellList) {
        this.cellList = cellList;
        return this;
    }

    public MediaLoader setCheckable(boolean checkable) {
        this.checkable = checkable;
        return this;
    }

    /**
     * Rows modified after this time are flagged new in the GalleryItem2 path.
     */
    public MediaLoader setDateThreshold(long dateThreshold) {
        this.dateThreshold = dateThreshold;
        return this;
    }

    /**
     * CONTINUE needs the cursor left open by an earlier INIT load, or the load ends in onError
     * with a NullPointerException.
     */
    public MediaLoader setLoadMode(LoadMode mode) {
        this.loadMode = mode;
        return this;
    }

    public MediaLoader setMediaFilter(MediaFilter mediaFilter) {
        this.mediaFilter = mediaFilter;
        return this;
    }

    /**
     * Counters and unit rows take effect only when sectionMode is true.
     */
    public MediaLoader setLayout(boolean sectionMode, LayoutMode layoutMode) {
        this.sectionMode = sectionMode;
        this.layoutMode = layoutMode;
        return this;
    }

    /**
     * Null or empty means no bucket filter; the name filters only the image and video queries.
     */
    public MediaLoader setBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    /**
     * Counts rows at uri modified after latestModified through a count(*) projection; returns 0
     * for a null context or uri, an empty result or any exception.
     */
    public static int countModifiedSince(Context context, Uri uri, long latestModified) {
        try {
            if (context == null || uri == null)
                return 0;
            String[] projectionCount = {"count(*)"};
            String selection = MediaStore.MediaColumns.DATE_MODIFIED + " > " + latestModified;
            Cursor cursor = context.getContentResolver().query(uri, projectionCount, selection, null, null);
            int count = 0;
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
                Logger.debug("uri " + uri.toString() + " count : " + count);
                return count;
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public MediaLoader setProgressListener(ProgressListener _progressListener) {
        this.progressListener = _progressListener;
        return this;
    }

    public MediaLoader setDoneListener(DoneListener listener) {
        this.doneListener = listener;
        return this;
    }

    /**
     * Picks the row type addItem builds (PhotoItem, GalleryItem2 or PlaceholderItem), or MediaInfo
     * for loadFolders.
     */
    public MediaLoader setItemClass(Class itemClass) {
        this.itemClass = itemClass;
        return this;
    }

    /**
     * onFirstItem is called from the io thread during the load, onLoadComplete from the main
     * thread in onNext.
     */
    public interface ProgressListener {
        void onFirstItem();

        void onLoadComplete();
    }

    /**
     * Fired by loadFolders when the album source completes.
     */
    public interface DoneListener {
        void onFinished();
    }

    public enum LoadMode {
        INIT,//cursor 생성
        CONTINUE//cursor 사용
    }

    public enum MediaFilter {
        IMAGES,
        VIDEOS,
        IMAGE_AND_VIDEO,
    }


    public enum LayoutMode {
        // this method placing a UNIT of unitSize (fixed, predetermined size) in layout.
        ADD_WITH_UNIT,
        // this method placing a UNIT if corresponding SIZE has been reached (predetermined sizes).
        ADD_WITH_ARRAY_UNIT,
        // this method placing a single UNIT after a number of rows of cells (unitSize, predetermined repetition).
        ADD_WITH_LINE,
        /**
         * Default layout; no branch in maybeAddUnit or addItem handles it, so it places no units.
         */
        ADD_WITH_CELL,
        // this method placing a single UNIT in front of HEADER Line.
        ADD_WITH_LINE_FRONT_OF_HEADER,
        // this method placing a single UNIT end of Section.
        ADD_WITH_LINE_END_OF_SECTION,
        // this method placing a single UNIT behind of HEADER Line.
        ADD_WITH_LINE_BEHIND_OF_HEADER;
        /**
         * Linear search over the values; an ordinal out of range falls back to ADD_WITH_UNIT.
         */
        public static LayoutMode fromOrdinal(int ordinal) {
            for (LayoutMode layoutMode : LayoutMode.values()) {
                if (layoutMode.ordinal() == ordinal) {
                    return layoutMode;
                }
            }
            return ADD_WITH_UNIT;
        }
    }
}
