package de.melsalor.examples;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.google.common.eventbus.Subscribe;

import de.melsalor.evocolormap.EvoColorMapUtil;
import de.melsalor.aoi.AOIDictionary;
import de.melsalor.aoi.AOIObject;
import de.melsalor.aoi.AOITreePanel;
import de.melsalor.aoi.AOIUtil;
import de.melsalor.mra.api.SidescanParser;
import de.melsalor.mra.api.SidescanParserFactory;
import de.melsalor.sidescan.PingPanel;
import de.melsalor.sidescan.SidescanDeviceType;
import de.melsalor.sidescan.SidescanDAOI;
import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.GeoCoordinates;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.TimeCoordinates;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.TimeGeoCoordinates;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.TimeRectangle;
import de.melsalor.sidescan.SidescanLineList;
import de.melsalor.sidescan.SidescanLocationMark;
import de.melsalor.sidescan.SidescanOverlay;
import de.melsalor.sidescan.SidescanUAOI;
import de.melsalor.sidescan.imagegenerator.ImageGeneratorControlUtil;
import de.melsalor.sidescan.imagegenerator.message.SystemControlResponse;
import pt.lsts.imc.EntityInfo;
import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.colormap.ColorMap;
import pt.lsts.neptus.colormap.ColorMapFactory;
import pt.lsts.neptus.console.ConsoleLayer;
import pt.lsts.neptus.console.ConsoleLayout;
import pt.lsts.neptus.console.ConsolePanel;
import pt.lsts.neptus.mp.SystemPositionAndAttitude;
import pt.lsts.neptus.mra.api.SidescanParameters;
import pt.lsts.neptus.plugins.NeptusProperty;
import pt.lsts.neptus.renderer2d.StateRenderer2D;
import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.util.llf.LsfLogSource;

/**
 * Plays the host of the sidescan parts, one step at a time:
 * <ul>
 * <li>{@code image <log folder> <png>}: parses the log's sidescan pings into a SidescanLineList and renders its
 * waterfall with range rulers, time marks and a location mark on the target;</li>
 * <li>{@code ping <log folder>}: shows one ping of the log in a PingPanel;</li>
 * <li>{@code overlay <log folder>}: a console map with a SidescanOverlay layer fed with the log's pings and states;
 * its Settings button edits the layer's settings, which the layer hands to the overlay;</li>
 * <li>{@code settings [port]}: opens the image generator settings window, talking to the generator on localhost.</li>
 * <li>{@code tree <log folder> [port]}: a waterfall panel with AOIs (a detection on the target; drag to draw one) and
 * the waterfall AOI tree with its detections logbook; its menu opens the settings window.</li>
 * </ul>
 * A log folder without Data.lsf first gets a demo log: a 60 s survey line at 10 Hz over a seabed with a target.
 */
public class SidescanExample {
	static final long T0 = 1_700_000_000_000L, TARGET_MILLIS = T0 + 20_000;
	static final double ALTITUDE = 5, TARGET_SLANT = 15;

	/** A console panel stand-in: the plug-in whose settings the window edits beside the generator's. */
	public static class DetectionPanel extends ConsolePanel {
		@NeptusProperty(name = "Detection Threshold", category = "Object Detection")
		public double threshold = 0.5;
		@NeptusProperty(name = "Show Detections", category = "Object Detection")
		public boolean showDetections = true;

		public DetectionPanel() {
			super(null);
		}

		@Override
		public void initSubPanel() {
		}

		@Override
		public void cleanSubPanel() {
		}
	}

	/** A console map layer stand-in that hosts the overlay; its settings are what the overlay's Settings button edits. */
	public static class SidescanLayer extends ConsoleLayer {
		@NeptusProperty(name = "Gain")
		public double gain = 1.5;
		@NeptusProperty(name = "Color Map")
		public ColorMap colorMap = ColorMapFactory.createBronzeColormap();
		@NeptusProperty(name = "Line Height (px)")
		public double lineHeight = 3;
		@NeptusProperty(name = "Slant Range Correction")
		public boolean slantRangeCorrection = true;
		String applied = "";

		public SidescanLayer(ConsoleLayout console) {
			super(console);
		}

