/*
 * Checks the sliding median filter over plain doubles and over EvoColorMapCircle samples, and the
 * median of the newest values.
 */
package de.melsalor.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import de.melsalor.evocolormap.EvoColorMapCircle;

public class MedianFilterUtilTest {

    @Test
    public void slidingMedianKeepsTheLength() {
        ArrayList<Double> values = new ArrayList<>(Arrays.asList(1.0, 9.0, 2.0, 8.0, 3.0));
        // Window 3 over 1, 9, 2, 8, 3: index 1 takes the median of 1, 9, 2, which is 2. The ends
        // have one neighbour only, so index 0 averages 1 and 9 to 5.0 and index 4 averages 8 and 3
        // to 5.5.
        assertEquals(Arrays.asList(5.0, 2.0, 8.0, 3.0, 5.5), MedianFilterUtil.medianFilter(3, values));
        assertEquals(values, MedianFilterUtil.medianFilter(1, values));
        // the newest three: 2, 8, 3
        assertEquals(3.0, MedianFilterUtil.getMedian(3, values), 0);

        ArrayList<EvoColorMapCircle> circles = new ArrayList<>();
        for (double v : values)
            circles.add(new EvoColorMapCircle("auv-1", 0, v, null, null));
        ArrayList<EvoColorMapCircle> filtered = MedianFilterUtil.medianFilter(3, circles);
        // The second circle becomes 2, the median of 1, 9 and 2, in the filtered list only.
        assertEquals(2.0f, filtered.get(1).value, 0);
        assertEquals("the samples keep their values", 9.0f, circles.get(1).value, 0);
    }
}
