/*
 * Groups four separate native liveness pipelines behind one object: visible light (RGB), infrared,
 * 940 infrared with an occlusion detector, and depth-based 3D. Each pipeline has its own init and
 * unInit pair and its own handles, all opened from the license handle copied at construction. Each
 * run method checks only its own pipeline's main handle, so the matching init (init, initInfrared,
 * initInfrared940 or init3D) must come first. Runs return -1 when the pipeline is not started or a
 * required input is null, and otherwise the native long result cast to int. The three threshold
 * setters use no handle.
 */
package quavovik.api.core;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.api.info.RSConstant;
import quavovik.jni.RSFaceJni;

public class RSLivenessDetect extends RSInstanceTransaction {
    private static final String TAG = RSLivenessDetect.class.getSimpleName();
    /**
     * Alignment engine paired with the RGB detector; each pipeline below opens its own alignment
     * and detection handles instead of sharing these.
     */
    private long alignHandle;
    /**
     * Infrared pipeline handles, opened together by initInfrared and released together by
     * unInitInfrared.
     */
    private long handleInfrared;
    private long alignHandleInfrared;
    private long detectHandle;
    /**
     * 940 pipeline handles, including an occlusion detector that only this pipeline uses.
     */
    private long handleInfrared_940;
    private long alignHandleInfrared_940;
    private long detectHandle_940;
    private long occlusionHandle_IR940;
    /**
     * The 3D pipeline needs only this one handle.
     */
    private long handle3D;

    public RSLivenessDetect(RSLicense licenseInstance) {
        licHandler = licenseInstance.handle;
    }

    /**
     * 可见光(RGB)活检阈值设置
     */
    public int setRGBLivenessConfidence(float confidence) {
        // Takes no handle, so it does not depend on any init having run; the int result is the
        // native long narrowed.
        return (int) RSFaceJni.rsSetRGBLivenessConfidence(confidence);
    }

    /**
     * 红外(IR)活检阈值设置
     */
    public int setIRLivenessConfidence(float confidence) {
        return (int) RSFaceJni.rsSetIRLivenessConfidence(confidence);
    }

    /**
     * 3D活检阈值设置
     */
    public int set3DLivenessConfidence(float confidence) {
        return (int) RSFaceJni.rsSet3DLivenessConfidence(confidence);
    }


    @Override
    public void init() {
        // Opens the RGB detector and its alignment engine; both handles go to each RGB run.
        handle = RSFaceJni.rsInitLivenessDetect(licHandler);
        alignHandle = RSFaceJni.rsInitFaceAlign_m(licHandler);
    }

