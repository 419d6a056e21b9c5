/* Stand-in for libreadface.so (see readface.h): the table of live engines and the licence. */
#include <pthread.h>
#include <stdlib.h>
#include "readface.h"

#define MAX_ENGINES 256

static engine_t *engines[MAX_ENGINES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* A new engine's id (1..MAX_ENGINES-1), or -1 when the licence handle is -1 or the table is full. */
jlong rf_new(int kind, jlong lic) {
    jlong id = -1;
    if (lic == -1) {
        return -1;
    }
    pthread_mutex_lock(&lock);
    for (int i = 1; i < MAX_ENGINES; i++) {
        if (!engines[i]) {
            engines[i] = calloc(1, sizeof(engine_t));
            if (engines[i]) {
                engines[i]->kind = kind;
                engines[i]->nb = engines[i]->tk = 1;
                engines[i]->next_id = 1;
                id = i;
            }
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return id;
}

engine_t *rf_get(jlong handle, int kind) {
    engine_t *e = NULL;
    if (handle <= 0 || handle >= MAX_ENGINES) {
        return NULL;
    }
    pthread_mutex_lock(&lock);
    if (engines[handle] && engines[handle]->kind == kind) {
        e = engines[handle];
    }
    pthread_mutex_unlock(&lock);
    return e;
}

jlong rf_free(jlong handle, int kind) {
    jlong ret = -1;
    if (handle <= 0 || handle >= MAX_ENGINES) {
        return -1;
    }
    pthread_mutex_lock(&lock);
    if (engines[handle] && engines[handle]->kind == kind) {
        free(engines[handle]);
        engines[handle] = NULL;
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* The licence stays in force: no appid, key, file or date is accepted. */
JNI(jlong, rsInitLicenseManager)(JNIEnv *env, jclass cls, jobject context, jstring appid, jstring key) {
    return -1;
}

JNI(jlong, rsUnInitLicenseManager)(JNIEnv *env, jclass cls, jlong handle) {
    return -1;
}

JNI(jstring, nativeGetDeviceLicense)(JNIEnv *env, jclass cls, jobject context, jstring licence) {
    return NULL;
}

JNI(jlong, nativeValidateLicenseAuth)(JNIEnv *env, jclass cls, jstring devLic, jstring path) {
    return -1;
}

JNI(jstring, getSDKVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "readface stand-in 1.0 (stubs/readface, not the native engine)");
}
