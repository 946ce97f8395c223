/*
 * Starts Driver.main without arguments, once for the class, in its own thread on free TCP and UDP
 * ports. Two JDK HttpServer fakes stand in for the object detector and the console, and each
 * records the requests it gets in its own queue. Tests send /control and /status requests and UDP
 * pings, then read the recorded requests and the files written to the temporary folders. Ports,
 * queues, the driver thread and the saved settings are static state shared by every test. Because
 * requests are handled asynchronously, tests poll with until for a state change rather than
 * checking it once.
 */
package de.melsalor.sidescan.imagegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import de.melsalor.sidescan.imagegenerator.message.SystemStatusResponse;
import pt.lsts.imc.IMCMessage;
import spark.Spark;

/** The live generator (Driver without arguments) on free ports, with the test as detector, console and vehicle. */
public class DriverServerTest {

	/**
	 * Every request to the detector fake is answered with this JSON, and /detector_info is
	 * expected to return it unchanged; the class "tyre" with threshold 0.3 decides which
	 * detections the last test keeps.
	 */
	static final String INFO = "{\"model_classes\":[\"tyre\"],\"model_config\":{\"conf_thresh\":0.3}}";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static int port, udpPort;
	static File models;
	static HttpServer detector, console;
	/**
	 * The fakes' server threads add to these queues, and received takes entries from them.
	 */
	static BlockingQueue<String> toDetector = new LinkedBlockingQueue<>(), toConsole = new LinkedBlockingQueue<>();
	static Thread driver;
	static Map<File, byte[]> conf;
	static HttpClient client = HttpClient.newHttpClient();

