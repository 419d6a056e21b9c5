/*
 * Tests the feature wrappers on NV21 frames, Bitmaps and direct gray buffers holding a drawn 128 x
 * 128 face. The same drawing should score 100 wherever it sits, and a face split the other way
 * should score 0. It also covers ID-card and occlusion features, the combined feature-and-liveness
 * call, and the best-frame tracker. That tracker's feature arrives on a later frame and is checked
 * against one taken with RSDeepFace.
 */
package quavovik.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quavovik.api.Frames.H;
import static quavovik.api.Frames.W;
import static quavovik.api.Frames.nv21;
import static quavovik.api.Frames.rect;
import static quavovik.api.Frames.rectOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import quavovik.api.core.RSDeepFace;
import quavovik.api.core.RSLicense;
import quavovik.api.core.RSOptimizationTrackWithFeature;
import quavovik.api.core.RSUtil;
import quavovik.api.enity.FeatureAndLiveness;
import quavovik.api.enity.TraceOptimizationMsg;

/** Features, ID-card and occlusion features, feature with liveness, best frame with feature. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
    private final RSLicense license = Frames.license();

    /** A 128 x 128 face at x, y: bright top, dimmer bottom; "other" splits it left and right. */
    static byte[] face(byte[] frame, int x, int y, boolean other) {
        rect(frame, W, x, y, 128, 128, 240);
        // Luma 240 with the lower half, or with other the right half, at 140, so the two kinds
        // differ only in the split.
        return other ? rect(frame, W, x + 64, y, 64, 128, 140) : rect(frame, W, x, y + 64, 128, 64, 140);
    }

    @Test
    public void sameFaceElsewhereMatchesAndAnotherDoesNot() {
        RSDeepFace deepFace = new RSDeepFace(license);
        deepFace.init();
        float[] here = deepFace.getDeepFaceFeature(face(nv21(0), 40, 40, false), W, H, 0, rectOf(40, 40, 128, 128));
        float[] there = deepFace.getDeepFaceFeature(Frames.bitmap(face(nv21(0), 300, 200, false), W, H), 0, rectOf(300, 200, 128, 128));
        float[] other = deepFace.getDeepFaceFeature(face(nv21(0), 40, 40, true), W, H, 0, rectOf(40, 40, 128, 128));
        ByteBuffer gray = ByteBuffer.allocateDirect(W * H).put(face(new byte[W * H], 100, 100, false));
        // The gray buffer holds the same face at (100, 100) and is expected to match the NV21 one.
        float[] buffer = deepFace.getDeepFaceFeatureByteBuffer(gray, W, H, 0, 1, rectOf(100, 100, 128, 128));
        assertEquals(512, here.length);
        assertEquals(100f, RSUtil.compareFaceFeature(here, there), 0.01f);
        assertEquals(100f, RSUtil.compareFaceFeature(here, buffer), 0.01f);
        // The face split the other way scores 0 against it.
        assertEquals(0f, RSUtil.compareFaceFeature(here, other), 0.01f);
        assertNull(deepFace.getDeepFaceFeature(null, W, H, 0, rectOf(40, 40, 128, 128)));
        // A rect starting at x = 700, past the 640-wide frame, gives null.
        assertNull(deepFace.getDeepFaceFeature(nv21(0), W, H, 0, rectOf(700, 40, 128, 128)));
        deepFace.unInit();
        RSDeepFace again = Frames.releaseAgainAfter(deepFace, new RSDeepFace(license));
        // The second instance's feature matches the first value for value.
        assertArrayEquals(here, again.getDeepFaceFeature(face(nv21(0), 40, 40, false), W, H, 0, rectOf(40, 40, 128, 128)), 0f);
        again.unInit();
    }

    @Test
    public void idCardFeatures() {
        RSDeepFace deepFace = new RSDeepFace(license);
        deepFace.init();
        float[] card = deepFace.getDeepFaceFeatureIdcard(face(nv21(0), 40, 40, false), W, H, 0, rectOf(40, 40, 128, 128));
        // A luma-30 background and a Bitmap source still score 100 against the card feature.
        float[] photo = deepFace.getDeepFaceFeatureIdcard(Frames.bitmap(face(nv21(30), 200, 100, false), W, H), 0, rectOf(200, 100, 128, 128));
        assertEquals(100f, RSUtil.compareFaceFeatureIdcard(card, photo), 0.01f);
        // A null feature makes the comparison return -1.
        assertEquals(-1f, RSUtil.compareFaceFeatureIdcard(card, null), 0f);
        deepFace.unInit();
    }

    @Test
    public void occlusionFeaturesIgnoreTheLowerHalf() {
        RSDeepFace deepFace = new RSDeepFace(license);
        deepFace.init();
        // Rows 104 to 167, the face's lower half, are painted luma 30 as a mask.
        byte[] masked = rect(face(nv21(0), 40, 40, true), W, 40, 104, 128, 64, 30);
        float[] open = deepFace.getDeepFaceOcclusionFeature(face(nv21(0), 40, 40, true), W, H, 0, rectOf(40, 40, 128, 128));
        float[] mask = deepFace.getDeepFaceOcclusionFeature(Frames.bitmap(masked, W, H), 0, rectOf(40, 40, 128, 128));
        assertEquals(100f, RSUtil.compareFaceOcclusionFeature(open, mask), 0.01f);
        float[] plainOpen = deepFace.getDeepFaceFeature(face(nv21(0), 40, 40, true), W, H, 0, rectOf(40, 40, 128, 128));
        float[] plainMask = deepFace.getDeepFaceFeature(masked, W, H, 0, rectOf(40, 40, 128, 128));
        // The plain features of the same two images score below 90, so only the occlusion feature
        // passes over the mask.
        assertTrue(RSUtil.compareFaceFeature(plainOpen, plainMask) < 90);
        deepFace.unInit();
    }

    @Test
    public void featureAndLivenessInOneCall() {
        RSDeepFace deepFace = new RSDeepFace(license);
        deepFace.initWithLiveness();
        byte[] frame = face(nv21(0), 40, 40, false);
        FeatureAndLiveness both = deepFace.getDeepFaceFeatureWithLiveness(frame, W, H, 0, rectOf(40, 40, 128, 128), true, true);
        // Two halves of 240 and 140: standard deviation 50, score 50 / 64.
        assertEquals(0.78125f, both.getLiveness()[0], 1e-4f);
        // The second liveness value is 1 − 0.78125.
        assertEquals(0.21875f, both.getLiveness()[1], 1e-4f);
        FeatureAndLiveness featureOnly = deepFace.getDeepFaceFeatureWithLiveness(frame, W, H, 0, rectOf(40, 40, 128, 128), true, false);
        assertArrayEquals(both.getFeature(), featureOnly.getFeature(), 0f);
        // With the liveness flag false the feature is unchanged and the liveness value is 0.
        assertEquals(0f, featureOnly.getLiveness()[0], 0f);
        assertNull(deepFace.getDeepFaceFeatureWithLiveness(frame, W, H, 0, null, true, true));
        deepFace.unInintWithLiveness();
        RSDeepFace again = new RSDeepFace(license);
        again.initWithLiveness();
        // Releasing the first instance again after the second opened must leave the second
        // working.
        deepFace.unInintWithLiveness();
        assertArrayEquals(both.getFeature(), again.getDeepFaceFeatureWithLiveness(frame, W, H, 0, rectOf(40, 40, 128, 128), true, false).getFeature(), 0f);
        again.unInintWithLiveness();
    }

    @Test
    public void bestFrameComesWithItsFeature() throws InterruptedException {
        RSOptimizationTrackWithFeature track = new RSOptimizationTrackWithFeature(license);
        track.init();
        // Stripes 16 pixels wide alternate luma 240 and 140 across the 128 x 128 face.
        byte[] frame = Frames.stripes(nv21(0), W, 100, 100, 128, 128, 240, 140, 16);
        // This frame counts toward the selection, so two more complete it in assertFeature.
        track.runTrack(frame, W, H, 0);
        // Lets the worker's loop run long enough to be compiled before it is handed a frame.
        Thread.sleep(1000);
        float[] first = assertFeature(track, frame, 0, 2);
        float[] kept = first.clone();
        ByteBuffer gray = ByteBuffer.allocateDirect(W * H).put(face(new byte[W * H], 100, 100, false));
        // A direct gray buffer read as IR is expected to give a first result.
        assertNotNull(track.runTrackByteBuffer(gray, W, H, 0, RSOptimizationTrackWithFeature.OB_BYTEFUFFER_IR).get(0));
        // After unInit() and init() a new worker serves the next selection. At 90 the frame is 480
        // wide and 640 high: [342,100,128,128] is at the edge, [52,480,128,128] is inside.
        track.unInit();
        track.init();
        TraceOptimizationMsg edge = track.runTrack(Frames.stripes(nv21(0), W, 100, 10, 128, 128, 240, 140, 16), W, H, 90);
        assertEquals(1000, edge.getOptimizationData().getHintMsg().getHintCode());
        // Three more frames are still needed after the border frame, so it does not count toward
        // the selection.
        assertFeature(track, Frames.stripes(nv21(0), W, 480, 300, 128, 128, 240, 140, 16), 90, 3);
        // Each selection's feature is an array of its own: the next extraction leaves it as it was.
        assertArrayEquals(kept, first, 0f);
        track.unInit();
        RSOptimizationTrackWithFeature again = Frames.releaseAgainAfter(track, new RSOptimizationTrackWithFeature(license));
        assertNotNull(again.runTrack(frame, W, H, 0));
        again.unInit();
    }

    /** Runs frames until the selection completes, then until its feature comes, which must be RSDeepFace's, and returns that feature. */
    private float[] assertFeature(RSOptimizationTrackWithFeature track, byte[] frame, int rotate, int frames) throws InterruptedException {
        TraceOptimizationMsg selected = null;
        for (int i = 0; i < frames; i++) {
            // Only the last frame's message is kept; it must carry the completed selection.
            selected = track.runTrack(frame, W, H, rotate);
        }
        assertTrue(selected.isHasOptimizationData());
        TraceOptimizationMsg msg = selected;
        // Polls every 10 ms, up to 500 times, for the feature that follows the selection on a
        // later frame.
        for (int i = 0; i < 500 && !msg.isHasFeatureData(); i++) {
            Thread.sleep(10);
            msg = track.runTrack(frame, W, H, rotate);
        }
        assertTrue(msg.isHasFeatureData());
        RSDeepFace deepFace = new RSDeepFace(license);
        deepFace.init();
        // The reference is taken from the same frame and rotation, at the rect the selection
        // chose.
        float[] expected = deepFace.getDeepFaceFeature(frame, W, H, rotate, selected.getOptimizationData().getRect());
        deepFace.unInit();
        assertArrayEquals(expected, msg.getOptimizationData().getFeature(), 0f);
        return msg.getOptimizationData().getFeature();
    }
}
