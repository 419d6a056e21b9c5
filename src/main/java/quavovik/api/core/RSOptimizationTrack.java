/*
 * Tracks faces frame by frame and, for the widest face, picks the best-scoring frame out of a run
 * of limitSize frames per track id. runTrack calls the native tracker, keeps one OptimizationData
 * per track id in optimizationMap, and counts each frame. It rejects a frame whose face is too
 * near the edge, turned too far, or scored below 2 by the quality model, and keeps the
 * highest-scoring frame that passes. It reports true when the frame that completes the run passes.
 * init() creates the tracker and quality handles and clears the map, and unInit() releases both
 * handles.
 */
package quavovik.api.core;

import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.api.enity.HintMsg;
import quavovik.api.enity.OptimizationData;
import quavovik.api.enity.TraceOptimizationMsg;
import quavovik.api.enity.YMFace;
import quavovik.api.info.RSConstant;
import quavovik.api.info.RSImageRotation;
import quavovik.jni.RSFaceJni;

/**
 * 功能 目标优选 跟踪
 */
public class RSOptimizationTrack extends RSInstanceTransaction {
    private static final String TAG = RSOptimizationTrack.class.getSimpleName();

    /**
     * 默认距离
     */
    private float dis = RSConstant.DISTANCE_TYPE_FAR;
    /**
     * 是否使用目标选优
     */
    private boolean useOptimization = true;
    /**
     * 选优帧数
     */
    private int limitSize = 3;

    public static final int OB_BYTEFUFFER_COLOR = 0;
    public static final int OB_BYTEFUFFER_IR = 1;

    public RSOptimizationTrack(RSLicense l) {
        licHandler = l.handle;
    }

    @Override
    public void init() {
        // dis is read only here, so a setDistanceType call takes effect at the next init().
        handle = RSFaceJni.rsInitFaceTrack(licHandler, dis);
        handleFaceQuality = RSFaceJni.rsInitFaceQuality(licHandler);

        // Re-init drops any partial runs, so frame counts start again at zero for every track id.
        if (null == optimizationMap) {
            optimizationMap = new SimpleArrayMap<Integer, OptimizationData>();
        } else {
            optimizationMap.clear();
        }
    }

    @Override
    public void unInit() {
        // -1 marks a handle that was never created or is released. Each native handle is released
        // on its own.
        if (-1 == handle) {
        } else {
            RSFaceJni.rsUnInitFaceTrack(handle);
            handle = -1;
        }
        if (-1 == handleFaceQuality) {
        } else {
            RSFaceJni.rsUnInitFaceQuality(handleFaceQuality);
            handleFaceQuality = -1;
        }

    }

