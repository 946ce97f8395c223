/*
 * Models a user-drawn area of interest around an AOIRectangle, and most of its methods pass
 * straight through to that rectangle. saveThumbnail crops a screenshot to the rectangle's bounds
 * and writes a fixed-size PNG named after the object. It also records that file's path, saves a
 * screenshot placeholder and appends JSON coordinate info. registerGetDataImageMakerEvent turns
 * the rectangle's time and geo positions into a GeoRectangle, stores this object in AOIEventMap
 * and posts an AoiImageRequest on the AOIBus.
 */
package de.melsalor.aoi;

import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.imagegenerator.message.AoiImageRequest;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;

import pt.lsts.neptus.NeptusLog;

public class UAOIObject extends AOIObject implements Serializable {
	
	static final public long serialVersionUID = 0x002;
	
	public AOIRectangle aoiRectangle = null;
	private String thumbNailPath = "";
	
	public UAOIObject(long lineTimestamp) {
		
		aoi_type = AOI_TYPE.USER;
		aoiRectangle = new AOIRectangle(lineTimestamp, false);
		aoiRectangle.initColor = Color.BLUE;
		// The six S letters zero-pad the milliseconds to six digits, so 14:03:07.042 gives the
		// name "AOI_140307000042".
		SimpleDateFormat dateFormatName = new SimpleDateFormat("HHmmssSSSSSS");
		String dateName = dateFormatName.format(new Date()).toString();
		name = "AOI_" + dateName;
	}
	
	/**
	 * Takes the name and rectangle as given, with no timestamp naming and no colour change.
	 */
	public UAOIObject(String name, AOIRectangle rect) {
		aoiRectangle = rect;
		this.name = name;
	}
	
	@Override
	public void setTag(String tag) {
		
		aoiRectangle.setTag(tag);
	}
	
	public Rectangle saveThumbnail(BufferedImage screenshotImage, double scale) {
		File thumbnailDirectory = getThumbnailDirectory();
		// Creates the directory when it is missing; if that fails, nothing is saved and the method
		// returns null.
		if (!thumbnailDirectory.isDirectory() && !thumbnailDirectory.mkdirs()) {
			NeptusLog.pub().error("Could not create screenshot directory: " + thumbnailDirectory);
			return null;
		}

		// getSubimage shares the screenshot's pixels and throws if rect reaches outside the image.
		Rectangle rect = getBounds(screenshotImage, aoiRectangle, scale);
		BufferedImage thumbNailImage = null;
		
		//substract image
		thumbNailImage = screenshotImage.getSubimage(rect.x, rect.y, (int) rect.getWidth(), (int) rect.getHeight());
	
		// resize
		Image tmp = thumbNailImage.getScaledInstance(MAX_THUMB_WIDTH, MAX_THUMB_HEIGHT, Image.SCALE_SMOOTH);
		// The crop is stretched to exactly MAX_THUMB_WIDTH by MAX_THUMB_HEIGHT whatever its aspect
		// ratio. It is drawn into a BufferedImage because getScaledInstance returns a plain Image,
		// which ImageIO cannot write.
		BufferedImage scaledThumbNailImage = new BufferedImage(MAX_THUMB_WIDTH, MAX_THUMB_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = scaledThumbNailImage.createGraphics();
		g2d.drawImage(tmp, 0, 0, null);
		g2d.dispose();

		// save image
		try {
			File file = Paths.get(thumbnailDirectory.toString(), getName() + ".png").toFile();
			ImageIO.write(scaledThumbNailImage, "png", file);
			// The "file:" prefix gives a URL-style string in place of a bare path.
			thumbNailPath = "file:" + file.getAbsolutePath();
			
			//save original image
			saveScreenshotPlaceHolder(screenshotImage, scale, thumbnailDirectory.getAbsolutePath());
			
			//generate json object coordinates info
			Dimension size = new Dimension(screenshotImage.getWidth(), screenshotImage.getHeight());
			// Coordinate info is appended only after the thumbnail has been written, and is given
			// relative to the full screenshot size.
			defaultCoordinatesInfo.add(AOIJSONUtil.generateCoordinatesInfo(size, rect));
			return rect;
			
		} catch (IOException ioe) {
			NeptusLog.pub().warn("could not save thumbnail", ioe);
			return null;
		}
	}

	public void setType(RECT_TYPE recttype) {

		aoiRectangle.setType(recttype);
	}
	
	public void setResizing(boolean resizing) {

		aoiRectangle.setResizing(resizing);
	}

	public UAOIObject getObject() {
		return this;
	}

	@Override
	public String getTag() {
		return aoiRectangle.getTag();
	}

	public void drawRect(Graphics2D g, int x, int y, int w, int h) {

		if (aoiRectangle == null) return;
		
		// Sets w and h on the rectangle from getCalcRectangle, then repaints the AOI at x,y with
		// the object's name.
		Rectangle drawnRect= aoiRectangle.getCalcRectangle();
		drawnRect.width = w;
		drawnRect.height = h;

		aoiRectangle.repaint(g, x, y, name);
	}

	public void resizeAOIRect(Point pEnd) {

		if (aoiRectangle == null) return;
		aoiRectangle.resize(pEnd);
	}

	public void showDefaultAOIRect(Point p) {

		if (aoiRectangle == null) return;
		aoiRectangle.createDefault(p);
	}

	public AOIRectangle getAOIRectangle() {
		return aoiRectangle;
	}

	@Override
	public String getThumbNailPath() {
		return thumbNailPath;
	}

	@Override
	public void registerGetDataImageMakerEvent() {
		
		if(aoiRectangle == null) return;
		ArrayList<Long> timeCoordinates = aoiRectangle.getRectanglePosition();
		ArrayList<Double> geoCoordinates = aoiRectangle.getGeoRectanglePosition();
		
		// Returns without registering or posting anything when the rectangle has no time
		// positions.
		if(aoiRectangle == null || timeCoordinates == null || timeCoordinates.isEmpty()) return;

		SidescanLine.SidescanPoint.GeoRectangle geoCorners = new SidescanLine.SidescanPoint.GeoRectangle(timeCoordinates, geoCoordinates);
		// The request takes its id from AOIEventMap before add_to_hash stores this object; the two
		// calls run in this order.
		AoiImageRequest ev = new AoiImageRequest(AOIEventMap.getId(), geoCorners, getTag());
		AOIEventMap.add_to_hash(this);        		
		AOIBus.INSTANCE.getBus().post(ev);
	}
}
