/* Stand-in for libreadface.so (see readface.h): detection, landmarks, tracking and quality. */
#include <math.h>
#include <string.h>
#include "readface.h"

/* Detectors */

JNI(jlong, rsInitFaceDetect)(JNIEnv *env, jclass cls, jlong lic, jfloat distance) {
    jlong h = rf_new(K_DETECT, lic);
    if (h > 0) {
        rf_get(h, K_DETECT)->param = distance > 0 ? distance : 120;
    }
    return h;
}

JNI(jlong, rsUnInitFaceDetect)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_DETECT);
}

JNI(jlong, rsInitFaceDetectDark)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_DARK, lic);
}

JNI(jlong, rsUnInitFaceDetectDark)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_DARK);
}

/* Detects on img with detector h (either kind) and adds the faces to list. */
static jlong detect(JNIEnv *env, jlong h, img_t *img, jobject list) {
    face_t faces[MAX_FACES];
    engine_t *e = rf_get(h, K_DETECT);
    int n = -1;
    if (e) {
        n = rf_find_faces(img, 128, (int) (1200 / e->param), faces);
    } else if (rf_get(h, K_DARK)) {
        n = rf_find_faces(img, 64, 10, faces);
    }
    jlong ret = n < 0 ? -1 : rf_add_faces(env, list, img, faces, n);
    rf_img_free(img);
    return ret;
}

JNI(jlong, rsRunFaceDetect)(JNIEnv *env, jclass cls, jlong h, jlong align, jbyteArray data, jint w, jint ht,
                            jint rot, jobject list) {
    img_t img;
    if (!rf_get(h, K_DETECT) || rf_nv21(env, data, w, ht, rot, &img)) {
        return -1;
    }
    return detect(env, h, &img, list);
}

JNI(jlong, rsRunFaceDetectBitmap)(JNIEnv *env, jclass cls, jlong h, jlong align, jobject bitmap, jint rot,
                                  jobject list) {
    img_t img;
    if (!rf_get(h, K_DETECT) || rf_bitmap(env, bitmap, rot, &img)) {
        return -1;
    }
    return detect(env, h, &img, list);
}

JNI(jlong, rsRunFaceDetectDark)(JNIEnv *env, jclass cls, jlong h, jlong align, jbyteArray data, jint w, jint ht,
                                jint rot, jobject list) {
    img_t img;
    if (!rf_get(h, K_DARK) || rf_nv21(env, data, w, ht, rot, &img)) {
        return -1;
    }
    return detect(env, h, &img, list);
}

/* Landmarks */

JNI(jlong, rsInitFaceAlign_1m)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_ALIGN, lic);
}

JNI(jlong, rsUnInitFaceAlign_1m)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_ALIGN);
}

JNI(jlong, rsRunFaceAlign_1m)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint w, jint ht, jint rot,
                              jfloatArray rect, jobject face) {
    img_t img;
    face_t f = {{0}, 0};
    int b[4];
    if (!rf_get(h, K_ALIGN) || !face || rf_read_rect(env, rect, f.rect) || rf_nv21(env, data, w, ht, rot, &img)) {
        return -1;
    }
    jlong ret = rf_bounds(&img, f.rect, b) ? -1 : rf_fill_face(env, face, &img, &f);
    rf_img_free(&img);
    return ret;
}

/* Trackers */

JNI(jlong, rsInitFaceTrack)(JNIEnv *env, jclass cls, jlong lic, jfloat distance) {
    jlong h = rf_new(K_TRACK, lic);
    if (h > 0) {
        rf_get(h, K_TRACK)->param = distance > 0 ? distance : 120;
    }
    return h;
}

JNI(jlong, rsUnInitFaceTrack)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_TRACK);
}

/* RSTrack.initNpu passes (int) distance, width, height. */
JNI(jlong, rsInitFaceTrackNpu)(JNIEnv *env, jclass cls, jlong lic, jint distance, jint w, jint h) {
    jlong id = rf_new(K_NPUTRACK, lic);
    if (id > 0) {
        engine_t *e = rf_get(id, K_NPUTRACK);
        e->param = distance > 0 ? distance : 120;
        e->w = w;
        e->h = h;
    }
    return id;
}

JNI(jlong, rsUnInitFaceTrackNpu)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_NPUTRACK);
}

static engine_t *tracker(jlong h) {
    engine_t *e = rf_get(h, K_TRACK);
    return e ? e : rf_get(h, K_NPUTRACK);
}

static float iou(const float *a, const float *b) {
    float w = fminf(a[0] + a[2], b[0] + b[2]) - fmaxf(a[0], b[0]);
    float h = fminf(a[1] + a[3], b[1] + b[3]) - fmaxf(a[1], b[1]);
    float inter = w > 0 && h > 0 ? w * h : 0;
    return inter / (a[2] * a[3] + b[2] * b[3] - inter);
}

/* Detects on every nb-th frame, carrying the ids of faces that overlap the last ones; between
 * them the last faces come again. */
