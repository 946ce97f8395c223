/*
 * Runs EvoColorMapVisualization inside a real JFrame on logs written to a temporary folder, then
 * checks what it shows and what it saves. Each test starts from setUp's six-line Conductivity log;
 * tests needing another log call tearDown and then show. Swing work goes through invokeAndWait,
 * and awaitRedraw takes the Redraw button becoming enabled as the end of a drawing pass before any
 * image is read. Checks cover legend limits, when the view applies, the level slider, colour map
 * and entity choices, the PNG and PDF saved beside the log, and the error for an entity without
 * valid values.
 */
package de.melsalor.evocolormap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.melsalor.TestSupport;
import de.melsalor.util.OverlayLegend;
import pt.lsts.imc.Conductivity;
import pt.lsts.imc.Distance;
import pt.lsts.imc.EntityInfo;
import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.IMCMessage;
import pt.lsts.neptus.colormap.ColorMapFactory;
import pt.lsts.neptus.mra.MRAPanel;
import pt.lsts.neptus.mra.MRAProperties;
import pt.lsts.neptus.util.llf.LsfLogSource;

public class EvoColorMapVisualizationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File logDir;
    private LsfLogSource source;
    /**
     * vis and frame are replaced by each show and released by tearDown, which JUnit also runs
     * after every test.
     */
    private EvoColorMapVisualization vis;
    private JFrame frame;

    /**
     * Six 100 m lines, 10 m apart, with a Conductivity sample of entity CTD each second; CTD2 on the first line only;
     * Distance samples of 10 to 34 m.
     */
    static void writeLog(File dir) throws Exception {
        // Timestamps interleave within each second: state at i, Distance at i + 0.2 and
        // Conductivity at i + 0.5, all from source 30.
        List<IMCMessage> log = new ArrayList<>();
        for (int id = 5; id <= 6; id++) {
            EntityInfo info = new EntityInfo();
            info.setSrc(30);
            info.setTimestamp(0);
            info.setValue("id", id);
            info.setValue("label", id == 5 ? "CTD" : "CTD2");
            log.add(info);
        }
        for (int i = 0; i < 300; i++) {
            // along runs 0 to 98 m in 2 m steps and across 0 to 50 m; even lines head north with x
            // = along and odd lines come back with x = 100 - along, so the track goes back and
            // forth.
            double along = (i % 50) * 2, across = (i / 50) * 10;
            EstimatedState es = new EstimatedState();
            es.setSrc(30);
            es.setSourceName("auv-1");
            es.setTimestamp(i);
            es.setValue("lat", Math.toRadians(41.18));
            es.setValue("lon", Math.toRadians(-8.70));
            es.setValue("x", (i / 50) % 2 == 0 ? along : 100 - along);
            es.setValue("y", across);
            log.add(es);
            IMCMessage d = new Distance();
            d.setSrc(30);
            d.setSrcEnt(5);
            d.setTimestamp(i + 0.2);
            // Distance runs 10 + i % 25, so 10 to 34, well outside the Conductivity values.
            d.setValue("value", 10 + i % 25);
            log.add(d);
            // The upper bound is 6 only for the first 50 samples, so CTD2 logs on the first line
            // alone.
            for (int ent = 5; ent <= (i < 50 ? 6 : 5); ent++) {
                IMCMessage c = new Conductivity();
                c.setSrc(30);
                c.setSrcEnt(ent);
                c.setTimestamp(i + 0.5);
                // across / 50 adds 0 to 1 and the sine -1 to 1, so Conductivity stays between 3
                // and 6; i = 0 gives 4.
                c.setValue("value", 4 + across / 50 + Math.sin(along / 15));
                log.add(c);
            }
        }
        TestSupport.writeLog(dir, log.toArray(new IMCMessage[0]));
    }

    @Before
    public void setUp() throws Exception {
        logDir = tmp.newFolder("mission-1");
        writeLog(logDir);
        source = new LsfLogSource(logDir, status -> { });
        show(source, "Conductivity.value");
    }

    private void show(LsfLogSource source, String field) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // canBeApplied is asserted before the component is built, so a log lacking the field
            // fails here rather than in the frame.
            vis = new EvoColorMapVisualization(new MRAPanel(source), "*", field);
            assertTrue(vis.canBeApplied(source));
            frame = new JFrame();
            frame.add(vis.getComponent(source, 1.0));
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
        awaitRedraw();
    }

    @After
    public void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            vis.onCleanup();
            frame.dispose();
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add((T) child);
            if (child instanceof Container)
                find((Container) child, type, found);
        }
        return found;
    }

    private JButton button(String text) {
        for (JButton b : find(vis, JButton.class, new ArrayList<>()))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    private void awaitRedraw() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s; the empty invokeAndWait then lets events already
        // queued on the Swing thread run before the image is read, and the assert fails if Redraw
        // stayed disabled.
        while (!button("Redraw").isEnabled() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(button("Redraw").isEnabled());
    }

    private BufferedImage shown() {
        // Reads the img field of the first ImageLabel; null means no colour map was drawn.
        BufferedImage img = find(vis, EvoColorMapVisualization.ImageLabel.class, new ArrayList<>()).get(0).img;
        assertTrue("no colour map image", img != null);
        return img;
    }

    /** {coloured disc pixels, of which bluer than red} */
    private static int[] discPixels(BufferedImage img) {
        int[] n = new int[2];
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                int r = (argb >> 16) & 255, b = argb & 255;
                // A pixel counts if it is more than half opaque and not black; Jet's low end (0,
                // 0, 143) counts in both slots since 143 > 0 + 40.
                if ((argb >>> 24) > 128 && (argb & 0xffffff) != 0) {
                    n[0]++;
                    if (b > r + 40)
                        n[1]++;
                }
            }
        return n;
    }

    /** The legend shown is the one of the values min to max. */
    private void assertLegend(float min, float max) {
        BufferedImage shown = find(vis, EvoColorMapVisualization.ImageLabel.class, new ArrayList<>()).get(0).legendImg;
        int w = shown.getWidth(), h = shown.getHeight();
        BufferedImage expected = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Draws the expected legend with the same position, size and Jet map onto a fresh ARGB
        // image of the shown legend's size, so other limits would change some pixels.
        new OverlayLegend(new Point(MRAProperties.legendPositionX, MRAProperties.legendPositionY),
                new Dimension(MRAProperties.legendWidth, MRAProperties.legendHeight))
                .drawLegend(expected.createGraphics(), null, ColorMapFactory.createJetColorMap(), min, max);
        assertArrayEquals("legend " + min + " to " + max, expected.getRGB(0, 0, w, h, null, 0, w),
                shown.getRGB(0, 0, w, h, null, 0, w));
    }

    /** A log of 50 EstimatedStates, their vz from -0.6 to -0.2 m/s, and Distances, without Conductivity. */
    private LsfLogSource stateLog() throws Exception {
        List<IMCMessage> log = new ArrayList<>(List.of(TestSupport.entity(1, "Navigation")));
        for (int i = 0; i < 50; i++) {
            log.add(TestSupport.msg(new EstimatedState(), 1, i, "lat", Math.toRadians(41.18), "lon",
                    Math.toRadians(-8.70), "x", i % 10 * 10, "y", i / 10 * 10, "vz", -0.6 + 0.4 * i / 49));
            log.add(TestSupport.msg(new Distance(), 1, i + 0.5, "value", 4));
        }
        File dir = tmp.newFolder("mission-2");
        TestSupport.writeLog(dir, log.toArray(new IMCMessage[0]));
        return new LsfLogSource(dir, status -> { });
    }

    @Test
    public void legendSpansThePlottedMessageOnly() {
        // not the Distance values of the log, 10 to 34
        assertLegend(3, 6);
    }

    @Test
    public void appliesWhereThePlottedMessageIsLogged() throws Exception {
        // a log without Temperature, and one without Conductivity
        assertFalse(new EvoColorMapVisualization(new MRAPanel(source), "*", "Temperature.value").canBeApplied(source));
        LsfLogSource states = stateLog();
        assertTrue(new EvoColorMapVisualization(new MRAPanel(states), "*", "Distance.value").canBeApplied(states));
    }

    @Test
    public void legendSpansNegativeValues() throws Exception {
        // tearDown releases the setUp view before a second one is shown; the @After run then
        // releases the new one.
        tearDown();
        show(stateLog(), "EstimatedState.vz");
        assertLegend(-0.6f, -0.2f);
    }

    private void click(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> button(text).doClick());
        awaitRedraw();
    }

    @Test
    public void toolbarRedrawsTheColourMap() throws Exception {
        int[] initial = discPixels(shown());
        assertTrue("no samples drawn", initial[0] > 500);
        assertTrue("Jet shows low values blue", initial[1] > 0);

        JSlider slider = find(vis, JSlider.class, new ArrayList<>()).get(0);
        SwingUtilities.invokeAndWait(() -> {
            slider.setValue(30);
            // After setValue, a dispatched mouse release ends the change the way a user's drag
            // would, before waiting for the redraw.
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        awaitRedraw();
        int full = discPixels(shown())[0];
        SwingUtilities.invokeAndWait(() -> {
            slider.setValue(3);
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        awaitRedraw();
        int coarse = discPixels(shown())[0];
        assertTrue("level of detail thins the samples: " + full + " > " + initial[0] + " > " + coarse,
                full > initial[0] && initial[0] > coarse);

        List<JComboBox<?>> combos = new ArrayList<>();
        for (JComboBox<?> c : find(vis, JComboBox.class, new ArrayList<>()))
            combos.add(c);
        JComboBox<?> cmaps = combos.get(0), entities = combos.get(1);
        SwingUtilities.invokeAndWait(() -> cmaps.setSelectedItem(ColorMapFactory.createBronzeColormap()));
        click("Redraw");
        int[] bronze = discPixels(shown());
        assertTrue("Bronze has no blue", bronze[0] > 0 && bronze[1] == 0);

        // The entity list holds ALL first plus the two logged entities, CTD and CTD2.
        assertEquals(3, entities.getItemCount());
        assertEquals("ALL", entities.getItemAt(0));
        SwingUtilities.invokeAndWait(() -> entities.setSelectedItem("CTD2"));
        click("Redraw");
        int ctd2 = discPixels(shown())[0];
        // CTD2 covers one line of six, so its discs must number under a third of the full map's.
        assertTrue("only the first line of CTD2: " + ctd2 + " < " + bronze[0], ctd2 > 0 && ctd2 * 3 < bronze[0]);
    }

    private void pressAndConfirm(String text) throws Exception {
        // The thread returned by TestSupport.onDialog is given JDialog::dispose and joined after
        // the click, so the test reads the saved files only once it has ended.
        Thread closer = TestSupport.onDialog(JDialog::dispose);
        SwingUtilities.invokeAndWait(() -> button(text).doClick());
        closer.join();
    }

    @Test
    public void savesPngAndPdfBesideTheLog() throws Exception {
        pressAndConfirm("Save PNG");
        // The name joins the log folder's name, the field, the entity ALL and the colour map Jet,
        // and the file lands in the log folder itself.
        File png = new File(logDir, "mission-1-Conductivity.value.ALL-Jet.png");
        BufferedImage img = ImageIO.read(png);
        assertEquals(shown().getWidth(), img.getWidth());
        assertEquals(shown().getHeight(), img.getHeight());
        assertTrue("blank PNG", discPixels(img)[0] > 500);

        pressAndConfirm("Save PDF");
        File pdf = new File(logDir, "mission-1-Conductivity.value.ALL-Jet.pdf");
        byte[] head = new byte[5];
        try (FileInputStream in = new FileInputStream(pdf)) {
            in.read(head);
        }
        // A PDF file opens with the ASCII header %PDF-.
        assertEquals("%PDF-", new String(head, "US-ASCII"));
        String body = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        // Reading as ISO-8859-1 maps every byte to a char; an image XObject's /Subtype entry may
        // be written with or without a space.
        assertTrue("the PDF holds the image", body.contains("/Subtype/Image") || body.contains("/Subtype /Image"));
    }

    @Test
    public void anEntityWithoutValuesShowsTheError() throws Exception {
        // CTD logs Conductivity values, Broken logs Conductivity without a value
        List<IMCMessage> log = new ArrayList<>(List.of(TestSupport.entity(1, "CTD"), TestSupport.entity(2, "Broken")));
        for (int i = 0; i < 50; i++) {
            log.add(TestSupport.msg(new EstimatedState(), 1, i, "lat", Math.toRadians(41.18), "lon",
                    Math.toRadians(-8.70), "x", i % 10 * 10, "y", i / 10 * 10));
            // CTD cycles 4, 5 and 6, while Broken logs NaN for every sample.
            log.add(TestSupport.msg(new Conductivity(), 1, i + 0.5, "value", 4 + i % 3));
            log.add(TestSupport.msg(new Conductivity(), 2, i + 0.5, "value", Double.NaN));
        }
        File dir = tmp.newFolder("mission-3");
        TestSupport.writeLog(dir, log.toArray(new IMCMessage[0]));
        tearDown();
        show(new LsfLogSource(dir, status -> { }), "Conductivity.value");
        assertTrue(discPixels(shown())[0] > 0);

        JComboBox<?> entities = find(vis, JComboBox.class, new ArrayList<>()).get(1);
        SwingUtilities.invokeAndWait(() -> entities.setSelectedItem("Broken"));
        click("Redraw");
        EvoColorMapVisualization.ImageLabel label = find(vis, EvoColorMapVisualization.ImageLabel.class, new ArrayList<>()).get(0);
        // With only NaN values no image is made and the label shows the error text in its place.
        assertNull(label.img);
        assertEquals("Error creating colormap: no valid values", label.getText());
    }
}
