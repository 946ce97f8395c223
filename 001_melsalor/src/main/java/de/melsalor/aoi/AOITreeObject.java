/*
 * AOITreeObject is a node that pairs a display name with a parent AOIObject and, when built with
 * the full constructor, a rectangle, a tag and the parent's vehicle ID.
 */
package de.melsalor.aoi;

public class AOITreeObject
{
    private String name = "";
    private String tag = "";
    private String vehicleID = "";
    private AOIObject aliasParent;
    private AOIRectangle aoiRectangle;

    public AOITreeObject(AOIObject aoi, AOIRectangle aoiRectangle, String name, String tag)
    {
        this.aliasParent = aoi;
        this.name = name;
        this.tag = tag;
        // The vehicle ID is copied once here, and with a null parent it keeps its empty default.
        if (aoi != null)
        {
            this.vehicleID = aoi.getVehicleID();
        }
        this.aoiRectangle = aoiRectangle;
    }

    /**
     * Leaves tag and vehicleID as empty strings and the rectangle null.
     */
    public AOITreeObject(AOIObject aoi, String name)
    {
        this.aliasParent = aoi;
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    };

    public String getTag()
    {
        return this.tag;
    };

    public String getVehicleID()
    {
        return this.vehicleID;
    };

    public AOIObject getAliasParent()
    {
        return this.aliasParent;
    };

    public AOIRectangle getAoiRectangle()
    {
        return this.aoiRectangle;
    };
}
