package quavovik.api.extra;

import android.graphics.Bitmap;
import android.util.Log;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.api.core.RSLicense;
import quavovik.jni.RSFaceJni;

public abstract class RS356x<O> extends RSInstanceTransaction {

    /**
     * Every subclass logs under this one tag, whichever model it runs.
     */
    private static final String TAG = RSDeepface356x.class.getSimpleName();

    private long alignHandle;

    /**
     * Native code receives these only as ordinals, so reordering or inserting entries changes the
     * method id sent to the library.
     */
    enum RS356xMethod {
        COLOR_LIVENESS,
        DEEPFACE,
        IR_LIVENESS,
        DEEPFACE_OCCLUSION,
    }

    /**
     * Passed as the method id to init, run and release, so it must return the same value for the
     * life of the instance.
     */
    abstract int getMethodType();

    /**
     * Called once per run, so each call gets a new array that no earlier result can touch. Its
     * length must match what the native method writes.
     */
    abstract float[] getResultContainer();

    abstract O convertOutput(float[] result);

    /**
     * Only keeps the license handle. No native engine exists until init() is called.
     */
    public RS356x(RSLicense license) {
        this.licHandler = license.handle;
    }

    @Override
    public void init() {
        // Both handles are created here and both are passed to every run call, so neither can be
        // skipped.
        handle = RSFaceJni.rsInitNPUNet(licHandler, getMethodType());
        alignHandle = RSFaceJni.rsInitFaceAlign_m(licHandler);
    }

    @Override
    public void unInit() {
        // Only the network handle is checked. If it is -1, neither handle is released.
        if(-1 == handle){
            Log.e(TAG, "Uninitialized, please initialize first !");
            return;
        }
        RSFaceJni.rsUnInitNPUNet(handle, getMethodType());
        RSFaceJni.rsUnInitFaceAlign_m(alignHandle);
        handle = -1;
    }

    /**
     * This overload checks neither the handle nor the arguments and passes them straight to native
     * code. A nonzero native result gives null, as in the Bitmap overload.
     */
    public  O run(byte[] rgb, int width, int height, int rotation, float[] face5points){
        float[] result = getResultContainer();
        if (0 != RSFaceJni.rsRunNPUNet(handle, alignHandle, getMethodType(), rgb, width, height, rotation, face5points, result)) {
            return null;
        }
        return convertOutput(result);
    }

    /**
     * Returns null without calling native code when the handle is -1, the bitmap is null or the
     * points are null, and null on a nonzero native result.
     */
    public O run(Bitmap bitmap, int rotation, float[] face5points){
        if(-1 == handle){
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }
        if(null == bitmap){
            Log.e(TAG, "Bitmap is null");
            return null;
        }
        if(null == face5points){
            Log.e(TAG, "rect is null");
            return null;
        }
        float[] result = getResultContainer();
        if (0 != RSFaceJni.rsRunNPUNetBitmap(handle, alignHandle, getMethodType(), bitmap, rotation, face5points, result)) {
            return null;
        }
        return convertOutput(result);
    }
}
