/* Stand-in for libreadface.so (see readface.h): liveness, attributes, helmet, occlusion (mask)
 * and the NPU nets, all from plain statistics of the face's region. */
#include <math.h>
#include <stdint.h>
#include "readface.h"

/* The confidence of each liveness mode. */
static float rgb_confidence = 0.5f, ir_confidence = 0.5f, depth_confidence = 0.5f;

JNI(jlong, rsSetRGBLivenessConfidence)(JNIEnv *env, jclass cls, jfloat confidence) {
    rgb_confidence = confidence;
    return 0;
}

JNI(jlong, rsSetIRLivenessConfidence)(JNIEnv *env, jclass cls, jfloat confidence) {
    ir_confidence = confidence;
    return 0;
}

JNI(jlong, rsSet3DLivenessConfidence)(JNIEnv *env, jclass cls, jfloat confidence) {
    depth_confidence = confidence;
    return 0;
}

/* 0 (live) when the texture of r reaches the confidence, 2 (not live) below it, -1 when r holds
 * no pixel; frees img. */
static jlong texture_liveness(img_t *img, const float r[4], float confidence) {
    double s = rf_texture(img, r);
    rf_img_free(img);
    return s < 0 ? -1 : s >= confidence ? 0 : 2;
}

/* RGB: byte[] (when bitmap is null) or Bitmap. */
static jlong rgb(JNIEnv *env, jlong h, jbyteArray data, jobject bitmap, jint w, jint ht, jint rot, jfloatArray rect) {
    img_t img;
    float r[4];
    if (!rf_get(h, K_LIVE) || rf_read_rect(env, rect, r)
            || (bitmap ? rf_bitmap(env, bitmap, rot, &img) : rf_nv21(env, data, w, ht, rot, &img))) {
        return -1;
    }
    return texture_liveness(&img, r, rgb_confidence);
}

JNI(jlong, rsRunLivenessDetect)(JNIEnv *env, jclass cls, jlong h, jlong align, jbyteArray data, jint w, jint ht,
                                jint rot, jfloatArray rect) {
    return rgb(env, h, data, NULL, w, ht, rot, rect);
}

JNI(jlong, rsRunLivenessDetectBitmap)(JNIEnv *env, jclass cls, jlong h, jlong align, jobject bitmap, jint rot,
                                      jfloatArray rect) {
    return bitmap ? rgb(env, h, NULL, bitmap, 0, 0, rot, rect) : -1;
}

JNI(jlong, rsInitLivenessDetectInfrared)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_IR, lic);
}

JNI(jlong, rsUnInitLivenessDetectInfrared)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_IR);
}

JNI(jlong, rsInitLivenessDetectInfrared940)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_IR940, lic);
}

JNI(jlong, rsUnInitLivenessDetectInfrared940)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_IR940);
}

JNI(jlong, rsInitOcclusionDetect940)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_OCC940, lic);
}

JNI(jlong, rsUnInitOcclusionDetect940)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_OCC940);
}

/* IR byte[]: the texture, and a face that detector finds in the IR frame within pos * width of
 * the rect's centre and no more than size * width wider or narrower. */
static jlong infrared(JNIEnv *env, jlong h, int kind, jlong detector, jbyteArray data, jint w, jint ht, jint rot,
                      jfloatArray rect, float pos, float size) {
    img_t img;
    face_t faces[MAX_FACES];
    float r[4];
    engine_t *d = rf_get(detector, K_DETECT);
    int n, found = 0;
    if (!rf_get(h, kind) || !d || rf_read_rect(env, rect, r) || rf_nv21(env, data, w, ht, rot, &img)) {
        return -1;
    }
    n = rf_find_faces(&img, 128, (int) (1200 / d->param), faces);
    for (int i = 0; i < n; i++) {
        const float *f = faces[i].rect;
        float dx = f[0] + f[2] / 2 - (r[0] + r[2] / 2), dy = f[1] + f[3] / 2 - (r[1] + r[3] / 2);
        found |= hypotf(dx, dy) <= pos * r[2] && fabsf(f[2] - r[2]) <= size * r[2];
    }
    jlong ret = texture_liveness(&img, r, ir_confidence);
    return n < 0 ? -1 : ret == 0 && !found ? 2 : ret;
}

