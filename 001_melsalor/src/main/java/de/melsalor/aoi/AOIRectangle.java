/*
 * AOIRectangle is a drawn area of interest with its own metadata: a creation date string, tag,
 * name, picked line timestamp, time and geo coordinates, and a confidence value. createDefault
 * stores the anchor point that resize later hands to resizeCenter, so createDefault has to run
 * before resize. The time coordinates feed both the JSON export and the HTML info text, and each
 * of those returns early while the coordinates are unset.
 */
package de.melsalor.aoi;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AOIRectangle extends AOIDrawnRectangle implements Serializable
{
    public static final long serialVersionUID = 2L;
    protected AOIObject.RECT_TYPE rect_type = AOIObject.RECT_TYPE.DEFAULT;

    /**
     * Set once in the constructor from the current time in the default time zone, formatted as
     * day/month/year with 24-hour time, and never changed afterwards.
     */
    private String date = null;
    /**
     * Stays "NONE" until setTag finds a matching dictionary key.
     */
    private String tag = "NONE";
    private String name = "";
    private long lineTimestamp;

    /**
     * Read as four entries in getInfo's order: top-left Y (ms), top-left X (us), bottom-right Y,
     * bottom-right X.
     */
    private ArrayList<Long> timeCoordinates;
    private ArrayList<Double> geoCoordinates;
    private ArrayList<Long> centerTimeCoordinates;
    // anchor point set by createDefault, used as the fixed center when resizing
    private Point centerP = null;
    public double confidenceLevel = 0.0;
    public Rectangle2D.Double relativeCorners;

    public AOIRectangle(long lineTimestamp, boolean animated)
    {
        super(animated);
        Date dateT = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        date = dateFormat.format(dateT);
        this.lineTimestamp = lineTimestamp;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void setType(AOIObject.RECT_TYPE type)
    {
        this.rect_type = type;
    }

    public void setResizing(boolean resizing)
    {
        this.resizing = resizing;
    }

    public void setRectanglePosition(ArrayList<Long> timeCoordinates)
    {
        this.timeCoordinates = timeCoordinates;
    }

    public void setGeoRectanglePosition(ArrayList<Double> geoCoordinates)
    {
        this.geoCoordinates = geoCoordinates;
    }

    public ArrayList<Long> getRectanglePosition()
    {
        return this.timeCoordinates;
    }

    public ArrayList<Double> getGeoRectanglePosition()
    {
        return this.geoCoordinates;
    }

    public void setCenterPosition(ArrayList<Long> ctimeCoordinates)
    {
        this.centerTimeCoordinates = ctimeCoordinates;
    }

    public ArrayList<Long> getCenterPosition()
    {
        return this.centerTimeCoordinates;
    }

    public void setLineTimestamp(long lineTimestamp)
    {
        this.lineTimestamp = lineTimestamp;
    }

    public long getLineTimestamp()
    {
        return this.lineTimestamp;
    }

    /**
     * The match is exact and case-sensitive against the TAGDictionary keys, and the stored value
     * is the dictionary's own key string; an unknown name leaves the current tag unchanged.
     */
    public void setTag(String tagName)
    {
        for (String ctag : TAGDictionary.tags().keySet())
        {
            if (tagName.compareTo(ctag) == 0)
            {
                this.tag = ctag;
                return;
            }
        }
    }

    public String getTag()
    {
        return this.tag;
    }

    public String getDate()
    {
        return date;
    }

    /**
     * Supplies the stored rectangle type and tag to the inherited repaint overload, so callers
     * only give position and label.
     */
    public void repaint(Graphics2D g, int x, int y, String label)
    {
        repaint(g, x, y, this.rect_type, label, this.tag.toString());
    }

    /**
     * centerP is set only by createDefault, so a resize before it passes null as the fixed point.
     */
    public void resize(Point pEnd)
    {
        resizeCenter(centerP, pEnd);
    }

    @Override
    public void createDefault(Point p)
    {
        centerP = p;
        super.createDefault(p);
    }


    /**
     * Returns null instead of obj when no coordinates are set, so callers must check the result;
     * otherwise it needs at least four entries or get throws IndexOutOfBoundsException. Example:
     * [100, 2500, 300, 4800] is stored as ["100","2500","300","4800"] under "time_coordinates".
     */
    public JSONObject addTimeCoordinatesInfo(JSONObject obj)
    {
        if (this.timeCoordinates == null)
        {
            return null;
        }
        JSONArray time_coordinates = new JSONArray();
        time_coordinates.add(this.timeCoordinates.get(0).toString());
        time_coordinates.add(this.timeCoordinates.get(1).toString());
        time_coordinates.add(this.timeCoordinates.get(2).toString());
        time_coordinates.add(this.timeCoordinates.get(3).toString());
        obj.put("time_coordinates", time_coordinates);

        return obj;
    }

    /**
     * Gives an empty string while coordinates are unset; width and height come from getRectangle,
     * truncated to int, and the &#8195 em spaces line up the "Top left" label with "Bottom right".
     */
    public String getInfo()
    {
        if (this.timeCoordinates == null)
        {
            return "";
        }

        Rectangle  rect = this.getRectangle();
        int        width = (int)rect.getWidth();
        int        height = (int)rect.getHeight();

        return  "  <b>Picked: </b>" + Long.toString(this.lineTimestamp) + "<br><br>" +
                "  <b><u>AOI Rect Time Coordinates (Y,ms), (X,us) </u></b><br>" +
                "  <b>Top left&#8195&#8195&#8195: </b>" + Long.toString(this.timeCoordinates.get(0)) + " : "
                + Long.toString(this.timeCoordinates.get(1)) + "<br>" +
                "  <b>Bottom right: </b>" + Long.toString(this.timeCoordinates.get(2)) + " : "
                + Long.toString(this.timeCoordinates.get(3)) + "<br><br>" +
                        "  <b><u>Thumbnail Image size (Pixels)</u></b><br>" +
                        "  <b>Width : </b>" + Integer.toString(width) + " <span style=\"padding-left: 4px;\">" +
                                           "   <b>Height: </b>" + Integer.toString(height) + " <br><br>";
    }

}
