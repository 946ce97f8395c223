/*
 * Reads sidescan pings from a log group's SonarData log and turns them into sidescan lines paired
 * with the vehicle state at each ping's time. The constructor picks the altitude source and
 * filters it. It tries a multibeam altitudes file first, then Distance messages from the
 * configured entity, and otherwise logs that EstimatedState altitude is used. The constructor then
 * scans every sidescan ping once to learn the first and last timestamps, and rewinds the reader.
 * getLines and getAllLines share the one log reader, and lastTimestampMillisRequested decides
 * whether a new request must rewind it first.
 */
package de.melsalor.mra.api;

import de.melsalor.EstimatedStateProvider;
import de.melsalor.SensorValueProvider;
import de.melsalor.sidescan.SidescanDeviceType;
import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.SidescanLineList;
import de.melsalor.util.Util;

import java.io.File;
import java.nio.file.Paths;

import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.NeptusLog;
import pt.lsts.neptus.mra.MRAProperties;
import pt.lsts.neptus.mra.importers.IMraLog;
import pt.lsts.neptus.mra.importers.IMraLogGroup;

/**
 * Holds one forward-moving reader over SonarData, so calls on one instance share its position.
 */
public class ImcSidescanParser implements SidescanParser {

	/** Pointer to log group */
	private IMraLogGroup source;

	/** Pointer to the sonar data log */
	private IMraLog sonarDataLog;

	/** Timestamp (in milliseconds) of the first ping */
	private long firstPingTimestampMillis = -1;

	/** Timestamp (in milliseconds) of the last ping */
	private long lastPingTimestampMillis = -1;

	/** Estimated state provider */
	private EstimatedStateProvider stateProvider;

	/** Holds the timestamp of the last requested ping */
	private long lastTimestampMillisRequested;

	/**
	 * A null log group is rejected at once with NullPointerException.
	 */
	public ImcSidescanParser(IMraLogGroup source) {
		if (source == null)
			throw new NullPointerException();

		this.source = source;
		sonarDataLog = source.getLog("SonarData");
		stateProvider = new EstimatedStateProvider(source, "*");

		// Load altitude data source
		boolean altitudeRead = false;

		// First try to load altitude data from the Imagenex DeltaT, if the
		// useMultibeamAltitude config option is used
		if (MRAProperties.useMultibeamAltitude) {
			try {
				// The multibeam altitudes are looked for under the log directory at
				// mra/deltat.altitudes.
				File altitudesFile = Paths.get(source.getDir().getAbsolutePath(), "mra", "deltat.altitudes").toFile();
				if (altitudesFile.canRead()) {
					stateProvider.setProvider("alt", new SensorValueProvider(altitudesFile));
					// The new altitude provider is extended over the state provider's start and
					// end times.
					stateProvider.getProvider("alt").extend(stateProvider.getStartTime(), stateProvider.getEndTime());
					NeptusLog.pub().info("Using Imagenex DeltaT MBES data as the altitude source");
					altitudeRead = true;
				}
				else {
					NeptusLog.pub().error("Could not load multibeam altitude data: the file does not exist or is not readable");
				}
			}
			catch (Throwable t) {
				// Any failure while loading the file, not only a missing file, falls through to
				// the Distance source below.
				NeptusLog.pub().error("Could not load multibeam altitude data", t);
			}
		}

		// If altitude could not be loaded, try the Distance messages of the altitudeSourceEntity
		if (!altitudeRead) {
			try {
				// Used only when the log holds Distance messages from
				// MRAProperties.altitudeSourceEntity.
				if (Util.hasMessages(source, "Distance", MRAProperties.altitudeSourceEntity)) {
					stateProvider.setProvider("alt", new SensorValueProvider(source, "Distance", "value", MRAProperties.altitudeSourceEntity, false));
					stateProvider.getProvider("alt").extend(stateProvider.getStartTime(), stateProvider.getEndTime());
					NeptusLog.pub().info("Using data from " + MRAProperties.altitudeSourceEntity + " as the altitude source");
					altitudeRead = true;
				}
				else {
					NeptusLog.pub().error("Could not load altitude data: no Distance messages from the configured entity in the log");
				}
			}
			catch (Throwable t) {
				NeptusLog.pub().error("Could not load altitude data", t);
			}
		}

		// Otherwise just fallback to using the EstimatedState altitude
		if (!altitudeRead)
			NeptusLog.pub().info("Using data from EstimatedState as altitude source");

		// The median filter runs only for a positive window size, and always before the low-pass
		// filter that follows.
		if (MRAProperties.sidescanMedianFilterWindowSize > 0) {
			stateProvider.getProvider("alt").medianFilter(MRAProperties.sidescanMedianFilterWindowSize);
		}

		stateProvider.getProvider("alt").lowPassFilter(MRAProperties.lpfCoefficient);

		// Read all the messages to get first and last timestamps
		SonarData ping;
		// getNextPing skips non-sidescan entries; if the log has none, both timestamps keep their
		// -1 sentinel.
		while ((ping = getNextPing(sonarDataLog)) != null) {
			if (firstPingTimestampMillis == -1)
				firstPingTimestampMillis = ping.getTimestampMillis();
			lastPingTimestampMillis = ping.getTimestampMillis();
		}

		// Reset reader to first message
		sonarDataLog.firstLogEntry();
	}

