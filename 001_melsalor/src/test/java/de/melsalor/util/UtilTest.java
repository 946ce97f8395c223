/*
 * Exercises the helpers of Util on small inputs: lawnmower grids over a polygon, mark export and
 * import through CSV and GPX, a save dialog, angle and GPS-fix interpolation, gzip extraction,
 * queries on an LSF log, sonar sample decoding and gap filling, plans added to a console's
 * mission, formatting, and a socket text connection. Logs are built with the TestSupport helpers
 * msg, entity and writeLog in a temporary folder and read back through LsfLogSource. Dialogs are
 * answered from helper threads started before the call that opens them.
 */
package de.melsalor.util;

import static de.melsalor.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.melsalor.SensorValueProvider;
import pt.lsts.imc.EulerAngles;
import pt.lsts.imc.GpsFix;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.PlanSpecification;
import pt.lsts.imc.QueryEntityParameters;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.comm.manager.imc.ImcMsgManager;
import pt.lsts.neptus.comm.manager.imc.ImcSystemsHolder;
import pt.lsts.neptus.console.ConsoleLayout;
import pt.lsts.neptus.console.plugins.planning.MissionTreePanel;
import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.types.map.MapGroup;
import pt.lsts.neptus.types.map.MarkElement;
import pt.lsts.neptus.types.mission.MissionType;
import pt.lsts.neptus.util.llf.LsfLogSource;

