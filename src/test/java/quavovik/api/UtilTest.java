/*
 * Checks RSUtil's face crops, whole-image saves and right-angle rotation of NV21 frames. Crops
 * return a Bitmap, or, given a path, write a binary PPM (P6) or PGM (P5) file whose header and
 * length saved verifies. Rotation writes the luma and then the VU pairs into a caller buffer and
 * returns 0 or -1.
 */
package quavovik.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quavovik.api.Frames.H;
import static quavovik.api.Frames.W;
import static quavovik.api.Frames.nv21;
import static quavovik.api.Frames.rect;
import static quavovik.api.Frames.rectOf;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import quavovik.api.core.RSUtil;

/** Crop a face, save an image, rotate a frame. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A red face at (0, 0, 40, 20): luma 82, U 90, V 240. */
    private static byte[] redFace() {
        // Luma 82 fills the 40 × 20 box; the loops then set the box's 10 chroma rows, with V first
        // as NV21 orders it.
        byte[] frame = rect(nv21(0), W, 0, 0, 40, 20, 82);
        for (int y = 0; y < 20; y += 2) {
            for (int x = 0; x < 40; x += 2) {
                frame[W * H + (y / 2) * W + x] = (byte) 240;
                frame[W * H + (y / 2) * W + x + 1] = (byte) 90;
            }
        }
        return frame;
    }

    private byte[] saved(String header, int pixels) throws IOException {
        // Reads the file back, checks its ASCII header, and checks that the rest holds exactly the
        // expected number of pixel bytes.
        byte[] file = Files.readAllBytes(folder.getRoot().toPath().resolve("out"));
        assertEquals(header, new String(file, 0, header.length(), StandardCharsets.US_ASCII));
        assertEquals(header.length() + pixels, file.length);
        return file;
    }

    @Test
    public void cropsASquareOfTheLongerSidePaddedWithBlack() throws IOException {
        // The 40 × 20 face becomes a 40 × 40 square, with the face in rows 10 to 29 and black
        // above and below it.
        Bitmap crop = RSUtil.cropFaceByRect(redFace(), W, H, 0, rectOf(0, 0, 40, 20));
        assertEquals(40, crop.getWidth());
        assertEquals(40, crop.getHeight());
        assertEquals(Color.BLACK, crop.getPixel(5, 2));
        int red = crop.getPixel(5, 20);
        assertTrue(Color.red(red) > 230 && Color.green(red) < 30 && Color.blue(red) < 30);
        // The grey crop keeps only the luma, so the red face reads 82 in every channel.
        assertEquals(Color.rgb(82, 82, 82), RSUtil.cropGrayFaceByRect(redFace(), W, H, 0, rectOf(0, 0, 40, 20)).getPixel(5, 20));

        byte[] yv12 = rect(nv21(0), W, 100, 100, 30, 30, 200);
        assertEquals(Color.rgb(200, 200, 200), RSUtil.cropFaceByRectYV12(yv12, W, H, 0, rectOf(100, 100, 30, 30)).getPixel(10, 10));
        // At 90 the face at (100, 100) stands at (350, 100) of a 480-wide frame.
        assertEquals(Color.rgb(200, 200, 200), RSUtil.cropFaceByRect(yv12, W, H, 90, rectOf(350, 100, 30, 30)).getPixel(10, 10));

        String out = new File(folder.getRoot(), "out").getPath();
        RSUtil.cropFaceByRect(redFace(), W, H, 0, rectOf(0, 0, 40, 20), out);
        // The header "P6\n40 40\n255\n" is 13 bytes, so pixel (5, 2) starts at 13 + (2 × 40 + 5) ×
        // 3 and is black padding.
        byte[] file = saved("P6\n40 40\n255\n", 40 * 40 * 3);
        assertEquals(0, file[13 + (2 * 40 + 5) * 3]);
        RSUtil.cropGrayFaceByRect(redFace(), W, H, 0, rectOf(0, 0, 40, 20), out);
        // In the P5 file each pixel is one byte, so (5, 20) sits at 13 + 20 × 40 + 5 and holds the
        // luma 82.
        assertEquals(82, saved("P5\n40 40\n255\n", 40 * 40)[13 + 20 * 40 + 5]);
        RSUtil.cropFaceByRectYV12(yv12, W, H, 0, rectOf(100, 100, 30, 30), out);
        saved("P6\n30 30\n255\n", 30 * 30 * 3);

        // A box outside the frame, a null frame or a null box returns null.
        assertNull(RSUtil.cropFaceByRect(redFace(), W, H, 0, rectOf(700, 0, 40, 20)));
        assertNull(RSUtil.cropFaceByRect(null, W, H, 0, rectOf(0, 0, 40, 20)));
        assertNull(RSUtil.cropGrayFaceByRect(redFace(), W, H, 0, null));
    }

    @Test
    public void savesTheWholeImage() throws IOException {
        String out = new File(folder.getRoot(), "out").getPath();
        RSUtil.saveImg(redFace(), W, H, 0, out);
        // The 15-byte header ends at index 14, so byte 15 is the red channel of the first pixel,
        // which lies inside the red face.
        byte[] file = saved("P6\n640 480\n255\n", W * H * 3);
        assertTrue((file[15] & 0xff) > 230);
        // Rotating by 90 swaps the width and height written in the header.
        RSUtil.saveImg(redFace(), W, H, 90, out);
        saved("P6\n480 640\n255\n", W * H * 3);
        RSUtil.saveImgYV12(nv21(10), W, H, 0, out);
        saved("P6\n640 480\n255\n", W * H * 3);
        RSUtil.saveImgGray(new byte[W * H], W, H, 180, out);
        saved("P5\n640 480\n255\n", W * H);
        ByteBuffer ir = ByteBuffer.allocateDirect(W * H * 3 / 2).put(nv21(50));
        RSUtil.saveIRByteBuffer(ir, W, H, 270, out);
        // The first channel of the first pixel carries the IR frame's luma of 50.
        assertEquals(50, saved("P6\n480 640\n255\n", W * H * 3)[15]);
    }

    @Test
    public void rotatesFramesClockwise() {
        // 4 x 2 luma, then one VU row of two pairs.
        byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};
        // dst needs the whole frame, W × H × 3 / 2 = 12 bytes.
        byte[] dst = new byte[12];
        assertEquals(0f, RSUtil.convertRightAngle(frame, 4, 2, 90, dst), 0f);
        // At 90 the 4 × 2 luma becomes 2 × 4, each new row reading one source column from bottom
        // to top; the two VU pairs now stack vertically and keep their order.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 12, 13}, dst);
        RSUtil.convertRightAngle(frame, 4, 2, 180, dst);
        // At 180 the luma is reversed and the two VU pairs swap places, each pair staying V then
        // U.
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 12, 13, 10, 11}, dst);
        RSUtil.convertRightAngle(frame, 4, 2, 270, dst);
        // At 270 each new row reads a source column from the right, top to bottom, and the VU
        // pairs come in reverse order.
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 12, 13, 10, 11}, dst);
        // An angle that is not a right angle, a destination shorter than the frame, or a null
        // source returns -1.
        assertEquals(-1f, RSUtil.convertRightAngle(frame, 4, 2, 45, dst), 0f);
        assertEquals(-1f, RSUtil.convertRightAngle(frame, 4, 2, 90, new byte[8]), 0f);
        assertEquals(-1f, RSUtil.convertRightAngle(null, 4, 2, 90, dst), 0f);
    }
}
