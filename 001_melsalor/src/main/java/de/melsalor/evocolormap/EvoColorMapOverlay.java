package de.melsalor.evocolormap;

import de.melsalor.util.MedianFilterUtil;
import de.melsalor.util.OverlayButton;
import de.melsalor.util.OverlayProgressBar;
import de.melsalor.util.RunnableInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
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

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.border.Border;

import org.apache.commons.io.filefilter.RegexFileFilter;

import pt.lsts.imc.EstimatedState;
import pt.lsts.neptus.colormap.ColorBar;
import pt.lsts.neptus.console.ConsoleLayer;
import pt.lsts.neptus.mra.exporters.MraSwingWorker;
import pt.lsts.neptus.renderer2d.LayerPriority;
import pt.lsts.neptus.renderer2d.StateRenderer2D;
import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.util.ImageUtils;

@LayerPriority(priority = -1)
public class EvoColorMapOverlay extends RunnableInterface implements Runnable {
    private ConsoleLayer parentLayer = null;
    private String mainSystem = "";
    private String fileName= "colormapSamples.ser";
    private String dirName = ".cache";
    private boolean drawClearBtn = false;
    private boolean isRunning = true;
    // max size of a tile in M
    private int MAX_TILE_SIZE_M = 200;
    // amount of tiles
    private int COUNT_TILES = 10;
    private boolean clearCircles = false;
    private boolean updatedCircles = false;
    // stores circles since a clean was done
    private ArrayList<EvoColorMapCircle> circles = new ArrayList<>();
    // IMC data for a set of circles to be generated
    private ArrayList<EvoColorMapCircle> circlePings = new ArrayList<>();
    // all values before median filter was applied
    private ArrayList<Double> filterValues = new ArrayList<>();
    // stores circles since a clean was called, cleans after the update is done
    // enables cleaning while the update is still running
    private ArrayList<EvoColorMapCircle> circlesCopy = new ArrayList<>();
    // List of all the tiles available, only reset when called clearAll
    private List<EvoColorMapTile> colormapTiles = new ArrayList<>();
    // All tiles that need to be drawn, gets cleared before the update is done
    // enables cleaning while the update is still running
    private List<EvoColorMapTile> activeColormapTiles = Collections.synchronizedList(new ArrayList<>());
    private List<EvoColorMapTile> colormapTilesCopy = new ArrayList<>();
    protected ColorBar cb;

    private boolean setClearAll = false;
    private boolean updating = false;
    // calls updateAll function
    // used when calling clearAll, also used to update all tiles from the saved
    // circle data
    private boolean setUpdateAll = false;
    private float lowestValue = 0f;
    private float highestValue = 0f;

    // keeps track of all parameters sent by user
    private EvoColorMapCircleParams currentParams = null;
    // flags for a median filter
    private boolean useMedianFilter = false;
    private int medianFilterWindowSize = 0;

    // boundary calculations
    public LocationType mapTopLeft = null;
    public LocationType mapBottomRight = null;
    private EvoColorMapTile centerTile;
    private JProgressBar progressBar = null;
    private JFrame progressBarFrame = new JFrame();

    /**
     * -1 means quadtree reduction is off.
     */
    private float quadtreeLevel = -1f;
    private EcoColorMapQuadTree quadtree = null;
    private MraSwingWorker progressBarWorker = null;
    // flags for drawing gps path
    private boolean drawPath = false;
    private ArrayList<LocationType> pathLocations = new ArrayList<>();
    private String nameLayer = "";
    private long lastProcessedDistanceMessageTimestamp;
    private EstimatedState lastEstimatedState = new EstimatedState();

    /**
     * This is set by updateAll and cleared by closing the progress window. The read and draw loops
     * poll it.
     */
    private boolean deserializing = false;

    private LocationType boundsTopLeft;

    private LocationType boundsBottomRight;
    /**
     * Instantiates the GUI.
     */
    public EvoColorMapOverlay(boolean drawClearBtn, String name) {
        this.nameLayer = name;
        this.drawClearBtn = drawClearBtn;
        progressBar = getProgressBar();
        // make a hidden folder for cache
        dirName += "/".concat(name + "/");
        // This deletes cache files left by earlier instances with the same layer name. It runs
        // before this instance's file name is set.
        clearDirectoryCache(dirName, name, "colormapSamples_");
        // Each instance writes its own file, named with its hashCode, inside .cache/<name>/.
        this.fileName = "colormapSamples_".concat(name).concat("_").concat(String.valueOf(hashCode()).concat(".ser"));
        clearBtn = new OverlayButton("Clear", null, this, clearBtnLoc);
        settingsBtn = new OverlayButton("Settings", true, null, this, settingBtnLoc);
        this.updatingAllProgressBar = new  OverlayProgressBar();
    }

    /**
     * Instantiates the GUI.
     */
    public EvoColorMapOverlay(boolean drawClearBtn, ConsoleLayer parentLayer, String name) {
        this(drawClearBtn, name);
        this.nameLayer = name;
        setMainSystem(parentLayer);
        // This resets the directory to the same value the delegated constructor built, so the path
        // is not appended twice.
        dirName = ".cache/" + name + "/";
        this.fileName = "colormapSamples_".concat(name).concat("_").concat(String.valueOf(hashCode()).concat(".ser"));
        // The buttons and progress bar are recreated so they are bound to the parent layer.
        clearBtn = new OverlayButton("Clear", parentLayer, this, clearBtnLoc);
        settingsBtn = new OverlayButton("Settings", true, parentLayer, this, settingBtnLoc);
        this.updatingAllProgressBar = new  OverlayProgressBar();
    }

    /**
     * @return clear Btn Object to get location of a Clear button
     */
    public OverlayButton getClearBtn() {
        return clearBtn;
    }

    /**
     * @return settings Btn Objectto set location of a settings button
     */
    public OverlayButton getSettingsBtn() {
        return settingsBtn;
    }

    /**
     * @return updatingProgressBar Object to set location of a small progress bar shown in an overlay
     */
    public OverlayProgressBar getOverlayProgressBar() {
        return updatingAllProgressBar;
    }

    /**
     * Sets interval between the ping message before the colormap layer is updated
     * 
     * @param interval
     */
    public void setLastUpdateInterval(long interval) {
        lastProcessedDistanceMessageTimestamp = interval;
    }


    /**
     * Gets interval between the ping message before the colormap layer is updated
     * 
     * @return interval between the ping message
     */
    public long getLastUpdateInterval() {
        return lastProcessedDistanceMessageTimestamp;
    }

    /**
     * Sets EstimatedState messagae recieved from the Neptus recieveMessage from Console
     * 
     * @param lastEstimatedState
     */
    public void setLastEstimatedState(EstimatedState lastEstimatedState) {
        this.lastEstimatedState = lastEstimatedState;
    }

    /**
     * @return EstimatedState last saved message
     */
    public EstimatedState getLastEstimatedState() {
        return lastEstimatedState;
    }

    /**
     * Deletes directory cache connected to this layer, if exist
     *
     * @param dirName - directory path 
     * @param name - name of the associated layer with a cache directory
     */
    private void clearDirectoryCache(String dirName, String name, String pattern) {
        File directory = new File(dirName);
        if (directory.exists()) {    
            File[] listFiles = directory.listFiles();
            
            // This matches the pattern, the layer name, then "_" and digits, which is the form
            // written by the constructor.
            String regexp = pattern.concat(name + "_[0-9]+.ser");
            FileFilter filter = new RegexFileFilter(regexp);
            
            listFiles = directory.listFiles(filter); 
          
            //Deleting all the Files
            if (listFiles != null) {
                for (File file : listFiles) {
                    file.delete();
                }    
            }
         }
    }