static jlong track(JNIEnv *env, engine_t *e, img_t *img, jobject list) {
    if (e->frame++ % e->nb == 0) {
        face_t faces[MAX_FACES];
        int taken[MAX_FACES] = {0};
        int n = rf_find_faces(img, 128, (int) (1200 / e->param), faces);
        if (n < 0) {
            rf_img_free(img);
            return -1;
        }
        for (int i = 0; i < n; i++) {
            int best = -1;
            float best_iou = 0.3f;
            for (int j = 0; j < e->nprev; j++) {
                float v = iou(faces[i].rect, e->prev[j].rect);
                if (!taken[j] && v >= best_iou) {
                    best = j;
                    best_iou = v;
                }
            }
            if (best >= 0) {
                taken[best] = 1;
                faces[i].id = e->prev[best].id;
            } else {
                faces[i].id = e->next_id++;
            }
        }
        memcpy(e->prev, faces, n * sizeof(face_t));
        e->nprev = n;
    }
    jlong ret = rf_add_faces(env, list, img, e->prev, e->nprev);
    rf_img_free(img);
    return ret;
}

JNI(jlong, rsRunFaceTrack)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint w, jint ht, jint rot,
                           jobject list) {
    img_t img;
    engine_t *e = rf_get(h, K_TRACK);
    if (!e || rf_nv21(env, data, w, ht, rot, &img)) {
        return -1;
    }
    return track(env, e, &img, list);
}

JNI(jlong, rsRunFaceTrackByteBuffer)(JNIEnv *env, jclass cls, jlong h, jobject buf, jint w, jint ht, jint rot,
                                     jint mode, jobject list) {
    img_t img;
    engine_t *e = rf_get(h, K_TRACK);
    if (!e || rf_buffer(env, buf, w, ht, rot, mode, &img)) {
        return -1;
    }
    return track(env, e, &img, list);
}

JNI(jlong, rsRunFaceTrackNpu)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint w, jint ht, jint rot,
                              jobject list) {
    img_t img;
    engine_t *e = rf_get(h, K_NPUTRACK);
    if (!e || w != e->w || ht != e->h || rf_nv21(env, data, w, ht, rot, &img)) {
        return -1;
    }
    return track(env, e, &img, list);
}

JNI(jlong, rsSetDetectCycle)(JNIEnv *env, jclass cls, jlong h, jint nb, jint tk) {
    engine_t *e = tracker(h);
    if (!e || nb < 1 || tk < 1) {
        return -1;
    }
    e->nb = nb;
    e->tk = tk;
    e->frame = 0;
    return 0;
}

JNI(jlong, rsGetDetectCycle)(JNIEnv *env, jclass cls, jlong h, jintArray out) {
    engine_t *e = tracker(h);
    if (!e || !out || (*env)->GetArrayLength(env, out) < 2) {
        return -1;
    }
    jint v[2] = {e->nb, e->tk};
    (*env)->SetIntArrayRegion(env, out, 0, 2, v);
    return 0;
}

/* Quality: round(10 (mean luma - 128) / 127) over the landmarks' box, clamped to 0..10. */

JNI(jlong, rsInitFaceQuality)(JNIEnv *env, jclass cls, jlong lic) {
    return rf_new(K_QUALITY, lic);
}

JNI(jlong, rsUnInitFaceQuality)(JNIEnv *env, jclass cls, jlong h) {
    return rf_free(h, K_QUALITY);
}

static jlong quality(JNIEnv *env, img_t *img, jfloatArray points) {
    float r[4];
    double mean = rf_points_box(env, points, r) ? -1 : rf_mean(img, r);
    rf_img_free(img);
    if (mean < 0) {
        return -1;
    }
    long score = lround(10 * (mean - 128) / 127);
    return score < 0 ? 0 : score > 10 ? 10 : score;
}

JNI(jlong, rsGetFaceQualityScore)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint w, jint ht, jint rot,
                                  jfloatArray points) {
    img_t img;
    if (!rf_get(h, K_QUALITY) || rf_nv21(env, data, w, ht, rot, &img)) {
        return -1;
    }
    return quality(env, &img, points);
}

JNI(jlong, rsGetFaceQualityScoreBitmap)(JNIEnv *env, jclass cls, jlong h, jobject bitmap, jint rot,
                                        jfloatArray points) {
    img_t img;
    if (!rf_get(h, K_QUALITY) || rf_bitmap(env, bitmap, rot, &img)) {
        return -1;
    }
    return quality(env, &img, points);
}

JNI(jlong, rsGetFaceQualityScoreByteBuffer)(JNIEnv *env, jclass cls, jlong h, jobject buf, jint w, jint ht,
                                            jint rot, jint mode, jfloatArray points) {
    img_t img;
    if (!rf_get(h, K_QUALITY) || rf_buffer(env, buf, w, ht, rot, mode, &img)) {
        return -1;
    }
    return quality(env, &img, points);
}
