/*
 * Opens the settings window for a plugin panel against a real /control route served by a Spark
 * service on a free port, with this test registered on the route's event bus. The test checks that
 * the window's buttons send set, save, load and get parameter actions, and that the sheet shows
 * loaded values. It also checks that OK writes the plugin's properties to disk. handle fills the
 * received queue from request threads, and next waits on that queue while skipping background
 * get_parameters polls.
 */
package de.melsalor.sidescan.imagegenerator;

import static de.melsalor.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import de.melsalor.sidescan.imagegenerator.message.SystemControlRequest;
import de.melsalor.sidescan.imagegenerator.server.SystemControlRequestRoute;
import pt.lsts.neptus.console.ConsolePanel;
import pt.lsts.neptus.plugins.NeptusProperty;
import pt.lsts.neptus.plugins.PluginUtils;
import spark.Service;

public class ImageGeneratorSettingsPanelTest {

	/**
	 * A minimal ConsolePanel with a single NeptusProperty, so the plugin sheet has exactly one
	 * setting to edit; it is built without a console.
	 */
	public static class DetectionPanel extends ConsolePanel {
		@NeptusProperty(name = "Detection Threshold")
		public double threshold = 0.5;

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

	private final BlockingQueue<SystemControlRequest.Action> received = new LinkedBlockingQueue<>();
	private Service generator;
	private ImageGeneratorSettingsPanel window;

	/** The generator's own /control route; its bus records the actions, and load_parameters loads a contrast of 3. */
	@Subscribe
	public void handle(SystemControlRequest.Action action) {
		// Loading is faked by putting a contrast of 3.0 into SharedConfig; the sheet should show
		// it after the next get_parameters.
		if (action instanceof SystemControlRequest.LoadParametersAction)
			SharedConfig.getInstance().update(new HashMap<>(Collections.singletonMap("ig.contrast", 3.0)), false);
		received.add(action);
	}

	private int startGenerator() {
		EventBus bus = new EventBus();
		bus.register(this);
		// Port 0 picks a free port, which can only be read after awaitInitialization returns.
		generator = Service.ignite().port(0);
		generator.post("/control", new SystemControlRequestRoute(bus));
		generator.awaitInitialization();
		return generator.port();
	}

	@After
	public void tearDown() throws Exception {
		ImageGeneratorControlUtil.clean();
		if (generator != null)
			generator.stop();
		if (window != null)
			SwingUtilities.invokeAndWait(window::dispose);
	}

	private static Property property(PropertySheetPanel sheet, String name) {
		for (Property p : sheet.getProperties())
			if (p.getName().equals(name))
				return p;
		throw new AssertionError(name);
	}

	private HashMap<String, Object> next(String action) throws InterruptedException {
		SystemControlRequest.Action request;
		// Each poll waits up to 5 s. get_parameters requests are skipped unless that action is
		// expected, and a timeout leaves null, which fails the assertEquals before getParameters
		// is called.
		do
			request = received.poll(5, TimeUnit.SECONDS);
		while (request instanceof SystemControlRequest.GetParametersAction && !action.equals("get_parameters"));
		assertEquals(action, request == null ? null : request.getActionName());
		return request.getParameters();
	}

	@Test
	public void sendsAllEditedParameters() throws Exception {
		ImageGeneratorControlUtil.create("localhost", startGenerator());
		DetectionPanel panel = new DetectionPanel();
		SwingUtilities.invokeAndWait(() -> ImageGeneratorControlUtil.openPluginSettings(panel));
		for (Window w : Window.getWindows())
			if (w instanceof ImageGeneratorSettingsPanel && w.isShowing())
				window = (ImageGeneratorSettingsPanel) w;
		JSplitPane split = find(window, JSplitPane.class);
		PropertySheetPanel pluginSheet = find((Container) split.getLeftComponent(), PropertySheetPanel.class);
		PropertySheetPanel igSheet = find((Container) split.getRightComponent(), PropertySheetPanel.class);
		assertFalse(igSheet.isShowing());
		SwingUtilities.invokeAndWait(() -> find(window, "Advanced settings").doClick());
		assertTrue(igSheet.isShowing()); // SharedConfig's sheet

		// The two sheets are found in the split pane, the plugin's on the left and SharedConfig's
		// on the right, which shows only after Advanced settings is clicked.
		double threshold = 0.5 + Math.random() / 4, contrast = 1.5 + Math.random(); // new values: conf/ outlives a run
		SwingUtilities.invokeAndWait(() -> {
			// edits as the sheets' editors commit them
			property(pluginSheet, "Detection Threshold").setValue(threshold);
			property(igSheet, "Contrast").setValue(contrast);
			property(igSheet, "Gamma Correction Coefficient").setValue(0.5);
			find(window, "Apply settings on vehicle").doClick();
		});
		// Apply sends one set_parameters holding the edited SharedConfig values.
		HashMap<String, Object> sent = next("set_parameters");
		assertEquals(contrast, (Double) sent.get("ig.contrast"), 0);
		assertEquals(0.5, (Double) sent.get("ig.gamma"), 0);

		// Save sends the current values with set_parameters first, then save_parameters.
		SwingUtilities.invokeAndWait(() -> find(window, "Save settings on vehicle").doClick());
		assertEquals(contrast, (Double) next("set_parameters").get("ig.contrast"), 0);
		next("save_parameters");

		SwingUtilities.invokeAndWait(() -> find(window, "Load settings from vehicle").doClick());
		next("load_parameters");
		ImageGeneratorControlUtil.getBus().post(new SystemControlRequest(new SystemControlRequest.GetParametersAction())); // the 5 s poll
		next("get_parameters");
		// Waits up to 50 × 100 ms for the sheet to pick up the loaded contrast.
		for (int i = 0; i < 50 && !Double.valueOf(3.0).equals(property(igSheet, "Contrast").getValue()); i++)
			Thread.sleep(100);
		assertEquals(3.0, property(igSheet, "Contrast").getValue()); // the sheet refreshed

		// OK applies the plugin sheet to the panel, stores it under "default", where a new panel
		// loads it from, and disposes of the window.
		SwingUtilities.invokeAndWait(() -> find(window, "OK").doClick());
		assertEquals(threshold, panel.threshold, 0);
		DetectionPanel saved = new DetectionPanel();
		PluginUtils.loadProperties(saved, "default");
		assertEquals(threshold, saved.threshold, 0);
		assertFalse(window.isDisplayable());
	}
}
