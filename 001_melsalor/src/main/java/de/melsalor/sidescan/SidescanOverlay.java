/*
 * Builds a georeferenced sidescan sonar mosaic from pairs of navigation state and sonar ping and
 * paints it on a 2D map renderer. Producers call addScanLine, which queues each pair under the
 * object lock. The run loop, polling every 50 ms on its own thread, drains the queues in
 * updateSideScanMap, turns each pair into a line and draws it into every grid tile it overlaps,
 * growing the grid by a ring when a line falls outside. Lines are flushed in batches to a
 * per-layer cache file and dropped from memory; updateAll replays that file to redraw all tiles
 * with new parameters. Flags set from other threads (clearAllLines, setUpdateAll) are acted on
 * only inside the loop.
 */
package de.melsalor.sidescan;

import de.melsalor.evocolormap.EvoColorMapUtil;
import de.melsalor.util.OverlayButton;
import de.melsalor.util.OverlayProgressBar;
import de.melsalor.util.RunnableInterface;
import de.melsalor.util.Util;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.apache.commons.io.filefilter.RegexFileFilter;

import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.console.ConsoleLayer;
import pt.lsts.neptus.mra.api.SidescanParameters;
import pt.lsts.neptus.renderer2d.StateRenderer2D;
import pt.lsts.neptus.types.coord.LocationType;

public class SidescanOverlay extends RunnableInterface implements Runnable {
	private volatile boolean isRunning = true;
	/**
	 * Lines added since the last flush to the cache file; the run loop serializes and then clears
	 * them once there are more than COUNT_TILES.
	 */
	private ArrayList<pt.lsts.neptus.mra.api.SidescanLine> sidescanLines = new ArrayList<pt.lsts.neptus.mra.api.SidescanLine>();
	/**
	 * The full tile grid, built by createTiles on the first line and extended ring by ring by
	 * addAdditionalTile.
	 */
	private List<SidescanTile> tiles = new ArrayList<SidescanTile>();
	/**
	 * Tiles that have received at least one line image; synchronized because paint reads it
	 * through getTiles on the rendering thread while the loop adds to it.
	 */
	private List<SidescanTile> activeTiles = Collections.synchronizedList(new ArrayList<SidescanTile>());
	/**
	 * Only half of this, 50 m with integer division, is used, as padding for the initial tile in
	 * createInitTile.
	 */
	private int MAX_TILE_SIZE_M = 100;
	/**
	 * Serves both as the grid span and as the flush threshold: indices run from -COUNT_TILES/2 to
	 * COUNT_TILES/2, so 20 gives 21 x 21 tiles, and each addAdditionalTile raises it by 2.
	 */
	private int COUNT_TILES = 20;
	/**
	 * states and pings are parallel queues: entry i of one belongs with entry i of the other, and
	 * updateSideScanMap swaps both out under the same lock.
	 */
	private List<EstimatedState> states = new ArrayList<EstimatedState>();
	private List<SonarData> pings = new ArrayList<SonarData>();
	private SidescanParameters sidescanParameters;
	private boolean updatedLines = false;
	private boolean clearLines = false;
	private boolean clearAllLines = false;
	private ConsoleLayer parentLayer = null;
	private boolean setUpdateAll = false;
	/**
	 * Both defaults are replaced in the constructor by per-layer values.
	 */
	private String fileName = "ssSamples.ser";
	private String dirName = ".cache";
	
	private Timer timer = new Timer(); 
	private boolean useCog = false;
	/**
	 * Weight of the newest heading change in filterAngle; 1.0 applies each change in full, lower
	 * values blend in the previous change.
	 */
	double rotationFilterCoefficient = 1.0;
	private double lineHeight = 1.0;
	
	/**
	 * Outer corners of the whole grid, set by createTiles and addAdditionalTile; while null,
	 * updateTile does not try to grow the grid.
	 */
	private LocationType mapTopLeft = null;
	private LocationType mapBottomRight = null;
	private SidescanTile centerTile;
	private String mainSystem = "";
	private boolean enableSlantRangeCorrection = false;

	private SonarData lastSonarData;
	private String nameLayer = "";
	
