// Stand-in for Neptus's location (pt.lsts.neptus.types.coord): latitude and longitude in degrees and a height, plus
// north/east/down offsets in metres. The getters give the absolute position (offsets applied) on a spherical earth.
package pt.lsts.neptus.types.coord;

import java.io.Serializable;

public class LocationType implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Offsets use a sphere of this radius; Neptus's LocationType works them out on the WGS84
	 * ellipsoid, so results differ slightly.
	 */
	static final double EARTH_RADIUS = 6378137.0;

	private double latitudeDegs, longitudeDegs, height;
	private double offsetNorth, offsetEast, offsetDown;

	public LocationType() {
	}

	public LocationType(double latitudeDegs, double longitudeDegs) {
		this.latitudeDegs = latitudeDegs;
		this.longitudeDegs = longitudeDegs;
	}

	public LocationType(LocationType other) {
		this(other.latitudeDegs, other.longitudeDegs);
		height = other.height;
		offsetNorth = other.offsetNorth;
		offsetEast = other.offsetEast;
		offsetDown = other.offsetDown;
	}

	public double getLatitudeDegs() {
		return latitudeDegs + Math.toDegrees(offsetNorth / EARTH_RADIUS);
	}

	public double getLongitudeDegs() {
		return longitudeDegs
				+ Math.toDegrees(offsetEast / (EARTH_RADIUS * Math.cos(Math.toRadians(getLatitudeDegs()))));
	}

	public double getLatitudeRads() {
		return Math.toRadians(getLatitudeDegs());
	}

	public double getLongitudeRads() {
		return Math.toRadians(getLongitudeDegs());
	}

	public double getHeight() {
		return height - offsetDown;
	}

	public void setHeight(double height) {
		this.height = height + offsetDown;
	}

	public void setOffsetNorth(double offsetNorth) {
		this.offsetNorth = offsetNorth;
	}

	public void setOffsetEast(double offsetEast) {
		this.offsetEast = offsetEast;
	}

	/** Folds the offsets into latitude, longitude and height. */
	public void convertToAbsoluteLatLonDepth() {
		double[] abs = getAbsoluteLatLonDepth();
		latitudeDegs = abs[0];
		longitudeDegs = abs[1];
		height = -abs[2];
		offsetNorth = offsetEast = offsetDown = 0;
	}

	/** @return {latitude, longitude (degrees), depth (m)} */
	public double[] getAbsoluteLatLonDepth() {
		return new double[] { getLatitudeDegs(), getLongitudeDegs(), -getHeight() };
	}

	/** @return {north, east, down} metres from the other location to this one */
	public double[] getOffsetFrom(LocationType other) {
		double meanLat = Math.toRadians((getLatitudeDegs() + other.getLatitudeDegs()) / 2);
		return new double[] { Math.toRadians(getLatitudeDegs() - other.getLatitudeDegs()) * EARTH_RADIUS,
				Math.toRadians(getLongitudeDegs() - other.getLongitudeDegs()) * EARTH_RADIUS * Math.cos(meanLat),
				other.getHeight() - getHeight() };
	}

	public double getDistanceInMeters(LocationType other) {
		double[] o = getOffsetFrom(other);
		return Math.sqrt(o[0] * o[0] + o[1] * o[1] + o[2] * o[2]);
	}

	/** Adds to the offsets and returns this location. */
	public LocationType translatePosition(double north, double east, double down) {
		offsetNorth += north;
		offsetEast += east;
		offsetDown += down;
		return this;
	}

	@Override
	public String toString() {
		return String.format("%.6f, %.6f", getLatitudeDegs(), getLongitudeDegs());
	}
}
