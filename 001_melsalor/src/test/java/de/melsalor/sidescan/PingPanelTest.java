/*
 * Paints a ping panel offscreen for one generated 1000-sample ping and counts pixels in the raw
 * and processed plot colours. It then turns on statistics and checks that every changed pixel is
 * in the top rows. It also checks that clearing the panel removes the raw trace.
 */
package de.melsalor.sidescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Test;

import de.melsalor.mra.api.TestSidescanLog;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.colormap.ColorMapFactory;

public class PingPanelTest {

	/**
	 * Paints through invokeAndWait so Swing drawing runs on the event thread and has finished
	 * before the image is returned.
	 */
	private static BufferedImage paint(PingPanel panel) throws Exception {
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> panel.paint(image.getGraphics()));
		return image;
	}

	/**
	 * Counts pixels whose packed RGB exactly equals the colour's, so only pure plot colour is
	 * counted.
	 */
	private static int count(BufferedImage image, Color color) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				n += image.getRGB(x, y) == color.getRGB() ? 1 : 0;
		return n;
	}

	@Test
	public void plotsRawAndProcessedDataWithStatistics() throws Exception {
		PingPanel panel = new PingPanel();
		panel.setSize(500, 300);
		// processed data 0.3 below the raw data (brightness -0.3)
		panel.setPing(new SidescanLine(TestSidescanLog.ping(SonarData.TYPE.SIDESCAN, 30, 1000), null, null,
				new SidescanLine.ImageProcessingParameters(1, -0.3, 1, ColorMapFactory.createBronzeColormap(), 0), null));
		BufferedImage plot = paint(panel);
		assertTrue(count(plot, Color.ORANGE.darker()) > 1000); // raw
		assertTrue(count(plot, Color.GREEN.brighter()) > 1000); // processed

		panel.setShowStatisticsInfo(true);
		BufferedImage stats = paint(panel);
		int changed = 0;
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 500; x++)
				if (stats.getRGB(x, y) != plot.getRGB(x, y)) {
					assertTrue("statistics text only in the top rows", y < 35);
					changed++;
				}
		// More than 500 changed pixels, all above row 35, show the text was drawn and the plot
		// below it left untouched.
		assertTrue(changed > 500);

		panel.clear();
		assertEquals(0, count(paint(panel), Color.ORANGE.darker()));
	}
}