		/** Hands the settings to the overlay when they changed: it then redraws all its lines. */
		void apply(SidescanOverlay overlay) {
			String settings = gain + " " + colorMap + " " + lineHeight + " " + slantRangeCorrection;
			if (!settings.equals(applied))
				overlay.updateSidescanParams(new SidescanParameters(gain, colorMap), false, 1, lineHeight, slantRangeCorrection);
			applied = settings;
		}
	}

	/**
	 * A waterfall console panel stand-in: the waterfall image with its AOIs (drawn by dragging, or detected), and the
	 * AOI tree of the AOI dictionary, whose menu opens the settings window of this panel and the generator.
	 */
	public static class WaterfallPanel extends DetectionPanel {
		final SidescanLineList lines;
		final Image image;
		final JPanel waterfall = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				g.drawImage(image, 0, 0, null);
				for (Object aoi : AOIDictionary.getTable().values())
					if (aoi instanceof SidescanDAOI)
						((SidescanDAOI) aoi).update(this, (Graphics2D) g, 0, lines);
					else if (aoi instanceof SidescanUAOI)
						((SidescanUAOI) aoi).update((Graphics2D) g, 0, lines);
				if (drawing != null)
					drawing.update((Graphics2D) g, 0, lines);
			}
		};
		AOITreePanel tree;
		SidescanUAOI drawing;

		WaterfallPanel(SidescanLineList lines) {
			this.lines = lines;
			image = lines.getImage(0, lines.getHeightPx() - 1, new SidescanLineList.ImageGenerationParameters());
			waterfall.setPreferredSize(new Dimension(1000, lines.getHeightPx()));
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					SidescanLine line = lines.findByY(e.getY());
					drawing = line == null ? null : new SidescanUAOI(line, e.getX(), lines.getLines());
					if (drawing != null)
						drawing.showDefaultAOIRect(lines);
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					if (drawing != null && lines.findByY(e.getY()) != null)
						drawing.resizeAOIRect(lines, e.getPoint());
					waterfall.repaint();
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					if (drawing == null)
						return;
					drawing.setVehicleID("demo");
					AOIDictionary.put(drawing.getName(), drawing);
					drawing.registerAddEvent();
					drawing = null;
				}

				@Override
				public void mouseMoved(MouseEvent e) { // the AOI under the mouse is selected
					SidescanLine line = lines.findByY(e.getY());
					if (line != null)
						AOIUtil.handleMouseOverAOI(line.getPointAtPixel(e.getX()));
					waterfall.repaint();
				}
			};
			waterfall.addMouseListener(mouse);
			waterfall.addMouseMotionListener(mouse);
			setLayout(new BorderLayout());
			add(new JScrollPane(waterfall));
		}

		/** A detection on the target and its shadow, 14 to 20 m slant range, as the generator reports it. */
		void detect() {
			SidescanDAOI daoi = new SidescanDAOI("demo_target");
			daoi.setVehicleID("demo");
			TimeGeoCoordinates top = corner(TARGET_MILLIS + 800, 9333), bottom = corner(TARGET_MILLIS - 800, 13333);
			daoi.addDAOI("target", 0.9, new TimeRectangle(top.timeCoordinates, bottom.timeCoordinates),
					new TimeGeoCoordinates[] { top, bottom }, new Rectangle2D.Double(), lines);
			AOIDictionary.put(daoi.getName(), daoi);
			daoi.registerAddEvent();
			SwingUtilities.invokeLater(() -> waterfall.scrollRectToVisible(
					new Rectangle(0, lines.findNearTimestamp(TARGET_MILLIS).getIntY() - 300, 1000, 600)));
		}

		TimeGeoCoordinates corner(long millis, long micros) {
			LocationType l = lines.findNearTimestamp(millis).getPointAtMicros(micros).getLocation();
			return new TimeGeoCoordinates(new GeoCoordinates(l.getLatitudeDegs(), l.getLongitudeDegs()),
					new TimeCoordinates(millis, micros));
		}

		@Override
		public void initSubPanel() {
			tree = new AOITreePanel(this, AOITreePanel.MODE.WATERFALL);
			for (Object aoi : AOIDictionary.getTable().values())
				tree.addNode((AOIObject) aoi);
			tree.setPreferredSize(new Dimension(350, 600));
			add(tree, BorderLayout.EAST);
			revalidate();
		}

		@Override
		public void cleanSubPanel() {
			tree.clean();
			remove(tree);
		}
	}

	public static void main(String[] args) throws Exception {
		String step = args.length > 0 ? args[0] : "";
		if (step.equals("image") && args.length == 3) {
			SidescanLineList lines = lines(new File(args[1]));
			lines.setWidthPx(1000);
			SidescanLineList.ImageGenerationParameters igp = new SidescanLineList.ImageGenerationParameters(5, true, true,
					true, true, Color.WHITE, Color.YELLOW, Color.RED);
			SidescanLocationMark target = new SidescanLocationMark(TARGET_MILLIS, "target",
					Math.sqrt(TARGET_SLANT * TARGET_SLANT - ALTITUDE * ALTITUDE), new Date(TARGET_MILLIS));
			RenderedImage image = (RenderedImage) lines.getImage(0, lines.getHeightPx() - 1, igp, Arrays.asList(target));
			ImageIO.write(image, "png", new File(args[2]));
			System.out.printf("%d lines, %dx%d px waterfall written to %s%n", lines.getSize(), image.getWidth(),
					image.getHeight(), args[2]);
		}
		else if (step.equals("ping") && args.length == 2) {
			SidescanLineList lines = lines(new File(args[1]));
			// the demo log's ping over the target, else the middle ping of the log
			SidescanLine target = lines.findNearTimestamp(TARGET_MILLIS);
			SidescanLine line = target != null ? target : lines.getLines().get(lines.getSize() / 2);
			SwingUtilities.invokeLater(() -> {
				PingPanel panel = new PingPanel();
				panel.setShowStatisticsInfo(true);
				panel.setPing(line);
				show(new JFrame("Ping at " + line.getDateTime()), panel);
			});
		}
		else if (step.equals("overlay") && args.length == 2) {
			LsfLogSource log = log(new File(args[1]));
			List<IMCMessage> states = log.getLsfIndex().getMessages("EstimatedState");
			String system = states.get(0).getSourceName();
			ConsoleLayout console = new ConsoleLayout(system != null ? system : "auv-1", null);
			SidescanLayer layer = new SidescanLayer(console);
			SidescanOverlay overlay = new SidescanOverlay(layer, "example");
			layer.apply(overlay);
			new Thread(overlay).start();
			LocationType start = new SystemPositionAndAttitude((EstimatedState) states.get(0)).getPosition();
			LocationType end = new SystemPositionAndAttitude((EstimatedState) states.get(states.size() - 1)).getPosition();
			StateRenderer2D renderer = new StateRenderer2D(EvoColorMapUtil.midPoint(start, end), 6);
			renderer.addPostRenderPainter((g, r) -> overlay.paint(g, r), "sidescan");
			console.add(renderer);
			console.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			console.setSize(800, 700);
			console.setVisible(true);
			new Timer(200, e -> {
				layer.apply(overlay);
				renderer.repaint();
			}).start();
			for (SonarData ping : log.getLsfIndex().getIterator(SonarData.class)) {
				EstimatedState state = (EstimatedState) log.getLsfIndex().getMessageAt("EstimatedState", ping.getTimestamp());
				if (ping.getType() == SonarData.TYPE.SIDESCAN && state != null) {
					overlay.addScanLine(state, ping);
					Thread.sleep(20);
				}
			}
		}
		else if (step.equals("settings")) {
			ImageGeneratorControlUtil.create("localhost", args.length > 1 ? Integer.parseInt(args[1]) : 5013);
			// as in a console, the window opens once the console side holds the generator's parameters
			ImageGeneratorControlUtil.getBus().register(new Object() {
				@Subscribe
				public void parametersArrived(SystemControlResponse response) {
					if (!"get_parameters".equals(response.getAction())
							|| response.getStatus() != SystemControlResponse.Status.SUCCESS)
						return;
					ImageGeneratorControlUtil.getBus().unregister(this);
					SwingUtilities.invokeLater(() -> { // after the console side's update of the parameters
						ImageGeneratorControlUtil.openPluginSettings(new DetectionPanel());
						// the console stays open after the settings window closes; closing this ends the example
						JFrame console = new JFrame("Console (close to exit)");
						show(console, new javax.swing.JLabel("  The image generator settings window is open."));
						console.setSize(360, 80);
					});
				}
			});
			System.out.println("Waiting for the image generator's parameters...");
		}
		else if (step.equals("tree") && args.length >= 2) {
			SidescanLineList lines = lines(new File(args[1]));
			lines.setWidthPx(1000);
			ImageGeneratorControlUtil.create("localhost", args.length > 2 ? Integer.parseInt(args[2]) : 5013);
			SwingUtilities.invokeLater(() -> {
				WaterfallPanel panel = new WaterfallPanel(lines);
				JFrame frame = new JFrame("Waterfall: drag to draw an AOI, right-click the tree for its menu");
				show(frame, panel);
				frame.setSize(1400, 800);
				AOIDictionary.remove("demo_target"); // this demo's detection of an earlier run
				panel.initSubPanel();
				panel.detect();
			});
		}
		else {
			System.err.println("usage: SidescanExample image <log folder> <png> | ping <log folder> | overlay <log folder>"
					+ " | settings [port] | tree <log folder> [port]");
			System.exit(1);
		}
	}

	private static void show(JFrame frame, javax.swing.JComponent content) {
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(content);
		frame.setSize(800, 400);
		frame.setVisible(true);
	}

	/** All the sidescan lines of the log, slant-range corrected, as a waterfall host asks for them. */
	private static SidescanLineList lines(File dir) throws Exception {
		SidescanParser parser = SidescanParserFactory.build(log(dir));
		if (parser == null)
			throw new IllegalArgumentException("No sidescan data in " + dir);
		return parser.getAllLines(SidescanDeviceType.GENERIC, true, new SidescanLine.ImageProcessingParameters(),
				new SidescanLine.DataProcessingParameters(true, true, 1500, 100, 0));
	}

	private static LsfLogSource log(File dir) throws Exception {
		if (!new File(dir, "Data.lsf").exists()) {
			writeDemoLog(dir);
			System.out.println("Wrote a demo log to " + dir);
		}
		return new LsfLogSource(dir, status -> { });
	}

	/** 60 s at 10 Hz heading north at 1.5 m/s, 5 m over the bottom; 30 m range, then 50 m after a 3 s pause. */
	private static void writeDemoLog(File dir) throws Exception {
		dir.mkdirs();
		Random random = new Random(1);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "Data.lsf")))) {
			EntityInfo altimeter = new EntityInfo();
			altimeter.setValue("id", 5);
			altimeter.setValue("label", "Altimeter");
			out.writeObject(at(altimeter, T0));
			for (int i = 0; i <= 630; i++) {
				long t = T0 + i * 100;
				EstimatedState state = new EstimatedState();
				state.setValue("lat", Math.toRadians(41.18));
				state.setValue("lon", Math.toRadians(-8.70));
				state.setValue("x", i * 0.15);
				state.setValue("u", 1.5);
				state.setValue("alt", ALTITUDE);
				out.writeObject(at(state, t));
				IMCMessage distance = new IMCMessage("Distance");
				distance.setValue("value", ALTITUDE + random.nextGaussian() * 0.05);
				distance.setSrcEnt(5);
				out.writeObject(at(distance, t));
				if (i < 300 || i >= 330)
					out.writeObject(at(ping(i < 300 ? 30 : 50, t, random), t));
			}
		}
	}

	/** 1000 8-bit samples: dark water column down to the altitude, textured seabed fading with range, a target. */
	private static SonarData ping(int range, long t, Random random) {
		byte[] data = new byte[1000];
		double res = 2.0 * range / data.length;
		boolean onTarget = Math.abs(t - TARGET_MILLIS) <= 800;
		for (int s = 0; s < 500; s++) {
			double r = s * res, v = r < ALTITUDE ? 5 : 170 * ALTITUDE / r * 2 + random.nextInt(40);
			data[499 - s] = (byte) Math.min(255, v);
			if (onTarget && Math.abs(r - TARGET_SLANT) < 0.5)
				v = 250;
			else if (onTarget && r > TARGET_SLANT && r < TARGET_SLANT + 4)
				v = 10; // its acoustic shadow
			data[500 + s] = (byte) Math.min(255, v);
		}
		SonarData ping = new SonarData();
		ping.setValue("type", SonarData.TYPE.SIDESCAN);
		ping.setValue("frequency", 700_000);
		ping.setValue("max_range", range);
		ping.setValue("bits_per_point", 8);
		ping.setValue("data", data);
		return ping;
	}

	private static IMCMessage at(IMCMessage message, long millis) {
		message.setTimestampMillis(millis);
		message.setSrc(1);
		return message;
	}
}
