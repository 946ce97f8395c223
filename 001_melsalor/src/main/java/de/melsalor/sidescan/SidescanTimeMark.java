/*
 * Draws a time marker on a sidescan waterfall: a horizontal line at row y across the given width
 * and, if enabled, a boxed HH:mm:ss label sitting just above that line. The label text is
 * formatted once at construction, in the given time zone, or in the formatter's default zone when
 * none is given.
 */
package de.melsalor.sidescan;

import de.melsalor.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SidescanTimeMark {
    private final static int MARGIN_PX = 3;
    private final static String TIME_FORMAT = "HH:mm:ss";
    private final static double TRANSPARENCY = 0.8;
    public final static int MINIMUM_INTERVAL_FOR_TIME_MARK_MS = 1000;

    private int y;
    private int width;
    private String label;
    private boolean drawTime;
    private Color color;

    /**
     * Label box height is the font line height plus a margin above and below, for example 15 + 2*3
     * = 21 pixels.
     */
    public static int getHeight(Graphics2D g) {
        return g.getFontMetrics().getHeight() + 2 * MARGIN_PX;
    }

    public static int getWidth(Graphics2D g, String text) {
        return g.getFontMetrics().stringWidth(text) + 2 * MARGIN_PX;
    }

    public SidescanTimeMark(TimeZone timeZone, Date time, int y, int width,
            boolean drawTime, Color color) {
        if (time == null || color == null)
            throw new NullPointerException();

        this.y = y;
        this.width = width;

        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
        if (timeZone != null)
            sdf.setTimeZone(timeZone);
        label = sdf.format(time);

        this.drawTime = drawTime;
        this.color = color;
    }

    public SidescanTimeMark(Date time, int y, int width, boolean drawTime,
            Color color) {
        this(null, time, y, width, drawTime, color);
    }

    public void draw(Graphics2D g) {
        g.setColor(color);
        g.drawLine(0, y, width, y);

        if (drawTime) {
            int height = getHeight(g);
            int width = getWidth(g, label);
            int descent = g.getFontMetrics().getDescent();

            // The box spans from y - height up to y, so its bottom edge lies on the marker line;
            // the outline is drawn first, then a translucent fill.
            Rectangle rect = new Rectangle(0, y - height, width, height);
            g.draw(rect);
            g.setColor(Util.applyTransparency(color, TRANSPARENCY));
            g.fill(rect);

            g.setColor(color);
            // The baseline sits the margin plus the descent above y, so descenders stay inside the
            // box.
            g.drawString(label, MARGIN_PX, y - MARGIN_PX - descent);
        }
    }
}
