// Stand-in for Neptus's math helpers (pt.lsts.neptus.util).
package pt.lsts.neptus.util;

public class MathMiscUtils {

	public static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}
