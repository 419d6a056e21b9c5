/*
 * Public face-recognition entry point that forwards each call to the shared RSFaceRecognitionImp
 * fetched in the constructor, so every RSFaceRecognition object in a process works on one native
 * engine and one album. init registers this wrapper with the implementation's reference count and
 * stores the returned native handle in the inherited handle field; unInit gives that registration
 * back. Overloads without a featureVersion fill in RSConstant.FEATURE_VERSION. Error values such
 * as -1 and null come straight from the implementation.
 */
package quavovik.api.core;

import android.util.Log;

import java.util.List;

import quavovik.api.base.RSInstanceTransaction;
import quavovik.api.enity.YMPerson;
import quavovik.api.info.RSConstant;

public class RSFaceRecognition extends RSInstanceTransaction {
    private static final String TAG = RSFaceRecognition.class.getSimpleName();
    private RSFaceRecognitionImp instance;

    /**
     * getInstance ignores both arguments once the shared instance exists, so a wrapper built later
     * with another db_path still uses the database given first; on first construction a missing
     * path throws Error.
     */
    public RSFaceRecognition(RSLicense licenseInstance, String db_path) {
        instance = RSFaceRecognitionImp.getInstance(licenseInstance, db_path);
    }

    @Override
    public void init() {
        if (instance == null) {
            Log.e(TAG,"RSFaceRecognitionImp initialize fail !");
        } else {
            // The first active user opens the native engine; later users only raise the shared
            // count and get the same handle back, so each init here must be paired with one
            // unInit.
            handle = instance.init(null);
        }
    }

    @Override
    public void unInit() {
        if (instance != null) {
            // Counts one release; the native engine is freed only when releases match the inits
            // made through all wrappers.
            instance.unInit();
        }
    }

    public void setRecognitionConfidence(float confidence) {
        instance.setRecognitionConfidence(confidence);
    }

    public void resetAlbum() {
        instance.resetAlbum();
    }

    public int personCreate(float[] feature, int featureVersion) {
        return instance.personCreate(feature, featureVersion);
    }

    public int personCreate(float[] feature) {
        return instance.personCreate(feature, RSConstant.FEATURE_VERSION);
    }

    public int personCreateWithName(float[] feature, int featureVersion, String name) {
        return instance.personCreateWithName(feature, featureVersion, name);
    }

    public int personCreateWithName(float[] feature, String name) {
        return instance.personCreateWithName(feature, RSConstant.FEATURE_VERSION, name);
    }

    public int personAddFace(int personid, float[] feature, int featureVersion) {
        return instance.personAddFace(personid, feature, featureVersion);
    }

    public int personAddFace(int personid, float[] feature) {
        return instance.personAddFace(personid, feature, RSConstant.FEATURE_VERSION);
    }

    public void setUuid(int personid, String uuid) {
        instance.setUuid(personid, uuid);
    }

    public String getUuid(int personid) {
        return instance.getUuid(personid);
    }

    public int getPersonIdByUuid(String uuid) {
        return instance.getPersonIdByUuid(uuid);
    }

    /**
     * Resolved by scanning every enrolled person's uuid, so the cost grows with album size.
     */
    public int personDelete(String uuid) {
        return instance.personDelete(uuid);
    }

    public int personDelete(int personid) {
        return instance.personDelete(personid);
    }

    public int getFaceCountByPersonId(int personid) {
        return instance.getFaceCountByPersonId(personid);
    }

    public int getAlbumSize() {
        return instance.getAlbumSize();
    }

    public List<YMPerson> findSimilarPerson(float[] feature, int featureVersion) {
        return instance.findSimilarPerson(feature, featureVersion);
    }

    public List<YMPerson> findSimilarPerson(float[] feature) {
        return instance.findSimilarPerson(feature, RSConstant.FEATURE_VERSION);
    }

    public List<Integer> getEnrolledPersonIds() {
        return instance.getEnrolledPersonIds();
    }

    public List<float[]> getFaceFeaturesByPersonId(int personid) {
        return instance.getFaceFeaturesByPersonId(personid);
    }

    public YMPerson faceIdentification(float[] feature, int featureVersion) {
        return instance.faceIdentification(feature, featureVersion);
    }

    public YMPerson faceIdentification(float[] feature) {
        return faceIdentification(feature, RSConstant.FEATURE_VERSION);
    }
}
