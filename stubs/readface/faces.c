/* Stand-in for libreadface.so (see readface.h): regions, bright-region faces and YMFace filling. */
#include <math.h>
#include <stdlib.h>
#include "readface.h"

/* Landmark template, as fractions of the rect: its bounding box is the rect itself.
 * Points 7 and 10 are the pupils. */
static const float TEMPLATE[][2] = {
    {0.0f, 0.3f}, {1.0f, 0.3f}, {0.5f, 0.0f}, {0.5f, 1.0f}, {0.15f, 0.7f}, {0.85f, 0.7f},
    {0.2f, 0.3f}, {0.3f, 0.4f}, {0.8f, 0.3f}, {0.5f, 0.55f}, {0.7f, 0.4f}, {0.35f, 0.8f},
    {0.65f, 0.8f}
};
#define N_POINTS ((int) (sizeof TEMPLATE / sizeof TEMPLATE[0]))

/* The pixels of rect r inside img as x0, y0, x1, y1 (exclusive); -1 when none are. */
int rf_bounds(const img_t *img, const float r[4], int b[4]) {
    if (!(r[2] > 0) || !(r[3] > 0)) {
        return -1;
    }
    b[0] = r[0] < 0 ? 0 : (int) floorf(r[0]);
    b[1] = r[1] < 0 ? 0 : (int) floorf(r[1]);
    b[2] = r[0] + r[2] > img->w ? img->w : (int) ceilf(r[0] + r[2]);
    b[3] = r[1] + r[3] > img->h ? img->h : (int) ceilf(r[1] + r[3]);
    return b[0] < b[2] && b[1] < b[3] ? 0 : -1;
}

/* Mean luma of rect r; -1 when it holds no pixel. */
double rf_mean(const img_t *img, const float r[4]) {
    int b[4];
    double sum = 0;
    if (rf_bounds(img, r, b)) {
        return -1;
    }
    for (int y = b[1]; y < b[3]; y++) {
        for (int x = b[0]; x < b[2]; x++) {
            sum += img->y[(long) y * img->w + x];
        }
    }
    return sum / ((double) (b[2] - b[0]) * (b[3] - b[1]));
}

/* Texture score: the standard deviation of the luma / 64, at most 1; -1 when empty. */
double rf_texture(const img_t *img, const float r[4]) {
    int b[4];
    double sum = 0, sq = 0, n, sd;
    if (rf_bounds(img, r, b)) {
        return -1;
    }
    for (int y = b[1]; y < b[3]; y++) {
        for (int x = b[0]; x < b[2]; x++) {
            double v = img->y[(long) y * img->w + x];
            sum += v;
            sq += v * v;
        }
    }
    n = (double) (b[2] - b[0]) * (b[3] - b[1]);
    sd = sqrt(fmax(0, sq / n - (sum / n) * (sum / n))) / 64;
    return sd > 1 ? 1 : sd;
}

/* The first four floats of arr as a rect. */
int rf_read_rect(JNIEnv *env, jfloatArray arr, float r[4]) {
    if (!arr || (*env)->GetArrayLength(env, arr) < 4) {
        return -1;
    }
    (*env)->GetFloatArrayRegion(env, arr, 0, 4, r);
    return 0;
}

/* The bounding box of the x, y pairs in points, as a rect. */
int rf_points_box(JNIEnv *env, jfloatArray points, float r[4]) {
    int n = points ? (*env)->GetArrayLength(env, points) / 2 : 0;
    if (n < 1) {
        return -1;
    }
    jfloat *p = (*env)->GetFloatArrayElements(env, points, NULL);
    float x0 = p[0], y0 = p[1], x1 = p[0], y1 = p[1];
    for (int i = 1; i < n; i++) {
        x0 = fminf(x0, p[2 * i]);
        x1 = fmaxf(x1, p[2 * i]);
        y0 = fminf(y0, p[2 * i + 1]);
        y1 = fmaxf(y1, p[2 * i + 1]);
    }
    (*env)->ReleaseFloatArrayElements(env, points, p, JNI_ABORT);
    r[0] = x0;
    r[1] = y0;
    r[2] = x1 - x0;
    r[3] = y1 - y0;
    return 0;
}

/* Faces: 4-connected regions of luma >= thr whose bounding box is at least min_side on both
 * sides, in scan order. Returns how many were written to out (at most MAX_FACES), or -1. */
