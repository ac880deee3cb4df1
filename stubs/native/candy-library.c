/* Stands for libcandy-library.so, the natives of com.cysavan.android.jni.ImageNativeLibrary but
 * nv21ToRgbaNeon (yuv2rgb.c): the stored bitmap, its flips, quarter turns and nearest-neighbour or
 * bilinear scaling, in place; and glTexImage2D, whose upload belongs to the renderer (not rebuilt):
 * it hands out the texture names and uploads nothing. */
#include "bitmap.h"

#define CANDY(name) JNICALL Java_com_cysavan_android_jni_ImageNativeLibrary_##name

JNIEXPORT jobject CANDY(jniStoreBitmapData)(JNIEnv *env, jobject self, jobject bitmap) {
    return store_bitmap(env, bitmap);
}

JNIEXPORT jobject CANDY(jniGetBitmapFromStoredBitmapData)(JNIEnv *env, jobject self, jobject handle) {
    Image *img = image_of(env, handle);
    return img ? image_to_bitmap(env, img) : NULL;
}

JNIEXPORT void CANDY(jniFreeBitmapData)(JNIEnv *env, jobject self, jobject handle) {
    free_image(image_of(env, handle));
}

JNIEXPORT void CANDY(jniFlipBitmapVertical)(JNIEnv *env, jobject self, jobject handle) {
    Image *img = image_of(env, handle);
    if (img == NULL) return;
    size_t row = (size_t) img->width * sizeof(jint);
    jint *tmp = malloc(row);
    for (int y = 0; y < img->height / 2; y++) {
        jint *a = img->pixels + (size_t) y * img->width, *b = img->pixels + (size_t) (img->height - 1 - y) * img->width;
        memcpy(tmp, a, row);
        memcpy(a, b, row);
        memcpy(b, tmp, row);
    }
    free(tmp);
}

static void reverse(jint *p, size_t n) {
    for (size_t i = 0; i < n / 2; i++) {
        jint t = p[i];
        p[i] = p[n - 1 - i];
        p[n - 1 - i] = t;
    }
}

JNIEXPORT void CANDY(jniFlipBitmapHorizontal)(JNIEnv *env, jobject self, jobject handle) {
    Image *img = image_of(env, handle);
    if (img == NULL) return;
    for (int y = 0; y < img->height; y++) reverse(img->pixels + (size_t) y * img->width, img->width);
}

JNIEXPORT void CANDY(jniRotateBitmap180)(JNIEnv *env, jobject self, jobject handle) {
    Image *img = image_of(env, handle);
    if (img) reverse(img->pixels, (size_t) img->width * img->height);
}

/** A quarter turn, clockwise or not; width and height swap. */
static void rotate90(Image *img, int clockwise) {
    int w = img->width, h = img->height;
    jint *out = malloc((size_t) w * h * sizeof(jint));
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            size_t to = clockwise ? (size_t) x * h + (h - 1 - y) : (size_t) (w - 1 - x) * h + y;
            out[to] = img->pixels[(size_t) y * w + x];
        }
    }
    free(img->pixels);
    img->pixels = out;
    img->width = h;
    img->height = w;
}

JNIEXPORT void CANDY(jniRotateBitmapCw90)(JNIEnv *env, jobject self, jobject handle) {
    Image *img = image_of(env, handle);
    if (img) rotate90(img, 1);
}

JNIEXPORT void CANDY(jniRotateBitmapCcw90)(JNIEnv *env, jobject self, jobject handle) {
    Image *img = image_of(env, handle);
    if (img) rotate90(img, 0);
}

/** Resizes to nw x nh; each output pixel centre maps onto the source. */
static void scale(Image *img, int nw, int nh, int bilinear) {
    if (nw <= 0 || nh <= 0) return;
    int w = img->width, h = img->height;
    float sx = (float) w / nw, sy = (float) h / nh;
    jint *out = malloc((size_t) nw * nh * sizeof(jint));
    for (int y = 0; y < nh; y++) {
        for (int x = 0; x < nw; x++) {
            float fx = (x + 0.5f) * sx, fy = (y + 0.5f) * sy;
            out[(size_t) y * nw + x] = bilinear ? sample_bilinear(img->pixels, w, h, fx - 0.5f, fy - 0.5f)
                    : img->pixels[(size_t) (int) fy * w + (int) fx];
        }
    }
    free(img->pixels);
    img->pixels = out;
    img->width = nw;
    img->height = nh;
}

JNIEXPORT void CANDY(jniScaleNNBitmap)(JNIEnv *env, jobject self, jobject handle, jint nw, jint nh) {
    Image *img = image_of(env, handle);
    if (img) scale(img, nw, nh, 0);
}

JNIEXPORT void CANDY(jniScaleBIBitmap)(JNIEnv *env, jobject self, jobject handle, jint nw, jint nh) {
    Image *img = image_of(env, handle);
    if (img) scale(img, nw, nh, 1);
}

/** The texture to upload into: textureID, or a new name when it is -1. */
JNIEXPORT jint CANDY(glTexImage2D)(JNIEnv *env, jclass cls, jobject bitmap, jint textureID) {
    static jint names;
    return textureID != -1 ? textureID : __sync_add_and_fetch(&names, 1);
}
