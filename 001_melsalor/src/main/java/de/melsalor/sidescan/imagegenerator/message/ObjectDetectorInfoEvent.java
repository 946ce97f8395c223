/*
 * Wraps object detector information as an unparsed JSON string.
 */
package de.melsalor.sidescan.imagegenerator.message;

public class ObjectDetectorInfoEvent {
	private String jsonInfo;

	public String getJsonInfo() {
		return jsonInfo;
	}

	public ObjectDetectorInfoEvent(String jsonInfo) {
		this.jsonInfo = jsonInfo;
	}
}
