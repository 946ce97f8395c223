/*
 * Shows a background image under a set of AOI markers and lets the user zoom with the mouse wheel
 * and pan by dragging. drawBackground scales the image to the pane, puts it on a JLabel in the
 * default layer and calls drawAOIs, which adds one AOIEditorMarker per area in the modal layer
 * above it: red for detected areas, blue for user-selected ones. Panel positions follow panel =
 * image * scale + origin, with AOI coordinates stored as fractions of the pane size. scale and
 * originX/originY are the state that zoomImage, moveImage and the painting code read and change.
 * Each paint of the background label recomputes every marker's bounds from that state before
 * drawing the image, and a scale of 0 means this has not been initialized yet.
 */
package de.melsalor.aoi;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;

import pt.lsts.neptus.gui.InfiniteProgressPanel;

public class NavigableLayeredPane extends JLayeredPane implements MouseWheelListener, MouseMotionListener, MouseListener {
    /**
     * Markers currently shown; drawAOIs clears and refills it, and drawBackground returns this
     * same list object.
     */
    ArrayList<AOIEditorMarker> markLabels = new ArrayList<>();
    /**
     * Zoom in percent, kept between MIN_ZOOM_LEVEL and MAX_ZOOM_LEVEL by zoomIn and zoomOut;
     * zoomImage turns it into scale as zoomLevel / 100.
     */
    private int zoomLevel = 100; // Default zoom level
    private int step = 10; // 10% steps
    private int MAX_ZOOM_LEVEL = 1000; // 1000%
    private int MIN_ZOOM_LEVEL = 100; //100%
    private JLabel currentZooLabel = null;
    private BufferedImage bkgImage;

    private double initialScale = 0.0;
    /**
     * Current image-to-panel factor; it stays 0 until initializeParams runs, and the background
     * label's paint uses that 0 as its cue to initialize.
     */
    private double scale = 0.0;
    // Coordinates of the origin of the image
    public int originX = 0, originY = 0;
    /**
     * Last pointer position inside the pane, set by mouseMoved; zoomImage does nothing while it is
     * null, so zooming needs the pointer to have moved over the pane first.
     */
    private Point mousePosition = null;
    private Point lastMousePosition = null;
    /**
     * Screen position of the previous drag event, null between drags.
     */
    private Point mouseDragged = null;

    private JLabel backgroundLabel = null;

    /**
     * When true, dragging does not pan the image.
     */
    public boolean dragNewAOI = false;
    public NavigableLayeredPane() {
        super();
        addMouseWheelListener(this);
        addMouseMotionListener(this);
        addMouseListener(this);
    }

    /**
     * Must be called before the first zoom or zoomInit, because both write to this label without a
     * null check.
     */
    public void setZoomLabel(JLabel currentZooLabel) {
        this.currentZooLabel = currentZooLabel;
    }


    /**
     * Scales the pane width, not the image width, e.g. s = 1.1 on an 800-pixel pane gives 880.
     */
    private int getScreenImageWidth(double s) {
        return (int) (s * getWidth());
    }

    public int getScreenImageWidth() {
        return getScreenImageWidth(scale);
    }

    private int getScreenImageHeight(double s) {
        return (int) (s * getHeight());
    }

    public int getScreenImageHeight() {
        return getScreenImageHeight(scale);
    }

    /**
     * At scale 1 the image is pane-sized, so this puts the origin at 0,0.
     */
    private void centerImage() {
        originX = (getWidth() - getScreenImageWidth()) / 2;
        originY = (getHeight() - getScreenImageHeight()) / 2;
    }

    /**
     * Both factors are fixed at 1, so this always resets to scale 1, zoom 100% and a centered
     * image; it does nothing before a background is set.
     */
    private void initializeParams() {
        if (bkgImage == null)
            return;
        double xScale = 1;
        double yScale = 1;

        initialScale = Math.min(xScale, yScale);

        scale = initialScale;

        zoomLevel = 100;
        centerImage();
    }