JNI(jlong, rsRunLivenessDetectInfrared__JJJ_3BIII_3F)(JNIEnv *env, jclass cls, jlong h, jlong align, jlong detector,
                                                     jbyteArray data, jint w, jint ht, jint rot, jfloatArray rect) {
    return infrared(env, h, K_IR, detector, data, w, ht, rot, rect, 0.5f, 0.5f);
}

JNI(jlong, rsRunLivenessDetectInfrared__JJJ_3BIII_3FFF)(JNIEnv *env, jclass cls, jlong h, jlong align,
                                                       jlong detector, jbyteArray data, jint w, jint ht, jint rot,
                                                       jfloatArray rect, jfloat pos, jfloat size) {
    return infrared(env, h, K_IR, detector, data, w, ht, rot, rect, pos, size);
}

JNI(jlong, rsRunLivenessDetectInfrared940)(JNIEnv *env, jclass cls, jlong h, jlong align, jlong detector,
                                           jlong occlusion, jbyteArray data, jint w, jint ht, jint rot,
                                           jfloatArray rect) {
    return infrared(env, h, K_IR940, detector, data, w, ht, rot, rect, 0.5f, 0.5f);
}

/* IR Bitmap and IR 940 Bitmap: texture only. */
static jlong infrared_bitmap(JNIEnv *env, jlong h, int kind, jobject bitmap, jint rot, jfloatArray rect) {
    img_t img;
    float r[4];
    if (!rf_get(h, kind) || rf_read_rect(env, rect, r) || rf_bitmap(env, bitmap, rot, &img)) {
        return -1;
    }
    return texture_liveness(&img, r, ir_confidence);
}

JNI(jlong, rsRunLivenessDetectInfraredBitmap)(JNIEnv *env, jclass cls, jlong h, jlong align, jobject bitmap,
                                              jint rot, jfloatArray rect) {
    return infrared_bitmap(env, h, K_IR, bitmap, rot, rect);
}

JNI(jlong, rsRunLivenessDetectInfraredBitmap940)(JNIEnv *env, jclass cls, jlong h, jlong align, jlong occlusion,
                                                 jobject bitmap, jint rot, jfloatArray rect) {
    return infrared_bitmap(env, h, K_IR940, bitmap, rot, rect);
}

JNI(jlong, rsRunLivenessDetectInfraredByteBuffer940)(JNIEnv *env, jclass cls, jlong h, jlong align, jobject buf,
                                                     jint w, jint ht, jint rot, jint mode, jfloatArray rect) {
    img_t img;
    float r[4];
    if (!rf_get(h, K_IR940) || rf_read_rect(env, rect, r) || rf_buffer(env, buf, w, ht, rot, mode, &img)) {
        return -1;
    }
    return texture_liveness(&img, r, ir_confidence);
}

JNI(jlong, rsInitLivenessDetect3D)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_3D, lic);
}

JNI(jlong, rsUnInitLivenessDetect3D)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_3D);
}

/* 3D: (largest - smallest non-zero depth in the rect) / 40 mm, at most 1, against the 3D
 * confidence. depth holds w * h little-endian 16-bit millimetres. */
static jlong depth_liveness(JNIEnv *env, jlong h, const unsigned char *depth, jlong len, jint w, jint ht,
                            jfloatArray rect) {
    img_t bounds = {w, ht, NULL};
    float r[4];
    int b[4], lo = 0x10000, hi = 0;
    if (!rf_get(h, K_3D) || !depth || w <= 0 || ht <= 0 || len < (jlong) w * ht * 2
            || rf_read_rect(env, rect, r) || rf_bounds(&bounds, r, b)) {
        return -1;
    }
    for (int y = b[1]; y < b[3]; y++) {
        for (int x = b[0]; x < b[2]; x++) {
            const unsigned char *p = depth + 2 * ((long) y * w + x);
            int mm = p[0] | p[1] << 8;
            if (mm) {
                lo = mm < lo ? mm : lo;
                hi = mm > hi ? mm : hi;
            }
        }
    }
    float s = hi ? fminf(1, (hi - lo) / 40.0f) : 0;
    return s >= depth_confidence ? 0 : 2;
}