	/**
	 * Old cache files for this layer name are deleted before the new file name is chosen; the name
	 * includes hashCode, so overlays sharing a layer name in one run get distinct files. The final
	 * setMainSystem call passes the system name into the freshly created progress bar.
	 */
	public SidescanOverlay(ConsoleLayer parentLayer, String name) {
		nameLayer = name;
		this.parentLayer = parentLayer;
		setMainSystem(parentLayer);
		dirName = ".cache/"+name+"/";
		clearDirectoryCache(dirName, name, "ssSamples_");
		fileName = "ssSamples_"+name+"_"+hashCode()+".ser";
		clearBtn = new OverlayButton("Clear", parentLayer, this, clearBtnLoc);
		settingsBtn = new OverlayButton("Settings", true, parentLayer, this, settingBtnLoc);
		updatingAllProgressBar = new OverlayProgressBar();
		setMainSystem(mainSystem);
	}
	
	public boolean existFile() {
		return Files.exists(Paths.get(dirName+fileName), new LinkOption[]{ LinkOption.NOFOLLOW_LINKS});
	}
	
	/**
	 * Deletes files whose names match pattern + name + "_" + digits + ".ser", for example
	 * ssSamples_port_4711.ser for name "port"; a missing directory leaves nothing to do.
	 */
	private void clearDirectoryCache(String dirName, String name, String pattern) {
    	File directory = new File(dirName);
        if (directory.exists()) {
        	File[] files = directory.listFiles();
        	String regexp = pattern+name+"_[0-9]+.ser";

            FileFilter filter = new RegexFileFilter(regexp);
        	files = directory.listFiles(filter);
            if (files != null) {
            	for(File file : files) {
	                 file.delete();
	            }
	        }
        }    
	}
	
	/**
	 * Only lowers the flag; the loop notices it on its next pass, then cancels the timer and
	 * deletes the cache file.
	 */
	public void cleanLayer() {
		this.isRunning = false;
	}

	/**
	 * A null state or ping is still queued here and skipped later in updateSideScanMap.
	 */
	public synchronized void addScanLine(EstimatedState state, SonarData ping) {
		synchronized (this) {
			setUpdatedLines(true, state, ping);
		}
	}
	
	public SidescanParameters getSidescanParams() {
		return sidescanParameters;
	}
	
	/**
	 * Stores the rendering settings and requests a full redraw, which the loop performs on its
	 * next pass; paint draws nothing while the request is pending.
	 */
	public void updateSidescanParams(SidescanParameters sidescanParameters, boolean useCog, double rotationFilterCoefficient, double lineHeight, boolean enableSlantRangeCorrection) {
		this.sidescanParameters = sidescanParameters;
		this.useCog = useCog;
		this.rotationFilterCoefficient = rotationFilterCoefficient;
		this.lineHeight = lineHeight;
		this.enableSlantRangeCorrection = enableSlantRangeCorrection;
		setUpdateAll(true);
	}

	/**
	 * Both values are appended whatever the flag, keeping the two queues the same length.
	 */
	public synchronized void setUpdatedLines(boolean updated, EstimatedState state, SonarData ping) {
		states.add(state);
		pings.add(ping);
		this.updatedLines = updated;
	}

	Graphics2D gPrev = null;

	/**
	 * Returns a copy so callers can iterate without holding the lock.
	 */
	public synchronized ArrayList<pt.lsts.neptus.mra.api.SidescanLine> getLines() {
		return new ArrayList<pt.lsts.neptus.mra.api.SidescanLine>(this.sidescanLines);
	}
	
	public synchronized ArrayList<SidescanTile> getTiles() {
		return new ArrayList<SidescanTile>(this.activeTiles);
	}

	@Override
	public void paintLayerControlElms(Graphics2D g, StateRenderer2D renderer) {
		Graphics2D gBtn = (Graphics2D) g.create();
		drawClearButton(gBtn, renderer, parentLayer);
	}

	/**
	 * Each tile image is placed with its top-left corner at the tile's screen position, rotated
	 * against the map rotation and scaled by map zoom times tile zoom; with map zoom 2 and tile
	 * zoom 0.05 an image pixel covers 0.1 screen pixels.
	 */
	public void paint(Graphics2D g, StateRenderer2D renderer) {
		isLayerPainted = true;
		initPainter(renderer, "Sidescan Buttons Renderer"+nameLayer);
		
		if (!setUpdateAll) {
			Graphics2D gLine = (Graphics2D) g.create();
			for (SidescanTile tile: getTiles()) {
				LocationType pos = tile.getLocationTopLeft();
				BufferedImage img = tile.getImage();
				Point2D p = renderer.getScreenPosition(pos);
				AffineTransform tr = new AffineTransform();
				tr.translate(p.getX(), p.getY());
				tr.rotate(-renderer.getRotation());
				tr.scale(renderer.getZoom()*tile.getZoomLevel(), renderer.getZoom()*tile.getZoomLevel());
				if (img != null)
					gLine.drawImage(img, tr, null);
			}
		}
	}
	
