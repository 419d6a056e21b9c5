/*
 * Static helpers that check their arguments and then hand the work to RSFaceJni native calls:
 * converting feature arrays to and from 16-bit chars, cropping or saving camera frames, scoring
 * two feature arrays, rotating a frame, and splitting a packed feature in two for registration. No
 * state is kept between calls. Bad input is logged under TAG and answered without any native call:
 * void methods just return, Bitmap methods return null, float methods return -1.0f and the two
 * registration helpers return -1. decompressFeature is the first step of both registration
 * helpers, and they pass its two halves to RSFaceRecognition.
 */
package quavovik.api.core;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

import quavovik.api.info.RSConstant;
import quavovik.jni.RSFaceJni;

public class RSUtil {

    /**
     * Log tag for every error message in this class, the simple class name "RSUtil".
     */
    private static final String TAG = RSUtil.class.getSimpleName();

    /**
     * float转化为short
     */
    public static char[] convertFeatureToHalf(float[] feature_float) {
        // Allocates one output char per input float, and the native call fills it in place; a null
        // input throws NullPointerException on .length instead of being logged.
        char[] feature = new char[feature_float.length];
        RSFaceJni.rsUtilNativeFloat2Half(feature_float, feature, feature_float.length);
        return feature;
    }

    /**
     * short转化为float
     */
    public static float[] convertFeatureToFloat(char[] feature_char) {
        // Reverse of convertFeatureToHalf: allocates a float array of the same length for the
        // native call to fill. There is no null check, so null input throws NullPointerException.
        float[] feature = new float[feature_char.length];
        RSFaceJni.rsUtilNativeHalf2Float(feature_char, feature, feature_char.length);
        return feature;

    }

    /**
     * 根据人脸矩形框剪图保存(剪出来的人脸边长与矩形框最长的边一致，不足的地方补黑)
     */
    public static void cropFaceByRect(byte[] data,int w, int h,int rotation, float[] rect,String outfile) {
        // Only the buffer and the rectangle are checked for null; w, h, rotation and outfile go to
        // native code as given. The three file-writing crop methods differ only in the format
        // argument: 0 here, 2 for YV12 and 1 for gray.
        if (null == data) {
            Log.e(TAG, "data is null");
            return;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return;
        }
        RSFaceJni.rsUtilNativeCropFace(data,w,h,rotation, rect,0,outfile);
    }

    /**
     * 根据人脸矩形框剪图保存(剪出来的人脸边长与矩形框最长的边一致，不足的地方补黑)yv12专用
     */
    public static void cropFaceByRectYV12(byte[] data,int w, int h,int rotation, float[] rect,String outfile) {
        if (null == data) {
            Log.e(TAG, "data is null");
            return;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return;
        }
        RSFaceJni.rsUtilNativeCropFace(data,w,h,rotation, rect,2,outfile);
    }

    /**
     * 根据人脸矩形框剪yuv格式的灰度图保存(格式：yuv，剪出来的人脸边长与矩形框最长的边一致，不足的地方补黑)
     */
    public static void cropGrayFaceByRect(byte[] data,int w, int h,int rotation, float[] rect,String outfile) {
        if (null == data) {
            Log.e(TAG, "data is null");
            return;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return;
        }
        RSFaceJni.rsUtilNativeCropFace(data,w,h,rotation, rect,1,outfile);
    }

    /**
     * Takes a ByteBuffer rather than an array and passes it straight to native code with format
     * argument 0; null is the only input rejected.
     */
    public static void saveIRByteBuffer(ByteBuffer data,int w, int h,int rotation,String outfile) {
        if (null == data) {
            Log.e(TAG, "data is null");
            return;
        }
        RSFaceJni.rsUtilNativeSaveIRByteBuffer(data,w,h,rotation,0,outfile);
    }

    /**
     * Saves the whole frame without cropping; saveImgYV12 and saveImgGray make the same native
     * call with format argument 2 and 1.
     */
    public static void saveImg(byte[] data,int w, int h,int rotation,String outfile) {
        if (null == data) {
            Log.e(TAG, "data is null");
            return;
        }
        RSFaceJni.rsUtilNativeSaveImg(data,w,h,rotation,0,outfile);
    }

