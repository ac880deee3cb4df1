/* Shared by the replacements of libJPBeauty.so and libcandy-library.so (JPBeauty.c,
 * candy-library.c): a bitmap's ARGB pixels held in native memory behind a direct ByteBuffer, the
 * handle that the Java side keeps. The pixels go in and out through the Java Bitmap methods
 * (android/bitmap.h is Android's only). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    jint width, height;
    jint *pixels;
} Image;

static Image *image_of(JNIEnv *env, jobject handle) {
    return handle ? (Image *) (*env)->GetDirectBufferAddress(env, handle) : NULL;
}

/** Copies the bitmap's pixels; returns the handle, or null when the bitmap can't be read. */
static jobject store_bitmap(JNIEnv *env, jobject bitmap) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jintArray array = (*env)->NewIntArray(env, w * h);
    if (array == NULL) return NULL;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return NULL;
    Image *img = malloc(sizeof(Image));
    img->width = w;
    img->height = h;
    img->pixels = malloc((size_t) w * h * sizeof(jint));
    (*env)->GetIntArrayRegion(env, array, 0, w * h, img->pixels);
    (*env)->DeleteLocalRef(env, array);
    return (*env)->NewDirectByteBuffer(env, img, sizeof(Image));
}

/** A new mutable ARGB_8888 Bitmap of the stored pixels. */
static jobject image_to_bitmap(JNIEnv *env, const Image *img) {
    jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, config, (*env)->GetStaticFieldID(env, config,
            "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bitmap = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls,
            "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
            img->width, img->height, argb);
    if (bitmap == NULL) return NULL;
    jint n = img->width * img->height;
    jintArray array = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, array, 0, n, img->pixels);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                           array, 0, img->width, 0, 0, img->width, img->height);
    (*env)->DeleteLocalRef(env, array);
    return bitmap;
}

static void free_image(Image *img) {
    if (img == NULL) return;
    free(img->pixels);
    free(img);
}

/** The colour at (x, y) of a w x h ARGB image, each channel interpolated between the 4 nearest. */
static jint sample_bilinear(const jint *px, int w, int h, float x, float y) {
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x > w - 1) x = w - 1;
    if (y > h - 1) y = h - 1;
    int x0 = (int) x, y0 = (int) y;
    int x1 = x0 < w - 1 ? x0 + 1 : x0, y1 = y0 < h - 1 ? y0 + 1 : y0;
    float fx = x - x0, fy = y - y0;
    unsigned int a = px[y0 * w + x0], b = px[y0 * w + x1], c = px[y1 * w + x0], d = px[y1 * w + x1];
    unsigned int out = 0;
    for (int shift = 0; shift < 32; shift += 8) {
        float top = ((a >> shift) & 255) * (1 - fx) + ((b >> shift) & 255) * fx;
        float bottom = ((c >> shift) & 255) * (1 - fx) + ((d >> shift) & 255) * fx;
        out |= (unsigned int) (top * (1 - fy) + bottom * fy + 0.5f) << shift;
    }
    return (jint) out;
}
