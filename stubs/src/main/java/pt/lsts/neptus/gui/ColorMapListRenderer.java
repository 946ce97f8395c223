// Stand-in for Neptus's colour map list renderer (pt.lsts.neptus.gui): each map's name beside a strip of its colours.
package pt.lsts.neptus.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

import pt.lsts.neptus.colormap.ColorMap;

public class ColorMapListRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof ColorMap) {
			BufferedImage strip = new BufferedImage(60, 12, BufferedImage.TYPE_INT_RGB);
			Graphics g = strip.getGraphics();
			for (int x = 0; x < strip.getWidth(); x++) {
				g.setColor(((ColorMap) value).getColor(x / (strip.getWidth() - 1.0)));
				g.drawLine(x, 0, x, strip.getHeight());
			}
			g.dispose();
			label.setIcon(new ImageIcon(strip));
		}
		return label;
	}
}
