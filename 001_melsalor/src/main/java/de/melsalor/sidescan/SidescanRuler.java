package de.melsalor.sidescan;

import de.melsalor.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

/**
 * A class implementing a sidescan ruler, i.e. a bar measuring the total width of a sidescan line with markers for the edges, the center and regular range steps.
 *
 */
public class SidescanRuler {
    private static final double SHADOW_TRANSPARENCY = 0.7;

    public static final int HEIGHT = 14;

    private int x, y; /*position*/
    private int width; /* in px*/
    private double range; /*in m*/
    private boolean drawShadow; /*draw a translucent rectangle as a background of the ruler*/
    private Color color;

    public SidescanRuler(int x, int y, int width, double range, boolean drawShadow, Color color) {
        if (color == null) throw new NullPointerException();
        this.x = x;
        this.y = y;
        this.width = width;
        this.range = range;
        this.drawShadow = drawShadow;
        this.color = color;
    }

    /**
     * The transform is restored afterwards. The colour and rendering hints set here stay on g.
     */
    public void draw(Graphics2D g) {
        AffineTransform saved = g.getTransform();
        g.translate(x, y);
        if (drawShadow) {
            g.setColor(Util.applyTransparency(color, SHADOW_TRANSPARENCY));
            g.fillRect(0, 0, width, HEIGHT + 1);
        }
        g.setColor(color);
        g.drawLine(0, 0, width, 0);
        g.drawLine(width / 2, 0, width / 2, HEIGHT);
        g.drawLine(0, 0, 0, HEIGHT);

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Both edges show the full range. Labels are drawn only when range is positive.
        String tick = String.format("%.1f", range);
        int tickSize = g.getFontMetrics(g.getFont()).stringWidth(tick);
        if (range > 0)  g.drawString(tick, 2, HEIGHT - 1);
        g.drawLine(width - 1, 0, width - 1, HEIGHT);
        if (range > 0) g.drawString(tick, width - (tickSize + 2), HEIGHT - 2);

        int numberOfTicks = 4;
        double stepMultiplicity = 5;
        // Rounds range / 4 / 5 to a multiple of 5 m, with a floor of 5 m. For example, range 50
        // gives rint(2.5) = 2, so the step is 10 m, and step is width / 10 px per side. Note that
        // rint rounds halves to even.
        double rangeStep = Math.max(Math.rint(range / (double) numberOfTicks / stepMultiplicity) * stepMultiplicity, stepMultiplicity); /*the step is at least 5 m*/
        double step = width / (range * 2 / rangeStep);

        int c1 = (int)(width / 2 - step);
        int c2 = (int)(width / 2 + step);
        // Ticks go outward in pairs from the centre until they leave the ruler, or until a tick
        // comes within half a step of the edge, where it would crowd the range label.
        for (double r = rangeStep; c1 > 0; r += rangeStep) {
            if (Math.abs(r - range) < rangeStep / 2) /*DO NOT draw the last small tick*/
                break;
            g.drawLine(c1, 0, c1, HEIGHT);
            g.drawLine(c2, 0, c2, HEIGHT);
            tick = String.format("%.0f", r);
            tickSize = g.getFontMetrics(g.getFont()).stringWidth(tick);
            if (range > 0) g.drawString(tick, c1 + 5, HEIGHT - 1);
            if (range > 0) g.drawString(tick, c2 - (tickSize + 5), HEIGHT - 1);
            c1 -= step;
            c2 += step;
        }

        g.setTransform(saved);
    }
}
