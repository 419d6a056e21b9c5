/*
 * Serializable, mutable record of the results for one detected face: its geometry, image measures,
 * attributes, liveness results and identity. Values go in through setters and come out through
 * getters, and arrays are stored and returned by reference, so the caller and this object share
 * them. Gender, gender confidence, age, the three liveness values, personId, helmet and occlusion
 * start at -1. trackId, confidence, beautyScore and faceQuality start at 0, and the arrays and
 * strings start as null.
 */
package quavovik.api.enity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the shape of the class; adding,
 * removing or retyping a field makes instances serialized earlier unreadable.
 */
public class YMFace implements Serializable {
    private float rect[];
    private float[] landmarks;
    private int trackId;
    private float trackConfidence;
    private float blur;//模糊度
    private float brightness;//亮度
    private float emotions[];
    private float aus[];
    private float headpose[];
    private float headOrientations[];//头朝向，合成图左眼，右眼，鼻尖，左嘴角，右嘴角
    private int facialActions[];
    private int gender=-1;//0 女 1男
    private int genderConfidence=-1;//性别置信度
    private int age=-1;
    private int beautyScore;
    /**
     * Has no -1 default, so an unset quality reads as 0.
     */
    private int faceQuality;
    private boolean hasGlass;
    private int liveness=-1;//0：静态活体 1：动态活体 2：非活体 - 1：fail 3：正常追踪
    private int livenessIR=-1;//0：静态活体 1：动态活体 2：非活体 - 1：fail 3：正常追踪
    private int liveness3D=-1;//0：静态活体 1：动态活体 2：非活体 - 1：fail5：未开启
    private boolean isMouthOpen;//嘴巴是否张开
    private boolean isSmile;//是否微笑
    private boolean isEyeClose;//眼睛是否闭合
    /**
     * Stays -1 until setPersonId or setIdentifiedPerson runs; only the second of these also sets
     * confidence.
     */
    private int personId=-1;
    /**
     * Starts at 0 and changes only through setIdentifiedPerson, since it has no setter of its own.
     */
    private int confidence;
    private String personuuid;
    private String name;
    private String customStr;
    private int helmet=-1;
    private int occlusion=-1;

    public boolean isHasGlass() {
        return hasGlass;
    }

    public void setHasGlass(boolean hasGlass) {
        this.hasGlass = hasGlass;
    }

    /**
     * Until a setter runs, the default -1 cannot be told apart from a reported failure, because
     * the field comment lists -1 as the fail code; livenessIR and liveness3D behave the same way.
     */
    public int getLiveness() {
        return liveness;
    }

    public void setLiveness(int liveness) {
        this.liveness = liveness;
    }
    /**
     * The getters and setters for the mouth, smile and eye flags drop the "is" from the field
     * names; for example, setMouthOpen writes isMouthOpen.
     */
    public boolean isMouthOpen() {
        return isMouthOpen;
    }

    public void setMouthOpen(boolean mouthOpen) {
        isMouthOpen = mouthOpen;
    }

    public boolean isSmile() {
        return isSmile;
    }

    public void setSmile(boolean smile) {
        isSmile = smile;
    }

    public String getCustomStr() {
        return customStr;
    }

    public void setCustomStr(String customStr) {
        this.customStr = customStr;
    }


    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    /**
     * Writes the identity and its score in one call so they stay matched; setPersonId on its own
     * leaves any earlier confidence in place.
     */
    public void setIdentifiedPerson(int personId, int confidence) {
        this.personId = personId;
        this.confidence = confidence;
    }

    /**
     * Keeps the caller's array, so later edits to it change this face's rectangle.
     */
    public void setRect(float[] rect) {
        this.rect = rect;
    }

    public void setLandmarks(float[] landmarks) {
        this.landmarks = landmarks;
    }

    public void setEmotions(float[] emotions) {
        this.emotions = emotions;
    }

    /**
     * setAUs writes the field aus, which is read back with getAus.
     */
    public void setAUs(float[] aus) {
        this.aus = aus;
    }

    public void setHeadPose(float[] headpose) {
        this.headpose = headpose;
    }

    public void setHeadOrientations(float[] headOrientations) {
        this.headOrientations = headOrientations;
    }

    /**
     * The setter name is singular, setFacialAction, while the getter is getFacialActions.
     */
    public void setFacialAction(int[] facialActions) {
        this.facialActions = facialActions;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setFaceQuality(int faceQuality) {
        this.faceQuality = faceQuality;
    }

    public void setBeautyScore(int beautyScore) {
        this.beautyScore = beautyScore;
    }

    public float[] getLandmarks() {
        return this.landmarks;
    }

    /**
     * Returns the stored array itself; copy it before changing it if other holders must not see
     * the change.
     */
    public float[] getRect() {
        return this.rect;
    }

    public float[] getEmotions() {
        return this.emotions;
    }

    public float[] getAus() {
        return this.aus;
    }

    public float[] getHeadpose() {
        return this.headpose;
    }

    public int getPersonId() {
        return this.personId;
    }

    public int getConfidence() {
        return this.confidence;
    }

    public float[] getHeadOrientations() {
        return headOrientations;
    }

    public int[] getFacialActions() {
        return facialActions;
    }

    public int getGender() {
        return gender;
    }

    public int getFaceQuality() {
        return faceQuality;
    }

    public int getAge() {
        return age;
    }

    public int getBeautyScore() {
        return beautyScore;
    }

    public int getTrackId() {
        return trackId;
    }

    public float getTrackConfidence() {
        return trackConfidence;
    }

    public void setTrackConfidence(float trackConfidence) {
        this.trackConfidence = trackConfidence;
    }

    public int getGenderConfidence() {
        return genderConfidence;
    }

    public void setGenderConfidence(int genderConfidence) {
        this.genderConfidence = genderConfidence;
    }

    public boolean isEyeClose() {
        return isEyeClose;
    }

    public void setEyeClose(boolean eyeClose) {
        isEyeClose = eyeClose;
    }

    public String getPersonuuid() {
        return personuuid;
    }

    public void setPersonuuid(String personuuid) {
        this.personuuid = personuuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getHelmet() {
        return helmet;
    }

    public void setHelmet(int helmet) {
        this.helmet = helmet;
    }

    public int getOcclusion() {
        return occlusion;
    }

    public void setOcclusion(int occlusion) {
        this.occlusion = occlusion;
    }

    public int getLivenessIR() {
        return livenessIR;
    }

    public void setLivenessIR(int livenessIR) {
        this.livenessIR = livenessIR;
    }

    public int getLiveness3D() {
        return liveness3D;
    }

    public void setLiveness3D(int liveness3D) {
        this.liveness3D = liveness3D;
    }

    /**
     * blur and brightness start at 0.0f and have no separate marker for unset.
     */
    public float getBlur() {
        return blur;
    }

    public void setBlur(float blur) {
        this.blur = blur;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }
}
