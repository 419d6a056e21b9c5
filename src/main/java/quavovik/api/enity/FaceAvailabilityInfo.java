/*
 * Mutable state for one face, kept in public fields; reset() clears the image, quality, count,
 * recognition flag and rect and sets info to an empty string, but leaves trackId and irBytes as
 * they were.
 */
package quavovik.api.enity;

public class FaceAvailabilityInfo {
    public byte[] bytes=null;
    public float[] rect;
    public int faceQuality=-1;
    public int lowQualityTimes=0;
    public boolean isRecognition=false;//人脸是否能被识别（人质量OK，状态OK的人脸）
    public String info;
    public int trackId;
    public byte[] irBytes=null;

    public void reset(){
        bytes=null;
        faceQuality=-1;
        lowQualityTimes=0;
        isRecognition=false;
        rect=null;
        info="";
    }
}
