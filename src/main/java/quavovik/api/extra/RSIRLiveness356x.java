/*
 * Runs the IR_LIVENESS NPU method and turns its two native scores into 1 or 0.
 */
package quavovik.api.extra;

import quavovik.api.core.RSLicense;

public class RSIRLiveness356x extends RS356x<Integer> {

    public RSIRLiveness356x(RSLicense rsLicense) {
        super(rsLicense);
    }

    @Override
    int getMethodType() {
        return RS356xMethod.IR_LIVENESS.ordinal();
    }

    @Override
    float[] getResultContainer() {
        return new float[2];
    }

    @Override
    Integer convertOutput(float[] result) {
        // A tie, such as 0.5 and 0.5, gives 0.
        return (result[0] > result[1]) ? 1 : 0;
    }
}
