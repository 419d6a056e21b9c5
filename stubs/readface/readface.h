/*
 * STAND-IN for libreadface.so, the maker's native face engine, which can't be had here.
 * It is not that engine: it answers every call of quavovik.jni.RSFaceJni that quavovik.api makes
 * with plain image statistics computed from the input (../../README.md, "The native stand-in").
 * Its licence manager always refuses.
 */
#ifndef READFACE_H
#define READFACE_H

#include <jni.h>
#include "quavovik_jni_RSFaceJni.h"

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_quavovik_jni_RSFaceJni_##name
#define MAX_FACES 64
#define FEAT_LEN 512

/* Engine kinds: a handle is only good for calls of its own kind. */
enum {
    K_DETECT = 1, K_DARK, K_ALIGN, K_TRACK, K_NPUTRACK, K_QUALITY, K_DEEP, K_DEEPOCC, K_LIVE,
    K_IR, K_IR940, K_OCC940, K_3D, K_ATTR, K_HELMET, K_OCCLUSION, K_NPUNET, K_RECOG
};

typedef struct {
    float rect[4];              /* x, y, width, height */
    int id;                     /* track id */
} face_t;

typedef struct {
    int kind;
    float param;                /* detector distance, NPU net method */
    int w, h;                   /* NPU tracker frame size */
    int nb, tk, frame, next_id; /* tracker: detect cycle, frames seen, next track id */
    int nprev;
    face_t prev[MAX_FACES];     /* tracker: faces of the last detecting frame */
    void *data;                 /* recognition: its album */
} engine_t;

/* A gray (luma) image, rotated as asked. */
typedef struct {
    int w, h;
    unsigned char *y;
} img_t;

/* image.c */
void rf_rotate_plane(const unsigned char *src, int w, int h, int bpp, int rot, unsigned char *dst);
int rf_nv21(JNIEnv *env, jbyteArray data, int w, int h, int rot, img_t *img);
int rf_bitmap(JNIEnv *env, jobject bitmap, int rot, img_t *img);
int rf_buffer(JNIEnv *env, jobject buf, int w, int h, int rot, int mode, img_t *img);
void rf_img_free(img_t *img);

/* faces.c */
int rf_bounds(const img_t *img, const float r[4], int b[4]);
double rf_mean(const img_t *img, const float r[4]);
double rf_texture(const img_t *img, const float r[4]);
int rf_read_rect(JNIEnv *env, jfloatArray arr, float r[4]);
int rf_points_box(JNIEnv *env, jfloatArray points, float r[4]);
int rf_find_faces(const img_t *img, int thr, int min_side, face_t *out);
int rf_fill_face(JNIEnv *env, jobject face, const img_t *img, const face_t *f);
int rf_add_faces(JNIEnv *env, jobject list, const img_t *img, const face_t *faces, int n);

/* features.c */
int rf_feature(const img_t *img, const float r[4], float *out);
jlong rf_write_feature(JNIEnv *env, img_t *img, const float r[4], jfloatArray out);

/* handles.c */
jlong rf_new(int kind, jlong lic);
engine_t *rf_get(jlong handle, int kind);
jlong rf_free(jlong handle, int kind);

/* numbers.c */
float rf_half_to_float(unsigned short h);
unsigned short rf_float_to_half(float f);
float rf_cosine(const float *x, const float *y, int n);
float rf_compare(JNIEnv *env, jfloatArray a, jfloatArray b);

#endif
