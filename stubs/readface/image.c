/* Stand-in for libreadface.so (see readface.h): reading frames as rotated luma images. */
#include <stdlib.h>
#include <string.h>
#include "readface.h"

/* Rotates a plane of w x h pixels of bpp bytes clockwise by rot (90, 180, 270; else 0). */
void rf_rotate_plane(const unsigned char *src, int w, int h, int bpp, int rot, unsigned char *dst) {
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            long d;
            if (rot == 90) {
                d = (long) x * h + (h - 1 - y);
            } else if (rot == 180) {
                d = (long) (h - 1 - y) * w + (w - 1 - x);
            } else if (rot == 270) {
                d = (long) (w - 1 - x) * h + y;
            } else {
                d = (long) y * w + x;
            }
            memcpy(dst + d * bpp, src + ((long) y * w + x) * bpp, bpp);
        }
    }
}

/* Takes ownership of a w x h luma plane and rotates it into img. */
static int finish(unsigned char *luma, int w, int h, int rot, img_t *img) {
    img->y = malloc((size_t) w * h);
    if (!img->y) {
        free(luma);
        return -1;
    }
    rf_rotate_plane(luma, w, h, 1, rot, img->y);
    free(luma);
    img->w = (rot == 90 || rot == 270) ? h : w;
    img->h = (rot == 90 || rot == 270) ? w : h;
    return 0;
}

/* An NV21 frame: w * h luma bytes, then w * h / 2 bytes of interleaved VU. */
int rf_nv21(JNIEnv *env, jbyteArray data, int w, int h, int rot, img_t *img) {
    if (!data || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < (jlong) w * h * 3 / 2) {
        return -1;
    }
    unsigned char *luma = malloc((size_t) w * h);
    if (!luma) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, data, 0, w * h, (jbyte *) luma);
    return finish(luma, w, h, rot, img);
}

/* An ARGB Bitmap, read through getWidth, getHeight and getPixels. */
int rf_bitmap(JNIEnv *env, jobject bitmap, int rot, img_t *img) {
    if (!bitmap) {
        return -1;
    }
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if (w <= 0 || h <= 0) {
        return -1;
    }
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (!pixels) {
        return -1;
    }
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           pixels, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) {
        return -1;
    }
    unsigned char *luma = malloc((size_t) w * h);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (long i = 0; luma && i < (long) w * h; i++) {
        unsigned int p = argb[i];
        luma[i] = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixels);
    return luma ? finish(luma, w, h, rot, img) : -1;
}

/* A direct ByteBuffer: mode 0 is BGR888, mode 1 is 8-bit gray. */
int rf_buffer(JNIEnv *env, jobject buf, int w, int h, int rot, int mode, img_t *img) {
    int bpp = mode == 0 ? 3 : mode == 1 ? 1 : 0;
    if (!buf || w <= 0 || h <= 0 || !bpp) {
        return -1;
    }
    unsigned char *src = (*env)->GetDirectBufferAddress(env, buf);
    if (!src || (*env)->GetDirectBufferCapacity(env, buf) < (jlong) w * h * bpp) {
        return -1;
    }
    unsigned char *luma = malloc((size_t) w * h);
    if (!luma) {
        return -1;
    }
    for (long i = 0; i < (long) w * h; i++) {
        const unsigned char *p = src + i * bpp;
        luma[i] = bpp == 1 ? p[0] : (299 * p[2] + 587 * p[1] + 114 * p[0]) / 1000;
    }
    return finish(luma, w, h, rot, img);
}

void rf_img_free(img_t *img) {
    free(img->y);
    img->y = NULL;
}
