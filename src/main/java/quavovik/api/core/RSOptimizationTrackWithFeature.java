/*
 * Runs the same per-track-id frame selection as RSOptimizationTrack, then passes the chosen frame
 * to a background thread that extracts a face feature with the alignment and deep-face handles.
 * The two threads hand off through volatile flags. runTrack sets hasOptimizationMsg when a run
 * completes; the worker computes mFeature and sets hasGetFeature; the next runTrack that sees
 * hasGetFeature attaches the feature, clears the flags and returns with both booleans true. While
 * a selection waits for its feature, frames are tracked but not scored. unInit() stops and joins
 * the worker before releasing the four native handles.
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
 * 功能 目标优选 跟踪并获取特征值
 */
public class RSOptimizationTrackWithFeature extends RSInstanceTransaction {
    private static final String TAG = RSOptimizationTrackWithFeature.class.getSimpleName();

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

    public RSOptimizationTrackWithFeature(RSLicense l) {
        licHandler = l.handle;
    }

    @Override
    public void init() {
        // dis is read only here, so a change of distance type takes effect at the next init().
        handle = RSFaceJni.rsInitFaceTrack(licHandler, dis);
        faceQualityHandle = RSFaceJni.rsInitFaceQuality(licHandler);
        alignHandle = RSFaceJni.rsInitFaceAlign_m(licHandler);
        deepFaceHandle = RSFaceJni.rsInitDeepFace(licHandler);

        // Re-init drops any partial runs, so counts restart for every track id.
        if (null == optimizationMap) {
            optimizationMap = new SimpleArrayMap<Integer, OptimizationData>();
        } else {
            optimizationMap.clear();
        }

        // After unInit() has stopped the worker, the object starts over as on its first use: the
        // next frame starts a new worker and a new selection.
        if (null == featureThread) {
            unInit = false;
            isFirstStart = true;
            hasOptimizationMsg = false;
            getFeatureing = false;
            hasGetFeature = false;
        }
    }

