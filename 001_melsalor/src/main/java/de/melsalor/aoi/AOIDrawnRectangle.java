package de.melsalor.aoi;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.io.Serializable;

import javax.swing.JPanel;

/**
 * Serializable AOI outline. The animation task, graphics copy and panel are transient and are null
 * after deserialization. The animation task is created again when it is first needed.
 */
public class AOIDrawnRectangle implements Serializable{
    public static final long serialVersionUID = 2;
    public int rSize = 50;                              // default rectangle width/height
    private float stroke = 2.0f;                        // rectangle bound line width

    private Rectangle resizedRect = null;               // recorded manually resized AOI boundary rectangle
    private Rectangle lastDrawnRect = new Rectangle();  // last drawn AOIDraw rectangle

    public Color initColor = Color.BLUE;                // used by default rectangle
    public Color selectionColor = Color.GREEN;          // used by selected rectangle
    public boolean selected = false;                // true if label is selected

    private int centerSize = 6;                         // center marker square side size

    public boolean resizing = false;                    // true to mark rectangle corners

    public boolean animated = false;                    // true to draw animated boundary for selected AOI mark
    private static final long MIN_REDRAW_INTERVAL = 100;
    private Font font = new Font("TimesRoman", Font.PLAIN, 10);
    private boolean initialized = false;

    private transient AnimatedRectTask animatedTask = null;
    private transient Graphics2D g2d = null;
    private transient JPanel panel = null;

    public AOIDrawnRectangle(boolean ani) {
        animated = ani;
    }

    // draw resized main rectangle and its center
    public void draw(Graphics2D g2, int x, int y, AOIObject.RECT_TYPE type, Color markColor, int w) {
        g2.setFont(font);

        Rectangle aoiRect = resizedRect;

        g2.setColor(markColor);

        lastDrawnRect.setBounds(x, y,aoiRect.width,aoiRect.height);

        // 60-pixel dashes with 60-pixel gaps; a RESIZED rectangle is drawn solid.
        Stroke rectDash = new BasicStroke(w, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_BEVEL, 0, new float[] { 60 }, 0);   // big dashes

        if (type == AOIObject.RECT_TYPE.RESIZED) {  // check if we resize rect
            rectDash = new BasicStroke(w);          // draw line rectangle
        }

        g2.setStroke(rectDash);
        g2.drawRect(x, y, aoiRect.width, aoiRect.height);

        g2.setStroke(new BasicStroke(w));           // draw center square
        // Centre marker, e.g. width 50 at x 10 gives 10 + 25 - 3 = 32 for a 6-pixel square.
        g2.drawRect(x + aoiRect.width / 2 - centerSize / 2, y + aoiRect.height / 2 -  centerSize / 2, centerSize, centerSize);
    }

    public void setPanel(JPanel p) {
        panel = p;
    }

    // draw rectangle - can be resized/dash line
    public void repaint(Graphics2D g2, int x, int y,  AOIObject.RECT_TYPE type, String loName, String alName) {
        g2.setFont(font);

        Rectangle aoiRect = resizedRect;
        if (selected) {
            g2.setColor(selectionColor);
        } else {
            g2.setColor(initColor);
        }

        // A separate copy is kept for the animation task, so its changes do not affect the
        // caller's Graphics2D.
        g2d = (Graphics2D) g2.create();
        lastDrawnRect.setBounds(x - aoiRect.width / 2 , y - aoiRect.height / 2, aoiRect.width, aoiRect.height);

        if (animated) {
            if (animatedTask == null)
                animatedTask = new AnimatedRectTask(stroke);

            // The animated path returns before the dashed outline, corners and label are drawn.
            animatedTask.animate(this, panel, g2d, this.lastDrawnRect);

            return;
        }

        Stroke rectDash = new BasicStroke(stroke, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_BEVEL, 0, new float[] { 9 }, 0);   // small dashes

        if (type == AOIObject.RECT_TYPE.RESIZED) {  // check if we resize rect
            rectDash = new BasicStroke(stroke);     // draw solid line rectangle
        }

        g2.setStroke(rectDash);

        g2.drawRect(x - aoiRect.width / 2, y - aoiRect.height / 2, aoiRect.width, aoiRect.height);

        int centerSize = 6;
        g2.setStroke(new BasicStroke(stroke));
        g2.drawRect(x - centerSize / 2, y - centerSize / 2, centerSize, centerSize);

        // mark corners
        if (resizing) {
            drawMarkedCorners(g2, initColor);
        }

        // draw label right above resized rectangle
        String label = alName + ": " + loName;
        g2.getFontMetrics().stringWidth(label);

        g2.setColor(Color.WHITE);
        // Only alName is drawn, 5 pixels above the top edge.
        g2.drawString(alName, x - aoiRect.width / 2, y - aoiRect.height / 2 - 5);
    }

