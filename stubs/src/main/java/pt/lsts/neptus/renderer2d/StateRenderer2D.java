// Stand-in for Neptus's map renderer (pt.lsts.neptus.renderer2d): a plain map centred on a location, at a zoom in
// pixels per metre, with north up. It paints a graticule as its world map, then the post-render painters in order
// of their LayerPriority.
package pt.lsts.neptus.renderer2d;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import pt.lsts.neptus.types.coord.LocationType;

public class StateRenderer2D extends JPanel {

	private static final long serialVersionUID = 1L;

	public static class WorldMapPainter {
		private boolean useTransparency = true;

		public void setUseTransparency(boolean useTransparency) {
			this.useTransparency = useTransparency;
		}
	}

	private final LocationType center;
	private final double zoom;
	private final WorldMapPainter worldMapPainter = new WorldMapPainter();
	private final List<Renderer2DPainter> painters = new ArrayList<>();

	public StateRenderer2D(LocationType center, double zoom) {
		super(null);
		this.center = center;
		this.zoom = zoom;
		setBackground(Color.WHITE);
	}

	public void addPostRenderPainter(Renderer2DPainter painter, String name) {
		painters.add(painter);
		painters.sort(Comparator.comparingInt(
				p -> p.getClass().isAnnotationPresent(LayerPriority.class)
						? p.getClass().getAnnotation(LayerPriority.class).priority() : 0));
		repaint();
	}

	public Point2D getScreenPosition(LocationType location) {
		double[] offsets = location.getOffsetFrom(center);
		// This stub applies no rotation, since the map is always north up here: east offsets move
		// right and north offsets move up, scaled by the zoom.
		return new Point2D.Double(getWidth() / 2.0 + offsets[1] * zoom, getHeight() / 2.0 - offsets[0] * zoom);
	}

	public double getZoom() {
		return zoom;
	}

	/**
	 * This stub always returns 0, whereas Neptus's renderer returns the map's current rotation.
	 */
	public double getRotation() {
		return 0;
	}

	public WorldMapPainter getWorldMapPainter() {
		return worldMapPainter;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		if (worldMapPainter.useTransparency)
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
		g2.setColor(new Color(170, 210, 240));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(new Color(90, 120, 160));
		double step = 100 * zoom; // a line every 100 m
		for (double x = (getWidth() / 2.0) % step; step > 2 && x < getWidth(); x += step)
			g2.drawLine((int) x, 0, (int) x, getHeight());
		for (double y = (getHeight() / 2.0) % step; step > 2 && y < getHeight(); y += step)
			g2.drawLine(0, (int) y, getWidth(), (int) y);
		g2.dispose();
		for (Renderer2DPainter painter : new ArrayList<>(painters)) {
			Graphics2D gp = (Graphics2D) g.create();
			painter.paint(gp, this);
			gp.dispose();
		}
	}
}
