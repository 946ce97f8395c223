// Stand-in for Neptus's bathymetry parser factory (pt.lsts.neptus.mra.api): the bounds of the log's EstimatedStates.
package pt.lsts.neptus.mra.api;

import pt.lsts.imc.EstimatedState;
import pt.lsts.neptus.mp.SystemPositionAndAttitude;
import pt.lsts.neptus.mra.importers.IMraLogGroup;
import pt.lsts.neptus.types.coord.LocationType;

public class BathymetryParserFactory {

	/** @return null when the log has no EstimatedState */
	public static BathymetryParser build(IMraLogGroup source) {
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		boolean any = false;
		for (EstimatedState es : source.getLsfIndex().getIterator(EstimatedState.class)) {
			LocationType loc = new SystemPositionAndAttitude(es).getPosition();
			minLat = Math.min(minLat, loc.getLatitudeDegs());
			maxLat = Math.max(maxLat, loc.getLatitudeDegs());
			minLon = Math.min(minLon, loc.getLongitudeDegs());
			maxLon = Math.max(maxLon, loc.getLongitudeDegs());
			any = true;
		}
		if (!any)
			return null;
		BathymetryParser.BathymetryInfo info = new BathymetryParser.BathymetryInfo();
		info.topLeft = new LocationType(maxLat, minLon);
		info.bottomRight = new LocationType(minLat, maxLon);
		return new BathymetryParser() {
			@Override
			public void rewind() {
			}

			@Override
			public BathymetryInfo getBathymetryInfo() {
				return info;
			}
		};
	}
}
