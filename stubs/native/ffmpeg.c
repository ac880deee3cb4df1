/* Stands for libffmpeg.so, the natives of com.zenvilin.android.engine.video.FFmpeg over FFmpeg's
 * demuxers, codecs, resampler and muxer. A codec is not rebuilt: this plain stand-in lets the
 * recorder and the collage export run. Its memory is real; a demuxer opens its file and yields no
 * packet; the video pool is one frame that the producer fills (glReadPixels, writeVideoOutput) and
 * hands over with a pts, and each doMux takes it, until the end mark (pts -1) or endMux; startMux
 * creates the output file, which stays empty; audio is passed through or dropped. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FF(name) JNICALL Java_com_zenvilin_android_engine_video_FFmpeg_##name
#define PTR(addr) ((void *) (intptr_t) (addr))

typedef struct {
    jlong pts;
    unsigned char *pixels;
} Frame;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static Frame frame;          /* the video pool */
static int alive;            /* from startMux until the mux loop ends */
static int produced;         /* the frame waits for doMux */
static FILE *output;
static short audio_pool[44100 * 2];

JNIEXPORT void FF(initFFmpeg)(JNIEnv *env, jclass cls) {
}

JNIEXPORT jlong FF(malloc)(JNIEnv *env, jclass cls, jint size) {
    return (jlong) (intptr_t) calloc(1, size);
}

JNIEXPORT void FF(free)(JNIEnv *env, jclass cls, jlong addr) {
    free(PTR(addr));
}

/** A demuxer of the file at inputPath (its audio to go to pcmAddr), or 0 when it can't be read. */
JNIEXPORT jlong FF(initDemux)(JNIEnv *env, jclass cls, jstring inputPath, jlong pcmAddr, jint pcmSize) {
    const char *path = (*env)->GetStringUTFChars(env, inputPath, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, inputPath, path);
    return (jlong) (intptr_t) file;
}

JNIEXPORT jint FF(demux)(JNIEnv *env, jclass cls, jlong demux, jlong infoAddr, jint wfd, jint rfd, jint vflag, jint aflag) {
    return 0;
}

JNIEXPORT void FF(freeDemuxer)(JNIEnv *env, jclass cls, jlong demux) {
    if (demux) fclose(PTR(demux));
}

JNIEXPORT jint FF(writeVideoOutput)(JNIEnv *env, jclass cls, jlong demux, jlong semiFrame, jint left, jint top, jint width, jint height) {
    return 0;
}

JNIEXPORT jint FF(decodeClipAudio)(JNIEnv *env, jclass cls, jint audioIndex) {
    return 0;
}

/** Copies the PCM through unchanged; returns the bytes written. */
JNIEXPORT jint FF(resample)(JNIEnv *env, jclass cls, jlong src, jint srcSize, jlong dst, jint dstSize, jint durationMs) {
    int n = srcSize < dstSize ? srcSize : dstSize;
    memcpy(PTR(dst), PTR(src), n);
    return n;
}

JNIEXPORT jlong FF(getAudioPoolAddr)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) audio_pool;
}

JNIEXPORT jint FF(getAudioPoolSize)(JNIEnv *env, jclass cls) {
    return sizeof(audio_pool);
}

JNIEXPORT void FF(updateSampleProdIdxByWrittenShort)(JNIEnv *env, jclass cls, jint nWrittenShorts) {
}

JNIEXPORT void FF(recordSample)(JNIEnv *env, jclass cls, jobject buf) {
}

/** 0 when the output file is open, 1 when it can't be. */
JNIEXPORT jint FF(startMux)(JNIEnv *env, jclass cls, jstring outfile, jlong durationMs, jint fps, jint width, jint height,
        jint videoBitrate, jint audioBitrate, jint muxMode) {
    const char *path = (*env)->GetStringUTFChars(env, outfile, NULL);
    FILE *file = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, outfile, path);
    if (file == NULL) return 1;
    pthread_mutex_lock(&lock);
    output = file;
    frame.pixels = realloc(frame.pixels, (size_t) width * height * 4);
    frame.pts = 0;
    produced = 0;
    alive = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

/** The pool's frame once doMux has taken the last one, or 0 when no mux is alive. */
JNIEXPORT jlong FF(getVideoSemiFrame)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    while (alive && produced) pthread_cond_wait(&changed, &lock);
    jlong addr = alive ? (jlong) (intptr_t) &frame : 0;
    pthread_mutex_unlock(&lock);
    return addr;
}

JNIEXPORT jlong FF(VideoPoolGetBuffAddr)(JNIEnv *env, jclass cls, jlong semiFrame) {
    return (jlong) (intptr_t) ((Frame *) PTR(semiFrame))->pixels;
}

JNIEXPORT jint FF(getPtsFromSemiFrame)(JNIEnv *env, jclass cls, jlong semiFrame) {
    return (jint) ((Frame *) PTR(semiFrame))->pts;
}

/** Waits, like getVideoSemiFrame, until the frame is free: the end mark comes without that call. */
JNIEXPORT void FF(setVideoPoolPts)(JNIEnv *env, jclass cls, jlong pts) {
    pthread_mutex_lock(&lock);
    while (alive && produced) pthread_cond_wait(&changed, &lock);
    frame.pts = pts;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FF(signalVideoProduced)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    produced = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

/** Takes the produced frame: 1, or 0 once the video has ended (pts -1) or the mux was ended. */
JNIEXPORT jint FF(doMux)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    while (alive && !produced) pthread_cond_wait(&changed, &lock);
    int more = alive && frame.pts >= 0;
    produced = 0;
    alive = more;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    return more;
}

JNIEXPORT jint FF(isMuxAlive)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int result = alive;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void FF(waitMuxEnd)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    while (alive) pthread_cond_wait(&changed, &lock);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FF(endMux)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    alive = 0;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FF(releaseCodec)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (output) fclose(output);
    output = NULL;
    pthread_mutex_unlock(&lock);
}
