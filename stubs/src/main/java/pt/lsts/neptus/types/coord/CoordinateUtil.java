// Stand-in for Neptus's coordinate helpers (pt.lsts.neptus.types.coord): degrees and minutes text.
package pt.lsts.neptus.types.coord;

import java.util.Locale;

public class CoordinateUtil {

	/** @return {whole degrees (signed), decimal minutes} */
	public static double[] decimalDegreesToDM(double degrees) {
		double whole = (int) degrees;
		return new double[] { whole, Math.abs(degrees - whole) * 60 };
	}

	private static String dmToString(double[] dm, char positive, char negative) {
		return String.format(Locale.US, "%d%c%06.3f", (int) Math.abs(dm[0]), dm[0] < 0 ? negative : positive, dm[1]);
	}

	public static String dmToLatString(double[] dm) {
		return dmToString(dm, 'N', 'S');
	}

	public static String dmToLonString(double[] dm) {
		return dmToString(dm, 'E', 'W');
	}
}