	@Override
	public long getFirstPingTimestampMillis() {
		return firstPingTimestampMillis;
	}

	@Override
	public long getLastPingTimestampMillis() {
		return lastPingTimestampMillis;
	}

	@Override
	public SidescanLineList getLines(long startTimestampMillis, long endTimestampMillis, SidescanDeviceType deviceType,
	        boolean useSpeedCorrection, SidescanLine.ImageProcessingParameters ipp,
	        SidescanLine.DataProcessingParameters dpp) {
		// The list is created empty for each call, with the speed correction flag passed through.
		SidescanLineList list = new SidescanLineList(SidescanLineList.MAX_CAPACITY, useSpeedCorrection);
		SonarData ping;

		// If backwards in time, reset log
		if (lastTimestampMillisRequested > startTimestampMillis)
			sonarDataLog.firstLogEntry();
		// Remembering the end lets the next call detect a backward jump: after a request for 1000
		// to 2000 ms, a request starting at 1500 rewinds the reader before seeking.
		lastTimestampMillisRequested = endTimestampMillis;

		try {
			// Seeks to the first entry at or after the start, then walks forward until a ping
			// passes the end time.
			ping = (SonarData) sonarDataLog.getEntryAtOrAfter(startTimestampMillis);
			while (ping != null && ping.getTimestampMillis() <= endTimestampMillis) {
				EstimatedState state = stateProvider.get(ping.getTimestamp());
				// Pings without a state at their timestamp are dropped rather than producing a
				// line.
				if (state != null && ping.getType().equals(SonarData.TYPE.SIDESCAN)) {
					list.add(new SidescanLine(ping, state, deviceType, ipp, dpp));
				}
				// Advances past any non-sidescan entries to the next sidescan ping.
				ping = getNextPing(sonarDataLog);
			}
		}
		catch (Exception e) {
			// On a parse failure, the lines gathered so far are still returned.
			NeptusLog.pub().error("Could not fully parse side scan data", e);
		}
		return list;
	}

	@Override
	public SidescanLineList getAllLines(SidescanDeviceType deviceType, boolean useSpeedCorrection,
	        SidescanLine.ImageProcessingParameters ipp, SidescanLine.DataProcessingParameters dpp) {
		// Spans the range found in the constructor; with no pings this is -1 to -1.
		return getLines(firstPingTimestampMillis, lastPingTimestampMillis, deviceType, useSpeedCorrection, ipp, dpp);
	}

	/**
	 * Consumes log entries from the reader's current position and returns the next SIDESCAN ping,
	 * or null at the end of the log.
	 */
	private SonarData getNextPing(IMraLog log) {
		SonarData ping;
		while ((ping = (SonarData) log.nextLogEntry()) != null) {
			if (ping.getType().equals(SonarData.TYPE.SIDESCAN))
				return ping;
		}
		return null;
	}

}
