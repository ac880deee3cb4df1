/* Stands for libNativeGL.so, com.zenvilin.android.engine.video.jni.NativeGL: glReadPixels into
 * native memory (a frame of FFmpeg's video pool) through the host's GLES20 binding. */
#include <jni.h>
#include <stdint.h>

JNIEXPORT void JNICALL Java_com_zenvilin_android_engine_video_jni_NativeGL_glReadPixels(JNIEnv *env, jclass cls,
        jint x, jint y, jint width, jint height, jint format, jint type, jlong addr) {
    jclass gl = (*env)->FindClass(env, "android/opengl/GLES20");
    jobject pixels = (*env)->NewDirectByteBuffer(env, (void *) (intptr_t) addr, (jlong) width * height * 4);
    (*env)->CallStaticVoidMethod(env, gl, (*env)->GetStaticMethodID(env, gl, "glReadPixels", "(IIIIIILjava/nio/Buffer;)V"),
                                 x, y, width, height, format, type, pixels);
}
