/*
 * Turns side-scan sonar pings from an event bus into PNG images, running as its own thread. Bus
 * callbacks put pings into an unbounded queue and estimated states into a shared state provider.
 * The run loop drains the queue, pairs each ping with a vehicle state, and adds it as a line to a
 * line list. It renders and saves an image when enough lines have built up, when the range
 * changes, when pings pause, or when input goes idle, and then posts an ImageGeneratedEvent. The
 * bus is registered only inside run(), so the thread must be started before any data is received.
 */
package de.melsalor.sidescan.imagegenerator;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import de.melsalor.EstimatedStateProvider;
import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.SidescanLineList;
import de.melsalor.sidescan.imagegenerator.message.ImageGeneratedEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;

import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.NeptusLog;
import pt.lsts.neptus.plugins.NeptusProperty;
import pt.lsts.neptus.plugins.PluginUtils;

public class Generator extends Thread {
	@NeptusProperty(name = "State Cache GC Interval [s]", category = "State Cache")
	public double gcPeriod = 60;

	@NeptusProperty(name = "Estimated State Cache Interval [s]", category = "State Cache")
	public double timeInterval = 10;

	@NeptusProperty(name = "Line List Capacity")
	public int capacity = 2000;

	@NeptusProperty(name = "Generation Step [number of lines]", category = "Image Generation")
	public int step = 100;

	@NeptusProperty(name = "Timeout to Start Generating New Image [ms]", category = "Image Generation")
	public int newImageTimeout = 1000;

	@NeptusProperty(name = "Flush Image Timeout [ms]", category = "Image Generation")
	public int flushImageTimeout = 10000;

	@NeptusProperty(name = "Image Width [px]", category = "Image Generation")
	public int widthPx = 1024;

	@NeptusProperty(name = "Image Height [px]", category = "Image Generation")
	public int heightPx = 1024;

	private EstimatedStateProvider stateProvider = new EstimatedStateProvider();
	private BlockingQueue<SonarData> inputQueue = new LinkedBlockingQueue<SonarData>();
	private final EventBus bus;
	/**
	 * Zero or negative turns the idle stop off; a positive value makes run() flush and return
	 * after that many milliseconds without pings.
	 */
	private final long idleTimeoutMillis;

	public Generator(EventBus bus) {
		// Passes 0, so this generator runs until it is interrupted.
		this(bus, 0);
	}

	public Generator(EventBus bus, long idleTimeoutMillis) {
		this.bus = bus;
		this.idleTimeoutMillis = idleTimeoutMillis;
		// Properties are loaded here, before run() reads capacity, widthPx, step and the timeouts.
		PluginUtils.loadProperties(this, "default");
	}

	/**
	 * Built fresh from SharedConfig on each call, so a settings change takes effect on the next
	 * line and changes the hash that makeImage puts into the image id. Nothing is cached.
	 */
	private SidescanLine.ImageProcessingParameters getImageProcessingParameters() {
		return new SidescanLine.ImageProcessingParameters(
				SharedConfig.getInstance().getContrast(),
				SharedConfig.getInstance().getBrightness(),
				SharedConfig.getInstance().getGamma(),
				SharedConfig.getInstance().getColorMap(),
				0.0);
	}

	private SidescanLine.DataProcessingParameters getDataProcessingParameters() {
		return new SidescanLine.DataProcessingParameters(
				SharedConfig.getInstance().isCorrectSlantRange(),
				false,
				GlobalConfig.getInstance().soundSpeedInWater,
				SharedConfig.getInstance().getNormalization(),
				SharedConfig.getInstance().getTvg());
	}

	@Subscribe
	public void handleSonarData(SonarData ping) {
		// Runs on the bus thread. offer on an unbounded LinkedBlockingQueue does not block; the
		// run loop consumes the pings.
		inputQueue.offer(ping);
	}

	@Subscribe
	public void handleEstimatedState(EstimatedState state) {
		stateProvider.add(state);
	}

