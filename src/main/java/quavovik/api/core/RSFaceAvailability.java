/*
 * Decides, frame by frame and per track id, when a tracked face is good enough to recognize. Each
 * face is first rejected for head pose, closeness to the image border or a small pupil distance;
 * faces that pass get a native quality score, and the best-scoring frame (visible and IR bytes
 * plus rect) is copied into that track's FaceAvailabilityInfo. A track becomes ready for
 * recognition once a score reaches qualityThreshold, or after frameInterval low-quality frames, so
 * the stored best frame is used. State lives in qualityMap across calls, and the map returned is
 * that live map. init() must run before faceAvailabilityCheck, which passes handleFaceQuality to
 * native without a check.
 */
package quavovik.api.core;

import android.util.Log;

import java.util.HashMap;
import java.util.List;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.api.enity.FaceAvailabilityInfo;
import quavovik.api.enity.YMFace;
import quavovik.api.info.RSImageRotation;
import quavovik.jni.RSFaceJni;

public class RSFaceAvailability extends RSInstanceTransaction {
    private static final String TAG = RSFaceAvailability.class.getSimpleName();
    /**
     * 0 turns the border check off; a positive value is the margin in pixels.
     */
    private int borderLimit = 0;//边界距离(像素)
    /**
     * Number of low-quality frames before the best stored frame is accepted; the setter clamps it
     * to 1..5.
     */
    private int frameInterval = 3;//低质量保存间隔(单位帧)
    /**
     * Only stored and returned; the pose check reads the three per-axis limits below.
     */
    private int faceAngleLimit = 30;//人脸角度
    private int yawLimit = 30;//yaw
    private int rollLimit = 30;//roll
    private int pitchLimit = 30;//pitch
    /**
     * Scores at or above this mark a track ready at once.
     */
    private int qualityThreshold = 6;//质量阈值
    /**
     * Minimum eye distance in pixels, checked only when pupilCheck is true.
     */
    private int pupilDistanceThreshold = 50;//瞳距阈值

    /**
     * Separate from the inherited handle; init(), unInit() and scoring use only this one.
     */
    private long handleFaceQuality = -1;
    private boolean logEnable = false;

    /**
     * Keyed by track id so the best frame and counters carry across frames.
     */
    private HashMap<Integer, FaceAvailabilityInfo> qualityMap = new HashMap<>();

    public RSFaceAvailability(RSLicense licenseInstance) {
        this.licHandler = licenseInstance.handle;
    }

    @Override
    public void init() {
        handleFaceQuality = RSFaceJni.rsInitFaceQuality(licHandler);
    }

    @Override
    public void unInit() {
        // Guarded release, so calling unInit() twice is harmless.
        if (-1 != handleFaceQuality) {
            RSFaceJni.rsUnInitFaceQuality(handleFaceQuality);
            handleFaceQuality = -1;
        }
    }

