package de.melsalor.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.HashMap;

/**
 * Small progress bar painted on the map by an overlay, keeping a value and a visibility for each system;
 * the component is visible while the bar of the main system is.
 */
public class OverlayProgressBar extends Component {

	private static final long serialVersionUID = 1L;
	private static final int WIDTH = 100, HEIGHT = 14;

	public boolean initialized = false;
	private String mainSystem = "";
	private Point position = new Point(5, 170);
	private HashMap<String, Integer> values = new HashMap<String, Integer>();
	private HashMap<String, Boolean> visible = new HashMap<String, Boolean>();

	public OverlayProgressBar() {
		super.setVisible(false);
	}

	public void init() {
		setBounds(position.x, position.y, WIDTH, HEIGHT);
		initialized = true;
	}

	public void setPosition(Point position) {
		this.position = position;
		setBounds(position.x, position.y, WIDTH, HEIGHT);
	}

	public void setMainSystem(String mainSystem) {
		this.mainSystem = mainSystem;
		setVisible(visible.getOrDefault(mainSystem, false));
	}

	public void setVisible(String system, boolean show) {
		visible.put(system, show);
		if (system.equals(mainSystem))
			setVisible(show);
	}

	public void setValue(String system, int percent) {
		values.put(system, percent);
	}

	/** Sets the percentage of the main system. */
	public void setValue(double percent) {
		setValue(mainSystem, (int) percent);
	}

	/** Paints the bar of the system at the origin of the graphics. */
	public void paint(Graphics2D g, String system) {
		int percent = values.getOrDefault(system, 0);
		g.setColor(new Color(255, 255, 255, 160));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(new Color(0, 150, 0));
		g.fillRect(0, 0, WIDTH * percent / 100, HEIGHT);
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, WIDTH - 1, HEIGHT - 1);
		g.drawString(percent + " %", WIDTH / 2 - 12, HEIGHT - 3);
	}
}
