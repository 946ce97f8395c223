/*
 * Carries a request identifier and a labelled area, given as a geo rectangle, and serializes them
 * to a JSON object for sending.
 */
package de.melsalor.sidescan.imagegenerator.message;

import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.imagegenerator.Util;

import org.json.simple.JSONObject;

public class AoiImageRequest {
	private long requestId;
	private SidescanLine.SidescanPoint.GeoRectangle geoRectangle;
	private String label;

	public AoiImageRequest(long requestId, SidescanLine.SidescanPoint.GeoRectangle geoRectangle, String label) {
		this.requestId = requestId;
		this.geoRectangle = geoRectangle;
		this.label = label;
	}

	public long getRequestId() {
		return requestId;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Builds {"request_id": id, "aoi": {"label", "time_coordinates", "geo_coordinates"}}. Both
	 * coordinate arrays come from the same rectangle, the time one through its time-rectangle
	 * view, so a null rectangle throws here.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("request_id", requestId);

		JSONObject aoi = new JSONObject();
		aoi.put("label", label);
		SidescanLine.SidescanPoint.TimeRectangle timeRectangle = geoRectangle.getTimeRectangle();
		aoi.put("time_coordinates", Util.timeRectangleToJsonArray(timeRectangle));
		aoi.put("geo_coordinates", Util.geoRectangleToJsonArray(geoRectangle));

		json.put("aoi", aoi);
		return json;
	}
}
