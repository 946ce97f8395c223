package de.melsalor.evocolormap;

import java.util.function.Function;

import pt.lsts.neptus.colormap.ColorMap;

/**
 * How the colormap circles are drawn: colour map, radius, image resolution (pixels per metre) and the value limits.
 */
public class EvoColorMapCircleParams {

    public ColorMap colorMap;
    public double radius;
    // radius in metres for an altitude, the fixed radius when null
    public Function<Double, Double> radiusFunction;
    public double imageResolution;
    public float lowestValue;
    public float highestValue;
    // fraction by which filtered values may widen the limits
    public float percentMaxVal = 0;
    // limits of the median-filtered values
    float lowestFilteredValue;
    float highestFilteredValue;

    public EvoColorMapCircleParams(ColorMap colorMap, double radius, Function<Double, Double> radiusFunction,
            double imageResolution, float lowestValue, float highestValue) {
        this.colorMap = colorMap;
        this.radius = radius;
        this.radiusFunction = radiusFunction;
        this.imageResolution = imageResolution;
        this.lowestValue = lowestValue;
        this.highestValue = highestValue;
        setFilteredValues(highestValue, lowestValue);
    }

    public EvoColorMapCircleParams(ColorMap colorMap, double radius, Function<Double, Double> radiusFunction,
            double imageResolution, float highestValue, float lowestValue, float percentMaxVal) {
        this(colorMap, radius, radiusFunction, imageResolution, lowestValue, highestValue);
        this.percentMaxVal = percentMaxVal;
    }

    public void setFilteredValues(float highestValue, float lowestValue) {
        highestFilteredValue = highestValue;
        lowestFilteredValue = lowestValue;
    }
}
