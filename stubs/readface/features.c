/* Stand-in for libreadface.so (see readface.h): face features, and the liveness engine that
 * RSDeepFace.initWithLiveness makes. */
#include <math.h>
#include "readface.h"

#define GRID_W 32
#define GRID_H 16

/* The region's cell means on a 32 x 16 grid, less their mean, scaled to unit length (all zeros
 * when flat). -1 when the region holds no pixel. */
int rf_feature(const img_t *img, const float r[4], float *out) {
    int b[4];
    double mean = 0, norm = 0;
    if (rf_bounds(img, r, b)) {
        return -1;
    }
    int bw = b[2] - b[0], bh = b[3] - b[1];
    for (int j = 0; j < GRID_H; j++) {
        int y0 = b[1] + j * bh / GRID_H, y1 = b[1] + (j + 1) * bh / GRID_H;
        y1 = y1 > y0 ? y1 : y0 + 1;
        for (int i = 0; i < GRID_W; i++) {
            int x0 = b[0] + i * bw / GRID_W, x1 = b[0] + (i + 1) * bw / GRID_W;
            double sum = 0;
            x1 = x1 > x0 ? x1 : x0 + 1;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    sum += img->y[(long) y * img->w + x];
                }
            }
            out[j * GRID_W + i] = (float) (sum / ((double) (x1 - x0) * (y1 - y0)));
            mean += out[j * GRID_W + i];
        }
    }
    mean /= FEAT_LEN;
    for (int i = 0; i < FEAT_LEN; i++) {
        out[i] -= (float) mean;
        norm += (double) out[i] * out[i];
    }
    for (int i = 0; i < FEAT_LEN; i++) {
        out[i] = norm > 0 ? (float) (out[i] / sqrt(norm)) : 0;
    }
    return 0;
}

/* Writes the feature of r in img to out; frees img. */
jlong rf_write_feature(JNIEnv *env, img_t *img, const float r[4], jfloatArray out) {
    float feat[FEAT_LEN];
    jlong ret = -1;
    if (out && (*env)->GetArrayLength(env, out) >= FEAT_LEN && !rf_feature(img, r, feat)) {
        (*env)->SetFloatArrayRegion(env, out, 0, FEAT_LEN, feat);
        ret = 0;
    }
    rf_img_free(img);
    return ret;
}

/* A feature of kind from an NV21 frame or a Bitmap (when bitmap is set); the occlusion kind
 * takes the rect's upper half. */
static jlong feature(JNIEnv *env, jlong h, int kind, jbyteArray data, jobject bitmap, jint w, jint ht, jint rot,
                     jfloatArray rect, jfloatArray out) {
    img_t img;
    float r[4];
    if (!rf_get(h, kind) || rf_read_rect(env, rect, r)
            || (bitmap ? rf_bitmap(env, bitmap, rot, &img) : rf_nv21(env, data, w, ht, rot, &img))) {
        return -1;
    }
    if (kind == K_DEEPOCC) {
        r[3] /= 2;
    }
    return rf_write_feature(env, &img, r, out);
}

JNI(jlong, rsInitDeepFace)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_DEEP, lic);
}

JNI(jlong, rsUnInitDeepFace)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_DEEP);
}

JNI(jlong, rsInitDeepFaceOcclusion)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_DEEPOCC, lic);
}

JNI(jlong, rsUnInitDeepFaceOcclusion)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_DEEPOCC);
}

JNI(jlong, rsGetDeepFaceFeature)(JNIEnv *env, jclass cls, jlong h, jlong align, jbyteArray data, jint w, jint ht,
                                 jint rot, jfloatArray rect, jfloatArray out) {
    return feature(env, h, K_DEEP, data, NULL, w, ht, rot, rect, out);
}

JNI(jlong, rsGetDeepFaceFeatureBitmap)(JNIEnv *env, jclass cls, jlong h, jlong align, jobject bitmap, jint rot,
                                       jfloatArray rect, jfloatArray out) {
    return bitmap ? feature(env, h, K_DEEP, NULL, bitmap, 0, 0, rot, rect, out) : -1;
}

JNI(jlong, rsGetDeepFaceFeatureIdCard)(JNIEnv *env, jclass cls, jlong h, jlong align, jbyteArray data, jint w, jint ht,
                                       jint rot, jfloatArray rect, jfloatArray out) {
    return feature(env, h, K_DEEP, data, NULL, w, ht, rot, rect, out);
}

JNI(jlong, rsGetDeepFaceFeatureIdCardBitmap)(JNIEnv *env, jclass cls, jlong h, jlong align, jobject bitmap, jint rot,
                                             jfloatArray rect, jfloatArray out) {
    return bitmap ? feature(env, h, K_DEEP, NULL, bitmap, 0, 0, rot, rect, out) : -1;
}

JNI(jlong, rsGetDeepFaceFeatureOcclusion)(JNIEnv *env, jclass cls, jlong h, jlong align, jbyteArray data, jint w,
                                          jint ht, jint rot, jfloatArray rect, jfloatArray out) {
    return feature(env, h, K_DEEPOCC, data, NULL, w, ht, rot, rect, out);
}

JNI(jlong, rsGetDeepFaceFeatureBitmapOcclusion)(JNIEnv *env, jclass cls, jlong h, jlong align, jobject bitmap,
                                                jint rot, jfloatArray rect, jfloatArray out) {
    return bitmap ? feature(env, h, K_DEEPOCC, NULL, bitmap, 0, 0, rot, rect, out) : -1;
}

JNI(jlong, rsGetDeepFaceFeatureByteBuffer)(JNIEnv *env, jclass cls, jlong h, jlong align, jobject buf, jint w,
                                           jint ht, jint rot, jint mode, jfloatArray rect, jfloatArray out) {
    img_t img;
    float r[4];
    if (!rf_get(h, K_DEEP) || rf_read_rect(env, rect, r) || rf_buffer(env, buf, w, ht, rot, mode, &img)) {
        return -1;
    }
    return rf_write_feature(env, &img, r, out);
}

/* The feature when withFeature, and liveness {s, 1 - s} (s the texture score) when withLiveness. */
JNI(jlong, rsGetDeepFaceFeatureWithLiveness)(JNIEnv *env, jclass cls, jlong h, jlong live, jlong align,
                                             jbyteArray data, jint w, jint ht, jint rot, jfloatArray rect,
                                             jfloatArray out, jfloatArray liveness, jboolean withFeature,
                                             jboolean withLiveness) {
    img_t img;
    float r[4], feat[FEAT_LEN];
    jlong ret = 0;
    if (!rf_get(h, K_DEEP) || !rf_get(live, K_LIVE) || rf_read_rect(env, rect, r)
            || rf_nv21(env, data, w, ht, rot, &img)) {
        return -1;
    }
    if (withFeature) {
        if (!out || (*env)->GetArrayLength(env, out) < FEAT_LEN || rf_feature(&img, r, feat)) {
            ret = -1;
        } else {
            (*env)->SetFloatArrayRegion(env, out, 0, FEAT_LEN, feat);
        }
    }
    if (withLiveness && !ret) {
        float s = (float) rf_texture(&img, r), v[2] = {s, 1 - s};
        if (s < 0 || !liveness || (*env)->GetArrayLength(env, liveness) < 2) {
            ret = -1;
        } else {
            (*env)->SetFloatArrayRegion(env, liveness, 0, 2, v);
        }
    }
    rf_img_free(&img);
    return ret;
}

JNI(jlong, rsInitLivenessDetect)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_LIVE, lic);
}

JNI(jlong, rsUnInitLivenessDetect)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_LIVE);
}
