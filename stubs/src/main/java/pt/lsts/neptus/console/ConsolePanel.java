// Stand-in for Neptus's console panel (pt.lsts.neptus.console): a panel of a console window.
package pt.lsts.neptus.console;

import javax.swing.JPanel;

public abstract class ConsolePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ConsoleLayout console;

	public ConsolePanel(ConsoleLayout console) {
		this.console = console;
	}

	public abstract void initSubPanel();

	public abstract void cleanSubPanel();

	public ConsoleLayout getConsole() {
		return console;
	}

	/** The console's main system, or null without a console. */
	public String getMainVehicleId() {
		return console == null ? null : console.getMainSystem();
	}
}
