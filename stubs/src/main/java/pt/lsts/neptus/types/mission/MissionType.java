// Stand-in for Neptus's mission (pt.lsts.neptus.types.mission): plans and marks, saved to and loaded from its file
// as tab-separated lines "plan id vehicle" and "mark id latitude longitude height".
package pt.lsts.neptus.types.mission;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.types.map.MapGroup;
import pt.lsts.neptus.types.map.MarkElement;
import pt.lsts.neptus.types.mission.plan.PlanType;

public class MissionType {

	private final File missionFile;
	private final LinkedHashMap<String, PlanType> plans = new LinkedHashMap<>();
	private final MapGroup mapGroup = new MapGroup();

	public MissionType(File missionFile) throws IOException {
		this.missionFile = missionFile;
		if (!missionFile.exists())
			return;
		for (String line : Files.readAllLines(missionFile.toPath())) {
			String[] f = line.split("\t");
			if (f[0].equals("plan")) {
				PlanType plan = new PlanType(f[1]);
				plan.setVehicle(f[2]);
				addPlan(plan);
			} else if (f[0].equals("mark")) {
				MarkElement mark = new MarkElement(mapGroup, mapGroup.getMaps()[0]);
				mark.setId(f[1]);
				LocationType loc = new LocationType(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
				loc.setHeight(Double.parseDouble(f[4]));
				mark.setCenterLocation(loc);
				mapGroup.getMaps()[0].addObject(mark);
			}
		}
	}

	public File getMissionFile() {
		return missionFile;
	}

	public MapGroup getMapGroup() {
		return mapGroup;
	}

	public Map<String, PlanType> getIndividualPlansList() {
		return plans;
	}

	public void addPlan(PlanType plan) {
		plans.put(plan.getId(), plan);
	}

	/** @param showErrors not used here: an error is thrown */
	public void save(boolean showErrors) {
		try (PrintWriter out = new PrintWriter(missionFile)) {
			for (PlanType plan : plans.values())
				out.println("plan\t" + plan.getId() + "\t" + plan.getVehicle());
			for (MarkElement mark : mapGroup.getAllObjectsOfType(MarkElement.class)) {
				LocationType loc = mark.getCenterLocation();
				out.println("mark\t" + mark.getId() + "\t" + loc.getLatitudeDegs() + "\t" + loc.getLongitudeDegs()
						+ "\t" + loc.getHeight());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
