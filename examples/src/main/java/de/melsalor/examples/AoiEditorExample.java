package de.melsalor.examples;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import de.melsalor.aoi.AOIEditorConsoleAction;
import pt.lsts.neptus.console.ConsoleLayout;

/**
 * The console's part for the AOI editor: a console window whose Tools menu holds the "Object Detection" action,
 * which opens the AOI Editor as Neptus would. The editor reads and writes conf/ and .cache/ of the working directory.
 */
public class AoiEditorExample {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			ConsoleLayout console = new ConsoleLayout(args.length > 0 ? args[0] : "auv1", null);
			JMenu tools = new JMenu("Tools");
			tools.add(new AOIEditorConsoleAction());
			JMenuBar menuBar = new JMenuBar();
			menuBar.add(tools);
			console.setJMenuBar(menuBar);
			console.setSize(500, 300);
			console.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			console.setVisible(true);
		});
	}
}
