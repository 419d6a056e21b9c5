package quavovik.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.List;

import quavovik.api.enity.YMFace;
import quavovik.api.enity.YMPerson;

/**
 * Silences the raw List parameters on the detect and track calls.
 */
@SuppressWarnings("unchecked")
public class RSFaceJni {
    static{
        // Runs once, on the first use of this class. If the library cannot be loaded, class
        // initialisation fails and no native method here can be called.
        System.loadLibrary("readface");
        // Reached only after the library has loaded.
        System.out.println("Library files loaded successfully");
    }

    public static native String getSDKVersion();

    /**
     * create rs license manager
     * @param context application context
     * @param appid name of product
     * @param actKey parameter, product key
     * @return
     */
    public static native long rsInitLicenseManager(Context context,String appid,String actKey);

    /**
     * Each init call returns a long handle, and that handle must go to the matching uninit call.
     */
    public static native long rsUnInitLicenseManager(long lHandler);
    //detect>>>human face detection
    /**
     * create rs face detection engine
     * @param lHandler licHandle
     * @param distance face distance, RSConstant.DISTANCE_TYPE_*
     * @return
     */
    public static native long rsInitFaceDetect(long lHandler,float distance);

    public static native long rsUnInitFaceDetect(long lHandler);

    /**
     * detect face from image (bytes)
     * @param fHandler facedetectHandle
     * @param aHandler face align handle
     * @param rgb rgb888
     * @param width image width
     * @param height image height
     * @param rotation image angle
     * @param faces array
     * @return error code
     */
    public static native long rsRunFaceDetect(long fHandler, long aHandler, byte[] rgb, int width,int height, int rotation, List faces);

    /**
     * rs face detect
     * @param fHandler
     * @param aHandler
     * @param bitmap bitmap argb8888
     * @param rotation image angle [0, 90, 180, 270]
     * @param faces
     * @return
     */
    public static native long rsRunFaceDetectBitmap(long fHandler, long aHandler, Bitmap bitmap, int rotation, List faces);

    public static native long rsInitFaceDetectDark(long lHandler);

    public static native long rsUnInitFaceDetectDark(long lHandler);

    public static native long rsRunFaceDetectDark(long fHandler, long aHandler, byte[] rgb, int width,int height, int rotation, List faces);
    /**
     * set facedetect dynamic allocation scheduling parmeter
     * @param tHandler
     * @param runCycle
     * @param cacheCycle
     * @return
     */
    public static native long rsSetDetectCycle(long tHandler, int runCycle, int cacheCycle);

    /**
     * An int[] is passed instead of an int, because Java cannot write back through a primitive
     * argument.
     */
    public static native long rsGetDetectCycle(long tHandler, int[] intervals);

    //detect>>>human face track
    /**
     * create face track engine
     * @param lHandler
     * @param distance
     * @return
     */
    public static native long rsInitFaceTrack(long lHandler, float distance);

    /**
     * uninit face track engine
     * @param tHandler
     * @return
     */
    public static native long rsUnInitFaceTrack(long tHandler);

    /**
     * track face
     * @param tHandler face track handler
     * @param rgb rgb888
     * @param width image width
     * @param height image height
     * @param rotation image angle
     * @param faces face array
     * @return
     */
    public static native long rsRunFaceTrack(long tHandler, byte[] rgb, int width,int height, int rotation, List faces);

    /**
     * The distance and the frame size are fixed when the tracker is created, unlike the other
     * track engines.
     */
    public static native long rsInitFaceTrackNpu(long lHandler, int distance, int width, int height);

    public static native long rsUnInitFaceTrackNpu(long lHandler);

    public static native long rsRunFaceTrackNpu(long tHandler, byte[] rgb, int width,int height, int rotation, List faces);

    /**
     * The ByteBuffer variants take the image mode (RSTrack.OB_BYTEFUFFER_COLOR or _IR) after the
     * rotation.
     */
    public static native long rsRunFaceTrackByteBuffer(long tHandler, ByteBuffer rgb, int width, int height, int rotation, int mode,List faces);
    //detect>>>human face key detect
    /**
     * rs create face align engine
     * @param lHandler lichandler
     * @return
     */
    public static native long rsInitFaceAlign(long lHandler);

    /**
     * face key detect
     * @param aHandler alighHandler
     * @param rgb rgb888
     * @param width image width
     * @param height image height
     * @param rotation angle
     * @param rect face rectangle diensions
     * @param outface face
     * @return
     */
    public static native long rsRunFaceAlign(long aHandler, byte[] rgb, int width,int height, int rotation, float[] rect, YMFace outface);

    /**
     * uninit face align engine
     * @param aHandler
     * @return
     */
    public static native long rsUnInitFaceAlign(long aHandler);

