/*
 * Holds a detection message body as an unparsed string.
 */
package de.melsalor.sidescan.imagegenerator.message;

public class RawDetectionEvent {
	private String body;

	public RawDetectionEvent(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