JNI(jlong, rsRunLivenessDetect3D)(JNIEnv *env, jclass cls, jlong h, jobject buf, jint w, jint ht, jfloatArray rect) {
    unsigned char *depth = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    return depth_liveness(env, h, depth, depth ? (*env)->GetDirectBufferCapacity(env, buf) : 0, w, ht, rect);
}

JNI(jlong, rsRunLivenessDetect3DBytes)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint w, jint ht,
                                       jfloatArray rect) {
    if (!data) {
        return -1;
    }
    jbyte *depth = (*env)->GetByteArrayElements(env, data, NULL);
    jlong ret = depth_liveness(env, h, (unsigned char *) depth, (*env)->GetArrayLength(env, data), w, ht, rect);
    (*env)->ReleaseByteArrayElements(env, data, depth, JNI_ABORT);
    return ret;
}

/* Attributes: the mean luma / 255 of 14 equal horizontal bands of the rect clipped to the image,
 * top to bottom. */

JNI(jlong, rsInitFaceAttr)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_ATTR, lic);
}

JNI(jlong, rsUnInitFaceAttr)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_ATTR);
}

/* byte[] (when bitmap is null) or Bitmap. */
static jlong attributes(JNIEnv *env, jlong h, jbyteArray data, jobject bitmap, jint w, jint ht, jint rot,
                        jfloatArray rect, jfloatArray out) {
    img_t img;
    float r[4], v[14];
    int b[4];
    if (!rf_get(h, K_ATTR) || rf_read_rect(env, rect, r)
            || (bitmap ? rf_bitmap(env, bitmap, rot, &img) : rf_nv21(env, data, w, ht, rot, &img))) {
        return -1;
    }
    jlong ret = out && (*env)->GetArrayLength(env, out) >= 14 && !rf_bounds(&img, r, b) ? 0 : -1;
    for (int k = 0; k < 14 && !ret; k++) {
        float band[4] = {b[0], b[1] + k * (b[3] - b[1]) / 14.0f, b[2] - b[0], (b[3] - b[1]) / 14.0f};
        double mean = rf_mean(&img, band);
        ret = mean < 0 ? -1 : 0;
        v[k] = (float) (mean / 255);
    }
    if (!ret) {
        (*env)->SetFloatArrayRegion(env, out, 0, 14, v);
    }
    rf_img_free(&img);
    return ret;
}

JNI(jlong, rsRunFaceAttr)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint w, jint ht, jint rot,
                          jfloatArray rect, jfloatArray info, jfloatArray out) {
    return attributes(env, h, data, NULL, w, ht, rot, rect, out);
}

JNI(jlong, rsRunFaceAttrBitmap)(JNIEnv *env, jclass cls, jlong h, jobject bitmap, jint rot, jfloatArray rect,
                                jfloatArray info, jfloatArray out) {
    return bitmap ? attributes(env, h, NULL, bitmap, 0, 0, rot, rect, out) : -1;
}

/* Helmet: 1 when the region above the face (its width, half its height) is bright, else 0. */

JNI(jlong, rsInitHelmetDetect)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_HELMET, lic);
}

JNI(jlong, rsUnInitHelmetDetect)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_HELMET);
}

static jlong helmet(img_t *img, const float f[4]) {
    float above[4] = {f[0], f[1] - f[3] / 2, f[2], f[3] / 2};
    double mean = f[3] > 0 ? rf_mean(img, above) : -1;
    rf_img_free(img);
    return mean < 0 ? -1 : mean >= 128;
}

JNI(jlong, rsRunHelmetDetect)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint w, jint ht, jint rot,
                              jfloatArray points) {
    img_t img;
    float f[4];
    if (!rf_get(h, K_HELMET) || rf_points_box(env, points, f) || rf_nv21(env, data, w, ht, rot, &img)) {
        return -1;
    }
    return helmet(&img, f);
}

