/*
 * Owns the single process-wide face-recognition engine: a native handle opened on the database
 * directory given at first construction, plus album operations (create person, add face, uuid
 * tagging, delete, listing) and matching of a feature against the album. Construction checks that
 * the directory exists and keeps the license handle. init(String) counts users and opens the
 * engine only for the first, and unInit closes it once releases catch up. Album and matching calls
 * are synchronized on the instance, refuse to run while handle is -1, and turn a nonzero native
 * status from list-filling calls into null.
 */
package quavovik.api.core;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.api.enity.YMPerson;
import quavovik.api.info.RSConstant;
import quavovik.jni.RSFaceJni;

class RSFaceRecognitionImp extends RSInstanceTransaction {
    private static final String TAG = RSFaceRecognitionImp.class.getSimpleName();

    /**
     * 人脸识别实例
     */
    private static volatile RSFaceRecognitionImp instance;
    /**
     * 人脸识别数据库路径
     */
    private String db_path;
    /**
     * 初始化次数
     */
    private int initCount = 0;
    /**
     * 反初始化次数
     */
    private int unInitCount = 0;

    /**
     * 构造函数
     */
    private RSFaceRecognitionImp(RSLicense licenseInstance, String db_path) {
        // The license handle is copied now, so RSLicense.init must already have run; the engine
        // itself is opened only later by init.
        licHandler = licenseInstance.handle;
        this.db_path = db_path;
        // Error thrown in the constructor leaves the singleton unset, so the next getInstance call
        // tries construction again.
        if (!new File(db_path).exists()) throw new Error("dp path not exists!!!");
    }

    /**
     * 获取实例方法
     */
    public static RSFaceRecognitionImp getInstance(RSLicense licenseInstance, String db_path) {
        // Double-checked creation on a volatile field, so no thread sees a half-built instance. The
        // arguments of any later call are ignored.
        if (null == instance) {
            synchronized (RSFaceRecognitionImp.class) {
                if (instance == null) {
                    instance = new RSFaceRecognitionImp(licenseInstance, db_path);
                }
            }
        }
        return instance;
    }

    /**
     * Reference-counted start; the argument is not used. With initCount at 0 the engine is opened;
     * otherwise the count only grows. Three callers give initCount 3 and share one native handle.
     */
    public synchronized long init(String string) {

        if (initCount <= 0) {
            init();
        }
        initCount++;

        return handle;
    }

    /**
     * 初始化识别
     */
    @Override
    public synchronized void init() {
        // Replaces handle without releasing an earlier one; init(String) reaches it only while no
        // user is counted, and calling it directly skips the counter.
        handle = RSFaceJni.rsInitFaceRecognition(licHandler, db_path);
    }

