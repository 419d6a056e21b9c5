/*
 * Carries the best frame of one tracked face with its metadata: track id, quality score, image
 * bytes, face rectangle, a count, a hint message, an index and, optionally, a feature. Whether the
 * arrays are private copies depends on how they were set. The seven-argument constructor and
 * setData/setRect copy them, while the eight-argument constructor and setFeature keep the caller's
 * arrays.
 */
package quavovik.api.enity;

import java.util.Arrays;

/**
 * @Description 跟踪优化完成消息
 */
public class OptimizationData {
    private int trackId;
    private long faceQuality;
    private byte[] data;
    private float rect[];
    private int analizeCount;
    private HintMsg hintMsg;
    private int maxIndex;

    private float feature[];

    /**
     * Quality starts at -1 and the count at 0; the arrays and hintMsg stay null until they are
     * set.
     */
    public OptimizationData() {
        faceQuality = -1;
        analizeCount = 0;
    }

    public OptimizationData(int trackId, long faceQuality, byte[] data, float[] rect, int analizeCount, HintMsg hintMsg, int maxIndex) {
        this.trackId = trackId;
        this.faceQuality = faceQuality;
        // Copies data and rect so that later reuse of the caller's buffers does not change this
        // object; a null data or rect throws NullPointerException.
        this.data = new byte[data.length];
        this.rect = new float[rect.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        System.arraycopy(rect, 0, this.rect, 0, rect.length);
        this.analizeCount = analizeCount;
        this.hintMsg = hintMsg;
        this.maxIndex = maxIndex;
    }
    public OptimizationData(int trackId, long faceQuality, byte[] data, float[] rect, int analizeCount, HintMsg hintMsg, int maxIndex,float []feature) {
        this.trackId = trackId;
        this.faceQuality = faceQuality;
        // Stores data, rect and feature by reference, so any change the caller makes to them
        // afterwards shows through here.
        this.data = data;
        this.rect = rect;
        this.analizeCount = analizeCount;
        this.hintMsg = hintMsg;
        this.maxIndex = maxIndex;
        this.feature=feature;
    }

    public int getTrackId() {
        return trackId;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public long getFaceQuality() {
        return faceQuality;
    }

    public void setFaceQuality(long faceQuality) {
        this.faceQuality = faceQuality;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Copies the array just as the seven-argument constructor does; null throws
     * NullPointerException.
     */
    public void setData(byte[] data) {
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    public float[] getRect() {
        return rect;
    }

    public void setRect(float[] rect) {
        this.rect = new float[rect.length];
        System.arraycopy(rect, 0, this.rect, 0, rect.length);
    }

    public int getAnalizeCount() {
        return analizeCount;
    }

    public void setAnalizeCount(int analizeCount) {
        this.analizeCount = analizeCount;
    }

    public HintMsg getHintMsg() {
        return hintMsg;
    }

    public void setHintMsg(HintMsg hintMsg) {
        this.hintMsg = hintMsg;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public void setMaxIndex(int maxIndex) {
        this.maxIndex = maxIndex;
    }

    public float[] getFeature() {
        return feature;
    }

    public void setFeature(float[] feature) {
        this.feature = feature;
    }

    @Override
    public String toString() {
        // Prints every byte of data, so the string grows with the image size.
        return "OptimizationData{" +
                "trackId=" + trackId +
                ", faceQuality=" + faceQuality +
                ", data=" + Arrays.toString(data) +
                ", rect=" + Arrays.toString(rect) +
                ", analizeCount=" + analizeCount +
                ", hintMsg=" + hintMsg +
                ", maxIndex=" + maxIndex +
                ", feature=" + Arrays.toString(feature) +
                '}';
    }
}
