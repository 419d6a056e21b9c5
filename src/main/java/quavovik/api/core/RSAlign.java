package quavovik.api.core;

import android.util.Log;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.api.enity.YMFace;
import quavovik.jni.RSFaceJni;

/**
 * Wraps one native landmark instance. Call init() before runFaceAlign and unInit() to release it.
 */
public class RSAlign extends RSInstanceTransaction {
    private static final String TAG = RSAlign.class.getSimpleName();

    public RSAlign(RSLicense licenseInstance){
        licHandler = licenseInstance.handle;
    }

    @Override
    public void init() {
        handle = RSFaceJni.rsInitFaceAlign_m(licHandler);
    }

    @Override
    public void unInit() {
        // A handle of -1 counts as not initialized, and release sets it back; every entry point
        // here checks it first.
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return;
        }
        RSFaceJni.rsUnInitFaceAlign_m(handle);
        handle = -1;
    }

    /**
     * 人脸关键点检测
     * @param NV21Bytes 原始数据
     * @param iw NV21Bytes对应的图片宽（未旋转之前）
     * @param ih NV21Bytes对应的图片高（未旋转之前）
     * @param imageRotate NV21Bytes对应的图片角度
     * @param rect 人脸框
     * @return 人脸信息
     */
    public YMFace runFaceAlign(byte[] NV21Bytes, int iw, int ih, int imageRotate, float[] rect) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        if (null == NV21Bytes) {
            Log.e(TAG, "byte[] is null");
            return null;
        }

        if (null == rect) {
            Log.e(TAG, "rect is null");
            return null;
        }
        // The native call fills this object in place. No result code is checked, so the returned
        // face holds whatever the native call wrote.
        YMFace face = new YMFace();
        RSFaceJni.rsRunFaceAlign_m(handle, NV21Bytes, iw, ih, imageRotate, rect, face);
        return face;
    }
}