int rf_find_faces(const img_t *img, int thr, int min_side, face_t *out) {
    long size = (long) img->w * img->h, top;
    unsigned char *seen = calloc(size, 1);
    long *stack = malloc(size * sizeof(long));
    int n = 0;
    if (!seen || !stack) {
        free(seen);
        free(stack);
        return -1;
    }
    for (long start = 0; start < size; start++) {
        if (seen[start] || img->y[start] < thr) {
            continue;
        }
        int x0 = img->w, y0 = img->h, x1 = -1, y1 = -1;
        seen[start] = 1;
        stack[0] = start;
        top = 1;
        while (top > 0) {
            long i = stack[--top];
            int x = i % img->w, y = i / img->w;
            long next[4] = {x > 0 ? i - 1 : -1, x + 1 < img->w ? i + 1 : -1,
                            y > 0 ? i - img->w : -1, y + 1 < img->h ? i + img->w : -1};
            x0 = x < x0 ? x : x0;
            x1 = x > x1 ? x : x1;
            y0 = y < y0 ? y : y0;
            y1 = y > y1 ? y : y1;
            for (int k = 0; k < 4; k++) {
                if (next[k] >= 0 && !seen[next[k]] && img->y[next[k]] >= thr) {
                    seen[next[k]] = 1;
                    stack[top++] = next[k];
                }
            }
        }
        if (x1 - x0 + 1 >= min_side && y1 - y0 + 1 >= min_side && n < MAX_FACES) {
            face_t *f = &out[n++];
            f->rect[0] = x0;
            f->rect[1] = y0;
            f->rect[2] = x1 - x0 + 1;
            f->rect[3] = y1 - y0 + 1;
            f->id = 0;
        }
    }
    free(seen);
    free(stack);
    return n;
}

/* 180 (a - b) / (a + b), 0 when both are dark. */
static float balance(double a, double b) {
    return a + b > 0 ? (float) (180 * (a - b) / (a + b)) : 0;
}

static void set_floats(JNIEnv *env, jobject face, jclass cls, const char *setter, const float *v, int n) {
    jfloatArray arr = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, arr, 0, n, v);
    (*env)->CallVoidMethod(env, face, (*env)->GetMethodID(env, cls, setter, "([F)V"), arr);
    (*env)->DeleteLocalRef(env, arr);
}

/* Sets rect, landmarks, headpose {roll, pitch, yaw} and trackId of a YMFace. */
int rf_fill_face(JNIEnv *env, jobject face, const img_t *img, const face_t *f) {
    const float *r = f->rect;
    float pts[2 * N_POINTS], pose[3], hw = r[2] / 2, hh = r[3] / 2;
    float left[4] = {r[0], r[1], hw, r[3]}, right[4] = {r[0] + hw, r[1], hw, r[3]};
    float top[4] = {r[0], r[1], r[2], hh}, bottom[4] = {r[0], r[1] + hh, r[2], hh};
    float tl[4] = {r[0], r[1], hw, hh}, tr[4] = {r[0] + hw, r[1], hw, hh};
    float bl[4] = {r[0], r[1] + hh, hw, hh}, br[4] = {r[0] + hw, r[1] + hh, hw, hh};
    double l = fmax(0, rf_mean(img, left)), rt = fmax(0, rf_mean(img, right));
    double t = fmax(0, rf_mean(img, top)), b = fmax(0, rf_mean(img, bottom));
    double d1 = fmax(0, rf_mean(img, tl)) + fmax(0, rf_mean(img, br));
    double d2 = fmax(0, rf_mean(img, tr)) + fmax(0, rf_mean(img, bl));
    jclass cls = (*env)->GetObjectClass(env, face);
    for (int i = 0; i < N_POINTS; i++) {
        pts[2 * i] = r[0] + TEMPLATE[i][0] * r[2];
        pts[2 * i + 1] = r[1] + TEMPLATE[i][1] * r[3];
    }
    pose[0] = balance(d1, d2);
    pose[1] = balance(b, t);
    pose[2] = balance(rt, l);
    set_floats(env, face, cls, "setRect", r, 4);
    set_floats(env, face, cls, "setLandmarks", pts, 2 * N_POINTS);
    set_floats(env, face, cls, "setHeadPose", pose, 3);
    (*env)->CallVoidMethod(env, face, (*env)->GetMethodID(env, cls, "setTrackId", "(I)V"), f->id);
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Adds one new YMFace a face to the caller's list. */
int rf_add_faces(JNIEnv *env, jobject list, const img_t *img, const face_t *faces, int n) {
    if (!list) {
        return -1;
    }
    jclass cls = (*env)->FindClass(env, "quavovik/api/enity/YMFace");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    for (int i = 0; i < n; i++) {
        jobject face = (*env)->NewObject(env, cls, ctor);
        if (!face || rf_fill_face(env, face, img, &faces[i])) {
            return -1;
        }
        (*env)->CallBooleanMethod(env, list, add, face);
        (*env)->DeleteLocalRef(env, face);
    }
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}
