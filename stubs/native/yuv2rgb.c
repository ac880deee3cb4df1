/* Stands for libyuv2rgb.so: ImageNativeLibrary.nv21ToRgbaNeon, which the camera runs on preview
 * frames to find the skin points that its beauty filter smooths. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

static unsigned char clamp(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

/**
 * Scans the NV21 frame (w x h) on an even grid of about maxPoints/2 samples and writes the (x, y)
 * pairs whose chroma lies within threshold (a squared distance) of the skin tone Cb 102, Cr 153
 * into points, up to maxPoints values; the other slots keep what they held. dst, when given, gets
 * the frame as ARGB.
 */
JNIEXPORT void JNICALL Java_com_cysavan_android_jni_ImageNativeLibrary_nv21ToRgbaNeon(JNIEnv *env, jclass cls,
        jbyteArray src, jint w, jint h, jintArray dst, jintArray points, jint maxPoints, jint threshold) {
    unsigned char *frame = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
    const unsigned char *vu = frame + (size_t) w * h;
    if (dst != NULL && (*env)->GetArrayLength(env, dst) >= w * h) {
        jint *argb = (*env)->GetIntArrayElements(env, dst, NULL);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                const unsigned char *c = vu + (size_t) (y / 2) * w + (x & ~1);
                int l = frame[(size_t) y * w + x], v = c[0] - 128, u = c[1] - 128;
                argb[(size_t) y * w + x] = 0xff000000 | clamp(l + 1.402f * v) << 16
                        | clamp(l - 0.344f * u - 0.714f * v) << 8 | clamp(l + 1.772f * u);
            }
        }
        (*env)->ReleaseIntArrayElements(env, dst, argb, 0);
    }
    int n = points == NULL ? 0 : (*env)->GetArrayLength(env, points);
    if (maxPoints < n) n = maxPoints;
    n /= 2;
    if (n > 0) {
        jint *out = (*env)->GetIntArrayElements(env, points, NULL);
        int step = (int) sqrt((double) w * h / n);
        step = step < 2 ? 2 : step & ~1;
        int k = 0;
        for (int y = step / 2; y < h && k < n; y += step) {
            for (int x = step / 2; x < w && k < n; x += step) {
                const unsigned char *c = vu + (size_t) (y / 2) * w + (x & ~1);
                int dv = c[0] - 153, du = c[1] - 102;
                if (du * du + dv * dv <= threshold) {
                    out[2 * k] = x;
                    out[2 * k + 1] = y;
                    k++;
                }
            }
        }
        (*env)->ReleaseIntArrayElements(env, points, out, 0);
    }
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *) frame, JNI_ABORT);
}
