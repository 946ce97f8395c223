/*
 * Holds one echosounder ping: raw sample values plus time, range, depth and position, and a
 * one-pixel-wide RGB column with one pixel per sample. setRenderParameters colors that column
 * through RenderParameters.apply. getImage scales the column to a requested size for a given
 * display range and fills any space below the data with the color map's lowest color. Lines sort
 * by timestamp.
 */
package de.melsalor.echosounderPanel;

import de.melsalor.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import pt.lsts.neptus.colormap.ColorMap;
import pt.lsts.neptus.util.ImageUtils;

public class EchosounderScanLine implements Comparable<EchosounderScanLine>{
    private long timestamp;
    private double range;
    private double realRange;
    private RenderParameters renderParameters;
    
    /**
     * The array is stored by reference. A change made through getData shows in the image only
     * after the next setRenderParameters.
     */
    private final double data[];
    private final BufferedImage image;

    /**
     * Copies made by the copy constructor share the same ColorMap object.
     */
    public static class RenderParameters {
        private double norm;
        private double gamma;
        private ColorMap colorMap;

        public RenderParameters(double norm, double gamma, ColorMap colorMap) {
            this.norm = norm;
            this.gamma = gamma;
            this.colorMap = colorMap;
        }
        
        public RenderParameters(RenderParameters other){
            this.norm = other.norm;
            this.gamma = other.gamma;
            this.colorMap = other.colorMap;
        }
        
        public Color apply(double value){
            // A norm of 0 skips the division and returns the map's color at 1.
            if(norm == 0)
                return colorMap.getColor(1);
            
            // For example, norm 3000, gamma 1 and value 1500 give 0.5, and gamma 2 gives 0.25.
            // Results above 1 are clamped after the power is applied.
            double result = value/norm;
            result = Math.pow(result, gamma);
            return colorMap.getColor(Util.trimValue(result, 0, 1));
        }

        public double getNorm() {
            return norm;
        }

        public void setNorm(double norm) {
            this.norm = norm;
        }

        public double getGamma() {
            return gamma;
        }

        public void setGamma(double gamma) {
            this.gamma = gamma;
        }

        public ColorMap getColorMap() {
            return colorMap;
        }

        public void setColorMap(ColorMap colorMap) {
            this.colorMap = colorMap;
        }

    }

    private double depth = 0;
    private double longtitude = 0;
    private double latitude = 0;
    private double altitude = 0;
    /**
     * getImage reads this value; the three-argument constructor leaves it at this default.
     */
    private int samplingRate = 31250;
    
    public EchosounderScanLine(long timestamp, double range, double[] data, int samplingRate) {
        this.timestamp = timestamp;
        this.range = range;
        this.data = data;
        image = new BufferedImage(1, data.length, BufferedImage.TYPE_INT_RGB);
        this.samplingRate = samplingRate;
    };
    
    public EchosounderScanLine(long timestamp, double range, double[] data) {
        this.timestamp = timestamp;
        this.range = range;
        this.data = data;
        image = new BufferedImage(1, data.length, BufferedImage.TYPE_INT_RGB);
    };

    public Image getImage(int height, int width, double range) {
        
        if(height<=0 || width<=0 || range <= 0)
            return null;
        
        // The data span uses half the sample count and a sound speed fixed at 1500. lineHeight is
        // that span's share of height; for example, span 15, range 30 and height 400 give 200.
        double effectiveRange = Util.samplesToMeters(data.length/2, this.samplingRate, 1500);
        int lineHeight = (int) (effectiveRange / range * height);
        
        Image s = ImageUtils.getScaledImage(image, width, lineHeight, true);
        Image scaledLineImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D) scaledLineImage.getGraphics();
        g.drawImage(s, 0, 0, null);
            
        // When the span exceeds range, lineHeight exceeds height and the scaled column is cut off
        // at the bottom.
        if(lineHeight < height){
            Rectangle2D rect = new Rectangle2D.Double(0, lineHeight, width, height-lineHeight);
            g.setColor(getRenderParameters().getColorMap().getColor(0));
            g.fill(rect);
        }
        g.dispose();
        return scaledLineImage;
    }
    
    /**
     * Requires renderParameters to be set, and builds one copy of them per pixel.
     */
    protected void updateImage() {
        for (int i = 0; i < data.length; i++) {
            image.setRGB(0, i, getRenderParameters().apply(data[i]).getRGB());
        }
    }
    
    @Override
    public int compareTo(EchosounderScanLine other) {
        return Long.compare(getTimestamp(), other.getTimestamp());
    }
    
    public double getRange() {
        return range;
    }

    public void setRange(double range) {
        this.range = range;
    }
    
    public void setRealRange(double range) {
        this.realRange = range;
    }
    
    public double getRealRange(){
        return this.realRange;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public RenderParameters getRenderParameters() {
        // Returns a copy, so callers cannot change the parameters in use. It throws
        // NullPointerException if no parameters were ever set.
        return new RenderParameters(this.renderParameters);
    }

    public void setRenderParameters(RenderParameters renderParameters) {
        // The caller's object is kept as is and the whole column is recolored immediately. Later
        // changes to that object take effect only on the next updateImage.
        this.renderParameters = renderParameters;
        updateImage();
    }

    public void setDepth(double depth){
        this.depth = depth;
    }
    
    public double getDepth(){
        return this.depth;
    }
    
    public void setLat(double lat){
        this.latitude = lat;
    }
    
    public void setLong(double lon){
        this.longtitude = lon;
    }
    
    public double getLat(){
        return this.latitude;
    }
    
    public double getLong(){
        return this.longtitude;
    }
    
    public void setAlt(double alt){
        this.altitude = alt;
    }
    
    public double getAlt(){
        return this.altitude;
    }
    
    public double[] getData(){
        return this.data;
    }
}
