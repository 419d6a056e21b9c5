/*
 * Runs the native low-light face detector on NV21 frames. init() creates the dark-detection and
 * alignment handles and unInit() releases both. runDetect returns null when uninitialized, on null
 * input or on nonzero native status; otherwise it returns the list native filled.
 */
package quavovik.api.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.api.enity.YMFace;
import quavovik.jni.RSFaceJni;

public class RSDetectDark extends RSInstanceTransaction {
        private static final String TAG = RSDetectDark.class.getSimpleName();
        private long alignHandle;

        public RSDetectDark(RSLicense licenseInstance) {
            licHandler = licenseInstance.handle;
        }

        @Override
        public void init() {
            handle = RSFaceJni.rsInitFaceDetectDark(licHandler);
            alignHandle = RSFaceJni.rsInitFaceAlign_m(licHandler);
        }

        @Override
        public void unInit() {
            // Only handle marks the state, so a repeated unInit() is a no-op.
            if (-1 == handle) {
                return;
            }
            RSFaceJni.rsUnInitFaceDetectDark(handle);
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

            // Native adds faces to this list; an empty list means success with no faces.
            ArrayList<YMFace> faces = new ArrayList<>();

            long re = RSFaceJni.rsRunFaceDetectDark(handle, alignHandle, NV21Bytes, iw, ih, imageRotate, faces);
            if (0 != re) {
                return null;
            }
            return faces;
        }
}
