/*
 * Builds a Swing frame whose host panel holds the echogram toolbar, the echogram and a B-scan
 * view, then feeds both views synthetic pings from the main thread. The frame is built inside
 * invokeAndWait, so it exists before the first ping is posted. Each ping is made off the event
 * thread and handed to it with invokeLater. The host also takes the marker callbacks: addMarker
 * stores a mark at the ping's position, and getMarks returns that same list.
 */
package de.melsalor.examples;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.Random;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import de.melsalor.echosounderPanel.BScanPanel;
import de.melsalor.echosounderPanel.EchoSounderConfig;
import de.melsalor.echosounderPanel.EchoSounderPanel;
import de.melsalor.echosounderPanel.EchoSounderToolBar;
import de.melsalor.echosounderPanel.EchosounderScanLine;
import de.melsalor.echosounderPanel.IEchosounderMarker;
import de.melsalor.util.Util;
import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.types.map.MarkElement;

/**
 * Plays the echosounder visualizer's part: shows the echogram with its toolbar and a B-scan of the last ping, fed
 * with synthetic pings over a sloping bottom. Marks made with the Mark tool are printed and drawn.
 */
public class EchoSounderExample {

	static final double RANGE = 30, SOUND_SPEED = 1500;
	/**
	 * Samples per second such that SAMPLES spans the round trip to RANGE: 600 / 2 * 1500 / 30 =
	 * 15000, i.e. 600 samples in the 0.04 s that sound needs for 2 * 30 m.
	 */
	static final int SAMPLES = 600, SAMPLING_RATE = (int) (SAMPLES / 2 * SOUND_SPEED / RANGE);

	/** The host, named as the panel looks it up. */
	static class EchoSounderVisualizer extends JPanel implements IEchosounderMarker {
		private static final long serialVersionUID = 1L;
		private final Vector<MarkElement> marks = new Vector<>();

		EchoSounderVisualizer() {
			super(new BorderLayout());
		}

		@Override
		public void addMarker(EchosounderScanLine line, double diff, Point2D end, Point2D start) {
			System.out.printf("Marker: ping at %d ms, depth %.2f m, from %s to %s%n", line.getTimestamp(), line.getDepth(),
					start, end);
			MarkElement mark = new MarkElement(null, null);
			// Ids count up from the list size, so the first mark is mark1.
			mark.setId("mark" + (marks.size() + 1));
			// The scan line holds radians, set from getLatitudeRads in the feed loop, so they are
			// turned back to degrees here.
			mark.setCenterLocation(new LocationType(Math.toDegrees(line.getLat()), Math.toDegrees(line.getLong())));
			marks.add(mark);
		}

		@Override
		public Vector<MarkElement> getMarks() {
			return marks;
		}
	}

	public static void main(String[] args) throws Exception {
		EchoSounderConfig config = new EchoSounderConfig();
		EchoSounderPanel panel = new EchoSounderPanel(config);
		BScanPanel bscan = new BScanPanel();
		bscan.setPreferredSize(new Dimension(200, 400));
		EchoSounderVisualizer host = new EchoSounderVisualizer();
		SwingUtilities.invokeAndWait(() -> {
			host.add(new EchoSounderToolBar(panel, true), BorderLayout.NORTH);
			host.add(panel, BorderLayout.CENTER);
			host.add(bscan, BorderLayout.EAST);
			JFrame frame = new JFrame("Echosounder");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(host);
			frame.setSize(1000, 500);
			frame.setVisible(true);
		});

		Random random = new Random(1);
		LocationType position = new LocationType(41.18, -8.70);
		for (int i = 0; i < 2000; i++) {
			// Bottom depth swings between 6 and 18 m on a sine with a period of about 377 pings (2
			// * pi * 60).
			double depth = 12 + 6 * Math.sin(i / 60.0);
			// A fresh array per ping, because the queued update below still reads it after the
			// loop has moved on.
			double[] data = new double[SAMPLES];
			int bottom = Util.metersToSamples(2 * depth, SAMPLING_RATE, SOUND_SPEED);
			for (int s = 0; s < SAMPLES; s++)
				data[s] = random.nextDouble() * 300 + (s >= bottom ? 2800 * Math.exp(-(s - bottom) / 25.0) : 0);
			position.translatePosition(0.5, 0, 0);
			EchosounderScanLine line = new EchosounderScanLine(System.currentTimeMillis(), RANGE, data, SAMPLING_RATE);
			line.setRealRange(RANGE);
			line.setDepth(depth);
			line.setAlt(depth - 2);
			line.setLat(position.getLatitudeRads());
			line.setLong(position.getLongitudeRads());
			SwingUtilities.invokeLater(() -> {
				panel.addScanLine(line);
				panel.setDepth(depth);
				// Valid only shallower than 17 m, so near each deep crest (sine above 5/6) the
				// depth reads invalid.
				panel.setDepthValid(depth < 17);
				panel.repaint();
				bscan.setBScanData(data, RANGE, SOUND_SPEED, SAMPLING_RATE);
				bscan.setDepth(depth);
				bscan.repaint();
			});
			Thread.sleep(50);
		}
	}
}
