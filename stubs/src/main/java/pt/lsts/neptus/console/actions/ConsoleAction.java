// Stand-in for Neptus's console action (pt.lsts.neptus.console.actions): a menu action of the console.
package pt.lsts.neptus.console.actions;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public abstract class ConsoleAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public ConsoleAction(String name, ImageIcon icon, String description) {
		super(name, icon);
		putValue(SHORT_DESCRIPTION, description);
	}
}
