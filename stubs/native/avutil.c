/* Stands for libavutil.so, one of the FFmpeg libraries that com.zenvilin.android.engine.video.FFmpeg
 * loads before libffmpeg.so. The natives that the Java code declares are all in ffmpeg.c. */
