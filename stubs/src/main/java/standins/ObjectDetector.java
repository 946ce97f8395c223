// Stand-in for the object detector that the sidescan image generator feeds (a separate program on the vehicle).
package standins;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * {@code ObjectDetector <port> <generator host:port> <generator output directory> <conf_thresh> <class>...}
 * <p>
 * GET /info names the classes and the threshold. POST /detect_queue takes an image ({@code image_matrix}, H×W×3, or
 * {@code image_path} relative to the generator's output directory) and answers 200; the detection then goes to the
 * generator's /process_detections: the box around the brightest region of the image, with its mean brightness as
 * confidence, if that reaches the threshold. The first class is given to a compact region, the second (if named) to an
 * elongated one.
 */
public class ObjectDetector {

	private final String generator;
	private final File imageDirectory;
	private final double confThresh;
	private final String[] classes;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final HttpClient client = HttpClient.newHttpClient();

	ObjectDetector(String generator, File imageDirectory, double confThresh, String[] classes) {
		this.generator = generator;
		this.imageDirectory = imageDirectory;
		this.confThresh = confThresh;
		this.classes = classes;
	}

	@SuppressWarnings("unchecked")
	String info() {
		JSONObject config = new JSONObject();
		config.put("conf_thresh", confThresh);
		JSONArray names = new JSONArray();
		names.addAll(Arrays.asList(classes));
		JSONObject info = new JSONObject();
		info.put("model_classes", names);
		info.put("model_config", config);
		return info.toJSONString();
	}

	/** Brightness (0..255) of each pixel of an H×W×3 matrix. */
	static double[][] brightness(JSONArray matrix) {
		double[][] b = new double[matrix.size()][];
		for (int y = 0; y < b.length; y++) {
			JSONArray row = (JSONArray) matrix.get(y);
			b[y] = new double[row.size()];
			for (int x = 0; x < b[y].length; x++) {
				JSONArray p = (JSONArray) row.get(x);
				b[y][x] = (((Number) p.get(0)).doubleValue() + ((Number) p.get(1)).doubleValue()
						+ ((Number) p.get(2)).doubleValue()) / 3;
			}
		}
		return b;
	}

	static double[][] brightness(BufferedImage image) {
		double[][] b = new double[image.getHeight()][image.getWidth()];
		for (int y = 0; y < b.length; y++)
			for (int x = 0; x < b[y].length; x++) {
				int rgb = image.getRGB(x, y);
				b[y][x] = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3.0;
			}
		return b;
	}

	/** The region of pixels at 90 % or more of the brightest, connected to the brightest pixel. */
	@SuppressWarnings("unchecked")
	JSONArray detect(double[][] b) {
		int h = b.length, w = b[0].length, bx = 0, by = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (b[y][x] > b[by][bx]) {
					bx = x;
					by = y;
				}
		double limit = 0.9 * b[by][bx], sum = 0;
		int n = 0, x0 = bx, x1 = bx, y0 = by, y1 = by;
		boolean[][] seen = new boolean[h][w];
		ArrayDeque<int[]> todo = new ArrayDeque<>();
		todo.add(new int[] { bx, by });
		seen[by][bx] = true;
		while (!todo.isEmpty()) {
			int[] p = todo.poll();
			sum += b[p[1]][p[0]];
			n++;
			x0 = Math.min(x0, p[0]);
			x1 = Math.max(x1, p[0]);
			y0 = Math.min(y0, p[1]);
			y1 = Math.max(y1, p[1]);
			for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
				int x = p[0] + d[0], y = p[1] + d[1];
				if (x >= 0 && y >= 0 && x < w && y < h && !seen[y][x] && b[y][x] >= limit) {
					seen[y][x] = true;
					todo.add(new int[] { x, y });
				}
			}
		}
		JSONArray found = new JSONArray();
		double confidence = sum / n / 255;
		if (confidence < confThresh)
			return found;
		double bw = (x1 - x0 + 1.0) / w, bh = (y1 - y0 + 1.0) / h;
		JSONArray box = new JSONArray();
		box.addAll(Arrays.asList((x0 + x1 + 1.0) / 2 / w, (y0 + y1 + 1.0) / 2 / h, bw, bh));
		boolean elongated = Math.max(x1 - x0 + 1, y1 - y0 + 1) > 3 * Math.min(x1 - x0 + 1, y1 - y0 + 1);
		JSONObject detection = new JSONObject();
		detection.put("class_label", classes[elongated ? Math.min(1, classes.length - 1) : 0]);
		detection.put("confidence", confidence);
		detection.put("box", box);
		found.add(detection);
		return found;
	}

	@SuppressWarnings("unchecked")
	void detectAndReport(JSONObject request) {
		String imageId = (String) request.get("image_id");
		try {
			double[][] b = request.containsKey("image_matrix") ? brightness((JSONArray) request.get("image_matrix"))
					: brightness(ImageIO.read(new File(imageDirectory, (String) request.get("image_path"))));
			JSONObject result = new JSONObject();
			result.put("image_id", imageId);
			result.put("detected_objects", detect(b));
			System.err.println("Detected in " + imageId + ": " + result.get("detected_objects"));
			HttpResponse<String> resp = client.send(
					HttpRequest.newBuilder(URI.create("http://" + generator + "/process_detections"))
							.header("Content-Type", "application/json")
							.POST(HttpRequest.BodyPublishers.ofString(result.toJSONString())).build(),
					HttpResponse.BodyHandlers.ofString());
			System.err.println("Generator answered " + resp.statusCode() + " " + resp.body());
		} catch (Exception e) {
			System.err.println("Could not process " + imageId + ": " + e);
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: ObjectDetector <port> <generator host:port> <generator output directory> "
					+ "<conf_thresh> <class>...");
			System.exit(2);
		}
		ObjectDetector detector = new ObjectDetector(args[1], new File(args[2]), Double.parseDouble(args[3]),
				Arrays.copyOfRange(args, 4, args.length));
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/info", exchange -> reply(exchange, 200, detector.info()));
		server.createContext("/detect_queue", exchange -> {
			try {
				JSONObject request = (JSONObject) new JSONParser()
						.parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
				System.err.println("Queued " + request.get("image_id"));
				detector.worker.submit(() -> detector.detectAndReport(request));
				reply(exchange, 200, "{}");
			} catch (Exception e) {
				reply(exchange, 400, "{}");
			}
		});
		server.start();
		System.err.println("Object detector stand-in on port " + args[0] + ", reporting to " + args[1]);
	}
}
