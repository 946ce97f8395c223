// Stand-in for the GPX parser's document bean (org.alternativevision.gpx.beans).
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class GPX {

	private String creator;
	private final ArrayList<Track> tracks = new ArrayList<>();

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public ArrayList<Track> getTracks() {
		return tracks;
	}

	public void addTrack(Track track) {
		tracks.add(track);
	}
}
