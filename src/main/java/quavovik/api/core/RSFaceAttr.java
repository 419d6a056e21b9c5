package quavovik.api.core;

import android.graphics.Bitmap;
import android.util.Log;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.jni.RSFaceJni;

/**
 * Single native instance with no alignment handle, so rect and landmarks must come from the
 * caller.
 */
public class RSFaceAttr extends RSInstanceTransaction  {
    private static final String TAG = RSFaceAttr.class.getSimpleName();

    public RSFaceAttr(RSLicense licenseInstance) {
        licHandler = licenseInstance.handle;
    }

    @Override
    public void init() {
        handle = RSFaceJni.rsInitFaceAttr(licHandler);
    }

    @Override
    public void unInit() {
        if (-1 == handle) {
            return;
        }
        RSFaceJni.rsUnInitFaceAttr(handle);
        handle = -1;
    }

    /**
     * run face attribute YUV
     *
     * @param NV21Bytes NV21 image data
     * @param iw NV21Bytes对应的图片宽（未旋转之前）
     * @param ih NV21Bytes对应的图片高（未旋转之前）
     * @param angle NV21Bytes对应的图片角度
     * @param rect face rect
     * @param info face landmarks
     * @return 14 face attribute values, or null on failure
     */
    public float[] runFaceAttr(byte[] NV21Bytes, int iw, int ih, int angle, float[] rect, float[] info) {
        // info is not null-checked; it goes to the native call as given.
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
        // Receives 14 values from the native call and is replaced with null when that call returns
        // nonzero.
        float[] attrs = new float[14];
        long re = RSFaceJni.rsRunFaceAttr(handle, NV21Bytes, iw, ih, angle, rect, info, attrs);
        if (0 != re) {
            attrs = null;
        }
        return attrs;
    }

    /**
     * run face attribute Bitmap
     *
     * @param bitmap image data
     * @param imageRotate Bitmap对应的图片角度
     * @param rect face rect
     * @param info face landmarks
     * @return 14 face attribute values, or null on failure
     */
    public float[] rsRunFaceAttrBitmap(Bitmap bitmap, int imageRotate, float[] rect, float[] info) {
        // Only the handle is checked here; bitmap, rect and info go to the native call as given.
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        float[] attrs = new float[14];
        long re = RSFaceJni.rsRunFaceAttrBitmap(handle, bitmap, imageRotate, rect, info, attrs);
        if (0 != re) {
            attrs = null;
        }
        return attrs;
    }
}
