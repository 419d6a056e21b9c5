/* Stand-in for libreadface.so (see readface.h): the recognition album, kept in a file of the
 * directory given at init and written back on every change. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "readface.h"

#define DB_MAX_SIZE 10000                   /* RSConstant.DB_MAX_SIZE */
#define ALBUM_FILE "readface-album.bin"
#define ALBUM_MAGIC 0x52464131              /* "RFA1" */

typedef struct {
    int version;
    float f[FEAT_LEN];
} album_face_t;

typedef struct {
    int id, nfaces;
    char *uuid, *name;
    album_face_t *faces;
} person_t;

typedef struct {
    char *path;
    float threshold;
    int n;
    person_t *persons;
} album_t;

static void free_person(person_t *p) {
    free(p->uuid);
    free(p->name);
    free(p->faces);
}

static int write_str(FILE *f, const char *s) {
    int n = (int) strlen(s);
    return fwrite(&n, sizeof n, 1, f) == 1 && fwrite(s, 1, n, f) == (size_t) n ? 0 : -1;
}

static char *read_str(FILE *f) {
    int n;
    char *s;
    if (fread(&n, sizeof n, 1, f) != 1 || n < 0 || n > (1 << 20) || !(s = calloc(n + 1, 1))) {
        return NULL;
    }
    if (fread(s, 1, n, f) != (size_t) n) {
        free(s);
        return NULL;
    }
    return s;
}

/* Writes the album to a new file and puts it in place of the old one. */
static int save(album_t *a) {
    char tmp[4096];
    int magic = ALBUM_MAGIC, ok = 1;
    snprintf(tmp, sizeof tmp, "%s.tmp", a->path);
    FILE *f = fopen(tmp, "wb");
    if (!f) {
        return -1;
    }
    ok &= fwrite(&magic, sizeof magic, 1, f) == 1 && fwrite(&a->n, sizeof a->n, 1, f) == 1;
    for (int i = 0; ok && i < a->n; i++) {
        person_t *p = &a->persons[i];
        ok &= fwrite(&p->id, sizeof p->id, 1, f) == 1 && !write_str(f, p->uuid) && !write_str(f, p->name)
              && fwrite(&p->nfaces, sizeof p->nfaces, 1, f) == 1
              && fwrite(p->faces, sizeof(album_face_t), p->nfaces, f) == (size_t) p->nfaces;
    }
    ok &= fclose(f) == 0;
    return ok && rename(tmp, a->path) == 0 ? 0 : -1;
}

/* Reads the album file, if there is one. */
static void load(album_t *a) {
    int magic, n;
    FILE *f = fopen(a->path, "rb");
    if (!f) {
        return;
    }
    if (fread(&magic, sizeof magic, 1, f) == 1 && magic == ALBUM_MAGIC && fread(&n, sizeof n, 1, f) == 1
            && n > 0 && n <= DB_MAX_SIZE && (a->persons = calloc(n, sizeof(person_t)))) {
        for (int i = 0; i < n; i++) {
            person_t *p = &a->persons[i];
            if (fread(&p->id, sizeof p->id, 1, f) != 1 || !(p->uuid = read_str(f)) || !(p->name = read_str(f))
                    || fread(&p->nfaces, sizeof p->nfaces, 1, f) != 1 || p->nfaces < 0 || p->nfaces > (1 << 16)
                    || !(p->faces = malloc(p->nfaces * sizeof(album_face_t) + 1))
                    || fread(p->faces, sizeof(album_face_t), p->nfaces, f) != (size_t) p->nfaces) {
                free_person(p);
                break;
            }
            a->n = i + 1;
        }
    }
    fclose(f);
}

static album_t *album(jlong h) {
    engine_t *e = rf_get(h, K_RECOG);
    return e ? e->data : NULL;
}

static person_t *find(album_t *a, int id) {
    for (int i = 0; a && i < a->n; i++) {
        if (a->persons[i].id == id) {
            return &a->persons[i];
        }
    }
    return NULL;
}

/* The first 512 floats of feature; -1 when it is null or short. */
static int read_feature(JNIEnv *env, jfloatArray feature, float *out) {
    if (!feature || (*env)->GetArrayLength(env, feature) < FEAT_LEN) {
        return -1;
    }
    (*env)->GetFloatArrayRegion(env, feature, 0, FEAT_LEN, out);
    return 0;
}