    public static void saveImgYV12(byte[] data,int w, int h,int rotation,String outfile) {
        if (null == data) {
            Log.e(TAG, "data is null");
            return;
        }
        RSFaceJni.rsUtilNativeSaveImg(data,w,h,rotation,2,outfile);
    }

    public static void saveImgGray(byte[] data,int w, int h,int rotation,String outfile) {
        if (null == data) {
            Log.e(TAG, "data is null");
            return;
        }
        RSFaceJni.rsUtilNativeSaveImg(data,w,h,rotation,1,outfile);
    }

    /**
     * 根据人脸矩形框剪图，返回一个bitmap(剪出来的人脸边长与矩形框最长的边一致，不足的地方补黑)
     */
    public static Bitmap cropFaceByRect(byte[] data,int w, int h,int rotation,  float[] rect) {
        // Overload of the file-writing crop that returns the image instead of saving it; a null
        // result can come from these checks or from the native call.
        if (null == data) {
            Log.e(TAG, "data is null");
            return null;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return null;
        }
        return RSFaceJni.rsUtilNativeCropBitmap(data,w,h,rotation, rect,0);
    }

    /**
     * 根据人脸矩形框剪图(剪出来的人脸边长与矩形框最长的边一致，不足的地方补黑)--yv12
     */
    public static Bitmap cropFaceByRectYV12(byte[] data,int w, int h,int rotation, float[] rect) {
        if (null == data) {
            Log.e(TAG, "data is null");
            return null;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return null;
        }
        return RSFaceJni.rsUtilNativeCropBitmap(data,w,h,rotation, rect,2);
    }

    /**
     * 根据人脸矩形框剪yuv格式的灰度图 (剪出来的人脸边长与矩形框最长的边一致，不足的地方补黑)
     */
    public static Bitmap cropGrayFaceByRect(byte[] data,int w, int h,int rotation, float[] rect) {
        if (null == data) {
            Log.e(TAG, "data is null");
            return null;
        }
        if (null == rect) {
            Log.e(TAG, "rect is null");
            return null;
        }
        return RSFaceJni.rsUtilNativeCropBitmap(data,w,h,rotation, rect,1);
    }

    /**
     * 用于身份证和照片的比对
     */
    public static float compareFaceFeatureIdcard(float[] feature1, float[] feature2) {
        // All four compare methods share these checks: a null array, or arrays of different
        // lengths such as 512 and 256, give -1.0f before any native scoring runs. The four methods
        // differ only in which native scoring routine they call.
        if (null == feature1) {
            Log.e(TAG, "feature1 is null");
            return -1.0f;
        }
        if (null == feature2) {
            Log.e(TAG, "feature2 is null");
            return -1.0f;
        }
        if (feature1.length != feature2.length) {
            Log.e(TAG, "feature not pair");
            return -1.0f;
        }
        return RSFaceJni.rsCompareFaceFeatureIdcard(feature1, feature2);
    }

    /**
     * 用于和注册库的比对
     */
    public static float compareFaceFeature(float[] feature1, float[] feature2) {
        if (null == feature1) {
            Log.e(TAG, "feature1 is null");
            return -1.0f;
        }
        if (null == feature2) {
            Log.e(TAG, "feature2 is null");
            return -1.0f;
        }
        if (feature1.length != feature2.length) {
            Log.e(TAG, "feature not pair");
            return -1.0f;
        }
        return RSFaceJni.rsCompareFaceFeature(feature1, feature2);
    }

    /**
     * 用于戴口罩和不戴口罩的比对
     * @param feature1 戴口罩
     * @param feature2 不戴口罩
     */
    public static float compareFaceOcclusionFeature(float[] feature1, float[] feature2) {
        if (null == feature1) {
            Log.e(TAG, "feature1 is null");
            return -1.0f;
        }
        if (null == feature2) {
            Log.e(TAG, "feature2 is null");
            return -1.0f;
        }
        if (feature1.length != feature2.length) {
            Log.e(TAG, "feature not pair");
            return -1.0f;
        }
        return RSFaceJni.rsCompareFaceOcclusionFeature(feature1, feature2);
    }

