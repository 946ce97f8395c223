// Stand-in for the GPX parser's track bean (org.alternativevision.gpx.beans).
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Track {

	private String name;
	private ArrayList<Waypoint> trackPoints = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Waypoint> getTrackPoints() {
		return trackPoints;
	}

	public void setTrackPoints(ArrayList<Waypoint> trackPoints) {
		this.trackPoints = trackPoints;
	}
}
