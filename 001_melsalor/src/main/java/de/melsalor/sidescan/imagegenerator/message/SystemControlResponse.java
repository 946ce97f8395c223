/*
 * Parses the answer to a control request: a status, the action name, and either a response object
 * on success or a message on failure.
 */
package de.melsalor.sidescan.imagegenerator.message;

import org.json.simple.JSONObject;

public class SystemControlResponse {

	public enum Status {
		SUCCESS,
		FAILURE,
	}

	private Status status;
	private String message;
	private String action;
	private JSONObject response;

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getAction() {
		return action;
	}

	public JSONObject getResponse() {
		return response;
	}

	/**
	 * Only exactly "success" yields SUCCESS. In that case message stays null, and on failure
	 * response stays null. A missing status throws and becomes a failure carrying the exception
	 * text.
	 */
	public static SystemControlResponse fromJson(JSONObject json) {
		SystemControlResponse response = new SystemControlResponse();
		try {
			response.status = json.get("status").equals("success") ? Status.SUCCESS : Status.FAILURE;
			response.action = (String) json.get("action");
			if (response.status.equals(Status.SUCCESS))
				response.response = ((JSONObject) json.get("response"));
			else
				response.message = (String) json.get("message");
		} catch (Exception e) {
			response.status = Status.FAILURE;
			response.message = "Missing or invalid data in JSON: " + e.getMessage();
		}
		return response;
	}

	/**
	 * Leaves action and response null.
	 */
	public static SystemControlResponse failure(String message) {
		SystemControlResponse response = new SystemControlResponse();
		response.status = Status.FAILURE;
		response.message = message;
		return response;
	}
}