    /**
     * RS356x creates its align handle with this _m family, so release it with rsUnInitFaceAlign_m,
     * not rsUnInitFaceAlign.
     */
    public static native long rsInitFaceAlign_m(long lHandler);

    public static native long rsRunFaceAlign_m(long aHandler, byte[] rgb, int width,int height, int rotation, float[] rect, YMFace outface);

    public static native long rsUnInitFaceAlign_m(long aHandler);

    public static native long rsInitFaceAlignV2(long lHandler);

    public static native long rsUnInitFaceAlignV2(long aHandler);

    //>>>>>>>>>>>face quality score>>>>>>>>>>>>>>>>>>>
    public static native long rsInitFaceQuality(long lHandler);

    public static native long rsUnInitFaceQuality(long qHandler);

    public static native long rsGetFaceQualityScore(long qHandler, byte[] rgb, int width,int height, int rotation, float[] landmarks);

    public static native long rsGetFaceQualityScoreBitmap(long qHandler, Bitmap bitmap, int rotation, float[] landmarks);

    public static native long rsGetFaceQualityScoreByteBuffer(long qHandler, ByteBuffer rgb, int width, int height, int rotation, int mode, float[] landmarks);
    //>>>>>>>>>>>>>>>>>>>>>>end face quality>>>>>>>>>>>>>>>>>>>>>>>>

    //>>>>>>>>>>>face attr>>>>>>>>>>>>>>>>>>>>>>>
    public static native long rsInitFaceAttr(long lHandler);

    public static native long rsUnInitFaceAttr(long qHandler);

    public static native long rsRunFaceAttr(long qHandler, byte[] rgb, int width,int height, int rotation, float[] rect, float[] landmarks, float[] attrs);

    public static native long rsRunFaceAttrBitmap(long qHandler, Bitmap bitmap, int rotation, float[] rect, float[] landmarks, float[] attrs);

    //>>>>>>>>>>>>>>>>>>>>>>>>>end face attr
    //liveness detect>>>>>>>>>>>>>>>>>>>>>>>>>>>

    public static native long rsSetRGBLivenessConfidence( float confidence);
    /**
     * Initializes the engine of rgb living
     * @param lHandler
     * @return
     */
    public static native long rsInitLivenessDetect(long lHandler);

    /**
     * rgb living detect
     * @param livenessHandler  rgb livenesshandler
     * @param aHandler  face align handle
     * @param rgb rgb888
     * @param width image width
     * @param height image height
     * @param rotation angle
     * @param rect face rect
     * @return
     */
    public static native long rsRunLivenessDetect(long livenessHandler, long aHandler, byte[] rgb, int width,int height, int rotation, float[] rect);

    public static native long rsRunLivenessDetectBitmap(long livenessHandler, long aHandler, Bitmap bitmap, int rotation, float[] rect);

    /**
     * unint rgb liveness engine
     * @param livenessHandler
     * @return
     */
    public static native long rsUnInitLivenessDetect(long livenessHandler);

    /**
     * Like the RGB setter, this takes no handle.
     */
    public static native long rsSetIRLivenessConfidence( float confidence);

    public static native long rsInitLivenessDetectInfrared(long lHandler);

    public static native long rsUnInitLivenessDetectInfrared(long livenessHandler);

    public static native long rsRunLivenessDetectInfrared(long livenessHandler, long aHandler, long fHandler, byte[] rgb, int width,int height, int rotation, float[] rect);

    /**
     * Overloaded native method. JNI then binds both overloads by their long names, which include
     * the argument signature, so the library must export both.
     */
    public static native long rsRunLivenessDetectInfrared(long livenessHandler, long aHandler, long fHandler, byte[] rgb, int width,int height, int rotation, float[] rect, float posOffsetAvailable, float sizeDiff);

    public static native long rsRunLivenessDetectInfraredBitmap(long livenessHandler, long aHandler, Bitmap bitmap, int angle, float[] rect);

    public static native long rsInitLivenessDetectInfrared940(long lHandler);

    public static native long rsUnInitLivenessDetectInfrared940(long livenessHandler);

    /**
     * Unlike the other infrared variants, the 940 byte-array call also takes an occlusion handle.
     */
    public static native long rsRunLivenessDetectInfrared940(long livenessHandler,long aHandler, long fHandler, long oHandler, byte[] rgb, int width,int height, int rotation, float[] rect);

    public static native long rsRunLivenessDetectInfraredBitmap940(long livenessHandler,long aHandler, long oHandler, Bitmap bitmap, int angle, float[] rect);

    public static native long rsRunLivenessDetectInfraredByteBuffer(long handle, long aHandler, ByteBuffer ir, int width, int height, int rotation, int mode, float[] rect);

    public static native long rsRunLivenessDetectInfraredByteBuffer940(long handle, long aHandler, ByteBuffer ir, int width, int height, int rotation, int mode, float[] rect);

