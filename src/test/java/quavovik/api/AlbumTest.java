/*
 * Tests the album of an RSFaceRecognition opened on target/album with the test licence. Each test
 * starts from an emptied album with confidence 75. Features are synthetic 512-value vectors, so
 * the expected confidences follow from their angles.
 */
package quavovik.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import quavovik.api.core.RSFaceRecognition;
import quavovik.api.core.RSUtil;
import quavovik.api.enity.YMPerson;

/** The album, identification and two-model enrolment. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    private RSFaceRecognition album;

    /** A unit feature along axis a, tilted towards axis b by t. */
    static float[] feature(int a, int b, float t) {
        float[] f = new float[512];
        f[a] = 1;
        // With t = 0.5 the vector is [1, 0.5] on axes a and b, whose cosine with [1, 0] is 1/√1.25
        // ≈ 0.894.
        f[b] += t;
        return f;
    }

    @Before
    public void open() {
        File dir = new File("target/album");
        dir.mkdirs();
        album = new RSFaceRecognition(Frames.license(), dir.getPath());
        album.init();
        // Empties what an earlier run left in the directory, so ids start again at 1 as the
        // assertions expect.
        album.resetAlbum();
        album.setRecognitionConfidence(75);
    }

    @After
    public void close() {
        album.unInit();
    }

    @Test
    public void enrolsNamesAndKeepsPersonsInItsFile() {
        assertEquals(1, album.personCreate(feature(0, 1, 0)));
        assertEquals(2, album.personCreateWithName(feature(2, 3, 0), "张三"));
        assertEquals(0, album.personAddFace(1, feature(4, 5, 0)));
        album.setUuid(2, "uuid-2");
        assertEquals("uuid-2", album.getUuid(2));
        assertEquals(2, album.getPersonIdByUuid("uuid-2"));
        assertEquals(2, album.getFaceCountByPersonId(1));
        assertArrayEquals(feature(4, 5, 0), album.getFaceFeaturesByPersonId(1).get(1), 0f);
        assertEquals(Arrays.asList(1, 2), album.getEnrolledPersonIds());

        // Closing and reopening shows that the size and uuid come back from the album directory.
        album.unInit();
        album.init();
        assertEquals(2, album.getAlbumSize());
        assertEquals("uuid-2", album.getUuid(2));
        assertEquals(0, album.personDelete("uuid-2"));
        assertEquals(1, album.getAlbumSize());
        // After person 2 is deleted, the next enrolment is expected to get id 2 again.
        assertEquals(2, album.personCreate(feature(6, 7, 0)));
        album.resetAlbum();
        assertEquals(0, album.getAlbumSize());
    }

    @Test
    public void unknownPersonsAndBadFeaturesAreErrors() {
        int id = album.personCreate(feature(0, 1, 0));
        assertEquals(-1, album.personAddFace(id + 1, feature(0, 1, 0)));
        assertEquals(-1, album.personDelete(id + 1));
        assertEquals(-1, album.getFaceCountByPersonId(id + 1));
        assertNull(album.getUuid(id + 1));
        assertNull(album.getFaceFeaturesByPersonId(id + 1));
        assertEquals(-1, album.getPersonIdByUuid("none"));
        assertEquals(-1, album.personCreate(new float[511]));
        assertNull(album.findSimilarPerson(new float[513]));
    }

    @Test
    public void initAndUnInitAreCounted() {
        // This init() nests inside the one from @Before, so the first unInit() keeps the album
        // open (size 0) and only the second releases it (size -1).
        album.init();
        album.unInit();
        assertEquals(0, album.getAlbumSize());
        album.unInit();
        assertEquals(-1, album.getAlbumSize());
        // Once released, a further unInit() counts for nothing: the next init() and unInit() release again.
        album.unInit();
        album.init();
        album.unInit();
        assertEquals(-1, album.getAlbumSize());
        album.init();
    }

    @Test
    public void identifiesAboveTheThresholdAndByVersion() {
        int exact = album.personCreate(feature(0, 1, 0));
        int near = album.personCreate(feature(0, 1, 0.5f));
        // Enrolled under version 201, so the search under the default version finds only the first
        // two persons.
        album.personCreate(feature(0, 1, 0), 201);
        List<YMPerson> found = album.findSimilarPerson(feature(0, 1, 0));
        assertEquals(2, found.size());
        assertEquals(exact, found.get(0).getPersonId());
        assertEquals(100, found.get(0).getConfidence());
        assertEquals(89, found.get(1).getConfidence());
        // For [1, 1] the cosine is about 0.949 against [1, 0.5] but 0.707 against [1, 0], so the
        // near person is expected.
        assertEquals(near, album.faceIdentification(feature(0, 1, 1)).getPersonId());

        // [1, 3] against [1, 0.5] gives 2.5 / (√10 · √1.25) ≈ 0.707, consistent with the 71 below:
        // under 75, so null, but over 60 once the threshold drops.
        float[] tilted = feature(0, 1, 3);
        assertNull(album.faceIdentification(tilted));
        album.setRecognitionConfidence(60);
        assertEquals(near, album.faceIdentification(tilted).getPersonId());
        assertEquals(71, album.faceIdentification(tilted).getConfidence());
        assertTrue(album.findSimilarPerson(feature(5, 6, 0), 201).isEmpty());
    }

    @Test
    public void enrolsTwoModelFeatures() {
        float[] plain = feature(0, 1, 0.5f);
        float[] occlusion = feature(2, 3, 0.25f);
        char[] a = RSUtil.convertFeatureToHalf(plain);
        char[] b = RSUtil.convertFeatureToHalf(occlusion);
        float[] packed = new float[512];
        for (int i = 0; i < 512; i++) {
            // Each packed float carries two half values, low 16 bits first: floats 0 to 255 hold
            // plain's 512 halves, 256 to 511 occlusion's; for i = 256, lo is b[0] and hi is b[1].
            char lo = i < 256 ? a[2 * i] : b[2 * i - 512];
            char hi = i < 256 ? a[2 * i + 1] : b[2 * i + 1 - 512];
            // char is unsigned, so lo widens without sign bits and the OR keeps hi intact in the
            // top half.
            packed[i] = Float.intBitsToFloat(hi << 16 | lo);
        }
        int id = RSUtil.personCreateWith2Model(album, packed, "李四");
        assertEquals(2, album.getFaceCountByPersonId(id));
        // The plain half is expected under version 200 and the occlusion half under 201 only.
        assertEquals(id, album.faceIdentification(plain, 200).getPersonId());
        assertEquals(id, album.faceIdentification(occlusion, 201).getPersonId());
        assertNull(album.faceIdentification(occlusion, 200));
        // Adding the same packed feature to the person adds two more faces, four in all.
        assertEquals(id, RSUtil.personAddWith2Model(album, packed, id));
        assertEquals(4, album.getFaceCountByPersonId(id));
        assertEquals(-1, RSUtil.personCreateWith2Model(album, new float[10], "x"));
    }
}
