// Stand-in for Neptus's exporter worker (pt.lsts.neptus.mra.exporters): reports an export's note and progress on
// the log; never cancelled unless a subclass says so.
package pt.lsts.neptus.mra.exporters;

import pt.lsts.neptus.NeptusLog;

public class MraSwingWorker {

	public boolean isCancelled() {
		return false;
	}

	public void setNote(String note) {
		NeptusLog.pub().info(note);
	}

	public void setProgressPercentage(int percentage) {
		NeptusLog.pub().info(percentage + " %");
	}
}
