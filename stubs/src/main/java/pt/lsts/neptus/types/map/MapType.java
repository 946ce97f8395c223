// Stand-in for Neptus's map (pt.lsts.neptus.types.map): the elements of one map of a mission.
package pt.lsts.neptus.types.map;

import java.util.ArrayList;
import java.util.List;

public class MapType {

	private final MapGroup mapGroup;
	final List<AbstractElement> objects = new ArrayList<>();

	MapType(MapGroup mapGroup) {
		this.mapGroup = mapGroup;
	}

	public MapGroup getMapGroup() {
		return mapGroup;
	}

	public void addObject(AbstractElement element) {
		objects.add(element);
	}
}
