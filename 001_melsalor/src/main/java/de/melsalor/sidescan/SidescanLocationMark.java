/*
 * Marks a point on a sidescan image: draw paints a translucent square centred on the given pixel
 * and writes the label to its right if it fits within the image width, else to its left.
 */
package de.melsalor.sidescan;

import de.melsalor.util.Util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Date;

public class SidescanLocationMark {
    public static final int SIZE = 10;
    private static final int MARGIN_PX = 5;

    public long timestampMillis;
    public String label;
    public double distance;
    public Date time;

    public SidescanLocationMark(long timestampMillis, String label, double distance, Date time) {
        this.timestampMillis = timestampMillis;
        this.label = label;
        this.distance = distance;
        this.time = time;
    }

    public void draw(Graphics2D g, int x, int y, Color color, int width) {
        Stroke savedStroke = g.getStroke();

        g.setColor(Util.applyTransparency(color, .3));
        g.setStroke(new BasicStroke(2.0f));
        g.drawRect(x - SIZE / 2, y - SIZE / 2, SIZE, SIZE);

        int textWidth = g.getFontMetrics().stringWidth(label) + MARGIN_PX;
        // Example: x=100 and label width 40 give textWidth 45; 100+5+45=150 < width 200, so the
        // text starts at 110, otherwise it would start at 100-5-45=50.
        if (x + SIZE / 2 + textWidth < width)
            g.drawString(label, x + SIZE / 2 + MARGIN_PX, y + SIZE / 2);
        else
            g.drawString(label, x - SIZE / 2 - textWidth, y + SIZE / 2);

        g.setStroke(savedStroke);
    }
}
