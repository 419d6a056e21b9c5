/*
 * Runs occlusion detection on one image, given either as raw frame bytes or as a Bitmap, through
 * two native handles created together from the license handle. init() must run before either
 * detection call. Each call returns -1 if the object is uninitialized or if the image or rect
 * array is missing; otherwise it passes both handles to the native detector and narrows the long
 * result to int. unInit() releases both handles and sets handle back to -1.
 */
package quavovik.api.core;

import android.graphics.Bitmap;
import android.util.Log;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.jni.RSFaceJni;

public class RSOcclusion extends RSInstanceTransaction {
    private static final String TAG = RSOcclusion.class.getSimpleName();

    /**
     * Alignment handle created and released together with handle; only handle's -1 state is
     * tested, so the two must stay paired.
     */
    private long alignHandle_m;

    public RSOcclusion(RSLicense l) {
        licHandler = l.handle;
    }

    @Override
    public void init() {
        handle = RSFaceJni.rsInitOcclusionDetect(licHandler);
        alignHandle_m = RSFaceJni.rsInitFaceAlign_m(licHandler);
    }

    @Override
    public void unInit() {
        // Both handles are released only while handle is set, so a second unInit() call does
        // nothing.
        if (-1 == handle)
            return;

        RSFaceJni.rsUnInitOcclusionDetect(handle);
        RSFaceJni.rsUnInitFaceAlign_m(alignHandle_m);
        handle = -1;
    }

   public int getOcclusion(byte[] frame, int wide, int height, int angle,float[] rect){

       if (-1 == handle) {// UNINIT
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == frame) {
            Log.e(TAG, "byte[] is null");
            return -1;
        }
       if (null == rect) {
           Log.e(TAG, "rect is null");
           return -1;
       }
        // Both handles travel with every call, so the alignment handle must stay valid for as long
        // as handle is not -1.
        return (int) RSFaceJni.rsRunOcclusionDetect(handle,alignHandle_m, frame, wide, height, angle,rect);
   }


    public int getOcclusionBitmap(Bitmap bm,int angle,float[] rect){
        if (-1 == handle) {// UNINIT
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == bm) {
            Log.e(TAG, "Bitmap is null");
            return -1;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return -1;
        }

        // Same guards and native handles as the byte-array path, but the image size and pixels
        // come from the Bitmap, so no width or height is passed.
        return (int) RSFaceJni.rsRunOcclusionDetectBitmap(handle, alignHandle_m, bm, angle, rect);
    }
}