    /**
     * Needs the pane to be laid out, since getWidth and getHeight size both the image and the
     * markers; a zero width or height makes resizeImage throw. The label draws the image stretched
     * to scale times the pane size at (originX, originY), so the resized image's own size does not
     * set its on-screen extent.
     */
    public ArrayList<AOIEditorMarker> drawBackground(AOIMap selectedAoiMap, BufferedImage image, InfiniteProgressPanel loader) {
        Graphics2D g2d = image.createGraphics();
        g2d.dispose();
        BufferedImage resizedImage = resizeImage(image, getWidth(), getHeight());
        bkgImage = resizedImage;
        // Create a JLabel to display the background image
        backgroundLabel = new JLabel("Background") {
            @Override
            protected void paintChildren(Graphics g) {
                super.paintChildren(g);
                if (lastMousePosition == null && mousePosition != null) {
                    repaintAOIS();
                }
                lastMousePosition = mousePosition;
                if (scale == 0) {
                    initializeParams();
                    zoomImage();
                }

                repaintAOIS();

                for(int i =0; i < markLabels.size(); i++) {
                    final AOIEditorMarker markLabel = markLabels.get(i);
                    markLabel.checkMarkerBounds();
                }

                g.drawImage(resizedImage, originX, originY, getScreenImageWidth(), getScreenImageHeight(), null);
            }
        };

        backgroundLabel.setBounds(0, 0, getWidth(), getHeight());
        // Add the JLabel (background) to the bottom layer
        add(backgroundLabel, JLayeredPane.DEFAULT_LAYER);

        drawAOIs(selectedAoiMap, getWidth(), getHeight());


        return markLabels;
    }

    /**
     * The exact class comparison keeps the loading panel but would remove a subclass of it;
     * markLabels is left as is until drawAOIs clears it.
     */
    public void removeAllComponents() {
        for (Component c : getComponents()) {
            if (c.getClass() != AOIEditorPanel.CustomInfiniteProgressPanel.class)
                remove(c);
        }
    }


    /**
     * Resets zoom and origin before adding markers, so their positions are computed at scale 1;
     * detected areas are added first, then user-selected ones.
     */
    private void drawAOIs(AOIMap selectedAoiMap, int w, int h) {
        if (selectedAoiMap == null)
            return;
        markLabels.clear();

        initializeParams();
        zoomImage();
        addToLayer(selectedAoiMap.getDetectedAOI(), w, h, Color.red);
        addToLayer(selectedAoiMap.getUserSelectedAOI(), w, h, Color.blue);

    }

    /**
     * Coordinates are x1, y1, x2, y2 as fractions of w and h. For example, {0.1, 0.2, 0.3, 0.5} on
     * an 800 by 600 pane at scale 1 and origin 0 gives p1 (80, 120) and a 160 by 180 marker placed
     * at p1.
     */
    private void addToLayer(ArrayList<AOIJSONUtil.AOIJSONObj> list, int w, int h, Color color) {
        for (int i = 0; i < list.size(); i++) {
            final AOIJSONUtil.AOIJSONObj aoi = list.get(i);
            double[] coords = aoi.getCoordinates();

            Point2D.Double p1 = new Point2D.Double((coords[0] * w), (coords[1] * h));
            Point2D.Double p2 = new Point2D.Double((coords[2] * w), (coords[3] * h));
            p1 = imageToPanelCoords(p1);
            p2 = imageToPanelCoords(p2);
            double wR = Math.abs(p1.x - p2.x);
            double hR = Math.abs(p1.y - p2.y);


            final AOIEditorMarker markLabel = new AOIEditorMarker(this, p1, (int) wR, (int) hR, aoi);
            markLabel.setBackgroundSize(w, h);
            markLabel.setColor(color);
            markLabel.setConfidence((float) aoi.confidence);
            if (!markLabels.contains(markLabel.aoi.label)) {
                markLabels.add(markLabel);
                // Index 0 in the modal layer puts each new marker in front of those already there,
                // and the modal layer sits above the background's default layer.
                add(markLabel, JLayeredPane.MODAL_LAYER, 0);
            }
        }
    }



