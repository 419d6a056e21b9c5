/*
 * Wraps the native face tracker behind one handle created from the license handle and the distance
 * type. init() and initNpu() create that handle for the plain and NPU paths, and each run method
 * passes a frame to the matching native call and returns the face list it fills, or null. Both
 * paths store into the same handle field, which does not record which init made it. So initNpu
 * pairs with runTrackNpu and unInitNpu, and init pairs with the other run methods and unInit.
 * setDetectCycle and getDetectCycle need an initialized handle.
 */
package quavovik.api.core;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.api.enity.YMFace;
import quavovik.api.info.RSConstant;
import quavovik.jni.RSFaceJni;

/**
 * 功能:人脸检测跟踪
 * */
public class RSTrack extends RSInstanceTransaction {
    private static final String TAG = RSTrack.class.getSimpleName();

    /**
     * 默认距离
     */
    private float dis = RSConstant.DISTANCE_TYPE_FAR;

    public static final int OB_BYTEFUFFER_COLOR = 0;
    public static final int OB_BYTEFUFFER_IR = 1;

    public RSTrack(RSLicense l) {
        licHandler = l.handle;
    }

    /**
     * 设置模组摄取的距离
     * */
    public void setDistanceType(float dis) {
        // dis is read only by init() and initNpu(), so a change takes effect at the next init.
        this.dis = dis;
    }

    /**
     * 功能:设置 人脸检测&人脸跟踪 的帧数
     * 注:
     * nbInterval与tkInterval均需在1~20范围内,否则返回-2
     */
    public int setDetectCycle(int nbInterval, int tkInterval) {
        if (-1 == handle) {// UNINIT
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        // Both intervals are checked here before the native call: (0, 5) or (5, 21) return -2
        // without touching the tracker.
        if (nbInterval < 1 || nbInterval > 20 || tkInterval < 1 || tkInterval > 20) {
            return -2;
        }
        return (int) RSFaceJni.rsSetDetectCycle(handle, nbInterval, tkInterval);
    }

    /**
     * 功能:获取 人脸检测&人脸跟踪 的帧数
     * 参数:
     * intervals int数组,获取的帧数填充到intervals中
     */
    public int getDetectCycle(int[] intervals) {
        if (-1 == handle) {// UNINIT
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        // The native call fills the caller's intervals array. Its result is narrowed to int and
        // returned as is.
        return (int) RSFaceJni.rsGetDetectCycle(handle, intervals);
    }

    @Override
    public void init() {
        handle = RSFaceJni.rsInitFaceTrack(licHandler, dis);

    }

    @Override
    public void unInit() {
        if (-1 == handle) {
        } else {
            RSFaceJni.rsUnInitFaceTrack(handle);
            handle = -1;
        }
    }

    /**
     * 跟踪人脸返回YMFace对象
     *
     * @param frame     图像数据
     * @param wide      图像宽
     * @param height    图像高
     * @param img_rotate 图像旋转角度
     * @return 成功返回FACE否则返回null
     */
    public List<YMFace> runTrack(byte[] frame, int wide, int height, int img_rotate) {
        if (-1 == handle) {// UNINIT
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }
        if (null == frame) {
            Log.e(TAG, "byte[] is null");
            return null;
        }

        ArrayList<YMFace> mFaces = new ArrayList<YMFace>();
        // An empty list means the call succeeded and found no faces. null means a guard or the
        // native call failed.
        long ret = RSFaceJni.rsRunFaceTrack(handle, frame, wide, height, img_rotate, mFaces);
        if (ret != 0) {
            mFaces = null;
        }

        return mFaces;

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
        // mode chooses color or IR input. The list is returned only when the native call returns
        // 0.
        long ret = RSFaceJni.rsRunFaceTrackByteBuffer(handle, irBuf, wide, height, imageRotate, mode, mFaces);
        if (ret != 0) {
            mFaces = null;
        }

        return mFaces;
    }

    /**
     * NPU跟踪人脸初始化
     *
     * @param width     图像宽<br>
     * @param height    图像高
     */
    public void initNpu(int width, int height) {
        // dis is cast to int for the NPU tracker, dropping any fraction (1.5 becomes 1), while
        // init() passes the float unchanged.
        handle = RSFaceJni.rsInitFaceTrackNpu(licHandler, (int) dis, width, height);
    }

    /**
     * NPU unInit
     */
    public void unInitNpu() {
        if (-1 == handle) {
        } else {
            // Releases through the NPU call, which is the pair of initNpu, and sets handle back to
            // -1.
            RSFaceJni.rsUnInitFaceTrackNpu(handle);
            handle = -1;
        }
    }


    /**
     * NPU跟踪人脸,返回YMFace对象
     *
     * @param imgData   图像数据
     * @param wide      图像宽
     * @param height    图像高
     * @param imageRotate 图像旋转角度
     * @return 成功返回FACE否则返回null
     */
    public List<YMFace> runTrackNpu(byte[] imgData, int wide, int height, int imageRotate) {
        if (-1 == handle) {// UNINIT
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }
        if (null == imgData) {
            Log.e(TAG, "byte[] is null");
            return null;
        }

        ArrayList<YMFace> mFaces = new ArrayList<YMFace>();
        // Uses the shared handle; nothing here checks that it came from initNpu.
        long ret = RSFaceJni.rsRunFaceTrackNpu(handle, imgData, wide, height, imageRotate, mFaces);
        if (ret != 0) {
            mFaces = null;
        }

        return mFaces;
    }

}
