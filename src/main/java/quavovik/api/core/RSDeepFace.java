/*
 * Wraps native face-recognition feature extraction behind two lifecycles. init() creates
 * recognition, occlusion and alignment handles and pairs with unInit(); initWithLiveness() creates
 * recognition, alignment and liveness handles and pairs with unInintWithLiveness(). Every
 * extraction method checks its handles and inputs, allocates a FEATURE_SIZE float array, lets
 * native fill it, and returns null on any nonzero native status. Images arrive as NV21 bytes with
 * their pre-rotation width, height and angle, as a Bitmap with an angle, or as a ByteBuffer with a
 * pixel-format code.
 */
package quavovik.api.core;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.api.enity.FeatureAndLiveness;
import quavovik.api.info.RSConstant;
import quavovik.jni.RSFaceJni;

public class RSDeepFace extends RSInstanceTransaction {
    private static final String TAG = RSDeepFace.class.getSimpleName();
    /**
     * Alignment handle created by both init paths; it goes to every native extraction call
     * together with the recognition handle so the face in rect is aligned before its feature is
     * computed.
     */
    private long alignHandle;
    /**
     * Created only by initWithLiveness(), so only the liveness method can use it after that init
     * path.
     */
    private long livenessHandle;
    /**
     * Created only by init(); the occlusion methods pass this instead of handle, so they need
     * init() rather than initWithLiveness().
     */
    private long handleRecognitionOcclusion;

    public RSDeepFace(RSLicense licenseInstance) {
        licHandler = licenseInstance.handle;
    }

    @Override
    public void init() {
        handle = RSFaceJni.rsInitDeepFace(licHandler);
        handleRecognitionOcclusion = RSFaceJni.rsInitDeepFaceOcclusion(licHandler);
        alignHandle = RSFaceJni.rsInitFaceAlign_m(licHandler);
    }

    @Override
    public void unInit() {
        // Release is keyed on handle alone, so a second unInit() does nothing.
        if (-1 == handle) {
            return;
        }
        RSFaceJni.rsUnInitDeepFace(handle);
        RSFaceJni.rsUnInitDeepFaceOcclusion(handleRecognitionOcclusion);
        RSFaceJni.rsUnInitFaceAlign_m(alignHandle);
        // Only handle is reset; every method here tests handle first, so the other released
        // handles are not reached afterwards.
        handle = -1;
    }

    /**
     * 初始化RSDeepFace
     */
    public void initWithLiveness() {
        handle = RSFaceJni.rsInitDeepFace(licHandler);
        alignHandle = RSFaceJni.rsInitFaceAlign_m(licHandler);
        livenessHandle = RSFaceJni.rsInitLivenessDetect(licHandler);
    }

    /**
     * 反初始化RSDeepFace
     */
    public void unInintWithLiveness() {
        if (-1 == handle) {
            return;
        }
        RSFaceJni.rsUnInitDeepFace(handle);
        RSFaceJni.rsUnInitFaceAlign_m(alignHandle);
        RSFaceJni.rsUnInitLivenessDetect(livenessHandle);
        handle = -1;
    }

