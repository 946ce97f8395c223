/*
 * Shows echosounder scan lines as a scrolling B-scan image, with a depth ruler, a depth readout
 * box and mouse tools for position info, distance measuring, zoom and marking. In live use, each
 * added scan line gets the shared render parameters, and the stored lines are redrawn side by side
 * into a backing image, aligned to the right edge. In MRA use, prerendered images and their x
 * positions are composed and scaled to the panel instead. paint layers the backing image, the
 * ruler, the overlays and the marks in that order. Mouse handlers track the cursor, find the scan
 * line under it and, on release, update the measurement or pass a mark to the parent found by its
 * class simple name.
 */
package de.melsalor.echosounderPanel;

import de.melsalor.util.CircularStorage;
import de.melsalor.util.MedianFilterUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

import pt.lsts.neptus.colormap.ColorMap;
import pt.lsts.neptus.colormap.ColorMapFactory;
import pt.lsts.neptus.mra.EchosounderLogMarker;
import pt.lsts.neptus.mra.LogMarker;
import pt.lsts.neptus.types.coord.CoordinateUtil;
import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.types.map.MarkElement;
import pt.lsts.neptus.util.ImageUtils;
import pt.lsts.neptus.util.MathMiscUtils;

public class EchoSounderPanel extends JPanel implements MouseListener, MouseMotionListener {

    /**
     * Public and replaced as a whole by the config constructor; its history size, norm, gamma and
     * color map only take effect through initPanel.
     */
    public EchoSounderConfig config = new EchoSounderConfig();


    /**
     * Number of scan lines kept and the divisor for the per-line pixel width; it must stay above
     * zero, because getWidth() / historySize is computed on every redraw and on every mouse move.
     */
    private int historySize = 200;

    /**
     * One instance shared by every stored scan line, so changing norm, gamma or color map here and
     * re-applying it recolors the whole history.
     */
    private EchosounderScanLine.RenderParameters renderParameters = new EchosounderScanLine.RenderParameters(1.0, 1.0,
            ColorMapFactory.createJetColorMap());

    private double depth = 0.0;

    private boolean isDepthValid = false;

    /**
     * Range of the most recently added line, printed after the "@" in the depth box when
     * printRange is set.
     */
    private double currentRange = 0.0;
    /**
     * Full-scale value of the vertical axis: the ruler labels are fractions of it, and each line
     * image is rendered against it.
     */
    private double maximumRange = 0.0;
    private boolean printRange = true;

    /**
     * Backing image the size of the panel, rebuilt when the panel is resized or the history size
     * changes; paint only copies it.
     */
    private BufferedImage bscanImage = null;
    /**
     * Holds at most historySize lines; setCapacity is called whenever historySize changes, so the
     * two stay equal.
     */
    private CircularStorage<EchosounderScanLine> scanLines = new CircularStorage<EchosounderScanLine>(historySize);

    /**
     * Left x offset of the composed MRA strip in unscaled (startWidth) coordinates; it is set by
     * updateBscanImageMRA and read back by updateMouseEnteredLine to map the mouse to a scan line.
     */
    public int currentPanelPos = 0;

    /**
     * Images to display
     */
    private List<BufferedImage> bImages = null;
    /**
     * Positions of the images
     */
    private List<Integer> positions;

    /**
     * Reference size of the MRA layout, set only through the setSize override; the MRA drawing
     * returns early while either value is zero or less.
     */
    private int startWidth = 0;
    private int startHeight = 0;

    /**
     * Pixel distance from the mouse to the right edge of the MRA scan line under it, passed along
     * with a new mark.
     */
    private double currentDiff = 0;

    /**
     * Tiles whose scan lines are matched against the mouse in MRA mode; a defensive copy set by
     * setCurrentVisibleTiles.
     */
    private List<EchoSounderTile> currentVisibleTiles;

    /**
     * Reused 120x60 buffer for the info overlay; it is cleared and redrawn on every paint while
     * info is on.
     */
    private BufferedImage mouseLocationImage = ImageUtils.createCompatibleImage(120, 60, Transparency.BITMASK);

    /**
     * Scan line under the mouse, or null when the cursor is over no line; it feeds the info
     * overlay, the measure points and new marks.
     */
    private EchosounderScanLine mouseEchoScanLine;
    private boolean info = false;
    private boolean measure = false;
    private boolean zoom = false;

    /**
     * Last distance computed between the two measure points; the screen points are kept beside it
     * for drawMeasure.
     */
    private double measuredDistance = 0;
    private Point2D measuredMouseStart, measuredMouseEnd;

    /**
     * Side in pixels of the source square around the cursor that the zoom overlay enlarges.
     */
    private final static int ZOOM_BOX_SIZE = 100;
    /**
     * Side in pixels of the enlarged zoom view drawn in the bottom-right corner, so the default
     * magnification is 300 / 100 = 3.
     */
    private final static int ZOOM_LAYER_BOX_SIZE = 300;

    private double mouseX = 0.0d;
    private double mouseY = 0.0d;
    /**
     * Cursor position when a mark drag started; together with mouseX and mouseY it spans the
     * rectangle drawn while marking.
     */
    private double initialX = 0.0d;
    private double initialY = 0.0d;
    private boolean marking = false;


    /**
     * Markers drawn in MRA mode; markerPositionsX is indexed in step with it, one x offset per
     * marker in the same order.
     */
    private ArrayList<LogMarker> markerList;
    private List<Integer> markerPositionsX;

