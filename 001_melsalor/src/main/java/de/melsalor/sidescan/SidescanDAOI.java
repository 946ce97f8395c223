/*
 * Area-of-interest object for sidescan images that keeps, besides the superclass rectangles, a
 * list of positions in time. Each position holds four longs: top line timestamp, top microseconds
 * from center, bottom line timestamp and bottom microseconds. addDAOI turns a selection into such
 * a position, stores it with geographic corners on the superclass rectangle, and sizes that
 * rectangle. update later redraws only the positions whose top or bottom line is in the given
 * list. It rebuilds pixel coordinates from those lines, so the drawing follows the current layout
 * of the lines.
 */
package de.melsalor.sidescan;

import de.melsalor.aoi.AOIObject;
import de.melsalor.aoi.AOIRectangle;
import de.melsalor.aoi.DAOIObject;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Subclass of the DAOIObject for usage with SideScan module to create AOI
 * over side scan images.
 */
public class SidescanDAOI extends DAOIObject implements Serializable, Cloneable {
	private ArrayList<AOIRectangle> rects = null;
	
	public static final long serialVersionUID = 2L;
	/**
	 * Rectangles without a time position are left out of this list and so are never redrawn by
	 * update.
	 */
	private ArrayList<ArrayList<Long>> rectangles = new ArrayList<ArrayList<Long>>();

	/**
	 * Construct the DAOI object using HashMap of rectangles in the AOI
	 * @param name
	 * @param rects
	 */
	public SidescanDAOI(String name, HashMap<Long, AOIRectangle> rects) {
		super(name, rects);
		for (AOIRectangle rect : rects.values())
			if (rect.getRectanglePosition() != null)
				this.rectangles.add(rect.getRectanglePosition());
	}

	/**
	 * Construct the DAOI object using DAOIObject class.
	 * @param obj
	 */
	public SidescanDAOI(DAOIObject obj) {
		// The superclass gets a new map, but the rectangle objects are shared with the source.
		super(obj.getName(), new HashMap<Long, AOIRectangle>(obj.getAOIRectangles()));
		HashMap<Long, AOIRectangle> aoiRectangles = obj.getAOIRectangles();
		for (Map.Entry<Long, AOIRectangle> rect : aoiRectangles.entrySet()) {
			AOIRectangle aoiRect = rect.getValue();
			// Each rectangle is stamped with its map key as its line timestamp.
			aoiRect.setLineTimestamp(rect.getKey());
			ArrayList<Long> timeCoordinates = aoiRect.getRectanglePosition();
			if (timeCoordinates != null)
				this.rectangles.add(timeCoordinates);
		}
	}

	/**
	 * Construct an empty object without rectangles
	 * @param frameId
	 */
	public SidescanDAOI(String frameId) {
		// Leaves the time position list empty.
		this.name = frameId;
	}

