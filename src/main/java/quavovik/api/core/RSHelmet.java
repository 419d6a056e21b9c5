/*
 * Wraps a native helmet detector together with a face-alignment engine, both opened from the
 * license handle in init and closed together in unInit. Since the license handle is copied in the
 * constructor, RSLicense.init must run first. The byte-array run gives the detector landmarks
 * only, while the Bitmap run also passes the alignment handle and a face rectangle. Each run
 * returns -1 when not started or when an input is null, and otherwise returns the native result
 * cast to int.
 */
package quavovik.api.core;

import android.graphics.Bitmap;
import android.util.Log;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.jni.RSFaceJni;

public class RSHelmet extends RSInstanceTransaction {

    private static final String TAG = RSHelmet.class.getSimpleName();
    private long alignHandle;

    public RSHelmet(RSLicense licenseInstance) {
        licHandler = licenseInstance.handle;
    }

    @Override
    public void init() {
        handle = RSFaceJni.rsInitHelmetDetect(licHandler);
        alignHandle = RSFaceJni.rsInitFaceAlign_m(licHandler);
    }

    @Override
    public void unInit() {
        if (-1 == handle) {
            return;
        }
        RSFaceJni.rsUnInitHelmetDetect(handle);
        RSFaceJni.rsUnInitFaceAlign_m(alignHandle);
        // Only handle is reset; it alone gates the checks here, so a second unInit returns without
        // native calls.
        handle = -1;
    }

    public int getHelmet(byte[] image, int width, int height, int img_rotate, float[] landmark) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        if (null == image) {
            Log.e(TAG, "byte[] is null");
            return -1;
        }
        if (null == landmark) {
            Log.e(TAG, "landmark is null");
            return -1;
        }
        return (int) RSFaceJni.rsRunHelmetDetect(handle, image, width, height, img_rotate, landmark);
    }

    public int getHelmetBitmap(Bitmap bitmap, int imgRotate, float[] rect) {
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
        return (int) RSFaceJni.rsRunHelmetDetectBitmap(handle, alignHandle, bitmap, imgRotate, rect);
    }

}
