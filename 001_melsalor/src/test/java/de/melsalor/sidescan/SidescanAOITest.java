/*
 * Places a detection AOI and a user AOI on the waterfall of the generated sidescan log, 1000 px
 * wide, and checks their stored time and lat/lon rectangles and where they are drawn. The shared
 * helpers build the parser, the line list, and both AOIs, so every test starts from the same list.
 * The list's width is set before any AOI is built, since all expected pixels and echo times derive
 * from it. Drawn bounds come from scanning an image for the AOI's colour and are compared with a 2
 * px tolerance.
 */
package de.melsalor.sidescan;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.melsalor.aoi.AOIRectangle;
import de.melsalor.mra.api.SidescanParser;
import de.melsalor.mra.api.SidescanParserFactory;
import de.melsalor.mra.api.TestSidescanLog;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.GeoCoordinates;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.TimeCoordinates;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.TimeGeoCoordinates;
import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.util.llf.LsfLogSource;

/** AOIs on the waterfall of TestSidescanLog, 1000 px wide: 80 mm per pixel at 40 m range (pings 20 on). */
public class SidescanAOITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the generated log into the given directory, one log per test's temporary root.
	 */
	public static SidescanParser parser(File dir) throws Exception {
		return SidescanParserFactory.build(new LsfLogSource(TestSidescanLog.write(dir), s -> { }));
	}

	public static SidescanLineList lines(SidescanParser parser) {
		// The 1000 px width gives 40 m × 2 / 1000 = 80 mm per pixel for pings 20 on and 60 mm per
		// pixel for the 30 m pings before them.
		SidescanLineList list = parser.getAllLines(SidescanDeviceType.GENERIC, true, null, null);
		list.setWidthPx(1000);
		return list;
	}

	/** A detection from ping 16 (40 ms before it) down to ping 4 (30 ms after it), 2 m port to 3.75 m starboard. */
	public static SidescanDAOI daoi(SidescanLineList list) {
		SidescanDAOI daoi = new SidescanDAOI("auv1_frame");
		daoi.setVehicleID("auv1");
		// Pings are 100 ms apart, so 40 ms before ping 16 and 30 ms after ping 4 are each nearest
		// their own ping; -1333 and 2500 µs are 2 m and 3.75 m over 1500 m/s, negative for port.
		TimeCoordinates top = new TimeCoordinates(TestSidescanLog.pingMillis(16) - 40, -1333),
				bottom = new TimeCoordinates(TestSidescanLog.pingMillis(4) + 30, 2500);
		daoi.addDAOI("rock", 0.9, new SidescanLine.SidescanPoint.TimeRectangle(top, bottom),
				new TimeGeoCoordinates[] { new TimeGeoCoordinates(new GeoCoordinates(41.0001, -8.0), top),
						new TimeGeoCoordinates(new GeoCoordinates(41.0, -7.9999), bottom) },
				new Rectangle2D.Double(0.4, 0.2, 0.6, 0.8), list);
		return daoi;
	}

	/** A user AOI clicked at x 600 on ping 30, then dragged 30 px right and 10 px down from its center. */
	public static SidescanUAOI uaoi(SidescanLineList list) {
		SidescanLine line = list.findByTimestamp(TestSidescanLog.pingMillis(30));
		// Anchored to ping 30 at x 600; the default rectangle is shown before the drag point,
		// measured from its centre, resizes it.
		SidescanUAOI uaoi = new SidescanUAOI(line, 600, list.getLines());
		uaoi.showDefaultAOIRect(list);
		// The drag point 30 px right of the centre and 10 px below the line gives a rectangle 60
		// px wide and 20 px tall around the centre, as the last test checks.
		uaoi.resizeAOIRect(list, new Point(centerX(line, uaoi) + 30, line.getIntY() + 10));
		return uaoi;
	}

	/** Where the user AOI's center is drawn on its line. */
	public static int centerX(SidescanLine line, SidescanUAOI uaoi) {
		// Turns the stored centre echo time back into a pixel on the line, so tests compare with
		// where the AOI is drawn rather than the raw click x.
		return line.getPointAtMicros(uaoi.getTimeCoordinates().get(1)).getIntX();
	}

	/** Echo time from the center of pixel x at 40 m range. */
	static long micros(int x) {
		// Pixel 500 is the centre and gives 0; x 600 is 100 px × 0.08 = 8 m starboard, and 8 /
		// 1500 s rounds to 5333 µs.
		return Math.round((x - 500) * 0.08 / 1500 * 1e6);
	}

	/** The bounds of the pixels of that colour. */
	static Rectangle drawn(BufferedImage image, Color color) {
		// Stays null when no pixel has the colour, which the last test uses to show the AOI was
		// not drawn.
		Rectangle r = null;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (image.getRGB(x, y) == color.getRGB())
					r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
		return r;
	}

	static void assertBounds(int x1, int y1, int x2, int y2, Rectangle r) {
		assertEquals(x1, r.x, 2);
		assertEquals(y1, r.y, 2);
		assertEquals(x2, r.x + r.width, 2);
		assertEquals(y2, r.y + r.height, 2);
	}

	@Test
	public void detectionIsAnchoredToTheNearestLinesAndDrawn() throws Exception {
		SidescanLineList list = lines(parser(tmp.getRoot()));
		SidescanDAOI daoi = daoi(list);
		SidescanLine top = list.findByTimestamp(TestSidescanLog.pingMillis(16)),
				bottom = list.findByTimestamp(TestSidescanLog.pingMillis(4));
		// Rectangles are looked up by the midpoint of the anchored top and bottom timestamps, so
		// the key is formed the same way.
		AOIRectangle rect = daoi.getAOIRectangles().get((top.getTimestampMillis() + bottom.getTimestampMillis()) / 2);
		assertEquals(Arrays.asList(top.getTimestampMillis(), bottom.getTimestampMillis()),
				Arrays.asList(rect.getRectanglePosition().get(0), rect.getRectanglePosition().get(2)));
		// At 80 mm per pixel one pixel is about 53 µs, so 20 µs is well under a pixel.
		assertEquals(-1333, rect.getRectanglePosition().get(1), 20);
		assertEquals(2500, rect.getRectanglePosition().get(3), 20);
		assertEquals(Arrays.asList(41.0001, -8.0, 41.0, -7.9999), rect.getGeoRectanglePosition());
		assertEquals("rock", rect.getTag());

		// 30 m range: 60 mm per pixel, so 2 m port is x 467 and 3.75 m starboard x 562
		BufferedImage image = new BufferedImage(1000, list.getHeightPx(), BufferedImage.TYPE_INT_RGB);
		daoi.update(new JPanel(), image.createGraphics(), 0, list);
		// Red spans from the top line's row to the bottom line's, so drawing uses the anchored
		// lines, not the original times.
		assertBounds(467, top.getIntY(), 562, bottom.getIntY(), drawn(image, Color.RED));
	}

	@Test
	public void detectionBuiltFromAnotherOrFromItsRectanglesIsDrawnTheSame() throws Exception {
		SidescanLineList list = lines(parser(tmp.getRoot()));
		SidescanDAOI daoi = daoi(list);
		BufferedImage image = new BufferedImage(1000, list.getHeightPx(), BufferedImage.TYPE_INT_RGB);
		daoi.update(new JPanel(), image.createGraphics(), 0, list);
		Rectangle original = drawn(image, Color.RED);
		// The copy constructor and the one taking the rectangle map must both keep the name and
		// give the same drawn bounds.
		for (SidescanDAOI copy : Arrays.asList(new SidescanDAOI(daoi), new SidescanDAOI("auv1_frame", daoi.getAOIRectangles()))) {
			assertEquals("auv1_frame", copy.getName());
			image = new BufferedImage(1000, list.getHeightPx(), BufferedImage.TYPE_INT_RGB);
			copy.update(new JPanel(), image.createGraphics(), 0, list);
			assertEquals(original, drawn(image, Color.RED));
		}
	}

	@Test
	public void userAoiIsAnchoredResizedAndRecomputedToTimeAndLatLon() throws Exception {
		SidescanParser parser = parser(tmp.getRoot());
		SidescanLineList list = lines(parser);
		SidescanUAOI uaoi = uaoi(list);
		SidescanLine line = list.findByTimestamp(TestSidescanLog.pingMillis(30));
		// Stored as the line's timestamp and the click's echo time, 5333 µs for x 600.
		assertEquals(Arrays.asList(line.getTimestampMillis(), micros(600)), uaoi.getTimeCoordinates());

		// 30 px either side of the center (8 m starboard), from 10 px above the line to 10 px below it
		int x = centerX(line, uaoi), y = line.getIntY();
		SidescanLine top = list.findByY(y - 10), bottom = list.findByY(y + 10);
		AOIRectangle rect = uaoi.getAOIRectangle();
		assertEquals(Arrays.asList(top.getTimestampMillis(), micros(x - 30), bottom.getTimestampMillis(), micros(x + 30)),
				rect.getRectanglePosition());
		// on the seabed, 5 m down, east of the track, which goes north 0.15 m a ping
		double latTop = rect.getGeoRectanglePosition().get(0), lonLeft = rect.getGeoRectanglePosition().get(1),
				latBottom = rect.getGeoRectanglePosition().get(2), lonRight = rect.getGeoRectanglePosition().get(3);
		LocationType track = new LocationType(latTop, line.getLocation().getLongitudeDegs());
		for (int i = 0; i < 2; i++) {
			// Slant range of the left and right edge at 80 mm per pixel; with the seabed 5 m down,
			// the ground distance from the track is sqrt(slant² - 25).
			double slant = (x - 30 + 60 * i - 500) * 0.08;
			assertEquals(Math.sqrt(slant * slant - 25),
					track.getDistanceInMeters(new LocationType(latTop, i == 0 ? lonLeft : lonRight)), 0.05);
		}
		// Each 100 ms between the top and bottom lines is one ping of 0.15 m northward travel,
		// which must match the rectangle's north-south extent.
		assertEquals((top.getTimestampMillis() - bottom.getTimestampMillis()) / 100 * 0.15,
				new LocationType(latTop, lonLeft).getDistanceInMeters(new LocationType(latBottom, lonLeft)), 0.05);

		BufferedImage image = new BufferedImage(1000, list.getHeightPx(), BufferedImage.TYPE_INT_RGB);
		uaoi.update(image.createGraphics(), 0, list);
		int h = bottom.getIntY() - top.getIntY();
		// The height comes from the line rows, so the blue box is centred on the clicked line, h /
		// 2 either side.
		assertBounds(x - 30, y - h / 2, x + 30, y + h / 2, drawn(image, Color.BLUE));

		// not drawn while its line is not shown
		SidescanLineList later = parser.getLines(TestSidescanLog.pingMillis(40), TestSidescanLog.pingMillis(59),
				SidescanDeviceType.GENERIC, true, null, null);
		image = new BufferedImage(1000, list.getHeightPx(), BufferedImage.TYPE_INT_RGB);
		// That list holds only pings 40 to 59, without ping 30, so nothing blue may appear.
		uaoi.update(image.createGraphics(), 0, later);
		assertEquals(null, drawn(image, Color.BLUE));
	}
}