    //>>>>>>>>>>>3D liveness detect>>>>>>>>>>>>>>>>>>>>>>>>
    /**
     * init 3D liveness engine
     * @param lHandler handle
     * @return
     */
    public static native long rsInitLivenessDetect3D(long lHandler);

    public static native long rsUnInitLivenessDetect3D(long livenessHandler);

    public static native long rsRunLivenessDetect3D(long livenessHandler, ByteBuffer depth, int width, int height, float[] rect);

    /**
     * Byte-array counterpart of the ByteBuffer depth call above.
     */
    public static native long rsRunLivenessDetect3DBytes(long livenessHandler, byte[] depth, int width, int height, float[] rect);

    //>>>>>>>>>>>>>> set threshold >>>>>>>>>>>>>>>>>>>>>>>>>
    /**
     * set 3D liveness threshold
     * @param confidence set confidence
     * @return
     */
    public static native long rsSet3DLivenessConfidence(float confidence);
    //>>>>>>>>>>>>>>>>>>>>>>>end liveness detect>>>>>>>>>>>>>>>>>>>>>>>


    //>>>>>>>>>>>>>>>>>>>>>>>deepface>>>>>>>>>>>>

    public static native long rsInitDeepFace(long lHandler);

    public static native long rsUnInitDeepFace(long deepFaceHandle);

    public static native long rsGetDeepFaceFeature(long deepFaceHandle, long aHandler, byte[] rgb, int width,int height, int rotation, float[] rect, float[] feature);

    public static native long rsGetDeepFaceFeatureBitmap(long deepFaceHandle, long aHandler, Bitmap bitmap, int rotation, float[] rect, float[] feature);

    /**
     * The two boolean flags switch the feature and liveness steps on or off within this single
     * call.
     */
    public static native long rsGetDeepFaceFeatureWithLiveness(long deepFaceHandle, long livenessHandle, long aHandler, byte[] rgb, int width, int height, int rotation, float[] rect, float[] feature, float[] liveness, boolean isFeature, boolean isLiveness);

    public static native long rsGetDeepFaceFeatureByteBuffer(long deepFaceHandle, long aHandler, ByteBuffer rgb, int width,int height, int rotation, int mode, float[] rect, float[] feature);

    /**
     * set ignore glass； will deprecated
     * @param ignore ignore or not
     * @return
     */
    @Deprecated
    public static native long rsDeepFaceSetIgnoreGlass(int ignore);

    @Deprecated
    public static native int rsDeepFaceGetIgnoreGlass();

    /**
     * Plain, ID card and occlusion features each have their own compare call.
     */
    public static native float rsCompareFaceFeature(float[] refFeature, float[] srcFeature);
    /**
     * face compare
     * @param refFeature
     * @param srcFeature
     * @return face similarity value
     */
    public static native float rsCompareFaceFeatureForTest(float[] refFeature, float[] srcFeature);

    /**
     * get IDCARD deepface feature
     * @param deepFaceHandle
     * @param aHandler
     * @param rgb
     * @param width
     * @param height
     * @param rotation
     * @param rect
     * @return
     */
    public static native long rsGetDeepFaceFeatureIdCard(long deepFaceHandle, long aHandler, byte[] rgb, int width,int height, int rotation, float[] rect, float[] feat);

    public static native long rsGetDeepFaceFeatureIdCardBitmap(long deepFaceHandle, long aHandler, Bitmap bitmap, int rotation, float[] rect, float[] feat);

    /**
     * Compare call for features from the ID card extractors.
     */
    public static native float rsCompareFaceFeatureIdcard(float[] refFeature, float[] srcFeature);

    /**
     * init occlusion deepface engine
     * @param lHandler handle
     * @return
     */
    public static native long rsInitDeepFaceOcclusion(long lHandler);

    public static native long rsUnInitDeepFaceOcclusion(long occlusionDeepFaceHandle);

    public static native long rsGetDeepFaceFeatureOcclusion(long occlusionDeepFaceHandle, long aHandler, byte[] rgb, int width, int height, int rotation, float[] rect, float[] feature);

    public static native long rsGetDeepFaceFeatureBitmapOcclusion(long occlusionDeepFaceHandle, long aHandler, Bitmap bitmap, int rotation, float[] rect, float[] feature);

    /**
     * Compare call for features from the occlusion extractors.
     */
    public static native float rsCompareFaceOcclusionFeature(float[] refFeature, float[] srcFeature);

    //>>>>>>>>>>>>>>>>>>>>>>>>>>>face recognition>>>>>>>>>>>>>>>>>>>>>>>>>>

    public static native long rsInitFaceRecognition(long licHandler, String appFilePath);

    /**
     * The recognition calls take the handle from rsInitFaceRecognition, and an int pid where they
     * name one person.
     */
    public static native int rsRecognitionPersonCreate(long rHandler, float[] feature, int featureVersion);

