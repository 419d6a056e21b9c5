/*
 * Runs the COLOR_LIVENESS NPU method, id 0, and turns its two native scores into 1 or 0.
 */
package quavovik.api.extra;

import quavovik.api.core.RSLicense;

public class RSLivenessDetect356x extends RS356x<Integer> {

    public RSLivenessDetect356x(RSLicense rsLicense) {
        super(rsLicense);
    }

    @Override
    int getMethodType() {
        return RS356xMethod.COLOR_LIVENESS.ordinal();
    }

    @Override
    float[] getResultContainer() {
        return new float[2];
    }

    @Override
    Integer convertOutput(float[] result) {
        // Gives 1 only when result[0] is strictly above result[1], so a tie gives 0.
        return (result[0] > result[1]) ? 1 : 0;
    }
}