	/** Records "path body" of each request and answers with the given JSON. */
	static HttpServer fake(BlockingQueue<String> received, String answer) throws Exception {
		// Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestURI().getPath() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The content length is the answer's char count, which matches the UTF-8 byte count
			// only for ASCII answers such as INFO and "{}".
			exchange.sendResponseHeaders(200, answer.length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	/**
	 * Keys and values alternate in keyValues, so an odd count throws
	 * ArrayIndexOutOfBoundsException. The file conf/<class name>.default.properties, relative to
	 * the working directory, is overwritten whole, so any key not passed is dropped.
	 */
	static void store(Class<?> c, String... keyValues) throws Exception {
		Properties props = new Properties();
		for (int i = 0; i < keyValues.length; i += 2)
			props.setProperty(keyValues[i], keyValues[i + 1]);
		new File("conf").mkdirs();
		try (FileOutputStream out = new FileOutputStream("conf/" + c.getName() + ".default.properties")) {
			props.store(out, null);
		}
	}

	@BeforeClass
	public static void startDriver() throws Exception {
		conf = DriverTest.saveConf();
		// Two empty model files, and a config.ini that selects a.pt; the model tests expect
		// exactly these names and rewrite the weights_path line.
		models = tmp.newFolder("models");
		new File(models, "a.pt").createNewFile();
		new File(models, "b.pt").createNewFile();
		Files.writeString(new File(models, "config.ini").toPath(), "device: cpu\nweights_path: a.pt\n");
		GlobalConfig.getInstance().outputDirectory = tmp.newFolder("images");
		GlobalConfig.getInstance().modelDirectory = models;
		detector = fake(toDetector, INFO);
		console = fake(toConsole, "{}");
		// The probe sockets hold their ports only until they are closed; Driver binds the same
		// numbers afterwards.
		try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
			port = s.getLocalPort();
			udpPort = d.getLocalPort();
		}
		store(Driver.class, "Local Server Port", "" + port, "Local UDP Port", "" + udpPort, "Object Detector Port",
				"" + detector.getAddress().getPort(), "Neptus Port", "" + console.getAddress().getPort());
		// A short flush timeout lets the UDP test's partial image leave soon after the last ping
		// is sent.
		store(Generator.class, "Flush Image Timeout [ms]", "300");
		driver = new Thread(() -> Driver.main(new String[0]));
		driver.start();
		// Exceptions raised while Driver's server is not yet listening count as "not ready"
		// instead of failing the setup.
		until(() -> {
			try {
				return get("/status") != null;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@AfterClass
	public static void stopDriver() throws Exception {
		// The driver thread is asked to stop by interrupting it, and the wait for it is bounded to
		// 10 s.
		driver.interrupt();
		driver.join(10000);
		Spark.stop();
		Spark.awaitStop();
		detector.stop(0);
		console.stop(0);
		DriverTest.restoreConf(conf);
	}

	static void until(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms and fails after 10 s; any exception the condition throws ends the wait
		// and propagates.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * Returns the body whatever the HTTP status is.
	 */
	static String get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * The reply must be a JSON object; any other JSON value throws ClassCastException at the cast.
	 */
	static JSONObject post(String path, String body) throws Exception {
		return (JSONObject) new JSONParser().parse(client.send(
				HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
						.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString()).body());
	}

	static JSONObject control(String action, String parameters) throws Exception {
		// parameters is inserted as raw text, so it must already be valid JSON.
		return post("/control", "{\"action\": \"" + action + "\", \"parameters\": " + parameters + "}");
	}

	static JSONObject parameters() throws Exception {
		// The parameter map is wrapped under "response" in the control reply.
		return (JSONObject) control("get_parameters", "{}").get("response");
	}

	static SystemStatusResponse status() throws Exception {
		return SystemStatusResponse.fromJson((JSONObject) new JSONParser().parse(get("/status")));
	}

	/** The next request that the fake received on the path, as JSON. */
	static JSONObject received(BlockingQueue<String> queue, String path) throws Exception {
		// Each poll waits up to 10 s. Entries for other paths are taken off the queue and dropped,
		// so a later call for such a path will not see them.
		for (String r; (r = queue.poll(10, TimeUnit.SECONDS)) != null;)
			if (r.startsWith(path + " "))
				return (JSONObject) new JSONParser().parse(r.substring(path.length() + 1));
		throw new AssertionError("nothing received on " + path);
	}

	@Test
	public void controlsPauseAndParametersAndReportsStatusAsJson() throws Exception {
		// The reply only reports that the action was accepted; the paused state shows up later in
		// /status.
		assertEquals("success", control("pause", "{}").get("status"));
		until(() -> status().isPaused());
		assertEquals(SystemStatusResponse.Status.SUCCESS, status().getStatus());
		control("resume", "{}");
		until(() -> !status().isPaused());

		// The model list holds the .pt files in the model directory and not config.ini.
		assertEquals(Set.of("a.pt", "b.pt"), Set.copyOf((JSONArray) ((JSONObject) parameters().get("od.model_list"))
				.get("model_list")));
		control("set_parameters", "{\"ig.contrast\": 1.7}");
		// JSONParser returns decimals as Double, so equals(1.7) compares numbers of the same type.
		until(() -> parameters().get("ig.contrast").equals(1.7));
		control("save_parameters", "{}");
		control("set_parameters", "{\"ig.contrast\": 0.5}");
		until(() -> parameters().get("ig.contrast").equals(0.5));
		// Loading brings back the saved 1.7 and discards the 0.5 set after the save.
		control("load_parameters", "{}");
		until(() -> parameters().get("ig.contrast").equals(1.7));
		assertEquals("failure", control("jump", "{}").get("status"));
	}

	@Test
	public void parametersSetWhileTheSettingsAreReadAreKept() throws Exception {
		CountDownLatch locked = new CountDownLatch(1);
		Thread reader = new Thread(() -> { // as the generator reading a setting, or a save
			SharedConfig.accessLock.readLock().lock();
			locked.countDown();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			SharedConfig.accessLock.readLock().unlock();
		});
		reader.start();
		locked.await();
		control("set_parameters", "{\"ig.gamma\": 1.2}");
		reader.join();
		until(() -> parameters().get("ig.gamma").equals(1.2));
	}

	@Test
	public void switchesTheModelUnlessAnUpdateIsUnderWay() throws Exception {
		File config = new File(models, "config.ini");
		GlobalContext.SystemState before = GlobalContext.getInstance().getSystemState();
		// In the UPDATING state, both a model switch and a model update are refused; the earlier
		// state is restored before checking that a.pt is still the active model.
		GlobalContext.getInstance().setSystemState(GlobalContext.SystemState.UPDATING);
		assertEquals("failure", control("set_parameters", "{\"od.active_model\": \"b.pt\"}").get("status"));
		assertEquals("failure", control("update_model", "{\"file_path\": \"" + config + "\"}").get("status"));
		GlobalContext.getInstance().setSystemState(before);
		assertEquals("a.pt", parameters().get("od.active_model"));

		assertEquals("success", control("set_parameters", "{\"od.active_model\": \"b.pt\"}").get("status"));
		// A switch rewrites the weights_path line in config.ini and keeps the previous contents as
		// config.ini.bak.
		until(() -> Files.readString(config.toPath()).equals("device: cpu\nweights_path: b.pt\n"));
		assertEquals("device: cpu\nweights_path: a.pt\n", Files.readString(new File(models, "config.ini.bak").toPath()));
	}

	@Test
	public void aModelUpdateWithoutAFileEndsTheUpdate() throws Exception {
		// An update_model without file_path is still accepted; the pause that follows is handled
		// after it, so once paused the state must have left UPDATING.
		control("resume", "{}");
		until(() -> !status().isPaused());
		assertEquals("success", control("update_model", "{}").get("status"));
		control("pause", "{}"); // handled after the update
		until(() -> status().isPaused());
		assertNotEquals(GlobalContext.SystemState.UPDATING, status().getState());
		control("resume", "{}");
	}

	@Test
	public void pingsFromUdpBecomeImagesWhoseDetectionsLandInTheirJson() throws Exception {
		control("resume", "{}"); // also makes the test the console host
		until(() -> !status().isPaused());
		// 30 pings at 100 ms intervals run from t0 to t0 + 2900, which is why the image's end time
		// is expected there.
		long t0 = System.currentTimeMillis() - 10000;
		try (DatagramSocket socket = new DatagramSocket()) {
			for (int i = 0; i < 30; i++)
				for (IMCMessage m : GeneratorTest.ping(t0 + i * 100, i, 30, 60)) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// Each IMC message is Java-serialized into its own datagram, with a 2 ms pause
					// between sends.
					try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
						out.writeObject(m);
					}
					socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(),
							udpPort));
					Thread.sleep(2);
				}
		}

		// the flushed image goes to the detector
		JSONObject queued = received(toDetector, "/detect_queue");
		String id = (String) queued.get("image_id");
		assertEquals(t0, Util.parseImageId(id).get(Util.START_TIME_KEY));
		assertEquals(t0 + 2900, Util.parseImageId(id).get(Util.END_TIME_KEY));
		// One row per ping, so all 30 pings land in this one image matrix.
		assertEquals(30, ((JSONArray) queued.get("image_matrix")).size());
		assertEquals(new JSONParser().parse(INFO), new JSONParser().parse(get("/detector_info")));

		// its detections (those of known classes over their threshold) go into its JSON and on to the console
		received(toConsole, "/detector_info");
		post("/process_detections", "{\"image_id\": \"" + id + "\", \"detected_objects\": ["
				+ "{\"class_label\": \"tyre\", \"confidence\": 0.9, \"box\": [0.75, 0.5, 0.1, 0.2]},"
				+ "{\"class_label\": \"tyre\", \"confidence\": 0.2, \"box\": [0.25, 0.5, 0.1, 0.2]}]}");
		File json = new File(Util.getDirectoryByImageId(id), id + ".json");
		until(() -> Files.readString(json.toPath()).contains("detected_objects"));
		JSONArray detected = (JSONArray) Util.readJson(id, json.getParentFile()).get("detected_objects");
		assertEquals(1, detected.size());
		JSONObject occurrence = (JSONObject) ((JSONArray) ((JSONObject) detected.get(0)).get("occurrences")).get(0);
		JSONArray time = (JSONArray) occurrence.get("time_coordinates");
		assertEquals(t0 + 1700, (long) time.get(0), 100); // box top: 12 of 30 rows below the newest ping
		// The bottom edge is at 0.5 + 0.1 = 0.6 of the height, i.e. 18 of 30 rows below t0 + 2900,
		// giving t0 + 1100; the tolerance is one ping.
		assertEquals(t0 + 1100, (long) time.get(2), 100);
		assertEquals(id, received(toConsole, "/process_detections").get("image_id"));

		// the image, asked for by its id or by an area in it
		JSONObject byId = post("/image_request", "{\"request_id\": 1, \"image_id\": \"" + id + "\"}");
		assertTrue(((String) byId.get("image_uri")).endsWith("/" + id + ".png"));
		JSONObject byAoi = post("/image_request", "{\"request_id\": 2, \"aoi\": {\"label\": \"tyre\", "
				+ "\"time_coordinates\": " + time + ", \"geo_coordinates\": " + occurrence.get("geo_coordinates") + "}}");
		assertEquals(id, byAoi.get("image_id"));
		assertEquals(1, ((JSONArray) Util.readJson(id, json.getParentFile()).get("aois")).size());
	}
}
