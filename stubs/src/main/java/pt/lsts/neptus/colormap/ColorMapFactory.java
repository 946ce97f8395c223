// Stand-in for Neptus's colour map factory (pt.lsts.neptus.colormap): the maps the project uses, by name.
package pt.lsts.neptus.colormap;

public class ColorMapFactory {

	public static ColorMap createJetColorMap() {
		return ColorMap.JET;
	}

	public static ColorMap createBronzeColormap() {
		return ColorMap.BRONZE;
	}

	/** The map with that name (case ignored), or Jet when none has it. */
	public static ColorMap getColorMapByName(String name) {
		for (ColorMap cm : ColorMap.cmaps)
			if (cm.toString().equalsIgnoreCase(name))
				return cm;
		return ColorMap.JET;
	}
}
