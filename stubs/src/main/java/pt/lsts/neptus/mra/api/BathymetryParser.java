// Stand-in for Neptus's bathymetry parser (pt.lsts.neptus.mra.api): here, the area that a log's track covers.
package pt.lsts.neptus.mra.api;

import pt.lsts.neptus.types.coord.LocationType;

public interface BathymetryParser {

	class BathymetryInfo {
		public LocationType topLeft;
		public LocationType bottomRight;
	}

	void rewind();

	BathymetryInfo getBathymetryInfo();
}
