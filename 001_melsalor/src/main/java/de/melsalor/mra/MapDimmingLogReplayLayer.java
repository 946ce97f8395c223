/*
 * Replay layer that, while active, turns off transparency on the renderer's world map painter and
 * turns it back on when deactivated. It observes no messages, parses nothing and paints nothing,
 * so all of its effect comes from activate and deactivate. It starts hidden, so the map stays as
 * it was until the user enables the layer.
 */
package de.melsalor.mra;

import java.awt.Graphics2D;

import pt.lsts.imc.IMCMessage;
import pt.lsts.neptus.mra.importers.IMraLogGroup;
import pt.lsts.neptus.mra.replay.LogReplayComponent;
import pt.lsts.neptus.mra.replay.LogReplayLayer;
import pt.lsts.neptus.plugins.PluginDescription;
import pt.lsts.neptus.renderer2d.StateRenderer2D;

@PluginDescription(author = "Jane Doe", name = "MelsaLor MRA Dimming Switcher", icon = "de/melsalor/map/dimming/dimm.jpg")
public class MapDimmingLogReplayLayer implements LogReplayLayer {
	@Override
	public boolean canBeApplied(IMraLogGroup source, LogReplayComponent.Context context) {
		// Offered only in the MRA context, whatever the log group contains.
		return context.equals(LogReplayComponent.Context.MRA);
	}

	@Override
	public String getName() {
		return "Switch on/off map dimming";
	}

	@Override
	public void parse(IMraLogGroup source) {
	}

	@Override
	public String[] getObservedMessages() {
		return new String[] {};
	}

	@Override
	public void onMessage(IMCMessage message) {
	}

	@Override
	public boolean getVisibleByDefault() {
		return false;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void paint(Graphics2D g, StateRenderer2D renderer) {
	}

	@Override
	public void activate(StateRenderer2D renderer) {
		// Both the renderer and its map painter may be absent, in which case activation has no
		// effect.
		if (renderer != null && renderer.getWorldMapPainter() != null)
			renderer.getWorldMapPainter().setUseTransparency(false);
	}

	@Override
	public void deactivate(StateRenderer2D renderer) {
		// Restores transparency under the same null checks used when activating.
		if (renderer != null && renderer.getWorldMapPainter() != null)
			renderer.getWorldMapPainter().setUseTransparency(true);
	}
}
