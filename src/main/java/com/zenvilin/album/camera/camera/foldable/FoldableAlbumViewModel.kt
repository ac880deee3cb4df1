/*
 * Queries MediaStore on an IO thread for images, videos or both, filters out unusable rows, and
 * publishes the resulting FoldAlbum list through LiveData. loadMedia wraps MediaQuerySource in an
 * Observable. That source's subscribe picks the URI, projection, selection and sort order from the
 * filter, walks the cursor, and reads each video's duration with MediaMetadataRetriever.
 * observeOrientation forwards events from EventBus into a second LiveData. Both subscriptions are
 * registered through addDisposable.
 */
package com.zenvilin.album.camera.camera.foldable

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zenvilin.album.camera.base.BaseViewModel
import com.zenvilin.album.camera.camera.OrientationChangedEvent
import com.zenvilin.album.camera.folder.FoldAlbum
import com.zenvilin.album.camera.save.MediaLoader
import com.zenvilin.album.camera.util.AppUtil
import com.zenvilin.base.util.AppLog
import com.zenvilin.base.util.EventBus
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.math.roundToLong

class FoldableAlbumViewModel : BaseViewModel() {

    /**
     * Holds the latest query result, replaced as a whole on each successful loadMedia; a failed
     * query leaves the previous list in place.
     */
    private val mediaItems = MutableLiveData<List<FoldAlbum>>()
    /**
     * Receives previousOrientation from each OrientationChangedEvent, not the orientation being
     * changed to.
     */
    private val orientation = MutableLiveData<Int>()

    fun getMediaItems(): LiveData<List<FoldAlbum>> = mediaItems
    fun getOrientation(): LiveData<Int> = orientation