    /**
     * The comparisons are strict, so an inner rectangle touching an edge of the outer one is not
     * inside; at 100% zoom, where image and pane coincide, no pan passes this test.
     */
    boolean inside(Rectangle outer, Rectangle inner) {
        return inner.x + inner.width < outer.x + outer.width &&
                inner.x > outer.x &&
                inner.y > outer.y &&
                inner.y + inner.height < outer.y + outer.height;
    }


    /**
     * v is the pointer movement reversed, so subtracting it moves the image with the drag. The
     * move is dropped when the shifted image would no longer strictly cover the pane, but markers
     * and pane are repainted either way.
     */
    private void moveImage(double vx, double vy) {
        int originCX = (int) (originX - vx);
        int originCY = (int) (originY - vy);

        Rectangle screen = new Rectangle(0, 0, getWidth(), getHeight());
        Rectangle zoomedImage = new Rectangle(originCX, originCY,
                getScreenImageWidth(), getScreenImageHeight());
        if (inside(zoomedImage, screen)) {
            originX = originCX;
            originY = originCY;
        }

        repaintAOIS();
        repaint();
    }

    /**
     * Keeps the image point under the pointer fixed: it maps the pointer to image coordinates at
     * the old scale, maps that back to the panel at the new scale, and shifts the origin by the
     * difference. For example, with an 800 by 600 pane, pointer (400, 300), origin 0 and scale 1
     * going to 110%, panelP is (440, 330), so the origin becomes (-40, -30) and the 880 by 660
     * image covers the pane.
     */
    public void zoomImage() {
        if (mousePosition == null) return;

        Point2D.Double imageP = panelToImageCoords(new Point2D.Double(mousePosition.getX(), mousePosition.getY()),
                scale, originX, originY);

        double calcScale = ((double) zoomLevel / 100);
        Point2D.Double panelP = imageToPanelCoords(imageP,
                calcScale, originX, originY);
        int originCX = (int) (originX + (mousePosition.x - panelP.x));
        int originCY = (int) (originY + (mousePosition.y - panelP.y));

        Rectangle screen = new Rectangle(0, 0, getWidth(), getHeight());
        Rectangle zoomedImage = new Rectangle(originCX, originCY,
                getScreenImageWidth(calcScale), getScreenImageHeight(calcScale));
        if (inside(zoomedImage, screen)) { // the scaled image covers the whole screen
            originX = originCX;
            originY = originCY;
            scale = calcScale;
        } else { // shift the origin so the scaled image covers the screen again
            scale = calcScale;
            int originResX = originCX;
            int originResY = originCY;

            Rectangle interRect = screen.intersection(zoomedImage);
            // Example: with a pane height of 600 and an image spanning -200..500, the intersection
            // has y 0 and height 500, so the origin moves down by 100 and the image bottom meets
            // the pane bottom.
            if (interRect.y > 0) {
                originResY -= interRect.y;
            } else if (interRect.height > 0) {
                originResY += getHeight() - interRect.height;
            }

            if (interRect.x > 0) {
                originResX -= interRect.x;
            } else if (interRect.width > 0) {
                originResX += getWidth() - interRect.width;
            }

            originX = originResX;
            originY = originResY;
        }

        currentZooLabel.setText(Integer.toString(zoomLevel) + "%");
        repaintAOIS();
        repaint();
    }

    /**
     * Recomputes each marker from its stored fractional coordinates and the current pane size,
     * scale and origin, so markers stay on their image areas after zooming, panning or resizing.
     */
    private void repaintAOIS() {
        for (int i = 0; i < markLabels.size(); i++) {
            final AOIEditorMarker markLabel = markLabels.get(i);

            double[] coords = markLabel.aoi.getCoordinates();

            Point2D.Double p1 = new Point2D.Double((coords[0] * getWidth()), (coords[1] * getHeight()));
            Point2D.Double p2 = new Point2D.Double((coords[2]) * getWidth(), (coords[3]) * getHeight());

            p1 = imageToPanelCoords(p1);
            p2 = imageToPanelCoords(p2);

            double wR = Math.round(Math.abs(p1.x - p2.x));
            double hR = Math.round(Math.abs(p1.y - p2.y));

            markLabel.zoom((int) p1.getX(), (int) p1.getY(), (int) wR, (int) hR, scale);

        }
    }

