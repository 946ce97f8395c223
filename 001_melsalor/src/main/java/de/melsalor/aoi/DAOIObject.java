package de.melsalor.aoi;

import de.melsalor.sidescan.imagegenerator.message.IdImageRequest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.HashMap;

import javax.swing.JPanel;

/**
 * An AOI found by the detection algorithm: one rectangle per side-scan line, keyed by the line timestamp.
 * Its name is the ID of the image the detections were made in.
 * */
public class DAOIObject extends AOIObject implements Serializable {

	public static final long serialVersionUID = 2L;

	private HashMap<Long, AOIRectangle> aoiRectangles = new HashMap<>();

	public DAOIObject() {
		aoi_type = AOI_TYPE.DETECTED_ALG;
	}

	public DAOIObject(String name, HashMap<Long, AOIRectangle> rects) {
		this();
		this.name = name;
		aoiRectangles = rects;
	}

	public HashMap<Long, AOIRectangle> getAOIRectangles() {
		return aoiRectangles;
	}

	/**
	 * Creates and stores the rectangle of a detection. The detector's label becomes a detector tag.
	 * */
	public AOIRectangle addDAOI(String tag, double confidence, long lineTimestamp, Rectangle2D.Double relativeCorners) {
		AOIRectangle rect = new AOIRectangle(lineTimestamp, false);
		rect.initColor = Color.RED;
		TAGDictionary.add(tag, TAGDictionary.TYPE.detector);
		rect.setTag(tag);
		rect.confidenceLevel = confidence;
		rect.relativeCorners = relativeCorners;
		aoiRectangles.put(lineTimestamp, rect);
		return rect;
	}

	/**
	 * Draws the rectangle stored for the timestamp, centred at (cx, cy).
	 * */
	public void drawRect(JPanel panel, Graphics2D g, long timestamp, int cx, int cy, int w, int h) {
		AOIRectangle rect = aoiRectangles.get(timestamp);
		if (rect == null)
			return;
		rect.createRectangle(new Point(cx - w / 2, cy - h / 2), w, h);
		rect.repaint(g, cx, cy, name);
	}

	@Override
	public String getTag() {
		for (AOIRectangle rect : aoiRectangles.values())
			return rect.getTag();
		return "NONE";
	}

	/** Detections have no thumbnail of their own. */
	@Override
	public String getThumbNailPath() {
		return "";
	}

	@Override
	public void setTag(String tag) {
		for (AOIRectangle rect : aoiRectangles.values())
			rect.setTag(tag);
	}

	@Override
	public void registerGetDataImageMakerEvent() {
		IdImageRequest ev = new IdImageRequest(AOIEventMap.getId(), name);
		AOIEventMap.add_to_hash(this);
		AOIBus.INSTANCE.getBus().post(ev);
	}
}