    // resize rectangle from start to snd points and remember rect
    public void resizeCenter(Point pStart, Point pEnd) {
        int x = Math.min(pStart.x, pEnd.x); // find left side of rectangle
        int y = Math.min(pStart.y, pEnd.y); // find top side of rectangle
        int w = Math.abs(pStart.x - pEnd.x); // find width of rectangle
        int h = Math.abs(pStart.y - pEnd.y); // find height of rectangle

        // The rectangle is centred on the minimum corner and extends by the drag distance each
        // way. For example, (100,100) to (120,110) gives (80,90,40,20).
        resizedRect = new Rectangle(x - w, y - h, w * 2, h * 2);
    }

    public void resizeLeftTop(Point pStart, Point pEnd) {
        int x = Math.min(pStart.x, pEnd.x); // find left side of rectangle
        int y = Math.min(pStart.y, pEnd.y); // find top side of rectangle
        int width = Math.abs(pStart.x - pEnd.x); // find width of rectangle
        int height = Math.abs(pStart.y - pEnd.y); // find height of rectangle

        // min and abs give a positive size for any drag direction.
        resizedRect = new Rectangle(x, y, width, height);
    }

    public void setFont(Font f) {
        font = f;
    }

    public int drawLabelName(Graphics2D g2, int x, int y, String loName, String alName, Color markColor) {
        String label = alName + ": " + loName;
        int strWidth = g2.getFontMetrics().stringWidth(label);
        Rectangle aoiRect = resizedRect;

        g2.setColor(Color.WHITE);
        g2.drawString(label, x + 5, y + 30);

        return strWidth;
    }

    public int drawConfMarker(Graphics2D g2, int x, int y, String str, Color markColor) {
        g2.setFont(font);

        Rectangle aoiRect = lastDrawnRect;
        g2.setColor(markColor);

        // draw label
        int strWidth = g2.getFontMetrics().stringWidth(str);

        g2.drawString(str, x + 5, y + 30);

        return strWidth;
    }

    /**
     * The 10-pixel squares are centred on the corners of lastDrawnRect, so they match the last
     * draw or repaint call.
     */
    public void drawMarkedCorners(Graphics2D g2, Color markColor) {
        g2.setColor(markColor);

        int markSize = 10;
        Rectangle aoiRect = lastDrawnRect;
        g2.setStroke(new BasicStroke(stroke));
        g2.fillRect(aoiRect.x - markSize / 2, aoiRect.y - markSize / 2, markSize, markSize); // draw left top corner
        g2.fillRect(aoiRect.x + aoiRect.width - markSize / 2, aoiRect.y - markSize / 2, markSize, markSize); // draw right top corner
        g2.fillRect(aoiRect.x - markSize / 2, aoiRect.y + aoiRect.height - markSize / 2, markSize,markSize); // draw left bottom corner
        g2.fillRect( aoiRect.x + aoiRect.width - markSize / 2, aoiRect.y + aoiRect.height - markSize / 2, markSize, markSize);  // draw right bottom corner
    }

    // create resized rectangle by given screen point
    public void createRectangle(Point mousePoint, int w, int h) {
        resizedRect = new Rectangle(mousePoint.x, mousePoint.y, w, h);
        initialized = true;
    }

    // create resized rectangle by given screen point by rSize
    public void createDefault(Point mousePoint) {
        // Centres an rSize square on the point. For example, (200,150) with rSize 50 gives
        // (175,125,50,50).
        resizedRect = new Rectangle(mousePoint.x - rSize / 2, mousePoint.y - rSize / 2, rSize, rSize);
        initialized = true;
    }

    // return last drawn rectangle
    public Rectangle getRectangle() {
        // The same object is changed in place by every draw, so callers hold a live reference.
        return  lastDrawnRect;
    }

    // return resized rectangle
    public Rectangle getCalcRectangle() {
        return resizedRect;
    }
}
