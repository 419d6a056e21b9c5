/*
 * Tests the detection, alignment, tracking, quality and availability wrappers on synthetic 640 x
 * 480 NV21 frames in which faces are uniform rectangles drawn into the luma plane. Every wrapper
 * shares the test licence. Several tests end by opening a second wrapper and releasing the first
 * one again through Frames.releaseAgainAfter, then checking that the second still works. At
 * rotation 90 the frame counts as 480 x 640, so expected rects are given in rotated coordinates.
 */
package quavovik.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import quavovik.api.core.RSAlign;
import quavovik.api.core.RSDetect;
import quavovik.api.core.RSDetectDark;
import quavovik.api.core.RSFaceAvailability;
import quavovik.api.core.RSFaceQuality;
import quavovik.api.core.RSLicense;
import quavovik.api.core.RSOptimizationTrack;
import quavovik.api.core.RSTrack;
import quavovik.api.enity.FaceAvailabilityInfo;
import quavovik.api.enity.TraceOptimizationMsg;
import quavovik.api.enity.YMFace;
import quavovik.api.info.RSConstant;

/** Detection, landmarks, tracking, best-frame selection, quality and availability. */
@RunWith(RobolectricTestRunner.class)
public class FacesTest {
    private final RSLicense license = Frames.license();

    private static byte[] twoFaces() {
        // Two faces on luma 20: 120 x 150 at (100, 80) and 20 x 20 at (400, 300), both luma 200.
        return rect(rect(nv21(20), W, 100, 80, 120, 150, 200), W, 400, 300, 20, 20, 200);
    }

    @Test
    public void detectFindsBrightFacesAndTheDistanceSetsTheSmallest() {
        RSDetect detect = new RSDetect(license);
        // Before init() detection is expected to give null, not an empty list.
        assertNull(detect.runDetect(twoFaces(), W, H, 0));
        detect.init();
        List<YMFace> faces = detect.runDetect(twoFaces(), W, H, 0);
        assertEquals(2, faces.size());
        // The large face is expected first, with exactly its drawn rect.
        assertArrayEquals(rectOf(100, 80, 120, 150), faces.get(0).getRect(), 0f);
        assertEquals(2, detect.runDetect(Frames.bitmap(twoFaces(), W, H), 0).size());
        // At rotation 90: x = 480 − 80 − 150 = 250, y = 100, and width and height swap to 150 and
        // 120.
        assertArrayEquals(rectOf(250, 100, 150, 120), detect.runDetect(twoFaces(), W, H, 90).get(0).getRect(), 0f);
        assertNull(detect.runDetect((byte[]) null, W, H, 0));
        // W x H bytes hold only the luma plane, short of the W x H x 3 / 2 an NV21 frame needs,
        // and give null.
        assertNull(detect.runDetect(new byte[W * H], W, H, 0));
        detect.unInit();

        // Set between unInit() and init(); with the near distance type one of the two faces is
        // expected to be missed.
        detect.setDistanceType(RSConstant.DISTANCE_TYPE_NEAR);
        detect.init();
        assertEquals(1, detect.runDetect(twoFaces(), W, H, 0).size());
        detect.unInit();
        RSDetect again = Frames.releaseAgainAfter(detect, new RSDetect(license));
        // The second detector was opened before the first was released again, and still finds both
        // faces.
        assertEquals(2, again.runDetect(twoFaces(), W, H, 0).size());
        again.unInit();
    }

    @Test
    public void darkDetectorFindsDimFaces() {
        // A luma-90 face on luma 10: found by the dark detector, while RSDetect finds nothing, as
        // the end of the test checks.
        byte[] dim = rect(nv21(10), W, 50, 50, 80, 80, 90);
        RSDetectDark dark = new RSDetectDark(license);
        dark.init();
        assertArrayEquals(rectOf(50, 50, 80, 80), dark.runDetect(dim, W, H, 0).get(0).getRect(), 0f);
        dark.unInit();
        RSDetectDark again = Frames.releaseAgainAfter(dark, new RSDetectDark(license));
        assertEquals(1, again.runDetect(dim, W, H, 0).size());
        again.unInit();
        RSDetect detect = new RSDetect(license);
        detect.init();
        assertTrue(detect.runDetect(dim, W, H, 0).isEmpty());
        detect.unInit();
    }

