// Stand-in for Neptus's map group (pt.lsts.neptus.types.map): the maps of a mission (here one map).
package pt.lsts.neptus.types.map;

import java.util.Vector;

import pt.lsts.neptus.types.mission.MissionType;

public class MapGroup {

	private final MapType[] maps = { new MapType(this) };

	public static MapGroup getMapGroupInstance(MissionType mission) {
		return mission.getMapGroup();
	}

	public MapType[] getMaps() {
		return maps;
	}

	public <T> Vector<T> getAllObjectsOfType(Class<T> type) {
		Vector<T> found = new Vector<>();
		for (MapType map : maps)
			for (AbstractElement e : map.objects)
				if (type.isInstance(e))
					found.add(type.cast(e));
		return found;
	}
}