    @Override
    public void unInit() {
        // unInit is raised first so the worker's loop ends. The join happens before any handle is
        // released, so the worker never uses alignHandle or deepFaceHandle after they are freed.
        unInit = true;
        if (null != featureThread) {
            try {
                featureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            featureThread = null;
        }

        if (-1 != handle) {
            RSFaceJni.rsUnInitFaceTrack(handle);
            handle = -1;
        }

        if (-1 != faceQualityHandle) {
            RSFaceJni.rsUnInitFaceQuality(faceQualityHandle);
            faceQualityHandle = -1;
        }

        if (-1 != alignHandle) {
            RSFaceJni.rsUnInitFaceAlign_m(alignHandle);
            alignHandle = -1;
        }
        if (-1 != deepFaceHandle) {
            RSFaceJni.rsUnInitDeepFace(deepFaceHandle);
            deepFaceHandle = -1;
        }
    }

    /**
     * @param frame     图像byte[]
     * @param wide      图像宽
     * @param height    图像高
     * @param imageRotate 图像旋转角度
     * @return 一组face信息
     */
    public TraceOptimizationMsg runTrack(final byte[] frame, final int wide, final int height, final int imageRotate) {
        if (-1 == handle) {// UNINIT
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        if (-1 == faceQualityHandle) {// UNINIT
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        if (-1 == deepFaceHandle) {// UNINIT
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }

        if (null == frame) {
            Log.e(TAG, "byte[] is null");
            return null;
        }

        // The worker is created on the first call after init(), and captures that call's wide,
        // height and imageRotate. Later frames are extracted with those values, so all frames must
        // share them.
        if (isFirstStart) {
            isFirstStart = false;
            // 后台线程: 选优完成后提取该帧的特征值
            featureThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker loops without waiting between checks until unInit is raised.
                    while (!unInit) {
                        // getFeatureing stays true until runTrack consumes the result, so each
                        // completed selection is extracted only once.
                        if (!getFeatureing && hasOptimizationMsg) {
                            getFeatureing = true;

                            // Each extraction fills a new buffer, so no earlier result changes. On
                            // native failure mFeature becomes null, and that null is what
                            // setFeature later attaches. hasGetFeature is set either way.
                            mFeature = new float[RSConstant.FEATURE_SIZE];
                            // Reads the kept frame and rect from optimizationdata. runTrack does
                            // not touch that record while hasOptimizationMsg is true, so both stay
                            // fixed during extraction.
                            if (0 != RSFaceJni.rsGetDeepFaceFeature(deepFaceHandle, alignHandle, optimizationdata.getData(), wide, height, imageRotate, optimizationdata.getRect(), mFeature)) {
                                mFeature = null;
                                Log.e(TAG, "获取特征值异常");
                            }

                            hasGetFeature = true;

                        }
                    }
                }
            });
            featureThread.start();
        }

        ArrayList<YMFace> mFaces = new ArrayList<YMFace>();
        long ret = RSFaceJni.rsRunFaceTrack(handle, frame, wide, height, imageRotate, mFaces);
        if (ret != 0) {
            return null;
        } else {
            if (mFaces.size() > 0) {

                // Selection runs only while no completed selection is waiting for its feature.
                if (!hasOptimizationMsg) {

                    int maxindex = 0;
                    // Widest face by rect[2]; because the test is <=, a tie goes to the later
                    // face.
                    for (int i = 1; i < mFaces.size(); i++) {
                        if (mFaces.get(maxindex).getRect()[2] <= mFaces.get(i).getRect()[2]) {
                            maxindex = i;
                        }
                    }

                    YMFace face = mFaces.get(maxindex);
                    int trackid = face.getTrackId();

                    int frameCount;
                    if (!optimizationMap.containsKey(trackid)) {// 没有就创建
                        optimizationdata = new OptimizationData();
                        optimizationMap.put(trackid, optimizationdata);
                    } else {
                        // A record that reached limitSize has finished its run, so the frame after
                        // it starts a new record for the same track id.
                        if (optimizationMap.get(trackid).getAnalizeCount() >= limitSize) {// 完成了需要的个数就重置
                            optimizationMap.remove(trackid);
                            optimizationdata = new OptimizationData();
                            optimizationMap.put(trackid, optimizationdata);
                        } else {
                            optimizationdata = optimizationMap.get(trackid);
                        }
                    }

                    // Counted before the checks, so rejected frames use up the run too. If the
                    // last frame of a run is rejected, the run ends without a selection.
                    frameCount = optimizationdata.getAnalizeCount() + 1;
                    optimizationdata.setAnalizeCount(frameCount);

                    float[] rect = face.getRect();
                    // Requires a 20-pixel margin on every side of the rotated frame: at 90 and 270
                    // the limits across and down swap, as in RSOptimizationTrack.
                    boolean upright = imageRotate == RSImageRotation.RS_IMG_CLOCKWISE_ROTATE_90
                            || imageRotate == RSImageRotation.RS_IMG_CLOCKWISE_ROTATE_270;
                    if ((rect[0] < 20) || (rect[0] + rect[2] > (upright ? height : wide) - 20) || (rect[1] < 20)
                            || (rect[1] + rect[3] > (upright ? wide : height) - 20)) {
                        optimizationdata.setHintMsg(new HintMsg(1000, "超出边界"));
                        return new TraceOptimizationMsg(mFaces, false, false, optimizationdata);
                    }

                    float[] headposes = face.getHeadpose();
                    if ((Math.abs(headposes[0]) > faceLimitAngle) || (Math.abs(headposes[1]) > faceLimitAngle)
                            || (Math.abs(headposes[2]) > faceLimitAngle)) {
                        optimizationdata.setHintMsg(new HintMsg(1001, "人脸角度差"));
                        return new TraceOptimizationMsg(mFaces, false, false, optimizationdata);
                    }

                    // Unlike RSOptimizationTrack, the score is not written back onto the YMFace.
                    long score = RSFaceJni.rsGetFaceQualityScore(faceQualityHandle, frame, wide, height, imageRotate,
                            face.getLandmarks());
                    if (score < 2) {// 如果人脸质量小于2 直接返回false
                        optimizationdata.setHintMsg(new HintMsg(1002, "人脸质量差"));
                        return new TraceOptimizationMsg(mFaces, false, false, optimizationdata);
                    }

                    // Only a strictly higher score, or a stored quality of -1, replaces the kept
                    // frame; equal scores keep the earlier one.
                    if ((-1 == optimizationdata.getFaceQuality()) || (score > optimizationdata.getFaceQuality())) {
                        optimizationdata.setFaceQuality(score);
                        optimizationdata.setAnalizeCount(frameCount);
                        optimizationdata.setData(frame);
                        optimizationdata.setRect(rect);
                        optimizationdata.setTrackId(trackid);
                        optimizationdata.setHintMsg(new HintMsg(1003, "未达到选优帧数"));
                    }

                    // The record is fully written before the volatile hasOptimizationMsg is set,
                    // so the worker sees the finished record. From the next frame on, the same
                    // record is returned flagged true and false until the feature arrives.
                    if (frameCount == limitSize) {
                        optimizationdata.setHintMsg(new HintMsg());

                        hasOptimizationMsg = true;
                        return new TraceOptimizationMsg(mFaces, true, false, optimizationdata);
                    } else {
                        return new TraceOptimizationMsg(mFaces, false, false, optimizationdata);
                    }

                } else {
                    // Clearing all three flags resets the handshake, so the next frame starts a
                    // new selection and the worker waits for it. mFeature is null here if the
                    // extraction failed.
                    if (hasGetFeature) {
                        hasOptimizationMsg = false;
                        getFeatureing = false;

                        hasGetFeature = false;

                        optimizationdata.setFeature(mFeature);

                        return new TraceOptimizationMsg(mFaces, true, true, optimizationdata);
                    } else {
                        // Still waiting: returns the selected record with the feature flag false.
                        return new TraceOptimizationMsg(mFaces, true, false, optimizationdata);
                    }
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
        // Plain tracking with no selection. It does not touch the worker or its flags.
        long ret = RSFaceJni.rsRunFaceTrackByteBuffer(handle, irBuf, wide, height, imageRotate, mode, mFaces);
        if (ret != 0) {
            mFaces = null;
        }

        return mFaces;
    }

    private SimpleArrayMap<Integer, OptimizationData> optimizationMap;

    private long faceQualityHandle = -1;
    private long alignHandle = -1;
    private long deepFaceHandle = -1;
    /**
     * The last extraction's feature: a new buffer of 512 floats that the native call fills, or null
     * when it failed.
     */
    private float[] mFeature;
    /**
     * The current selection record. The caller's thread writes it before setting
     * hasOptimizationMsg, and the worker reads it afterwards.
     */
    private OptimizationData optimizationdata;

    /**
     * Created on the first runTrack after init(), and set back to null only by unInit().
     */
    private Thread featureThread;
    /**
     * These flags are shared between the caller's thread and the feature worker: volatile, so
     * each thread sees the other's writes, and the data written before them.
     */
    private volatile boolean unInit = false;
    /**
     * Read and written only by init() and runTrack, never by the worker, so it is not volatile.
     */
    private boolean isFirstStart = true;
    private volatile boolean hasOptimizationMsg = false;
    private volatile boolean hasGetFeature = false;

    /**
     * Set by the worker when it takes a selection and cleared by runTrack when it consumes the
     * result.
     */
    private volatile boolean getFeatureing = false;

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
        // Clamps the value to 1 to 5: 0 becomes 1 and 7 becomes 5.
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
