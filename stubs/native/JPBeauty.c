/* Stands for libJPBeauty.so, the natives of com.cysavan.android.jni.JPBeauty (loaded through
 * ReLinker): the stored bitmap, the bulge warp of the eye and breast enlarge tools and auto beauty,
 * and the skin-colour test of the dark-circle strokes. The dark-circle and skin-smooth states have
 * no compute call on the Java side, so their init and uninit hold nothing. */
#include "bitmap.h"

static Image *bulge;    /* the stored image that jniInitBulgeEye was given */
static jint *unwarped;  /* its pixels as they were before the current bulge */

#define JP(name) JNICALL Java_com_cysavan_android_jni_JPBeauty_##name

JNIEXPORT jobject JP(jniStoreBitmapData)(JNIEnv *env, jobject self, jobject bitmap) {
    return store_bitmap(env, bitmap);
}

JNIEXPORT jobject JP(jniGetBitmapFromStoredBitmapData)(JNIEnv *env, jobject self, jobject handle) {
    Image *img = image_of(env, handle);
    return img ? image_to_bitmap(env, img) : NULL;
}

JNIEXPORT void JP(jniUninitBulgeEye)(JNIEnv *env, jobject self) {
    free(unwarped);
    unwarped = NULL;
    bulge = NULL;
}

JNIEXPORT void JP(jniFreeBitmapData)(JNIEnv *env, jobject self, jobject handle) {
    Image *img = image_of(env, handle);
    if (img == bulge) JP(jniUninitBulgeEye)(env, self);
    free_image(img);
}

JNIEXPORT void JP(jniInitBulgeEye)(JNIEnv *env, jobject self, jobject handle) {
    bulge = image_of(env, handle);
    if (bulge) unwarped = realloc(unwarped, (size_t) bulge->width * bulge->height * sizeof(jint));
}

/**
 * Magnifies the disc of radius r around (x, y) in place: a pixel at distance d from the centre takes
 * the colour found at distance d * (1 - ps * (1 - (d/r)^2)), so the content moves outwards, most near
 * the centre, and the rim and all beyond it stay. Calls between one init and one get add up.
 */
JNIEXPORT void JP(jniComputeBulgeEye)(JNIEnv *env, jobject self, jint x, jint y, jdouble ps, jint r) {
    if (bulge == NULL || unwarped == NULL || r <= 0) return;
    int w = bulge->width, h = bulge->height;
    int x0 = x - r < 0 ? 0 : x - r, x1 = x + r > w - 1 ? w - 1 : x + r;
    int y0 = y - r < 0 ? 0 : y - r, y1 = y + r > h - 1 ? h - 1 : y + r;
    if (x0 > x1 || y0 > y1) return;
    /* the rows that the samples read: those of the disc and the one below it */
    int rows = (y1 < h - 1 ? y1 + 1 : y1) - y0 + 1;
    memcpy(unwarped + (size_t) y0 * w, bulge->pixels + (size_t) y0 * w, (size_t) rows * w * sizeof(jint));
    double r2 = (double) r * r;
    for (int py = y0; py <= y1; py++) {
        for (int px = x0; px <= x1; px++) {
            double dx = px - x, dy = py - y, d2 = dx * dx + dy * dy;
            if (d2 >= r2) continue;
            double s = 1 - ps * (1 - d2 / r2);
            bulge->pixels[py * w + px] = sample_bilinear(unwarped, w, h, (float) (x + dx * s), (float) (y + dy * s));
        }
    }
}

/** The YCbCr skin rule (Chai and Ngan): Cb in 77..127 and Cr in 133..173. */
JNIEXPORT jboolean JP(jniIsSkin)(JNIEnv *env, jobject self, jint r, jint g, jint b) {
    double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
    double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
    return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
}

JNIEXPORT void JP(jniInitDarkCircle)(JNIEnv *env, jobject self, jobject handle) {
}

JNIEXPORT void JP(jniUninitDarkCircle)(JNIEnv *env, jobject self) {
}

JNIEXPORT void JP(jniUninitSkinSmooth)(JNIEnv *env, jobject self) {
}
