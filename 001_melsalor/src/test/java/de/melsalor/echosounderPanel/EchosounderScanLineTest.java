/*
 * Checks how EchosounderScanLine turns a column of samples into image rows: sample count and
 * sampling rate set how many metres the data covers, and the requested range maps those metres
 * onto the image height. Render parameters are set on the line before getImage is called, and a
 * zero range or a zero height gives no image.
 */
package de.melsalor.echosounderPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

import pt.lsts.neptus.colormap.ColorMapFactory;

public class EchosounderScanLineTest {

    @Test
    public void samplesBecomeMetresOfTheDisplayedRange() {
        double[] data = new double[300];
        Arrays.fill(data, 1000);
        // Every sample equals 1000, so under these parameters each data row must take the HIGH
        // colour of the panel test.
        EchosounderScanLine.RenderParameters params = new EchosounderScanLine.RenderParameters(1000, 1,
                ColorMapFactory.createJetColorMap());
        int high = EchoSounderPanelTest.HIGH.getRGB(), low = EchoSounderPanelTest.LOW.getRGB();

        // 300 samples at 7500 Hz are 30 m there and back: over a 60 m range they fill the top half
        EchosounderScanLine line = new EchosounderScanLine(0, 60, data, 7500);
        line.setRenderParameters(params);
        BufferedImage img = (BufferedImage) line.getImage(100, 1, 60);
        assertEquals(high, img.getRGB(0, 49));
        assertEquals("below the data: the colour map's low end", low, img.getRGB(0, 50));

        // without a sampling rate 31250 Hz is assumed: 7.2 m, 51 % of 14 m
        line = new EchosounderScanLine(0, 60, data);
        line.setRenderParameters(params);
        img = (BufferedImage) line.getImage(100, 1, 14);
        // 7.2 m of 14 m over 100 rows is 51.4 rows, so rows 0 to 50 still hold data and row 51 is
        // the first below it.
        assertEquals(high, img.getRGB(0, 50));
        assertEquals(low, img.getRGB(0, 51));

        assertNull(line.getImage(100, 1, 0));
        assertNull(line.getImage(0, 1, 14.4));
    }
}
