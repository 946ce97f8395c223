// Stand-in for Neptus's colour map (pt.lsts.neptus.colormap): colour stops over [0, 1], interpolated linearly.
package pt.lsts.neptus.colormap;

import java.awt.Color;

public class ColorMap {

	static final ColorMap JET = new ColorMap("Jet", new double[] { 0, 0.125, 0.375, 0.625, 0.875, 1 },
			new Color[] { new Color(0, 0, 143), Color.BLUE, Color.CYAN, Color.YELLOW, Color.RED, new Color(128, 0, 0) });
	static final ColorMap BRONZE = new ColorMap("Bronze", new double[] { 0, 0.5, 1 },
			new Color[] { Color.BLACK, new Color(205, 127, 50), new Color(255, 230, 180) });

	/**
	 * This stub offers only two maps, while Neptus provides many more.
	 */
	public static final ColorMap[] cmaps = { JET, BRONZE };

	private final String name;
	private final double[] stops;
	private final Color[] colors;

	private ColorMap(String name, double[] stops, Color[] colors) {
		this.name = name;
		this.stops = stops;
		this.colors = colors;
	}

	/** The colour at a value in [0, 1]; values outside are clamped. */
	public Color getColor(double value) {
		if (Double.isNaN(value) || value <= stops[0])
			return colors[0];
		for (int i = 1; i < stops.length; i++) {
			if (value <= stops[i]) {
				double w = (value - stops[i - 1]) / (stops[i] - stops[i - 1]);
				Color a = colors[i - 1], b = colors[i];
				return new Color((int) Math.round(a.getRed() + w * (b.getRed() - a.getRed())),
						(int) Math.round(a.getGreen() + w * (b.getGreen() - a.getGreen())),
						(int) Math.round(a.getBlue() + w * (b.getBlue() - a.getBlue())));
			}
		}
		return colors[colors.length - 1];
	}

	@Override
	public String toString() {
		return name;
	}
}
