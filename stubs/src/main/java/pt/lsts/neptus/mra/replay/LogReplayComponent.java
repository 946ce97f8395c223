// Stand-in for Neptus's replay component (pt.lsts.neptus.mra.replay): where a replay layer runs.
package pt.lsts.neptus.mra.replay;

public class LogReplayComponent {
	public enum Context {
		MRA
	}
}
