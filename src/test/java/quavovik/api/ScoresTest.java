/*
 * Checks the face attribute, helmet and occlusion scorers and the NPU variants of liveness and
 * feature extraction against synthetic NV21 frames, where the brightness bands drawn decide the
 * expected result. Each scorer is inited, run on both the byte and Bitmap paths, checked on null
 * or unusable input, uninited, and then a second instance is run after the first is released
 * again. The NPU feature nets are compared with RSDeepFace on the same face, and a score of 100
 * shows that both give the same vector.
 */
package quavovik.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static quavovik.api.Frames.H;
import static quavovik.api.Frames.W;
import static quavovik.api.Frames.nv21;
import static quavovik.api.Frames.rect;
import static quavovik.api.Frames.rectOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quavovik.api.core.RSDeepFace;
import quavovik.api.core.RSFaceAttr;
import quavovik.api.core.RSHelmet;
import quavovik.api.core.RSLicense;
import quavovik.api.core.RSOcclusion;
import quavovik.api.core.RSUtil;
import quavovik.api.extra.RSDeepface356x;
import quavovik.api.extra.RSDeepfaceOcclusion356x;
import quavovik.api.extra.RSIRLiveness356x;
import quavovik.api.extra.RSLivenessDetect356x;

/** Attributes, helmet, occlusion and the NPU nets. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
    /**
     * One licence from Frames is shared by every scorer the tests build.
     */
    private final RSLicense license = Frames.license();

    @Test
    public void attributesFollowTheFacesBands() {
        RSFaceAttr attr = new RSFaceAttr(license);
        attr.init();
        // The 100 × 140 face box at (100, 100) gets luma 255 in its upper 70 rows and 51 in its
        // lower 70.
        byte[] frame = rect(rect(nv21(0), W, 100, 100, 100, 70, 255), W, 100, 170, 100, 70, 51);
        // The first seven attributes read the upper band, 255/255 = 1, and the last seven read the
        // lower band, 51/255 = 0.2.
        float[] expected = {1, 1, 1, 1, 1, 1, 1, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f};
        assertArrayEquals(expected, attr.runFaceAttr(frame, W, H, 0, rectOf(100, 100, 100, 140), null), 1e-5f);
        assertArrayEquals(expected, attr.rsRunFaceAttrBitmap(Frames.bitmap(frame, W, H), 0, rectOf(100, 100, 100, 140), null), 1e-5f);
        // A rect cut by the top edge gives the bands of its inside part, [60,0,84,140].
        byte[] top = rect(rect(nv21(0), W, 60, 0, 84, 70, 255), W, 60, 70, 84, 70, 51);
        // The box (60, -28, 84, 168) spans rows -28 to 140, so clipping it to the frame leaves
        // [60, 0, 84, 140], which splits at row 70 like the bands drawn.
        assertArrayEquals(expected, attr.runFaceAttr(top, W, H, 0, rectOf(60, -28, 84, 168), null), 1e-5f);
        // A null bitmap or a null face box yields null.
        assertNull(attr.rsRunFaceAttrBitmap(null, 0, rectOf(100, 100, 100, 140), null));
        assertNull(attr.runFaceAttr(frame, W, H, 0, null, null));
        attr.unInit();
        RSFaceAttr again = Frames.releaseAgainAfter(attr, new RSFaceAttr(license));
        assertArrayEquals(expected, again.runFaceAttr(frame, W, H, 0, rectOf(100, 100, 100, 140), null), 1e-5f);
        again.unInit();
    }

    @Test
    public void helmetIsABrightRegionAboveTheFace() {
        RSHelmet helmet = new RSHelmet(license);
        helmet.init();
        // A 100 × 50 patch of luma 220 fills rows 100 to 150, just above the face whose corners
        // are (100, 150) and (200, 250).
        byte[] hat = rect(nv21(0), W, 100, 100, 100, 50, 220);
        float[] points = {100, 150, 200, 250};
        assertEquals(1, helmet.getHelmet(hat, W, H, 0, points));
        assertEquals(0, helmet.getHelmet(nv21(0), W, H, 0, points));
        // rectOf(100, 150, 100, 100) gives as x, y, width and height the same box that the corner
        // points give.
        assertEquals(1, helmet.getHelmetBitmap(Frames.bitmap(hat, W, H), 0, rectOf(100, 150, 100, 100)));
        // A face at the top edge has no room above it for a helmet and gives -1, as does a null
        // frame.
        assertEquals(-1, helmet.getHelmet(hat, W, H, 0, new float[]{100, 0, 200, 100}));
        assertEquals(-1, helmet.getHelmet(null, W, H, 0, points));
        helmet.unInit();
        RSHelmet again = Frames.releaseAgainAfter(helmet, new RSHelmet(license));
        assertEquals(1, again.getHelmetBitmap(Frames.bitmap(hat, W, H), 0, rectOf(100, 150, 100, 100)));
        again.unInit();
    }

    @Test
    public void maskIsADarkLowerThird() {
        RSOcclusion occlusion = new RSOcclusion(license);
        occlusion.init();
        // The 90 × 90 face is luma 220 in its top 60 rows and 40 in its bottom 30, so its lower
        // third is dark.
        byte[] masked = rect(rect(nv21(0), W, 100, 100, 90, 60, 220), W, 100, 160, 90, 30, 40);
        assertEquals(1, occlusion.getOcclusion(masked, W, H, 0, rectOf(100, 100, 90, 90)));
        // A uniformly bright face shows no mask.
        assertEquals(0, occlusion.getOcclusionBitmap(Frames.bitmap(nv21(220), W, H), 0, rectOf(100, 100, 90, 90)));
        assertEquals(-1, occlusion.getOcclusion(masked, W, H, 0, null));
        occlusion.unInit();
        RSOcclusion again = Frames.releaseAgainAfter(occlusion, new RSOcclusion(license));
        assertEquals(1, again.getOcclusion(masked, W, H, 0, rectOf(100, 100, 90, 90)));
        again.unInit();
    }

    @Test
    public void npuNets() {
        byte[] textured = LivenessTest.textured(nv21(0), 100, 100, 128);
        float[] points = {100, 100, 228, 228};
        RSLivenessDetect356x rgb = new RSLivenessDetect356x(license);
        rgb.init();
        // run returns a boxed value, cast to int here: 1 means live and 0 means not live, and
        // after unInit run returns null.
        assertEquals(1, (int) rgb.run(textured, W, H, 0, points));
        assertEquals(0, (int) rgb.run(nv21(200), W, H, 0, points));
        rgb.unInit();
        assertNull(rgb.run(textured, W, H, 0, points));
        RSLivenessDetect356x again = Frames.releaseAgainAfter(rgb, new RSLivenessDetect356x(license));
        assertEquals(1, (int) again.run(textured, W, H, 0, points));
        again.unInit();
        RSIRLiveness356x ir = new RSIRLiveness356x(license);
        ir.init();
        assertEquals(1, (int) ir.run(Frames.bitmap(textured, W, H), 0, points));
        assertNull(ir.run(null, 0, points));
        assertNull(ir.run(Frames.bitmap(textured, W, H), 0, null));
        ir.unInit();

        // The same face image feeds both the core nets and the NPU nets, so their features should
        // compare at 100.
        byte[] face = FeaturesTest.face(nv21(0), 100, 100, true);
        RSDeepFace deepFace = new RSDeepFace(license);
        deepFace.init();
        float[] plain = deepFace.getDeepFaceFeature(face, W, H, 0, rectOf(100, 100, 128, 128));
        float[] occluded = deepFace.getDeepFaceOcclusionFeature(face, W, H, 0, rectOf(100, 100, 128, 128));
        deepFace.unInit();
        RSDeepface356x net = new RSDeepface356x(license);
        net.init();
        float[] npu = net.run(face, W, H, 0, points);
        // The NPU feature has 512 values and scores within 0.01 of 100 against the core feature.
        assertEquals(512, npu.length);
        assertEquals(100f, RSUtil.compareFaceFeature(plain, npu), 0.01f);
        net.unInit();
        RSDeepfaceOcclusion356x occlusionNet = new RSDeepfaceOcclusion356x(license);
        occlusionNet.init();
        // Occlusion features are compared with compareFaceOcclusionFeature rather than
        // compareFaceFeature.
        assertEquals(100f, RSUtil.compareFaceOcclusionFeature(occluded, occlusionNet.run(Frames.bitmap(face, W, H), 0, points)), 0.01f);
        occlusionNet.unInit();
    }
}
