// Stand-in for Neptus's console map layer (pt.lsts.neptus.console): a layer of a console window's map.
package pt.lsts.neptus.console;

public class ConsoleLayer {

	private final ConsoleLayout console;

	public ConsoleLayer(ConsoleLayout console) {
		this.console = console;
	}

	public ConsoleLayout getConsole() {
		return console;
	}
}
