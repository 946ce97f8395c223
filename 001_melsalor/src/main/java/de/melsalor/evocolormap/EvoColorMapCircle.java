package de.melsalor.evocolormap;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import pt.lsts.neptus.mp.SystemPositionAndAttitude;

/**
 * A value logged at a vehicle state, drawn as a disc coloured by its value. The parameters and the image are not
 * serialized: they are set again after reading.
 */
public class EvoColorMapCircle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String system;
    long timestampMillis;
    public float value;
    public SystemPositionAndAttitude state;
    private boolean filtered = false;
    transient EvoColorMapCircleParams params;
    private transient BufferedImage circleImage;

    public EvoColorMapCircle(String system, long timestampMillis, double value, SystemPositionAndAttitude state,
            EvoColorMapCircleParams params) {
        this.system = system;
        this.timestampMillis = timestampMillis;
        this.value = (float) value;
        this.state = state;
        this.params = params;
    }

    public EvoColorMapCircle(EvoColorMapCircle other) {
        this(other.system, other.timestampMillis, other.value, other.state, other.params);
        filtered = other.filtered;
    }

    public SystemPositionAndAttitude getState() {
        return state;
    }

    public String getMainSystem() {
        return system;
    }

    /** @return the radius of the disc in metres */
    public double getWholeRange() {
        if (params.radiusFunction == null)
            return params.radius;
        return params.radiusFunction.apply(state.getAltitude());
    }

    /** @return pixels per metre */
    public double getImageResolution() {
        return params.imageResolution;
    }

    public BufferedImage getCircleImage() {
        return circleImage;
    }

    /**
     * Draws the disc, coloured at the value normalised between the limits (the filtered limits for a filtered value).
     */
    public void generateCircleImage() {
        float lowest = filtered ? params.lowestFilteredValue : params.lowestValue;
        float highest = filtered ? params.highestFilteredValue : params.highestValue;
        double r = getWholeRange() * getImageResolution();
        int size = Math.max(1, (int) Math.ceil(2 * r) + 1);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(params.colorMap.getColor((value - lowest) / (highest - lowest)));
        g.fill(new Ellipse2D.Double(size / 2.0 - r, size / 2.0 - r, 2 * r, 2 * r));
        g.dispose();
        circleImage = img;
    }

    public void setParams(EvoColorMapCircleParams params) {
        if (this.params != params)
            circleImage = null;
        this.params = params;
    }

    public void setFiltered(boolean filtered) {
        if (this.filtered != filtered)
            circleImage = null;
        this.filtered = filtered;
    }
}
