/*
 * Paints a BScanPanel for one ping whose samples are all 100 except a single 1000 and checks the
 * picture by pixel colours: a reddish peak, a dashed white line at the set depth and a highlighted
 * band right of the plot at the strongest sample's row. After clear, that column shows only
 * background.
 */
package de.melsalor.echosounderPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class BScanPanelTest {

    @Test
    public void plotsThePingItsMaximumDepthAndStrongestBand() throws Exception {
        BScanPanel panel = new BScanPanel();
        panel.setSize(200, 300);
        // 300 samples of 30 m; the strongest at sample 100, 10 m away
        double[] data = new double[300];
        Arrays.fill(data, 100);
        data[100] = 1000;
        panel.setBScanData(data, 30, 1500, 7500);
        panel.setDepth(20);
        BufferedImage img = EchoSounderPanelTest.paint(panel);
        // Pixel (100, 250) serves as the background colour that the band and the cleared panel are
        // compared against.
        Color bg = EchoSounderPanelTest.at(img, 100, 250);

        // the ping reaches 90 % of the width at its maximum, sample 100 of 300
        Color peak = EchoSounderPanelTest.at(img, 175, 100);
        assertTrue(peak.toString(), peak.getRed() - peak.getBlue() > 60);
        // At 300 px for 30 m, the 20 m depth maps to row 200; a dashed line whitens only part of
        // the 70 columns, hence the 25 to 50 range.
        int depthLine = 0, band = 0;
        for (int x = 100; x < 170; x++)
            depthLine += EchoSounderPanelTest.at(img, x, 200).equals(Color.WHITE) ? 1 : 0;
        for (int x = 185; x < 200; x++) // right of the plot
            band += EchoSounderPanelTest.at(img, x, 100).getGreen() > bg.getGreen() + 50 ? 1 : 0;
        assertTrue("dashed depth line at 20 of 30 m: " + depthLine, depthLine > 25 && depthLine < 50);
        // The band must fill all 15 columns from 185 to 199 at row 100, the row of sample 100.
        assertTrue("strongest band: " + band, band == 15);

        // clear runs on the EDT; every tenth row of column 180 must then match the background.
        SwingUtilities.invokeAndWait(panel::clear);
        img = EchoSounderPanelTest.paint(panel);
        for (int y = 0; y < 300; y += 10)
            assertEquals(bg, EchoSounderPanelTest.at(img, 180, y));
    }
}
