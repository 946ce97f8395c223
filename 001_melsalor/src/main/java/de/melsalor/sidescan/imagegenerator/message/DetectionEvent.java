/*
 * Holds an image identifier with the list of detections found in that image. Each detection keeps
 * a label, a confidence value, a rectangle in relative image coordinates and a matching time/geo
 * rectangle. The constructor stores the caller's list reference, so later changes to that list
 * show through getDetections.
 */
package de.melsalor.sidescan.imagegenerator.message;

import de.melsalor.sidescan.SidescanLine;

import java.awt.geom.Rectangle2D;
import java.util.List;

public class DetectionEvent {

	private String imageId;
	private List<Detection> detections;
	
	public String getImageId() {
		return imageId;
	}

	public List<Detection> getDetections() {
		return detections;
	}

	public DetectionEvent(String imageId, List<Detection> detections) {
		this.imageId = imageId;
		this.detections = detections;
	}

	public static class Detection {
		private String label;
		private double confidenceLevel;
		private Rectangle2D.Double relativeCorners;
		private SidescanLine.SidescanPoint.GeoRectangle timeGeoCorners;

		public Detection(String label, double confidenceLevel, Rectangle2D.Double relativeCorners, SidescanLine.SidescanPoint.GeoRectangle timeGeoCorners) {
			this.label = label;
			this.confidenceLevel = confidenceLevel;
			this.relativeCorners = relativeCorners;
			this.timeGeoCorners = timeGeoCorners;
		}

		public String getLabel() {
			return label;
		}

		public double getConfidenceLevel() {
			return confidenceLevel;
		}

		public Rectangle2D.Double getRelativeCorners() {
			return relativeCorners;
		}

		public SidescanLine.SidescanPoint.GeoRectangle getTimeGeoCorners() {
			return timeGeoCorners;
		}

		/**
		 * Builds a new time rectangle from the stored time/geo corners on every call, and throws
		 * if no time/geo corners were supplied.
		 */
		public SidescanLine.SidescanPoint.TimeRectangle getTimeCorners() {
			return new SidescanLine.SidescanPoint.TimeRectangle(timeGeoCorners.getTimeCorners());
		}
	}
}
