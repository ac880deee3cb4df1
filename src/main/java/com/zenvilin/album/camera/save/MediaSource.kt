/*
 * A CursorLoader over the external MediaStore Files table, filtered by the selection built in
 * createLoader and sorted by date taken, newest first. loadAlbums runs that query on an IO thread
 * and groups the rows by album id. It returns a MatrixCursor that starts with one summary row for
 * all media, followed by one row per album. Each row carries a sample path and an item count. The
 * result is delivered on the main thread, and errors are logged before they propagate.
 */
package com.zenvilin.album.camera.save

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.util.SparseArray
import androidx.loader.content.CursorLoader
import com.zenvilin.base.util.AppLog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class MediaSource(context: Context, selection: String, selectionArgs: Array<String>) :
    CursorLoader(context, contentUri, projection, selection, selectionArgs, "datetaken DESC") {

    /**
     * Not calling super means MediaStore changes do not trigger an automatic reload; fresh data
     * needs an explicit loadAlbums.
     */
    override fun onContentChanged() {
        // Content changes are ignored; the loader is not reloaded automatically.
    }

    fun loadAlbums(): Observable<Cursor> {
        // fromCallable defers the query until subscription, so loadInBackground runs on the IO
        // scheduler.
        return Observable.fromCallable<Cursor> {
            val result = loadInBackground()
            val cursor = MatrixCursor(fullProjection)
            // A null query result yields a cursor with columns but no rows, not even the summary
            // row.
            if (result == null) return@fromCallable cursor
            val resultCount = result.count
            val albumMap = SparseArray<Album>()
            val t0 = Thread.currentThread()
            AppLog.log("morgan T0 : ${t0.name}")
            // Ensures exactly one summary row. Because of the descending sort, its path is the
            // newest item, and its count is every matched row. With zero rows, no summary row is
            // added.
            var bFirstRow = false
            while (result.moveToNext()) {
                val uri = result.getString(result.getColumnIndex(MediaStore.MediaColumns.DATA))
                val albumId: Int = result.getInt(result.getColumnIndex(AlbumLoader.COLUMN_ALBUM_ID))
                val albumDisplayName = result.getString(result.getColumnIndex(AlbumLoader.COLUMN_ALBUM_NAME))

                if (!bFirstRow) {
                    bFirstRow = true
                    cursor.addRow(
                        arrayOf<Any>(
                            -1,
                            -1,
                            MediaLoader.allPhotosLabel,
                            uri,
                            resultCount.toString()
                        )
                    )
                }
                // Example: album ids 5, 5, 9 give album 5 a total of 2, album 9 a total of 1, and
                // the summary a count of 3.
                var album = albumMap[albumId]
                if (album == null) {
                    // Rows with a null album name form no album but still count toward the
                    // summary's resultCount.
                    if (albumDisplayName != null) {
                        val albumIdStr = albumId.toString()
                        // An album's path is its first row seen, which is its newest item; total
                        // starts at 1 for that row.
                        album = Album("" + albumIdStr, albumDisplayName, uri, 1)
                        albumMap.append(albumId, album)
                    }
                } else {
                    album.total++
                }
                // Both new and existing albums advance count here; only total reaches the output
                // cursor.
                album?.increment()
            }
            // The source cursor is closed once its rows are copied, so nothing reads from it
            // afterwards.
            result.close()
            val size = albumMap.size()
            // SparseArray keeps its keys sorted, so album rows come out in ascending album-id
            // order, not by date.
            for (i in 0 until size) {
                val data = albumMap.valueAt(i)
                val id = data.id
                // The album id fills both the _ID and album-id columns. Values follow
                // fullProjection's order, so the two arrays must change together.
                cursor.addRow(
                    arrayOf<Any>(
                        id,
                        id,
                        data.displayName,
                        data.path,
                        (data.total).toString() + ""
                    )
                )
            }
            // The MatrixCursor is the single emitted value.
            cursor
        }.subscribeOn(
            Schedulers.io()
        )
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(ErrorLogger)

    }

    object ErrorLogger : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            AppLog.error("Ellis 파일 에러: " + throwable)
        }
    }

    /**
     * Per-album accumulator. id is the album id as a string, path is the first file seen, and
     * total is the number of rows grouped into it.
     */
    class Album constructor(
        val id: String,
        val displayName: String,
        val path: String,
        var total: Int
    ) {
        private var count: Int = 0

        fun increment() {
            this.count++
        }
    }


    companion object {

        /**
         * The external Files table covers every file type; the selection narrows it to media.
         */
        private val contentUri: Uri = MediaStore.Files.getContentUri("external")
        private val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            AlbumLoader.COLUMN_ALBUM_ID,
            AlbumLoader.COLUMN_ALBUM_NAME,
            MediaStore.Files.FileColumns.DATA
        )
        /**
         * Output columns. This array adds a count column to the query projection.
         */
        private val fullProjection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            AlbumLoader.COLUMN_ALBUM_ID,
            AlbumLoader.COLUMN_ALBUM_NAME,
            MediaStore.Files.FileColumns.DATA,
            AlbumLoader.COLUMN_COUNT
        )

        /**
         * Fills the two placeholders of the combined image-or-video selection.
         */
        private val mediaTypeArgs: Array<String> = arrayOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()
        )

        private fun getMediaTypeArgs(mediaType: Int): Array<String> {
            return arrayOf(mediaType.toString())
        }


        /**
         * Example: IMAGE produces "MEDIA_TYPE=? AND SIZE>0" with the image type constant passed as
         * a decimal string. The >0 size check skips empty files.
         */
        fun createLoader(context: Context, selectionSpec: MediaKind): CursorLoader {
            val selection: String
            val selectionArgs: Array<String>
            when (selectionSpec) {
                MediaKind.IMAGE -> {
                    selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" +
                            " AND " + MediaStore.Files.FileColumns.SIZE + ">0"
                    selectionArgs = getMediaTypeArgs(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                }
                MediaKind.VIDEO -> {
                    selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" +
                            " AND " + MediaStore.Files.FileColumns.SIZE + ">0"
                    selectionArgs = getMediaTypeArgs(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                }
                else -> {
                    // The parentheses make the size check apply to both media types, not just the
                    // second one.
                    selection =
                        "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" +
                                ")" + " AND " + MediaStore.Files.FileColumns.SIZE + ">0"
                    selectionArgs = mediaTypeArgs
                }
            }
            // The declared return type is CursorLoader, so callers must cast to MediaSource to
            // reach loadAlbums.
            return MediaSource(
                context,
                selection,
                selectionArgs
            )
        }
    }
}
