/*
 * Draws one echo profile as a vertical trace, with sample index running down the panel and
 * amplitude running right. setBScanData moves new samples onto the Swing event thread, crops or
 * pads them to the display range, and finds the strongest sample. paintComponent then draws the
 * trace, a dashed depth line set by setDepth, a dashed line at the 90 percent amplitude mark, and
 * a translucent band over the strongest sample.
 */
package de.melsalor.echosounderPanel;

import de.melsalor.util.Util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BScanPanel extends JPanel {

    private double[] bScanData = null;
    private double displayRange = 0;
    private double depth = 0;
    private static final double MAX_FACTOR = 0.9;
    private double soundSpeed = 150000;
    private int samplingRate = 31250;
    /**
     * Index of the first sample that holds the largest positive value. It stays 0 when no sample
     * is above zero.
     */
    private int maxIndex;

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.fillRect(0, 0, this.getWidth(), this.getHeight());

        if (bScanData == null || bScanData.length <= 0) {
            return;
        }

        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double max = Util.max(bScanData);

        // The largest sample lands at 90 percent of the width. An all-zero or all-negative profile
        // gets scale 0 and collapses onto the left edge.
        double xScale = max > 0 ? getWidth() * MAX_FACTOR / max : 0;
        double yScale = getHeight() / (double) bScanData.length;

        Path2D.Double plot = new Path2D.Double();
        plot.moveTo(0, 0);
        for (int i = 0; i < bScanData.length; i++) {
            plot.lineTo(bScanData[i] * xScale, i * yScale);
        }

        g2d.setStroke(new BasicStroke(1.5f));
        g2d.setColor(Color.ORANGE.darker());
        g2d.draw(plot);

        Stroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[]{5, 5}, 0);
        g2d.setStroke(dashed);

        g2d.setColor(Color.WHITE);
        g2d.setFont(g2d.getFont().deriveFont(Font.BOLD));
        int depthIdx = getDepthIndex(depth, soundSpeed, samplingRate);
        int yDepth = (int) (depth / this.displayRange * getHeight());
        int xMax = (int) (getWidth() * MAX_FACTOR);

        g2d.drawLine(0, yDepth, getWidth(), yDepth);
        g2d.drawLine(xMax, 0, xMax, getHeight());
        
        // Highlight the band of the strongest sample
        int st = (int) (0.5*Util.samplesToMeters(maxIndex, samplingRate, soundSpeed) / displayRange * getHeight());
        // Halving undoes the doubling in getDepthIndex, so the band covers the span from sample
        // maxIndex to the next sample, on the same scale as the depth line.
        int ed = (int) (0.5*Util.samplesToMeters(maxIndex+1, samplingRate, soundSpeed) / displayRange * getHeight());
        final Color c = g2d.getColor();
        g2d.setColor(Util.applyTransparency(c, 0.5));
        g2d.fillRect(0, st, this.getWidth(), ed-st);
        g2d.setColor(c);

        String maxStr = String.format("%.0f", max);

        int maxTextWidth = g2d.getFontMetrics().stringWidth(maxStr);
        g2d.drawString(maxStr, xMax - maxTextWidth - 3, 10);

        // The label goes 10 px above the line unless that would put it above y=10, in which case
        // it goes 3 px below. For example, yDepth 15 gives 18 and yDepth 40 gives 30.
        int yDepthStr = (yDepth - 10) < 10 ? (yDepth + 3) : (yDepth - 10);
        g2d.drawString(String.format("%d (%.2f m)", depthIdx, depth), 3, yDepthStr);
       
    }

    private int getDepthIndex(double depth, double soundSpeed, int samplingRate) {
        return Util.metersToSamples(2 * depth, samplingRate, soundSpeed);
    }

    public void clear() {
        this.displayRange = 0;
        this.bScanData = null;
    }

    public void setDepth(double depth) {
        this.depth = depth;
    }

    public void setBScanData(final double[] data, final double displayRange, final double soundSpeed, final int samplingRate) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                BScanPanel.this.soundSpeed = soundSpeed;
                // All fields are written together on the event thread, so a paint never sees a mix
                // of old and new values. A displayRange of 2 is shown as 5.
                BScanPanel.this.displayRange = (displayRange == 2) ? 5 : displayRange;
                BScanPanel.this.samplingRate = samplingRate;
                double effectiveRange = Util.samplesToMeters(data.length/2, samplingRate, soundSpeed);
                // Crops or zero-pads the profile to cover exactly the display range. With 1000
                // samples, an effective range of 10 and a displayRange of 5, size is 500 and the
                // first 500 samples are kept. With a displayRange of 20, size is 2000 and the last
                // 1000 entries stay 0.
                int size = (int) (data.length * BScanPanel.this.displayRange / effectiveRange);
                BScanPanel.this.bScanData = new double[size];
                System.arraycopy(data, 0, BScanPanel.this.bScanData, 0, Math.min(size, data.length));
                double maxVal =0;
                maxIndex = 0;
                for(int index =0; index < bScanData.length; index++){
                    // The strict comparison keeps the first of several equal maxima.
                    if(bScanData[index] > maxVal){
                        maxIndex = index;
                        maxVal = bScanData[index];
                    }
                }
            }
        });
    }

}
