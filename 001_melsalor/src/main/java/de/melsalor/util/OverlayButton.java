/*
 * A map button that an overlay draws in its own paint call and whose component bounds match that
 * drawing, so that, once added to the renderer, it gets the clicks. Paint and setBounds both use
 * the stored position, and setPosition updates both together so the drawn box and the clickable
 * area stay aligned.
 */
package de.melsalor.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import pt.lsts.neptus.console.ConsoleLayer;
import pt.lsts.neptus.plugins.PluginUtils;
import pt.lsts.neptus.renderer2d.StateRenderer2D;

/**
 * Button painted on the map by an overlay and added to the renderer to receive the clicks.
 * A clear button clears its owner; a settings button opens the settings of the parent layer (of the owner when
 * there is no layer).
 */
public class OverlayButton extends Component {

	private static final long serialVersionUID = 1L;
	private static final int WIDTH = 70, HEIGHT = 22;

	/**
	 * Set by init so callers can tell whether bounds and listener are in place.
	 */
	public boolean initialized = false;
	private String label;
	private boolean settings;
	private ConsoleLayer parentLayer;
	private RunnableInterface owner;
	private Point position;

	public OverlayButton(String label, ConsoleLayer parentLayer, RunnableInterface owner, Point position) {
		this(label, false, parentLayer, owner, position);
	}

	public OverlayButton(String label, boolean settings, ConsoleLayer parentLayer, RunnableInterface owner, Point position) {
		this.label = label;
		this.settings = settings;
		this.parentLayer = parentLayer;
		this.owner = owner;
		this.position = position;
	}

	/**
	 * Call once: each call adds another mouse listener, and every listener runs the click action.
	 */
	public void init() {
		setBounds(position.x, position.y, WIDTH, HEIGHT);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (settings)
					PluginUtils.editPluginProperties(parentLayer != null ? parentLayer : owner, true, getParent());
				else
					owner.setClearAll(true);
			}
		});
		initialized = true;
	}

	public void paint(Graphics2D g, StateRenderer2D renderer) {
		g.setColor(new Color(230, 230, 230, 220));
		g.fillRoundRect(position.x, position.y, WIDTH, HEIGHT, 8, 8);
		g.setColor(Color.DARK_GRAY);
		// Outline is one pixel smaller so it stays inside the filled 70x22 box.
		g.drawRoundRect(position.x, position.y, WIDTH - 1, HEIGHT - 1, 8, 8);
		int tw = g.getFontMetrics().stringWidth(label);
		// Label centred across the width; the baseline is half the ascent below the middle, e.g.
		// ascent 12 gives y + 11 + 6 - 1 = y + 16.
		g.drawString(label, position.x + (WIDTH - tw) / 2, position.y + HEIGHT / 2 + g.getFontMetrics().getAscent() / 2 - 1);
	}

	public void setPosition(Point position) {
		this.position = position;
		setBounds(position.x, position.y, WIDTH, HEIGHT);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public ConsoleLayer getParentLayer() {
		return parentLayer;
	}
}
