/*
 * Selects the DEEPFACE NPU method for RS356x and hands back the native output array unchanged as
 * the face feature.
 */
package quavovik.api.extra;

import quavovik.api.core.RSLicense;
import quavovik.api.info.RSConstant;

public class RSDeepface356x extends RS356x<float[]> {

    public RSDeepface356x(RSLicense rsLicense) {
        super(rsLicense);
    }

    @Override
    int getMethodType() {
        return RS356xMethod.DEEPFACE.ordinal();
    }

    @Override
    float[] getResultContainer() {
        // A fresh 512-float array is made on each call, so each returned feature is its own array.
        return new float[RSConstant.FEATURE_SIZE];
    }

    @Override
    float[] convertOutput(float[] result) {
        return result;
    }
}
