/*
 * Checks that AOIUtil.handleMouseOverAOI maps a waterfall point to the AOI of the dictionary lying
 * under it. A hit returns its tree object, whose alias parent is that AOI, and marks the rectangle
 * selected while the AOI hit before loses its selection. A point outside every AOI returns null
 * and clears the selection.
 */
package de.melsalor.aoi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.melsalor.mra.api.TestSidescanLog;
import de.melsalor.sidescan.SidescanAOITest;
import de.melsalor.sidescan.SidescanDAOI;
import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.SidescanLineList;
import de.melsalor.sidescan.SidescanUAOI;

public class AOIUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The waterfall's mouse over a point: the AOI of the dictionary under it is selected and returned. */
	@Test
	public void mouseOverHitsTheUserAndDetectedAoisOfTheDictionary() throws Exception {
		SidescanLineList list = SidescanAOITest.lines(SidescanAOITest.parser(tmp.getRoot()));
		SidescanUAOI uaoi = SidescanAOITest.uaoi(list);
		SidescanDAOI daoi = SidescanAOITest.daoi(list);
		AOIRectangle detection = daoi.getAOIRectangles().values().iterator().next();
		// Both AOIs go into the static shared dictionary, so the finally block removes them; other
		// tests that read the dictionary would find them otherwise.
		AOIDictionary.put(uaoi.getName(), uaoi);
		AOIDictionary.put(daoi.getName(), daoi);
		try {
			SidescanLine line30 = list.findByTimestamp(TestSidescanLog.pingMillis(30)),
					line10 = list.findByTimestamp(TestSidescanLog.pingMillis(10));
			AOITreeObject hit = AOIUtil.handleMouseOverAOI(line30.getPointAtPixel(SidescanAOITest.centerX(line30, uaoi)));
			// The hit's alias parent must be the very same user AOI object, not a copy.
			assertSame(uaoi, hit.getAliasParent());
			assertTrue(uaoi.getAOIRectangle().selected);

			// Pixel 500 of ping 10 falls inside the detection, so the selection moves from the
			// user AOI to the detection's rectangle.
			hit = AOIUtil.handleMouseOverAOI(line10.getPointAtPixel(500));
			assertSame(daoi, hit.getAliasParent());
			assertSame(detection, hit.getAoiRectangle());
			assertTrue(detection.selected);
			assertFalse(uaoi.getAOIRectangle().selected);

			assertNull(AOIUtil.handleMouseOverAOI(line10.getPointAtPixel(900))); // beside the detection
			// Pixel 500 of ping 20 lies outside every AOI; after these misses no rectangle is left
			// selected.
			assertNull(AOIUtil.handleMouseOverAOI(list.findByTimestamp(TestSidescanLog.pingMillis(20)).getPointAtPixel(500)));
			assertFalse(detection.selected);
		} finally {
			AOIDictionary.remove(uaoi.getName());
			AOIDictionary.remove(daoi.getName());
		}
	}
}
