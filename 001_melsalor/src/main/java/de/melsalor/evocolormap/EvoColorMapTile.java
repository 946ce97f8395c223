package de.melsalor.evocolormap;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import pt.lsts.neptus.types.coord.LocationType;

/**
 * A square of the colormap on the map: an image centred on a location, at a zoom level in metres per pixel.
 * The image is made when the first circle is drawn on it.
 */
public class EvoColorMapTile {

    private LocationType center;
    private LocationType topLeft;
    private LocationType bottomRight;
    private BufferedImage image = null;
    private int width;
    private int height;
    private double zoomLevel = 1.0;
    private boolean active = false;
    private EvoColorMapCircleParams params = null;

    // limits of the values the tile was drawn with
    public float highestFilteredValue = 0f;
    public float lowestFilteredValue = 0f;

    public EvoColorMapTile(LocationType center, LocationType topLeft, LocationType bottomRight, BufferedImage image) {
        this(center, topLeft, bottomRight, image.getWidth(), image.getHeight());
        this.image = image;
    }

    public EvoColorMapTile(LocationType center, LocationType topLeft, LocationType bottomRight, int width, int height) {
        this.center = center;
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
        this.width = width;
        this.height = height;
    }

    public LocationType getTopLeft() {
        return topLeft;
    }

    public LocationType getBottomRight() {
        return bottomRight;
    }

    public BufferedImage getImage() {
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(double zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setParams(EvoColorMapCircleParams params) {
        this.params = params;
    }

    public void setLimits(float highest, float lowest) {
        highestFilteredValue = highest;
        lowestFilteredValue = lowest;
    }

    /**
     * Paints the circle's disc centred at its position; a circle without parameters takes the tile's.
     */
    public void filloutPixel(EvoColorMapCircle circle) {
        if (circle.getCircleImage() == null) {
            if (circle.params == null)
                circle.setParams(params);
            circle.generateCircleImage();
        }
        if (image == null)
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        BufferedImage disc = circle.getCircleImage();
        Point2D p = EvoColorMapUtil.worldToLoc(width, height, circle.getState().getPosition(), center, zoomLevel);
        Graphics2D g = image.createGraphics();
        g.drawImage(disc, (int) Math.round(p.getX() - disc.getWidth() / 2.0), (int) Math.round(p.getY() - disc.getHeight() / 2.0), null);
        g.dispose();
    }
}