    /**
     * Echosounder GUI Interaction Modes
     * 
     */
    public enum InteractionMode {
        NONE,
        INFO,
        MARK,
        MEASURE 
    }

    /**
     * Default mode is INFO; a left press then turns on the info overlay.
     */
    private InteractionMode imode = InteractionMode.INFO;

    /**
     * Takes all settings from the given config and keeps a reference to it in the public config
     * field.
     */
    public EchoSounderPanel(EchoSounderConfig config)
    {
        this.config = config;
        initPanel(config.historySize, config.norm, config.gamma,config.colorMap);
    }

    public EchoSounderPanel(int historySize, double norm, double gamma, ColorMap colorMap) {
        initPanel(historySize, norm, gamma, colorMap);
    }

    /**
     * Registers this panel as its own mouse listener and adds a resize listener that recreates the
     * backing image at the new size; the MRA path is used once images have been supplied through
     * setImagesMRA.
     */
    private void initPanel(int historySize, double norm, double gamma, ColorMap colorMap) {
        imode = InteractionMode.INFO;
        this.historySize = historySize;
        scanLines.setCapacity(historySize);
        renderParameters.setNorm(norm);
        renderParameters.setGamma(gamma);
        renderParameters.setColorMap(colorMap);
        addMouseListener(this);
        addMouseMotionListener(this);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (bImages == null)
                    updateBscanImage(true);
                else
                    updateBscanImageMRA(true);

                repaint();
            }
        });
    }

    /**
     * Only records the requested size as the MRA reference size and does not pass it on to the
     * superclass, so the component's actual bounds come from its layout.
     */
    @Override
    public void setSize(int w, int h){
        startWidth = w;
        startHeight = h;
    }

    /**
     * Calculates the maximum median-filtered range of the stored scan lines. The lines are
     * split into segments wherever consecutive timestamps are more than 5 seconds apart.
     * @param medianFilterRange median filter window size
     * @param percentDepth fraction of the depth added on top of each filtered value
     * @return the maximum filtered range
     */
    public double getMaxFilteredRange(int medianFilterRange,double percentDepth){
        //max filtered range
        List<EchosounderScanLine> s = scanLines.copyContents();
        // Sorting puts the lines in their natural order before they are grouped by time gaps, so
        // each group is a contiguous run.
        Collections.sort(s);

        // With no stored lines, the current maximumRange is returned unchanged instead of 0.
        if (s.size() == 0)
            return maximumRange;

        ArrayList<Double> depths = new ArrayList<Double>();
        ArrayList<Long> timeStamps = new ArrayList<Long>();

        // Only lines with a depth of zero or more take part; lines with a negative depth are
        // skipped, along with their timestamps.
        for (EchosounderScanLine line : s){
            if(line.getDepth() >= 0){
                depths.add(line.getDepth());
                timeStamps.add(line.getTimestamp());
            }
        }

        double maxFilterdRange = 0;
        ArrayList<Double> filteredDepths = new ArrayList<Double>();
        // Runs of lines are closed whenever two neighbouring timestamps differ by more than 5000.
        // Each run is median-filtered on its own, so a filter window never spans a gap. For
        // example, timestamps 0, 1000, 7000 give the runs [0, 1000] and [7000].
        if(!timeStamps.isEmpty()){
            long prevTimestamp = timeStamps.get(0);
            filteredDepths.add(depths.get(0));

            for(int i = 1; i < timeStamps.size(); i++){
                long diff = timeStamps.get(i) - prevTimestamp;
                if(diff > 5000){
                    // getMaxFilteredValue clears filteredDepths itself; the explicit clear that
                    // follows is what empties the list for the next run.
                    double calcRange = getMaxFilteredValue(filteredDepths,medianFilterRange,percentDepth);
                    if(calcRange > maxFilterdRange)
                        maxFilterdRange = calcRange;
                    filteredDepths.clear();
                }
                filteredDepths.add(depths.get(i));
                prevTimestamp = timeStamps.get(i);
            }
            depths.clear();
        }else{
            // Reached only when every line was skipped, so depths is empty and the final call
            // below yields 0.
            filteredDepths = depths;
        }

        timeStamps.clear();

        // The last run is never closed inside the loop, so it is evaluated here; the overall
        // result is the largest run maximum.
        double calcRange = getMaxFilteredValue(filteredDepths,medianFilterRange,percentDepth);
        if(calcRange > maxFilterdRange)
            maxFilterdRange = calcRange;

        return maxFilterdRange;
    }

    public double getMaxFilteredRangeMRA(ArrayList<Double> lines, int medianFilterRange,double percentDepth){

        return getMaxFilteredValue(lines,medianFilterRange,percentDepth);

    }
    /**
     * Median-filters the list with the given window and returns the largest filtered value, scaled
     * up by percentDepth. The caller's list is emptied before returning. For example, filtered
     * values 10 and 12 with percentDepth 0.1 give 11 and 13.2, so the result is 13.2.
     */
    public double getMaxFilteredValue(ArrayList<Double> list,int medianFilterRange,double percentDepth){

        ArrayList<Double> depths = MedianFilterUtil.medianFilter(medianFilterRange, list);

        double maxCurrentRange = 0;

        for(int i = 0; i < depths.size();i++){
            double currentDepthCalc = depths.get(i) + percentDepth*depths.get(i);
            // While the maximum is still 0, any value replaces it, so the first filtered value
            // seeds it; an empty list returns 0.
            if(maxCurrentRange == 0 || currentDepthCalc > maxCurrentRange)
                maxCurrentRange = currentDepthCalc;

        }

        list.clear();

        return maxCurrentRange;
    }
    /**
     * A currentMaxRange of 0 gives each line its own real range back; any other value forces that
     * common range onto every line. The backing image is then redrawn without being recreated.
     */
    public void updateScanlines(double currentMaxRange){

        List<EchosounderScanLine> s = scanLines.copyContents();
        Collections.sort(s);

        if (s.size() == 0)
            return;

        for (EchosounderScanLine line : s){
            if(currentMaxRange == 0)
                line.setRange(line.getRealRange());
            else
                line.setRange(currentMaxRange);
        }
        updateBscanImage(false);
    }

    /**
     * Uses the caller's maximum range as the vertical scale instead of deriving it from the stored
     * lines, then redraws.
     */
    public void addScanLine(EchosounderScanLine line, double maxCurrentRange) {
        if (line == null)
            return;
        line.setRenderParameters(renderParameters);
        scanLines.add(line);
        setCurrentRange(line.getRealRange());
        maximumRange = maxCurrentRange;
        updateBscanImage(false); 
    }


    /**
     * Derives the vertical scale from the largest range among all stored lines, including the one
     * just added, then redraws.
     */
    public void addScanLine(EchosounderScanLine line){
        if (line == null)
            return;
        line.setRenderParameters(renderParameters);
        scanLines.add(line);
        setCurrentRange(line.getRealRange());
        updateMaximumRange(scanLines.copyContents());

        updateBscanImage(false);
    }

    /**
     * Same as addScanLine without the redraw; the MRA path composes its image in
     * updateBscanImageMRA instead.
     */
    public void addScanLineMRA(EchosounderScanLine line){
        if (line == null)
            return;
        line.setRenderParameters(renderParameters);
        scanLines.add(line);
        setCurrentRange(line.getRealRange());
        updateMaximumRange(scanLines.copyContents());
    }

    public void setCurrentRange(double currentRange){
        this.currentRange = currentRange;
    }

    /**
     * Both lists are read in parallel by index: positions.get(i) is the x offset of
     * bImages.get(i).
     */
    public void setImagesMRA(List<BufferedImage> bImages,List<Integer> positions){
        this.bImages = bImages;
        this.positions = positions;
        updateBscanImageMRA(false);
    }

    /**
     * Builds the MRA view. The images are drawn onto a strip twice the reference width. If the
     * last image starts inside the reference width they use their own positions, otherwise
     * positions relative to the first image. The strip is then shifted so that its total width
     * ends at the right edge, and scaled to the panel.
     */
    public void updateBscanImageMRA(boolean recreate){
        if (getHeight() == 0 || getWidth() == 0)
            return;

        if(bImages == null || positions == null)
            return;

        if(startWidth <=0 || startHeight <= 0)
            return;

        if (bscanImage == null || recreate) {
            bscanImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
        }

        BufferedImage partImage;

        partImage = new BufferedImage(2*startWidth, startHeight, BufferedImage.TYPE_INT_RGB);

        Graphics2D gPart = (Graphics2D)partImage.getGraphics();

        Graphics2D gScan = (Graphics2D)bscanImage.getGraphics();

        int i = 0;
        int width = 0;
        for(BufferedImage im : bImages){
            width = width + im.getWidth();

            //only this case, so far
            if(positions.get(bImages.size()-1)<startWidth)
                gPart.drawImage(im, positions.get(i), 0, null);
            else{
                int pos = positions.get(i)-positions.get(0);
                gPart.drawImage(im, pos, 0, null);
            }
            i++;
        }

        // Right-aligns the strip. For example, startWidth 400 with two images 300 wide gives x =
        // 400 - 600 = -200, so the first 200 pixels fall off the left edge.
        int x = startWidth - width;
        currentPanelPos = x;


        BufferedImage tmpImage = new BufferedImage(startWidth,startHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D tmpGraphics = (Graphics2D)tmpImage.getGraphics();

        tmpGraphics.drawImage(partImage, x, 0, null);

        // Scaling from startWidth x startHeight to the panel size is what makes the scaleX factor
        // in updateMouseEnteredLine necessary.
        Image newImage = ImageUtils.getScaledImage(tmpImage, getWidth(), getHeight(), true);

        gScan.drawImage(newImage, 0, 0, null);

        List<EchosounderScanLine> s = scanLines.copyContents();
        Collections.sort(s);

        if (s.size() == 0)
            return;

        double range = 0;
        for (EchosounderScanLine line : s){
            if(range < line.getRange())
                range = line.getRange();
        }
        if (range == 2)
            range = 5;

        repaint();	
    }

    /**
     * Re-attaches the shared render parameters to every stored line after norm, gamma or color map
     * change.
     */
    private void updateScanLineImages() {
        List<EchosounderScanLine> lines = scanLines.copyContents();
        for (EchosounderScanLine line : lines)
            line.setRenderParameters(renderParameters);
    }

    /**
     * Draws the history into the backing image. Each line gets a width of getWidth() / historySize
     * + 1, and the lines are placed side by side so that the last one ends at the right edge.
     * Areas not covered by a line keep their previous pixels, because the image is not cleared
     * here.
     */
    private void updateBscanImage(boolean recreate) {
        if (getHeight() == 0 || getWidth() == 0)
            return;

        if (bscanImage == null || recreate) 
            bscanImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);

        if(scanLines.getSize()==0)
            return;

        Graphics2D g = (Graphics2D) bscanImage.getGraphics();
        List<EchosounderScanLine> lines = scanLines.copyContents();
        Collections.sort(lines);

        // For example, width 500 and history 200 give 500 / 200 + 1 = 3 pixels per line; 150 lines
        // then start at x = 500 - 450 = 50. When the lines are wider in total than the panel, x
        // goes negative and the oldest ones are clipped.
        int lineWidth = getWidth() / historySize + 1;
        int x = getWidth() - lines.size() * lineWidth;
        for (EchosounderScanLine line : lines) {
            g.drawImage(line.getImage(getHeight(), lineWidth, maximumRange), x, 0, null);
            x += lineWidth;
        }
        g.dispose();
    }

    public double getMaximumRange() {
        return maximumRange;
    }

    public void setMaximumRange(double maxRange) {
        this.maximumRange = maxRange; 
    }

    public double updateMaximumRange() {
        updateMaximumRange(scanLines.copyContents());
        return maximumRange;
    }

    /**
     * Largest depth among the stored lines, starting from 0, so it never returns a negative value.
     */
    public double getMaximumDepth(){

        double maDepth = 0;
        List<EchosounderScanLine> lines = scanLines.copyContents();
        for (EchosounderScanLine line : lines) {

            if(maDepth < line.getDepth())
                maDepth = line.getDepth();
        }

        return maDepth;
    }

    /**
     * Uses the largest line range as the vertical scale; a maximum of exactly 2 is widened to 5.
     */
    private void updateMaximumRange(List<EchosounderScanLine> lines) {
        double maxRange = 0;
        for (EchosounderScanLine line : lines) {
            if (maxRange < line.getRange())
                maxRange = line.getRange();
        }
        if (maxRange == 2)
            maxRange = 5;
        maximumRange = maxRange;
    }

    /**
     * Draws a scale on the left edge: tick marks at the top, middle and bottom, dashed lines at
     * quarter heights labelled with their value, and a box showing the current depth.
     */
    protected void drawRuler(Graphics2D g) {
        // antialiasing
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // border
        g.setColor(Color.WHITE);
        g.drawLine(0, 0, 0, getHeight()); 
        g.drawLine(0, 0, 10, 0);
        g.drawLine(0, getHeight() / 2, 10, getHeight() / 2);
        g.drawLine(0, getHeight() - 1, 10, getHeight() - 1);

        // partitions
        int n = 3;
        Stroke dashed = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 5, 5 }, 0);
        Stroke saved = g.getStroke();
        g.setStroke(dashed);
        for (int i = 0; i < n; i++) {
            // For example, with maximumRange 20 the dashed lines sit at 1/4, 2/4 and 3/4 of the
            // height, labelled 5.0, 10.0 and 15.0, and the bottom is labelled 20.0.
            int y = (i + 1) * getHeight() / (n + 1);
            g.drawLine(0, y, getWidth(), y);
            if(maximumRange > 0)
                g.drawString(String.format("%.1f", (i + 1) * maximumRange / (n + 1)), 5, y - 5);
        }
        g.setStroke(saved);
        if(maximumRange > 0)
            g.drawString(String.format("%.1f", this.maximumRange), 5, getHeight() - 5);

        // depth box
        int bh = getHeight() / 5;
        int bw = 3 * bh;

        // The box starts just to the right of the widest expected ruler label.
        int x_box = 10 + g.getFontMetrics(g.getFont()).stringWidth("000.0");

        if (bw > 50) {
            int margin = 5;
            Rectangle2D rect = new Rectangle2D.Double(x_box, getHeight() - bh - 5, bw, bh);

            Color tmp = g.getColor();

            // The box fill is the lowest color of the current color map, made translucent with an
            // alpha of 80.
            Color bg = renderParameters.getColorMap().getColor(0);
            g.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 80));
            g.fill(rect);
            g.setColor(tmp);
            g.draw(rect);

            // Fixed-width templates size the font, so the text size does not jump as the depth
            // digits change.
            String maxDepthString = printRange?"000.00@000 m":"000.00 m";
            String depthString = printRange?String.format("%.2f@%.0f m", depth, currentRange):String.format("%.2f m", depth);

            Font f = g.getFont();
            int size = f.getSize();
            int fs = size;
            int tw = g.getFontMetrics(f).stringWidth(maxDepthString);
            int th = g.getFontMetrics(f).getHeight();
            int maxTextHeight = bh - 2 * margin;
            int maxTextWidth = bw - 2 * margin;
            // search the font size fitting the box, shrinking or growing from the current one
            boolean down = tw > maxTextWidth || th > maxTextHeight;
            while (true) {
                if (down) {
                    if (tw <= maxTextWidth && th <= maxTextHeight)
                        break;
                    size = --fs;
                }
                else {
                    if (tw >= maxTextWidth || th >= maxTextHeight)
                        break;
                    size = fs++;
                }
                tw = g.getFontMetrics(f.deriveFont((float) fs)).stringWidth(maxDepthString);
                th = g.getFontMetrics(f.deriveFont((float) fs)).getHeight();
            }
            g.setFont(f.deriveFont((float) size));
            tw = g.getFontMetrics().stringWidth(depthString);
            th = g.getFontMetrics().getHeight();
            int descent = g.getFontMetrics().getDescent();

            // An invalid depth is printed in red; otherwise the text keeps the white border color.
            if (!isDepthValid)
                g.setColor(Color.RED);
            // Centres the text horizontally in the box, and vertically with the font descent taken
            // into account.
            g.drawString(depthString, x_box + margin + (bw - tw - 2 * margin) / 2, getHeight() - 5 - margin
                    - (bh - th - 2 * margin) / 2 - descent);
        }
    }

    public void setPrintRange(boolean printRange){
        this.printRange = printRange;
    }

    /**
     * Only a reset to 0.0 triggers a repaint here; other depth values show on the next repaint
     * caused elsewhere.
     */
    public void setDepth(double depth) {
        this.depth = depth;
        if (depth == 0.0)
            repaint();
    }

    public void setDepthValid(boolean isDepthValid) {
        this.isDepthValid = isDepthValid;
    }

    public double getNorm() {
        return renderParameters.getNorm();
    }

    /**
     * Acts only on an actual change, then recolors every stored line and redraws the backing
     * image; setGamma and setColorMap follow the same pattern.
     */
    public void setNorm(double norm) {
        if (renderParameters.getNorm() != norm) {
            this.renderParameters.setNorm(norm);
            updateScanLineImages();
            updateBscanImage(false);
        }
    }

    public double getGamma() {
        return renderParameters.getGamma();
    }

    public void setGamma(double gamma) {
        if (renderParameters.getGamma() != gamma) {
            this.renderParameters.setGamma(gamma);
            updateScanLineImages();
            updateBscanImage(false);
        }
    }

    public ColorMap getColorMap() {
        return renderParameters.getColorMap();
    }

    public void setColorMap(ColorMap colorMap) {
        if (renderParameters.getColorMap() != colorMap) {
            this.renderParameters.setColorMap(colorMap);
            updateScanLineImages();
            updateBscanImage(false);
        }
    }

    public int getHistorySize() {
        return historySize;
    }

    /**
     * Changing the history size changes both the ring buffer capacity and the per-line width, so
     * the backing image is recreated.
     */
    public void setHistorySize(int historySize) {
        if (this.historySize != historySize) {
            this.historySize = historySize;
            scanLines.setCapacity(historySize);
            updateBscanImage(true);
        }
    }

    private void setInfoLine(EchosounderScanLine mouseEchoScanLine){
        this.mouseEchoScanLine = mouseEchoScanLine;
    }

    public void setInfo(boolean info){
        this.info = info;
    }

    public void setMeausure(boolean measure){
        this.measure = measure;
    }

    public void setZoom(boolean zoom){
        this.zoom = zoom;
    }

    /**
     * A null end point makes drawMeasure show only the start marker.
     */
    public void setMesureDistance(double distance,Point2D start,Point2D end){
        this.measuredDistance = distance;
        this.measuredMouseStart = start;
        this.measuredMouseEnd = end;
    }

    // marking toolbar button clicked/unclicked or mouse button released
    public void setMarking(boolean marking) {
        this.marking = marking;
    }

    // first mouse curser location - used to draw the rectangle
    public void setInitialMarkCoords(double initialX, double initialY) {
        this.initialX = initialX;
        this.initialY = initialY;
    }

    // MRA
    public void setMarkerList(ArrayList<LogMarker> markerList, List<Integer> markerPositionsX) {
        this.markerList = markerList;
        this.markerPositionsX = markerPositionsX;

    }

    /**
     * Draws a 6x6 green square at each measure point and the line between them. The distance label
     * is drawn twice, first in black and then in green one pixel up and right, which gives the
     * text a shadow.
     */
    private void drawMeasure(Graphics g){
        g.setFont(new Font("SansSerif", Font.PLAIN, 11));

        if(measuredMouseStart == null)
            return;

        g.setColor(Color.GREEN);
        g.drawRect((int)measuredMouseStart.getX() - 3,
                (int)measuredMouseStart.getY() - 3, 6, 6);

        if(measuredMouseEnd!=null){
            String measuredDistanceStr = String.format("%1$,.2f", measuredDistance);

            g.drawLine((int)measuredMouseStart.getX(), (int)measuredMouseStart.getY(),
                    (int)measuredMouseEnd.getX(), (int)measuredMouseEnd.getY());

            g.drawRect((int)measuredMouseEnd.getX() - 3,
                    (int)measuredMouseEnd.getY() - 3, 6, 6);

            g.setColor(Color.BLACK);
            g.drawString(measuredDistanceStr + "m", (int)(measuredMouseStart.getX() + measuredMouseEnd.getX())/2 + 3,
                    (int)(measuredMouseStart.getY() + measuredMouseEnd.getY())/2 - 1);

            g.setColor(Color.GREEN);
            g.drawString(measuredDistanceStr + "m", (int)(measuredMouseStart.getX() + measuredMouseEnd.getX())/2 + 4,
                    (int)(measuredMouseStart.getY() + measuredMouseEnd.getY())/2 );
        }
    }

    private void drawInfo(Graphics g){
        if(mouseEchoScanLine!=null){
            // Latitude and longitude are converted from radians to degrees before being formatted
            // as degrees and minutes.
            LocationType loc = new LocationType(Math.toDegrees(mouseEchoScanLine.getLat()), Math.toDegrees(mouseEchoScanLine.getLong()));

            Graphics2D location2d = (Graphics2D)mouseLocationImage.getGraphics();
            location2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            location2d.clearRect(0, 0, mouseLocationImage.getWidth(), mouseLocationImage.getHeight());

            String strDepth = String.format("%1$,.2f", mouseEchoScanLine.getDepth());
            String altitude = String.format("%1$,.2f", mouseEchoScanLine.getAlt());
            location2d.drawString("LAT  : " + CoordinateUtil.dmToLatString(CoordinateUtil.decimalDegreesToDM(loc.getLatitudeDegs())),5,15 );
            location2d.drawString("LONG : " + CoordinateUtil.dmToLonString(CoordinateUtil.decimalDegreesToDM(loc.getLongitudeDegs())),5,26 );
            location2d.drawString("ALT  : " + altitude,5,37);
            location2d.drawString("DEPTH: " + strDepth,5,48);

            g.drawImage(mouseLocationImage, 30, 20, null);
        }
    }

    /**
     * Enlarges the square around the cursor into a view in the bottom-right corner of the panel,
     * and frames the source square. The cursor is clamped so the source square always lies inside
     * the backing image.
     */
    private void drawZoom(Graphics g){

        if(mouseX == -1 && mouseY == -1)
            return;

        if(bscanImage == null)
            return;

        int zoom_box_size = ZOOM_BOX_SIZE;
        int zoom_box_layer_size = ZOOM_LAYER_BOX_SIZE;


        // On short panels the view shrinks to fit. For example, a height of 250 gives a 200-pixel
        // view and a 66-pixel source square, so the magnification stays about 3.
        if(bscanImage.getHeight()<zoom_box_layer_size){
            zoom_box_layer_size = bscanImage.getHeight() - 50;
            zoom_box_size = zoom_box_layer_size/3;
        }

        int X = (int)MathMiscUtils.clamp(mouseX, zoom_box_size/2, bscanImage.getWidth()-zoom_box_size/2);
        int Y = (int)MathMiscUtils.clamp(mouseY, zoom_box_size/2, bscanImage.getHeight()-zoom_box_size/2);

        BufferedImage zoomImage = bscanImage.getSubimage(X-zoom_box_size/2
                , Y-zoom_box_size/2
                , zoom_box_size, zoom_box_size);

        g.drawImage(ImageUtils.getFasterScaledInstance(zoomImage, zoom_box_layer_size,zoom_box_layer_size),
                bscanImage.getWidth()-(zoom_box_layer_size+1),bscanImage.getHeight()-(zoom_box_layer_size+1), null);

        // frame (box) showing the current scale
        g.drawRect(X-zoom_box_size/2
                , Y-zoom_box_size/2
                , zoom_box_size, zoom_box_size);
    }

    /**
     * Draws marks in one of two ways, chosen by the simple class name of the parent or
     * grandparent. In MRA mode it draws the drag rectangle and the stored markers. In the
     * visualizer it draws a dashed vertical line at each scan line whose position matches a mark.
     */
    private void drawMarks(Graphics g2) {
        g2.setFont(new Font("SansSerif", Font.BOLD, 14));
        g2.setColor(Color.WHITE);
        Graphics2D g = (Graphics2D) g2.create();

        // MRA mark
        if (getParent().getParent().getClass().getSimpleName().compareTo("EvoEchoSounderMRAPanel") == 0) {
            // Returns from the whole method, so in MRA mode the drag rectangle is also not drawn
            // while there are no markers.
            if(markerList == null || markerList.isEmpty())
                return;

            if (marking) {
                int x = (int) Math.min(initialX, mouseX);
                int y = (int) Math.min(initialY, mouseY);
                int w = (int) (Math.max(initialX, mouseX)-Math.min(initialX, mouseX));
                int h = (int) (Math.max(initialY, mouseY)-Math.min(initialY, mouseY));
                g2.drawRect(x, y, w, h);
            }

            int i = 0;
            for (LogMarker m : markerList) {
                if(m instanceof EchosounderLogMarker){
                    EchosounderLogMarker slm = (EchosounderLogMarker)m;
                    // Marker coordinates are stored relative to the image size they were made on,
                    // and are rescaled to the current panel size.
                    float scaleX = (float)(getWidth()/slm.imageWidth);
                    float scaleY = (float)(getHeight()/slm.imageHeight);

                    // The marker's x and y are the bottom-right corner of its frame; the frame
                    // extends up and to the left by its width and height, and the label sits 10
                    // pixels above it.
                    int x = markerPositionsX.get(i) + (int) (slm.x * scaleX);
                    int y = (int) (slm.y * scaleY);
                    // selection frame
                    g.setColor(Color.WHITE);
                    g.drawRect((int) (x - slm.w * scaleX), (int) (y - slm.h * scaleY),
                        (int) (slm.w * scaleX), (int) (slm.h * scaleY));
                    g.drawString(m.getLabel(), (int) (x - slm.w * scaleX), (int) (y - slm.h * scaleY) - 10 - 1);
                    g.drawString(m.getLabel(), (int) (x - slm.w * scaleX), (int) (y - slm.h * scaleY) - 10);
                }
                // The index advances for every marker, including ones that are not
                // EchosounderLogMarker, so it stays aligned with markerPositionsX.
                i++;
            }
        }

        // EchoSounder Visualizer
        if (getParent().getClass().getSimpleName().compareTo("EchoSounderVisualizer") == 0) {
            IEchosounderMarker markerEchosounder =
                    (IEchosounderMarker)getParent();

            Vector<MarkElement> marks = markerEchosounder.getMarks();

            if (marks != null && marks.size() > 0) {
                List<EchosounderScanLine> lines = scanLines.copyContents();

                // Uses the same line geometry as updateBscanImage, so x is the left edge of each
                // line's column as drawn.
                int lineWidth = getWidth() / historySize + 1;
                int x = getWidth() - lines.size() * lineWidth;
                int y = getHeight();

                for (EchosounderScanLine line : lines) {
                    LocationType locContact = new LocationType(Math.toDegrees(line.getLat()),
                            Math.toDegrees(line.getLong()));

                    for (MarkElement mark : marks) {
                        // Only the first mark matching a line is drawn, because of the break
                        // below.
                        if(equalLocs(mark.getPosition(),locContact)){
                            g.setColor(Color.WHITE);
                            g.drawString(mark.getId(), x-lineWidth, y-lineWidth - 10 - 1);
                            Stroke dashed = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 0, new float[]{9}, 0);

                            g.setStroke(dashed);
                            g.drawLine(x,0,x, y);

                            break;
                        }                                       

                    }

                    x += lineWidth;
                }
            }
        }
    }

    /**
     * Two locations count as equal when the length of their offset vector is below 0.01.
     */
    private boolean equalLocs(LocationType loc1, LocationType loc2) {
        double[] offsets = loc1.getOffsetFrom(loc2);
        double sum = offsets[0]*offsets[0] + offsets[1]*offsets[1] + offsets[2]*offsets[2];
        double distance = Math.sqrt(sum);
        return distance < 0.01f;
    }


    /**
     * Resets depth, ranges and validity and empties the history; recreating the backing image
     * blanks the display.
     */
    public void clear() {
        depth = 0.0;
        currentRange = 0.0;
        setMaximumRange(0.0);
        isDepthValid = false;
        scanLines.clear();
        updateBscanImage(true);
    }

    @Override
    public void paint(Graphics g) {
        try{
            if (bscanImage != null){
                g.drawImage(bscanImage, 0, 0, null);
            }

            drawRuler((Graphics2D) g);

            if(info)
                drawInfo(g);

            if(measure)
                drawMeasure(g);

            if(zoom){
                Graphics2D gz = (Graphics2D) g.create();
                gz.setColor(Color.WHITE);
                drawZoom(gz);
            }

            drawMarks(g);

            // Child components are painted only in MRA mode, once images have been supplied.
            if(bImages != null) //if the bImages are present we did not draw by EchoSounderVisualizer
                super.paintChildren(g);

        }catch(Exception e){
            e.printStackTrace();
        }

    }


    // # Interaction Management 

    public MeasurePoint measurePoint = new MeasurePoint();

    /**
     * Holds the two ends of a distance measurement, each as a geographic location plus the screen
     * point where it was taken.
     */
    public class MeasurePoint {

        public LocationType locStart = null;

        public LocationType locEnd = null;

        public double mouseXStart;
        public double mouseYStart;

        public double mouseXEnd;
        public double mouseYEnd;

        public void setLocStart(LocationType start,double mouseX,double mouseY){
            locStart = start;

            mouseXStart = mouseX;
            mouseYStart = mouseY;
        }

        public void setLocEnd(LocationType end,double mouseX,double mouseY){
            locEnd = end;

            mouseXEnd = mouseX;
            mouseYEnd = mouseY;
        }

        public LocationType getLocStart(){
            return locStart;
        }

        public LocationType getLocEnd(){
            return locEnd;
        }

        public Point2D getMouseLocStart() {
            return new Point2D.Double(mouseXStart, mouseYStart);
        }

        public Point2D getMouseLocEnd() {
            return new Point2D.Double(mouseXEnd, mouseYEnd);
        }
    }

    /**
     * Leaving MEASURE mode discards any half-finished measurement and hides the measure overlay.
     */
    public void setInteractionMode(InteractionMode imode){

        if(imode != InteractionMode.MEASURE){
            measurePoint = new MeasurePoint();
            setMeausure(false);
        }

        this.imode = imode;

    }


    @Override
    public void mouseDragged(MouseEvent e) {
        // Two possible cases: dragging and info/measuring

        mouseX = e.getX();
        mouseY = e.getY();

        // Updating the line under the cursor on every move or drag keeps the info overlay and the
        // next release working on the current line.
        updateMouseEnteredLine();

    }


    @Override
    public void mouseMoved(MouseEvent e) {
        mouseX = e.getX();
        mouseY = e.getY();

        updateMouseEnteredLine();
    }


    @Override
    public void mouseClicked(MouseEvent e) {

    }


    @Override
    public void mouseEntered(MouseEvent e) {

    }


    @Override
    public void mouseExited(MouseEvent e) {

    }


    @Override
    public void mousePressed(MouseEvent e) {
        // dragging
        mouseX = e.getX();
        mouseY = e.getY();
        updateMouseEnteredLine();

        // The position and the line under the cursor are updated for any button, but the mode
        // actions that follow run only for the left button.
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != InputEvent.BUTTON1_MASK)
            return;

        // for each mode

        if(imode == InteractionMode.INFO){
            setInfo(true);
        }

        if(imode == InteractionMode.MEASURE){
            setMeausure(true);
        }

        // Starts a mark drag; the press position becomes the fixed corner of the rectangle.
        if(imode == InteractionMode.MARK){
            marking = true;
            setMarking(marking);
            // initial cursor location
            initialX = mouseX;
            initialY = mouseY;
            setInitialMarkCoords(initialX, initialY);
        }

    }


    @Override
    public void mouseReleased(MouseEvent e) {
        mouseX = e.getX();
        mouseY = e.getY();

        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != InputEvent.BUTTON1_MASK)
            return;


        // Uses the line found during the last move, press or drag; the release position does not
        // trigger a new lookup.
        EchosounderScanLine currentMouseEchoScanLine = mouseEchoScanLine;
        setInfo(false);

        if(imode == InteractionMode.MEASURE && currentMouseEchoScanLine!=null){
            LocationType loc =
                    new LocationType(Math.toDegrees(currentMouseEchoScanLine.getLat()), Math.toDegrees(currentMouseEchoScanLine.getLong()));

            // Measurement cycles through three states. With no points, the release sets the start
            // and shows it. With a start only, it sets the end. With both, it starts over from
            // this point.
            if(measurePoint!=null){                             
                if(measurePoint.getLocStart() != null && measurePoint.getLocEnd() != null){
                    measurePoint.setLocStart(loc,mouseX, mouseY);
                    measurePoint.setLocEnd(null,mouseX, mouseY);
                }else if(measurePoint.getLocStart() == null && measurePoint.getLocEnd() == null){
                    measurePoint.setLocStart(loc,mouseX, mouseY);

                    setMeausure(true);
                    setMesureDistance(0, measurePoint.getMouseLocStart(), null);
                }else if(measurePoint.getLocStart() != null && measurePoint.getLocEnd() == null){
                    measurePoint.setLocEnd(loc,mouseX, mouseY) ;
                }
            }

            double distance = 0;
            // The distance is recomputed and shown only when both points are set.
            if(measurePoint.getLocStart() != null && measurePoint.getLocEnd() != null){
                distance = measurePoint.getLocStart().getDistanceInMeters(measurePoint.getLocEnd());
                setMesureDistance(distance, measurePoint.getMouseLocStart(), measurePoint.getMouseLocEnd());
            }                
        }
        if(marking && currentMouseEchoScanLine!=null){
            IEchosounderMarker markerEchosounder = null;
            // The mark goes to the visualizer parent or to the MRA grandparent; when both names
            // match, the grandparent wins because it is checked last.
            if (getParent().getClass().getSimpleName().compareTo("EchoSounderVisualizer") == 0) {
                markerEchosounder = (IEchosounderMarker)getParent();   
            }
            if (getParent().getParent().getClass().getSimpleName().compareTo("EvoEchoSounderMRAPanel") == 0) {
                markerEchosounder = (IEchosounderMarker)getParent().getParent();   
            }
            if (markerEchosounder == null)
                return;
            Point2D mouseCoords = new Point2D.Double(mouseX,mouseY);
            Point2D initCoords = new Point2D.Double(initialX,initialY);
            markerEchosounder.addMarker(currentMouseEchoScanLine, currentDiff,mouseCoords,initCoords);

        }
        marking = false;
        setMarking(marking);

    }


    /**
     * @param currentVisibleTiles
     */
    public void setCurrentVisibleTiles(List<EchoSounderTile> currentVisibleTiles){
        // Copies the list, so later changes to the caller's list do not affect mouse matching.
        this.currentVisibleTiles = new ArrayList<EchoSounderTile>(currentVisibleTiles);
    }

    /**
     * Updates the scan line under the mouse cursor, if there is one at this place of the mosaic.
     * Note: mouse listeners are implemented in the panel itself, so the mouse coordinates are
     * matched against the tiles shown on the panel.
     */
    private void updateMouseEnteredLine(){
        // Starts as "no line", so a cursor that matches no column leaves the info line null.
        setInfoLine(null);

        //case when the echo mosaic as the list of the images
        if(getParent().getParent().getClass().getSimpleName().compareTo("EvoEchoSounderMRAPanel") == 0
                && currentVisibleTiles != null && !currentVisibleTiles.isEmpty()){

            // Converts the unscaled layout coordinates to panel pixels, undoing the scaling in
            // updateBscanImageMRA.
            float scaleX = (float)(getWidth())/(float)startWidth;

            //sNum for the multiple-tile case
            int sNum = 1;
            // sNum counts lines across all tiles, so the columns continue from one tile to the
            // next. Each line j spans [currentPanelPos + (sNum - 1) * lineWidth, currentPanelPos +
            // sNum * lineWidth) times scaleX. Each tile must hold at least one line, because
            // get(0) is read first.
            for(EchoSounderTile tileV : currentVisibleTiles){ 
                List<EchosounderScanLine> visibleScanLines = tileV.getScanLines();

                EchosounderScanLine firstEchoLine = visibleScanLines.get(0);
                int firstPos = (int)((currentPanelPos+(sNum-1)*tileV.getLineWidth())*scaleX);

                for (int j = 1; j <= visibleScanLines.size(); j++){

                    EchosounderScanLine currentEchoLine = j < visibleScanLines.size() ? visibleScanLines.get(j) : null;
                    int currentPos = (int)((currentPanelPos+sNum*tileV.getLineWidth())*scaleX);

                    // For example, with currentPanelPos -200, line width 2 and scaleX 1.5, the
                    // first line spans -300 to -297. The last check rejects columns wider than two
                    // unscaled line widths.
                    if(mouseX >= firstPos && mouseX < currentPos && (currentPos-firstPos < tileV.getLineWidth()*2)){
                        currentDiff = currentPos-mouseX;
                        setInfoLine(firstEchoLine);
                        return;
                    }

                    firstEchoLine = currentEchoLine;
                    firstPos = currentPos;

                    sNum = sNum + 1;

                }
            }
        }

        //case where the echo mosaic is constructed by this class
        if (getParent().getClass().getSimpleName().compareTo("EchoSounderVisualizer") == 0) {

            List<EchosounderScanLine> lines = scanLines.copyContents();

            // Same column geometry as updateBscanImage, applied to the lines in the order
            // copyContents returns them.
            int lineWidth = getWidth() / historySize + 1;
            int x = getWidth() - lines.size() * lineWidth;

            for (EchosounderScanLine line : lines) {
                if(mouseX >= x && mouseX < x+lineWidth ){ 
                    setInfoLine(line);
                    return;
                }           

                x += lineWidth;
            }
        }

    }
}
