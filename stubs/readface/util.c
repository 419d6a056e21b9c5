/* Stand-in for libreadface.so (see readface.h): crop a face, save an image, rotate a frame. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "readface.h"

enum { KIND_NV21 = 0, KIND_GRAY = 1, KIND_YV12 = 2 };

/* An image of bpp bytes a pixel: RGB (3) or gray (1). */
typedef struct {
    int w, h, bpp;
    unsigned char *p;
} pic_t;

static unsigned char clamp(double v) {
    return v < 0 ? 0 : v > 255 ? 255 : (unsigned char) lround(v);
}

/* A frame of the given kind (w * h * 3 / 2 bytes, or w * h for gray) as RGB or gray, rotated
 * clockwise by rot. */
static int read_pic(const unsigned char *src, jlong len, int w, int h, int kind, int rot, pic_t *pic) {
    int bpp = kind == KIND_GRAY ? 1 : 3;
    if (!src || w <= 0 || h <= 0 || (kind != KIND_NV21 && kind != KIND_GRAY && kind != KIND_YV12)
            || len < (kind == KIND_GRAY ? (jlong) w * h : (jlong) w * h * 3 / 2)) {
        return -1;
    }
    unsigned char *plain = malloc((size_t) w * h * bpp);
    if (!plain) {
        return -1;
    }
    const unsigned char *chroma = src + (long) w * h;
    long quarter = (long) (w / 2) * (h / 2);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            long i = (long) y * w + x, c = (long) (y / 2) * (w / 2) + x / 2;
            if (bpp == 1) {
                plain[i] = src[i];
                continue;
            }
            double Y = src[i], V, U;
            if (kind == KIND_NV21) {
                V = chroma[2 * c] - 128.0;
                U = chroma[2 * c + 1] - 128.0;
            } else {
                V = chroma[c] - 128.0;
                U = chroma[quarter + c] - 128.0;
            }
            plain[3 * i] = clamp(Y + 1.402 * V);
            plain[3 * i + 1] = clamp(Y - 0.344136 * U - 0.714136 * V);
            plain[3 * i + 2] = clamp(Y + 1.772 * U);
        }
    }
    pic->p = malloc((size_t) w * h * bpp);
    if (pic->p) {
        rf_rotate_plane(plain, w, h, bpp, rot, pic->p);
    }
    free(plain);
    pic->w = (rot == 90 || rot == 270) ? h : w;
    pic->h = (rot == 90 || rot == 270) ? w : h;
    pic->bpp = bpp;
    return pic->p ? 0 : -1;
}