	public String getSystem() {
		return parentLayer.getConsole().getMainSystem();
	}
	
	public String getMainSystem() {
		return mainSystem;
	}
	
	public void setLastSonarData(SonarData lastSonarData) {
		this.lastSonarData = lastSonarData;
	}
	
	public SonarData getLastSonarData() {
		return lastSonarData;	
	}

	public void setMainSystem(String mainSystem) {
		this.mainSystem = mainSystem;
		if (updatingAllProgressBar != null)
			updatingAllProgressBar.setMainSystem(mainSystem);
	}
	
	/**
	 * Recreates the buttons and progress bar on every call; mainSystem is taken from the console
	 * only when one is available, otherwise the old value stays.
	 */
	public void setMainSystem(ConsoleLayer parentLayer) {
		this.parentLayer = parentLayer;
		clearBtn = new OverlayButton("Clear", parentLayer, this, clearBtnLoc);
		settingsBtn = new OverlayButton("Settings", true, parentLayer, this, settingBtnLoc);
		updatingAllProgressBar = new OverlayProgressBar();
		if (parentLayer != null && parentLayer.getConsole() != null)
			mainSystem = parentLayer.getConsole().getMainSystem();
	}
	
	public OverlayButton getClearBtn() {
		return clearBtn;
	}
	
	public OverlayButton getSettingsBtn() {
		return settingsBtn;
	}
	
	public OverlayProgressBar getOverlayProgressBar() {
		return updatingAllProgressBar;
	}
	
	/**
	 * Course over ground is atan2(vy, vx); its change from prevRotation, normalized by
	 * Util.normalizeAngle, is blended with prevDelta. Example: prevRotation 0.2, course 0.5,
	 * coefficient 0.5, prevDelta 0.1 gives delta 0.3, filtered 0.2, rotation 0.4. Returns
	 * {filteredDelta, rotation}.
	 */
	private double[] filterAngle(pt.lsts.neptus.mra.api.SidescanLine line, double prevRotation, double prevDelta) {
		
		double vx = line.state.getVx();
		double vy = line.state.getVy();
		double delta = Util.normalizeAngle(Math.atan2(vy, vx) - prevRotation);
		double filteredDelta = delta * rotationFilterCoefficient + prevDelta * (1d - rotationFilterCoefficient);
		double rotation = prevRotation + filteredDelta;
		return new double[] {filteredDelta, rotation};
	}
	
	@Override
	public synchronized void setClearAll(boolean clearAll) {
		this.clearAllLines = clearAll;
	}
	
	private synchronized void setUpdateAll(boolean updateAll) {
		this.setUpdateAll = updateAll;
	}
	
	@Override
	public synchronized boolean getUpdateAll() {
		return setUpdateAll;
	}

