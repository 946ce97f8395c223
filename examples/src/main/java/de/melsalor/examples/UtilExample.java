/*
 * Runs the util library against a directory given as the first argument, or the working directory
 * when none is given. Each step builds on the one before it: two marks go into a new mission, the
 * mission is exported to GPX and to CSV, and that same CSV is imported into a second mission. It
 * then prints a survey grid over a rectangle and reads back a vehicle parameter it has just set.
 * Both mission files are deleted first, so that neither mission starts from a file an earlier run
 * left behind.
 */
package de.melsalor.examples;

import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import de.melsalor.util.Util;
import de.melsalor.util.VehicleParametersHelper;
import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.types.map.MapGroup;
import pt.lsts.neptus.types.map.MarkElement;
import pt.lsts.neptus.types.mission.MissionType;

/**
 * A console plug-in's calls of the util library: marks of a mission exported to GPX and CSV and read back, a survey
 * grid, and a vehicle parameter set and read back.
 */
public class UtilExample {

	public static void main(String[] args) throws Exception {
		// mkdirs returns false without throwing when the directory already exists, so rerunning
		// into the same folder goes ahead.
		File dir = new File(args.length > 0 ? args[0] : ".");
		dir.mkdirs();
		for (String old : new String[] { "mission.txt", "imported.txt" })
			new File(dir, old).delete();
		MissionType mission = new MissionType(new File(dir, "mission.txt"));
		Util.addMark(mission, new LocationType(53.54, 9.98), "buoy", false);
		Util.addMark(mission, new LocationType(53.55, 9.99), "wreck", true);
		File gpx = new File(dir, "marks.gpx"), csv = new File(dir, "marks.csv");
		// Each line prints what the export call returns, followed by the written file's text;
		// Files.readString decodes that text as UTF-8.
		System.out.println("GPX: " + Util.exportMarksToGpx(mission, gpx) + "\n" + Files.readString(gpx.toPath()));
		System.out.println("CSV: " + Util.exportMarksToCsv(mission, csv) + "\n" + Files.readString(csv.toPath()));

		MissionType other = new MissionType(new File(dir, "imported.txt"));
		// This reads the marks.csv written just above, so the import has to come after
		// exportMarksToCsv.
		Util.importMarksFromCsv(other, csv);
		for (MarkElement mark : MapGroup.getMapGroupInstance(other).getAllObjectsOfType(MarkElement.class))
			System.out.println("read back: " + mark.getId() + " at " + mark.getCenterLocation());

		ArrayList<Point2D> area = new ArrayList<>(Arrays.asList(new Point2D.Double(0, 0), new Point2D.Double(100, 0),
				new Point2D.Double(100, 60), new Point2D.Double(0, 60)));
		System.out.println("\nGrid over a 100 x 60 m area, 20 m apart:");
		for (Point2D p : Util.generateGrid(area, 0, 20, Util.EntryPoint.SW))
			System.out.printf("  (%.1f, %.1f)%n", p.getX(), p.getY());

		VehicleParametersHelper helper = new VehicleParametersHelper("sonobot-1");
		helper.setParameter("Sidescan", "Range", "50");
		helper.refresh("Sidescan");
		System.out.println("\nsonobot-1 Sidescan Range: " + helper.getIntegerParameter("Sidescan", "Range", -1));
	}
}