JNI(jlong, rsRunHelmetDetectBitmap)(JNIEnv *env, jclass cls, jlong h, jlong align, jobject bitmap, jint rot,
                                    jfloatArray rect) {
    img_t img;
    float f[4];
    if (!rf_get(h, K_HELMET) || rf_read_rect(env, rect, f) || rf_bitmap(env, bitmap, rot, &img)) {
        return -1;
    }
    return helmet(&img, f);
}

/* Occlusion (mask): 1 when the lower third of the rect is dark, else 0. */

JNI(jlong, rsInitOcclusionDetect)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_OCCLUSION, lic);
}

JNI(jlong, rsUnInitOcclusionDetect)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_OCCLUSION);
}

/* byte[] (when bitmap is null) or Bitmap. */
static jlong occlusion(JNIEnv *env, jlong h, jbyteArray data, jobject bitmap, jint w, jint ht, jint rot,
                       jfloatArray rect) {
    img_t img;
    float r[4];
    if (!rf_get(h, K_OCCLUSION) || rf_read_rect(env, rect, r)
            || (bitmap ? rf_bitmap(env, bitmap, rot, &img) : rf_nv21(env, data, w, ht, rot, &img))) {
        return -1;
    }
    float lower[4] = {r[0], r[1] + r[3] * 2 / 3, r[2], r[3] / 3};
    double mean = rf_mean(&img, lower);
    rf_img_free(&img);
    return mean < 0 ? -1 : mean < 128;
}

JNI(jlong, rsRunOcclusionDetect)(JNIEnv *env, jclass cls, jlong h, jlong align, jbyteArray data, jint w, jint ht,
                                 jint rot, jfloatArray rect) {
    return occlusion(env, h, data, NULL, w, ht, rot, rect);
}

JNI(jlong, rsRunOcclusionDetectBitmap)(JNIEnv *env, jclass cls, jlong h, jlong align, jobject bitmap, jint rot,
                                       jfloatArray rect) {
    return bitmap ? occlusion(env, h, NULL, bitmap, 0, 0, rot, rect) : -1;
}

/* NPU nets (RS356x): method 0 and 2 write liveness {s, 1 - s}, 1 and 3 a plain or occlusion
 * feature, over the box of the points given. */

JNI(jlong, rsInitNPUNet)(JNIEnv *env, jclass cls, jlong lic, jint method) {
    if (method < 0 || method > 3) {
        return -1;
    }
    jlong h = rf_new(K_NPUNET, lic);
    if (h > 0) {
        rf_get(h, K_NPUNET)->param = method;
    }
    return h;
}

JNI(jlong, rsUnInitNPUNet)(JNIEnv *env, jclass cls, jlong h, jint method) {
    engine_t *e = rf_get(h, K_NPUNET);
    return e && e->param == method ? rf_free(h, K_NPUNET) : -1;
}

static jlong npu(JNIEnv *env, jlong h, jint method, img_t *img, jfloatArray points, jfloatArray out) {
    engine_t *e = rf_get(h, K_NPUNET);
    float r[4];
    if (!e || e->param != method || rf_points_box(env, points, r)) {
        rf_img_free(img);
        return -1;
    }
    if (method == 1 || method == 3) {
        if (method == 3) {
            r[3] /= 2;
        }
        return rf_write_feature(env, img, r, out);
    }
    float s = (float) rf_texture(img, r), v[2] = {s, 1 - s};
    rf_img_free(img);
    if (s < 0 || !out || (*env)->GetArrayLength(env, out) < 2) {
        return -1;
    }
    (*env)->SetFloatArrayRegion(env, out, 0, 2, v);
    return 0;
}

JNI(jlong, rsRunNPUNet)(JNIEnv *env, jclass cls, jlong h, jlong align, jint method, jbyteArray data, jint w,
                        jint ht, jint rot, jfloatArray points, jfloatArray out) {
    img_t img;
    return rf_nv21(env, data, w, ht, rot, &img) ? -1 : npu(env, h, method, &img, points, out);
}

JNI(jlong, rsRunNPUNetBitmap)(JNIEnv *env, jclass cls, jlong h, jlong align, jint method, jobject bitmap,
                              jint rot, jfloatArray points, jfloatArray out) {
    img_t img;
    return rf_bitmap(env, bitmap, rot, &img) ? -1 : npu(env, h, method, &img, points, out);
}