    @Test
    public void alignGivesLandmarksAndHeadpose() {
        // Left half bright, right half dimmer: the face is turned.
        byte[] frame = rect(rect(nv21(0), W, 100, 100, 50, 100, 255), W, 150, 100, 50, 100, 130);
        RSAlign align = new RSAlign(license);
        align.init();
        YMFace face = align.runFaceAlign(frame, W, H, 0, rectOf(100, 100, 100, 100));
        // Without a rect alignment gives null; after unInit() it gives null even with one.
        assertNull(align.runFaceAlign(frame, W, H, 0, null));
        align.unInit();
        assertNull(align.runFaceAlign(frame, W, H, 0, rectOf(100, 100, 100, 100)));
        float[] points = face.getLandmarks();
        assertEquals(130f, points[14], 1e-3f);
        assertEquals(170f, points[20], 1e-3f);
        assertEquals(140f, points[15], 1e-3f);
        assertEquals(-58.4f, face.getHeadpose()[2], 0.1f);
        assertEquals(0f, face.getHeadpose()[1], 1e-3f);
    }

    @Test
    public void trackKeepsIdsAndFollowsTheDetectCycle() {
        RSTrack track = new RSTrack(license);
        // -1 before init(), while bad cycles after init() give -2, so the two errors stay apart.
        assertEquals(-1, track.setDetectCycle(1, 1));
        track.init();
        List<YMFace> first = track.runTrack(rect(nv21(0), W, 100, 100, 100, 100, 200), W, H, 0);
        // The first face moves by (10, 5) and keeps track id 1; a new face at (400, 300) gets id
        // 2.
        List<YMFace> moved = track.runTrack(rect(rect(nv21(0), W, 110, 105, 100, 100, 200), W, 400, 300, 50, 50, 200), W, H, 0);
        assertEquals(1, first.get(0).getTrackId());
        assertEquals(1, moved.get(0).getTrackId());
        assertEquals(2, moved.get(1).getTrackId());

        assertEquals(-2, track.setDetectCycle(0, 1));
        assertEquals(-2, track.setDetectCycle(1, 21));
        // (3, 2) is accepted after (0, 1) and (1, 21) are refused, and getDetectCycle() writes it
        // into the two-element array.
        assertEquals(0, track.setDetectCycle(3, 2));
        int[] cycle = new int[2];
        assertEquals(0, track.getDetectCycle(cycle));
        assertArrayEquals(new int[]{3, 2}, cycle);
        track.runTrack(rect(nv21(0), W, 300, 200, 60, 60, 200), W, H, 0);
        // The empty frame still yields the face of the frame before, with its rect and the next
        // track id, 3.
        List<YMFace> cached = track.runTrack(nv21(0), W, H, 0);
        assertArrayEquals(rectOf(300, 200, 60, 60), cached.get(0).getRect(), 0f);
        assertEquals(3, cached.get(0).getTrackId());
        track.unInit();
        RSTrack again = Frames.releaseAgainAfter(track, new RSTrack(license));
        assertEquals(0, again.setDetectCycle(1, 1));
        again.unInit();
    }

    @Test
    public void tracksOnByteBuffers() {
        ByteBuffer bgr = ByteBuffer.allocateDirect(W * H * 3);
        for (int y = 50; y < 150; y++) {
            for (int x = 60; x < 160; x++) {
                // Absolute puts leave the position at 0 and set only the blue and green bytes of
                // each pixel of the 100 x 100 square.
                bgr.put((y * W + x) * 3, (byte) 255).put((y * W + x) * 3 + 1, (byte) 255);
            }
        }
        ByteBuffer ir = ByteBuffer.allocateDirect(W * H).put(rect(new byte[W * H], W, 10, 20, 40, 40, 200));
        RSTrack track = new RSTrack(license);
        track.init();
        // Blue and green only: luma 225.
        assertArrayEquals(rectOf(60, 50, 100, 100), track.runTrackByteBuffer(bgr, W, H, 0, RSTrack.OB_BYTEFUFFER_COLOR).get(0).getRect(), 0f);
        // A heap buffer from allocate() rather than allocateDirect() is expected to give null.
        assertNull(track.runTrackByteBuffer(ByteBuffer.allocate(W * H), W, H, 0, RSTrack.OB_BYTEFUFFER_IR));
        track.unInit();
        RSOptimizationTrack optimization = new RSOptimizationTrack(license);
        optimization.init();
        // At rotation 90 the IR face [10, 20, 40, 40] becomes x = 480 − 20 − 40 = 420, y = 10.
        assertArrayEquals(rectOf(420, 10, 40, 40), optimization.runTrackByteBuffer(ir, W, H, 90, RSOptimizationTrack.OB_BYTEFUFFER_IR).get(0).getRect(), 0f);
        optimization.unInit();
    }