    public static native long rsRecognitionSetConfidence(long rHandler, float confidence);

    public static native int rsRecognitionPersonDelete(long rHandler, int pid);

    public static native long rsRecognitionPersonSetUuid(long rHandler, int pid, String uuid);

    public static native String rsRecognitionPersonGetUuid(long rHandler, int pid);

    public static native int rsRecognitionPersonAddFace(long rHandler, int pid, float[] feature, int featureVersion);

    public static native long rsRecognitionResetAlbum(long rHandler);

    public static native int rsRecognitionGetAlbumSize(long rHandler);

    /**
     * Results are added to the list the caller passes in.
     */
    public static native long rsFindSimilarPerson(long rHandler, float[] feature, int featureVersion, List<YMPerson> personList);

    public static native long rsGetEnrolledPersonIds(long rHandler, List<Integer> pidList);

    public static native long rsUnInitFaceRecognition(long rHandler);

    public static native int rsRecognitionPersonCreateWithName(long rHandler, float[] feature, int featureVersion, String name);

    public static native int rsGetFaceCountByPersonId(long rHandler, int pid);

    public static native long rsGetFaceFeaturesByPersonId(long rHandler, int pid, List<float[]> features);

    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>image util>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    public static native long rsUtilNativeHalf2Float(char[] src,float[] dstFloat,int dstSize);

    public static native long rsUtilDecompress(float[] in,float[] out);

    public static native long rsUtilNativeFloat2Half(float[] src,char[] dstHalf,int dstSize);

    /**
     * Writes the crop to outfile instead of returning it. rsUtilNativeCropBitmap returns a Bitmap
     * instead.
     */
    public static native long rsUtilNativeCropFace(byte[] rgb, int width, int height, int rotation, float[] rect, int format, String outfile);

    public static native long rsUtilNativeSaveImg(byte[] image, int width, int height, int rotation, int format, String outfile);

    public static native long rsUtilNativeSaveIRByteBuffer(ByteBuffer ir, int width, int height, int rotation, int format, String outfile);

    public static native Bitmap rsUtilNativeCropBitmap(byte[] rgb, int width, int height, int rotation, float[] rect, int format);

    public static native String nativeGetDeviceLicense(Context context, String licence);

    public static native long nativeValidateLicenseAuth(String devLic,String path);

    public static native long rsUtilConvertRightAngle(byte[] src, int width, int height, int rotation, byte[] dst);

    /**
     * From API 26, Build.getSerial() needs the READ_PHONE_STATE permission and throws
     * SecurityException without it. Older releases read the Build.SERIAL field.
     */
    public static String getSerial() {
        if (Build.VERSION.SDK_INT >= 26){
            return Build.getSerial();
        } else {
            return Build.SERIAL;
        }
    }
    //detect>>>>safe hat
    public static native long rsInitHelmetDetect(long lHandler);

    public static native long rsUnInitHelmetDetect(long handler);

    public static native long rsRunHelmetDetect(long handler, byte[] rgb, int width, int height, int rotation, float[] landmarks);

    /**
     * Unlike the byte-array helmet call, the Bitmap variant also takes an align handle.
     */
    public static native long rsRunHelmetDetectBitmap(long handler, long aHandler, Bitmap bitmap, int rotation, float[] rect);

    //detect >>>>>>>>>>>>occlusion detect
    public static native long rsInitOcclusionDetect(long lHandler);

    public static native long rsUnInitOcclusionDetect(long handler);

    public static native long rsRunOcclusionDetect(long handler, long aHandler, byte[] rgb, int width, int height, int rotation, float[] rect);

    public static native long rsRunOcclusionDetectBitmap(long handler, long aHandler, Bitmap bitmap, int rotation, float[] rect);

    public static native long rsInitOcclusionDetect940(long lHandler);

    public static native long rsUnInitOcclusionDetect940(long handler);

    /**
     * Unlike the other occlusion calls, the 940 variants take no align handle.
     */
    public static native long rsRunOcclusionDetect940(long handler, byte[] rgb, int width, int height, int rotation, float[] rect);

    public static native long rsRunOcclusionDetectBitmap940(long handler, Bitmap bitmap, int rotation, float[] rect);

    //>>>>>>>>>>>>>>>>>>>356x> >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    public static native long rsInitNPUNet(long licHandler, int method);

    /**
     * RS356x passes the face's five points, and the native side writes its result into result.
     */
    public static native long rsRunNPUNet(long nHandler, long aHandler, int method, byte[] rgb, int width, int height, int rotation, float[] points, float[] result);

    public static native long rsRunNPUNetBitmap(long nHandler, long aHandler, int method, Bitmap bitmap, int angle, float[] points, float[] result);

    /**
     * Must be given the same method id that was used at init.
     */
    public static native long rsUnInitNPUNet(long nHandler, int method);

}
