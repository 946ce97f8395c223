// Stand-in for Neptus's log analysis window (pt.lsts.neptus.mra): holds the log that its visualizations show.
package pt.lsts.neptus.mra;

import pt.lsts.neptus.mra.importers.IMraLogGroup;

public class MRAPanel {

	private final IMraLogGroup source;

	public MRAPanel(IMraLogGroup source) {
		this.source = source;
	}

	public IMraLogGroup getSource() {
		return source;
	}
}
