// Stand-in for Neptus's plan (pt.lsts.neptus.types.mission.plan): an identified plan for a vehicle.
package pt.lsts.neptus.types.mission.plan;

public class PlanType {

	private final String id;
	private String vehicle;

	public PlanType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getVehicle() {
		return vehicle;
	}

	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}
}