    @Test
    public void npuTrackerKeepsItsFrameSize() {
        RSTrack track = new RSTrack(license);
        track.initNpu(W, H);
        assertEquals(1, track.runTrackNpu(rect(nv21(0), W, 100, 100, 100, 100, 200), W, H, 0).size());
        // initNpu() took W x H, so a 320 x 240 frame gives null.
        assertNull(track.runTrackNpu(new byte[320 * 240 * 3 / 2], 320, 240, 0));
        track.unInitNpu();
        RSTrack again = new RSTrack(license);
        again.initNpu(W, H);
        // Releasing the first NPU tracker again, after another was opened, must leave the second
        // working.
        track.unInitNpu();
        assertEquals(1, again.runTrackNpu(rect(nv21(0), W, 100, 100, 100, 100, 200), W, H, 0).size());
        again.unInitNpu();
    }

    @Test
    public void optimizationCompletesAfterLimitSizeFrames() {
        RSOptimizationTrack optimization = new RSOptimizationTrack(license);
        optimization.init();
        // Luma 204 scores quality 6 and luma 255 scores 10, as qualityFollowsBrightness checks.
        byte[] face = rect(nv21(0), W, 100, 100, 100, 100, 204);
        assertFalse(optimization.runTrack(face, W, H, 0).isHasOptimizationData());
        // While the selection runs the hint code is 1003.
        TraceOptimizationMsg second = optimization.runTrack(rect(nv21(0), W, 100, 100, 100, 100, 255), W, H, 0);
        assertEquals(1003, second.getOptimizationData().getHintMsg().getHintCode());
        // The third frame completes the selection: its data carry the luma-255 frame's quality 10,
        // while the current face is 6.
        TraceOptimizationMsg third = optimization.runTrack(face, W, H, 0);
        assertTrue(third.isHasOptimizationData());
        assertEquals(10, third.getOptimizationData().getFaceQuality());
        assertEquals(6, third.getFaces().get(0).getFaceQuality());
        // The next frame starts a new selection, counted as 1.
        assertEquals(1, optimization.runTrack(face, W, H, 0).getOptimizationData().getAnalizeCount());
        optimization.unInit();
        RSOptimizationTrack again = Frames.releaseAgainAfter(optimization, new RSOptimizationTrack(license));
        assertEquals(1003, again.runTrack(face, W, H, 0).getOptimizationData().getHintMsg().getHintCode());
        again.unInit();
    }

    @Test
    public void optimizationRejectsBorderAngleAndLowQuality() {
        RSOptimizationTrack optimization = new RSOptimizationTrack(license);
        optimization.init();
        // At 90 the frame is 480 wide and 640 high: [100,500,100,100] is inside, [370,100,100,100] is not.
        assertEquals(1003, optimization.runTrack(rect(nv21(0), W, 500, 280, 100, 100, 204), W, H, 90).getOptimizationData().getHintMsg().getHintCode());
        assertEquals(1000, optimization.runTrack(rect(nv21(0), W, 100, 10, 100, 100, 204), W, H, 90).getOptimizationData().getHintMsg().getHintCode());
        // Five pixels from the left edge gives 1000 like the rotated case above; the half-dim face
        // gives 1001 and luma 140, quality 1, gives 1002.
        assertEquals(1000, hint(optimization, rect(nv21(0), W, 5, 100, 100, 100, 204)));
        assertEquals(1001, hint(optimization, rect(rect(nv21(0), W, 100, 100, 50, 100, 255), W, 150, 100, 50, 100, 130)));
        assertEquals(1002, hint(optimization, rect(nv21(0), W, 100, 100, 100, 100, 140)));
        // A frame with no face gives null rather than a message.
        assertNull(optimization.runTrack(nv21(0), W, H, 0));
        optimization.setUseOptimization(false);
        // With optimization off a good face gives 1004 and completes nothing.
        assertEquals(1004, hint(optimization, rect(nv21(0), W, 100, 100, 100, 100, 204)));
        optimization.unInit();
    }

    private static int hint(RSOptimizationTrack optimization, byte[] frame) {
        // Returns the hint code of one frame after checking that the frame completed no selection.
        TraceOptimizationMsg msg = optimization.runTrack(frame, W, H, 0);
        assertFalse(msg.isHasOptimizationData());
        return msg.getOptimizationData().getHintMsg().getHintCode();
    }

