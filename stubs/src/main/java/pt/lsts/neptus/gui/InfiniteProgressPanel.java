// Stand-in for Neptus's busy indicator (pt.lsts.neptus.gui): a translucent panel with a message while busy.
package pt.lsts.neptus.gui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

public class InfiniteProgressPanel extends JComponent {

	private static final long serialVersionUID = 1L;

	public static class BusyLabel {
		private boolean busy;

		public boolean isBusy() {
			return busy;
		}
	}

	private final BusyLabel busyLabel = new BusyLabel();
	private String text = "";

	public BusyLabel getBusyLabel() {
		return busyLabel;
	}

	public void setText(String text) {
		this.text = text;
		repaint();
	}

	/**
	 * This stub paints a still overlay, while Neptus's panel animates a spinner while busy.
	 */
	public void start() {
		busyLabel.busy = true;
		setVisible(true);
		repaint();
	}

	public void stop() {
		busyLabel.busy = false;
		setVisible(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (!busyLabel.busy)
			return;
		g.setColor(new Color(255, 255, 255, 160));
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Color.DARK_GRAY);
		g.drawString(text, Math.max(5, (getWidth() - g.getFontMetrics().stringWidth(text)) / 2), getHeight() / 2);
	}
}
