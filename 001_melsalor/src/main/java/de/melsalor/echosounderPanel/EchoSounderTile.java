/*
 * Collects scan lines and an RGB strip image for one slice of the echogram. updateImage appends
 * rendered images left to right from a running cursor, and getSubImage crops the strip to the
 * lines recorded up to a given time. Position, timestamp and line width are set by the caller and
 * only stored here.
 */
package de.melsalor.echosounderPanel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class EchoSounderTile {

    private BufferedImage tileImage;
    private long timeStamp;
    private List<EchosounderScanLine> scanlines;
    private int x;
    private int currentX = 0;
    private int lineWidth; 
    
    public EchoSounderTile(int height) {
        this.scanlines = new ArrayList<>();
        // The image is 256 by 256 pixels until setSize replaces it.
        tileImage = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
    }

    public void setSize(int width, int height){
        if(height<=0 || width<=0)
            return;
        // The new blank image discards everything drawn so far, but currentX keeps its value. Call
        // clearX to restart at the left edge.
        tileImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }
    
    public void setTimeSpamp(long timeStamp){
        this.timeStamp = timeStamp;
    }
    
    public long getTimestamp(){
        return this.timeStamp;
    }
    
    public void setX(int x){
        this.x = x;
    }
    
    public int getX(){
        return this.x;
    }
    
    public void addScanLine(EchosounderScanLine line){
        this.scanlines.add(line);
    }
    
    public List<EchosounderScanLine> getScanLines(){
        return this.scanlines;
    }
    
    public int getLineSize(){
        return this.scanlines.size();
    }
    
    public void setLineWidth(int lineWidth){
        this.lineWidth = lineWidth;
    }
    
    public int getLineWidth(){
        return this.lineWidth;
    }
    
    /**
     * @return the part of the tile image holding the lines up to the given time, or null if it holds none
     */
    public BufferedImage getSubImage(long timeStamp){
        // Counting stops at the first later line, so the lines must be in time order. For example,
        // lineWidth 3 and lines at 10, 20 and 30 with timestamp 25 give width 6.
        int subWidth=0;
        for(EchosounderScanLine line: this.scanlines){
            if(line.getTimestamp()>timeStamp)
                break;
            subWidth+=this.lineWidth;
        }
        subWidth = Math.min(subWidth, tileImage.getWidth());
        if(subWidth<=0)
            return null;
        // getSubimage shares pixels with the tile, so later drawing also shows in the returned
        // image.
        return tileImage.getSubimage(0, 0, subWidth, tileImage.getHeight());
    }
    
    public BufferedImage getImage() {
        return tileImage;
    }

    public void clearX() {
        this.currentX = 0;
    }

    public void updateImage(BufferedImage image) {
        if(image==null)
            return;
        Graphics2D g = (Graphics2D) tileImage.getGraphics();
        g.clearRect(currentX, 0, image.getWidth(), image.getHeight());
        g.drawImage(image, currentX, 0, null);
        currentX += image.getWidth();
        g.dispose();
    }
}
