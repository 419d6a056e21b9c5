/*
 * Bundles the faces from one tracking result with an optional OptimizationData and two flags that
 * say whether optimization data and feature data are present. The flags are stored as given and
 * are never checked against whether optimizationData is null. Every reference, the faces list
 * included, is kept as passed, not copied, so the sender and the receiver share the same objects.
 */
package quavovik.api.enity;

import java.util.ArrayList;

/**
 * @Description 通知的内容
 */
public class TraceOptimizationMsg {
    private OptimizationData optimizationData;
    private ArrayList<YMFace> faces;
    private boolean hasOptimizationData;

    private boolean hasFeatureData;

    /**
     * Leaves faces and optimizationData null and both flags false.
     */
    public TraceOptimizationMsg() {
    }

    /**
     * With this constructor hasFeatureData keeps its default of false; the four-argument form or
     * setHasFeatureData sets it.
     */
    public TraceOptimizationMsg(ArrayList<YMFace> faces, boolean hasOptimizationData, OptimizationData optimizationData) {
        this.faces = faces;
        this.hasOptimizationData = hasOptimizationData;
        this.optimizationData = optimizationData;
    }

    public TraceOptimizationMsg(ArrayList<YMFace> faces, boolean hasOptimizationData, boolean hasFeatureData, OptimizationData optimizationData) {
        this.optimizationData = optimizationData;
        this.faces = faces;
        this.hasOptimizationData = hasOptimizationData;
        this.hasFeatureData = hasFeatureData;
    }

    public OptimizationData getOptimizationData() {
        return optimizationData;
    }

    public void setOptimizationData(OptimizationData optimizationData) {
        this.optimizationData = optimizationData;
    }

    public ArrayList<YMFace> getFaces() {
        return faces;
    }

    public void setFaces(ArrayList<YMFace> faces) {
        this.faces = faces;
    }

    public boolean isHasOptimizationData() {
        return hasOptimizationData;
    }

    public void setHasOptimizationData(boolean hasOptimizationData) {
        this.hasOptimizationData = hasOptimizationData;
    }

    public boolean isHasFeatureData() {
        return hasFeatureData;
    }

    public void setHasFeatureData(boolean hasFeatureData) {
        this.hasFeatureData = hasFeatureData;
    }

    @Override
    public String toString() {
        // Includes the full toString of optimizationData, which in turn prints all of its image
        // bytes.
        return "TraceOptimizationMsg{" +
                "optimizationData=" + optimizationData +
                ", faces=" + faces +
                ", hasOptimizationData=" + hasOptimizationData +
                ", hasFeatureData=" + hasFeatureData +
                '}';
    }
}
