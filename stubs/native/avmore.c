/* Stands for libavmore.so, the library that com.zenvilin.album.camera.util.AppUtil loads; the
 * application calls its init() once at start. What it set up is the maker's own: this stand-in
 * sets up nothing. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_zenvilin_album_camera_util_AppUtil_init(JNIEnv *env, jclass cls) {
}