public class UtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Rounds each point to whole numbers as "x,y". Adding 0.0 turns -0.0 into 0.0, and the replace
	 * turns a rounded small negative such as "-0" into "0", so the expected lists need no signed
	 * zeros.
	 */
	private static List<String> xy(List<Point2D> points) {
		List<String> l = new ArrayList<>();
		for (Point2D p : points)
			l.add(String.format("%.0f,%.0f", p.getX() + 0.0, p.getY() + 0.0).replace("-0", "0"));
		return l;
	}

	@Test
	public void gridOverAPolygonRunsItsTransectsToAndFro() {
		// a triangle, its corners in no order and a point inside
		ArrayList<Point2D> poly = new ArrayList<>(Arrays.asList(new Point2D.Double(50, 80), new Point2D.Double(0, 0),
				new Point2D.Double(50, 20), new Point2D.Double(100, 0)));
		// Transects run along y at x = 0, 20, ..., 100, from y 0 up to the triangle's edge: the
		// left edge rises 80 over 50, so the top is 32 at x 20 and 64 at x 40. Directions
		// alternate, and the transects at the corners x 0 and x 100 shrink to a repeated point.
		// The inner point (50,20) does not change the outline.
		assertEquals(List.of("0,0", "0,0", "20,0", "20,32", "40,64", "40,0", "60,0", "60,64", "80,32", "80,0", "100,0",
				"100,0"), xy(Util.generateGrid(poly, 0, 20, Util.EntryPoint.SW)));
		// SE starts at x 100 and works west; NW starts at the top, so the transect at x 20 runs
		// down from 32 to 0.
		assertEquals(List.of("100,0", "100,0", "80,0", "80,32", "60,64", "60,0"),
				xy(Util.generateGrid(poly, 0, 20, Util.EntryPoint.SE)).subList(0, 6));
		assertEquals(List.of("0,0", "0,0", "20,32", "20,0", "40,0", "40,64"),
				xy(Util.generateGrid(poly, 0, 20, Util.EntryPoint.NW)).subList(0, 6));
		// across: transects along x, 25 apart
		ArrayList<Point2D> rect = new ArrayList<>(Arrays.asList(new Point2D.Double(0, 0), new Point2D.Double(100, 0),
				new Point2D.Double(100, 60), new Point2D.Double(0, 60)));
		// Three transects 25 apart span 50 of the 60 high rectangle, and the spare 10 is split
		// evenly, which gives y = 5, 30 and 55.
		assertEquals(List.of("0,5", "100,5", "100,30", "0,30", "0,55", "100,55"),
				xy(Util.generateGrid(rect, Math.PI / 2, 25, Util.EntryPoint.SW)));
	}

	/**
	 * Two marks: a buoy with a height of 2.5, added with the last flag false, and a wreck at a
	 * negative latitude, added with it true.
	 */
	private static MissionType missionWithMarks(File file) throws Exception {
		MissionType mission = new MissionType(file);
		LocationType buoy = new LocationType(53.54, 9.98);
		buoy.setHeight(2.5);
		Util.addMark(mission, buoy, "buoy", false);
		Util.addMark(mission, new LocationType(-33.9, 151.2), "wreck", true);
		return mission;
	}

	@Test
	public void marksRoundTripThroughCsv() throws Exception {
		File csv = tmp.newFile("marks.csv");
		assertTrue(Util.exportMarksToCsv(missionWithMarks(tmp.newFile("m.txt")), csv));
		File importedFile = new File(tmp.getRoot(), "imported.txt");
		assertTrue(Util.importMarksFromCsv(new MissionType(importedFile), csv));

		List<String> marks = new ArrayList<>();
		for (MarkElement m : MapGroup.getMapGroupInstance(new MissionType(importedFile)).getAllObjectsOfType(MarkElement.class))
			marks.add(m.getId() + " " + m.getCenterLocation().getLatitudeDegs() + " "
					+ m.getCenterLocation().getLongitudeDegs() + " " + m.getCenterLocation().getHeight());
		// Ids, degrees and heights come back from the CSV in order; the wreck, which was given no
		// height, reads back as 0.0.
		assertEquals(List.of("buoy 53.54 9.98 2.5", "wreck -33.9 151.2 0.0"), marks);

		// Export refuses a mission without marks; import refuses a missing file and an empty one.
		assertFalse(Util.exportMarksToCsv(new MissionType(tmp.newFile("empty.txt")), csv));
		assertFalse(Util.importMarksFromCsv(new MissionType(importedFile), new File(tmp.getRoot(), "none.csv")));
		assertFalse(Util.importMarksFromCsv(new MissionType(importedFile), tmp.newFile("header-only.csv")));
	}

	@Test
	public void savingUnderANameWithoutExtensionAsksBeforeOverwritingTheFileWithIt() throws Exception {
		File dir = tmp.newFolder("out");
		assertTrue(new File(dir, "marks.gpx").createNewFile());
		Thread[] confirm = new Thread[1];
		Thread chooser = onDialog(d -> {
			JFileChooser jfc = find(d, JFileChooser.class);
			jfc.setSelectedFile(new File(dir, "marks"));
			confirm[0] = press("Cancel", c -> { });
			jfc.approveSelection();
		});
		assertNull(Util.chooseFileForSaving(null, dir.getPath(), "Export marks", "GPX files", "gpx"));
		chooser.join();
		confirm[0].interrupt();
	}

	@Test
	public void gpxHasAWaypointPerMark() throws Exception {
		File gpx = new File(tmp.getRoot(), "marks.gpx");
		assertTrue(Util.exportMarksToGpx(missionWithMarks(new File(tmp.getRoot(), "harbour.mission")), gpx));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx);
		// The GPX name is the mission file's name without its extension, and each mark becomes one
		// trkpt with lat and lon attributes, ele from its height and name from its id.
		assertEquals("harbour", doc.getElementsByTagName("name").item(0).getTextContent());
		NodeList points = doc.getElementsByTagName("trkpt");
		assertEquals(2, points.getLength());
		Element buoy = (Element) points.item(0);
		assertEquals(53.54, Double.parseDouble(buoy.getAttribute("lat")), 1e-9);
		assertEquals(9.98, Double.parseDouble(buoy.getAttribute("lon")), 1e-9);
		assertEquals("2.5", buoy.getElementsByTagName("ele").item(0).getTextContent());
		assertEquals("buoy", buoy.getElementsByTagName("name").item(0).getTextContent());
		assertEquals("wreck", ((Element) points.item(1)).getElementsByTagName("name").item(0).getTextContent());
		// A mission without marks writes no GPX and yields false.
		assertFalse(Util.exportMarksToGpx(new MissionType(tmp.newFile("empty.txt")), gpx));
	}

	@Test
	public void anglesAndGpsFixesInterpolateAcrossPi() throws Exception {
		// Halfway, in time 1.5 between 1 and 2, between π−0.1 and −π+0.1 the result is ±π rather
		// than 0, because the interpolation takes the short way across π.
		assertEquals(Math.PI, Math.abs(Util.interpolateRadians(1.5, 1, Math.PI - 0.1, 2, -Math.PI + 0.1)), 1e-9);
		assertEquals(-Math.PI, Util.normalizeAngle(3 * Math.PI), 1e-9);
		// 4 rad is 229.18°, which wraps to −130.82°. The whole degrees are −130, and 0.817 × 60
		// gives 49 whole minutes.
		assertEquals(-130, Util.getWholeDegrees(4), 0);
		assertEquals(-130.81688195, Util.getDegrees(4), 1e-8);
		assertEquals(49, Util.getWholeMinutes(4), 0);
		// just below 2 pi: -0.18 degrees, or -0 degrees 10 minutes 57 seconds
		assertEquals(0, Util.getWholeDegrees(6.28), 0);
		assertEquals(-10, Util.getWholeMinutes(6.28), 0);
		assertEquals(-10.95, Util.getMinutes(6.28), 1e-3);
		assertEquals(57.02, Util.getSeconds(6.28), 1e-2);

		File dir = tmp.newFolder("log");
		GpsFix[] fixes = new GpsFix[2];
		for (int i = 0; i < 2; i++) {
			// Two fixes at 10 s and 11 s: latitude grows by 1e-6, sog goes from 0 to 2, cog
			// crosses π, and hdop goes from 1 to 2.
			fixes[i] = msg(new GpsFix(), 6, 10 + i, "lat", 0.9 + i * 1e-6, "lon", 0.17, "sog", 2 * i,
					"cog", i == 0 ? Math.PI - 0.1 : -Math.PI + 0.1, "validity", 0xff, "hdop", 1 + i);
			fixes[i].setType(i == 0 ? GpsFix.TYPE.DIFFERENTIAL : GpsFix.TYPE.STANDALONE);
		}
		writeLog(dir, fixes);
		LsfLogSource log = new LsfLogSource(dir, s -> { });
		// At 10 250 ms, a quarter of the way: latitude gains 0.25e-6, sog is 0.5, and cog moves
		// 0.05 of its 0.2 step across π to π−0.05. Hdop and type are taken from the later fix
		// rather than interpolated.
		GpsFix fix = Util.getInterpolatedGpsFix(log.getLog("GpsFix"), 10_250);
		assertEquals(10.25, fix.getTimestamp(), 1e-9);
		assertEquals(0.9 + 0.25e-6, fix.getLat(), 1e-12);
		assertEquals(Math.PI - 0.05, fix.getCog(), 1e-3);
		assertEquals(0.5, fix.getSog(), 1e-6);
		assertEquals(2, fix.getHdop(), 0);
		assertEquals(GpsFix.TYPE.STANDALONE, fix.getType());
		assertEquals(0xfc, fix.getValidity());
		// A time exactly at the later fix returns that fix's latitude, while times before the
		// first fix or after the last give null.
		assertEquals(0.9 + 1e-6, Util.getInterpolatedGpsFix(log.getLog("GpsFix"), 11_000).getLat(), 0);
		assertNull(Util.getInterpolatedGpsFix(log.getLog("GpsFix"), 9_000));
		assertNull(Util.getInterpolatedGpsFix(log.getLog("GpsFix"), 12_000));
	}

	@Test
	public void extractsGzipBesideIt() throws Exception {
		File gz = tmp.newFile("Data.lsf.gz");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(new byte[5000]);
			out.write("end".getBytes());
		}
		File lsf = Util.extractGzip(gz);
		// The archive is extracted beside itself with the .gz suffix dropped, and all 5003 bytes
		// survive.
		assertEquals(new File(tmp.getRoot(), "Data.lsf"), lsf);
		assertEquals(5003, lsf.length());
		assertEquals("end", new String(Files.readAllBytes(lsf.toPath())).substring(5000));

		// A file not ending in .gz gives null, and so does a .gz that does not hold gzip data.
		assertNull(Util.extractGzip(lsf));
		Files.write(gz.toPath(), "not gzip".getBytes());
		lsf.delete();
		assertNull(Util.extractGzip(gz));
	}

	@Test
	public void logHelpersFindEntitiesMessagesAndOrientation() throws Exception {
		File dir = tmp.newFolder("log");
		// Entities 2 and 4 are declared; entity 4 logs attitudes at 2, 3 and 4 s and sonar pings
		// at 2.3, 3.3 and 4.3 s.
		List<IMCMessage> log = new ArrayList<>(List.of(entity(2, "Navigator"), entity(4, "Multibeam")));
		for (int i = 0; i < 3; i++) {
			log.add(msg(new EulerAngles(), 4, 2 + i, "phi", 0.1 * i, "theta", 0.2 * i, "psi_magnetic", 3 + 0.1 * i));
			log.add(msg(new SonarData(), 4, 2.3 + i, "bits_per_point", 8));
		}
		writeLog(dir, log.toArray(new IMCMessage[0]));
		LsfLogSource source = new LsfLogSource(dir, s -> { });
		// The entity map goes from label to id, in the order the entities were declared.
		assertEquals("{Navigator=2, Multibeam=4}", Util.getEntities(source).toString());
		assertTrue(Util.hasEntity(source, "Multibeam"));
		assertFalse(Util.hasEntity(source, "GPS"));
		// Naming an entity limits the check to messages from that entity's id.
		assertTrue(Util.hasMessages(source, "SonarData") && Util.hasMessages(source, "SonarData", "Multibeam"));
		assertFalse(Util.hasMessages(source, "SonarData", "Navigator") || Util.hasMessages(source, "GpsFix"));

		// each attitude belongs to the ping before it
		Util.OrientationSource os = Util.OrientationSource.OS_MBES_CORRECTED_TIMESTAMP_NWU;
		HashMap<String, SensorValueProvider> p = Util.getOrientationProviders(source, os);
		// The roll at 2.3 s is 0.1, the phi of the attitude at 3 s. In NWU, pitch and yaw are
		// negated, so at 3.3 s they come from the 4 s attitude as −0.4 and −3.2. The provider
		// starts at the first ping, 2.3 s.
		assertEquals(0.1, p.get(os.rollKey).getValue(2.3), 1e-9);
		assertEquals(-0.4, p.get(os.pitchKey).getValue(3.3), 1e-9);
		assertEquals(-3.2, p.get(os.yawKey).getValue(3.3), 1e-9);
		assertEquals(2.3, p.get(os.rollKey).getStartTime(), 1e-9);
		assertNull(Util.getOrientationProviders(source, Util.OrientationSource.OS_NONE).get("OS_NONE.PSI"));
		// The heading at 3 s is −3.1, the negated psi of the 3 s attitude, with no shift to a
		// ping.
		assertEquals(-3.1, Util.getHeadingProvider(source, Util.HeadingSource.HS_YAW_MBES_NWU).getValue(3), 1e-9);
		assertNull(Util.getHeadingProvider(source, Util.HeadingSource.HS_NONE));

		File listed = tmp.newFolder("listed");
		// Without entity declarations, the entities are read from an EntityList message whose list
		// holds semicolon-separated label=id pairs.
		writeLog(listed, msg(new IMCMessage("EntityList"), 0, 1, "list", "Navigator=2;GPS=6"));
		assertEquals("{Navigator=2, GPS=6}", Util.getEntities(new LsfLogSource(listed, s -> { })).toString());
	}

	@Test
	public void sonarDataGapsAndDownSampling() {
		SonarData sd = msg(new SonarData(), 0, 0, "bits_per_point", 16, "max_range", 30,
				"data", new byte[] { 0x00, 0x01, (byte) 0xff, (byte) 0xff });
		// 16-bit samples are read low byte first: 0x00, 0x01 gives 256 and 0xff, 0xff gives 65535.
		// Normalising divides by 65536.
		assertArrayEquals(new double[] { 256, 65535 }, Util.readSonarData(sd), 0);
		assertArrayEquals(new double[] { 256 / 65536.0, 65535 / 65536.0 }, Util.readSonarData(sd, true), 1e-12);
		// With a maximum of 512, 256 becomes 0.5 and 65535 is capped at 1.
		assertArrayEquals(new double[] { 0.5, 1 }, Util.readSonarData(sd, 512), 0);
		sd.setValue("max_range", 250);
		assertEquals(16, Util.readSonarData(sd).length);
		// Twelve bits per point is refused with IllegalArgumentException.
		sd.setValue("bits_per_point", 12);
		try {
			Util.readSonarData(sd);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// Zeros between two non-zero samples are filled linearly, while leading and trailing zeros
		// stay 0.
		assertArrayEquals(new double[] { 1, 2, 3, 4 }, Util.interpolateGaps(new double[] { 1, 0, 0, 4 }), 0);
		assertArrayEquals(new double[] { 0, 2, 3, 4, 5, 6, 0 }, Util.interpolateGaps(new double[] { 0, 2, 0, 0, 0, 6, 0 }), 0);
		// With a limit of 3, a run of three zeros is left unfilled.
		assertArrayEquals(new double[] { 1, 0, 0, 0, 5 }, Util.interpolateGaps(new double[] { 1, 0, 0, 0, 5 }, 3), 0);
		// Each of the 3 outputs is the maximum of its share of the 8 inputs, which gives 5, 9 and
		// 3.
		assertArrayEquals(new double[] { 5, 9, 3 }, Util.downSampleByMaximum(new double[] { 1, 5, 2, 2, 9, 0, 3, 3 }, 3), 0);
		// 31250 samples at 31250 Hz is one second, which covers 1500 m at 1500 m/s. One metre is
		// 20.8 samples, and the result is truncated to 20.
		assertEquals(1500, Util.samplesToMeters(31250, 31250, 1500), 0);
		assertEquals(20, Util.metersToSamples(1, 31250, 1500));
	}

	@Test
	public void plansAndPayloadsOfAConsole() throws Exception {
		File file = new File(tmp.getRoot(), "console.mission");
		ConsoleLayout console = new ConsoleLayout("sonobot-3", new MissionType(file));
		MissionTreePanel tree = new MissionTreePanel(console);
		console.getContentPane().add(tree);
		// The first three adds of the same plan id get survey, survey_1 and survey_2. The fourth,
		// with overwrite set, replaces survey instead of adding a fourth plan.
		for (boolean overwrite : new boolean[] { false, false, false, true }) {
			PlanSpecification spec = new PlanSpecification();
			spec.setPlanId("survey");
			Util.addPlanToMission(spec, console, "sonobot-3", overwrite);
		}
		assertEquals("[survey, survey_1, survey_2]", console.getMission().getIndividualPlansList().keySet().toString());
		assertEquals("survey", console.getPlan().getId());
		// The plans are saved to the mission file and listed in the tree panel as well.
		assertEquals(3, new MissionType(file).getIndividualPlansList().size());
		assertEquals(3, find(tree, JList.class).getModel().getSize());

		// A query is sent to each of three systems; only the names ending in -payload count as
		// active payload systems.
		for (String system : new String[] { "sonobot-3-payload", "sonobot-3", "sonobot-12-payload" })
			ImcMsgManager.getManager().sendReliablyNonBlocking(new QueryEntityParameters(),
					ImcSystemsHolder.getSystemWithName(system).getId(), null);
		assertTrue(Util.getActiveSonobotPayloadSystems().containsAll(List.of("sonobot-3-payload", "sonobot-12-payload")));
		assertFalse(Util.getActiveSonobotPayloadSystems().contains("sonobot-3"));
	}

	@Test
	public void soundSpeedFormatsAndImages() {
		// With arguments 35, 10 and 0, the sound speed is about 1489.82 m/s.
		assertEquals(1489.82, Util.calculateSoundSpeedInWater(35, 10, 0), 0.01);
		assertEquals("1.50 km", Util.formatDistance(1500));
		// 3725 s is 1 h, 2 min and 5 s.
		assertEquals("1h2m5s", Util.formatTimeString(3725));
		BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0x102030);
		// The image becomes rows of pixels, each pixel listed blue, green, red: 0x102030 turns
		// into [48, 32, 16].
		assertEquals("[[[48, 32, 16],[0, 0, 0]]]", Util.imageToJsonArray(img));
	}

	@Test
	public void textConnectionSendsWhileThePeerIsSilent() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket server = new ServerSocket(0, 1, loopback);
				Socket socket = new Socket(loopback, server.getLocalPort());
				Socket peer = server.accept()) {
			// With a 50 ms read timeout and a peer that sends nothing, the connection's reads keep
			// timing out, yet the queued "ping" must still reach the peer as a line.
			socket.setSoTimeout(50);
			LinkedBlockingQueue<String> send = new LinkedBlockingQueue<>();
			TextConnectionThread connection = new TextConnectionThread(socket, send, new LinkedBlockingQueue<>());
			send.add("ping");
			connection.start();
			peer.setSoTimeout(5000);
			assertEquals("ping", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
			connection.requestStop();
			connection.join(5000);
		}
	}
}