	private boolean updating = false;
	/**
	 * Registers a shutdown hook so the cache file is deleted when the JVM exits. Each pass handles
	 * a full clear first, then the post-flush clear, then a requested full redraw, then newly
	 * queued lines; an interrupted sleep is only logged and the loop continues.
	 */
	public void run() {
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());
		while (isRunning) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ie) {
				System.out.println("Child thread interrupted! " + ie);
			}
			// A full clear also resets appendFile and the grid corners, so the next serialize
			// starts a fresh file and the next line builds a new grid around itself.
			if (clearAllLines) {
				sidescanLines.clear();
				tiles.clear();
				clearAllLines = false;
				cleanUp();
				appendFile = false;
				activeTiles.clear();
				centerTile = null;
				mapTopLeft = null;
				mapBottomRight = null;
			}
			// Set after a flush, so the written lines leave memory while the tiles keep what was
			// drawn from them.
			if (clearLines) {
				sidescanLines.clear();
				clearLines = false;
			}
			// The redraw runs on this thread, and the request flag is cleared only after it
			// finishes.
			if (getUpdateAll() && !updating) {
				updateAll();
				setUpdateAll(false);
			}
			if (updatedLines) {
				updatedLines = false;
				updateSideScanMap();
				// Flushes once the in-memory line count exceeds COUNT_TILES, e.g. 21 lines with
				// COUNT_TILES 20; since COUNT_TILES grows with the grid, later batches are larger.
				if (sidescanLines.size()> COUNT_TILES && !updating) {
					serialize(new ArrayList<pt.lsts.neptus.mra.api.SidescanLine>(sidescanLines));
					clearLines = true;
				}
			}
		}
		timer.cancel();
		this.cleanUp();

	}

	/**
	 * Running altitude estimate for slant range correction; -1 means no reading yet, and updateAll
	 * resets it.
	 */
	private double altitudeSlant = -1;
	/**
	 * Returns the number of lines in memory after the last one added, or 0 when nothing was added
	 * or the queues were uneven.
	 */
	public int updateSideScanMap() {
		int sideScanSize = 0;
		List<EstimatedState> statesC;
		List<SonarData> pingsC;
		synchronized (this) { // the lock addScanLine takes, so no ping comes between the copy and the clear
			statesC = new ArrayList<EstimatedState>(states);
			pingsC = new ArrayList<SonarData>(pings);
			states.clear();
			pings.clear();
		}
		if (pingsC != null && statesC != null) {
			for (int i = 0; i < pingsC.size(); i++) {
				SonarData ping = pingsC.get(i);
				// With more pings than states the method returns 0 at the first unmatched ping;
				// the queues are already cleared, so the rest of that batch is not processed.
				if (i>statesC.size() - 1) 
					return 0;
				EstimatedState state = statesC.get(i);
				if (ping != null && state != null && !sidescanLines.contains(state)) {
					pt.lsts.neptus.mra.api.SidescanLine line = new pt.lsts.neptus.mra.api.SidescanLine(ping, state);
					if (enableSlantRangeCorrection) {
						// An altitude of -1 is treated as no reading. Each reading is averaged
						// equally with the previous estimate, e.g. estimate 10 m and reading 12 m
						// gives 11 m; until a first reading arrives, -1 is passed to
						// correctSlantRange.
						if (line.state.getAltitude() != -1) {
							if (altitudeSlant == -1) {
								altitudeSlant = line.state.getAltitude();
							}
							else {
								altitudeSlant = line.state.getAltitude()*0.5 + altitudeSlant*0.5;
							}
						}
						line.correctSlantRange(altitudeSlant);
						line.makeNadirTransparent();
					}
					// The image is rendered once with the current parameters here, which is why
					// updateTile is called with false below.
					line.updateImage(sidescanParameters);
					sidescanLines.add(line);
					updateTile(line, false);
					sideScanSize = sidescanLines.size();
				}
			}
			return sideScanSize;
		}
		return 0;
	}
	
	/**
	 * The line footprint is a square of side 2 * range around the vehicle position, e.g. range 50
	 * m gives a 100 m square; the first line creates the grid around its own position.
	 */
	public void updateTile(pt.lsts.neptus.mra.api.SidescanLine line, boolean updateTile) {
		// create initial tile if it's absent
		if (tiles.isEmpty())
			createInitTile(line);
		LocationType lPos = line.state.getPosition();
		double wholeRange = line.range;
		LocationType lineTopleft = new LocationType(lPos);
		LocationType lineBottomRight = new LocationType(lPos);
		lineTopleft.translatePosition(wholeRange, -wholeRange, 0);
		lineBottomRight.translatePosition(-wholeRange, wholeRange, 0);
		if (!tiles.isEmpty() && mapTopLeft != null && mapBottomRight != null) {
			// Adds outer rings until ifInside accepts the footprint; if either corner pair is over
			// 3000 m apart a full clear is requested instead, and the line is still drawn on the
			// existing tiles it intersects.
			while (!ifInside(mapTopLeft, lineTopleft, mapBottomRight, lineBottomRight)) {
				if (mapTopLeft.getDistanceInMeters(lineTopleft) > 3000 || mapBottomRight.getDistanceInMeters(lineBottomRight) > 3000) {
					this.setClearAll(true);
					break;
				}
				addAdditionalTile();
			}
		}
		drawOnExistedTiles(line, updateTile, sidescanParameters, lineTopleft, lineBottomRight);
	}
	
	public void updateTile(ArrayList<pt.lsts.neptus.mra.api.SidescanLine> lines, boolean updateTile) {
		for (pt.lsts.neptus.mra.api.SidescanLine line : lines)
			updateTile(line, updateTile);
	}
	
	/**
	 * A prevRotation of exactly 0 is treated as unset, so it is taken again from the velocity
	 * whenever the filtered rotation lands on 0.
	 */
	double prevRotation = 0; double prevDelta = 0;
	private void drawOnExistedTiles(pt.lsts.neptus.mra.api.SidescanLine line, boolean updateParameters, SidescanParameters sidescanP,  LocationType lineTopleft, LocationType lineBottomRight) {
		if (updateParameters) 
			line.updateImage(sidescanP);
		if (prevRotation == 0) {
			double vx = line.state.getVx();
			double vy = line.state.getVy();
			prevRotation = Math.atan2(vy, vx );
		}
		// Uses yaw unless useCog is set; then the filtered course is used, and the filter state
		// carries over from line to line, so the order in which lines arrive changes the result.
		double rotation = line.state.getYaw();
		if (useCog) {
			double[] valRotDelta = filterAngle(line, prevRotation, prevDelta);
			prevDelta = valRotDelta[0];
			rotation = valRotDelta[1];
			prevRotation = rotation;
		}
		// A tile joins activeTiles only when its updateImage reports true, and the contains check
		// keeps it from being added twice.
		for (SidescanTile tile: tiles) {
			if (ifIntersect(tile.getTopLeft(), lineTopleft, tile.getBottomRight(), lineBottomRight)) {
				if (tile.updateImage(line, rotation))
					if (! activeTiles.contains(tile))
						activeTiles.add(tile);
			}
		}
		
	}
	
	/**
	 * Overlap test on latitude (index 0, as y) and longitude (index 1, as x), with top-left
	 * holding the larger latitude and smaller longitude; rectangles separated on either axis give
	 * false, and rectangles sharing only an edge count as intersecting.
	 */
	private boolean ifIntersect(LocationType topleft1, LocationType topleft2, LocationType bottomRight1, LocationType bottomRight2) {

	   double latLong1[] = topleft1.getAbsoluteLatLonDepth();
	   double l1_y = latLong1[0];
	   double l1_x = latLong1[1];
	   double latLong2[] = topleft2.getAbsoluteLatLonDepth();
	   double l2_y = latLong2[0];
	   double l2_x = latLong2[1];
	   double latLong3[] = bottomRight1.getAbsoluteLatLonDepth();
	   double r1_y = latLong3[0];
	   double r1_x = latLong3[1];
	   double latLong4[] = bottomRight2.getAbsoluteLatLonDepth();
	   double r2_y = latLong4[0];
	   double r2_x = latLong4[1];
	   
	    if (l1_x > r2_x || l2_x > r1_x) {
	        return false;
	    }
	     
	    else if (l1_y < r2_y || l2_y < r1_y) {
	        return false;
	    }
	         
	    else {
	      return true;      
	   }
	}
	
	/**
	 * Returns true only when all four strict comparisons on longitude and latitude pass; a
	 * coordinate equal on any side gives false.
	 */
	private boolean ifInside(LocationType topleft1, LocationType topleft2, LocationType bottomRight1, LocationType bottomRight2) {

	   double latLong1[] = topleft1.getAbsoluteLatLonDepth();
	   double l1_y = latLong1[0];
	   double l1_x = latLong1[1];
	   double latLong2[] = topleft2.getAbsoluteLatLonDepth();
	   double l2_y = latLong2[0];
	   double l2_x = latLong2[1];
	   double latLong3[] = bottomRight1.getAbsoluteLatLonDepth();
	   double r1_y = latLong3[0];
	   double r1_x = latLong3[1];
	   double latLong4[] = bottomRight2.getAbsoluteLatLonDepth();
	   double r2_y = latLong4[0];
	   double r2_x = latLong4[1];
	   
	    if (l2_x <= l1_x || r2_x >= r1_x ) {
	        return false;
	    }                                          
	    
	    else if (l2_y <= l1_y || r2_y >= r1_y) {
	    	return false;
	    }
	    
	    else {
	    	return true;
		}
	}

	/**
	 * Minimum and maximum come from a single point, so the extent is zero plus 50 m padding,
	 * giving a 50 m square around the first position. Its pixel size at zoom 0.05 is rounded, and
	 * its corners are recomputed from those pixel offsets around the centre so the bounds match
	 * whole pixels. This tile goes to activeTiles and centerTile but not to tiles.
	 */
	private void createInitTile(pt.lsts.neptus.mra.api.SidescanLine line) {

		LocationType location = line.state.getPosition();
		double nedLoc[] = location.getAbsoluteLatLonDepth();
		double minLat = nedLoc[0];
		double minLon = nedLoc[1];
		double maxLat = nedLoc[0];
		double maxLon = nedLoc[1];
		double zoomLevel = 0.05;
		LocationType topLeft = new LocationType(maxLat, minLon);
		LocationType bottomLeft = new LocationType(minLat, minLon);
		LocationType bottomRight = new LocationType(minLat, maxLon);
		LocationType center = EvoColorMapUtil.midPoint(topLeft, bottomRight);
		double sizeM = MAX_TILE_SIZE_M/2;
		double heightM = topLeft.getDistanceInMeters(bottomLeft) + sizeM;
		double widthM = bottomLeft.getDistanceInMeters(bottomRight) + sizeM;
		LocationType topLeft1 = new LocationType(center);
		LocationType bottomRight1 = new LocationType(center);
		topLeft1.translatePosition(heightM/2, -widthM/2, 0);
		bottomRight1.translatePosition(-heightM/2, widthM/2, 0);

		double[] wh = EvoColorMapUtil.getOffsetsInPixels(topLeft1, bottomRight1, zoomLevel);
		double width = Math.round(wh[0]);
		double height = Math.round(wh[1]);
		BufferedImage curImage = new BufferedImage((int)width, (int)height, BufferedImage.TYPE_INT_ARGB); 
		Point2D centerP = EvoColorMapUtil.degreesToXY(center, zoomLevel);
        double pTopleftX = centerP.getX() - width/2 ;
		double pTopleftY = centerP.getY() -  height/2 ;
		double pBottomrightX = centerP.getX() + width/2;
		double pBottomrightY = centerP.getY() + height/2 ;
		LocationType tL = EvoColorMapUtil.XYToDegrees(center, new Point2D.Double(pTopleftX, pTopleftY), zoomLevel);
		LocationType bR = EvoColorMapUtil.XYToDegrees(center, new Point2D.Double(pBottomrightX, pBottomrightY), zoomLevel);
		SidescanTile tile = new SidescanTile(center, tL, bR, curImage);
		tile.setLineHeight(lineHeight);
		createTiles(tile, curImage.getWidth(), curImage.getHeight(), zoomLevel);
		activeTiles.add(tile);
		centerTile = tile;
		centerTile.setZoomLevel(zoomLevel);
	}
	
	/**
	 * Adds only the new outer ring: with COUNT_TILES 20 the indices become -11..11, and the tiles
	 * with x or y at ±11 number 23 * 23 - 21 * 21 = 88. Each is centerTile's bounds shifted by x
	 * tile widths and y tile heights, rounded to whole metres, and shares its pixel size and zoom.
	 */
	public void addAdditionalTile() {
		
		int new_count_tile = COUNT_TILES + 2;
		for (int x = -new_count_tile/2; x <= new_count_tile/2; x++) {
	           for (int y = -new_count_tile/2; y <= new_count_tile/2; y++) {
	        	    if (!((-COUNT_TILES/2 <= y && y <= COUNT_TILES/2) && (-COUNT_TILES/2 <= x && x <= COUNT_TILES/2))) {
	        	    	LocationType initTopLeft = new LocationType(centerTile.getTopLeft()); 
	   					LocationType initBottomRight = new LocationType(centerTile.getBottomRight());
	   					double[] offsets = initTopLeft.getOffsetFrom(initBottomRight);
	   					double widthInM = Math.round(Math.abs(offsets[0]));
	   					double heightInM = Math.round(Math.abs(offsets[1]));
	   					LocationType tL = initTopLeft.translatePosition(y*heightInM, x*widthInM, 0);
	   					LocationType bR = initBottomRight.translatePosition(y*heightInM, x*widthInM, 0);
	   					LocationType center = EvoColorMapUtil.midPoint(tL, bR);
	   					SidescanTile tile = new SidescanTile(center, tL, bR, centerTile.getWidth(), centerTile.getHeight());
	   					tile.setZoomLevel(centerTile.getZoomLevel());
	   					tile.setLineHeight(lineHeight);
	   					tiles.add(tile);
	   					if (x == -new_count_tile/2 && y == -new_count_tile/2) {
	   						mapTopLeft = tile.getTopLeft();
	   					}
	   					if (x == new_count_tile/2 && y == new_count_tile/2) {
	   						mapBottomRight = tile.getBottomRight();
	   					}
	        	    }
	           }
		}
		
		COUNT_TILES = new_count_tile;
	}
	
	/**
	 * Lays out (COUNT_TILES + 1) squared tiles, 441 for 20, each a shifted copy of initTile's
	 * bounds with pixel size w by h; the two extreme corners become the grid corners.
	 */
	public void createTiles(SidescanTile initTile, int w, int h, double zoomLevel) {
		
		for (int x = -COUNT_TILES/2; x <= COUNT_TILES/2; x++) {
	           for (int y = -COUNT_TILES/2; y <= COUNT_TILES/2; y++) {
					LocationType initTopLeft = new LocationType(initTile.getTopLeft()); 
					LocationType initBottomRight = new LocationType(initTile.getBottomRight());
					double[] offsets = initTopLeft.getOffsetFrom(initBottomRight);
					double widthInM = Math.round(Math.abs(offsets[0]));
					double heightInM = Math.round(Math.abs(offsets[1]));
					LocationType tL = initTopLeft.translatePosition(y*heightInM, x*widthInM, 0);
					LocationType bR = initBottomRight.translatePosition(y*heightInM, x*widthInM, 0);
					LocationType center = EvoColorMapUtil.midPoint(tL, bR);
					SidescanTile tile = new SidescanTile(center, tL, bR, w, h);
					tile.setLineHeight(lineHeight);
					tile.setZoomLevel(zoomLevel);
					tiles.add(tile);
					if (x == -COUNT_TILES/2 && y == -COUNT_TILES/2) {
						mapTopLeft = tile.getTopLeft();
					}
					if (x == COUNT_TILES/2 && y == COUNT_TILES/2) {
						mapBottomRight = tile.getBottomRight();
					}
				}
		}
	}
	
	/**
	 * Flushes the in-memory lines to the file, empties the grid and line lists, then rebuilds
	 * everything from the file so every stored line is redrawn with the current parameters. With
	 * an empty grid there is nothing drawn yet and it returns at once.
	 */
	public void updateAll() {
		
		altitudeSlant = -1;
		if (tiles.isEmpty()) {
			updating = false;
			return;
		}
		updating = true;
		if (updatingAllProgressBar != null) {
        	updatingAllProgressBar.setVisible(mainSystem, true);
        }
		updateSideScanMap();
		serialize(new ArrayList<pt.lsts.neptus.mra.api.SidescanLine>(sidescanLines));
		tiles.clear();
		sidescanLines.clear();
		activeTiles.clear();
		deserialize();
		if (updatingAllProgressBar != null) {
        	updatingAllProgressBar.setVisible(mainSystem, false);
        }
		updating = false;
    
	}
	
	/**
	 * The file holds several lists written one after another; all are read until end of file, then
	 * each line is slant-corrected with a local altitude average and drawn via updateTile with
	 * true, which also re-renders its image. Returns null when the file is missing or an
	 * IOException occurs, otherwise the emptied batch list.
	 */
	public ArrayList<pt.lsts.neptus.mra.api.SidescanLine> deserialize() {
		double altitude = -1;
		if (!existFile())
			return null;
		ArrayList<SidescanLineSerializable> allSamples = new ArrayList<SidescanLineSerializable>();
		try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(dirName+fileName))) { 
		    ArrayList<pt.lsts.neptus.mra.api.SidescanLine> desSamples = new ArrayList<pt.lsts.neptus.mra.api.SidescanLine>();
		    try { 
		    	// read appended sample batches until the end of the file
		    	while (true) { 
		    		ArrayList<SidescanLineSerializable> locSamples = (ArrayList<SidescanLineSerializable>) input.readObject();
		    		for (SidescanLineSerializable lineC: locSamples) {
		    			allSamples.add(lineC);
		    		}
		    	} 
		    	
		    } catch(EOFException endOfFile) { 
		    } catch (ClassNotFoundException notFound) {
				notFound.printStackTrace();
			} 
		    finally {
		    	int i = 0;    			
				for (SidescanLineSerializable lineC: allSamples) {
					// Progress as a percentage of lines already handled, e.g. line index 250 of
					// 1000 gives 25.
					double procReady = (double) i/allSamples.size() * 100;
					if (updatingAllProgressBar != null) {
		            	updatingAllProgressBar.setValue(mainSystem, (int)procReady);
		            }
					i++;
					pt.lsts.neptus.mra.api.SidescanLine line = lineC.getLine();
					if (enableSlantRangeCorrection) {
						if (line.state.getAltitude() != -1) {
							if (altitude == -1) {
								altitude = line.state.getAltitude();
							}
							else {
							    altitude = line.state.getAltitude()*0.5 + altitude*0.5;
							}
						}
						line.correctSlantRange(altitude);
						line.makeNadirTransparent();
					}
					desSamples.add(line);
					// Draws in batches of 101 lines; the remainder is drawn after the loop.
					if (desSamples.size() > 100) {
						updateTile(desSamples, true);
						desSamples.clear();
					}
				}
		    	updateTile(desSamples, true);
		    	desSamples.clear();
		        if (input != null) 
		        	input.close(); 
		        
		        if (updatingAllProgressBar != null) {
                	updatingAllProgressBar.setValue(0.0);
                	updatingAllProgressBar.setVisible(false);
                }
			}
		    return desSamples;
		}
		catch(IOException ioe) { 
			return null;		
		} 	
	}
	
	/**
	 * File.delete reports a missing file by returning false, so calling this with no cache file is
	 * harmless.
	 */
	public void cleanUp() {
		File file = new File(dirName+fileName);
		file.delete();
	}
	
	class ShutdownHook extends Thread {
	    public void run() {
	    	cleanUp();
	    }
	}
	
	/**
	 * Shared between this class and the stream below; when true, writeStreamHeader writes a reset
	 * marker instead of a second stream header into the appended file.
	 */
	private boolean appendFile = false;
	public class AppendableObjectOutputStream extends ObjectOutputStream {
		  public AppendableObjectOutputStream(OutputStream out) throws IOException {
		    super(out);
		  }
		  public AppendableObjectOutputStream(String fileName, boolean appendIfExists) throws IOException {
		    super(new FileOutputStream(fileName, appendIfExists && Files.exists(Paths.get(fileName), new LinkOption[]{ LinkOption.NOFOLLOW_LINKS})));
		    // Records whether this stream opened an existing file for appending; writeStreamHeader
		    // is called from inside the super constructor, before this assignment.
		    appendFile = appendIfExists && Files.exists(Paths.get(fileName), new LinkOption[]{ LinkOption.NOFOLLOW_LINKS});
		  }

		  @Override
		  protected void writeStreamHeader() throws IOException {
		    if (appendFile) {
		      reset();  
		    } else {
		      super.writeStreamHeader();
		    }
		  }
	}
	
	/**
	 * For slant-corrected lines the raw samples in realData are copied back into data before
	 * wrapping, so the file stores uncorrected samples and deserialize applies the correction
	 * again. A missing file resets appendFile so the new file starts with a full stream header.
	 */
	public void serialize(ArrayList<pt.lsts.neptus.mra.api.SidescanLine> locSamples) {
		if (locSamples == null) return;
		ArrayList<SidescanLineSerializable> desSamples = new ArrayList<SidescanLineSerializable>();
		File directory = new File(this.dirName);
   		if (!directory.exists()) {
   			directory.mkdirs();
   		}
		if (!existFile()) {
			cleanUp();
			appendFile = false;
		}
		try ( AppendableObjectOutputStream output = new AppendableObjectOutputStream(dirName+fileName, true)) {
			for (pt.lsts.neptus.mra.api.SidescanLine entry : locSamples ) {
				if (entry.ifSlantRanged  && entry.realData != null) {
					entry.data = entry.realData.clone();
				}
				SidescanLineSerializable line = new SidescanLineSerializable(entry);
				desSamples.add(line);
			}
			output.writeObject(desSamples);
			output.flush(); 
			output.close(); 
			desSamples.clear();
		} 
		catch (IOException ioe) { 
		} 
	}		
}