    /**
     * 人脸质量检测
     *
     * @param NV21Bytes         可见光数据
     * @param NV21IRBytes       近红外数据
     * @param iw                YUV宽
     * @param ih                YUV高
     * @param cameraDisplayRotation 显示角度
     * @param pupilCheck        是否进行瞳距检测
     * @param points            检测到的人脸
     * @return 各trackId对应的人脸质量信息
     */
    public HashMap<Integer, FaceAvailabilityInfo> faceAvailabilityCheck(byte[] NV21Bytes, byte[] NV21IRBytes, int iw, int ih, int cameraDisplayRotation, boolean pupilCheck, List<YMFace> points) {
        // Returns null, not the map, when there are no faces or no visible-light frame.
        if (points == null || points.size() == 0) {
            return null;
        }
        if (NV21Bytes == null) {
            return null;
        }

        // Clears every track once more than 50 are held: with 51 entries the next call starts
        // fresh, losing best frames and counters.
        if (qualityMap.size() > 50) {
            qualityMap.clear();
        }

        for (int i = 0; i < points.size(); i++) {
            YMFace face = points.get(i);
            int tid = face.getTrackId();
            FaceAvailabilityInfo faceAvailabilityInfo = null;
            if (qualityMap.containsKey(tid)) {
                faceAvailabilityInfo = qualityMap.get(tid);
            } else {
                faceAvailabilityInfo = new FaceAvailabilityInfo();
                faceAvailabilityInfo.trackId = tid;
                qualityMap.put(tid, faceAvailabilityInfo);
            }

            //过滤不合格人脸
            float[] headpose = face.getHeadpose();
            // Indices 0, 1 and 2 are compared with roll, pitch and yaw. A rejected face keeps its
            // stored best frame and counters, and only its info text changes.
            if (Math.abs(headpose[0]) > rollLimit || Math.abs(headpose[1]) > pitchLimit || Math.abs(headpose[2]) > yawLimit) {//人脸角度
                faceAvailabilityInfo.info = "角度不佳";
                if (logEnable)
                Log.e(TAG, "faceAvailabilityCheck: " + faceAvailabilityInfo.info);
                continue;
            }

            if (borderLimit > 0) {
                float[] rect = face.getRect();
                int right, bottom;
                // At 90 or 270 degrees the displayed frame is ih wide and iw high. Example:
                // iw=640, ih=480, borderLimit=20, rotation 90 gives right=460 and bottom=620.
                if (cameraDisplayRotation == RSImageRotation.RS_IMG_CLOCKWISE_ROTATE_90
                        || cameraDisplayRotation == RSImageRotation.RS_IMG_CLOCKWISE_ROTATE_270) {
                    //竖屏
                    right = ih - borderLimit;
                    bottom = iw - borderLimit;
                } else {
                    right = iw - borderLimit;
                    bottom = ih - borderLimit;
                }

                // rect is x, y, width, height; with the limits above, x=10 fails the left margin
                // and x=400, width=80 fails because 480 > 460.
                if (rect[0] < borderLimit ||
                        rect[0] + rect[2] > right ||
                        rect[1] < borderLimit ||
                        rect[1] + rect[3] > bottom) {
                    faceAvailabilityInfo.info = "人脸位于边缘";
                    if (logEnable)
                    Log.e(TAG, "faceAvailabilityCheck: " + faceAvailabilityInfo.info);
                    continue;
                }
            }

            if (pupilCheck) {
                float pupilDistance = getPupilDistance(face);
                if (pupilDistance < pupilDistanceThreshold) {
                    faceAvailabilityInfo.info = "瞳距小于" + pupilDistanceThreshold + "px";
                    if (logEnable)
                    Log.e(TAG, "faceAvailabilityCheck: " + faceAvailabilityInfo.info);
                    continue;
                }
            }

            //检测到合格人脸，判断质量
            float landmarks[] = face.getLandmarks();
            String sessionLog = "";
            // The native score is truncated to int before it is stored or compared.
            int qualityScore = (int) RSFaceJni.rsGetFaceQualityScore(handleFaceQuality, NV21Bytes, iw, ih, cameraDisplayRotation, landmarks);
            face.setFaceQuality(qualityScore);
            sessionLog += "tid-" + tid + "   " + "quality-" + qualityScore;

            // Strictly greater, so a tie keeps the earlier frame; the bytes are copied so later
            // changes to the caller's arrays do not alter the stored frame.
            if (qualityScore > faceAvailabilityInfo.faceQuality) {
                //更新最佳质量人脸
                faceAvailabilityInfo.faceQuality = qualityScore;
                faceAvailabilityInfo.bytes = new byte[NV21Bytes.length];
                System.arraycopy(NV21Bytes, 0, faceAvailabilityInfo.bytes, 0, NV21Bytes.length);

                // IR data is optional and copied only when supplied.
                if (NV21IRBytes != null) {
                    faceAvailabilityInfo.irBytes = new byte[NV21IRBytes.length];
                    System.arraycopy(NV21IRBytes, 0, faceAvailabilityInfo.irBytes, 0, NV21IRBytes.length);
                }

                float[] rect = face.getRect();
                faceAvailabilityInfo.rect = new float[]{rect[0], rect[1], rect[2], rect[3]};

                sessionLog += "  update best quality";
            }

            // Example with threshold 6 and interval 3: scores 4, 5 and 3 raise lowQualityTimes to
            // 1, 2 and 3, and the third frame sets isRecognition; any score of 6 or more sets it
            // at once. Nothing in this class clears it again.
            if (qualityScore < qualityThreshold) {
                faceAvailabilityInfo.lowQualityTimes++;
                if (faceAvailabilityInfo.lowQualityTimes >= frameInterval && !faceAvailabilityInfo.isRecognition) {
                    //低质量人脸达到帧数间隔后，使用记录的最佳质量进行识别
                    faceAvailabilityInfo.isRecognition = true;
                }
            } else {
                faceAvailabilityInfo.isRecognition = true;
            }

            sessionLog += "  " + faceAvailabilityInfo.isRecognition;
            if (logEnable)
            Log.e(TAG, sessionLog);
        }
        return qualityMap;
    }

