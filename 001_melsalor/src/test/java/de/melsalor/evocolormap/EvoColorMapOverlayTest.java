/*
 * Drives EvoColorMapOverlay end to end. Samples built by circle are added or set, turned into
 * tiles and painted through a StateRenderer2D post-render painter into an off-screen image whose
 * pixels are checked. The tests cover Jet's colours at the first and last sample, the legend and
 * buttons, the Clear button, how median-filtered values widen the colour limits, and that without
 * a main system there are no tiles and no image.
 */
package de.melsalor.evocolormap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.Test;

import pt.lsts.imc.EstimatedState;
import pt.lsts.neptus.colormap.ColorMapFactory;
import pt.lsts.neptus.console.ConsoleLayer;
import pt.lsts.neptus.console.ConsoleLayout;
import pt.lsts.neptus.mp.SystemPositionAndAttitude;
import pt.lsts.neptus.renderer2d.StateRenderer2D;
import pt.lsts.neptus.types.coord.LocationType;

public class EvoColorMapOverlayTest {

    static final LocationType ORIGIN = new LocationType(41.18, -8.70);

    /** A circle of the system's state {@code east} metres east of ORIGIN. */
    static EvoColorMapCircle circle(double east, double value, EvoColorMapCircleParams params) {
        EstimatedState es = new EstimatedState();
        es.setValue("lat", Math.toRadians(ORIGIN.getLatitudeDegs()));
        es.setValue("lon", Math.toRadians(ORIGIN.getLongitudeDegs()));
        es.setValue("y", east);
        return new EvoColorMapCircle("auv-1", (long) (east * 1000), value, new SystemPositionAndAttitude(es), params);
    }

    /**
     * Paints the renderer's view, overlay included through its post-render painter, into a fresh
     * 400 x 300 RGB image.
     */
    private static BufferedImage render(StateRenderer2D renderer) {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        renderer.paint(img.getGraphics());
        return img;
    }

    private static Color at(BufferedImage img, Point2D p) {
        return new Color(img.getRGB((int) p.getX(), (int) p.getY()));
    }

    @Test
    public void consoleLayerDrawsSamplesLegendAndButtons() throws Exception {
        ConsoleLayout console = new ConsoleLayout("auv-1", null);
        EvoColorMapOverlay overlay = new EvoColorMapOverlay(true, new ConsoleLayer(console), "layertest");
        EvoColorMapCircleParams params = new EvoColorMapCircleParams(ColorMapFactory.createJetColorMap(), 2, null, 2, 0, 10);
        overlay.setParameters(params, false, 0);
        new Thread(overlay).start();
        StateRenderer2D renderer = new StateRenderer2D(ORIGIN, 4);
        renderer.setSize(400, 300);
        renderer.addPostRenderPainter((g, r) -> overlay.paint(g, r), "colormap");
        for (int i = 0; i <= 8; i++)
            overlay.addColormapCircle(circle(i * 5, i * 1.25, params));

        Point2D first = renderer.getScreenPosition(ORIGIN);
        Point2D last = renderer.getScreenPosition(new LocationType(ORIGIN).translatePosition(0, 40, 0));
        BufferedImage img = render(renderer);
        // The overlay runs on its own thread, so this re-renders every 100 ms for up to 10 s until
        // the first sample shows no red and the last no blue; after the timeout the assertions
        // check the last frame.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            img = render(renderer);
            if (at(img, first).getRed() == 0 && at(img, last).getBlue() == 0)
                break;
        }
        assertEquals("first sample: Jet's low end", new Color(0, 0, 143), at(img, first));
        assertEquals("last sample: Jet's high end", new Color(128, 0, 0), at(img, last));
        // legend at (5, 5), 15 x 80 px: high values at the top
        assertTrue(at(img, new Point2D.Double(12, 7)).getRed() > 100 && at(img, new Point2D.Double(12, 83)).getBlue() > 100);
        // Clear and Settings buttons at (5, 100) and (5, 130)
        Color clear = at(img, new Point2D.Double(10, 110));
        // Red above 220 with blue close to it picks out the light button face, and the Settings
        // button must paint the same colour.
        assertTrue(clear.getRed() > 220 && clear.getBlue() - clear.getRed() < 8);
        assertEquals(clear, at(img, new Point2D.Double(10, 140)));