    /**
     * 用于和注册库的比对
     */
    public static float compareFaceFeatureForTest(float[] feature1, float[] feature2) {
        if (null == feature1) {
            Log.e(TAG, "feature1 is null");
            return -1.0f;
        }
        if (null == feature2) {
            Log.e(TAG, "feature2 is null");
            return -1.0f;
        }
        if (feature1.length != feature2.length) {
            Log.e(TAG, "feature not pair");
            return -1.0f;
        }
        return RSFaceJni.rsCompareFaceFeatureForTest(feature1, feature2);
    }

    /**
     * 旋转角度
     */
    public static float convertRightAngle(byte[] src,int w, int h, int rotation, byte[] dst) {
        // The caller must allocate dst; only null is checked, not its size against w and h. The
        // native result is returned unchanged.
        if (null == src) {
            Log.e(TAG, "src is null");
            return -1.0f;
        }
        if (null == dst) {
            Log.e(TAG, "dst is null");
            return -1.0f;
        }
        return RSFaceJni.rsUtilConvertRightAngle(src, w, h, rotation, dst);

    }

    /**
     * 得到SDK版本
     */
    public static String getSdkVersion() {
        return RSFaceJni.getSDKVersion();
    }

    /**
     * 特征值解压，512维输入拆成两组512维特征
     */
    public static float[][] decompressFeature(float[] in) {
        // Input must be exactly FEATURE_SIZE long; null or any other length gives null, which both
        // registration helpers treat as failure.
        if (in == null || in.length != RSConstant.FEATURE_SIZE) {
            Log.e(TAG, "in is not valid");
            return null;
        }
        float[][] features = new float[2][RSConstant.FEATURE_SIZE];
        // The native call writes both expanded features into one 1024-float buffer; the first
        // FEATURE_SIZE values become features[0], and the next FEATURE_SIZE values, starting at
        // offset FEATURE_SIZE, become features[1].
        float[] out = new float[1024];
        RSFaceJni.rsUtilDecompress(in, out);
        System.arraycopy(out, 0, features[0], 0, RSConstant.FEATURE_SIZE);
        System.arraycopy(out, RSConstant.FEATURE_SIZE, features[1], 0, RSConstant.FEATURE_SIZE);
        return features;
    }

    /**
     * 注册
     */
    public static int personCreateWith2Model(RSFaceRecognition rsFaceRecognition, float[] in, String name) {
        // A new person is created from the first half, and the second half is attached as an
        // occlusion-version face only when the returned id is positive. A non-positive id from
        // personCreateWithName is passed back unchanged; -1 means the input failed decompression.
        float[][] features = decompressFeature(in);
        if (features != null) {
            int personId = rsFaceRecognition.personCreateWithName(features[0], name);
            if (personId > 0) {
                rsFaceRecognition.personAddFace(personId, features[1], RSConstant.FEATURE_VERSION_OCCLUSION);
            }
            return personId;
        }
        Log.e(TAG, "register failed");
        return -1;
    }

    /**
     * 更新
     */
    public static int personAddWith2Model(RSFaceRecognition rsFaceRecognition, float[] in, int personId) {
        // Unlike registration, both halves are added to the given id, the first under
        // FEATURE_VERSION and the second under FEATURE_VERSION_OCCLUSION. personId is returned
        // whatever personAddFace does, so -1 means only that decompression rejected the input.
        float[][] features = decompressFeature(in);
        if (features != null) {
            rsFaceRecognition.personAddFace(personId, features[0], RSConstant.FEATURE_VERSION);
            rsFaceRecognition.personAddFace(personId, features[1], RSConstant.FEATURE_VERSION_OCCLUSION);
            return personId;
        }
        Log.e(TAG, "update failed");
        return -1;
    }
}
