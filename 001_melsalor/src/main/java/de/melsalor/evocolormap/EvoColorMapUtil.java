package de.melsalor.evocolormap;

import java.awt.geom.Point2D;

import pt.lsts.neptus.types.coord.LocationType;

/**
 * Conversions between locations and the pixels of colormap (and sidescan) tiles. A zoom level is in metres per
 * pixel, so that a tile painted at {@code renderer.getZoom() * zoom} (renderer zoom in pixels per metre) fits the map.
 * Pixels are counted east (x) and south (y), in the local plane of the location they are taken around.
 */
public class EvoColorMapUtil {

    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * @return the geographic midpoint of the two locations
     */
    public static LocationType midPoint(LocationType pos1, LocationType pos2) {
        double[] nedLoc1 = pos1.getAbsoluteLatLonDepth();
        double lat1 = Math.toRadians(nedLoc1[0]);
        double lon1 = Math.toRadians(nedLoc1[1]);
        double[] nedLoc2 = pos2.getAbsoluteLatLonDepth();
        double lat2 = Math.toRadians(nedLoc2[0]);
        double dLon = Math.toRadians(nedLoc2[1]) - lon1;

        double bx = Math.cos(lat2) * Math.cos(dLon);
        double by = Math.cos(lat2) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2),
                Math.sqrt((Math.cos(lat1) + bx) * (Math.cos(lat1) + bx) + by * by));
        double lon3 = lon1 + Math.atan2(by, Math.cos(lat1) + bx);
        return new LocationType(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }

    /**
     * @return {width, height} in pixels of the box between the two corners
     */
    public static double[] getOffsetsInPixels(LocationType topLeft, LocationType bottomRight, double zoom) {
        double[] offsets = bottomRight.getOffsetFrom(topLeft);
        return new double[] { Math.abs(offsets[1]) / zoom, Math.abs(offsets[0]) / zoom };
    }

    /**
     * @return the world pixel of the location (x east, y south of latitude and longitude 0)
     */
    public static Point2D degreesToXY(LocationType loc, double zoom) {
        double[] latLon = loc.getAbsoluteLatLonDepth();
        return new Point2D.Double(Math.toRadians(latLon[1]) * EARTH_RADIUS * Math.cos(Math.toRadians(latLon[0])) / zoom,
                -Math.toRadians(latLon[0]) * EARTH_RADIUS / zoom);
    }

    /**
     * Inverse of {@link #degreesToXY(LocationType, double)} around a centre: the location of a world pixel,
     * taken in the local plane of the centre.
     */
    public static LocationType XYToDegrees(LocationType center, Point2D xy, double zoom) {
        Point2D centerXY = degreesToXY(center, zoom);
        LocationType loc = new LocationType(center);
        loc.translatePosition((centerXY.getY() - xy.getY()) * zoom, (xy.getX() - centerXY.getX()) * zoom, 0);
        loc.convertToAbsoluteLatLonDepth();
        return loc;
    }

    /**
     * @return the pixel of {@code pos} in a w x h image centred on {@code center}
     */
    public static Point2D worldToLoc(double w, double h, LocationType pos, LocationType center, double zoom) {
        double[] offsets = pos.getOffsetFrom(center);
        return new Point2D.Double(w / 2.0 + offsets[1] / zoom, h / 2.0 - offsets[0] / zoom);
    }
}
