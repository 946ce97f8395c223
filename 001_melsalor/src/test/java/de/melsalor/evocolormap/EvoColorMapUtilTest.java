package de.melsalor.evocolormap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;

import org.junit.Test;

import pt.lsts.neptus.types.coord.LocationType;

public class EvoColorMapUtilTest {

    @Test
    public void worldToLocAndXYToDegreesInvertEachOther() {
        LocationType center = new LocationType(41.18, -8.70);
        double zoom = 0.5; // metres per pixel
        LocationType pos = new LocationType(center).translatePosition(30, -20, 0);

        // 30 m north and 20 m west of the centre of a 200 x 100 image
        Point2D p = EvoColorMapUtil.worldToLoc(200, 100, pos, center, zoom);
        // 20 m west at 0.5 m per px is 40 px left of the centre column 100.
        assertEquals(100 - 40, p.getX(), 1e-3);
        // 30 m north is 60 px above the centre row 50, outside the image.
        assertEquals(50 - 60, p.getY(), 1e-3);

        // the same pixel as a world pixel, back to the location
        Point2D c = EvoColorMapUtil.degreesToXY(center, zoom);
        // Offsetting the centre's world pixel by p minus the image centre gives pos's world pixel.
        LocationType back = EvoColorMapUtil.XYToDegrees(center, new Point2D.Double(c.getX() + p.getX() - 100,
                c.getY() + p.getY() - 50), zoom);
        assertArrayEquals(pos.getAbsoluteLatLonDepth(), back.getAbsoluteLatLonDepth(), 1e-9);

        double[] wh = EvoColorMapUtil.getOffsetsInPixels(new LocationType(center).translatePosition(25, -50, 0),
                new LocationType(center).translatePosition(-25, 50, 0), zoom);
        // The corners span 50 m north to south and 100 m east to west: 200 × 100 px at 0.5 m per
        // px.
        assertArrayEquals(new double[] { 200, 100 }, wh, 1e-3);
    }
}