static int read_array(JNIEnv *env, jbyteArray data, int w, int h, int kind, int rot, pic_t *pic) {
    if (!data) {
        return -1;
    }
    jbyte *src = (*env)->GetByteArrayElements(env, data, NULL);
    int ret = read_pic((unsigned char *) src, (*env)->GetArrayLength(env, data), w, h, kind, rot, pic);
    (*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
    return ret;
}

/* The square of side the rect's longer side, centred on it, black outside the image. */
static int crop(JNIEnv *env, pic_t *pic, jfloatArray rect) {
    float r[4];
    int b[4];
    img_t bounds = {pic->w, pic->h, NULL};
    if (rf_read_rect(env, rect, r) || rf_bounds(&bounds, r, b)) {
        free(pic->p);
        return -1;
    }
    int side = (int) lroundf(fmaxf(r[2], r[3]));
    int x0 = (int) lroundf(r[0] + r[2] / 2 - side / 2.0f), y0 = (int) lroundf(r[1] + r[3] / 2 - side / 2.0f);
    unsigned char *out = calloc((size_t) side * side, pic->bpp);
    if (!out || side < 1) {
        free(out);
        free(pic->p);
        return -1;
    }
    for (int y = 0; y < side; y++) {
        for (int x = 0; x < side; x++) {
            int sx = x0 + x, sy = y0 + y;
            if (sx >= 0 && sy >= 0 && sx < pic->w && sy < pic->h) {
                memcpy(out + ((long) y * side + x) * pic->bpp, pic->p + ((long) sy * pic->w + sx) * pic->bpp, pic->bpp);
            }
        }
    }
    free(pic->p);
    pic->p = out;
    pic->w = pic->h = side;
    return 0;
}

/* Writes binary PPM (P6), or PGM (P5) for gray, to path; frees the picture. */
static jlong write_pic(JNIEnv *env, pic_t *pic, jstring path) {
    const char *name = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    FILE *f = name ? fopen(name, "wb") : NULL;
    int ok = f != NULL;
    if (f) {
        size_t n = (size_t) pic->w * pic->h * pic->bpp;
        ok = fprintf(f, "P%d\n%d %d\n255\n", pic->bpp == 1 ? 5 : 6, pic->w, pic->h) > 0
             && fwrite(pic->p, 1, n, f) == n;
        ok &= fclose(f) == 0;
    }
    if (name) {
        (*env)->ReleaseStringUTFChars(env, path, name);
    }
    free(pic->p);
    return ok ? 0 : -1;
}

JNI(jlong, rsUtilNativeCropFace)(JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h, jint rot,
                                 jfloatArray rect, jint kind, jstring path) {
    pic_t pic;
    if (read_array(env, data, w, h, kind, rot, &pic) || crop(env, &pic, rect)) {
        return -1;
    }
    return write_pic(env, &pic, path);
}

/* The crop as Bitmap.createBitmap(int[], w, h, ARGB_8888). */
JNI(jobject, rsUtilNativeCropBitmap)(JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h, jint rot,
                                     jfloatArray rect, jint kind) {
    pic_t pic;
    if (read_array(env, data, w, h, kind, rot, &pic) || crop(env, &pic, rect)) {
        return NULL;
    }
    long n = (long) pic.w * pic.h;
    jint *argb = malloc(n * sizeof(jint));
    jintArray pixels = argb ? (*env)->NewIntArray(env, n) : NULL;
    for (long i = 0; pixels && i < n; i++) {
        const unsigned char *p = pic.p + i * pic.bpp;
        unsigned int r = p[0], g = p[pic.bpp == 3 ? 1 : 0], b = p[pic.bpp == 3 ? 2 : 0];
        argb[i] = (jint) (0xff000000u | r << 16 | g << 8 | b);
    }
    free(pic.p);
    if (!pixels) {
        free(argb);
        return NULL;
    }
    (*env)->SetIntArrayRegion(env, pixels, 0, n, argb);
    free(argb);
    jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb8888 = (*env)->GetStaticObjectField(env, config,
            (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jmethodID create = (*env)->GetStaticMethodID(env, bitmap, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmap, create, pixels, pic.w, pic.h, argb8888);
}

JNI(jlong, rsUtilNativeSaveImg)(JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h, jint rot, jint kind,
                                jstring path) {
    pic_t pic;
    return read_array(env, data, w, h, kind, rot, &pic) ? -1 : write_pic(env, &pic, path);
}

JNI(jlong, rsUtilNativeSaveIRByteBuffer)(JNIEnv *env, jclass cls, jobject buf, jint w, jint h, jint rot,
                                         jint kind, jstring path) {
    pic_t pic;
    unsigned char *src = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong len = src ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    return read_pic(src, len, w, h, kind, rot, &pic) ? -1 : write_pic(env, &pic, path);
}

/* The NV21 frame rotated clockwise by method (90, 180 or 270) into dst. */
JNI(jlong, rsUtilConvertRightAngle)(JNIEnv *env, jclass cls, jbyteArray src, jint w, jint h, jint method,
                                    jbyteArray dst) {
    long size = (long) w * h * 3 / 2;
    if ((method != 90 && method != 180 && method != 270) || !src || !dst || w <= 0 || h <= 0
            || (*env)->GetArrayLength(env, src) < size || (*env)->GetArrayLength(env, dst) < size) {
        return -1;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, dst, NULL);
    rf_rotate_plane((unsigned char *) in, w, h, 1, method, (unsigned char *) out);
    rf_rotate_plane((unsigned char *) in + (long) w * h, w / 2, h / 2, 2, method, (unsigned char *) out + (long) w * h);
    (*env)->ReleaseByteArrayElements(env, dst, out, 0);
    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
    return 0;
}
