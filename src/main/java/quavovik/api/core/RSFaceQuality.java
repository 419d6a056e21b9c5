/*
 * Scores face image quality through a native model from an image plus its landmarks. init()
 * creates the quality handle, which every scoring method checks and passes to native; unInit()
 * releases it. Input can be NV21 bytes with pre-rotation size and angle, a ByteBuffer with a
 * pixel-format code, or a Bitmap. Each method returns -1 when uninitialized or when the image or
 * landmarks are null, and otherwise returns the native score truncated to int.
 */
package quavovik.api.core;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.jni.RSFaceJni;

public class RSFaceQuality extends RSInstanceTransaction {
    private static final String TAG = RSFaceQuality.class.getSimpleName();

    public RSFaceQuality(RSLicense licenseInstance) {
        licHandler = licenseInstance.handle;
    }

    @Override
    public void init() {
        handle = RSFaceJni.rsInitFaceQuality(licHandler);
    }

    @Override
    public void unInit() {
        // A repeated unInit() returns here after the first release set handle to -1.
        if (-1 == handle) {
            return;
        }
        RSFaceJni.rsUnInitFaceQuality(handle);
        handle = -1;
    }

    /**
     * 人脸质量检测
     * @param NV21Bytes 原始数据
     * @param iw NV21Bytes对应的图片宽（未旋转之前）
     * @param ih NV21Bytes对应的图片高（未旋转之前）
     * @param imageRotate NV21Bytes对应的图片角度
     * @param landmarks 人脸关键点
     * @return 质量分数
     */
    public int getFaceQuality(byte[] NV21Bytes, int iw, int ih, int imageRotate, float[] landmarks) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }

        if (null == NV21Bytes) {
            Log.e(TAG, "byte[] is null");
            return -1;
        }

        if (null == landmarks) {
            Log.e(TAG, "landmarks is null");
            return -1;
        }

        // The cast drops any fraction of the native score, so 7.9 is returned as 7.
        return (int) RSFaceJni.rsGetFaceQualityScore(handle, NV21Bytes, iw, ih, imageRotate, landmarks);
    }

    /**
     * pixel names the buffer's pixel format and is passed to native unchanged.
     */
    public int rsGetFaceQualityScoreByteBuffer(ByteBuffer irBuf, int width, int height, int rotate, int pixel,  float[] landmarks){
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }

        if (null == irBuf) {
            Log.e(TAG, "ByteBuffer is null");
            return -1;
        }

        if (null == landmarks) {
            Log.e(TAG, "landmarks is null");
            return -1;
        }

        return (int) RSFaceJni.rsGetFaceQualityScoreByteBuffer(handle, irBuf, width, height, rotate, pixel, landmarks);
    }

    /**
     * 人脸质量检测
     * @param bitmap 原始数据
     * @param imageRotate Bitmap对应的图片角度
     * @param landmarks 人脸关键点
     * @return 质量分数
     */
    public int getFaceQualityBitmap(Bitmap bitmap, int imageRotate, float[] landmarks) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }

        if (null == bitmap) {
            Log.e(TAG, "Bitmap is null");
            return -1;
        }

        if (null == landmarks) {
            Log.e(TAG, "landmarks is null");
            return -1;
        }

        // Bitmap input needs no width or height, since native reads them from the bitmap.
        return (int) RSFaceJni.rsGetFaceQualityScoreBitmap(handle, bitmap, imageRotate, landmarks);
    }
}