        // A synthetic MOUSE_CLICKED at (5, 5) inside the button stands in for the user; the loop
        // then waits up to 5 s for the tiles to go.
        overlay.getClearBtn().dispatchEvent(new MouseEvent(overlay.getClearBtn(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        for (long end = System.currentTimeMillis() + 5000; !overlay.getTiles().isEmpty() && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertTrue("Clear empties the layer", overlay.getTiles().isEmpty());
        assertTrue(at(render(renderer), last).getRed() < 200);
        overlay.cleanLayer();
    }

    @Test
    public void filteredValuesWidenTheLimitsByPercentMaxVal() {
        EvoColorMapOverlay overlay = new EvoColorMapOverlay(false, "limitstest");
        EvoColorMapCircleParams params = new EvoColorMapCircleParams(ColorMapFactory.createJetColorMap(), 1, null, 1, 10, 0, 0.5f);
        // The true flag with 3 turns on a median filter of window 3, and 0.5 is the share by which
        // a filtered maximum beyond the limits widens them.
        overlay.setParameters(params, true, 3);
        ArrayList<EvoColorMapCircle> inside = new ArrayList<>();
        for (double v : new double[] { 1, 9, 2, 8 })
            inside.add(circle(inside.size(), v, params));
        // Values 1, 9, 2 and 8 stay inside 0 to 10, so the limits keep their set values.
        overlay.updateTile(inside, false);
        assertEquals(10, overlay.getMaxVal(), 1e-6);
        assertEquals(0, overlay.getMinVal(), 1e-6);

        ArrayList<EvoColorMapCircle> above = new ArrayList<>();
        for (double v : new double[] { 1, 20, 20, 20, 1 })
            above.add(circle(above.size(), v, params));
        overlay.updateTile(above, false);
        // median-filtered maximum 20, widened by half
        assertEquals(30, overlay.getMaxVal(), 1e-6);
        assertEquals(0, overlay.getMinVal(), 1e-6);
    }

    @Test
    public void samplesArrivingBeforeTheUpdateAreFilteredOnce() {
        EvoColorMapOverlay overlay = new EvoColorMapOverlay(false, "oncetest");
        overlay.setMainSystem("auv-1");
        EvoColorMapCircleParams params = new EvoColorMapCircleParams(ColorMapFactory.createJetColorMap(), 2, null, 2, 0, 10);
        overlay.setParameters(params, true, 3);
        // three samples, no more than the median window: each keeps its own value
        for (int i = 0; i < 3; i++)
            overlay.addColormapCircle(circle(i * 20, i == 1 ? 10 : 0, params));
        // A single updateColorMap builds the tiles; no overlay thread runs here, so the colours
        // are checked at once.
        overlay.updateColorMap();
        StateRenderer2D renderer = new StateRenderer2D(ORIGIN, 4);
        renderer.setSize(400, 300);
        renderer.addPostRenderPainter((g, r) -> overlay.paint(g, r), "colormap");
        BufferedImage img = render(renderer);
        // Value 0 at the origin shows Jet's low end and value 10, 20 m east, its high end, so the
        // middle sample was not smoothed towards its zero neighbours.
        assertEquals(new Color(0, 0, 143), at(img, renderer.getScreenPosition(ORIGIN)));
        assertEquals(new Color(128, 0, 0), at(img, renderer.getScreenPosition(new LocationType(ORIGIN).translatePosition(0, 20, 0))));
    }

    @Test
    public void pathWithoutTilesPaintsNoImage() {
        // no main system: the samples make no tiles, their path is still read
        EvoColorMapOverlay overlay = new EvoColorMapOverlay(false, "pathtest");
        EvoColorMapCircleParams params = new EvoColorMapCircleParams(ColorMapFactory.createJetColorMap(), 2, null, 2, 0, 10);
        ArrayList<EvoColorMapCircle> samples = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            samples.add(circle(i * 20, i, params));
        overlay.setCircles(samples, params);
        overlay.setDrawPath(true);
        overlay.updateAll();
        assertTrue(overlay.getTiles().isEmpty());
        // The area runs from the origin to 40 m south and 40 m east; with no tiles paintImg gives
        // null even with path drawing on.
        assertNull(overlay.paintImg(ORIGIN, new LocationType(ORIGIN).translatePosition(-40, 40, 0), 0, 0));
        overlay.cleanUp();
    }
}