    @Test
    public void qualityFollowsBrightness() {
        RSFaceQuality quality = new RSFaceQuality(license);
        quality.init();
        float[] points = {100, 100, 199, 199};
        // Quality follows the face's luma: 255 gives 10, 204 gives 6 and 140 gives 1.
        assertEquals(10, quality.getFaceQuality(rect(nv21(0), W, 100, 100, 100, 100, 255), W, H, 0, points));
        assertEquals(6, quality.getFaceQuality(rect(nv21(0), W, 100, 100, 100, 100, 204), W, H, 0, points));
        assertEquals(1, quality.getFaceQualityBitmap(Frames.bitmap(rect(nv21(0), W, 100, 100, 100, 100, 140), W, H), 0, points));
        ByteBuffer gray = ByteBuffer.allocateDirect(W * H).put(rect(new byte[W * H], W, 100, 100, 100, 100, 255));
        // A W x H gray buffer read as IR scores like the NV21 frame of the same luma.
        assertEquals(10, quality.rsGetFaceQualityScoreByteBuffer(gray, W, H, 0, RSTrack.OB_BYTEFUFFER_IR, points));
        assertEquals(-1, quality.getFaceQuality(null, W, H, 0, points));
        // A null frame or null points give -1.
        assertEquals(-1, quality.getFaceQuality(nv21(0), W, H, 0, null));
        quality.unInit();
        RSFaceQuality again = Frames.releaseAgainAfter(quality, new RSFaceQuality(license));
        assertEquals(10, again.getFaceQuality(rect(nv21(0), W, 100, 100, 100, 100, 255), W, H, 0, points));
        again.unInit();
    }

    @Test
    public void availabilityGatesTracks() {
        RSAlign align = new RSAlign(license);
        align.init();
        RSFaceAvailability availability = new RSFaceAvailability(license);
        availability.init();
        byte[] bright = rect(nv21(0), W, 100, 100, 150, 100, 255);
        YMFace face = align.runFaceAlign(bright, W, H, 0, rectOf(100, 100, 150, 100));
        // The 150-wide aligned face is expected to give a pupil distance of 60 pixels.
        assertEquals(60f, availability.getPupilDistance(face), 0f);

        face.setTrackId(1);
        HashMap<Integer, FaceAvailabilityInfo> map = check(availability, bright, 0, face);
        // Results are keyed by track id, so the id set on the face picks the entry.
        assertTrue(map.get(1).isRecognition);
        assertEquals(10, map.get(1).faceQuality);

        byte[] dim = rect(nv21(0), W, 100, 100, 150, 100, 160);
        YMFace dimFace = align.runFaceAlign(dim, W, H, 0, rectOf(100, 100, 150, 100));
        dimFace.setTrackId(2);
        // The dim face under track id 2 is refused on its first two checks and allowed on the
        // third.
        assertFalse(check(availability, dim, 0, dimFace).get(2).isRecognition);
        assertFalse(check(availability, dim, 0, dimFace).get(2).isRecognition);
        assertTrue(check(availability, dim, 0, dimFace).get(2).isRecognition);

        YMFace small = align.runFaceAlign(bright, W, H, 0, rectOf(100, 100, 100, 100));
        small.setTrackId(3);
        // The narrower 100-wide rect gives the pupil-distance message instead of a result.
        assertEquals("瞳距小于50px", check(availability, bright, 0, small).get(3).info);
        // A dimmer right quarter of the face, luma 130, gives the angle message.
        YMFace turned = align.runFaceAlign(rect(bright, W, 175, 100, 75, 100, 130), W, H, 0, rectOf(100, 100, 150, 100));
        turned.setTrackId(4);
        assertEquals("角度不佳", check(availability, bright, 0, turned).get(4).info);

        // 640 x 480 at 90: 460 across and 620 down.
        availability.setBorderLimit(20);
        byte[] white = nv21(255);
        YMFace low = align.runFaceAlign(white, W, H, 0, rectOf(100, 400, 150, 70));
        low.setTrackId(5);
        // The rect's bottom, 400 + 70 = 470, lies within 20 of the 480-pixel height: at 0 the edge
        // message and no recognition are expected, at 90 recognition.
        assertEquals("人脸位于边缘", check(availability, white, 0, low).get(5).info);
        assertFalse(check(availability, white, 0, low).get(5).isRecognition);
        assertTrue(check(availability, white, 90, low).get(5).isRecognition);
        availability.unInit();
        RSFaceAvailability again = Frames.releaseAgainAfter(availability, new RSFaceAvailability(license));
        // The second instance, opened before the first was released again, still scores the white
        // face 10.
        assertEquals(10, check(again, white, 0, low).get(5).faceQuality);
        again.unInit();
        align.unInit();
    }

    private static HashMap<Integer, FaceAvailabilityInfo> check(RSFaceAvailability availability, byte[] frame, int rotate, YMFace face) {
        // Passes null as the second frame and true for the flag, with one face per call.
        return availability.faceAvailabilityCheck(frame, null, W, H, rotate, true, Collections.singletonList(face));
    }
}
