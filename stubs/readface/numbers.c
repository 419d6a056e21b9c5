/* Stand-in for libreadface.so (see readface.h): half floats and feature comparison. */
#include <math.h>
#include <stdint.h>
#include <string.h>
#include "readface.h"

float rf_half_to_float(unsigned short h) {
    uint32_t sign = (uint32_t) (h & 0x8000) << 16, m = h & 0x3ff, x;
    int e = (h >> 10) & 0x1f;
    float f;
    if (e == 0 && m == 0) {
        x = sign;
    } else if (e == 0) {            /* subnormal: normalise */
        e = 1;
        while (!(m & 0x400)) {
            m <<= 1;
            e--;
        }
        x = sign | ((uint32_t) (e + 112) << 23) | ((m & 0x3ff) << 13);
    } else if (e == 31) {
        x = sign | 0x7f800000 | (m << 13);
    } else {
        x = sign | ((uint32_t) (e + 112) << 23) | (m << 13);
    }
    memcpy(&f, &x, sizeof f);
    return f;
}

/* IEEE 754 binary16, rounded to nearest even. */
unsigned short rf_float_to_half(float f) {
    uint32_t x, m, r, rem, half;
    int e, shift;
    memcpy(&x, &f, sizeof x);
    uint32_t sign = (x >> 16) & 0x8000;
    e = (int) ((x >> 23) & 0xff) - 127 + 15;
    m = x & 0x7fffff;
    if (e == 128 + 15) {                        /* inf, NaN */
        return sign | 0x7c00 | (m ? 0x200 | (m >> 13) : 0);
    }
    if (e >= 31) {
        return sign | 0x7c00;
    }
    if (e <= 0) {                               /* subnormal or zero */
        if (e < -10) {
            return sign;
        }
        m |= 0x800000;
        shift = 14 - e;
        r = m >> shift;
    } else {
        shift = 13;
        r = ((uint32_t) e << 10) | (m >> 13);
    }
    rem = m & ((1u << shift) - 1);
    half = 1u << (shift - 1);
    if (rem > half || (rem == half && (r & 1))) {
        r++;
    }
    return sign | r;
}

JNI(jlong, rsUtilNativeFloat2Half)(JNIEnv *env, jclass cls, jfloatArray src, jcharArray dst, jint size) {
    if (!src || !dst || size < 0 || (*env)->GetArrayLength(env, src) < size || (*env)->GetArrayLength(env, dst) < size) {
        return -1;
    }
    jfloat *in = (*env)->GetFloatArrayElements(env, src, NULL);
    jchar *out = (*env)->GetCharArrayElements(env, dst, NULL);
    for (int i = 0; i < size; i++) {
        out[i] = rf_float_to_half(in[i]);
    }
    (*env)->ReleaseCharArrayElements(env, dst, out, 0);
    (*env)->ReleaseFloatArrayElements(env, src, in, JNI_ABORT);
    return 0;
}

JNI(jlong, rsUtilNativeHalf2Float)(JNIEnv *env, jclass cls, jcharArray src, jfloatArray dst, jint size) {
    if (!src || !dst || size < 0 || (*env)->GetArrayLength(env, src) < size || (*env)->GetArrayLength(env, dst) < size) {
        return -1;
    }
    jchar *in = (*env)->GetCharArrayElements(env, src, NULL);
    jfloat *out = (*env)->GetFloatArrayElements(env, dst, NULL);
    for (int i = 0; i < size; i++) {
        out[i] = rf_half_to_float(in[i]);
    }
    (*env)->ReleaseFloatArrayElements(env, dst, out, 0);
    (*env)->ReleaseCharArrayElements(env, src, in, JNI_ABORT);
    return 0;
}

/* The 2048 bytes of 512 floats, little-endian, are 1024 half floats. */
JNI(jlong, rsUtilDecompress)(JNIEnv *env, jclass cls, jfloatArray in, jfloatArray out) {
    jfloat packed[FEAT_LEN], unpacked[2 * FEAT_LEN];
    if (!in || !out || (*env)->GetArrayLength(env, in) < FEAT_LEN || (*env)->GetArrayLength(env, out) < 2 * FEAT_LEN) {
        return -1;
    }
    (*env)->GetFloatArrayRegion(env, in, 0, FEAT_LEN, packed);
    for (int i = 0; i < FEAT_LEN; i++) {
        uint32_t bits;
        memcpy(&bits, &packed[i], sizeof bits);
        unpacked[2 * i] = rf_half_to_float(bits & 0xffff);
        unpacked[2 * i + 1] = rf_half_to_float(bits >> 16);
    }
    (*env)->SetFloatArrayRegion(env, out, 0, 2 * FEAT_LEN, unpacked);
    return 0;
}

/* 100 x the cosine of two features of n floats, clamped to 0..100. */
float rf_cosine(const float *x, const float *y, int n) {
    double dot = 0, xx = 0, yy = 0, s = 0;
    for (int i = 0; i < n; i++) {
        dot += (double) x[i] * y[i];
        xx += (double) x[i] * x[i];
        yy += (double) y[i] * y[i];
    }
    if (xx > 0 && yy > 0) {
        s = 100 * dot / sqrt(xx * yy);
    }
    return (float) (s < 0 ? 0 : s > 100 ? 100 : s);
}

float rf_compare(JNIEnv *env, jfloatArray a, jfloatArray b) {
    if (!a || !b) {
        return -1;
    }
    jsize n = (*env)->GetArrayLength(env, a), nb = (*env)->GetArrayLength(env, b);
    jfloat *x = (*env)->GetFloatArrayElements(env, a, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, b, NULL);
    float s = rf_cosine(x, y, nb < n ? nb : n);
    (*env)->ReleaseFloatArrayElements(env, b, y, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, a, x, JNI_ABORT);
    return s;
}

JNI(jfloat, rsCompareFaceFeature)(JNIEnv *env, jclass cls, jfloatArray a, jfloatArray b) {
    return rf_compare(env, a, b);
}

JNI(jfloat, rsCompareFaceFeatureForTest)(JNIEnv *env, jclass cls, jfloatArray a, jfloatArray b) {
    return rf_compare(env, a, b);
}

JNI(jfloat, rsCompareFaceFeatureIdcard)(JNIEnv *env, jclass cls, jfloatArray a, jfloatArray b) {
    return rf_compare(env, a, b);
}

JNI(jfloat, rsCompareFaceOcclusionFeature)(JNIEnv *env, jclass cls, jfloatArray a, jfloatArray b) {
    return rf_compare(env, a, b);
}
