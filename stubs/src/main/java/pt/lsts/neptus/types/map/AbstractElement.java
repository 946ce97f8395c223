// Stand-in for Neptus's map element (pt.lsts.neptus.types.map): an identified element at a location.
package pt.lsts.neptus.types.map;

import pt.lsts.neptus.types.coord.LocationType;

public abstract class AbstractElement {

	private String id = "";
	private LocationType centerLocation = new LocationType();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LocationType getCenterLocation() {
		return centerLocation;
	}

	public void setCenterLocation(LocationType centerLocation) {
		this.centerLocation = centerLocation;
	}
}
