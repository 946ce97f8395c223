package de.melsalor.aoi;

import static de.melsalor.aoi.EditorHarness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JTree;

import org.apache.ftpserver.FtpServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.melsalor.sidescan.SidescanDAOI;
import de.melsalor.sidescan.imagegenerator.GlobalConfig;
import de.melsalor.sidescan.imagegenerator.Util;
import de.melsalor.sidescan.imagegenerator.server.ImageRequestRoute;
import pt.lsts.neptus.gui.InfiniteProgressPanel;
import spark.Service;
import standins.VehicleFtpServer;

/** Raw images: the editor asks the image generator (its image request route, and the vehicle's FTP stand-in). */
public class AOIRawImageTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** Unique per run: the editor's cache outlives the run. */
	static final String RUN = Long.toHexString(System.currentTimeMillis()).toUpperCase();
	/**
	 * The name starts with auv1, the vehicle that daoi() sets, so the tree rows read "auv1". The
	 * RUN suffix keeps raw copies cached by earlier runs from matching.
	 */
	static final String ID = "auv1_20240102_120000000_20240102_120010000_300_" + RUN;
	static File generated;
	static Service generator;
	static FtpServer ftp;
	static AOIEditorWorkspace editor;
	static final int WAIT = AOIEditorProperties.wait_response_time; // before this class's setting is read

	@BeforeClass
	public static void start() throws Exception {
		// Util.getDirectoryByImageId decides where under images the files of this id belong, and
		// the PNG and JSON are written there.
		File images = tmp.newFolder("vehicle", "images");
		generated = Util.getDirectoryByImageId(ID, images.getPath());
		ImageIO.write(new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB), "png", new File(generated, ID + ".png"));
		// The detections are the same as those daoi() builds: rock, confidence 0.9, rectangle 0.1,
		// 0.2, 0.3, 0.4.
		Files.writeString(new File(generated, ID + ".json").toPath(), "{\"detected_objects\":[{\"label\":\"rock\","
				+ "\"occurrences\":[{\"coordinates\":[0.1,0.2,0.3,0.4],\"confidence\":0.9}]}]}");
		GlobalConfig.getInstance().ftpPort = freePort();
		ftp = VehicleFtpServer.start(images, tmp.newFolder("updates"), GlobalConfig.getInstance().ftpPort, freePort());
		int port = freePort();
		// This is its own Spark instance, so stop() shuts down only this generator.
		generator = Service.ignite().port(port);
		generator.post("/image_request", new ImageRequestRoute(images));
		// The editor may send its first request as soon as it opens.
		generator.awaitInitialization();
		// A short wait of 1500 ms lets the unanswered request in the placeholder test time out
		// quickly.
		writeConf(tmp.newFolder("console"), port, "Wait response time in ms", "1500");
		editor = openEditor();
	}

	@AfterClass
	public static void stop() {
		close(editor);
		AOIEditorProperties.wait_response_time = WAIT; // the next classes' editors wait as long as an editor does
		generator.stop();
		ftp.stop();
	}

	static SidescanDAOI daoi(String name) {
		SidescanDAOI daoi = new SidescanDAOI(name);
		daoi.setVehicleID("auv1");
		daoi.addDAOI("rock", 0.9, 1704196805000L, new Rectangle2D.Double(0.1, 0.2, 0.3, 0.4));
		return daoi;
	}

	static void write(String file, Serializable object) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
		}
	}

	/** Writes .cache/aoi/detections_NAME.ser with the AOI and tags_NAME.ser, and opens it in the editor. */
	static void openDictionary(SidescanDAOI daoi) throws Exception {
		// These paths are relative to the working directory, where the editor keeps its .cache.
		new File(".cache/aoi").mkdirs();
		// The tags file carries the same NAME as the detections file it goes with.
		write(".cache/aoi/tags_" + daoi.getName() + ".ser", new HashMap<>(Map.of("rock", TAGDictionary.TYPE.detector)));
		write(".cache/aoi/detections_" + daoi.getName() + ".ser", new Hashtable<>(Map.of(daoi.getName(), daoi)));
		choose("Open Detections Dictionary", new File(".cache/aoi/detections_" + daoi.getName() + ".ser"));
	}

	/**
	 * Returns null when the file cannot be read.
	 */
	static byte[] bytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	/** The first AOI's IdImageRequest on AOIBus is answered, and its PNG and JSON are copied to the cache. */
	@Test
	public void dictionaryOpensAndItsFirstAoiGetsItsRawImage() throws Exception {
		openDictionary(daoi(ID));
		// Four rows: root, vehicle, tag and the AOI, so row 3 is the AOI.
		JTree tree = waitFor(() -> find(JTree.class, t -> t.isShowing() && t.getRowCount() == 4
				&& t.getPathForRow(3).toString().equals("[Areas of Interest, auv1, rock, DAOI_rock_1]")));
		// The JSON is compared as text once the copy matches, and only then is the PNG compared
		// byte for byte.
		waitFor(() -> read(new File(generated, ID + ".json")).equals(read(raw(ID + ".json"))));
		assertArrayEquals(bytes(new File(generated, ID + ".png")), bytes(raw(ID + ".png")));
		waitFor(() -> marker("rock"));

		// the tree hears of AOIs added on the bus
		daoi("auv1_20240102_120100000_20240102_120110000_300_" + RUN).registerAddEvent();
		waitFor(() -> tree.getRowCount() == 5);
	}

	/** No answer within wait_response_time: the AOI's placeholder image and its detections become the raw data. */
	@Test
	public void withoutAnAnswerThePlaceholderIsUsed() throws Exception {
		SidescanDAOI unknown = daoi("auv1_20240102_130000000_20240102_130010000_300_" + RUN);
		File placeholder = tmp.newFile("placeholder.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", placeholder);
		unknown.placeHolderImage = placeholder.getPath();
		openDictionary(unknown);
		InfiniteProgressPanel loader = find(InfiniteProgressPanel.class, l -> true);
		// The busy loader stopping alone is not enough, because the JSON may still be partly
		// written.
		waitFor(() -> !loader.getBusyLabel().isBusy() && String.valueOf(read(raw(unknown.getName() + ".json"))).endsWith("}")); // written whole
		File json = raw(unknown.getName() + ".json");
		assertArrayEquals(bytes(placeholder), bytes(raw(unknown.getName() + ".png")));
		JSONObject detected = (JSONObject) ((JSONArray) ((JSONObject) new JSONParser().parse(read(json)))
				.get("detected_objects")).get(0);
		assertEquals("rock", detected.get("label"));
		// The placeholder JSON holds the coordinates as strings.
		assertEquals("[\"0.1\",\"0.2\",\"0.3\",\"0.4\"]",
				((JSONObject) ((JSONArray) detected.get("occurrences")).get(0)).get("coordinates").toString());
	}

	/** An image that cannot be read, without a placeholder: the editor's "no image" picture is shown. */
	@Test
	public void unreadableImageWithoutPlaceholderGivesTheNoImagePicture() throws Exception {
		// This relative path is the one the editor loads its "no image" picture from. It is 40
		// wide so it cannot be confused with the other images, and it is deleted at the end.
		File noImage = new File("src/images/melsalor/no_image_loaded.png");
		noImage.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", noImage);
		SidescanDAOI lost = daoi("lost" + RUN);
		// missing.png is never created.
		lost.imagePath = new File(tmp.getRoot(), "missing.png").getPath();
		assertEquals(40, new AOIMap(lost).loadRawImage().getWidth());
		noImage.delete();
	}

	/** An AOI with a raw image path has its raw image; one without has not (it is asked for). */
	@Test
	public void aoiWithARawImagePathIsLoaded() {
		SidescanDAOI aoi = daoi("path" + RUN);
		assertFalse(new AOIMap(aoi).isRAwImageLoaded());
		aoi.imagePath = new File(generated, ID + ".png").getPath();
		assertTrue(new AOIMap(aoi).isRAwImageLoaded());
	}

	/** A user area reaching past the right and bottom edges of the image is cut at those edges. */
	@Test
	public void userAreaPastTheImageEdgesIsCutThere() {
		UAOIObject area = new UAOIObject(1704196805000L);
		// For example, x 200 + width 150 = 350 is cut to 300, giving width 100, and y 60 + height
		// 100 = 160 is cut to 100, giving height 40.
		area.getAOIRectangle().getRectangle().setBounds(200, 60, 150, 100);
		Rectangle cut = area.saveThumbnail(new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB), 1);
		assertEquals(new Rectangle(200, 60, 100, 40), cut);
	}
}
