/*
 * Parses a status reply into a paused flag and a system state, or records a failure message.
 */
package de.melsalor.sidescan.imagegenerator.message;

import de.melsalor.sidescan.imagegenerator.GlobalContext;

import org.json.simple.JSONObject;

public class SystemStatusResponse {
	public enum Status {
		SUCCESS,
		FAILURE,
	}

	private Status status;
	private boolean isPaused;
	private String message;
	/**
	 * Stays NOT_CONNECTED when the reply has no "state" key or the response comes from failure.
	 */
	private GlobalContext.SystemState state = GlobalContext.SystemState.NOT_CONNECTED;

	public Status getStatus() {
		return status;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public String getMessage() {
		return message;
	}

	public GlobalContext.SystemState getState() {
		return state;
	}

	/**
	 * Status is set to SUCCESS first and lowered on any exception, such as a missing or
	 * non-boolean is_paused or a state name that valueOf does not know. is_paused is read first,
	 * so a bad state keeps the parsed flag.
	 */
	public static SystemStatusResponse fromJson(JSONObject json) {
		SystemStatusResponse response = new SystemStatusResponse();
		try {
			response.status = Status.SUCCESS;
			response.isPaused = (Boolean)json.get("is_paused");
			if (json.containsKey("state")) {
				response.state = GlobalContext.SystemState.valueOf((String) json.get("state"));
			}
		} catch (Exception e) {
			response.status = Status.FAILURE;
			response.message = "Missing or invalid data in JSON: " + e.getMessage();
		}
		return response;
	}

	public static SystemStatusResponse failure(String message) {
		SystemStatusResponse response = new SystemStatusResponse();
		response.status = Status.FAILURE;
		response.message = message;
		return response;
	}
}
