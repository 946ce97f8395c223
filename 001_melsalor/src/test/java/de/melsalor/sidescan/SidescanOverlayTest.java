/*
 * Feeds generated pings along an eastward track into a sidescan overlay and checks, by sampling a
 * renderer's pixels near each ping's starboard target, that lines are drawn. It then checks that a
 * colour-map change redraws them from the file cache with the progress bar shown, and that the
 * Clear button empties the tiles and the cache. In the first test a worker thread takes queued
 * pings and drawing is asynchronous, so checks poll the renderer for up to 10 s. The second test
 * runs no worker and drains the queue by calling updateSideScanMap itself.
 */
package de.melsalor.sidescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import de.melsalor.mra.api.TestSidescanLog;
import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.colormap.ColorMapFactory;
import pt.lsts.neptus.console.ConsoleLayer;
import pt.lsts.neptus.console.ConsoleLayout;
import pt.lsts.neptus.mra.api.SidescanParameters;
import pt.lsts.neptus.renderer2d.StateRenderer2D;
import pt.lsts.neptus.types.coord.LocationType;

public class SidescanOverlayTest {

	static final LocationType ORIGIN = new LocationType(41.0, -8.0);
	/**
	 * Loose colour tests for the bright target under each colour map, so exact palette values are
	 * not needed.
	 */
	static final Predicate<Color> BRONZE_TARGET = c -> c.getRed() > 240 && c.getGreen() > 210 && c.getBlue() > 150;
	static final Predicate<Color> JET_TARGET = c -> c.getRed() > 120 && c.getGreen() < 30 && c.getBlue() < 30;

	/** Ping i of a line heading east, 0.15 m apart. */
	static EstimatedState state(int i) {
		EstimatedState es = new EstimatedState();
		es.setValue("lat", Math.toRadians(ORIGIN.getLatitudeDegs()));
		es.setValue("lon", Math.toRadians(ORIGIN.getLongitudeDegs()));
		// Moves along y with psi π/2, heading east, 0.15 m per ping, matching 1.5 m/s at 10 Hz.
		es.setValue("y", i * 0.15);
		es.setValue("psi", Math.PI / 2);
		es.setValue("u", 1.5);
		es.setValue("alt", TestSidescanLog.ALTITUDE);
		return es;
	}

	private static BufferedImage render(StateRenderer2D renderer) {
		BufferedImage img = new BufferedImage(renderer.getWidth(), renderer.getHeight(), BufferedImage.TYPE_INT_RGB);
		renderer.paint(img.getGraphics());
		return img;
	}

	/** Whether a pixel near the target (15 m to starboard, south) of ping i matches. */
	private static boolean target(BufferedImage img, StateRenderer2D renderer, int i, Predicate<Color> p) {
		// translatePosition takes north, east, down: -15 north puts the target 15 m south,
		// starboard of an eastward heading, and i × 0.15 m east.
		Point2D t = renderer.getScreenPosition(new LocationType(ORIGIN).translatePosition(-15, i * 0.15, 0));
		// Searches a 13 by 7 pixel box around the point to absorb rounding of screen positions.
		for (int x = -6; x <= 6; x++)
			for (int y = -3; y <= 3; y++)
				if (p.test(new Color(img.getRGB((int) t.getX() + x, (int) t.getY() + y))))
					return true;
		return false;
	}

	private static boolean await(StateRenderer2D renderer, Predicate<BufferedImage> p) throws InterruptedException {
		// Polls every 100 ms for up to 10 s, rendering again each time, since lines appear only
		// after the worker has drawn them.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100))
			if (p.test(render(renderer)))
				return true;
		return false;
	}

