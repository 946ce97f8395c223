/*
 * Represents the answer to an image request: a request identifier, success or failure, a message,
 * an image identifier and an image URI. Instances come from fromJson, from failure or from the
 * full constructor. The no-argument constructor leaves every field at its default.
 */
package de.melsalor.sidescan.imagegenerator.message;

import org.json.simple.JSONObject;

public class ImageResponse {
	public enum Status {
		SUCCESS,
		FAILURE,
	}

	private long requestId;
	private Status status;
	private String message;
	private String imageId;
	private String imageUri;

	public ImageResponse() {}

	public ImageResponse(long requestId, Status status, String message, String imageId, String imageUri){
		this.requestId = requestId;
		this.status = status;
		this.message = message;
		this.imageId = imageId;
		this.imageUri = imageUri;
	}

	public long getRequestId() {
		return requestId;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getImageId() {
		return imageId;
	}

	public String getImageUri() {
		return imageUri;
	}

	/**
	 * Any missing or mistyped field turns the result into a failure that carries the exception
	 * text. Fields read before the error keep their values. A status other than exactly "success"
	 * counts as failure, and a missing request_id throws when the null Long is unboxed.
	 */
	public static ImageResponse fromJson(JSONObject json) {
		ImageResponse response = new ImageResponse();
		try {
			response.requestId = (Long) json.get("request_id");
			response.message = (String) json.get("message");
			response.status = json.get("status").equals("success") ? Status.SUCCESS : Status.FAILURE;
			response.imageUri = (String) json.get("image_uri");
			response.imageId = (String) json.get("image_id");
		} catch (Exception e) {
			response.status = Status.FAILURE;
			response.message = "Missing or invalid data in JSON: " + e.getMessage();
		}
		return response;
	}

	public static ImageResponse failure(long requestId, String message) {
		ImageResponse response = new ImageResponse();
		response.requestId = requestId;
		response.status = Status.FAILURE;
		response.message = message;
		response.imageId = null;
		response.imageUri = null;
		return response;
	}
}