    /**
     * @return currently saved main system associated with a layer
     */
    public String getMainSystem() {
        return mainSystem;
    }

    /**
     * Sets MainSystem associated with the layer
     * 
     * @param mainSystem updated
     */
    public void setMainSystem(String mainSystem) {
        this.mainSystem = mainSystem;
        if (updatingAllProgressBar != null)
            updatingAllProgressBar.setMainSystem(mainSystem);
    }
    /**
     * Sets MainSystem associated with the layer
     *
     * @param parentLayer - layer to get neptus main System name
     */
    public void setMainSystem(ConsoleLayer parentLayer) {
        this.parentLayer = parentLayer;
        clearBtn = new OverlayButton("Clear", parentLayer, this, clearBtnLoc);  
        settingsBtn = new OverlayButton("Settings", true, parentLayer, this, settingBtnLoc);    
        this.updatingAllProgressBar = new  OverlayProgressBar();
        if (parentLayer != null && parentLayer.getConsole() != null)
            mainSystem= parentLayer.getConsole().getMainSystem(); 
    }

    /**
     * Creates Progress bar to show deserialize massages
     * 
     * @return the created progress bar
     */
    private JProgressBar getProgressBar() {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

        progressBarFrame = new JFrame("Displaying Bathymetry Layer ");
        progressBarFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    
        Container content = progressBarFrame.getContentPane();
        JProgressBar progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setValue(0);
        content.add(progressBar, BorderLayout.NORTH);
        progressBarFrame.setSize(300, 100);
        // The frame is hidden and disposed right away. It is shown only when paint or
        // setProgressBarVisible requests it.
        setProgressBarVisible(false);
        
        progressBarFrame.setLocation(dim.width / 2 - progressBarFrame.getSize().width / 2,
        dim.height / 2 - progressBarFrame.getSize().height / 2);

        // Closing the window cancels the rebuild and makes deserialize and updateTile stop at
        // their next check.
        progressBarFrame.addWindowListener(
            new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent windowEvent){
                    setUpdateAll(false);
                    deserializing = false;
                }   
            }                
        );
        return progressBar;
    }

    /**
     * Closes progress bar window
     */
    public void closeProgressBar() {
        progressBarFrame.setVisible(false);
        // Dispatching WINDOW_CLOSING runs the listener, which cancels a pending full rebuild and
        // stops deserialization.
        progressBarFrame.dispatchEvent(new WindowEvent(progressBarFrame, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * checks if a vehicle set as a main system
     * 
     * @return always true
     */
    public boolean ifMainSystemSet() {
        return true;
    }

    /**
     * If series is still updating
     * 
     * @return true if series is still updating, false if it is not, so that other layers can clear/start update of a layer
     */
    public boolean isUpdating() {
        return this.updating;
    }

    /**
     * @return minimum value in a dataset
     */
    public float getMinVal() {
        return lowestValue;
    }

   /**
     * @return maximum value in a dataset
     */
    public float getMaxVal() {
        return highestValue;
    }

    /**
     * sets minimum value in a dataset
     */
    public void setMinVal(float min) {
        lowestValue = min;
    }

    /**
     * sets maximum value in a dataset
     */
    public void setMaxVal(float max) {
        highestValue = max;
    }

    /**
     * called on colormapListener, adds circle to be updated to an arraylist of all circles updated
     * 
     * @param circle - new EvoColorMapCircle to add to an array
     */
    public synchronized void addColormapCircle(EvoColorMapCircle circle) {
        // During a full rebuild, incoming pings are still queued so they are drawn after it.
        if (getUpdateAll()) {
            
            circlePings.add(circle);
            if (useMedianFilter) {
                filterValues.add((double) circle.value);
            }
        }
        synchronized (this) {
            if (!getUpdateAll()) {
                // A position of exactly 0,0 is taken as no fix yet, and the sample is dropped.
                LocationType loc = circle.state.getPosition();
                // record 0.0 at start 
                if (Double.compare(loc.getLongitudeDegs(), 0.0d) == 0 && Double.compare(loc.getLatitudeDegs(), 0.0d) == 0)
                    return;
                // Queueing a circle also raises updatedCircles, which the run loop picks up within
                // about 50 ms.
                setUpdatedCircles(true, circle);
            }
        }
    }

    /**
     * sets updatedCircles status and adds sample to be updated
     */
    public synchronized void setUpdatedCircles(boolean newCircles, EvoColorMapCircle circle) {
        
        circlePings.add(circle);
        
        if (useMedianFilter) {
            filterValues.add((double) circle.value);
        }
        updatedCircles = newCircles;
    }

    /**
     *  set the appropriate copies to the main data on the clearAll function
     */
    @Override
    synchronized public void setClearAll(boolean clearAll) {
        setClearAll = clearAll;
    }

    /**
     * clearAll checker
     * @return if clearAll function is called
     */
    public boolean getClearAll() {
        return setClearAll;
    }

    /**
     *  set the appropriate copies to the main data on the updateColormap function
     */
    synchronized public void setUpdateAll(boolean updateAll) {
        setUpdateAll = updateAll;
    }

    /**
     * updateAll checker
     * @return if updateAll is requested
     */
    @Override
    synchronized public boolean getUpdateAll() {
        return setUpdateAll;
    }

    /**
     * To interface with other layers depending on colormap values
     * @return copy of circles used in constructing these tiles
     */
    synchronized public ArrayList<EvoColorMapCircle> getCircles() {
        // This returns a copy, so callers cannot change the circles used for the tiles.
        return new ArrayList<EvoColorMapCircle>(circlesCopy);
    }

    /**
     * Sets active tiles location to device low resolution colormap path
     * 
     * @param tilesLoc - tiles that are active
     */
    public void setActiveTiles(ArrayList<EvoColorMapTile> tilesLoc){
        // The given list is copied, so later changes by the caller do not reach the drawn tiles.
        activeColormapTiles = Collections.synchronizedList(new ArrayList<EvoColorMapTile> (tilesLoc));
    }

    /**
     * Returns all available tiles to be drawn
     * 
     * @return tiles to be drawn 
     */
    synchronized public ArrayList<EvoColorMapTile> getTiles() {
        // Copying the synchronized list gives paint a snapshot that the worker thread cannot
        // change during iteration.
        return new ArrayList<EvoColorMapTile>(activeColormapTiles);
    }
    
    /**
     * 
     * @return top-left corner of saved colormap tiles
     */
    public LocationType getMapTopLeft() {
        return boundsTopLeft;
    }

    /**
     * 
     * @return bottom-Right corner of saved colormap tiles
     */
    public LocationType getMapBottomRight() {
        return boundsBottomRight;
    }

    /**
     * Paints a BufferedImage to be shown in an overlay
     * 
     * @param topLeft     - top left corner of a viewport
     * @param bottomRight - bottom right corner of a viewport
     * @param widthPanel  - width of the panel to scale to, 0 to keep the original size
     * @param heightPanel - height of the panel to scale to, 0 to keep the original size
     */
    public BufferedImage paintImg(LocationType topLeft, LocationType bottomRight, int widthPanel, int heightPanel) {

        LocationType center =  EvoColorMapUtil.midPoint(topLeft, bottomRight);

        BufferedImage img = null;
        Graphics2D gImg = null;
        double width = 0, height = 0;
        double zoomLevel = 1.0d;

        // Draw the colormap tiles to bigger image
        for (EvoColorMapTile tile : getTiles()) {
            // The first tile sizes the output image, so all tiles are assumed to share its zoom
            // level. With no tiles the method returns null.
            if (img == null) {
                // Calculate the dimension of the image, which is a box containing the present renderer box
                // entire tile size +                    
                double sizeM = MAX_TILE_SIZE_M/2;
                // translate by height and width
                LocationType bottomLeft = new LocationType(bottomRight.getLatitudeDegs(), topLeft.getLongitudeDegs());
                // The image covers the viewport plus 100 m in each dimension, which leaves a 50 m
                // margin on every side.
                double heightM = topLeft.getDistanceInMeters(bottomLeft) + sizeM;
                double widthM =  bottomLeft.getDistanceInMeters(bottomRight) + sizeM;

                LocationType topLeft1 = new LocationType(center);
                LocationType bottomRight1 = new LocationType(center);
                topLeft1.translatePosition(heightM / 2.0 , -widthM / 2.0, 0.0d);
                bottomRight1.translatePosition(-heightM / 2.0, widthM / 2.0, 0.0d);

                zoomLevel = tile.getZoomLevel();
    
                // With no panel size given, the saved bounds become those of the enlarged box.
                // Otherwise they stay the viewport passed in.
                if (widthPanel == 0 && heightPanel == 0) {
                    double[] whSc = EvoColorMapUtil.getOffsetsInPixels(topLeft1, bottomRight1, tile.getZoomLevel());
                    width = Math.round(whSc[0]);
                    height =  Math.round(whSc[1]);

                    // Recalculate original box as lat/longs after converting them to world coords and back
                    double[] tL = topLeft1.getAbsoluteLatLonDepth();
                    double[] bR = bottomRight1.getAbsoluteLatLonDepth();

                    // recalculate boudaries of tile based on height and width and ceiled width and height
                    topLeft = new LocationType(tL[0], tL[1]);
                    bottomRight = new LocationType(bR[0], bR[1]);
                }  
                else {
                    double[] wh = EvoColorMapUtil.getOffsetsInPixels(topLeft1, bottomRight1, tile.getZoomLevel());
                    width = Math.round(wh[0]);
                    height =  Math.round(wh[1]);
                }

                img = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_ARGB);
                gImg = (Graphics2D) img.getGraphics();            
            }

            // Retrieve the respective coordinates of the tiles, the transform of the screen,
            LocationType pos = tile.getTopLeft();
            BufferedImage imgTile = tile.getImage();
            // Tiles are placed relative to the viewport centre at each tile's own zoom.
            Point2D p = EvoColorMapUtil.worldToLoc(width, height, pos, center, tile.getZoomLevel());
            
            AffineTransform tr = new AffineTransform();
            tr.translate(p.getX(), p.getY());              
            
            if (imgTile != null)
                gImg.drawImage(imgTile, tr, null);
        }
        // draws path
        if (drawPath && gImg != null){
            if  (pathLocations != null && !pathLocations.isEmpty()) {
                Point2D lastPt = null;
                gImg.setColor(Color.black);
                for (LocationType pos : (pathLocations)) {
                    Point2D p = EvoColorMapUtil.worldToLoc(width, height, pos, center, zoomLevel);
                    AffineTransform tr = new AffineTransform();
                    tr.translate(p.getX(), p.getY());  
        
                    if (lastPt != null) {
                        gImg.draw(new Line2D.Double(lastPt, p));
                    }
                    lastPt = p;
                }
                // The path is cleared after drawing, so it appears only in the first image painted
                // after a rebuild.
                pathLocations.clear();
            }
        }
        // save colormap bounds, for the use of other layers to know the status of the colormap
        boundsTopLeft = new LocationType(topLeft);
        // Other layers read these corners through getMapTopLeft and getMapBottomRight.
        boundsBottomRight = new LocationType(bottomRight);

        // scale the image to the initial panel coordinates
        BufferedImage simg = img;
        // The result is scaled only when both panel dimensions are positive.
        if (img != null && widthPanel > 0 && heightPanel > 0) {
            simg = scale(img, BufferedImage.TYPE_INT_ARGB, widthPanel, heightPanel, img.getWidth(), img.getHeight());
        }

        return simg;
    }
    
    /**
     * sets drawPath flag
     */
    public void setDrawPath(boolean draw) {
        drawPath = draw;
    }
    /**
     * Resizes BufferedImage
     * 
     * @param sbi - original image
     * @param imageType - type of the image( RGBA)
     * @param dWidth - width to resize to
     * @param dHeight - height to resize to
     * @param fWidth - width of the original image
     * @param fHeight - height of the original image
     * @return BufferedImage resized and recomputed
     */
    public static BufferedImage scale(BufferedImage sbi, int imageType, int dWidth, int dHeight, double fWidth,
            double fHeight) {
        BufferedImage dbi = null;
        if (sbi != null) {
            dbi = new BufferedImage(dWidth, dHeight, imageType);
            Graphics2D g2d = (Graphics2D) dbi.getGraphics();
            g2d.drawImage(ImageUtils.getScaledImage(sbi, dWidth, dHeight, true), 0, 0, null);
        }
        return dbi;
    }

    /**
     * draws the legend and the clear button if the layer belongs to the main system
     */
    @Override
    public void paintLayerControlElms(Graphics2D g, StateRenderer2D renderer) {
        Graphics2D gLegend = (Graphics2D) g.create();
        Graphics2D gBtn = (Graphics2D) g.create();

        // Controls are drawn only when this layer's system is the console's main system. Without a
        // parent layer, a main system must be set.
        if ((parentLayer == null && !mainSystem.equals("")) || (parentLayer != null && parentLayer.getConsole().getMainSystem().equals(mainSystem))) {
            // draw legend only if a system is selected
            drawLegend(gLegend);
            if (this.drawClearBtn)
                drawClearButton(gBtn, renderer, parentLayer);
        }
    }

    public void paint(Graphics2D g, StateRenderer2D renderer) {

        isLayerPainted = true;
        // initialise the painter of the overlay buttons
        initPainter(renderer, "Colormap Buttons Renderer" + nameLayer);

        // hide tiles if layer is updating
        if (!setUpdateAll) {
            // Tiles are hidden while a full rebuild is pending, so partly rebuilt tiles are not
            // shown.
            Graphics2D gLine = (Graphics2D) g.create();
            // paint the colormap on the map, everything is scaled based on original value
            // of Zoom level
            // tiles off the extremes are still painted until a refresh of a layer is done
            // TODO: need to make sure that at some point everything gets merged into a big
            // bitmap to reduce the number of calls drawImage()
            for (EvoColorMapTile tile : getTiles()) {

                LocationType pos = tile.getTopLeft();
                BufferedImage img = tile.getImage();
                Point2D p = renderer.getScreenPosition(pos);

                AffineTransform tr = new AffineTransform();
                tr.translate(p.getX(), p.getY());
                tr.rotate(-renderer.getRotation());
                // The tile image is scaled by the renderer zoom times the tile's own zoom level,
                // after rotating with the map.
                tr.scale(renderer.getZoom() * tile.getZoomLevel(), renderer.getZoom() * tile.getZoomLevel());
                if (img != null)
                    gLine.drawImage(img, tr, null);
            }
        }
        // Only a layer without a clear button shows the progress window.
        if (!drawClearBtn && setUpdateAll) {
            // show progress bar only on a top level layer
            setProgressBarVisible(true);
        }
    }

    /**
     * Draws legend on top of colormap
     */
     public void drawLegend(Graphics2D g) {
        if (currentParams != null)
            overlayLegend.drawLegend(g, cb, currentParams.colorMap, lowestValue, highestValue);
    }

    public void setProgressBar(MraSwingWorker worker) {
        progressBarWorker = worker;
    }
    
    /**
     * sets if progress bar is visible or not
     * 
     * @param visible
     */
    public void setProgressBarVisible(boolean visible) {
        progressBarFrame.setVisible(visible);
        // Hiding also disposes the frame. A later setVisible(true) displays it again.
        if (visible == false) {
            progressBarFrame.dispose();
        }
    }

    /**
     * sets if progress bar is visible or not
     * 
     * @param visible
     */
    public void setProgressBarVisible(boolean visible, String text) {
        writeProgressBar(progressBar, text);
        progressBarFrame.setVisible(visible);
        if (!visible) {
            progressBarFrame.dispose();
        }
    }
    /**
     * Sets the displayed text of the progress bar
     * 
     * @param text to set as a progress bar
     */
    public void setProgressBarText(String text) {
        writeProgressBar(progressBar, text);
    }

    /**
     * Sets the displayed value of the progress bar
     * 
     * @param percent
     */
    public void setProgressBarPercent(double percent) {
        progressBar.setValue((int) percent);
    }
    /**
     * writes the progress bar
     * 
     * @param progressBar - progress bar to update
     * @param text - text to set as a header
     */
    private void writeProgressBar(JProgressBar progressBar, String text) {
        Border border = BorderFactory.createTitledBorder(text);
        progressBar.setBorder(border);
    }
    /**
     * updates max Min of a circles and requests an update of the layer
     * 
     * @param params
     */
    public void updateParameters(EvoColorMapCircleParams params, boolean useMedianFilter, int medianFilterWindowSize){
        // saves new boundaries
        setParameters(params, useMedianFilter, medianFilterWindowSize);
        cb = null;

        // remove all values besides median filter limited
        int diff = filterValues.size() - this.medianFilterWindowSize;
        // Only the newest window of values is kept. For example, 15 values with a window of 5
        // removes the 10 oldest, and a larger window removes nothing.
        for (int i = 0; i < diff; i++)
            filterValues.remove(0);

        // New parameters change colours or limits, so all tiles are rebuilt from the cache file.
        setUpdateAll(true);
    }

    public void setParameters(EvoColorMapCircleParams params, boolean useMedianFilter, int medianFilterWindowSize){
        // new min and max values after the filtering and comparing to the previous values
        highestValue = params.highestValue;
        lowestValue = params.lowestValue;
        currentParams = params;

        // flags for a median filter
        this.useMedianFilter = useMedianFilter;
        this.medianFilterWindowSize = medianFilterWindowSize;
    }

    // Main loop for the thread, runs every 50 ms to check if the EvoColorMapOVerlay
    // should be updated or cleared
    // if the layer is updating, activeColormapTiles is cleaned until the update is
    // done
    @Override
    public void run() {
        // A hook is registered each time run is called. It deletes this layer's cache file when
        // the JVM exits.
        Runtime.getRuntime().addShutdownHook(new  ShutdownHook());
        while (isRunning) {
            try {
                // Polling period for the flags below. They are handled in a fixed order: spill
                // cleanup, clear-all, new pings, then the full rebuild.
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                System.out.println("Child thread interrupted! " + ie);
            }
            // Clear the circles that were already saved
            if (clearCircles) {
                circles.clear();
                circlesCopy.clear();
                clearCircles = false;
            }

            // Clear all the data from the previous session
            if (setClearAll) {
                // Clear-all drops tiles and circles, forgets the map bounds so the next circle
                // creates a fresh initial grid, and deletes the cache file.
                circles.clear();
                circlesCopy.clear();
                colormapTiles.clear();
                activeColormapTiles.clear();
                colormapTilesCopy.clear();
                
                setClearAll(false);
                
                // With the cache file deleted, the next serialize must write a stream header
                // again, not a reset marker.
                appendFile = false;
                mapTopLeft = null;
                mapBottomRight = null;
                centerTile = null;

                // clear min and max setings from the previous session
                if (currentParams != null) {                   
                    highestValue = currentParams.highestValue;
                    lowestValue = currentParams.lowestValue;    
                    currentParams.setFilteredValues(highestValue, lowestValue);
                }

                // remove temp files
                cleanUp();
            }
            // updates tiles from cached IMC messages
            if (updatedCircles) {
                // add all new circles to be painted on a colormap
                boolean updateAll = updateColorMap();
                
                // create new tiles, save data after
                // if updateTile() returns true or max value changed, update all
                if (circlesCopy.size() > COUNT_TILES && !updating) {
                    // create copy of new file with data
                    serialize(new ArrayList<EvoColorMapCircle>(circlesCopy));
                    // The batch just written to the file is dropped from memory on the next pass.
                    // COUNT_TILES doubles as the spill threshold here: with 10, a spill happens
                    // once more than 10 circles are unsaved.
                    clearCircles = true;
                }
                updatedCircles = false;
                // do update if another function has not asked to update all
                if (updateAll && !getUpdateAll()) {
                    // A widened colormap range makes earlier pixels use an outdated scale, so all
                    // tiles are rebuilt from the file.
                    setUpdateAll(true);
                }
            }
            // called if clearAll is called or median filter is used
            if (getUpdateAll() && !updating) {
                // clears existing
                updateAll();
                setUpdateAll(false);
            }
            
        }
        // Reached only after cleanLayer stops the loop. The cache file is removed with the layer.
        cleanUp();
    }

    /**
     * If update of a unputs Whole series of the circles that is created in the
     * plugin, data is parsed/deserialized from file, and colormap tiles are
     * rebuilded activated from the current binary data
     * Can be called from both the current layer, and the top level layer in parent layers can be true for any layer which colormap needs to be 
     * updated
     */
    public void updateAll() {   
        // For a layer with a clear button, there is no rebuild while no tiles exist yet, because
        // nothing has been drawn.
        if (colormapTilesCopy.isEmpty() && drawClearBtn) {
            updating = false;  
            return;
        }
        // updating blocks another updateAll from the run loop and suppresses spills to the file.
        // deserializing lets the progress window cancel the rebuild.
        deserializing = true;
        updating = true;
        // update the progress bar on the overlay
        if (updatingAllProgressBar != null)
            updatingAllProgressBar.setVisible(mainSystem, true);
        // stop all other updates until the current update is finished
        // clean all inactive tiles
        if (drawClearBtn && !clearCircles) {
            //update temp binary file to not loose the data
            serialize(new ArrayList<EvoColorMapCircle>(circlesCopy));
        }
        
        // Unsaved circles were appended to the cache file just above, so clearing here loses
        // nothing. deserialize then rebuilds every tile from the whole file with the current
        // limits and filter.
        colormapTilesCopy.clear();
        colormapTiles.clear();
        circlesCopy.clear();
        circles.clear();
        activeColormapTiles.clear();    
        filterValues.clear();

        // rebuild the tiles from the saved data
        deserialize();
        if (updatingAllProgressBar != null)
            updatingAllProgressBar.setVisible(mainSystem, false);
        // updating is cleared only after deserialize returns, so the run loop cannot start a
        // second rebuild over a half-built tile set.
        updating = false;
    }
   
    // saving new value to file and deleting circles status and max min values and
    // tiles - effectively making a clean
    public void setCircles(ArrayList<EvoColorMapCircle> circlesArr, EvoColorMapCircleParams params) {
        // new min and max values after the filtering and comparing to the previous values
        highestValue = params.highestValue;
        lowestValue = params.lowestValue;    
        currentParams = params;

        circles = new ArrayList<EvoColorMapCircle>(circlesArr);
        circlesCopy = new ArrayList<EvoColorMapCircle>(circles);
        // create copy of new file with data
        serialize(new ArrayList<EvoColorMapCircle>(circlesCopy));
        // clear everything
        circles.clear();
        circlesCopy.clear();
    }

    // draws colormap circle on tiles
    public boolean updateTile(EvoColorMapCircle circle, boolean updateParameters) {
        // Circles are drawn only when a main system is known and the circle belongs to that
        // system. Others return false and cause no rebuild.
        if (parentLayer == null &&  mainSystem.equals(""))
            return false;
        String evoSystem = mainSystem;
        String circleSystem = circle.getMainSystem();
        if (!evoSystem.equals(circleSystem)) {
            return false;
        }

        // detect if the circle will intersect with a current tiles, If TRUE update is
        // required        
        LocationType lPos = circle.getState().getPosition();
        double wholeRange = circle.getWholeRange();

        // Define tile dimension to check if tile is inside the boundaries
        LocationType topLeft1 = new LocationType(lPos);
        LocationType bottomRight1 = new LocationType(lPos);
        topLeft1.translatePosition(wholeRange, -wholeRange, 0.0d);
        bottomRight1.translatePosition(-wholeRange, wholeRange, 0.0d);
        // increase number of tiles if new tiles were added
        if (mapTopLeft != null && topLeft1 != null && mapBottomRight != null && bottomRight1 != null) {
            // Rings are added until the circle's box lies strictly inside the map. Each ring
            // widens the map by one tile per side.
            while (!ifInside(mapTopLeft, topLeft1, mapBottomRight, bottomRight1)) {
                // hard cap to the number of tiles added
                if (mapTopLeft.getDistanceInMeters(topLeft1) > 3000 || mapBottomRight.getDistanceInMeters(bottomRight1) > 3000) {
                    // A circle more than 3000 m from a map corner triggers a full clear instead of
                    // growing the grid. The loop exits, and the circle is drawn on whatever tiles
                    // still exist.
                    setClearAll(true);
                    break;
                }
                addAdditionalTile();
            }
        }
        // if no Tiles exist yet, create the initial ones
        if (colormapTilesCopy.isEmpty()) {
            // If createInitTile returns early because the range is zero, no tiles exist yet and
            // the next circle tries again.
            createInitTile(circle);
        }
        // draw on existed tiles while checking for the need of creating a new tile
        return drawOnExistedTiles(circle, updateParameters);
    }

    /**
     * Checks if tile is inside boundaries
     * 
     * @param mapTopleft1 top left coordinates of the map in lat/lon
     * @param rectTopleft2 top left coordinates of a potential tile in lat/lon
     * @param mapBbottomRight1 bottom right coordinates of the map in lat/lon
     * @param rectBottomRight2 bottom right coordinates of a potential tile in lat/lon
     * 
     * @return true if the tile is inside the boundary of the squares
     */
    private boolean ifInside(LocationType mapTopleft1, LocationType rectTopleft2, LocationType mapBbottomRight1,
            LocationType rectBottomRight2) {
        // used as bounds
        double[] latLong1 = mapTopleft1.getAbsoluteLatLonDepth();
        // All corners must be strictly inside, with top latitude greater than bottom latitude and
        // left longitude less than right. A corner on the border counts as outside and forces
        // another ring.
        double mapTL_y = latLong1[0];
        double mapTL_x = latLong1[1];

        double[] latLong3 = mapBbottomRight1.getAbsoluteLatLonDepth();
        double mapBR_y = latLong3[0];
        double mapBR_x = latLong3[1];

        // coordinates to be tested
        double[] latLong2 = rectTopleft2.getAbsoluteLatLonDepth();
        double rectTL_y = latLong2[0];
        double rectTL_x = latLong2[1];

        double[] latLong4 = rectBottomRight2.getAbsoluteLatLonDepth();
        double rectBR_y = latLong4[0];
        double rectBR_x = latLong4[1];
        // check if all corners of the rect lie inside the map
        boolean fitX1 = mapTL_x < rectTL_x && mapBR_x > rectTL_x;
        boolean fitX2 = mapTL_x < rectBR_x && mapBR_x > rectBR_x;
        boolean fitY1 = mapTL_y > rectTL_y && mapBR_y < rectTL_y;
        boolean fitY2 = mapTL_y > rectBR_y && mapBR_y < rectBR_y;

        return (fitX1 && fitX2 && fitY1 && fitY2);
    }

    // draws colormap circle on tiles(used by deserialize)
    public void updateTile(ArrayList<EvoColorMapCircle> circleArr, boolean updateParameters) {
        // filter circle array
        ArrayList<EvoColorMapCircle> filteredSamples = checkLimCircles(circleArr);
        // Counts from 1 for the progress bar.
        int i = 1;
        // update all tiles from data, saved in the binary file
        setProgressBarText("Updating tiles");
        for (EvoColorMapCircle circle : filteredSamples) {// update all tiles
            // update if need to stop updating
            if (deserializing == false)
                break;
            // update the progress bar
            updateProgressBarValues(i, filteredSamples.size());                
            // A circle image is generated only when absent.
            if (circle.getCircleImage() == null)
                circle.generateCircleImage();
            updateTile(circle, updateParameters);
            circle = null;
            ++i;
        }
        // The progress displays are hidden even when the loop stops early because the window was
        // closed.
        if (updatingAllProgressBar != null)
            updatingAllProgressBar.setVisible(mainSystem, false);
        setProgressBarVisible(false); 
        progressBar.setValue(0);
    }
    
    /**
     * Updates progress bar value based on a current index and max value
     * 
     * @param i - current index
     * @param size - max value
     */
    public void updateProgressBarValues (int i, int size) {
        // i starts at 1, so the last circle reaches 100 percent. The worker gets 0 to 320: for
        // example, 50 percent becomes 160.
        double procReady = (double) i / size * 100;
        progressBar.setValue ((int ) procReady);
        if (updatingAllProgressBar != null)
            updatingAllProgressBar.setValue(mainSystem, (int ) procReady);
        if (progressBarWorker != null) {
            progressBarWorker.setProgressPercentage(((int ) procReady * 320 / 100));
        }
    }
    /**
     * filter circle array and updates min and max
     * 
     * @param circleArr - circle array to filter
     * @return filtered array
     */
    private ArrayList<EvoColorMapCircle> checkLimCircles(ArrayList<EvoColorMapCircle> circleArr) {
        if (useMedianFilter) {
            // apply median median filter
            ArrayList<EvoColorMapCircle> filteredSamples = MedianFilterUtil.medianFilter(medianFilterWindowSize, circleArr);
            if (filteredSamples.size() > 0) {
                List<Float> values = new ArrayList<Float>();
                for(EvoColorMapCircle c : filteredSamples) {
                    c.setFiltered(useMedianFilter);
                    values.add(c.value);
                }
                // Finds the max Min of all the list and checks if that's what in the system's memory, this change will
                // not reflect for all the saved tiles, but will include in the save value
                float minVal = Collections.min(values);
                float maxVal = Collections.max(values);

                // Limits only ever widen here, never shrink. currentParams must be set when the
                // median filter is on.
                if (maxVal > highestValue || minVal < lowestValue) {
                    float percentMaxVal = currentParams.percentMaxVal;
                    // For example, maxVal 10 with percentMaxVal 0.1 gives 11. For the minimum, the
                    // same margin moves a negative value down but a positive one up: 5 becomes
                    // 5.5, kept only if that is below lowestValue.
                    highestValue = (maxVal + maxVal * percentMaxVal > highestValue) ? maxVal + maxVal * percentMaxVal : highestValue;
                    lowestValue = (minVal + minVal * percentMaxVal < lowestValue) ? minVal + minVal * percentMaxVal : lowestValue;
                }    
                return filteredSamples;
            }
        }                
        // Without the filter, or if it yields nothing, the input list is returned unchanged and
        // the limits are untouched.
        return circleArr;
    }

    /**
     * Updates the color of the existed tile, and parameters highestFilteredValue and lowestFilteredVAlue are updated if necessary
     * If the colormap range changes, all the tiles need to be repainted
     * 
     * @param circle - circle from IMC message
     * @return true if a colormap range changes
     */
    private boolean drawOnExistedTiles(EvoColorMapCircle circle, boolean updateParameters) {
        // detect if the circle will intersect with a current tiles, If TRUE update is
        // required
        LocationType lPos = circle.getState().getPosition();
        double wholeRange = circle.getWholeRange();

        // Define tile dimension to check if tile is inside the boundaries
        LocationType topLeft1 = new LocationType(lPos);
        LocationType bottomRight1 = new LocationType(lPos);
        topLeft1.translatePosition(wholeRange, -wholeRange, 0.0d);
        bottomRight1.translatePosition(-wholeRange, wholeRange, 0.0d);

        boolean updateAll = false;
        // on every update change the colormap values of all of the points
        for (EvoColorMapTile tile: colormapTilesCopy) {
            // A tile whose stored limits differ from the current ones by more than 0.01 gets the
            // new limits. The true return then triggers a full rebuild, so pixels painted earlier
            // are rescaled.
            if  (highestValue - tile.highestFilteredValue > 0.01f || tile.lowestFilteredValue - lowestValue > 0.01f) {
                updateAll = true;
                tile.setLimits(highestValue, lowestValue);
            }

            tile.setParams(currentParams);
  
            // The circle's box is wholeRange metres from its centre on each side. Only tiles it
            // overlaps become active and get pixels filled.
            if (ifIntersect(tile.getTopLeft(), topLeft1, tile.getBottomRight(), bottomRight1)) {
                // Add all the active tiles in the renderer
                tile.setActive(true);
                if (!activeColormapTiles.contains(tile)) {
                    activeColormapTiles.add(tile);
                }
                tile.filloutPixel(circle);
            }
        }
        return updateAll;
    }
    /**
     * Checks if two squares intersect
     * 
     * @param topleft1     top left coordinates of a tile
     * @param topleft2     top left coordinates of the circle
     * @param bottomRight1 bottom right coordinates of a tile
     * @param bottomRight2 bottom right coordinates of the circle
     * @return true if the two squares intersect
     */
    private boolean ifIntersect(LocationType topleft1, LocationType topleft2, LocationType bottomRight1,
            LocationType bottomRight2) {

        double[] latLong1 = topleft1.getAbsoluteLatLonDepth();
        double l1_y = latLong1[0];
        double l1_x = latLong1[1];

        double[] latLong2 = topleft2.getAbsoluteLatLonDepth();
        double l2_y = latLong2[0];
        double l2_x = latLong2[1];

        double[] latLong3 = bottomRight1.getAbsoluteLatLonDepth();
        double r1_y = latLong3[0];
        double r1_x = latLong3[1];

        double[] latLong4 = bottomRight2.getAbsoluteLatLonDepth();
        double r2_y = latLong4[0];
        double r2_x = latLong4[1];
        // The boxes are disjoint only if one lies fully beside or beyond the other. Boxes sharing
        // just an edge count as intersecting.
        if (l1_x > r2_x || l2_x > r1_x)
            return false;
        else if (l1_y < r2_y || l2_y < r1_y)
            return false;
        return true;
    }

    /**
     * Creates initial Tile from the first IMC message
     * 
     * @param circle - initial IMC message detected
     */
    private void createInitTile(EvoColorMapCircle circle) {
        // Get all necessary data to create a first tile

        LocationType location = circle.getState().getPosition();
        double[] nedLoc = location.getAbsoluteLatLonDepth();
        double minLat = nedLoc[0];
        double minLon= nedLoc[1];

        double maxLat = nedLoc[0];
        double maxLon= nedLoc[1];

        double wholeRange = circle.getWholeRange();

        // zoomLevel is pixels per metre. For example, a resolution of 0.5 m per pixel gives 2.
        double zoomLevel = 1.0d / (circle.getImageResolution()); // pixels per meter 
        
        // A zero-range circle cannot size a tile, so no tiles are created.
        if (wholeRange == 0.0d)
            return;

        // Retrieve the corners of the box containing the first tile
        LocationType topLeft = new LocationType(maxLat, minLon);
        LocationType bottomLeft = new LocationType(minLat, minLon);
        LocationType bottomRight = new LocationType(minLat, maxLon);

        LocationType center = EvoColorMapUtil.midPoint(topLeft, bottomRight);

        // MAX_TILE_SIZE_M/2 is integer division: 200 gives 100. The corners above all equal the
        // circle's position, so the initial tile is 100 m by 100 m around it.
        double sizeM =  MAX_TILE_SIZE_M/2;

        // calculate height and width of the image in coordinates
        double heightM = topLeft.getDistanceInMeters(bottomLeft) + sizeM;
        double widthM = bottomLeft.getDistanceInMeters(bottomRight) + sizeM;

        // Define tile dimension
        LocationType topLeft1 = new LocationType(center);
        LocationType bottomRight1 = new LocationType(center);

        topLeft1.translatePosition(heightM / 2.0 , -widthM / 2.0, 0.0d);
        bottomRight1.translatePosition(-heightM / 2.0,  widthM / 2.0, 0.0d);

        double[] wh = EvoColorMapUtil.getOffsetsInPixels(topLeft1, bottomRight1, zoomLevel);
        double width = Math.round(wh[0]);
        double height =  Math.round(wh[1]);
        // Create the base image for all tiles
        BufferedImage curImage = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_ARGB);

        // calcuale the boundaries of a Map

        Point2D centerP = EvoColorMapUtil.degreesToXY(center, zoomLevel);

        // The corners are recomputed from the rounded pixel size, so the tile's lat/lon bounds
        // match its image exactly.
        double pTopleftX = centerP.getX() - width / 2.0d;
        double pTopleftY = centerP.getY() - height / 2.0d;
        double pBottomrightX = centerP.getX() + width / 2.0d;
        double pBottomrightY = centerP.getY() + height / 2.0d;

        LocationType tL = EvoColorMapUtil.XYToDegrees(center, new Point2D.Double(pTopleftX, pTopleftY), zoomLevel);
        LocationType bR = EvoColorMapUtil.XYToDegrees(center, new Point2D.Double(pBottomrightX, pBottomrightY), zoomLevel);

        // Create the main tile, mark it active, create neighbour tiles
        EvoColorMapTile tile = new EvoColorMapTile(center, tL, bR, curImage);
        // The neighbours copy the width, height and zoom of this tile. Only the centre tile
        // carries curImage here.
        createTiles(tile, curImage.getWidth(), curImage.getHeight(), zoomLevel);
        tile.setActive(true);

        centerTile = tile;
        centerTile.setZoomLevel(zoomLevel);
    }

    /**
     * creates tiles around the initial istnace of the modt cetral tile
     * 
     * @param initTile - reference tile
     * @param w - width of the reference tile
     * @param h - height of the reference tile
     * @param zoomLevel - level of zoom to compensate for scale
     */
    public void createTiles(EvoColorMapTile initTile, int w, int h, double zoomLevel) {

        // The grid runs from -COUNT_TILES/2 to +COUNT_TILES/2 inclusive. For 10 that is 11 by 11,
        // or 121 tiles, centered on the initial tile.
        for (int x = -COUNT_TILES / 2; x <= COUNT_TILES / 2; x++) {
            for (int y = -COUNT_TILES / 2; y <= COUNT_TILES / 2; y++) {

                // Translate the top left corner of the initial tile to get the corresponding
                // neighbouring corner tile
                LocationType initTopLeft = new LocationType(initTile.getTopLeft());

                LocationType initBottomRight = new LocationType(initTile.getBottomRight());

                double[] offsets= initTopLeft.getOffsetFrom(initBottomRight);

                // The step is the tile size rounded to whole metres minus 1 m. Neighbouring tiles
                // therefore overlap slightly instead of leaving seams.
                double widthInM = Math.round(Math.abs(offsets[0])) - 1;
                double heightInM = Math.round(Math.abs(offsets[1])) - 1;

                // Translate the corners of the tile to produce appropriate corner
                LocationType tL = initTopLeft.translatePosition(y * heightInM, x * widthInM, 0.0d);
                LocationType bR = initBottomRight.translatePosition(y * heightInM, x * widthInM, 0.0d);

                // Get the new center of the tile
                LocationType center =  EvoColorMapUtil.midPoint(tL, bR);

                EvoColorMapTile tile = new EvoColorMapTile(center, tL, bR, w, h);
                tile.setZoomLevel(zoomLevel);
                // Positive y moves north and negative x moves west, so the corner tile at x = -n,
                // y = +n holds the map's top-left and the one at x = +n, y = -n holds its
                // bottom-right.
                colormapTiles.add(tile);

                // Save bounding corners
                if (x == -COUNT_TILES / 2 && y == COUNT_TILES / 2)
                    mapTopLeft = tile.getTopLeft();
                if (x == COUNT_TILES / 2 && y == -COUNT_TILES / 2)
                    mapBottomRight = tile.getBottomRight();
            }
        }
        // drawOnExistedTiles and updateTile iterate this copy.
        colormapTilesCopy = new ArrayList<EvoColorMapTile>(colormapTiles);
    }

    /**
     * adds additional tile by increasing the number of tiles created every sidei
     */
    public void addAdditionalTile() {
        // Growing from 10 to 12 adds the ring at offsets ±6, which is 13² - 11² = 48 tiles.
        // Offsets are taken from centerTile, so createInitTile must have run before this.
        int new_count_tile = COUNT_TILES + 2;

        for (int x = -new_count_tile / 2; x <= new_count_tile / 2; x++) {
            for (int y = -new_count_tile / 2; y <= new_count_tile / 2; y++) {
                // add only the outer square of the border to avoid tile duplication
                if (x >= -COUNT_TILES / 2 && x <= COUNT_TILES / 2 && y >= -COUNT_TILES / 2 && y <= COUNT_TILES / 2)
                    continue;

                // Translate the top left corner of the initial tile to get the corresponding
                // neighbouring corner tile
                LocationType initTopLeft = new LocationType(centerTile.getTopLeft());

                LocationType initBottomRight = new LocationType(centerTile.getBottomRight());

                double[] offsets = initTopLeft.getOffsetFrom(initBottomRight);

                double widthInM = Math.round(Math.abs(offsets[0])) - 1;
                double heightInM = Math.round(Math.abs(offsets[1])) - 1;

                LocationType tL = initTopLeft.translatePosition(y * heightInM, x * widthInM, 0.0d);
                LocationType bR = initBottomRight.translatePosition(y * heightInM, x * widthInM, 0.0d);

                LocationType center =  midPoint(tL, bR);
                
                EvoColorMapTile tile = new EvoColorMapTile(center, tL, bR, centerTile.getWidth(),
                        centerTile.getHeight());
                tile.setZoomLevel(centerTile.getZoomLevel());
                colormapTiles.add(tile);

                // Save bounding corners
                if (x == -new_count_tile / 2 && y == new_count_tile / 2)
                    mapTopLeft = tile.getTopLeft();
                if (x == new_count_tile / 2 && y == -new_count_tile / 2)
                    mapBottomRight = tile.getBottomRight();
            }
        }
        // COUNT_TILES grows with each ring. This also raises the spill threshold used in run.
        COUNT_TILES = new_count_tile;
        colormapTilesCopy = new ArrayList<EvoColorMapTile>(colormapTiles);
    }

    /**
     * Calculates the midpoint of the two locations
     * 
     * @param pos1 - top left corner
     * @param pos2 - bottom right corner
     * 
     * @return centre location of the two
     */
    private LocationType midPoint(LocationType pos1, LocationType pos2) {
        // This is the spherical midpoint of the two positions. For example, (0°, 0°) and (0°, 10°)
        // give (0°, 5°).
        double[] nedLoc1 = pos1.getAbsoluteLatLonDepth();
        double lat1 = nedLoc1[0];
        double lon1 = nedLoc1[1];


        double[] nedLoc2 = pos2.getAbsoluteLatLonDepth();
        double lat2 = nedLoc2[0];
        double lon2 = nedLoc2[1];

        double dLon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        lon1 = Math.toRadians(lon1);

        double Bx = Math.cos(lat2) * Math.cos(dLon);
        double By = Math.cos(lat2) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2),
                Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
        double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);

        return new LocationType(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }
    /**
     *  sets new filtered values to a group of colormap circles
     * 
     * @param pings - original pings from IMC messages
     * @param pingsFiltered - recalculated filtered values
     */
    private void updateCircleValue(ArrayList<EvoColorMapCircle> pings, ArrayList<EvoColorMapCircle> pingsFiltered) {
        // Every circle in the group gets the same value: the median of the current filterValues
        // window.
        for (int i = 0; i < pings.size(); i++) {
            EvoColorMapCircle fCircle = new EvoColorMapCircle(pings.get(i));
            //the most correct way to do this will be to recalculate everything
            double fVal = MedianFilterUtil.getMedian(medianFilterWindowSize, new ArrayList<Double>(filterValues));
            fCircle.value = (float) fVal;
            pingsFiltered.add(fCircle);
        }
    }
    /**
     * filters values from a series of a pings
     * 
     * @param pings - revieved list of values from IMC Message s
     * @return filtered values
     */
    private ArrayList<EvoColorMapCircle> filterValues(ArrayList<EvoColorMapCircle> pings) {
        // This is called only to widen highestValue and lowestValue. Its filtered result is
        // discarded.
        checkLimCircles(new ArrayList<EvoColorMapCircle> (pings));
        ArrayList<EvoColorMapCircle> filteredPings = new ArrayList<EvoColorMapCircle>();
        // Until more values than one window have been collected, pings pass through unfiltered.
        if (filterValues.size()  > medianFilterWindowSize)  {
            ArrayList<EvoColorMapCircle> newPings = new ArrayList<EvoColorMapCircle> ();
            if (pings.size() > medianFilterWindowSize) {
                // Pings are taken in chunks of one window while more than a window remains. For
                // example, window 5 with 12 pings gives two chunks of 5, and the last 2 go through
                // 1316.
                int diff = pings.size() - medianFilterWindowSize;
                while (diff > 0) {
                    for (int i = 0; i < medianFilterWindowSize; i++) {
                        newPings.add(pings.get(0));
                        pings.remove(0);
                        // remove the first unused value from the filterPings array
                        if (filterValues.size() > medianFilterWindowSize)
                            filterValues.remove(0);
                    }
                    updateCircleValue(newPings, filteredPings);
                    newPings.clear();
                    diff = pings.size() - medianFilterWindowSize;
                }
            }
            // The remaining values are trimmed so that at most one window of history is kept for
            // the next call.
            updateCircleValue(pings, filteredPings);
            // remove Unused values beyond the window size
            int diff = filterValues.size() - medianFilterWindowSize;
            for (int i = 0; i < diff; i++)
                filterValues.remove(0);
        }
        else {
            filteredPings = new ArrayList<EvoColorMapCircle>(pings);
        }
        return filteredPings;
    }

    /**
     * updating colormap tiles on a seperate thread from the recived IMC message
     * @return updateAll*/
    public synchronized boolean updateColorMap() {
        // Monitor the received message and plot corresponding circles lazily on the
        // tiles
        ArrayList<EvoColorMapCircle> pings = new ArrayList<EvoColorMapCircle>(circlePings);

        // Add new circles, used to make the copy before the renderer paints updated
        // colormap
        for (int i = 0; i < pings.size(); i++) {
            // Only circles not yet kept are added. circlesCopy is refreshed after each one so that
            // getCircles and the spill in run see them.
            EvoColorMapCircle circle = pings.get(i);
            if (circle != null && !circles.contains(circle)) {
                circle.setParams(currentParams);
                circles.add(circle);
                circlesCopy = new ArrayList<EvoColorMapCircle>(circles);
                circle = null;
            }
        }
        // Without the median filter, every queued ping is drawn as is.
        ArrayList<EvoColorMapCircle> filteredPings = new ArrayList<EvoColorMapCircle>(circlePings);
        if (useMedianFilter) {
            filteredPings = filterValues(pings);
        }
        
        // update all colormap tiles if min and max limits change
        boolean updateAll = false;
        for (int i = 0; i < filteredPings.size(); i++) {
            EvoColorMapCircle circle = filteredPings.get(i);
            circle.setParams(currentParams);
            if  (circle != null && updateTile(circle, false)) {
                // if changed the update the updateAll flag will be updated
                updateAll = true;
            }
        }
        // Producers are synchronized on this object like this method, so no ping arrives between
        // the snapshot above and this clear.
        circlePings.clear();
        return updateAll;
    }

    public class AppendableObjectOutputStream extends ObjectOutputStream {

       
        public AppendableObjectOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        public AppendableObjectOutputStream(String fileName, boolean append) throws IOException {
            // The stream appends only when asked to and the file already exists. Otherwise the
            // file is truncated and started with a normal header.
            super(new FileOutputStream(fileName, append && Files.exists(Paths.get(fileName), LinkOption.NOFOLLOW_LINKS)));
            // This is evaluated after super(...) has opened the file, so the file now exists.
            // After the first write of a fresh file, appendFile is true, and every later serialize
            // appends a headerless batch.
            appendFile = (append && Files.exists(Paths.get(fileName), LinkOption.NOFOLLOW_LINKS)) ? true : false;
        }

        @Override
        protected void writeStreamHeader() throws IOException {
            if (appendFile) {
                // When appending, this writes a reset marker instead of a second stream header.
                // The one ObjectInputStream in deserialize reads a single header at the start of
                // the file, so a header in the middle would break reading. The reset makes the
                // reader clear its handle table, which matches the fresh handle numbering of this
                // new stream.
                reset();
            } else{
                super.writeStreamHeader();
            }
        }
    }
    /**
     * This field is shared by every AppendableObjectOutputStream of this overlay. It is reset to
     * false by clear-all and whenever the cache file is missing.
     */
    private boolean appendFile = false;
    /**
     * Checks if file exsits
     * 
     * @return true if the cache file exists
     */
    public boolean existFile() {
        return Files.exists(Paths.get(dirName + fileName), LinkOption.NOFOLLOW_LINKS);
    }
    /**
     * serializing circleArray into binary file
     * 
     * @param circleSamples - array to update binary file with
     */
    public void serialize(ArrayList<EvoColorMapCircle> circleSamples) {
        if (circleSamples == null) {
            return;
        }
        ArrayList<EvoColorMapCircle> desSamples = new ArrayList<EvoColorMapCircle>();
        // Create a temp dir to update the layer with all the required data
        // Create new folder if it does not already exist.
        File directory = new File(dirName);

        // if the directory does not exist, create it
        if (!directory.exists())
            directory.mkdirs();

        // If the file is missing, its old name is deleted anyway and the next stream writes a full
        // header.
        if (!existFile()) {
            cleanUp();
            appendFile = false;
        }

        // This always requests append. Whether a header or a reset marker is written depends on
        // appendFile. On IOException the batch is not written and nothing is reported.
        try (AppendableObjectOutputStream output = new AppendableObjectOutputStream(dirName + fileName, true)) {
            output.writeObject(circleSamples);
            output.flush();
            output.close();
            desSamples.clear();
        } catch (IOException e) {
        }
    }

    /**
     * detect if the quadtree parameters are set
     * 
     * @param level
     * @param quadtree
     */
    public void setQuadtreeLevel(float level, EcoColorMapQuadTree quadtree) {
        quadtreeLevel = level;
        this.quadtree = quadtree;
    }

     /**
     * deserializing binary file into circleArray
     */
    @SuppressWarnings("unchecked")
    public void deserialize() {

        // The parameters are captured once, so every sample from the file is drawn with the same
        // colormap, even if currentParams changes during the read.
        EvoColorMapCircleParams locParams = currentParams;
        pathLocations = new ArrayList<LocationType>();
        ArrayList<EvoColorMapCircle> locSamples = new ArrayList<EvoColorMapCircle>();
        // With no cache file there is nothing to rebuild, and the tiles cleared by updateAll stay
        // empty.
        if (!existFile())
            return;
        setProgressBarText("Parsing data");
        try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(dirName + fileName))) {
            try {
                // Each readObject returns one batch, exactly as written by one serialize call.
                // Reading ends at the EOFException thrown at end of file.
                while (true) {
                    ArrayList<EvoColorMapCircle> ssamples = (ArrayList<EvoColorMapCircle>) input.readObject();
                    // Closing the progress window clears deserializing, which stops reading after
                    // the current batch. The finally block then discards everything read so far
                    // instead of building tiles.
                    if (deserializing == false)
                        break;
                    for (EvoColorMapCircle c : ssamples) {
                        
                        EcoColorMapQuadTree.EcoColorMapQuadTreeNode node = new EcoColorMapQuadTree.EcoColorMapQuadTreeNode(c);
                        // insert quadtree node in quadtree
                        if (quadtree != null) {
                            quadtree.insert(node);
                        }
                        // set parameters from the current running layer from the IMC message
                        c.setParams(locParams);
                        c.setFiltered(useMedianFilter);
                        locSamples.add(c);
                        pathLocations.add(c.getState().getPosition());
                    }
                }
            } catch (EOFException e) {
                // end of the file reached
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (deserializing == false) {
                    // clear temp arrays for reloading
                    locSamples.clear();
                    pathLocations.clear();
                }
                else {
                    // A quadtree level of 0 or less keeps every sample read. A positive level
                    // replaces them with the nodes that quadtree.toList returns for that level.
                    if (quadtreeLevel > 0) {
                        locSamples.clear();
                        quadtree.toList(locSamples, quadtreeLevel);
                    }
                    // creates and updates an initial tiles, size of the array and
                    // min and max existing values list
                    updateTile(new ArrayList<EvoColorMapCircle>(locSamples), true);
                }
                // clean resources for quadtree if used
                if (quadtree != null)
                    quadtree.clear();

                locSamples.clear();    
            }
        }
        // files are closed in the try with autocloseable functionality 
        catch (IOException e) { 
            
        }
    }
    /**
     * Removes the cache file of this layer
     */
    public void cleanUp() {
        File file = new File(dirName + fileName);
        file.delete();
    }

    public void cleanLayer() {
        // The run loop exits within one polling period and then deletes the cache file.
        isRunning = false;
    }
    
    class ShutdownHook extends Thread {
        @Override
        public void run() {
            cleanUp();
        }
    }
}
