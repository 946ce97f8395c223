/*
 * Replays an LSF log by merging its side-scan SonarData entries and EstimatedState entries in
 * timestamp order onto an EventBus. With realTimeReplay set, it sleeps between entries to
 * reproduce the recorded gaps. The constructor rejects logs that cannot be opened or that lack
 * either stream. run() stops when it is interrupted or when either stream ends.
 */
package de.melsalor.sidescan.imagegenerator;

import com.google.common.eventbus.EventBus;

import java.io.File;

import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.NeptusLog;
import pt.lsts.neptus.mra.importers.IMraLog;
import pt.lsts.neptus.mra.importers.IMraLogGroup;
import pt.lsts.neptus.util.llf.LsfLogSource;

public class LogPingReader extends Thread {
	private File logFile;
	private IMraLog pings;
	private IMraLog states;
	private final EventBus bus;
	private boolean realTimeReplay;

	public LogPingReader(File logFile, EventBus bus, boolean realTimeReplay) {
		if(logFile == null || bus == null) {
			throw new NullPointerException();
		}
		this.logFile = logFile;
		this.bus = bus;
		this.realTimeReplay = realTimeReplay;
		IMraLogGroup source = null;
		try {
			source = new LsfLogSource(logFile, empty -> {});
		} catch (Exception e) {
			NeptusLog.pub().error("Could not read LSF log", e);
			throw new IllegalArgumentException("Invalid log file");
		}

		pings = source.getLog("SonarData");
		states = source.getLog("EstimatedState");

		if(pings == null || states == null) {
			NeptusLog.pub().error("Log contains no side-scan or position data");
			throw new IllegalArgumentException("Invalid log file");
		}
	}

	@Override
	public void run() {
		NeptusLog.pub().info("Starting log ping reader thread ...");
		SonarData ping = null;
		EstimatedState state = null;
		long currentTimeMillis = 0;
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// One pending entry is held per stream, and a new one is fetched only after the
				// pending one was posted. Pings of any type other than SIDESCAN are skipped.
				if(ping == null)
					do {
						ping = (SonarData) pings.nextLogEntry();
					} while(ping != null && !ping.getType().equals(SonarData.TYPE.SIDESCAN));
				if(state == null)
					state = (EstimatedState) states.nextLogEntry();
				// Ends as soon as either stream is exhausted, so the rest of the other stream is
				// never posted.
				if(ping == null || state == null)
					break;
				if(currentTimeMillis == 0)
					currentTimeMillis = Math.min(ping.getTimestampMillis(), state.getTimestampMillis());
				// Example: the pending ping is at 1000 and the state at 1040. The ping is posted
				// at 1000, and the next minimum, 1040, gives a delay of 40 ms.
				long delay = Math.min(ping.getTimestampMillis(), state.getTimestampMillis()) - currentTimeMillis;
				currentTimeMillis = Math.min(ping.getTimestampMillis(), state.getTimestampMillis());
				if(realTimeReplay)
					Thread.sleep(delay);
				// If both entries share a timestamp, both are posted in the same pass, state
				// first. While the context is paused, entries are still consumed but dropped.
				if(state.getTimestampMillis() == currentTimeMillis) {
					if(!GlobalContext.getInstance().isPaused())
						bus.post(state);
					state = null;
				}
				if(ping.getTimestampMillis() == currentTimeMillis) {
					if(!GlobalContext.getInstance().isPaused())
						bus.post(ping);
					ping = null;
				}
			} catch (InterruptedException e) {
				// Re-setting the flag makes the loop condition false, so an interrupt during the
				// sleep ends the replay.
				Thread.currentThread().interrupt(); // preserve interrupt status
				continue;
			}
		}
		NeptusLog.pub().info("Stopping log ping reader thread ...");
	}
}
