// Stand-in for Neptus's map painter (pt.lsts.neptus.renderer2d): paints over the map of a StateRenderer2D.
package pt.lsts.neptus.renderer2d;

import java.awt.Graphics2D;

public interface Renderer2DPainter {
	void paint(Graphics2D g, StateRenderer2D renderer);
}
