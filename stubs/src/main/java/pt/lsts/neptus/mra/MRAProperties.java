// Stand-in for Neptus's log analysis settings (pt.lsts.neptus.mra): the static settings the project reads.
package pt.lsts.neptus.mra;

import pt.lsts.neptus.colormap.ColorMap;
import pt.lsts.neptus.colormap.ColorMapFactory;

public class MRAProperties {
	public static ColorMap cm = ColorMapFactory.createJetColorMap();
	public static double radius = 1.0;
	public static double angle = 0;
	public static boolean useDepthRange = false;
	public static float bathImageResolution = 5f;
	public static boolean ifUseMedianFilterColrmap = false;
	public static int medianFilterRangeColrmap = 5;
	public static int legendPositionX = 10;
	public static int legendPositionY = 10;
	public static int legendWidth = 15;
	public static int legendHeight = 100;
	public static boolean useMultibeamAltitude = false;
	public static String altitudeSourceEntity = "Altimeter";
	public static int sidescanMedianFilterWindowSize = 0;
	public static double lpfCoefficient = 1.0;
}