    /**
     * Only the height is ever reduced. When the width ratio is the smaller one the aspect is kept,
     * e.g. 1600 by 800 into 800 by 600 gives 800 by 400; otherwise the result is the full target
     * size.
     */
    private BufferedImage resizeImage(BufferedImage originalImage, int targetWidth, int targetHeight) {
        double scaleX = (double) targetWidth / originalImage.getWidth();
        double scaleY = (double) targetHeight / originalImage.getHeight();

        // Determine which scale to use (the smaller one)
        if (scaleY > scaleX) {
            targetHeight = (int) (scaleX * originalImage.getHeight());
        }

        BufferedImage resizedImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics2D = resizedImage.createGraphics();
        graphics2D.drawImage(originalImage, 0, 0, targetWidth, targetHeight, null);
        graphics2D.dispose();
        return resizedImage;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (dragNewAOI) return;

        // Screen coordinates keep the deltas independent of the pane's own position.
        Point pC = e.getLocationOnScreen();

        // The first event of a drag only records its position; mouseReleased clears it, so the
        // next drag does not jump from the old position.
        if (mouseDragged == null) {
            mouseDragged = pC;
            return;
        }

        double vx = mouseDragged.getX() - pC.getX();
        double vy = mouseDragged.getY() - pC.getY();
        moveImage(vx, vy);
        mouseDragged = pC;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        mousePosition = e.getPoint();
    }


    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        int notches = e.getWheelRotation();
        Point mouseWheelPoint = e.getLocationOnScreen();
        Point2D.Double zoomOriginP = new Point2D.Double(
                (double) (mouseWheelPoint.x - this.getLocationOnScreen().x) / this.getWidth(),
                (double) (mouseWheelPoint.y - this.getLocationOnScreen().y) / this.getHeight());

        // Without a background nothing happens; a negative rotation zooms in one step, and any
        // other value, including 0, zooms out.
        if (bkgImage == null) return;

        if (notches < 0) {
            zoomIn();
        } else {
            zoomOut();
        }
    }

    /**
     * Resets zoom and origin; markers follow on the repaint, because the background label's paint
     * repositions them.
     */
    public void zoomInit() {
        currentZooLabel.setText(Integer.toString(100) + "%");
        initializeParams();
        repaint();
    }

    /**
     * If the pointer has not yet moved over the pane, zoomLevel changes here but scale and the
     * label do not.
     */
    public void zoomIn() {
        zoomLevel += step;
        if (zoomLevel > MAX_ZOOM_LEVEL) {
            zoomLevel = MAX_ZOOM_LEVEL;
        }
        zoomImage();
    }

    public void zoomOut() {
        zoomLevel -= step;
        if (zoomLevel < MIN_ZOOM_LEVEL) {
            zoomLevel = MIN_ZOOM_LEVEL;
        }
        zoomImage();
    }


    /**
     * The overload without scale and origin uses the current scale and origin.
     */
    public Point2D.Double imageToPanelCoords(Point2D.Double p, double s, double oX, double oY) {
        return new Point2D.Double((p.x * s + oX), (p.y * s + oY));
    }

    public Point2D.Double imageToPanelCoords(Point2D.Double p) {
        return imageToPanelCoords(p, scale, originX, originY);
    }

    /**
     * A factor of 0, the value before initialization, is treated as 1 to avoid dividing by zero.
     */
    public Point2D.Double panelToImageCoords(Point2D.Double p, double s, double oX, double oY) {
        if (s == 0)
            return new Point2D.Double((p.x - oX), (p.y - oY));
        else return new Point2D.Double((p.x - oX) / s, (p.y - oY) / s);
    }

    public Point2D.Double panelToImageCoords(Point2D.Double p) {
        return panelToImageCoords(p, scale, originX, originY);
    }

    @Override
    public void mouseClicked(MouseEvent e) {

    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) { mouseDragged = null; }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }
}