static char *copy_str(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *copy = strdup(c ? c : "");
    if (c) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return copy;
}

static int add_face(album_t *a, person_t *p, const float *feat, int version) {
    album_face_t *faces = realloc(p->faces, (p->nfaces + 1) * sizeof(album_face_t));
    if (!faces) {
        return -1;
    }
    p->faces = faces;
    faces[p->nfaces].version = version;
    memcpy(faces[p->nfaces].f, feat, sizeof faces[0].f);
    p->nfaces++;
    return save(a);
}

JNI(jlong, rsInitFaceRecognition)(JNIEnv *env, jclass cls, jlong lic, jstring dir) {
    if (!dir) {
        return -1;
    }
    jlong h = rf_new(K_RECOG, lic);
    album_t *a = h > 0 ? calloc(1, sizeof(album_t)) : NULL;
    char *d = copy_str(env, dir);
    if (a && d && (a->path = malloc(strlen(d) + sizeof ALBUM_FILE + 1))) {
        sprintf(a->path, "%s/%s", d, ALBUM_FILE);
        a->threshold = 75;
        load(a);
        rf_get(h, K_RECOG)->data = a;
    } else if (h > 0) {
        free(a);
        rf_free(h, K_RECOG);
        h = -1;
    }
    free(d);
    return h;
}

JNI(jlong, rsUnInitFaceRecognition)(JNIEnv *env, jclass cls, jlong h) {
    album_t *a = album(h);
    if (!a) {
        return -1;
    }
    for (int i = 0; i < a->n; i++) {
        free_person(&a->persons[i]);
    }
    free(a->persons);
    free(a->path);
    free(a);
    return rf_free(h, K_RECOG);
}

JNI(jlong, rsRecognitionSetConfidence)(JNIEnv *env, jclass cls, jlong h, jfloat confidence) {
    album_t *a = album(h);
    if (!a) {
        return -1;
    }
    a->threshold = confidence;
    return 0;
}

/* A new person with this face: its id (the largest so far + 1), or -1. */
JNI(jint, rsRecognitionPersonCreateWithName)(JNIEnv *env, jclass cls, jlong h, jfloatArray feature, jint version,
                                             jstring name) {
    album_t *a = album(h);
    float feat[FEAT_LEN];
    int id = 1;
    if (!a || a->n >= DB_MAX_SIZE || read_feature(env, feature, feat)) {
        return -1;
    }
    person_t *persons = realloc(a->persons, (a->n + 1) * sizeof(person_t));
    if (!persons) {
        return -1;
    }
    a->persons = persons;
    for (int i = 0; i < a->n; i++) {
        id = persons[i].id >= id ? persons[i].id + 1 : id;
    }
    person_t *p = &persons[a->n++];
    memset(p, 0, sizeof *p);
    p->id = id;
    p->uuid = strdup("");
    p->name = copy_str(env, name);
    return add_face(a, p, feat, version) ? -1 : id;
}

JNI(jint, rsRecognitionPersonCreate)(JNIEnv *env, jclass cls, jlong h, jfloatArray feature, jint version) {
    return Java_quavovik_jni_RSFaceJni_rsRecognitionPersonCreateWithName(env, cls, h, feature, version, NULL);
}

JNI(jint, rsRecognitionPersonAddFace)(JNIEnv *env, jclass cls, jlong h, jint id, jfloatArray feature,
                                      jint version) {
    album_t *a = album(h);
    person_t *p = find(a, id);
    float feat[FEAT_LEN];
    if (!p || read_feature(env, feature, feat)) {
        return -1;
    }
    return add_face(a, p, feat, version);
}

JNI(jint, rsRecognitionPersonDelete)(JNIEnv *env, jclass cls, jlong h, jint id) {
    album_t *a = album(h);
    person_t *p = find(a, id);
    if (!p) {
        return -1;
    }
    free_person(p);
    memmove(p, p + 1, (a->persons + a->n - p - 1) * sizeof(person_t));
    a->n--;
    return save(a);
}

JNI(jlong, rsRecognitionPersonSetUuid)(JNIEnv *env, jclass cls, jlong h, jint id, jstring uuid) {
    album_t *a = album(h);
    person_t *p = find(a, id);
    if (!p) {
        return -1;
    }
    free(p->uuid);
    p->uuid = copy_str(env, uuid);
    return save(a);
}

