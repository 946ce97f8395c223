// Stand-in for Neptus's replay layer interface (pt.lsts.neptus.mra.replay): a map layer of the log replay.
package pt.lsts.neptus.mra.replay;

import java.awt.Graphics2D;

import pt.lsts.imc.IMCMessage;
import pt.lsts.neptus.mra.importers.IMraLogGroup;
import pt.lsts.neptus.renderer2d.StateRenderer2D;

public interface LogReplayLayer {
	boolean canBeApplied(IMraLogGroup source, LogReplayComponent.Context context);

	String getName();

	void parse(IMraLogGroup source);

	String[] getObservedMessages();

	void onMessage(IMCMessage message);

	boolean getVisibleByDefault();

	void cleanup();

	void paint(Graphics2D g, StateRenderer2D renderer);

	void activate(StateRenderer2D renderer);

	void deactivate(StateRenderer2D renderer);
}