	/**
	 * Flushes and syncs the file descriptor so the PNG is on disk before the JSON sidecar is
	 * written and the event is posted. Returns null on IOException, which makes makeImage skip
	 * writing geo info and posting.
	 */
	private File saveImage(BufferedImage image, String imageId) {
		final File file = Paths.get(Util.getDirectoryByImageId(imageId).toString(), imageId + ".png").toFile();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			FileDescriptor fd = fos.getFD();
			ImageIO.write(image, "png", fos);
			fos.flush();
			fd.sync();
			Util.writeJson(new JSONObject(), imageId, Util.getDirectoryByImageId(imageId));
			return file;
		} catch (IOException ioe) {
			NeptusLog.pub().warn("Could not save image", ioe);
			return null;
		}
	}

	private void makeImage(SidescanLineList lines, int startY, int endY) {
		SidescanLine startLine = lines.findByY(startY);
		SidescanLine endLine = lines.findByY(endY);
		// XOR of both parameter hashes, so images of the same pings rendered with different
		// settings get different ids.
		final int hash = getDataProcessingParameters().hashCode() ^ getImageProcessingParameters().hashCode();
		final String imageId = Util.generateImageId(startLine.getTimestampMillis(), endLine.getTimestampMillis(), startLine.getRange(), hash);
		BufferedImage image = (BufferedImage) lines.getImage(startY, endY, new SidescanLineList.ImageGenerationParameters());
		final File file = saveImage(image, imageId);
		// Without a saved file or a bus, no time-geo info is written and no event is posted.
		if (file != null && bus != null) {
			Util.writeTimeGeoInfo(imageId, lines, startLine, endLine);
			bus.post(new ImageGeneratedEvent(imageId, image, file));
		}
	}

	@Override
	public void run() {
		NeptusLog.pub().info("Starting image generator thread ...");
		if (bus != null) {
			bus.register(this);
		}
		// Capacity and width are read once per run, so changing them later does not resize the
		// list.
		SidescanLineList lines = new SidescanLineList(capacity, SharedConfig.getInstance().isUseSpeedCorrection());
		lines.setWidthPx(widthPx);
		int counter = 0;
		int currentRange = 0;
		long prevPingTimestampMillis = 0;
		// Derived from nanoTime, which is monotonic, so the flush and idle checks do not depend on
		// ping timestamps or wall-clock changes.
		long lastUpdateMillis = (long) (System.nanoTime() / 1E6);
		Timer timer = new Timer();
		TimerTask gcTask = new TimerTask() {
			@Override
			public void run() {
				NeptusLog.pub().info("State cache GC started ...");
				stateProvider.gc(timeInterval);
			}
		};
		// With gcPeriod 60, the first GC runs after 60000 ms and then repeats every 60000 ms.
		timer.schedule(gcTask, (long) (gcPeriod*1000), (long) (gcPeriod*1000));
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// The 100 ms timeout lets the loop check the interrupt flag and the flush/idle
				// timeouts even when no pings arrive.
				SonarData ping = inputQueue.poll(100, TimeUnit.MILLISECONDS);
				if (ping != null) {
					final boolean rangeChanged = currentRange != ping.getMaxRange();
					// On the first ping prevPingTimestampMillis is 0, so any timestamp above
					// newImageTimeout counts as timed out. With counter at 0, this only clears the
					// empty list.
					final boolean timedOut = ping.getTimestampMillis() - prevPingTimestampMillis > newImageTimeout;
					if (rangeChanged || timedOut) {
						if (counter > 0) {
							// Clamps the last row to the image height. For example, endY 1500.7
							// with heightPx 1024 renders rows 0..1023.
							makeImage(lines, 0, (int) Math.min(Math.floor(lines.getEndY()), heightPx-1));
							counter = 0;
						}
						// Clearing after the flush makes the new range or segment start its own
						// image.
						lines.clear();
					}
					lastUpdateMillis = (long) (System.nanoTime() / 1E6);
					prevPingTimestampMillis = ping.getTimestampMillis();
					currentRange = ping.getMaxRange();
					// Falls back to the most recent state when none is available at the ping's
					// time.
					EstimatedState state = stateProvider.hasDataAt(ping.getTimestamp()) ? stateProvider.get(ping.getTimestamp()): stateProvider.getLast();
					lines.setUseSpeedCorrection(SharedConfig.getInstance().isUseSpeedCorrection());
					lines.add(new SidescanLine(
							ping,
							state,
							GlobalConfig.getInstance().sideScanDeviceType,
							getImageProcessingParameters(),
							getDataProcessingParameters(),
							widthPx));
					// Needs at least step lines since the last image, plus a list that is past the
					// image height or full. With step 100, 100 pings reaching endY 1030 (> 1024)
					// trigger rows 0..1023.
					if (++counter >= step && (lines.getEndY() > heightPx || lines.isFull())) {
						counter = 0;
						makeImage(lines, 0, (int) Math.min(Math.floor(lines.getEndY()), heightPx-1));
					}
				} else {
					long delta = (long) (System.nanoTime() / 1E6) - lastUpdateMillis;
					// A non-positive idleTimeoutMillis disables the idle stop.
					boolean idleTimeout = idleTimeoutMillis <= 0 ? false : delta > idleTimeoutMillis;
					boolean flushTimeout = delta > flushImageTimeout;
					// Pending lines are written out after a pause in pings, by default 10000 ms,
					// so a partial image is not held back indefinitely.
					if (counter > 0 && (idleTimeout || flushTimeout)) {
						makeImage(lines, 0, (int) Math.min(Math.floor(lines.getEndY()), heightPx-1));
						counter = 0;
					}
					// Idle timeout ends the thread even when there was nothing to flush.
					if (idleTimeout) {
						break;
					}
				}
			} catch (InterruptedException e) {
				// Re-sets the flag that poll cleared, so the while condition ends the loop.
				Thread.currentThread().interrupt();
			}
		}
		// Stops the GC timer and detaches from the bus whether the loop ended by interrupt or idle
		// timeout.
		timer.cancel();
		if (bus != null) {
			bus.unregister(this);
		}
		NeptusLog.pub().info("Stopping image generator thread ...");
	}
}
