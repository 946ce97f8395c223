/*
 * Tests EchoSounderPanel, its tiles, toolbar and config by building synthetic pings with line(),
 * placing the panel under a Host, painting it into an image and checking pixel colours at
 * positions derived from the history size and panel width. Mouse input is dispatched straight to
 * the panel on the EDT, and markers picked with the mouse are checked by identity against the
 * pings that were added. The config test writes conf/echosounderMRA.properties and deletes it in a
 * finally block.
 */
package de.melsalor.echosounderPanel;

import static de.melsalor.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import de.melsalor.util.Util;
import pt.lsts.neptus.colormap.ColorMapFactory;
import pt.lsts.neptus.mra.EchosounderLogMarker;
import pt.lsts.neptus.mra.LogMarker;
import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.types.map.MarkElement;

public class EchoSounderPanelTest {

    static final int N = 300, FS = 7500; // 300 samples of 30 m at 1500 m/s
    static final Color LOW = new Color(0, 0, 143), HIGH = new Color(128, 0, 0); // Jet's ends

    /** A host that records the markers it receives and returns the marks it is given. */
    static class Host extends JPanel implements IEchosounderMarker {
        private static final long serialVersionUID = 1L;
        /**
         * Filled by addMarker in call order; the tests compare its entries by identity with the
         * lines they built.
         */
        List<EchosounderScanLine> marked = new ArrayList<>();
        /**
         * Returned as is by getMarks, so a test can add a MarkElement and see it drawn on the next
         * paint.
         */
        Vector<MarkElement> marks = new Vector<>();

        @Override
        public void addMarker(EchosounderScanLine scanLine, double diff, Point2D end, Point2D start) {
            marked.add(scanLine);
        }

        @Override
        public Vector<MarkElement> getMarks() {
            return marks;
        }
    }

    /**
     * Adds nothing to Host; the history and mouse tests use it as the host, while the mosaic test
     * uses EvoEchoSounderMRAPanel.
     */
    static class EchoSounderVisualizer extends Host {
        private static final long serialVersionUID = 1L;
    }

    static class EvoEchoSounderMRAPanel extends Host {
        private static final long serialVersionUID = 1L;
    }