    /**
     * 质量检测间隔帧数
     */
    public int getFrameInterval() {
        return frameInterval;
    }

    /**
     * Clamps: 0 becomes 1, 9 becomes 5.
     */
    public void setFrameInterval(int frameInterval) {
        if (frameInterval <= 1) {
            frameInterval = 1;
        }
        if (frameInterval > 5) {
            frameInterval = 5;
        }
        this.frameInterval = frameInterval;
    }

    /**
     * 人脸角度阈值
     *
     */
    public int getFaceAngleLimit() {
        return faceAngleLimit;
    }

    /**
     * Clamps to 10..35 and applies the value to all three axes: 5 becomes 10 and 40 becomes 35.
     */
    public void setFaceAngleLimit(int faceAngleLimit) {
        if (faceAngleLimit <= 10) {
            faceAngleLimit = 10;
        }
        if (faceAngleLimit >= 35) {
            faceAngleLimit = 35;
        }
        this.rollLimit = faceAngleLimit;
        this.pitchLimit = faceAngleLimit;
        this.yawLimit = faceAngleLimit;
        this.faceAngleLimit = faceAngleLimit;
    }

    /**
     * Sets each axis without clamping and leaves faceAngleLimit unchanged.
     */
    public void setFaceAngleLimit(int yaw, int pitch, int roll) {
        this.yawLimit = yaw;
        this.pitchLimit = pitch;
        this.rollLimit = roll;
    }

    /**
     * 人脸边缘阈值
     *
     */
    public int getBorderLimit() {
        return borderLimit;
    }

    /**
     * Not clamped; any value of 0 or less disables the border check.
     */
    public void setBorderLimit(int borderLimit) {
        this.borderLimit = borderLimit;
    }

    /**
     * 质量得分阈值，低于不识别
     */
    public int getQualityThreshold() {
        return qualityThreshold;
    }

    public void setQualityThreshold(int qualityThreshold) {
        this.qualityThreshold = qualityThreshold;
    }

    public void setLogEnable(boolean enable) {
        this.logEnable = enable;
    }

    /**
     * Returns 0 for a null face, which fails any positive threshold.
     */
    public float getPupilDistance(YMFace face) {
        if(face == null){
            Log.e(TAG, "getPupilDistance() : face == null");
            return 0;
        }

        float landmark[] = face.getLandmarks();
        // Euclidean distance between the points (landmark[14], landmark[15]) and (landmark[20],
        // landmark[21]), truncated to int. Example: (100,120) and (160,200) give sqrt(3600+6400) =
        // 100.
        return (int) Math.sqrt(Math.pow(landmark[21] - landmark[15], 2) + Math.pow(landmark[20] - landmark[14], 2));
    }
}
