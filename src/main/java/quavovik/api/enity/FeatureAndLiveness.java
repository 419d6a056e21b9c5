/*
 * Holds the feature array and the liveness array that a detection call returns together. Both are
 * stored by reference, not copied, and either may be null. toString prints their contents with
 * Arrays.toString, which shows a null array as "null".
 */
package quavovik.api.enity;

import java.util.Arrays;

/**
 * @Description 检测时返回的特征和活体结果
 */
public class FeatureAndLiveness {
    private float feature[];


    private float liveness[];

    public FeatureAndLiveness() {
    }

    public FeatureAndLiveness(float[] feature, float[] liveness) {
        this.feature = feature;
        this.liveness = liveness;
    }

    public float[] getFeature() {
        return feature;
    }

    public void setFeature(float[] feature) {
        this.feature = feature;
    }

    public float[] getLiveness() {
        return liveness;
    }

    public void setLiveness(float[] liveness) {
        this.liveness = liveness;
    }

    @Override
    public String toString() {
        return "FeatureAndLiveness{" +
                "feature=" + Arrays.toString(feature) +
                ", liveness=" + Arrays.toString(liveness) +
                '}';
    }
}
