// Stand-in for Neptus's log utilities (pt.lsts.neptus.util.llf).
package pt.lsts.neptus.util.llf;

import pt.lsts.imc.SonarData;
import pt.lsts.neptus.mra.importers.IMraLogGroup;

public class LogUtils {

	public static boolean hasIMCSidescan(IMraLogGroup source) {
		for (SonarData m : source.getLsfIndex().getIterator(SonarData.class))
			if (m.getType() == SonarData.TYPE.SIDESCAN)
				return true;
		return false;
	}
}