    @Override
    public void unInit() {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return;
        }
        RSFaceJni.rsUnInitLivenessDetect(handle);
        RSFaceJni.rsUnInitFaceAlign_m(alignHandle);
        // Only handle is reset to -1; it alone gates the RGB runs.
        handle = -1;
    }

    /**
     * RGB活检
     */
    public int runLivenessDetect(byte[] data, int width, int height, int imageRotate, float[] rect) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == data) {
            Log.e(TAG, "byte[] is null");
            return -1;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return -1;
        }
        // Width, height and rotation are not checked here and reach native code as given.
        return (int) RSFaceJni.rsRunLivenessDetect(handle, alignHandle, data, width, height, imageRotate, rect);
    }

    /**
     * @param bitmap
     * @param imageRotate
     * @param rect        脸框信息
     * @return 活检结果
     */
    public int runLivenessDetectBitmap(Bitmap bitmap, int imageRotate, float[] rect) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == bitmap) {
            Log.e(TAG, "Bitmap is null");
            return -1;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return -1;
        }
        // Same native pairing as the byte-array run, with the image read from the Bitmap.
        return (int) RSFaceJni.rsRunLivenessDetectBitmap(handle, alignHandle, bitmap, imageRotate, rect);
    }

    /********************************************************************************* 红外活检  begin ***************************************************************************************/

    /**
     * 初始化红外活检
     */
    public void initInfrared() {
        handleInfrared = RSFaceJni.rsInitLivenessDetectInfrared(licHandler);
        alignHandleInfrared = RSFaceJni.rsInitFaceAlign_m(licHandler);
        // A face detector at RSConstant.DISTANCE_TYPE_MID is opened because the byte-array
        // infrared runs pass detectHandle to native code; the Bitmap run does not use it.
        detectHandle = RSFaceJni.rsInitFaceDetect(licHandler, RSConstant.DISTANCE_TYPE_MID);
    }


    /**
     * 反初始化红外活检
     */
    public void unInitInfrared() {
        if (-1 == handleInfrared) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return;
        }
        RSFaceJni.rsUnInitLivenessDetectInfrared(handleInfrared);
        RSFaceJni.rsUnInitFaceAlign_m(alignHandleInfrared);
        RSFaceJni.rsUnInitFaceDetect(detectHandle);
        // All three infrared handles are freed, but only handleInfrared is reset; it gates every
        // infrared run.
        handleInfrared = -1;
    }

    /**
     * IR活检
     */
    public int runLivenessDetectInfrared(byte[] data, int width, int height, int imageRotate, float[] rect) {
        if (-1 == handleInfrared) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == data) {
            Log.e(TAG, "byte[] is null");
            return -1;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return -1;
        }
        return (int) RSFaceJni.rsRunLivenessDetectInfrared(handleInfrared, alignHandleInfrared, detectHandle, data, width, height, imageRotate, rect);
    }

    /**
     * IR活检(带位置偏移和尺寸差参数)
     */
    public int runLivenessDetectInfrared(byte[] data, int width, int height, int imageRotate, float[] rect, float posOffsetAvailable, float sizeDiff) {
        if (-1 == handleInfrared) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == data) {
            Log.e(TAG, "byte[] is null");
            return -1;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return -1;
        }
        // posOffsetAvailable and sizeDiff are forwarded unchanged to the longer native overload;
        // the checks match the shorter form.
        return (int) RSFaceJni.rsRunLivenessDetectInfrared(handleInfrared, alignHandleInfrared, detectHandle, data, width, height, imageRotate, rect, posOffsetAvailable, sizeDiff);
    }

    /**
     * @param bitmap
     * @param imageRotate
     * @param rect        脸框信息
     * @return 活检结果
     */
    public int runLivenessDetectInfraredBitmap(Bitmap bitmap, int imageRotate, float[] rect) {
        if (-1 == handleInfrared) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == bitmap) {
            Log.e(TAG, "Bitmap is null");
            return -1;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return -1;
        }
        // The Bitmap form passes only the liveness and alignment handles.
        return (int) RSFaceJni.rsRunLivenessDetectInfraredBitmap(handleInfrared, alignHandleInfrared, bitmap, imageRotate, rect);
    }


    /*********************************************************************************红外活检 end ***************************************************************************************/


    /*********************************************************************************940活检  begin ***************************************************************************************/

    /**
     * 初始化红外活检(940)
     */
    public void initInfrared940() {
        handleInfrared_940 = RSFaceJni.rsInitLivenessDetectInfrared940(licHandler);
        alignHandleInfrared_940 = RSFaceJni.rsInitFaceAlign_m(licHandler);
        detectHandle_940 = RSFaceJni.rsInitFaceDetect(licHandler, RSConstant.DISTANCE_TYPE_MID);
        // The occlusion detector goes to the byte-array and Bitmap 940 runs, but not to the
        // ByteBuffer one.
        occlusionHandle_IR940 = RSFaceJni.rsInitOcclusionDetect940(licHandler);
    }


    /**
     * 反初始化红外活检(940)
     */
    public void unInitInfrared940() {
        if (-1 == handleInfrared_940) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return;
        }
        RSFaceJni.rsUnInitLivenessDetectInfrared940(handleInfrared_940);
        RSFaceJni.rsUnInitFaceAlign_m(alignHandleInfrared_940);
        RSFaceJni.rsUnInitFaceDetect(detectHandle_940);
        RSFaceJni.rsUnInitOcclusionDetect940(occlusionHandle_IR940);
        // All four 940 handles are freed; resetting handleInfrared_940 alone stops the 940 runs.
        handleInfrared_940 = -1;
    }

    /**
     * IR活检(940)
     */
    public int runLivenessDetectInfrared940(byte[] data, int width, int height, int imageRotate, float rect[]) {
        if (-1 == handleInfrared_940) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == data) {
            Log.e(TAG, "byte[] is null");
            return -1;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return -1;
        }
        // This is the only run that passes all four 940 handles.
        return (int) RSFaceJni.rsRunLivenessDetectInfrared940(handleInfrared_940, alignHandleInfrared_940, detectHandle_940, occlusionHandle_IR940, data, width, height, imageRotate, rect);
    }

    /**
     * @param bitmap
     * @param imageRotate
     * @param rect        脸框信息
     * @return 活检结果
     */
    public int runLivenessDetectInfraredBitmap940(Bitmap bitmap, int imageRotate, float rect[]) {
        if (-1 == handleInfrared_940) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == bitmap) {
            Log.e(TAG, "Bitmap is null");
            return -1;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return -1;
        }
        // Uses liveness, alignment and occlusion handles, with no face-detection handle.
        return (int) RSFaceJni.rsRunLivenessDetectInfraredBitmap940(handleInfrared_940, alignHandleInfrared_940, occlusionHandle_IR940, bitmap, imageRotate, rect);
    }


    /**
     * IR活检(940, ByteBuffer输入)
     */
    public int runLivenessDetectInfraredByteBuffer940(ByteBuffer irObj, int width, int height, int imageRotate, int mode, float rect[]) {
        if (-1 == handleInfrared_940) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == irObj) {
            Log.e(TAG, "error input data !");
            return -1;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return -1;
        }
        // Only the liveness and alignment handles are used; mode is forwarded unchanged.
        return (int) RSFaceJni.rsRunLivenessDetectInfraredByteBuffer940(handleInfrared_940, alignHandleInfrared_940, irObj, width, height, imageRotate, mode, rect);
    }

    /*********************************************************************************940活检 end ***************************************************************************************/

    /*********************************************************************************3D活检 begin ***************************************************************************************/

    /**
     * 初始化3D活检
     */
    public void init3D() {
        // The 3D pipeline opens no alignment or detection engine.
        handle3D = RSFaceJni.rsInitLivenessDetect3D(licHandler);
    }

    /**
     * 反初始化3D活检
     */
    public void unInit3D() {
        if (-1 == handle3D) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return;
        }
        RSFaceJni.rsUnInitLivenessDetect3D(handle3D);
        // handle3D alone gates the 3D runs, so a repeated unInit3D only logs.
        handle3D = -1;
    }

    /**
     * 3D活检
     */
    public int runLivenessDetect3D(ByteBuffer depthObj, int width, int height, float rect[]) {
        if (-1 == handle3D) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == depthObj) {
            Log.e(TAG, "depth bytebuffer error input !");
            return -1;
        }
        // The depth data is passed as the given ByteBuffer, with width and height unchecked here.
        return (int) RSFaceJni.rsRunLivenessDetect3D(handle3D, depthObj, width, height, rect);
    }

    /**
     * 3D活检
     */
    public int rsRunLivenessDetect3DBytes(byte[] depthBytes, int width, int height, float rect[]) {
        if (-1 == handle3D) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == depthBytes) {
            Log.e(TAG, "depth bytes error input !");
            return -1;
        }
        // Same 3D detector fed from a byte array instead of a ByteBuffer, with the same handle and
        // null checks.
        return (int) RSFaceJni.rsRunLivenessDetect3DBytes(handle3D, depthBytes, width, height, rect);
    }

    /*********************************************************************************3D活检 end ***************************************************************************************/


}
