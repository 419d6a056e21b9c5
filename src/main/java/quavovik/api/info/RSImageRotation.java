/*
 * Clockwise rotation angles in degrees, the values that the run calls take as rotation or angle.
 */
package quavovik.api.info;

public class RSImageRotation {

    public static final int RS_IMG_CLOCKWISE_ROTATE_0 = 0;
    public static final int RS_IMG_CLOCKWISE_ROTATE_90 = 90;
    public static final int RS_IMG_CLOCKWISE_ROTATE_180 = 180;
    public static final int RS_IMG_CLOCKWISE_ROTATE_270 = 270;
}