	/**
	 * Add rectangle to the AOI
	 * @param tag
	 * @param confidenceLevel
	 * @param corners
	 * @param geoCorners
	 * @param relativeCorners
	 * @param lines
	 */
	public void addDAOI(String tag, double confidenceLevel, SidescanLine.SidescanPoint.TimeRectangle corners,
	                    SidescanLine.SidescanPoint.TimeGeoCoordinates[] geoCorners, Rectangle2D.Double relativeCorners,
	                    SidescanLineList lines) {
		// A null selection adds nothing.
		if (corners == null)
			return;
		SidescanLine.SidescanPoint.TimeCoordinates[] timeCoordinates = corners.getCorners();
		// Corner 0 is the top and corner 1 the bottom; lines are matched by nearest timestamp, not
		// exact time.
		SidescanLine lineTop = lines.findNearTimestamp(timeCoordinates[0].lineMillis);
		SidescanLine lineBottom = lines.findNearTimestamp(timeCoordinates[1].lineMillis);

		// If either line is not found, the rectangle is kept under the top timestamp but has no
		// time position, so update never draws it.
		if (lineTop == null || lineBottom == null) {
			super.addDAOI(tag, confidenceLevel, timeCoordinates[0].lineMillis, relativeCorners);
			return;
		}
		// The stored values come from these points, so they may differ from the requested corners.
		SidescanLine.SidescanPoint pointTop = lineTop.getPointAtMicros(timeCoordinates[0].microsFromCenter);
		SidescanLine.SidescanPoint pointBottom = lineBottom.getPointAtMicros(timeCoordinates[1].microsFromCenter);

		// Sets the range for the frame
		super.setRange(lineTop.getRange());

		// Center of the two line times, such as 1000 and 1200 ms giving 1100.
		long centerTimestamp = Math.abs((lineBottom.getTimestampMillis() + lineTop.getTimestampMillis()) / 2);
		AOIRectangle aoiRect = super.addDAOI(tag, confidenceLevel, centerTimestamp, relativeCorners);

		ArrayList<Long> timeCoordinatesArray = new ArrayList<Long>();
		timeCoordinatesArray.add(pointTop.getTimeCoordinates().lineMillis);
		timeCoordinatesArray.add(pointTop.getTimeCoordinates().microsFromCenter);
		timeCoordinatesArray.add(pointBottom.getTimeCoordinates().lineMillis);
		timeCoordinatesArray.add(pointBottom.getTimeCoordinates().microsFromCenter);
		aoiRect.setRectanglePosition(timeCoordinatesArray);

		ArrayList<Double> geoCoordinatesArray = new ArrayList<Double>();
		// geoCorners must hold at least two entries once both lines were found.
		geoCoordinatesArray.add(geoCorners[0].geoCoordinates.latitude);
		geoCoordinatesArray.add(geoCorners[0].geoCoordinates.longitude);
		geoCoordinatesArray.add(geoCorners[1].geoCoordinates.latitude);
		geoCoordinatesArray.add(geoCorners[1].geoCoordinates.longitude);
		aoiRect.setGeoRectanglePosition(geoCoordinatesArray);

		this.rectangles.add(timeCoordinatesArray);

		// Pixel corners come from each point's x and its line's y.
		int xT = pointTop.getIntX();
		int yT = lineTop.getIntY();
		Point pTop = new Point(xT, yT);
		int xB = pointBottom.getIntX();
		int yB = lineBottom.getIntY();
		Point pBottom = new Point(xB, yB);

		aoiRect.setType(AOIObject.RECT_TYPE.RESIZED);
		aoiRect.resizeLeftTop(pTop, pBottom);

	}

	/**
	 * Matching is exact on timestamps, so a line found by nearest timestamp must be the same line.
	 */
	private boolean isVisible(long t1, long t2, List<SidescanLine> vLines) {
		for (SidescanLine vLine : vLines)
			if (t1 == vLine.getTimestampMillis() || t2 == vLine.getTimestampMillis())
				return true;
		return false;
	}

	public void update(JPanel panel, Graphics2D g, int startY, SidescanLineList list) {
		// Nothing is drawn without stored positions.
		if (rectangles == null || rectangles.size() == 0)
			return;

		List<SidescanLine> vLines = list.getLines();

		for (int i = 0; i < rectangles.size(); i++) {
			ArrayList<Long> timeCoordinates = rectangles.get(i);
			// Indexes 0 and 2 hold the top and bottom line timestamps.
			long timestampTop = timeCoordinates.get(0);
			long timestampBottom = timeCoordinates.get(2);

			// Draw only rectangles whose top or bottom line is visible
			if (this.isVisible(timestampTop, timestampBottom, vLines)) {
				SidescanLine topLine = list.findByTimestamp(timestampTop);
				SidescanLine bottomLine = list.findByTimestamp(timestampBottom);

				if (topLine != null && bottomLine != null) {
					// Indexes 1 and 3 hold the microseconds from center for the top and bottom
					// points.
					int x1 = topLine.getPointAtMicros(timeCoordinates.get(1)).getIntX();
					int y1 = topLine.getIntY();
					int x2 = bottomLine.getPointAtMicros(timeCoordinates.get(3)).getIntX();
					int y2 = bottomLine.getIntY();

					long centerTimestamp = Math.abs((topLine.getTimestampMillis() + bottomLine.getTimestampMillis()) / 2);
					int centerX = (x1 + x2) / 2;
					// Moves the center into panel coordinates: x1=100, y1=500, x2=160, y2=620 and
					// startY=400 give center (130, 160).
					int centerY = (y1 + y2) / 2 - startY;

					// For the same corners, width is 60 and height is 120.
					int w = Math.abs(x1 - x2);
					int h = Math.abs(y1 - y2);
					super.drawRect(panel, g, centerTimestamp, centerX, centerY, w, h);
				}
			}
		}
	}

}
