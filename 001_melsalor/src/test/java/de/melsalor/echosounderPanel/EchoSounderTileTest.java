package de.melsalor.echosounderPanel;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class EchoSounderTileTest {

    private static BufferedImage strip(Color c) {
        BufferedImage img = new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 20; y++)
                img.setRGB(x, y, c.getRGB());
        return img;
    }

    @Test
    public void appendsStripsAndCropsThemToATimestamp() {
        EchoSounderTile tile = new EchoSounderTile(20);
        tile.setSize(30, 20);
        tile.setLineWidth(10);
        Color[] colors = { Color.RED, Color.GREEN, Color.BLUE };
        for (int i = 0; i < 3; i++) {
            tile.addScanLine(new EchosounderScanLine((i + 1) * 1000, 30, new double[10]));
            tile.updateImage(strip(colors[i]));
        }
        tile.updateImage(null);
        for (int i = 0; i < 3; i++)
            assertEquals(colors[i].getRGB(), tile.getImage().getRGB(i * 10 + 5, 10));

        assertEquals(20, tile.getSubImage(2000).getWidth());
        assertEquals(20, tile.getSubImage(2500).getWidth());
        BufferedImage all = tile.getSubImage(3000);
        assertEquals(30, all.getWidth());
        assertEquals(Color.BLUE.getRGB(), all.getRGB(25, 10));

        tile.clearX();
        tile.updateImage(strip(Color.WHITE));
        assertEquals(Color.WHITE.getRGB(), tile.getImage().getRGB(5, 10));
        assertEquals(Color.GREEN.getRGB(), tile.getImage().getRGB(15, 10));
    }
}
