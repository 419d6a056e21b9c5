/*
 * Walks through a first use of the SDK: it asks for a licence and prints whether a handle came
 * back, prints the SDK version, compares two synthetic features, then converts one to half
 * precision and back.
 */
package quavovik;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import quavovik.api.core.RSLicense;
import quavovik.api.core.RSUtil;

/**
 * README's example: an app's first steps with the SDK, run under Robolectric by
 * `mvn -B test -Dtest=Example` (the suite does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        RSLicense license = RSLicense.getInstance(context, "example-app", "example-key");
        license.init();
        System.out.println("licence: " + (license.handle == -1 ? "refused" : "granted") + " (handle " + license.handle + ")");

        System.out.println("SDK version: " + RSUtil.getSdkVersion());

        // Two 512-value sine curves, the second shifted in phase by 0.3, so the printed similarity
        // is for close but unequal features.
        float[] a = new float[512];
        float[] b = new float[512];
        for (int i = 0; i < 512; i++) {
            a[i] = (float) Math.sin(i * 0.1);
            b[i] = (float) Math.sin(i * 0.1 + 0.3);
        }
        System.out.println("similarity: " + RSUtil.compareFaceFeature(a, b));

        char[] half = RSUtil.convertFeatureToHalf(a);
        float[] back = RSUtil.convertFeatureToFloat(half);
        // Only the first three values are printed, enough to show what the half-precision round
        // trip keeps.
        System.out.println("half round trip: " + Arrays.toString(Arrays.copyOf(a, 3)) + " -> "
                + Arrays.toString(Arrays.copyOf(back, 3)));
    }
}
