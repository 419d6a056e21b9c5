/*
 * Runs native face detection and returns the found faces as a YMFace list. The detection distance
 * is set before init(), which creates a detection handle with that distance and an alignment
 * handle; both go to each detection call, and unInit() releases both. Calls return null when
 * uninitialized, when the image is null, or when native returns a nonzero status; otherwise they
 * return the list native filled.
 */
package quavovik.api.core;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.api.enity.YMFace;
import quavovik.api.info.RSConstant;
import quavovik.jni.RSFaceJni;

public class RSDetect extends RSInstanceTransaction {
    private static final String TAG = RSDetect.class.getSimpleName();
    /**
     * Read only inside init(); defaults to the far-distance setting.
     */
    private float dis = RSConstant.DISTANCE_TYPE_FAR;
    private long alignHandle;

    public RSDetect(RSLicense licenseInstance) {
        licHandler = licenseInstance.handle;
    }

    /**
     * 人脸检测设置人脸框与相机间的距离告诉算法
     * @param distance 检测距离，在init()时生效
     */
    public void setDistanceType(float distance) {
        // Has no effect on an engine already initialized; call unInit() and init() again to apply
        // it.
        dis = distance;
    }

    @Override
    public void init() {
        handle = RSFaceJni.rsInitFaceDetect(licHandler, dis);
        alignHandle =  RSFaceJni.rsInitFaceAlign_m(licHandler);
    }

    @Override
    public void unInit() {
        if (-1 == handle) {
            return;
        }
        RSFaceJni.rsUnInitFaceDetect(handle);
        RSFaceJni.rsUnInitFaceAlign_m(alignHandle);
        handle = -1;
    }

    /**
     * 人脸检测
     * @param NV21Bytes 原始数据
     * @param iw NV21Bytes对应的图片宽（未旋转之前）
     * @param ih NV21Bytes对应的图片高（未旋转之前）
     * @param imageRotate NV21Bytes对应的图片角度
     * @return 人脸在图片中的位置
     */
    public List<YMFace> runDetect(byte[] NV21Bytes, int iw, int ih, int imageRotate) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        if (null == NV21Bytes) {
            Log.e(TAG, "byte[] is null");
            return null;
        }

        // Starts empty; native appends one YMFace per detected face, so success can return an
        // empty list.
        ArrayList<YMFace> faces = new ArrayList<>();

        long re = RSFaceJni.rsRunFaceDetect(handle, alignHandle, NV21Bytes, iw, ih, imageRotate, faces);
        if (0 != re) {
            return null;
        }
        return faces;
    }



    /**
     * 人脸检测
     * @param bitmap 原始数据
     * @param rotateAngle Bitmap对应的图片角度
     * @return 人脸在图片中的位置
     */
    public List<YMFace> runDetect(Bitmap bitmap, int rotateAngle) {
        if (-1 == handle ) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        if (null == bitmap) {
            Log.e(TAG, "Bitmap is null");
            return null;
        }

        ArrayList<YMFace> faces = new ArrayList<>();

        // Bitmap path uses the same two handles; size comes from the bitmap itself.
        long re = RSFaceJni.rsRunFaceDetectBitmap(handle,alignHandle ,bitmap,rotateAngle, faces);
        if (0 != re) {
            return null;
        }
        return faces;
    }

}
