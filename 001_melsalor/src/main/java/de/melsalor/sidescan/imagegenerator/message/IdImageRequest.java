/*
 * Asks for an image by its identifier, tagged with a request identifier that toJson writes as
 * "request_id" beside "image_id".
 */
package de.melsalor.sidescan.imagegenerator.message;

import org.json.simple.JSONObject;

public class IdImageRequest {
	private long requestId;
	private String imageId;

	public IdImageRequest(long requestId, String imageId) {
		this.requestId = requestId;
		this.imageId = imageId;
	}

	public long getRequestId() {
		return requestId;
	}

	public String getImageId() {
		return imageId;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("request_id", requestId);
		json.put("image_id", imageId);
		return json;
	}
}