    /**
     * 反初始化人脸识别
     */
    @Override
    public synchronized void unInit() {
        // While handle is -1 the call logs and returns before touching either counter.
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return;
        }
        // Native release happens only when unInit calls match init calls. After two init calls,
        // for example, the second unInit frees it, resets both counters to 0 and sets handle to -1.
        unInitCount++;
        if (initCount == unInitCount) {
            RSFaceJni.rsUnInitFaceRecognition(handle);
            handle = -1;
            initCount = 0;
            unInitCount = 0;
        }
    }

    /**
     * @param confidence
     * @brief 设置识别confidence
     */
    synchronized void setRecognitionConfidence(float confidence) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return;
        }
        // No range check here; the value goes to the native engine unchanged.
        RSFaceJni.rsRecognitionSetConfidence(handle, confidence);
    }

    /**
     * @brief 清空人脸数据库
     */
    synchronized void resetAlbum() {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return;
        }

        // Clears the album of the shared engine, which every RSFaceRecognition wrapper sees.
        RSFaceJni.rsRecognitionResetAlbum(handle);
    }

    /**
     * @param personid[in],指定人的id
     * @param uuid[in],指定人的uuid
     * @brief 设置人脸id对应的uuid
     */
    synchronized void setUuid(final int personid, final String uuid) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return;
        }
        RSFaceJni.rsRecognitionPersonSetUuid(handle, personid, uuid);
    }

    /**
     * @param personid[in],指定人的id
     * @return 该人的uuid
     * @brief 获取人脸personid对应的标识uuid
     */
    synchronized String getUuid(final int personid) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;
        }
        return RSFaceJni.rsRecognitionPersonGetUuid(handle, personid);
    }

    /**
     * @param uuid[in],指定人的uuid
     * @return 对应的personid, 未找到返回-1
     * @brief 根据人脸uuid获取该人脸对应的personid.
     */
    synchronized int getPersonIdByUuid(final String uuid) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        // Lookup reads the uuid of each enrolled id in turn from native code; the first id whose
        // uuid equals the argument wins, and -1 means not found, not started, or listing failed.
        List<Integer> personsId = getEnrolledPersonIds();
        if (null == personsId) {
            return -1;
        }
        String local_uuid = null;
        for (int id : personsId) {
            local_uuid = RSFaceJni.rsRecognitionPersonGetUuid(handle, id);
            if (local_uuid.equals(uuid)) {
                return id;
            }
        }
        return -1;
    }

    /**
     * 根据人的uuid删除人脸
     *
     * @param uuid
     */
    synchronized int personDelete(final String uuid) {
        // Only a positive id is deleted; a lookup result of 0 or below is returned as is without a
        // native call.
        int personid = getPersonIdByUuid(uuid);
        if (personid > 0)
            return personDelete(personid);

        return personid;
    }

    /**
     * 根据personid删除人脸
     *
     * @param personid, 表示要删除的人的id
     */
    synchronized int personDelete(int personid) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        return RSFaceJni.rsRecognitionPersonDelete(handle, personid);
    }

    synchronized int getFaceCountByPersonId(final int personid) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }
        return RSFaceJni.rsGetFaceCountByPersonId(handle, personid);
    }

    /**
     * @return 返回人脸数据库数量
     * @brief 获取人脸数据库的大小，即人脸数量
     */
    synchronized int getAlbumSize() {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return -1;
        }

        return RSFaceJni.rsRecognitionGetAlbumSize(handle);
    }

    /**
     * @return 人脸数据库中所有注册的personid, 出错返回null
     * @brief 获取人脸数据库中所有注册的personid
     */
    synchronized List<Integer> getEnrolledPersonIds() {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;

        }
        // Native code fills this list in place; a nonzero status discards any partial content and
        // yields null, while status 0 with no entries yields an empty list.
        List<Integer> personIds = new ArrayList<Integer>();
        long ret = RSFaceJni.rsGetEnrolledPersonIds(handle, personIds);
        if (ret != 0) {
            personIds = null;
        }
        return personIds;
    }

    /**
     * @param personid[in] 指定人的id
     * @return 该人的人脸特征集合, 出错返回null
     * @brief 获取personid所对应的人脸特征
     */
    synchronized List<float[]> getFaceFeaturesByPersonId(int personid) {
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return null;

        }
        // Same fill-in-place pattern: nonzero status gives null, status 0 gives the list as
        // filled.
        List<float[]> dbFeatures = new ArrayList<float[]>();
        long ret = RSFaceJni.rsGetFaceFeaturesByPersonId(handle, personid, dbFeatures);
        if (ret != 0) {
            dbFeatures = null;
        }

        return dbFeatures;
    }

    /**
     * 检查人脸特征值的合法性
     *
     * @param feature
     */
    private boolean checkFeature(float[] feature) {
        // The handle test comes first, so an uninitialized engine logs that message rather than
        // the feature one.
        if (-1 == handle) {
            Log.e(TAG, "Uninitialized, please initialize first !");
            return false;
        }
        // A feature must be non-null and exactly RSConstant.FEATURE_SIZE long; an array one
        // element short is rejected before any native call.
        if (null == feature || feature.length != RSConstant.FEATURE_SIZE) {
            Log.e(TAG, "feature not permit");

            return false;
        }

        return true;
    }


    /**
     * @param feature[in] 人脸特征
     * @brief 创建新的身份
     */
    synchronized int personCreate(float[] feature) {
        return personCreate(feature, RSConstant.FEATURE_VERSION);
    }

    /**
     * @param feature[in] 人脸特征
     * @brief 创建新的身份
     */
    synchronized int personCreate(float[] feature, int featureVersion) {
        if (!checkFeature(feature)) return -1;

        // The native result is returned unchanged; a rejected feature gives -1.
        return RSFaceJni.rsRecognitionPersonCreate(handle, feature, featureVersion);
    }


    /**
     * 创建新的身份,并设置id名称
     *
     * @param feature   特征值
     * @param name      名称
     * @return error 返回-1
     */

    synchronized int personCreateWithName(float[] feature, int featureVersion, String name) {
        if (!checkFeature(feature)) return -1;

        return RSFaceJni.rsRecognitionPersonCreateWithName(handle, feature, featureVersion, name);
    }

    /**
     * @param personid[in],指定人的id
     * @param feature[in]  人脸特征
     * @brief 向人脸身份添加人脸特征
     */
    synchronized int personAddFace(int personid, float[] feature) {
        if (!checkFeature(feature)) return -1;

        // This overload always sends RSConstant.FEATURE_VERSION.
        return RSFaceJni.rsRecognitionPersonAddFace(handle, personid, feature, RSConstant.FEATURE_VERSION);
    }

    /**
     * @param personid[in],指定人的id
     * @param feature[in]  人脸特征
     * @brief 向人脸身份添加人脸特征
     */
    synchronized int personAddFace(int personid, float[] feature, int featureVersion) {
        if (!checkFeature(feature)) return -1;

        return RSFaceJni.rsRecognitionPersonAddFace(handle, personid, feature, featureVersion);
    }

    synchronized YMPerson faceIdentification(final float[] feature) {
        return faceIdentification(feature, RSConstant.FEATURE_VERSION);
    }

    /**
     * 识别人脸
     *
     * @param feature 人脸特征值
     * @return YMPerson 该人脸匹配的第一个结果
     */
    synchronized YMPerson faceIdentification(final float[] feature, int featureVersion) {
        if (!checkFeature(feature)) return null;
        // Runs the same native search as findSimilarPerson but keeps only index 0; a rejected
        // feature, nonzero status or empty result all give null.
        List<YMPerson> personList = new ArrayList<YMPerson>();
        long error = RSFaceJni.rsFindSimilarPerson(handle, feature, featureVersion, personList);
        if (error != 0) {
            personList = null;
        }
        if (null != personList && personList.size() > 0) {
            return personList.get(0);
        }

        return null;
    }


    /**
     * 人脸识别
     *
     * @param feature 人脸特征值
     * @return List<YMPerson> 该人脸匹配的结果
     */
    synchronized List<YMPerson> findSimilarPerson(final float[] feature) {
        return findSimilarPerson(feature, RSConstant.FEATURE_VERSION);
    }

    /**
     * 人脸识别
     *
     * @param feature 人脸特征值
     * @return List<YMPerson> 该人脸匹配的结果
     */
    synchronized List<YMPerson> findSimilarPerson(final float[] feature, int featureVersion) {
        if (!checkFeature(feature)) return null;

        List<YMPerson> personList = new ArrayList<YMPerson>();
        // Nonzero status gives null; status 0 gives the list as filled, which may be empty.
        long error = RSFaceJni.rsFindSimilarPerson(handle, feature, featureVersion, personList);
        if (error != 0) {
            personList = null;
        }
        return personList;
    }


}
