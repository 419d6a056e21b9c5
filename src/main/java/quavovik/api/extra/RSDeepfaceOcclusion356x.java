/*
 * Follows the same flow as the plain deepface class but uses the DEEPFACE_OCCLUSION method, and
 * returns the native output array as the feature.
 */
package quavovik.api.extra;

import quavovik.api.core.RSLicense;
import quavovik.api.info.RSConstant;

public class RSDeepfaceOcclusion356x extends RS356x<float[]> {

    public RSDeepfaceOcclusion356x(RSLicense rsLicense) {
        super(rsLicense);
    }

    @Override
    int getMethodType() {
        // The ordinal, 3 here, is the method id sent to native init, run and uninit, so the enum
        // order must not change.
        return RS356xMethod.DEEPFACE_OCCLUSION.ordinal();
    }

    @Override
    float[] getResultContainer() {
        return new float[RSConstant.FEATURE_SIZE];
    }

    @Override
    float[] convertOutput(float[] result) {
        return result;
    }
}
