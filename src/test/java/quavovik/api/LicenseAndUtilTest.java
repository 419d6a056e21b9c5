/*
 * Checks, under Robolectric, that the licence refuses the test credentials, that version and
 * serial are reported, that feature comparison scores the angle between two vectors, and that
 * float features go to IEEE half precision with round-to-nearest-even and come back.
 */
package quavovik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quavovik.api.core.RSLicense;
import quavovik.api.core.RSUtil;
import quavovik.jni.RSFaceJni;

/** The licence, the version and serial, comparison and half floats. */
@RunWith(RobolectricTestRunner.class)
public class LicenseAndUtilTest {

    @Test
    public void licenceIsRefused() {
        RSLicense license = RSLicense.getInstance(RuntimeEnvironment.getApplication(), "app", "key");
        license.init();
        // With the "app" and "key" credentials, init leaves the handle at -1, and getDeviceContent
        // and validateLicenseAuth then report failure as null and -1.
        assertEquals(-1, license.handle);
        license.unInit();
        assertNull(license.getDeviceContent(RuntimeEnvironment.getApplication(), "content"));
        assertEquals(-1, license.validateLicenseAuth("licence", "auth"));
    }

    @Test
    public void versionAndSerial() {
        assertTrue(RSUtil.getSdkVersion().contains("stand-in"));
        assertNotNull(RSFaceJni.getSerial());
    }

    @Test
    public void compareFollowsTheAngleOfTheFeatures() {
        float[] a = {1, 0, 0, 0};
        float[] b = {1, 1, 0, 0};
        // The score is 100 times the cosine: identical vectors give 100, a 45-degree pair gives
        // 100 × 0.7071 = 70.71, and opposite vectors give 0.
        assertEquals(100f, RSUtil.compareFaceFeature(a, a), 1e-3f);
        assertEquals(70.71f, RSUtil.compareFaceFeatureForTest(a, b), 0.01f);
        assertEquals(0f, RSUtil.compareFaceFeature(a, new float[]{-1, 0, 0, 0}), 1e-3f);
        // A null feature or a length mismatch (4 against 3) returns -1 rather than a score.
        assertEquals(-1f, RSUtil.compareFaceFeature(null, a), 0f);
        assertEquals(-1f, RSUtil.compareFaceFeatureForTest(a, new float[3]), 0f);
    }

    @Test
    public void halfFloatsRoundToNearestEven() {
        float[] values = {1f, -2.5f, 65504f, 1 + 1 / 2048f, 1 + 3 / 2048f, 5.96e-8f, 1e6f};
        char[] half = RSUtil.convertFeatureToHalf(values);
        assertEquals(0x3c00, half[0]);
        assertEquals(0xc100, half[1]);
        assertEquals(0x7bff, half[2]);
        // 1 + 1/2048 lies halfway between 1 and the next half 1 + 1/1024, so ties-to-even keeps
        // 0x3c00; 1 + 3/2048 lies halfway between 0x3c01 and 0x3c02 and goes to the even 0x3c02.
        assertEquals(0x3c00, half[3]);
        assertEquals(0x3c02, half[4]);
        // 5.96e-8 is about 2^-24, the smallest subnormal half, and 1e6 is past the largest finite
        // half 65504 (0x7bff), so it becomes infinity 0x7c00.
        assertEquals(0x0001, half[5]);
        assertEquals(0x7c00, half[6]);
        float[] back = RSUtil.convertFeatureToFloat(half);
        assertEquals(-2.5f, back[1], 0f);
        // Back in float, the rounded 0x3c02 reads as 1 + 2/1024, not the 1 + 3/2048 that went in.
        assertEquals(1 + 2 / 1024f, back[4], 0f);
        assertEquals(Float.POSITIVE_INFINITY, back[6], 0f);
    }
}