    @SuppressLint("Recycle")
    fun loadMedia(context: Context, typeContent: MediaLoader.MediaFilter) {
        // The query runs on Schedulers.io() and the result is handled on the main thread, where
        // errors go to onError. Each call starts a new subscription and does not cancel earlier
        // ones, so overlapping calls can post lists out of order.
        val disposable = Observable.create(MediaQuerySource(typeContent, context))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items ->
                mediaItems.postValue(items)
            }, { error ->
                onError(error)
            })
        addDisposable(disposable)
    }

    fun observeOrientation() {
        // Each call adds another EventBus subscription, so calling this twice posts every event
        // twice.
        val disposable = EventBus.instance().subscribe(OrientationChangedEvent::class.java, { event ->
            orientation.postValue(event.previousOrientation)
        })
        addDisposable(disposable)
    }

    /**
     * Runs one blocking MediaStore query per subscription and emits a single list, then completes;
     * it holds the Context only for the content resolver.
     */
    private class MediaQuerySource(
        private val filter: MediaLoader.MediaFilter,
        private val context: Context
    ) : ObservableOnSubscribe<List<FoldAlbum>> {

        override fun subscribe(emitter: ObservableEmitter<List<FoldAlbum>>) {
            val mediaUri: Uri
            val projection: Array<String>
            // Used only as the video sort order on Android R and later.
            val defaultOrder = "date_modified DESC, date_added DESC, datetaken DESC"
            val selection: String?
            val sortRule: String

            when (filter) {
                MediaLoader.MediaFilter.IMAGES -> {
                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    projection = arrayOf(
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.TITLE,
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.DATE_MODIFIED,
                        MediaStore.Images.ImageColumns.SIZE
                    )
                    // Before Android R, images sort by date taken first; from R on, they sort by
                    // modification time first.
                    sortRule = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                        MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " + MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC, " + MediaStore.Images.ImageColumns.DATE_ADDED + " DESC"
                    } else {
                        MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC, " + MediaStore.Images.ImageColumns.DATE_ADDED + " DESC, " + MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC"
                    }
                    selection = null
                }
                MediaLoader.MediaFilter.VIDEOS -> {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    projection = arrayOf(
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATE_MODIFIED
                    )
                    sortRule = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                        MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC, " + MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC, " + MediaStore.Video.VideoColumns.DATE_ADDED + " DESC"
                    } else {
                        defaultOrder
                    }
                    selection = null
                }
                else -> {
                    // Any filter other than IMAGES or VIDEOS queries the Files table, with the
                    // selection limited to rows whose media type is image or video.
                    mediaUri = MediaStore.Files.getContentUri("external")
                    projection = arrayOf(
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.DATE_MODIFIED
                    )
                    selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                        " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    sortRule = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, " + MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
                }
            }
            // If query returns null, nothing is emitted for this subscription.
            val cursor = context.getContentResolver().query(mediaUri, projection, selection, null, sortRule)
            if (cursor != null) {
                val mediaList = ArrayList<FoldAlbum>()
                // Column indexes are looked up by name once, and a column missing from the
                // projection gives -1. For example, BUCKET_DISPLAY_NAME exists only in the image
                // and video projections, TITLE and SIZE only for images, and MEDIA_TYPE only for
                // the mixed query.
                val bucketIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                val pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                val dateIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                val idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                val titleIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)
                val typeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)
                val sizeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)

                while (cursor.moveToNext()) {
                    // Defaults kept when a column is absent: date 0, empty date text and title, id
                    // -1, and duration -1, which also marks non-video rows.
                    var date: Long = 0
                    var gDate = ""
                    var defaultTitle = ""
                    var id = -1
                    var duration1: Long = -1
                    var pathname: String? = ""
                    if (pathIndex != -1) {
                        pathname = cursor.getString(pathIndex)
                    }
                    val bucket: String?
                    if (bucketIndex == -1 && null != pathname) {
                        // Without a bucket column, the parent directory name is used
                        val paths: Array<String> = Regex("/").split(pathname, 0).toTypedArray()
                        bucket = paths.get(paths.size - 2)
                    } else {
                        bucket = cursor.getString(bucketIndex)
                    }
                    // Skip entries without a bucket or with URL-encoded characters in it
                    if (null == bucket || bucket.contains("%3A") || bucket.contains("%2F") || bucket.contains("%3F")) {
                        AppLog.Logger.log("!!!! pass bucket=$bucket")
                        continue
                    }

                    // The check is on the path text, case-sensitive and without a dot, not on the
                    // MIME type.
                    if (null != pathname && pathname.endsWith("gif")) {
                        AppLog.Logger.log("!!!! pass gif")
                        continue
                    }

                    // Applies only to the image query, the only projection that includes SIZE.
                    if (sizeColumn != -1 && cursor.getInt(sizeColumn) == 0) {
                        AppLog.Logger.log("!!!! pass size 0")
                        continue
                    }

                    if (dateIndex != -1) {
                        date = cursor.getLong(dateIndex)
                        // The raw DATE_MODIFIED value is kept as date, and its formatted form from
                        // AppUtil.paserTimeToYM is kept as gDate; both go into FoldAlbum.
                        gDate = AppUtil.paserTimeToYM(date)
                    }
                    if (idIndex != -1) {
                        id = cursor.getInt(idIndex)
                    }
                    if (titleIndex != -1) {
                        defaultTitle = cursor.getString(titleIndex) ?: ""
                    }
                    // In the mixed query the row's MEDIA_TYPE decides; otherwise a row counts as
                    // video only when the filter is VIDEOS.
                    val isVideo = if (typeIndex != -1) {
                        cursor.getInt(typeIndex) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    } else {
                        filter == MediaLoader.MediaFilter.VIDEOS
                    }
                    var duration: String? = null
                    var retriever: MediaMetadataRetriever? = null
                    var sizes: String? = null
                    var width: String? = null
                    var rotation: String? = null
                    // Each video file is opened on this IO thread. Any RuntimeException while
                    // reading metadata skips the row, and finally still releases the retriever
                    // before the continue takes effect.
                    if (isVideo) {
                        var durationMs = 0L
                        try {
                            retriever = MediaMetadataRetriever()
                            retriever.setDataSource(pathname)
                            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            sizes = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                            durationMs = if (duration != null) duration!!.toLong() else 0L
                            // Converts milliseconds to whole seconds with rounding: "12345" gives
                            // 12.345, which rounds to 12, and "1500" rounds to 2.
                            duration1 = ((durationMs.toFloat()) / 1000).roundToLong()
                        } catch (e: RuntimeException) {
                            continue
                        } finally {
                            retriever?.release()
                        }
                        try {
                            // Videos with missing or zero duration are dropped.
                            if (durationMs <= 0) {
                                AppLog.Logger.log("query video abnormal pass!")
                                continue
                            }
                            // Rotation is only parsed to reject malformed metadata
                            rotation?.toInt()
                            // toInt throws NumberFormatException, a RuntimeException, on
                            // non-numeric metadata, and the catch turns that into skipping the
                            // row.
                            AppLog.Logger.log("query video : ${(sizes?.toInt() ?: 0)} ${(width?.toInt() ?: 0)} $rotation ${duration1}")
                        } catch (e: RuntimeException) {
                            continue
                        }
                    }
                    mediaList.add(
                        FoldAlbum(
                            id,
                            if (null != pathname) "file://$pathname" else null,
                            defaultTitle,
                            filter,
                            duration1,
                            date,
                            gDate
                        )
                    )
                }
                // The cursor is closed before the complete list is emitted once, followed by
                // onComplete.
                cursor.close()
                emitter.onNext(mediaList)
                emitter.onComplete()
            }
        }
    }
}
