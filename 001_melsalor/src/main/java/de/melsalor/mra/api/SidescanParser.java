/*
 * Source of sidescan lines for a time span of a log. It reports the first and last ping times, so
 * callers can ask for all lines or for a window between them, with the processing parameters they
 * choose.
 */
package de.melsalor.mra.api;

import de.melsalor.sidescan.SidescanDeviceType;
import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.SidescanLineList;

public interface SidescanParser {
	public long getFirstPingTimestampMillis();

	public long getLastPingTimestampMillis();

	/**
	 * Start and end are in milliseconds, and pings at either bound are included by the IMC
	 * implementation.
	 */
	public SidescanLineList getLines(long startTimestampMillis, long endTimestampMillis, SidescanDeviceType deviceType,
	        boolean useSpeedCorrection, SidescanLine.ImageProcessingParameters ipp,
	        SidescanLine.DataProcessingParameters dpp);

	public SidescanLineList getAllLines(SidescanDeviceType deviceType, boolean useSpeedCorrection,
	        SidescanLine.ImageProcessingParameters ipp, SidescanLine.DataProcessingParameters dpp);

}
