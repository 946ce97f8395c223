/*
 * Hit-tests a sidescan point against every AOI rectangle in the dictionary and updates each
 * rectangle's `selected` flag. USER AOIs hold a single rectangle, while DETECTED_ALG AOIs hold a
 * map of rectangles. The last rectangle hit is wrapped in a tree object for the caller.
 */
package de.melsalor.aoi;

import de.melsalor.aoi.AOIObject.AOI_TYPE;
import de.melsalor.sidescan.SidescanDAOI;
import de.melsalor.sidescan.SidescanLine.SidescanPoint;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.TimeCoordinates;
import de.melsalor.sidescan.SidescanUAOI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Set;

public class AOIUtil {
	
	/**
	 * Every visited rectangle is first deselected, then reselected if the point lies inside it.
	 * Several rectangles can end up selected, but only the last hit in iteration order is
	 * returned; the result is null if there is no hit or the point is null.
	 */
	public static AOITreeObject handleMouseOverAOI(SidescanPoint point){
		if (point == null) return null;
		
		AOITreeObject aoiTreeObject = null;
		
		Set<Entry<String, AOIObject>> entries = AOIDictionary.getTable().entrySet();
		// Iterates over a copy, so changes to the dictionary during the loop do not affect this
		// pass.
		Set<Entry<String, AOIObject>> copyEntries = new HashSet<Entry<String, AOIObject>>(entries);
		
		boolean selectionsExist = false;
		AOIObject selectedAOIMouse = null;
		for (Entry<String, AOIObject> entry : copyEntries) {
			
			AOIObject aoi = entry.getValue();
			if(aoi.aoi_type == AOI_TYPE.USER){
				SidescanUAOI uAOI = (SidescanUAOI) aoi;
				AOIRectangle rectangle = uAOI.getAOIRectangle();
				rectangle.selected = false;

				if (pointInRectangle(point.getTimeCoordinates(), rectangle.getRectanglePosition())) {
					rectangle.selected = true;
					selectionsExist = true; 
					selectedAOIMouse = aoi;
					aoiTreeObject = new AOITreeObject(aoi, rectangle, rectangle.getName(), rectangle.getTag());
				}
				
			}
			else if(aoi.aoi_type == AOI_TYPE.DETECTED_ALG) {
				SidescanDAOI dAOI = (SidescanDAOI) aoi;
				HashMap<Long, AOIRectangle> rectangles = dAOI.getAOIRectangles();
				
				for (AOIRectangle rectangle : rectangles.values()) {
					rectangle.selected = false;

					if (pointInRectangle(point.getTimeCoordinates(), rectangle.getRectanglePosition())) {
						rectangle.selected = true;
						selectionsExist = true; 
						selectedAOIMouse = aoi;
						aoiTreeObject = new AOITreeObject(aoi, rectangle, rectangle.getName(), rectangle.getTag());
					}
				}
			}
		}
		
		if(selectionsExist) 
			return aoiTreeObject;
		else 
			return null;
		
	}

	/**
	 * Indices 0–1 give the top-left corner and 2–3 the bottom-right corner. Inside means
	 * lineMillis is strictly between them (top-left has the larger value) and micros is strictly
	 * between them. For example, top-left 1000 and bottom-right 900 accept 950 but reject 900.
	 * Points on an edge are outside.
	 */
	public static boolean pointInRectangle(TimeCoordinates pCoordinates, ArrayList<Long> rectangleCoordinates) {
		if(pCoordinates == null || rectangleCoordinates == null) return false;
		
		TimeCoordinates tL = new TimeCoordinates(rectangleCoordinates.get(0), rectangleCoordinates.get(1));
		TimeCoordinates bR = new TimeCoordinates(rectangleCoordinates.get(2), rectangleCoordinates.get(3));

		return pCoordinates.lineMillis < tL.lineMillis && pCoordinates.lineMillis > bR.lineMillis
				&& pCoordinates.microsFromCenter > tL.microsFromCenter
				&& pCoordinates.microsFromCenter < bR.microsFromCenter;
	}
	
}
