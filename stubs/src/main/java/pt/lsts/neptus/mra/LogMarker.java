// Stand-in for Neptus's log marker (pt.lsts.neptus.mra): a labelled instant of a log.
package pt.lsts.neptus.mra;

public class LogMarker {

	private final String label;
	private final double timestamp;

	/** @param timestamp milliseconds */
	public LogMarker(String label, double timestamp) {
		this.label = label;
		this.timestamp = timestamp;
	}

	public String getLabel() {
		return label;
	}

	public double getTimestamp() {
		return timestamp;
	}
}