	@Test
	public void linesInTilesRedrawnFromCacheAndCleared() throws Exception {
		// Deletes the relative .cache directory first so existFile reflects only this run.
		FileUtils.deleteDirectory(new File(".cache")); // a fresh working directory
		ConsoleLayout console = new ConsoleLayout("auv-1", null);
		SidescanOverlay overlay = new SidescanOverlay(new ConsoleLayer(console), "sstest");
		overlay.updateSidescanParams(new SidescanParameters(1, ColorMapFactory.createBronzeColormap()), false, 1, 4, false);
		new Thread(overlay).start();
		// Centred 4.5 m east, the middle of the 60 × 0.15 = 9 m track, so the first and last pings
		// are both on screen.
		StateRenderer2D renderer = new StateRenderer2D(new LocationType(ORIGIN).translatePosition(0, 4.5, 0), 20);
		renderer.setSize(400, 800);
		renderer.addPostRenderPainter((g, r) -> overlay.paint(g, r), "sidescan");
		for (int i = 0; i < 60; i++) {
			overlay.addScanLine(state(i), TestSidescanLog.ping(SonarData.TYPE.SIDESCAN, 30, 1000));
			Thread.sleep(5);
		}

		assertTrue("the last line is drawn", await(renderer, img -> target(img, renderer, 58, BRONZE_TARGET)));
		BufferedImage img = render(renderer);
		assertTrue("the first line is drawn", target(img, renderer, 1, BRONZE_TARGET));
		// The point 15 m north of ping 30 is on the port side, where the generated ping has no
		// target, so it shows plain seabed.
		Point2D port = renderer.getScreenPosition(new LocationType(ORIGIN).translatePosition(15, 30 * 0.15, 0));
		Color seabed = new Color(img.getRGB((int) port.getX() - 2, (int) port.getY()));
		assertTrue("seabed to port, no target: " + seabed, seabed.getRed() - seabed.getBlue() > 80 && seabed.getGreen() < 200);
		// Clear and Settings buttons at (5, 100) and (5, 130)
		Color clear = new Color(img.getRGB(10, 110));
		// Samples inside the Clear and Settings buttons; both must show the same light colour.
		assertTrue(clear.getRed() > 220 && clear.getBlue() - clear.getRed() < 8);
		assertEquals(clear, new Color(img.getRGB(10, 140)));

		// a settings change: every line, the cached batches too, in the new colour map, the progress bar shown meanwhile
		boolean[] progress = { false };
		// Spins until the progress bar is visible or 5 s pass, recording whether it was seen while
		// the redraw ran.
		Thread watch = new Thread(() -> {
			for (long end = System.currentTimeMillis() + 5000; !progress[0] && System.currentTimeMillis() < end; progress[0] = overlay.getOverlayProgressBar().isVisible())
				Thread.yield();
		});
		watch.start();
		overlay.updateSidescanParams(new SidescanParameters(1, ColorMapFactory.createJetColorMap()), false, 1, 4, false);
		// The new colour must show at the first, middle and last pings, so cached batches are
		// redrawn and not only recent lines.
		assertTrue("redrawn from the cache", await(renderer, i -> target(i, renderer, 1, JET_TARGET)
				&& target(i, renderer, 30, JET_TARGET) && target(i, renderer, 58, JET_TARGET)));
		watch.join();
		assertTrue("progress bar shown while redrawing", progress[0]);
		assertTrue(overlay.existFile());

		// A synthetic left click at (5, 5) sent to the button itself.
		overlay.getClearBtn().dispatchEvent(new MouseEvent(overlay.getClearBtn(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		// Clearing completes asynchronously, so the tile map is polled for up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; !overlay.getTiles().isEmpty() && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		assertTrue("Clear empties the layer", overlay.getTiles().isEmpty());
		assertFalse("and its cache", overlay.existFile());
		assertFalse(target(render(renderer), renderer, 30, JET_TARGET));
		overlay.cleanLayer();
	}

	@Test
	public void pingsFedBeforeTheWorkerTakesThemAreDrawnOnce() throws Exception {
		SidescanOverlay overlay = new SidescanOverlay(new ConsoleLayer(new ConsoleLayout("auv-1", null)), "sstwice");
		overlay.updateSidescanParams(new SidescanParameters(1, ColorMapFactory.createBronzeColormap()), false, 1, 4, false);
		for (int i = 0; i < 3; i++) // no worker runs: the second and third come while the first is pending
			overlay.addScanLine(state(i), TestSidescanLog.ping(SonarData.TYPE.SIDESCAN, 30, 1000));
		// Draining the queue by hand must return 3 and keep 3 lines, so none of the pings queued
		// while another was pending is drawn twice or lost.
		assertEquals(3, overlay.updateSideScanMap());
		assertEquals(3, overlay.getLines().size());
	}
}