    /**
     * @param frame     图像byte[]
     * @param wide      图像宽
     * @param height    图像高
     * @param img_rotate 图像旋转角度
     * @return 一组face信息
     */
    public TraceOptimizationMsg runTrack(byte[] frame, int wide, int height, int img_rotate) {
        if (-1 == handle) {// UNINIT
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        if (-1 == handleFaceQuality) {// UNINIT
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        if (null == frame) {
            Log.e(TAG, "byte[] is null");
            return null;
        }

        ArrayList<YMFace> mFaces = new ArrayList<YMFace>();
        // The native tracker fills mFaces in place. A nonzero return gives null, and so does an
        // empty list further down, so a non-null result always has at least one face.
        long ret = RSFaceJni.rsRunFaceTrack(handle, frame, wide, height, img_rotate, mFaces);
        if (ret != 0) {
            return null;
        } else {
            if (mFaces.size() > 0) {
                // The face rect is in the rotated frame, so at 90 and 270 width and height swap.
                boolean upright = img_rotate == RSImageRotation.RS_IMG_CLOCKWISE_ROTATE_90
                        || img_rotate == RSImageRotation.RS_IMG_CLOCKWISE_ROTATE_270;
                int rotatedWidth = upright ? height : wide;
                int rotatedHeight = upright ? wide : height;
                // Keeps the face with the largest rect[2]. Because the test is <=, a tie goes to
                // the later face: widths 80, 120, 120 give index 2.
                int maxindex = 0;
                for (int i = 1; i < mFaces.size(); i++) {
                    if (mFaces.get(maxindex).getRect()[2] <= mFaces.get(i).getRect()[2]) {
                        maxindex = i;
                    }
                }
                YMFace face = mFaces.get(maxindex);
                int trackid = face.getTrackId();

                // With selection off, every frame is returned as is with flag false and hint 1004,
                // and the map is neither read nor changed.
                if (!useOptimization) {
                    OptimizationData optimizationdata = new OptimizationData();
                    optimizationdata.setData(frame);
                    optimizationdata.setRect(face.getRect());
                    optimizationdata.setTrackId(trackid);

                    optimizationdata.setHintMsg(new HintMsg(1004, "未启用优选"));
                    return new TraceOptimizationMsg(mFaces, false, optimizationdata);
                }

                OptimizationData optimizationdata;

                int frameCount;
                if (!optimizationMap.containsKey(trackid)) {// 没有就创建
                    optimizationdata = new OptimizationData();
                    optimizationMap.put(trackid, optimizationdata);
                } else {
                    // A record whose count has reached limitSize has already ended its run, so
                    // this frame starts a new record. With limitSize 3, frames 1 to 3 fill one
                    // record and frame 4 counts as 1 in a new one.
                    if (optimizationMap.get(trackid).getAnalizeCount() >= limitSize) {// 完成了需要的个数就重置
                        optimizationMap.remove(trackid);
                        optimizationdata = new OptimizationData();
                        optimizationMap.put(trackid, optimizationdata);
                    } else {
                        optimizationdata = optimizationMap.get(trackid);
                    }

                }

                // The count rises before any check, so rejected frames also use up the run. If the
                // frame that brings the count to limitSize is rejected, the method returns early
                // with false, and the next frame starts a new run without one ever being reported.
                frameCount = optimizationdata.getAnalizeCount() + 1;
                optimizationdata.setAnalizeCount(frameCount);

                float[] rect = face.getRect();
                // The face needs a 20-pixel margin on every side. Example: with wide 640, x 600
                // and width 30 give 630 > 620, so it is rejected. A 640x480 frame at 90 gives
                // limits of 460 across and 620 down.
                if ((rect[0] < 20) || (rect[0] + rect[2] > (rotatedWidth - 20)) || (rect[1] < 20)
                        || (rect[1] + rect[3] > (rotatedHeight - 20))) {
                    optimizationdata.setHintMsg(new HintMsg(1000, "超出边界"));
                    return new TraceOptimizationMsg(mFaces, false, optimizationdata);
                }

                float[] headposes = face.getHeadpose();
                // Each of the three head-pose values must lie within plus or minus faceLimitAngle.
                // With the default 30, a value of 31 or -31 on any axis rejects the frame.
                if ((Math.abs(headposes[0]) > faceLimitAngle) || (Math.abs(headposes[1]) > faceLimitAngle)
                        || (Math.abs(headposes[2]) > faceLimitAngle)) {
                    optimizationdata.setHintMsg(new HintMsg(1001, "人脸角度差"));
                    return new TraceOptimizationMsg(mFaces, false, optimizationdata);
                }

                // The score uses the unrotated frame size and rotation together with the face's
                // landmarks. It is written onto the chosen YMFace before the threshold test, so a
                // rejected face still carries its score.
                long score = RSFaceJni.rsGetFaceQualityScore(handleFaceQuality, frame, wide, height, img_rotate,
                        face.getLandmarks());
                mFaces.get(maxindex).setFaceQuality((int) score);
                if (score < 2) {// 如果人脸质量小于2 直接返回false
                    optimizationdata.setHintMsg(new HintMsg(1002, "人脸质量差"));
                    return new TraceOptimizationMsg(mFaces, false, optimizationdata);
                }

                // Replaces the kept frame when the stored quality is -1 or is strictly lower than
                // this score. Equal scores keep the earlier frame: scores 3, 5, 5 keep the second
                // frame.
                if ((-1 == optimizationdata.getFaceQuality()) || (score > optimizationdata.getFaceQuality())) {
                    optimizationdata.setFaceQuality(score);
                    optimizationdata.setAnalizeCount(frameCount);
                    optimizationdata.setData(frame);
                    optimizationdata.setRect(rect);
                    optimizationdata.setTrackId(trackid);
                    optimizationdata.setHintMsg(new HintMsg(1003, "未达到选优帧数"));
                }

                // Completion is tested after the keep step, so the reported record holds the best
                // accepted frame of the run. With limitSize 3, frames 1 and 2 return false, and
                // frame 3 returns true with the blank hint.
                if (frameCount == limitSize) {
                    optimizationdata.setHintMsg(new HintMsg());
                    return new TraceOptimizationMsg(mFaces, true, optimizationdata);
                } else {
                    return new TraceOptimizationMsg(mFaces, false, optimizationdata);
                }

            } else {
                return null;
            }

        }
    }

    /**
     * 跟踪人脸
     *
     * @param irBuf     基于ByteBuffer存储的图像数据
     * @param wide      图像宽
     * @param height    图像高
     * @param imageRotate 图像旋转角度
     * @param mode      OB_BYTEFUFFER_COLOR = 0:基于BGR颜色图像跟踪人脸
     *                  OB_BYTEFUFFER_IR    = 1:基于IR图像跟踪人脸
     * @return 成功返回FACE否则返回null
     */
    public List<YMFace> runTrackByteBuffer(ByteBuffer irBuf, int wide, int height, int imageRotate, int mode) {
        if (-1 == handle) {// UNINIT
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }
        if (null == irBuf) {
            Log.e(TAG, "ByteBuffer is null");
            return null;
        }

        ArrayList<YMFace> mFaces = new ArrayList<YMFace>();
        // Plain tracking with no selection. mode picks color or IR input, and a nonzero native
        // return gives null instead of a list.
        long ret = RSFaceJni.rsRunFaceTrackByteBuffer(handle, irBuf, wide, height, imageRotate, mode, mFaces);
        if (ret != 0) {
            mFaces = null;
        }

        return mFaces;
    }

    /**
     * One selection record per track id. Entries are replaced when a run ends, and are dropped
     * only when init() clears the map.
     */
    private SimpleArrayMap<Integer, OptimizationData> optimizationMap;

    /**
     * -1 until init() creates the quality handle. runTrack refuses to run while it is -1.
     */
    private long handleFaceQuality = -1;

    /**
     * Limit in the units of the head-pose values, compared against each axis. setFaceLimitAngle
     * keeps it within 10 to 35.
     */
    private int faceLimitAngle = 30;

    /**
     * 获得设置的模组摄取距离
     *
     * @return 返回
     */
    public float getDistanceType() {
        return dis;
    }

    /**
     * 设置模组摄取的距离
     */
    public void setDistanceType(float dis) {
        this.dis = dis;
    }

    /**
     * 获得是否使用目标选优
     */
    public boolean isUseOptimization() {
        return useOptimization;
    }

    /**
     * @param useOptimization 是否使用目标选优
     */
    public void setUseOptimization(boolean useOptimization) {
        this.useOptimization = useOptimization;
    }

    /**
     * 获得选优最少帧数
     */
    public int getLimitSize() {
        return limitSize;
    }

    /**
     * @param limitSize 选优的最少帧数
     */
    public void setLimitSize(int limitSize) {
        // Clamps the value to 1 to 5: 0 becomes 1 and 7 becomes 5. The reset test uses >=, so a
        // run already at or past a lowered limit starts over at its next frame.
        if (limitSize <= 1) {
            limitSize = 1;
        }
        if (limitSize > 5) {
            limitSize = 5;

        }
        this.limitSize = limitSize;
    }

    public int getFaceLimitAngle() {
        return faceLimitAngle;
    }

    public void setFaceLimitAngle(int faceLimitAngle) {
        // Clamps the value to 10 to 35: 5 becomes 10 and 40 becomes 35.
        if (faceLimitAngle <= 10) {
            faceLimitAngle = 10;
        }
        if (faceLimitAngle >= 35) {
            faceLimitAngle = 35;

        }
        this.faceLimitAngle = faceLimitAngle;
    }
}
