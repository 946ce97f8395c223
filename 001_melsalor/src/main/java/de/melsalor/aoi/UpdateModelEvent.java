/*
 * Pairs one event kind, UPDATE, with a File; both are fixed in the constructor and only read
 * afterwards.
 */
package de.melsalor.aoi;

import java.io.File;

public class UpdateModelEvent {

	public enum EVENT {UPDATE}
	
	private EVENT currentEvent = null;
	private File updateFile = null;
	
	public UpdateModelEvent(EVENT e, File file) {
		currentEvent = e;
		updateFile = file;
	}
	
	public EVENT getCurrentEvent() {
		return currentEvent;
	}
	
	public File getFilePath() {
		return updateFile;
	}
	
}