    /**
     * isFeature and isLiveness are passed to native to choose the outputs; both arrays are
     * allocated regardless and returned together on success.
     */
    public FeatureAndLiveness getDeepFaceFeatureWithLiveness(byte[] NV21Bytes, int iw, int ih, int angle, float rect[], boolean isFeature, boolean isLiveness) {

        // Unlike the other methods, this one also needs the liveness handle.
        if (-1 == handle || -1 == alignHandle || -1 == livenessHandle) {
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

        float[] feat = new float[RSConstant.FEATURE_SIZE];
        // Two floats that native fills with the liveness result.
        float[] liveness = new float[2];
        long re = RSFaceJni.rsGetDeepFaceFeatureWithLiveness(handle, livenessHandle, alignHandle, NV21Bytes, iw, ih, angle, rect, feat, liveness, isFeature, isLiveness);
        // Any nonzero status discards both outputs, so a null return does not tell a native
        // failure apart from a failed precondition.
        if (0 != re) {
            return null;
        }

        return new FeatureAndLiveness(feat, liveness);
    }


    /**
     * 人脸特征提取
     *
     * @param NV21Bytes 原始数据
     * @param iw        NV21Bytes对应的图片宽（未旋转之前）
     * @param ih        NV21Bytes对应的图片高（未旋转之前）
     * @param angle     NV21Bytes对应的图片角度
     * @param rect      人脸框
     * @return 人脸特征
     */
    public float[] getDeepFaceFeature(byte[] NV21Bytes, int iw, int ih, int angle, float rect[]) {

        if (-1 == handle || -1 == alignHandle) {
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

        // The caller gets this array only when native reports status 0.
        float[] feat = new float[RSConstant.FEATURE_SIZE];
        long re = RSFaceJni.rsGetDeepFaceFeature(handle, alignHandle, NV21Bytes, iw, ih, angle, rect, feat);
        if (0 != re) {
            return null;
        }
        return feat;
    }

    /**
     * pixel is handed to native unchanged as the buffer's pixel format; width, height and rotate
     * play the roles of iw, ih and angle.
     */
    public float[] getDeepFaceFeatureByteBuffer(ByteBuffer irBuf,int width, int height, int rotate, int pixel, float[] rect) {
        if (-1 == handle || -1 == alignHandle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        if (null == irBuf) {
            Log.e(TAG, "ByteBuffer is null");
            return null;
        }

        if (null == rect) {
            Log.e(TAG, "rect is null");
            return null;
        }

        float[] feat = new float[RSConstant.FEATURE_SIZE];
        long re = RSFaceJni.rsGetDeepFaceFeatureByteBuffer(handle, alignHandle, irBuf, width, height, rotate, pixel, rect, feat);
        if (0 != re) {
            return null;
        }
        return feat;
    }

    /**
     * 人脸特征提取(证件照)
     *
     * @param NV21Bytes 原始数据
     * @param iw        NV21Bytes对应的图片宽（未旋转之前）
     * @param ih        NV21Bytes对应的图片高（未旋转之前）
     * @param angle     NV21Bytes对应的图片角度
     * @param rect      人脸框
     * @return 人脸特征
     */
    public float[] getDeepFaceFeatureIdcard(byte[] NV21Bytes, int iw, int ih, int angle, float rect[]) {

        if (-1 == handle || -1 == alignHandle) {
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

        float[] feat = new float[RSConstant.FEATURE_SIZE];
        // Same flow as getDeepFaceFeature, but through the native entry for ID-card photos.
        long re = RSFaceJni.rsGetDeepFaceFeatureIdCard(handle, alignHandle, NV21Bytes, iw, ih, angle, rect, feat);
        if (0 != re) {
            return null;
        }
        return feat;
    }


    /**
     * 人脸特征提取
     *
     * @param bitmap       原始数据
     * @param imageRotate  Bitmap对应的图片角度
     * @param rect         人脸框
     * @return 人脸特征
     */
    public float[] getDeepFaceFeature(Bitmap bitmap, int imageRotate, float rect[]) {

        if (-1 == handle || -1 == alignHandle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        if (null == bitmap) {
            Log.e(TAG, "Bitmap is null");
            return null;
        }

        if (null == rect) {
            Log.e(TAG, "rect is null");
            return null;
        }

        float[] feat = new float[RSConstant.FEATURE_SIZE];
        // Bitmap input carries its own size, so only the rotation is passed.
        long re = RSFaceJni.rsGetDeepFaceFeatureBitmap(handle, alignHandle, bitmap, imageRotate, rect, feat);
        if (0 != re) {
            return null;
        }
        return feat;
    }

    /**
     * 人脸特征提取(证件照)
     *
     * @param bitmap       原始数据
     * @param imageRotate  Bitmap对应的图片角度
     * @param rect         人脸框
     * @return 人脸特征
     */
    public float[] getDeepFaceFeatureIdcard(Bitmap bitmap, int imageRotate, float rect[]) {

        if (-1 == handle || -1 == alignHandle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        if (null == bitmap) {
            Log.e(TAG, "Bitmap is null");
            return null;
        }

        if (null == rect) {
            Log.e(TAG, "rect is null");
            return null;
        }

        float[] feat = new float[RSConstant.FEATURE_SIZE];
        long re = RSFaceJni.rsGetDeepFaceFeatureIdCardBitmap(handle, alignHandle, bitmap, imageRotate, rect, feat);
        if (0 != re) {
            return null;
        }
        return feat;
    }


    /**
     * Kept as a no-op; the flag is ignored.
     */
    @Deprecated
    public void setDeepFaceGlassFlag(int flag) {
    }


    /**
     * 人脸遮挡特征提取
     *
     * @param NV21Bytes 原始数据
     * @param iw        NV21Bytes对应的图片宽（未旋转之前）
     * @param ih        NV21Bytes对应的图片高（未旋转之前）
     * @param angle     NV21Bytes对应的图片角度
     * @param rect      人脸框
     * @return 人脸特征
     */
    public float[] getDeepFaceOcclusionFeature(byte[] NV21Bytes, int iw, int ih, int angle, float rect[]) {

        // Only handle is checked here, though the native call uses handleRecognitionOcclusion and
        // alignHandle.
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

        float[] feat = new float[RSConstant.FEATURE_SIZE];
        long re = RSFaceJni.rsGetDeepFaceFeatureOcclusion(handleRecognitionOcclusion, alignHandle, NV21Bytes, iw, ih, angle, rect, feat);
        if (0 != re) {
            return null;
        }
        return feat;
    }

    /**
     * 人脸遮挡特征提取
     *
     * @param bitmap       原始数据
     * @param imageRotate  Bitmap对应的图片角度
     * @param rect         人脸框
     * @return 人脸特征
     */
    public float[] getDeepFaceOcclusionFeature(Bitmap bitmap, int imageRotate, float rect[]) {

        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        if (null == bitmap) {
            Log.e(TAG, "Bitmap is null");
            return null;
        }

        if (null == rect) {
            Log.e(TAG, "rect is null");
            return null;
        }
        float[] feat = new float[RSConstant.FEATURE_SIZE];
        // Same occlusion handles as the NV21 variant, with Bitmap input.
        long re = RSFaceJni.rsGetDeepFaceFeatureBitmapOcclusion(handleRecognitionOcclusion, alignHandle, bitmap, imageRotate, rect, feat);
        if (0 != re) {
            return null;
        }
        return feat;
    }


}
