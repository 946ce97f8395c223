/*
 * Opens the colormap visualization of a log folder in one frame, then replays the same field's
 * samples onto a console map through the colormap overlay. The field is read from the log twice. A
 * first pass finds its minimum and maximum for the colour scale. A second pass pairs each sample
 * with the vehicle state at its time and adds it to the overlay every 20 ms, while a timer
 * repaints the map.
 */
package de.melsalor.examples;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.Timer;

import de.melsalor.evocolormap.EvoColorMapCircle;
import de.melsalor.evocolormap.EvoColorMapCircleParams;
import de.melsalor.evocolormap.EvoColorMapOverlay;
import de.melsalor.evocolormap.EvoColorMapVisualization;
import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.lsf.LsfIndex;
import pt.lsts.neptus.colormap.ColorMapFactory;
import pt.lsts.neptus.console.ConsoleLayer;
import pt.lsts.neptus.console.ConsoleLayout;
import pt.lsts.neptus.mp.SystemPositionAndAttitude;
import pt.lsts.neptus.mra.MRAPanel;
import pt.lsts.neptus.renderer2d.StateRenderer2D;
import pt.lsts.neptus.util.llf.LsfLogSource;

/**
 * Plays the MRA's part for the colormap visualization of a log folder, then hosts the colormap overlay as a console
 * layer fed with the same samples. Arguments: the log folder and the plotted field (default Conductivity.value).
 */
public class EvoColorMapExample {

	public static void main(String[] args) throws Exception {
		String field = args.length > 1 ? args[1] : "Conductivity.value";
		LsfLogSource source = new LsfLogSource(new File(args[0]), status -> System.out.println(status));
		EvoColorMapVisualization vis = new EvoColorMapVisualization(new MRAPanel(source), "*", field);
		// The program exits with status 1 before any window opens when the log has nothing this
		// visualization can show.
		if (!vis.canBeApplied(source)) {
			System.out.println("The visualization cannot be applied to " + args[0]);
			System.exit(1);
		}
		JFrame mra = new JFrame("MRA - " + vis.getName());
		mra.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mra.add(vis.getComponent(source, 1.0));
		mra.setSize(900, 700);
		mra.setVisible(true);

		// the same samples on a console map, through the overlay as a layer
		LsfIndex index = source.getLsfIndex();
		// "Conductivity.value" splits into message Conductivity and variable value; a field
		// without a dot has no index 1 and stops here with an exception.
		String msgName = field.split("\\.")[0], var = field.split("\\.")[1];
		// Max starts at -MAX_VALUE, not MIN_VALUE, which is the smallest positive float and would
		// hide all-negative data; with no samples, min stays above max.
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (IMCMessage m : index.getIterator(msgName)) {
			min = Math.min(min, (float) m.getDouble(var));
			max = Math.max(max, (float) m.getDouble(var));
		}
		// The first EstimatedState names the console's system and centres the map.
		EstimatedState first = (EstimatedState) index.getMessages("EstimatedState").get(0);
		ConsoleLayout console = new ConsoleLayout(first.getSourceName(), null);
		EvoColorMapOverlay overlay = new EvoColorMapOverlay(true, new ConsoleLayer(console), "example");
		EvoColorMapCircleParams params = new EvoColorMapCircleParams(ColorMapFactory.createJetColorMap(), 2, null, 2,
				min, max);
		overlay.setParameters(params, false, 0);
		// The overlay runs as its own Runnable thread, apart from the feed loop below.
		new Thread(overlay).start();
		StateRenderer2D renderer = new StateRenderer2D(new SystemPositionAndAttitude(first).getPosition(), 1);
		renderer.addPostRenderPainter((g, r) -> overlay.paint(g, r), "colormap");
		console.add(renderer);
		console.setSize(800, 600);
		console.setLocation(920, 0);
		console.setVisible(true);
		// Circles are added from the main thread, so the map is repainted every 200 ms to show
		// them.
		new Timer(200, e -> renderer.repaint()).start();
		for (IMCMessage m : index.getIterator(msgName)) {
			EstimatedState es = (EstimatedState) index.getMessageAt("EstimatedState", m.getTimestamp());
			if (es != null)
				overlay.addColormapCircle(new EvoColorMapCircle(es.getSourceName(), m.getTimestampMillis(),
						m.getDouble(var), new SystemPositionAndAttitude(es), params));
			Thread.sleep(20);
		}
	}
}
