package de.melsalor.aoi;

import de.melsalor.sidescan.imagegenerator.ImageGeneratorConnector;
import de.melsalor.sidescan.imagegenerator.server.ObjectDetectorInfoRoute;

import java.io.File;
import java.nio.file.Paths;

import pt.lsts.neptus.NeptusLog;

import spark.Service;

/**
 * The console side's link to the image generator. Once started, an {@link ImageGeneratorConnector} serves the
 * image requests and model updates posted on {@link AOIBus} and posts the image responses back on it, and a
 * local server receives what the generator pushes (the object detector info).
 * */
public class ImageGeneratorStartUtil {

	public static boolean imageGeneratorStarted = false;
	public static String imageGeneratorHost = "localhost";
	public static int imageGeneratorPort = 5013;
	public static int localServerPort = 5014;
	public static File outputDirectory = Paths.get(System.getProperty("user.dir"), "images").toFile();

	private static ImageGeneratorConnector connector = null;
	private static Service server = null;

	public static synchronized void startImageGenerator() {
		if (imageGeneratorStarted)
			return;
		connector = new ImageGeneratorConnector(AOIBus.INSTANCE.getBus(), imageGeneratorHost, imageGeneratorPort,
				outputDirectory);
		outputDirectory.mkdirs();
		connector.start();

		server = Service.ignite().port(localServerPort);
		server.initExceptionHandler(e -> NeptusLog.pub().error("Could not start the local server on port "
				+ localServerPort + ": " + e.getMessage()));
		server.post("/detector_info", new ObjectDetectorInfoRoute(AOIBus.INSTANCE.getBus()));
		server.awaitInitialization();
		imageGeneratorStarted = true;
	}

	public static synchronized void stopImageGenerator() {
		if (connector != null) {
			AOIBus.INSTANCE.getBus().unregister(connector);
			connector.interrupt();
			connector = null;
		}
		if (server != null) {
			server.stop();
			server.awaitStop();
			server = null;
		}
		imageGeneratorStarted = false;
	}
}
