/*
 * Holds a source name and a float value together, fixed at construction and readable through
 * getters.
 */
package de.melsalor.util;

public class SignalQualityMessage {

	private String srcName = "";
	private float value = 0f;
	
	public SignalQualityMessage(String srcName, float value) {
		this.srcName = srcName;
		this.value = value;
	}
	
	public String getSrcName() {
		return srcName;
	}

	public float getValue() {
		return value;
	}
}
