/*
 * Drives the RGB, IR, IR 940 and 3D liveness checks of RSLivenessDetect with synthetic frames from
 * Frames and asserts their codes: 0 for live, 2 for not live, and -1 when a check is not
 * initialised or its input is refused. Each check must be inited before it runs and uninited
 * after. Striped texture in the face box counts as live at a 0.5 confidence while flat patches do
 * not, and the confidence setters move that line. Each test also checks that a second instance
 * still answers after the first one is released again.
 */
package quavovik.api;

import static org.junit.Assert.assertEquals;
import static quavovik.api.Frames.H;
import static quavovik.api.Frames.W;
import static quavovik.api.Frames.nv21;
import static quavovik.api.Frames.rect;
import static quavovik.api.Frames.rectOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import quavovik.api.core.RSLivenessDetect;

/** RGB, IR, IR 940 and 3D liveness. */
@RunWith(RobolectricTestRunner.class)
public class LivenessTest {
    /**
     * The face box used throughout, 128 pixels square at (100, 100), the same place where the
     * stripes are drawn unless a test shifts them.
     */
    private static final float[] FACE = rectOf(100, 100, 128, 128);
    private final RSLivenessDetect liveness = new RSLivenessDetect(Frames.license());

    /** Stripes of 240 and 140: texture score 50 / 64. */
    static byte[] textured(byte[] frame, int x, int y, int w) {
        return Frames.stripes(frame, W, x, y, w, 128, 240, 140, 8);
    }

    @After
    public void defaults() {
        liveness.setRGBLivenessConfidence(0.5f);
        liveness.setIRLivenessConfidence(0.5f);
        liveness.set3DLivenessConfidence(0.5f);
    }

    @Test
    public void rgbTextureIsLiveAndTheConfidenceMovesTheLine() {
        // Before init, the RGB check returns -1.
        assertEquals(-1, liveness.runLivenessDetect(nv21(0), W, H, 0, FACE));
        liveness.init();
        // The IR inits keep their own handles and leave the RGB one alone.
        liveness.initInfrared();
        liveness.initInfrared940();
        // The stripes score 50/64 ≈ 0.78, above 0.5, so they are live; a uniform patch of 200 has
        // no texture and gives 2.
        assertEquals(0, liveness.runLivenessDetect(textured(nv21(0), 100, 100, 128), W, H, 0, FACE));
        assertEquals(2, liveness.runLivenessDetect(rect(nv21(0), W, 100, 100, 128, 128, 200), W, H, 0, FACE));
        assertEquals(0, liveness.runLivenessDetectBitmap(Frames.bitmap(textured(nv21(0), 100, 100, 128), W, H), 0, FACE));
        assertEquals(0, liveness.setRGBLivenessConfidence(0.9f));
        // At 0.9 the same 0.78 score falls below the line, and the result turns to 2.
        assertEquals(2, liveness.runLivenessDetect(textured(nv21(0), 100, 100, 128), W, H, 0, FACE));
        // A face box starting at x = 700 lies beyond the frame's width and gives -1.
        assertEquals(-1, liveness.runLivenessDetect(nv21(0), W, H, 0, rectOf(700, 0, 10, 10)));
        liveness.unInit();
        RSLivenessDetect again = Frames.releaseAgainAfter(liveness, new RSLivenessDetect(Frames.license()));
        assertEquals(2, again.runLivenessDetect(rect(nv21(0), W, 100, 100, 128, 128, 200), W, H, 0, FACE));
        again.unInit();
        liveness.unInitInfrared();
        liveness.unInitInfrared940();
    }