JNI(jstring, rsRecognitionPersonGetUuid)(JNIEnv *env, jclass cls, jlong h, jint id) {
    person_t *p = find(album(h), id);
    return p ? (*env)->NewStringUTF(env, p->uuid) : NULL;
}

JNI(jlong, rsRecognitionResetAlbum)(JNIEnv *env, jclass cls, jlong h) {
    album_t *a = album(h);
    if (!a) {
        return -1;
    }
    for (int i = 0; i < a->n; i++) {
        free_person(&a->persons[i]);
    }
    a->n = 0;
    return save(a);
}

JNI(jint, rsRecognitionGetAlbumSize)(JNIEnv *env, jclass cls, jlong h) {
    album_t *a = album(h);
    return a ? a->n : -1;
}

static int by_id(const void *x, const void *y) {
    return *(const int *) x - *(const int *) y;
}

JNI(jlong, rsGetEnrolledPersonIds)(JNIEnv *env, jclass cls, jlong h, jobject list) {
    album_t *a = album(h);
    if (!a || !list) {
        return -1;
    }
    int *ids = malloc((a->n + 1) * sizeof(int));
    if (!ids) {
        return -1;
    }
    for (int i = 0; i < a->n; i++) {
        ids[i] = a->persons[i].id;
    }
    qsort(ids, a->n, sizeof(int), by_id);
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    for (int i = 0; i < a->n; i++) {
        jobject v = (*env)->CallStaticObjectMethod(env, integer, valueOf, ids[i]);
        (*env)->CallBooleanMethod(env, list, add, v);
        (*env)->DeleteLocalRef(env, v);
    }
    free(ids);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNI(jint, rsGetFaceCountByPersonId)(JNIEnv *env, jclass cls, jlong h, jint id) {
    person_t *p = find(album(h), id);
    return p ? p->nfaces : -1;
}

JNI(jlong, rsGetFaceFeaturesByPersonId)(JNIEnv *env, jclass cls, jlong h, jint id, jobject list) {
    person_t *p = find(album(h), id);
    if (!p || !list) {
        return -1;
    }
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    for (int i = 0; i < p->nfaces; i++) {
        jfloatArray f = (*env)->NewFloatArray(env, FEAT_LEN);
        (*env)->SetFloatArrayRegion(env, f, 0, FEAT_LEN, p->faces[i].f);
        (*env)->CallBooleanMethod(env, list, add, f);
        (*env)->DeleteLocalRef(env, f);
    }
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

typedef struct {
    int id;
    float score;
} match_t;

static int by_score(const void *x, const void *y) {
    float d = ((const match_t *) y)->score - ((const match_t *) x)->score;
    return d > 0 ? 1 : d < 0 ? -1 : 0;
}

/* Each person's best similarity over its faces of this version; those at or above the threshold
 * are added as YMPerson(id, round(similarity)), best first. */
JNI(jlong, rsFindSimilarPerson)(JNIEnv *env, jclass cls, jlong h, jfloatArray feature, jint version, jobject list) {
    album_t *a = album(h);
    float feat[FEAT_LEN];
    int n = 0;
    if (!a || !list || read_feature(env, feature, feat)) {
        return -1;
    }
    match_t *matches = malloc((a->n + 1) * sizeof(match_t));
    if (!matches) {
        return -1;
    }
    for (int i = 0; i < a->n; i++) {
        person_t *p = &a->persons[i];
        float best = -1;
        for (int k = 0; k < p->nfaces; k++) {
            if (p->faces[k].version == version) {
                best = fmaxf(best, rf_cosine(feat, p->faces[k].f, FEAT_LEN));
            }
        }
        if (best >= 0 && best >= a->threshold) {
            matches[n].id = p->id;
            matches[n++].score = best;
        }
    }
    qsort(matches, n, sizeof(match_t), by_score);
    jclass person = (*env)->FindClass(env, "quavovik/api/enity/YMPerson");
    jmethodID ctor = (*env)->GetMethodID(env, person, "<init>", "(II)V");
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    for (int i = 0; i < n; i++) {
        jobject v = (*env)->NewObject(env, person, ctor, matches[i].id, (jint) lroundf(matches[i].score));
        (*env)->CallBooleanMethod(env, list, add, v);
        (*env)->DeleteLocalRef(env, v);
    }
    free(matches);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}
