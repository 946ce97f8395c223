/*
 * Fixed set of sidescan models, each with its selectable ranges, an entity name, a flag for
 * cross-track resolution support, a vertical angle and the distance between transducers. Several
 * constants share an entity name, so the name alone does not identify a constant. The getters
 * return the values given here, and the ranges come back as a fresh copy.
 */
package de.melsalor.sidescan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum SidescanDeviceType {
	/**
	 * A zero angle and zero transducer distance mean no geometry is given for this type.
	 */
	GENERIC(Arrays.asList(10, 20, 30, 40, 50, 100), "Generic Sidescan", false, 0, 0),
	DV_340_KHZ(Arrays.asList(15, 25, 50, 100, 150, 200), "Deep Vision Sidescan", true, 30, 0.9),
	DV_680_KHZ(Arrays.asList(5, 10, 15, 25, 35, 50), "Deep Vision Sidescan", true, 30, 0.9),
	HYDRA_300KHz(Arrays.asList(15, 25, 50, 100, 150, 200, 250), "Hydra Sidescan", false, 0, 0),
	HYDRA_700KHz(Arrays.asList(5, 15, 25, 35, 50, 75, 100, 120), "Hydra Sidescan", false, 0, 0),
	HYDRA_700KHz_A(Arrays.asList(5, 15, 20, 25, 30, 35, 50, 75, 100, 120), "Hydra Sidescan", false, 0, 0),
	HYDRA_1200KHz(Arrays.asList(5, 15, 25, 35, 50), "Hydra Sidescan", false, 0, 0),
	HYDRA_1200KHz_A(Arrays.asList(5, 15, 20, 25, 30, 35, 50), "Hydra Sidescan", false, 0, 0),
	/**
	 * Same geometry as the Deep Vision types, but without cross-track resolution support.
	 */
	SIMULATED(Arrays.asList(5, 10, 15, 25, 35, 50), "Deep Vision Sidescan", false, 30, 0.9),
	/**
	 * Shares the Deep Vision entity name and ranges, but has zero geometry.
	 */
	SIMULATED_HYDRA(Arrays.asList(5, 10, 15, 25, 35, 50), "Deep Vision Sidescan", false, 0, 0);

	private List<Integer> supportedRanges;
	private String entityName;
	private boolean supportsCrossTrackResolution;
	private double verticalAngle;
	private double distanceBetweenTransducers;

	SidescanDeviceType(List<Integer> supportedRanges, String entityName, boolean supportsCrossTrackResolution, double verticalAngle, double distanceBetweenTransducers) {
		this.supportedRanges = supportedRanges;
		this.entityName = entityName;
		this.supportsCrossTrackResolution = supportsCrossTrackResolution;
		this.verticalAngle = verticalAngle;
		this.distanceBetweenTransducers = distanceBetweenTransducers;
	}

	public List<Integer> getSupportedRanges() {
		// Returns a new list on each call, so callers cannot alter a constant's ranges.
		return new ArrayList<>(supportedRanges);
	}

	public String getEntityName() {
		return entityName;
	}

	public boolean supportsCrossTrackResolution() {
		return supportsCrossTrackResolution;
	}

	public double getVerticalAngle() {
		return verticalAngle;
	}

	public double getDistanceBetweenTransducers() {
		return distanceBetweenTransducers;
	}
}
