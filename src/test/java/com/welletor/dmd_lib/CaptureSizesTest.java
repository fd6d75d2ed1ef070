/*
 * Tests DMD_Capture2's three size pickers on lists built by sizes() from flat width-height pairs.
 * Each test also covers an empty list, and getMaxSize also covers null; all of these return null.
 */
package com.welletor.dmd_lib;

import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** DMD_Capture2's choice of picture size. */
@RunWith(RobolectricTestRunner.class)
public class CaptureSizesTest {
    /**
     * Built with the test application context and a callback that ignores its result.
     */
    private final DMD_Capture2 capture = new DMD_Capture2(RuntimeEnvironment.getApplication(), success -> { });

    @Test
    public void maxSizeTakesTheLargestArea() {
        // The two areas are equal and the first listed, 4000x3000, wins.
        assertEquals(new Size(4000, 3000), capture.getMaxSize(sizes(4000, 3000, 3000, 4000)));
        assertEquals(new Size(1920, 1080), capture.getMaxSize(sizes(1280, 720, 1920, 1080, 1600, 1200, 800, 600)));
        assertNull(capture.getMaxSize(null));
        assertNull(capture.getMaxSize(new ArrayList<>()));
    }

    @Test
    public void maxSize169KeepsOnlySixteenByNineSizes() {
        // 1920x1088 is not exactly 16:9 and 4000x3000 is 4:3, which leaves 1920x1080 as the
        // largest size kept.
        assertEquals(new Size(1920, 1080),
                capture.getMaxSize169(sizes(4000, 3000, 1280, 720, 1920, 1080, 1920, 1088)));
        // nothing 16:9 beats the 640x480 start value
        assertEquals(new Size(640, 480), capture.getMaxSize169(sizes(320, 180, 4000, 3000)));
        assertNull(capture.getMaxSize169(new ArrayList<>()));
    }

    @Test
    public void bestSizeForRatioTakesClosestRatioThenLargerArea() {
        List<Size> list = sizes(1440, 1080, 1280, 720, 1920, 1080, 2000, 1200);
        // 1280x720 and 1920x1080 are both exactly 16:9; the larger area wins, and reversing the
        // list shows that order doesn't matter.
        assertEquals(new Size(1920, 1080), capture.getBestSizeForRatio(list, 16 / 9.0));
        Collections.reverse(list);
        assertEquals(new Size(1920, 1080), capture.getBestSizeForRatio(list, 16 / 9.0));
        // Only 1440x1080 is exactly 4:3.
        assertEquals(new Size(1440, 1080), capture.getBestSizeForRatio(list, 4 / 3.0));
        assertNull(capture.getBestSizeForRatio(new ArrayList<>(), 16 / 9.0));
    }

    /**
     * Pairs the varargs into sizes, e.g. (1, 2, 3, 4) gives 1x2 and 3x4; the list is mutable so a
     * test can reverse it.
     */
    private static List<Size> sizes(int... wh) {
        Size[] sizes = new Size[wh.length / 2];
        for (int i = 0; i < sizes.length; i++) sizes[i] = new Size(wh[2 * i], wh[2 * i + 1]);
        return new ArrayList<>(Arrays.asList(sizes));
    }
}
