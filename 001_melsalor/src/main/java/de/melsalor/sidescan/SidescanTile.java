/*
 * Holds one map tile of sidescan imagery: its geographic corners and center, pixel size, a zoom
 * level, a timestamp and an ARGB image that sidescan lines are painted into. updateImage projects
 * a line's vehicle position into tile pixels and skips lines whose rotated footprint misses the
 * tile. Otherwise it draws the line image rotated about that position. The image is created on
 * first draw when the tile was built from a size only. Each draw reads the zoom level and line
 * height, so values set beforehand through their setters apply to later lines.
 */
package de.melsalor.sidescan;

import de.melsalor.evocolormap.EvoColorMapUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;

import pt.lsts.neptus.types.coord.LocationType;

public class SidescanTile {
    private LocationType locationTopLeft;
    private LocationType locationBottomRight;
    private LocationType center;
    private long timeStamp = 0;
    private BufferedImage image;
    private double zoomLevelTile = 0.0;

    private int width = 0;
    private int height = 0;

    /**
     * Random color per tile; each channel falls in 0 to 254 because nextInt(255) excludes 255.
     */
    public Color color;
    /**
     * Pixel height of each line drawn by updateImage; raised to 1 there if it is smaller.
     */
    private double lineHeight = 1.0;

    public SidescanTile(LocationType center, LocationType locationTopLeft,
            LocationType locationBottomRight, BufferedImage image) {
        this.center = center;
        this.locationTopLeft = locationTopLeft;
        this.locationBottomRight = locationBottomRight;
        this.image = image;

        // Tile size follows the given image, so later drawing fills exactly this buffer.
        this.width = image.getWidth();
        this.height = image.getHeight();

        Random randR = new Random();
        Random randG = new Random();
        Random randB = new Random();
        int nR = randR.nextInt(255);
        int nG = randG.nextInt(255);
        int nB = randB.nextInt(255);

        this.color = new Color(nR, nG, nB);
    }

    public SidescanTile(LocationType center, LocationType locationTopLeft,
            LocationType locationBottomRight, int width, int height) {
        this.center = center;
        this.locationTopLeft = locationTopLeft;
        this.locationBottomRight = locationBottomRight;
        this.width = width;
        // No image is kept here; updateImage allocates a width by height ARGB buffer on first use.
        this.height = height;

        Random randR = new Random();
        Random randG = new Random();
        Random randB = new Random();
        int nR = randR.nextInt(255);
        int nG = randG.nextInt(255);
        int nB = randB.nextInt(255);

        this.color = new Color(nR, nG, nB);
    }

    public LocationType getTopLeft() {
        return locationTopLeft;
    }

    public LocationType getBottomRight() {
        return locationBottomRight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Comparisons are strict: the point's latitude must be below the top-left and above the
     * bottom-right, and its longitude between them, so a point on any edge counts as outside. This
     * assumes the top-left corner lies north-west of the bottom-right.
     */
    public boolean posIsInsideOfImage(LocationType pos) {
        double[] latLonPos = pos.getAbsoluteLatLonDepth();
        double[] latLonTL = locationTopLeft.getAbsoluteLatLonDepth();
        double[] latLonBR = locationBottomRight.getAbsoluteLatLonDepth();

        if (latLonTL[0] > latLonPos[0] && latLonBR[0] < latLonPos[0]) {
            if (latLonTL[1] < latLonPos[1] && latLonBR[1] > latLonPos[1]) {
                return true;
            }
        }

        return false;
    }

    public void setZoomLevel(double zoomLevelTile) {
        this.zoomLevelTile = zoomLevelTile;
    }

    public double getZoomLevel() {
        return zoomLevelTile;
    }

    public void setTimeStamp(long maxTimeStamp) {
        this.timeStamp = maxTimeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setLineHeight(double lineHeight) {
        this.lineHeight = lineHeight;
    }

    public LocationType getLocationTopLeft() {
        return locationTopLeft;
    }

    public BufferedImage getImage() {
        return image;
    }

    public boolean updateImage(pt.lsts.neptus.mra.api.SidescanLine line, double rotation) {
        // Samples per metre across the full swath, which is twice the range. For example, 2000
        // samples over a 50 m range give 20.
        double imageResolution = line.data.length / (line.range * 2.0);
        Rectangle2D.Double imgBounds = new Rectangle2D.Double(0.0, 0.0, line.image.getWidth(),
                line.image.getHeight());
        double zoomLevel = 1.0 / line.getXScale(
                (int) (line.image.getWidth() * imageResolution), imgBounds);

        // Keeps the line image at least one pixel tall, since the height is cast to int below.
        if (lineHeight < 1.0)
            lineHeight = 1.0;

        LocationType location = line.state.getPosition();
        // p is the vehicle position and tL the tile's top-left corner, both projected with the
        // same tile size, center and zoom, so they share one pixel frame.
        Point2D p = EvoColorMapUtil.worldToLoc(width, height, location, center,
                this.zoomLevelTile);
        Point2D tL = EvoColorMapUtil.worldToLoc(width, height,
                locationTopLeft, center, this.zoomLevelTile);
        // Line width in tile pixels, scaled by the line's zoom over the tile's zoom; this relies
        // on a non-zero zoom having been set through setZoomLevel.
        double currentW = (line.image.getWidth() * zoomLevel)
                / this.zoomLevelTile;
        // Half-width offsets along the heading: with currentW 100 and rotation 0, newW is 50 and
        // newH is 0, so the segment runs from p.x-50 to p.x+50 at p.y.
        double newW = (currentW / 2.0) * Math.cos(rotation);
        double newH = (currentW / 2.0) * Math.sin(rotation);

        Line2D line2D = new Line2D.Double(p.getX() - newW, p.getY() - newH,
                p.getX() + newW, p.getY() + newH);
        Rectangle2D rect2D = new Rectangle2D.Double(tL.getX(), tL.getY(),
                width, height);
        // A line whose footprint segment misses the tile rectangle is skipped and reported as not
        // drawn.
        if (!line2D.intersects(rect2D)) {
            return false;
        }

        // The transforms apply to image points in reverse order: shift left by half the image
        // width, rotate by the heading, then move to p. This centers the line image on the vehicle
        // position with its top edge passing through it.
        AffineTransform tr = new AffineTransform();

        tr.translate(p.getX(), p.getY());
        tr.rotate(rotation);
        Image imgT = line.getImage((int) currentW, (int) lineHeight,
                line.params);

        tr.translate(-imgT.getWidth(null) / 2, 0);
        // Lazy allocation for tiles that were built with only a size.
        if (image == null) {
            image = new BufferedImage(width, height,
                    BufferedImage.TYPE_INT_ARGB);
        }

        Graphics2D gLine = (Graphics2D) image.getGraphics();
        gLine.drawImage(imgT, tr, null);

        // Following Graphics.drawImage, the result is true only when the image is fully available
        // and drawn.
        boolean drawn = gLine.drawImage(imgT, tr, null);
        gLine.dispose();
        return drawn;
    }
}
