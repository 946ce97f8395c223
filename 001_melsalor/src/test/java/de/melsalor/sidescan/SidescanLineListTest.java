/*
 * Renders waterfall images of the generated log and checks the pixels of rulers, time marks and a
 * location mark. It also looks lines up by time and by row, and cuts the list to a time window.
 * Each test writes a fresh log and sets the list's pixel width, which fixes the metres per pixel
 * behind the expected positions.
 */
package de.melsalor.sidescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.melsalor.mra.api.SidescanParserFactory;
import de.melsalor.mra.api.TestSidescanLog;
import pt.lsts.neptus.util.llf.LsfLogSource;

public class SidescanLineListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sets the width at once, since every expected x and row in these tests assumes 500 or 1000
	 * px.
	 */
	private SidescanLineList lines(int widthPx) throws Exception {
		SidescanLineList list = SidescanParserFactory.build(new LsfLogSource(TestSidescanLog.write(tmp.newFolder()), s -> { }))
				.getAllLines(SidescanDeviceType.GENERIC, true, null, null);
		list.setWidthPx(widthPx);
		return list;
	}

	private static SidescanLine line(SidescanLineList list, int ping) {
		return list.findByTimestamp(TestSidescanLog.pingMillis(ping));
	}

	/**
	 * Checks each pixel from fromX to the right edge, so a mismatch fails with its coordinates.
	 */
	private static void assertRow(BufferedImage image, int y, int fromX, Color color) {
		for (int x = fromX; x < image.getWidth(); x++)
			assertEquals("pixel " + x + "," + y, color.getRGB(), image.getRGB(x, y));
	}

	@Test
	public void imageHasRulersAndMarks() throws Exception {
		SidescanLineList list = lines(500);
		SidescanLineList.ImageGenerationParameters igp = new SidescanLineList.ImageGenerationParameters(5, true, true, true,
				true, Color.GREEN, Color.RED, Color.BLUE);
		// the target of ping 50: 15 m slant range at 5 m altitude, 250 + 15 / 0.08 / 2 = 344 px
		List<SidescanLocationMark> marks = Arrays.asList(new SidescanLocationMark(TestSidescanLog.pingMillis(50), "target",
				Math.sqrt(15 * 15 - 5 * 5), new Date(TestSidescanLog.pingMillis(50))));
		// Rendering the same rows with and without marks lets the mark be found as exactly the
		// pixels that differ.
		BufferedImage image = (BufferedImage) list.getImage(0, list.getHeightPx() - 1, igp, marks);
		BufferedImage plain = (BufferedImage) list.getImage(0, list.getHeightPx() - 1, igp, null);
		assertEquals(500, image.getWidth());
		assertEquals(list.getHeightPx(), image.getHeight());

		assertRow(image, 0, 200, Color.RED); // the top ruler (the left is under a time label), with its centre tick
		// The centre tick runs the full ruler height at x 250, the middle of 500 px.
		for (int y = 0; y <= SidescanRuler.HEIGHT; y++)
			assertEquals(Color.RED.getRGB(), image.getRGB(250, y));
		assertRow(image, line(list, 19).getIntY(), 0, Color.RED); // a ruler where the range changes (40 m to 30 m)
		assertRow(image, line(list, 39).getIntY(), 0, Color.GREEN); // a time mark after the 2 s gap
		assertRow(image, image.getHeight() - 1, 0, Color.GREEN); // and at the last line

		int y50 = line(list, 50).getIntY(), minX = 500, maxX = 0, minY = 500, maxY = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (image.getRGB(x, y) != plain.getRGB(x, y)) {
					minX = Math.min(minX, x); maxX = Math.max(maxX, x);
					minY = Math.min(minY, y); maxY = Math.max(maxY, y);
				}
		// Left edge is half the mark's size left of its centre at 344, one more pixel out, within
		// 1 px.
		assertEquals(344 - SidescanLocationMark.SIZE / 2 - 1, minX, 1);
		assertTrue(maxX > 344 + SidescanLocationMark.SIZE);
		assertTrue(minY >= y50 - SidescanLocationMark.SIZE && maxY <= y50 + SidescanLocationMark.SIZE);
	}

	@Test
	public void findsLinesByTimeAndY() throws Exception {
		SidescanLineList list = lines(1000);
		// Pings are 100 ms apart: 40 ms after ping 10 is nearer ping 10, 60 ms after is nearer
		// ping 11.
		assertSame(line(list, 10), list.findNearTimestamp(TestSidescanLog.pingMillis(10) + 40));
		assertSame(line(list, 11), list.findNearTimestamp(TestSidescanLog.pingMillis(10) + 60));
		// A y half a line's height past ping 10's y still falls within ping 10.
		assertSame(line(list, 10), list.findByY(line(list, 10).getY() + line(list, 10).getHeight() / 2));
		// Lines are held newest first, so index 0 is the last ping, 59.
		assertSame(line(list, 59), list.getLines().get(0));
	}

	@Test
	public void cutToTimeWindow() throws Exception {
		SidescanLineList list = lines(1000);
		long start = TestSidescanLog.pingMillis(5), end = TestSidescanLog.pingMillis(14);
		List<SidescanLine> window = list.getLines(start, end);
		// Pings 5 to 14 inclusive make 10 lines, newest first.
		assertEquals(10, window.size());
		assertSame(line(list, 14), window.get(0));
		assertSame(line(list, 5), window.get(9));
		// half the list's width: the image still reaches down to the window's oldest line
		int height = (int) ((line(list, 5).getY() - line(list, 14).getY()) / 2);
		// Width 500 and half the window's row span squeeze the window into fewer rows; no black
		// row at x 100 shows its lines still fill the image.
		BufferedImage image = (BufferedImage) list.getImageFromTimeInterval(start, end, 500, height,
				new SidescanLineList.ImageGenerationParameters(), null);
		for (int y = 0; y < height; y++)
			assertNotEquals("row " + y, Color.BLACK.getRGB(), image.getRGB(100, y));
	}
}
