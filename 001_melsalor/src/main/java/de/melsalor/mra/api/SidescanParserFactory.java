/*
 * Returns the IMC sidescan parser when the log group holds IMC sidescan data, otherwise null.
 */
package de.melsalor.mra.api;

import pt.lsts.neptus.mra.importers.IMraLogGroup;
import pt.lsts.neptus.util.llf.LogUtils;

public class SidescanParserFactory {
	public static SidescanParser build(IMraLogGroup log) {
		if (log != null) {
			if (LogUtils.hasIMCSidescan(log))
				return new ImcSidescanParser(log);
		}

		return null;
	}
}
