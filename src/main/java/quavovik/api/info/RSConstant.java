package quavovik.api.info;

public class RSConstant {
    public static final int DB_MAX_SIZE = 10000;
    //face feature size
    public static final int FEATURE_SIZE = 512;
    public static final float DISTANCE_TYPE_NEAR = 40;
    public static final float DISTANCE_TYPE_MID = 80;
    public static final float DISTANCE_TYPE_FAR = 120;


    /**
     * low light mode, high efficiency
     */
    public static final int RM_GS_MODE0 = 0;
    /**
     * no ir detection mode
     */
    public static final int RM_GS_MODE1 = 1;
    /**
     * normal light mode, higher stability
     */
    public static final int RM_GS_MODE2 = 2;

    /**
     * Two separate values, one for each feature family. Do not let them collide.
     */
    public static final int FEATURE_VERSION = 200;
    public static final int FEATURE_VERSION_OCCLUSION = 201;

}