    /** A ping at t seconds, t metres north, with the bottom (values at the norm) from {@code depth} down; none for 0. */
    static EchosounderScanLine line(long t, double depth) {
        double[] data = new double[N];
        // For a depth of 0 or below, the loop starts at N and leaves every sample 0; otherwise
        // samples from the bottom's index to the end become 1000. Twice the depth goes to
        // metersToSamples, so the index counts the two-way path.
        for (int s = depth > 0 ? Util.metersToSamples(2 * depth, FS, 1500) : N; s < N; s++)
            data[s] = 1000;
        // The timestamp is in milliseconds, so ping t sits at t * 1000.
        EchosounderScanLine line = new EchosounderScanLine(t * 1000, 30, data, FS);
        line.setRealRange(30);
        line.setDepth(depth);
        // Adding t / 6378137 radians, the WGS84 equatorial radius in metres, moves the ping about
        // t metres; the Measure check relies on this spacing.
        line.setLat(Math.toRadians(41.18) + t / 6378137.0);
        line.setLong(Math.toRadians(-8.7));
        return line;
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** The panel, w x h, inside the host (itself inside a container, as the panel looks two levels up). */
    static EchoSounderPanel panelIn(Host host, Container parent, int w, int h, int history) throws Exception {
        // The bottom samples equal 1000, the second argument here; the tests expect them in HIGH,
        // the top of the map, and at half the map after setNorm(2000).
        EchoSounderPanel panel = new EchoSounderPanel(history, 1000, 1, ColorMapFactory.createJetColorMap());
        edt(() -> {
            // host gets a parent of its own, so the panel finds one more level above it.
            new JPanel().add(host);
            parent.add(panel);
            panel.setBounds(0, 0, w, h);
        });
        // An empty invokeAndWait lets the events queued by the layout changes run before the
        // caller paints.
        edt(() -> { });
        return panel;
    }

    static BufferedImage paint(Component c) throws Exception {
        // TYPE_INT_RGB has no alpha, so at() returns opaque colours that compare equal to Color
        // constants.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        edt(() -> c.paint(img.getGraphics()));
        return img;
    }

    static Color at(BufferedImage img, int x, int y) {
        return new Color(img.getRGB(x, y));
    }

    static void mouse(Component c, int id, int x, int y) throws Exception {
        // Dispatched directly to the component, so no real mouse is involved; the modifiers report
        // button 1 as down.
        edt(() -> c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /** {pure red pixels, white pixels} of the depth box. */
    static int[] depthBoxText(BufferedImage img) {
        int[] n = new int[2];
        // Scans the strip from 42 to 8 px above the lower edge and x 50 to 159, counting text
        // pixels by colour.
        for (int y = img.getHeight() - 42; y < img.getHeight() - 7; y++)
            for (int x = 50; x < 160; x++) {
                Color c = at(img, x, y);
                if (c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80)
                    n[0]++;
                if (c.getRed() > 200 && c.getGreen() > 200 && c.getBlue() > 200)
                    n[1]++;
            }
        return n;
    }

    @Test
    public void echogramShowsTheHistoryNewestOnTheRight() throws Exception {
        Host host = new EchoSounderVisualizer();
        EchoSounderPanel panel = panelIn(host, host, 450, 200, 300);
        edt(() -> {
            // 299 pings with no bottom and one with a 5 m bottom, so only the newest column has
            // bright samples.
            for (int t = 0; t < 299; t++)
                panel.addScanLine(line(t, 0));
            panel.addScanLine(line(299, 5));
            // An invalid depth must show red text with no white pixels; once it is made valid
            // below, the text turns mostly white.
            panel.setDepth(12.34);
            panel.setDepthValid(false);
        });
        BufferedImage img = paint(panel);
        assertEquals("300 lines of 2 px fill the panel", LOW, at(img, 20, 10));
        // Row 110 lies below the newest ping's 5 m bottom, so it is HIGH there, while x 440, an
        // older ping with no bottom, stays LOW.
        assertEquals("newest line, below its bottom", HIGH, at(img, 448, 110));
        assertEquals(LOW, at(img, 440, 110));
        int[] invalid = depthBoxText(img);
        assertTrue("red depth: " + Arrays.toString(invalid), invalid[0] > 20 && invalid[1] == 0);

        edt(() -> {
            panel.setDepthValid(true);
            panel.setNorm(2000);
        });
        img = paint(panel);
        int[] valid = depthBoxText(img);
        assertTrue("white depth: " + Arrays.toString(valid), valid[1] > 20 && valid[0] < valid[1] / 4);
        // With the norm at 2000, the bottom value 1000 maps to 0.5 of the colour map.
        assertEquals("half the norm", ColorMapFactory.createJetColorMap().getColor(0.5), at(img, 448, 110));

        edt(() -> panel.setColorMap(ColorMapFactory.createBronzeColormap()));
        assertEquals(ColorMapFactory.createBronzeColormap().getColor(0.5), at(paint(panel), 448, 110));

        // Fewer history lines make each one wider, so x 440, an older column before, now falls
        // inside the newest ping.
        edt(() -> panel.setHistorySize(45));
        assertEquals("45 lines of 11 px", ColorMapFactory.createBronzeColormap().getColor(0.5), at(paint(panel), 440, 110));

        // After clear the column is BLACK, not LOW, so an empty panel differs from a ping of zero
        // samples.
        edt(panel::clear);
        assertEquals(Color.BLACK, at(paint(panel), 448, 110));
    }

    @Test
    public void dynamicRangeFollowsTheFilteredDepth() throws Exception {
        Host host = new EchoSounderVisualizer();
        EchoSounderPanel panel = panelIn(host, host, 300, 210, 500);
        edt(() -> {
            for (int t = 0; t < 20; t++)
                panel.addScanLineMRA(line(t, t == 10 ? 25 : 14));
        });
        // the median drops the 25 m outlier; 14 m plus half of it
        double range = panel.getMaxFilteredRange(5, 0.5);
        assertEquals(21, range, 1e-9);
        // getMaximumDepth still reports the raw 25 m spike; only the filtered range leaves it out.
        assertEquals(25, panel.getMaximumDepth(), 1e-9);

        edt(() -> {
            // Both calls get the filtered 21 m, which updateMaximumRange must then return.
            panel.setMaximumRange(range);
            panel.updateScanlines(range);
        });
        assertEquals(range, panel.updateMaximumRange(), 1e-9);
        BufferedImage img = paint(panel);
        // the bottom at 14 of 21 m: row 140 of 210
        assertEquals(LOW, at(img, 295, 136));
        // Rows 136 and 144 lie 4 px on either side of row 140, the bottom.
        assertEquals(HIGH, at(img, 295, 144));

        // With 0, updateMaximumRange reports 30, the real range that line() gives each ping.
        edt(() -> panel.updateScanlines(0));
        assertEquals(30, panel.updateMaximumRange(), 1e-9);
    }

    @Test
    public void filteredRangeSplitsSeriesAtGapsOverFiveSeconds() {
        EchoSounderPanel panel = new EchoSounderPanel(500, 1000, 1, ColorMapFactory.createJetColorMap());
        // A gap of 10 s exceeds 5 s and a gap of 4 s does not; each case refills the same panel
        // after clear.
        for (int gap : new int[] { 10, 4 }) {
            panel.clear();
            for (int t = 0; t < 9; t++)
                panel.addScanLineMRA(line(t, 10));
            // Ping 8 + gap starts the 14 m part; with a gap of 10 it stands alone, giving 14 + 14
            // × 0.5 = 21, and with a gap of 4 the median stays 10, giving 10 + 5 = 15.
            panel.addScanLineMRA(line(8 + gap, 14));
            panel.addScanLineMRA(line(9 + gap, -1)); // no depth: left out
            // after the gap the 14 m ping is a series of its own and keeps its value; otherwise the median drops it
            assertEquals("gap " + gap, gap > 5 ? 21 : 15, panel.getMaxFilteredRange(5, 0.5), 1e-9);
        }
    }

    @Test
    public void mraMosaicPlacesTilesMarkersAndPicksLines() throws Exception {
        // The echo sounder panel sits in an inner null-layout panel, which sits in the host.
        Host host = new EvoEchoSounderMRAPanel();
        JPanel inner = new JPanel(null);
        edt(() -> host.add(inner));
        EchoSounderPanel panel = panelIn(host, inner, 400, 100, 500);
        BufferedImage red = new BufferedImage(50, 100, BufferedImage.TYPE_INT_RGB), green = new BufferedImage(50, 100,
                BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 50; x++)
            for (int y = 0; y < 100; y++) {
                red.setRGB(x, y, Color.RED.getRGB());
                green.setRGB(x, y, Color.GREEN.getRGB());
            }
        // t / 10 sends pings 0 to 9 to the first tile and 10 to 19 to the second, each ping 5 px
        // wide.
        List<EchoSounderTile> tiles = Arrays.asList(new EchoSounderTile(100), new EchoSounderTile(100));
        List<EchosounderScanLine> lines = new ArrayList<>();
        for (int t = 0; t < 20; t++) {
            lines.add(line(t, 10));
            tiles.get(t / 10).addScanLine(lines.get(t));
            tiles.get(t / 10).setLineWidth(5);
        }
        ArrayList<LogMarker> markers = new ArrayList<>();
        markers.add(new EchosounderLogMarker("wreck", 0, 40, 60, 20, 20, 400, 100));
        edt(() -> {
            panel.setSize(400, 100);
            // Red at offset 0 and green at offset 50; the assertions expect them at x 300 to 349
            // and 350 to 399, with black left of 300.
            panel.setImagesMRA(Arrays.asList(red, green), Arrays.asList(0, 50));
            panel.setCurrentVisibleTiles(tiles);
            panel.setMarkerList(markers, Arrays.asList(100));
        });
        BufferedImage img = paint(panel);
        // the mosaic ends at the right edge
        assertEquals(Color.RED, at(img, 320, 20));
        assertEquals(Color.GREEN, at(img, 380, 20));
        assertEquals(Color.BLACK, at(img, 280, 20));
        // marker rectangle from (120, 40) to (140, 60), labelled above
        assertEquals(Color.WHITE, at(img, 120, 50));
        assertEquals(Color.WHITE, at(img, 130, 60));

        // marks at the first pixel of lines of the two visible tiles of 10 lines, line t at x 300 + 5 t
        edt(() -> panel.setInteractionMode(EchoSounderPanel.InteractionMode.MARK));
        // The first and last ping of each tile plus one in the middle; each press and release must
        // hand exactly that ping to the host, in this order.
        int[] picked = { 0, 9, 10, 15, 19 };
        for (int t : picked) {
            // x 300 + 5 t: the tiles start at x 300 and each ping is 5 px wide.
            mouse(panel, MouseEvent.MOUSE_PRESSED, 300 + 5 * t, 60);
            mouse(panel, MouseEvent.MOUSE_RELEASED, 300 + 5 * t, 60);
        }
        assertEquals(picked.length, host.marked.size());
        for (int i = 0; i < picked.length; i++)
            assertSame("line " + picked[i], lines.get(picked[i]), host.marked.get(i));
    }

    @Test
    public void tileSubImageHoldsTheLinesUpToTheTime() {
        EchoSounderTile tile = new EchoSounderTile(100); // 256 x 256
        tile.setLineWidth(5);
        // An empty tile returns null whatever the time.
        assertNull("no lines", tile.getSubImage(10_000));
        for (int t = 0; t < 60; t++)
            tile.addScanLine(line(t, 10));
        assertNull("before the first line", tile.getSubImage(-1));
        // At 3500 ms the pings at 0, 1, 2 and 3 s are in: 4 × 5 px = 20.
        assertEquals("lines 0 to 3", 20, tile.getSubImage(3_500).getWidth());
        // 60 × 5 = 300 px exceeds the tile's 256 px, so the width stops at 256.
        assertEquals("60 lines of 5 px, cut at the image's width", 256, tile.getSubImage(100_000).getWidth());
    }

    @Test
    public void mouseToolsAndConfig() throws Exception {
        Host host = new EchoSounderVisualizer();
        EchoSounderPanel panel = panelIn(host, host, 600, 200, 500);
        // The tests look up the toolbar's buttons by their text to switch the panel's tool.
        EchoSounderToolBar toolbar = new EchoSounderToolBar(panel, true);
        edt(() -> {
            for (int t = 0; t < 499; t++)
                panel.addScanLineMRA(line(t, 20));
            // The last ping goes through addScanLine; at 2 px a ping it lands at x 2 × 499 − 400 =
            // 598, and ping 200 at x 0.
            panel.addScanLine(line(499, 20));
        });
        // line t is drawn at x = 2 t - 400

        // Info: latitude, longitude, altitude and depth while pressed
        BufferedImage before = paint(panel);
        // x 501 is ping 450; with no tool chosen, a press shows an overlay, detected as over 100
        // changed pixels in the top-left area.
        mouse(panel, MouseEvent.MOUSE_PRESSED, 501, 50);
        BufferedImage info = paint(panel);
        int changed = 0;
        for (int x = 30; x < 150; x++)
            for (int y = 20; y < 80; y++)
                changed += info.getRGB(x, y) != before.getRGB(x, y) ? 1 : 0;
        assertTrue(changed > 100);
        mouse(panel, MouseEvent.MOUSE_RELEASED, 501, 50);

        // Measure: two pings 100 s apart are 100 m apart
        edt(() -> find(toolbar, "Measure").doClick());
        // In Measure mode a move and a release set each end: x 400 is ping 400 and x 598 is ping
        // 499, 99 s and so 99 m apart.
        mouse(panel, MouseEvent.MOUSE_MOVED, 400, 50);
        mouse(panel, MouseEvent.MOUSE_RELEASED, 400, 50);
        mouse(panel, MouseEvent.MOUSE_MOVED, 598, 50);
        mouse(panel, MouseEvent.MOUSE_RELEASED, 598, 50);
        assertEquals(99, panel.measurePoint.getLocStart().getDistanceInMeters(panel.measurePoint.getLocEnd()), 1e-6);

        // Zoom: a magnifier of 150 px at the bottom right, its box around the cursor
        edt(() -> find(toolbar, "Zoom").doClick());
        mouse(panel, MouseEvent.MOUSE_MOVED, 300, 100);
        BufferedImage zoom = paint(panel);
        assertEquals(Color.WHITE, at(zoom, 275, 110));
        // (500, 199) falls inside the magnifier and shows the bottom in HIGH, while (500, 60),
        // above it, stays LOW.
        assertEquals("the bottom at 20 m, magnified", HIGH, at(zoom, 500, 199));
        assertEquals(LOW, at(paint(panel), 500, 60));

        // Mark: the host gets the line under the dragged rectangle, and its marks are drawn
        edt(() -> {
            find(toolbar, "Zoom").doClick();
            find(toolbar, "Mark").doClick();
        });
        // The drag runs from x 200, ping 300, to x 231, the right half of ping 315; the host must
        // get ping 315, whose timestamp is 315000 ms.
        mouse(panel, MouseEvent.MOUSE_PRESSED, 200, 20);
        mouse(panel, MouseEvent.MOUSE_DRAGGED, 231, 60); // the right half of line 315
        mouse(panel, MouseEvent.MOUSE_RELEASED, 231, 60);
        assertEquals(1, host.marked.size());
        EchosounderScanLine marked = host.marked.get(0);
        assertEquals(315000, marked.getTimestamp());
        MarkElement mark = new MarkElement(null, null);
        mark.setId("m1");
        // The mark goes at the marked ping's position, converted from radians to degrees, so the
        // panel draws it in column 230, where ping 315 lies.
        mark.setCenterLocation(new LocationType(Math.toDegrees(marked.getLat()), Math.toDegrees(marked.getLong())));
        host.marks.add(mark);
        BufferedImage marks = paint(panel);
        int white = 0;
        for (int y = 0; y < 200; y++)
            white += at(marks, 230, y).equals(Color.WHITE) ? 1 : 0;
        assertTrue("dashed line at the marked ping: " + white, white > 80);

        // a panel narrower than the history: 1 px a ping, line t at x = 100 + t
        edt(() -> panel.setHistorySize(700));
        // At 1 px a ping, x 415 = 100 + 315, so the click hits ping 315 again.
        mouse(panel, MouseEvent.MOUSE_PRESSED, 415, 60);
        mouse(panel, MouseEvent.MOUSE_RELEASED, 415, 60);
        assertEquals(2, host.marked.size());
        assertEquals(315000, host.marked.get(1).getTimestamp());

        // Config: edited in its dialog, saved to conf/echosounderMRA.properties
        File conf = new File("conf/echosounderMRA.properties");
        // The lambda sets History size to 321 in the dialog's property sheet before OK; the
        // returned thread is joined after Config is clicked, so the assertions run once the dialog
        // is done.
        Thread editor = press("OK", dialog -> {
            for (Property p : ((PropertySheetPanel) ((JDialog) dialog).getContentPane().getComponent(0)).getProperties())
                if (p.getName().equals("History size"))
                    p.setValue(321);
        });
        try {
            edt(() -> find(toolbar, "Config").doClick());
            editor.join();
            assertEquals(321, panel.config.historySize);
            Properties saved = new Properties();
            try (FileReader in = new FileReader(conf)) {
                saved.load(in);
            }
            assertEquals("321", saved.getProperty("History size"));
            assertEquals("loaded by the next config", 321, new EchoSounderConfig().historySize);
        }
        finally {
            // Deleted in finally, so a failed assertion does not leave 321 as the history size for
            // the next EchoSounderConfig.
            conf.delete();
        }
    }
}
