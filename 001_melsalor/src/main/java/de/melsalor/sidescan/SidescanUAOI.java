/*
 * Represents an area of interest on a sidescan waterfall, anchored by time rather than screen
 * position. The center is stored as a line timestamp in milliseconds plus microseconds from that
 * line's center. Drawing finds the anchor line in a SidescanLineList and converts back to pixels,
 * so the marker follows the waterfall as it scrolls. Resizing or showing the default rectangle
 * maps its corners back to sidescan points and writes their time and geographic coordinates into
 * the AOIRectangle. The transient corner points are set only by those updates.
 */
package de.melsalor.sidescan;

import de.melsalor.aoi.AOIRectangle;
import de.melsalor.aoi.UAOIObject;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pt.lsts.neptus.util.GuiUtils;

public class SidescanUAOI extends UAOIObject implements Serializable, Cloneable {
    public static final long serialVersionUID = 2L;
    private int x;
    private ArrayList<Long> centerTimeCoordinates;
    /**
     * Corner points from the last successful update. They are null until then and after
     * deserialization, which makes update draw a zero-size rectangle.
     */
    private transient SidescanLine.SidescanPoint pointTop = null;
    private transient SidescanLine.SidescanPoint pointBottom = null;

    public SidescanUAOI(String name, AOIRectangle rect) {
        super(name, rect);
    }

    /**
     * Anchors a new AOI at pixel column x of the given line, taking that line's timestamp and
     * range.
     */
    public SidescanUAOI(SidescanLine line, int x, List<SidescanLine> vLines) {
        super(line.getTimestampMillis());
        super.setRange(line.getRange());
        this.x = x;

        SidescanLine.SidescanPoint centerPoint = line.getPointAtPixel(x);

        // Two entries: index 0 is the line time in ms, index 1 the offset in microseconds from the
        // line center. The rectangle's center position is set to this same list.
        centerTimeCoordinates = new ArrayList<Long>();
        centerTimeCoordinates.add(centerPoint.getTimeCoordinates().lineMillis);
        centerTimeCoordinates
                .add(centerPoint.getTimeCoordinates().microsFromCenter);

        getAOIRectangle().setCenterPosition(centerTimeCoordinates);
    }

    @Override
    public void setVehicleID(String vehicleID) {
        super.setVehicleID(vehicleID);
    }

    /**
     * Creates an AOI from an existing UAOIObject, taking over its name,
     * rectangle and center position.
     * 
     * @param list
     *            (SidescanLineList)
     * @param obj
     */
    public SidescanUAOI(SidescanLineList list, UAOIObject obj) {
        super(obj.getName(), obj.getAOIRectangle());
        AOIRectangle aoiRect = obj.getAOIRectangle();
        // The center is taken from the existing rectangle, and it must follow the same
        // [lineMillis, microsFromCenter] layout for drawing to work.
        centerTimeCoordinates = aoiRect.getCenterPosition();
    }

    public void update(Graphics2D g, int startY, SidescanLineList list) {

        if (centerTimeCoordinates == null) {
            return;
        }
        // Do not draw uaoi if line is not on the screen
        List<SidescanLine> vLines = list.getLines();
        // Drawing is skipped unless some line in the list has exactly the anchor timestamp.
        boolean lineVisible = false;
        for (SidescanLine vLine : vLines) {
            long timestamp = vLine.getTimestampMillis();
            if (timestamp == centerTimeCoordinates.get(0)) {
                lineVisible = true;
                break;
            }
        }
        if (lineVisible == false) {
            return;
        }
        super.getAOIRectangle();

        long timestamp = centerTimeCoordinates.get(0);
        SidescanLine line = list.findByTimestamp(timestamp);
        // centerX is recomputed from the stored microseconds on each draw; centerY moves the
        // line's row into screen space by subtracting startY.
        int centerX = line.getPointAtMicros(centerTimeCoordinates.get(1))
                .getIntX();
        int centerY = line.getIntY() - startY;

        // draw rectangle
        int w = 0;
        int h = 0;
        // Size comes from the stored corner points; for example, corners at x 40 and 100 and y 10
        // and 30 give 60 by 20.
        if (pointTop != null && pointBottom != null) {
            w = Math.abs(pointTop.getIntX() - pointBottom.getIntX());
            h = Math.abs(pointTop.getIntY() - pointBottom.getIntY());
        }

        drawRect(g, centerX, centerY, w, h);
    }

    public int getX() {
        return x;
    }

    public ArrayList<Long> getTimeCoordinates() {
        return centerTimeCoordinates;
    }

    public SidescanLine getLine(SidescanLineList list) {

        if (centerTimeCoordinates == null) {
            return null;
        }
        long timestamp = centerTimeCoordinates.get(0);
        return list.findByTimestamp(timestamp);
    }

    public void resizeAOIRect(SidescanLineList list, Point pEnd) {
        super.resizeAOIRect(pEnd);
        updateGeoTimeCoordinates(list);
    }

    /**
     * No missing-anchor check is made here, so centerTimeCoordinates must already be set.
     */
    public void showDefaultAOIRect(SidescanLineList list) {
        // get center coordinates
        long timestamp = centerTimeCoordinates.get(0);
        SidescanLine line = list.findByTimestamp(timestamp);
        int nx = line.getPointAtMicros(centerTimeCoordinates.get(1)).getIntX();
        int y = line.getIntY();

        Point centerP = new Point(nx, y);
        super.showDefaultAOIRect(centerP);

        updateGeoTimeCoordinates(list);
    }

    private void updateGeoTimeCoordinates(SidescanLineList list) {
        AOIRectangle aoiRect = super.getAOIRectangle();
        // Rectangle in waterfall pixels after the last resize or default placement.
        Rectangle rect = aoiRect.getCalcRectangle();

        // update geo coordinates
        SidescanLine topLeftLine = list.findByY(rect.y);
        SidescanLine bottomRightLine = list.findByY(rect.y + rect.height);
        if(topLeftLine!=null && bottomRightLine!=null){
            pointTop = topLeftLine.getPointAtPixel(rect.x);
            pointBottom = bottomRightLine.getPointAtPixel(rect.x + rect.width);
            // Four entries in order: top ms, top µs, bottom ms, bottom µs. The geo list follows
            // the same order as top latitude, top longitude, bottom latitude, bottom longitude.
            ArrayList<Long> timeCoordinates = new ArrayList<Long>();
            timeCoordinates.add(pointTop.getTimeCoordinates().lineMillis);
            timeCoordinates.add(pointTop.getTimeCoordinates().microsFromCenter);
            timeCoordinates.add(pointBottom.getTimeCoordinates().lineMillis);
            timeCoordinates
            .add(pointBottom.getTimeCoordinates().microsFromCenter);

            ArrayList<Double> geoCoordinatesArray = new ArrayList<Double>();
            geoCoordinatesArray.add(pointTop.getLocation().getLatitudeDegs());
            geoCoordinatesArray.add(pointTop.getLocation().getLongitudeDegs());
            geoCoordinatesArray.add(pointBottom.getLocation().getLatitudeDegs());
            geoCoordinatesArray.add(pointBottom.getLocation()
                    .getLongitudeDegs());

            aoiRect.setRectanglePosition(timeCoordinates);
            aoiRect.setGeoRectanglePosition(geoCoordinatesArray);

        }else{
            GuiUtils.errorMessage(null, "Set area of interest error : Area out of waterfall model");
        }
    }
}
