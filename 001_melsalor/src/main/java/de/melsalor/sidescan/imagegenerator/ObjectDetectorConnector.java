/*
 * Forwards generated images from the event bus to an HTTP object detector. The bus handler only
 * queues each image; the run() loop polls that queue every 50 ms and POSTs each image to
 * /detect_queue. Before that, the loop fetches /info until it succeeds, tries at most once per
 * RECONNECTION_TO_MS, and posts the result as an ObjectDetectorInfoEvent. resetObjectDetectorInfo
 * makes the next pass fetch /info and post it again.
 */
package de.melsalor.sidescan.imagegenerator;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import de.melsalor.sidescan.imagegenerator.message.ImageGeneratedEvent;
import de.melsalor.sidescan.imagegenerator.message.ObjectDetectorInfoEvent;
import de.melsalor.util.Util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.javalite.http.Get;
import org.javalite.http.Http;
import org.javalite.http.HttpException;
import org.javalite.http.Post;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import pt.lsts.neptus.NeptusLog;

public class ObjectDetectorConnector extends Thread {
    private static final long RECONNECTION_TO_MS = 3000;
	private String objectDetectorHost;
	private int objectDetectorPort;
	/**
	 * When true the detector receives only the image's relative path; otherwise the full pixel
	 * matrix is embedded in the request.
	 */
	private boolean useImagePath = false;
	private JSONObject objectDetectorInfo = null;
	private BlockingQueue<ImageGeneratedEvent> imageQueue = new LinkedBlockingQueue<>();
	private final EventBus bus;
    private long lastConnectionAttempt = 0;

    public ObjectDetectorConnector(String objectDetectorHost, int objectDetectorPort, boolean useImagePath, EventBus bus) {
		this.objectDetectorHost = objectDetectorHost;
		this.objectDetectorPort = objectDetectorPort;
		this.useImagePath = useImagePath;
		this.bus = bus;
	}

	@Subscribe
	public void handleGeneratedImage(ImageGeneratedEvent image) {
		// Runs on the bus thread. The unbounded queue lets it return at once, leaving the HTTP
		// work to this thread.
		imageQueue.offer(image);
	}

	/**
	 * Returns null when the request fails or the reply is not valid JSON.
	 */
	private JSONObject getObjectDetectorInfo() {

		JSONParser jsonParser = new JSONParser();
		JSONObject info = null;
		try {
			Get get = Http.get(getBasicUri() + "/info");
			info = (JSONObject) jsonParser.parse(get.text());
		} catch(ParseException pe) {
			NeptusLog.pub().error("Invalid JSON response from Object Detector", pe);
		} catch(HttpException he) {
			NeptusLog.pub().error("Could not connect to Object Detector", he);
		}
		return info;
	}

	private String getBasicUri() {
		return String.format("http://%s:%d", objectDetectorHost, objectDetectorPort);
	}

	private synchronized void updateDetectorInfo() {
        // The throttle check comes before the null check, and the time is recorded only when a
        // fetch is actually tried. Example: a failed try at 10000 ms means calls at 11000 ms
        // return early, and the next try happens at or after 13000 ms.
        long currentTime = (long) (System.nanoTime() / 1e6); // Current time in ms
        if(currentTime - lastConnectionAttempt < RECONNECTION_TO_MS)
            return; // too soon after the last attempt
		if(objectDetectorInfo == null) {
            lastConnectionAttempt = (long) (System.nanoTime() / 1e6); // Register attempt time in ms
			objectDetectorInfo = getObjectDetectorInfo();
			if(objectDetectorInfo != null && bus != null)
				bus.post(new ObjectDetectorInfoEvent(objectDetectorInfo.toString()));
		}
		
	}
	
	/**
	 * The JSON body is built by hand, with the id and path escaped through JSONObject.escape.
	 */
	private void sendImageForDetection(ImageGeneratedEvent image) {
		updateDetectorInfo();
		String body;
		if(useImagePath) {
			body = "{"
				+	"\"image_id\": \"" + JSONObject.escape(String.valueOf(image.getImageId())) + "\", "
				+	"\"image_path\": \"" + JSONObject.escape(String.valueOf(image.getRelativePath())) + "\" "
				+ "}";
		} else {
			body = "{"
				+	"\"image_id\": \"" + JSONObject.escape(String.valueOf(image.getImageId())) + "\", "
				+	"\"image_matrix\": " + Util.imageToJsonArray(image.getImage())
				+ "}";
		}
		try {
			Post post = Http.post(getBasicUri() + "/detect_queue", body)
				.header("Accept", "application/json")
				.header("Content-Type", "application/json");
			// Only a 200 reply is logged. Other codes pass without a log, and the image is not
			// queued again after any failure.
			if(post.responseCode() == 200) {
				NeptusLog.pub().info("Added image " + image.getImageId() + " to the detector queue");
			}
		} catch(HttpException he) {
			NeptusLog.pub().error("Error sending image for detection", he);
		}
	}
	
	/**
	 * Synchronized with updateDetectorInfo, so clearing the info cannot interleave with a fetch.
	 */
	public synchronized void resetObjectDetectorInfo() {
		objectDetectorInfo = null;
	}

	public void run() {
		NeptusLog.pub().info("Starting object detector interface thread ...");
		if(bus != null)
			bus.register(this);
		while (!Thread.currentThread().isInterrupted()) {
			updateDetectorInfo();
			try {
				ImageGeneratedEvent image = imageQueue.poll(50, TimeUnit.MILLISECONDS);
				if(image != null) {
					sendImageForDetection(image);
				}
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt(); // preserve interrupt status
				continue;
			}
		}
		// Images still in the queue at shutdown are not sent.
		if(bus != null)
			bus.unregister(this);	
		NeptusLog.pub().info("Stopping object detector interface thread ...");
	}
}
