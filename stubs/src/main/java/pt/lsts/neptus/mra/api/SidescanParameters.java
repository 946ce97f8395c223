// Stand-in for Neptus's sidescan display settings (pt.lsts.neptus.mra.api): the gain applied to the normalised
// samples and the colour map that colours them.
package pt.lsts.neptus.mra.api;

import pt.lsts.neptus.colormap.ColorMap;

public class SidescanParameters {

	private final double gain;
	private final ColorMap colorMap;

	public SidescanParameters(double gain, ColorMap colorMap) {
		this.gain = gain;
		this.colorMap = colorMap;
	}

	public double getGain() {
		return gain;
	}

	public ColorMap getColorMap() {
		return colorMap;
	}
}
