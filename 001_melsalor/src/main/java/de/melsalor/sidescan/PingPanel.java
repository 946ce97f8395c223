package de.melsalor.sidescan;

import de.melsalor.util.Util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;

import javax.swing.JPanel;

/**
 * Plots one sidescan line as two curves: the raw data in orange and the processed image data in
 * green. Values are drawn on a normalized vertical scale where 0 and 1 sit inside a 0.1 margin.
 * Dashed guides mark 0, 0.5 and 1, and a dashed vertical line marks the center. Setting a ping or
 * toggling statistics triggers a repaint. When enabled, the repaint also prints the maximum,
 * minimum, average and median of both arrays.
 */
public class PingPanel extends JPanel {
	private SidescanLine line;
	private boolean showStatisticsInfo = false;

	private static final double MAX_Y_NORMED = 1.0;
	/**
	 * Blank band kept above 1 and below 0, as a fraction of the unit range.
	 */
	private static final double MARGIN_Y_NORMED = 0.1;

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Fill background
		g2d.fillRect(0, 0, getWidth(), getHeight());

		// Draw guides
		Stroke dashed = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 5f, 5f }, 0);
		g2d.setStroke(dashed);
		g2d.setColor(Color.WHITE);
		for (double y : new double[] { 0, 0.5, 1.0 })
			g2d.drawLine(0, getY(y), this.getWidth(), getY(y));

		g2d.drawLine(getWidth() / 2, getY(0.0), getWidth() / 2, getY(MAX_Y_NORMED));

		// With no line set, only the background and guides are drawn.
		if (line == null)
			return;

		// The image data length sets the horizontal span for both curves, so a shorter raw array
		// is centered within it.
		int length = line.getImageData().length;

		// Draw raw data (orange)
		g2d.setStroke(new BasicStroke(1.5f));
		g2d.setColor(Color.ORANGE.darker());
		g2d.draw(generatePath(line.getData(), length));

		// Draw processed data (green)
		g2d.setColor(Color.GREEN.brighter());
		g2d.draw(generatePath(line.getImageData(), length));

		// Statistics are computed on each repaint from the full arrays.
		if (showStatisticsInfo) {
			g2d.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

			// Draw raw data statistics
			g2d.setColor(Color.ORANGE.darker());
			g2d.drawString(String.format("MX: %.2f MN: %.2f AV: %.2f MD: %.2f", Util.max(line.getData()),
			        Util.min(line.getData()), Util.average(line.getData()), Util.median(line.getData())), 5, 15);

			// Draw processed data statistics
			g2d.setColor(Color.GREEN.brighter());
			g2d.drawString(String.format("MX: %.2f MN: %.2f AV: %.2f MD: %.2f", Util.max(line.getImageData()),
			        Util.min(line.getImageData()), Util.average(line.getImageData()), Util.median(line.getImageData())),
			        5, 30);
		}

	}

	private double getYScale() {
		// Pixels per normalized unit; a 240 px tall panel gives 240 / 1.2 = 200.
		return getHeight() / (MAX_Y_NORMED + (MARGIN_Y_NORMED * 2));
	}

	private int getY(double yNormed) {
		// Flips to screen coordinates: with height 240, y 0 maps to 240 - 0.1*200 = 220 and y 1
		// maps to 20.
		return (int) (getHeight() - (MARGIN_Y_NORMED + yNormed) * getYScale());
	}

	private Path2D generatePath(double[] data, int length) {
		// Each sample takes one cell of width/length pixels.
		double xScale = (double) getWidth() / length;
		// Centers a shorter array and puts each point mid-cell: length 1000 and 800 samples give
		// offset 100.5.
		double offset = (length - data.length) / 2.0 + 0.5;

		Path2D.Double path = new Path2D.Double();

		for (int i = 0; i < data.length; i++) {
			if (i == 0)
				path.moveTo((i + offset) * xScale, getY(data[i]));
			else
				path.lineTo((i + offset) * xScale, getY(data[i]));
		}

		return path;
	}

	public void setShowStatisticsInfo(boolean showStatisticsInfo) {
		// Repaints only when the flag actually changes.
		if (showStatisticsInfo != this.showStatisticsInfo) {
			this.showStatisticsInfo = showStatisticsInfo;
			repaint();
		}
	}

	public void clear() {
		line = null;
		repaint();
	}

	public void update() {
		repaint();
	}

	public void setPing(SidescanLine line) {
		this.line = line;
		update();
	}

}
