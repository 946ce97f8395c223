package de.melsalor.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

import pt.lsts.neptus.colormap.ColorBar;
import pt.lsts.neptus.colormap.ColorMap;
import pt.lsts.neptus.util.GuiUtils;

public class OverlayLegend {

	private Point position;
	private Dimension size;

	public OverlayLegend(Point position, Dimension size) {
		setParameters(position, size);
	}

	public void setParameters(Point position, Dimension size) {
		this.position = position;
		this.size = size;
	}

	/**
	 * Draws a vertical colour bar of the colour map, the highest value at the top, with its max and min labels beside it.
	 * @param cb not used: the bar is drawn from the colour map
	 */
	public void drawLegend(Graphics2D g, ColorBar cb, ColorMap colorMap, float min, float max) {
		int x = position.x, y = position.y, w = size.width, h = size.height;
		for (int i = 0; i < h; i++) {
			g.setColor(colorMap.getColor(1.0 - (double) i / Math.max(1, h - 1)));
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
		g.setColor(Color.BLACK);
		g.drawRect(x, y, w - 1, h - 1);
		int fh = g.getFontMetrics().getAscent();
		g.drawString(GuiUtils.getNeptusDecimalFormat(2).format(max), x + w + 4, y + fh);
		g.drawString(GuiUtils.getNeptusDecimalFormat(2).format(min), x + w + 4, y + h);
	}
}
