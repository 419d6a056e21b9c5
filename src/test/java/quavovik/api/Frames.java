package quavovik.api;

import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import quavovik.api.base.RSInstanceBase;
import quavovik.api.core.RSLicense;

/** Test helpers: the licence as a granted one would leave it, and frames that the tests draw. */
final class Frames {
    static final int W = 640;
    static final int H = 480;

    private Frames() {
    }

    /** Asks for the licence, which is refused, then sets its handle as a granted licence would. */
    static RSLicense license() {
        RSLicense license = RSLicense.getInstance(RuntimeEnvironment.getApplication(), "test", "key");
        license.init();
        license.handle = 1;
        return license;
    }

    /** Inits other, then releases the released wrapper again: other holds the native ids freed before and must keep them. */
    static <T extends RSInstanceBase> T releaseAgainAfter(T released, T other) {
        other.init();
        released.unInit();
        return other;
    }

    /** A W x H NV21 frame of one luma, neutral colour. */
    static byte[] nv21(int luma) {
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, 0, W * H, (byte) luma);
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        return frame;
    }

    /** Fills a rectangle of the luma plane of a frame (or gray image) that is w wide. */
    static byte[] rect(byte[] frame, int w, int x, int y, int rw, int rh, int luma) {
        for (int j = y; j < y + rh; j++) {
            Arrays.fill(frame, j * w + x, j * w + x + rw, (byte) luma);
        }
        return frame;
    }

    /** A face with a vertical stripe pattern of two lumas, stripe pixels wide. */
    static byte[] stripes(byte[] frame, int w, int x, int y, int rw, int rh, int a, int b, int stripe) {
        for (int i = 0; i < rw; i += stripe) {
            rect(frame, w, x + i, y, Math.min(stripe, rw - i), rh, (i / stripe) % 2 == 0 ? a : b);
        }
        return frame;
    }

    /** The luma plane of a frame as a gray Bitmap. */
    static Bitmap bitmap(byte[] frame, int w, int h) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int v = frame[i] & 0xff;
            pixels[i] = 0xff000000 | v << 16 | v << 8 | v;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    static float[] rectOf(int x, int y, int w, int h) {
        return new float[]{x, y, w, h};
    }
}
