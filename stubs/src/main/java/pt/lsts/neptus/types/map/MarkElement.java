// Stand-in for Neptus's mark (pt.lsts.neptus.types.map): a named point of a map.
package pt.lsts.neptus.types.map;

import pt.lsts.neptus.types.coord.LocationType;

public class MarkElement extends AbstractElement {

	public MarkElement(MapGroup mapGroup, MapType map) {
	}

	public LocationType getPosition() {
		return getCenterLocation();
	}
}