    @Test
    public void infraredNeedsAMatchingFaceInTheIrFrame() {
        assertEquals(-1, liveness.runLivenessDetectInfrared(nv21(0), W, H, 0, FACE));
        liveness.initInfrared();
        assertEquals(0, liveness.runLivenessDetectInfrared(textured(nv21(0), 100, 100, 128), W, H, 0, FACE));
        // A frame that is flat at 140 everywhere has no textured face and is not live.
        assertEquals(2, liveness.runLivenessDetectInfrared(rect(nv21(0), W, 0, 0, W, H, 140), W, H, 0, FACE));
        byte[] shifted = textured(nv21(0), 140, 100, 128);
        // These IR stripes start at x = 140, 40 pixels off the RGB box, which is 40/128 ≈ 0.31 of
        // its width: a limit of 0.5 accepts that and 0.2 refuses it.
        assertEquals(0, liveness.runLivenessDetectInfrared(shifted, W, H, 0, FACE, 0.5f, 0.5f));
        assertEquals(2, liveness.runLivenessDetectInfrared(shifted, W, H, 0, FACE, 0.2f, 0.5f));
        byte[] narrower = textured(nv21(0), 114, 100, 100);
        // These stripes are 100 wide and centred like the box, 28/128 ≈ 0.22 narrower, so a size
        // limit of 0.25 accepts them and 0.1 refuses them.
        assertEquals(0, liveness.runLivenessDetectInfrared(narrower, W, H, 0, FACE, 0.5f, 0.25f));
        assertEquals(2, liveness.runLivenessDetectInfrared(narrower, W, H, 0, FACE, 0.5f, 0.1f));
        assertEquals(0, liveness.runLivenessDetectInfraredBitmap(Frames.bitmap(textured(nv21(0), 100, 100, 128), W, H), 0, FACE));
        liveness.setIRLivenessConfidence(0.9f);
        assertEquals(2, liveness.runLivenessDetectInfrared(textured(nv21(0), 100, 100, 128), W, H, 0, FACE));
        liveness.unInitInfrared();
        RSLivenessDetect again = new RSLivenessDetect(Frames.license());
        again.initInfrared();
        // Releasing the already released instance a second time must leave the second instance's
        // IR handle working.
        liveness.unInitInfrared();
        assertEquals(2, again.runLivenessDetectInfrared(rect(nv21(0), W, 0, 0, W, H, 140), W, H, 0, FACE));
        again.unInitInfrared();
    }

    @Test
    public void infrared940() {
        assertEquals(-1, liveness.runLivenessDetectInfrared940(nv21(0), W, H, 0, FACE));
        liveness.initInfrared940();
        assertEquals(0, liveness.runLivenessDetectInfrared940(textured(nv21(0), 100, 100, 128), W, H, 0, FACE));
        // Stripes at (300, 300) leave the face box untextured, so the result is 2.
        assertEquals(2, liveness.runLivenessDetectInfrared940(textured(nv21(0), 300, 300, 128), W, H, 0, FACE));
        assertEquals(2, liveness.runLivenessDetectInfraredBitmap940(Frames.bitmap(nv21(200), W, H), 0, FACE));
        // A direct buffer holding one grey byte per pixel, with the stripes in the face box.
        ByteBuffer ir = ByteBuffer.allocateDirect(W * H).put(textured(new byte[W * H], 100, 100, 128));
        assertEquals(0, liveness.runLivenessDetectInfraredByteBuffer940(ir, W, H, 0, 1, FACE));
        // A heap buffer from ByteBuffer.allocate, rather than a direct one, is refused with -1.
        assertEquals(-1, liveness.runLivenessDetectInfraredByteBuffer940(ByteBuffer.allocate(W * H), W, H, 0, 1, FACE));
        liveness.unInitInfrared940();
        RSLivenessDetect again = new RSLivenessDetect(Frames.license());
        again.initInfrared940();
        liveness.unInitInfrared940();
        assertEquals(0, again.runLivenessDetectInfrared940(textured(nv21(0), 100, 100, 128), W, H, 0, FACE));
        again.unInitInfrared940();
    }

    @Test
    public void depthReliefIsLive() {
        assertEquals(-1, liveness.rsRunLivenessDetect3DBytes(new byte[W * H * 2], W, H, FACE));
        liveness.init3D();
        // Depth maps hold one little-endian 16-bit value per pixel, hence W × H × 2 bytes.
        ByteBuffer relief = ByteBuffer.allocateDirect(W * H * 2).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer flat = ByteBuffer.allocate(W * H * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int y = 100; y < 228; y++) {
            for (int x = 100; x < 228; x++) {
                // Relief forms a ridge that is 500 at x = 164 and rises by half the distance to
                // 532 at x = 100; flat only alternates between 500 and 501.
                relief.putShort((y * W + x) * 2, (short) (500 + Math.abs(x - 164) / 2));
                flat.putShort((y * W + x) * 2, (short) (500 + x % 2));
            }
        }
        assertEquals(0, liveness.runLivenessDetect3D(relief, W, H, FACE));
        assertEquals(2, liveness.rsRunLivenessDetect3DBytes(flat.array(), W, H, FACE));
        // At a 0.02 confidence, even the near-flat map passes.
        liveness.set3DLivenessConfidence(0.02f);
        assertEquals(0, liveness.rsRunLivenessDetect3DBytes(flat.array(), W, H, FACE));
        // A null face box gives -1.
        assertEquals(-1, liveness.runLivenessDetect3D(relief, W, H, null));
        liveness.unInit3D();
        RSLivenessDetect again = new RSLivenessDetect(Frames.license());
        again.init3D();
        liveness.unInit3D();
        assertEquals(0, again.runLivenessDetect3D(relief, W, H, FACE));
        again.unInit3D();
    }
}
