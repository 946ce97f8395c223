package de.melsalor.sidescan;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import pt.lsts.neptus.util.ImageUtils;

/**
 * A container class for sidescan lines as they are read from the log. The following essential features are implemented for the container:
 * <ul>
 *   <li> the ability to draw on an image whose height is fixed (named <b>desired height</b>) the section <br>
 *   between two Y coordinates from the entire system (named <b>start Y</b> and <b>end Y</b>);
 *   <li> the ability to take out from the enclosed lines a subset of lines based on their timestamp;
 *   <li> the ability to find quickly a line based on its timestamp or nearest its timestamp.
 * <ul/>
 */
public class SidescanLineList implements Iterable<SidescanLine>{
    /**
     * Class-wide default ceiling; each list keeps its own capacity, which must be greater than 0.
     */
    public static int MAX_CAPACITY = Integer.MAX_VALUE;
    private int capacity;
    private boolean useSpeedCorrection;
    private int heightPx;
    private int widthPx;

    /**
     * Rendering options for getImage. maxYUpscalingFactor caps the vertical oversampling used when
     * speed correction is on.
     */
    public static class ImageGenerationParameters {
        public final double maxYUpscalingFactor;
        public final boolean isFixedWidth;
        public final boolean doDrawTimeMarks;
        public final boolean doDrawTimeInTimeMarks;
        public final boolean doDrawRulers;
        public final Color timeMarkColor;
        public final Color rulerColor;
        public final Color locationMarkColor;

        /**
         * Defaults: oversampling up to 5x, fixed width, no time marks, no rulers, all colours
         * white.
         */
        public ImageGenerationParameters() {
            this(5.0, true, false, false, false, Color.WHITE, Color.WHITE, Color.WHITE);
        }

        public ImageGenerationParameters(double maxYUpscalingFactor, boolean isFixedWidth, boolean doDrawTimeMarks, boolean doDrawTimeInTimeMarks, boolean doDrawRulers, Color timeMarkColor, Color rulerColor, Color locationMarkColor) {
            // The colours must be non-null so that equals can call equals on them directly.
            if (rulerColor == null || timeMarkColor == null || locationMarkColor == null) throw new NullPointerException();
            this.maxYUpscalingFactor = maxYUpscalingFactor;
            this.isFixedWidth = isFixedWidth;
            this.doDrawTimeMarks = doDrawTimeMarks;
            this.doDrawTimeInTimeMarks = doDrawTimeInTimeMarks;
            this.doDrawRulers = doDrawRulers;
            this.timeMarkColor = timeMarkColor;
            this.rulerColor = rulerColor;
            this.locationMarkColor = locationMarkColor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ImageGenerationParameters that = (ImageGenerationParameters) o;
            return maxYUpscalingFactor == that.maxYUpscalingFactor &&
                    isFixedWidth == that.isFixedWidth &&
                    doDrawTimeMarks == that.doDrawTimeMarks &&
                    doDrawTimeInTimeMarks == that.doDrawTimeInTimeMarks &&
                    doDrawRulers == that.doDrawRulers &&
                    timeMarkColor.equals(that.timeMarkColor) &&
                    rulerColor.equals(that.rulerColor) &&
                    locationMarkColor.equals(that.locationMarkColor);
        }

        @Override
        public int hashCode() {
            return Objects.hash(maxYUpscalingFactor, isFixedWidth, doDrawTimeMarks, doDrawTimeInTimeMarks, doDrawRulers, timeMarkColor, rulerColor, locationMarkColor);
        }

        @Override
        public String toString() {
            return "ImageGenerationParameters{" +
                    "maxYUpscalingFactor=" + maxYUpscalingFactor +
                    ", isFixedWidth=" + isFixedWidth +
                    ", doDrawTimeMarks=" + doDrawTimeMarks +
                    ", doDrawTimeInTimeMarks=" + doDrawTimeInTimeMarks +
                    ", doDrawRulers=" + doDrawRulers +
                    ", timeMarkColor=" + timeMarkColor +
                    ", rulerColor=" + rulerColor +
                    ", locationMarkColor=" + locationMarkColor +
                    '}';
        }
    }

    /**
     * Kept sorted by REVERSE_TIME_COMPARATOR, so index 0 is the newest line and sits at Y 0.
     * getLines, findNearTimestamp and the Y layout all rely on this order.
     */
    private ArrayList<SidescanLine> lines = new ArrayList<>();

    public SidescanLineList(int capacity, boolean useSpeedCorrection) {
        if (capacity <= 0)
            throw new IllegalArgumentException("capacity must be greater than 0");
        this.capacity = capacity;
        this.useSpeedCorrection = useSpeedCorrection;
    }

    public SidescanLineList(int capacity) {
        this(capacity, false);
    }

    /**
     * Lowering the capacity drops the oldest lines from the end and lays out the remaining lines
     * again.
     */
    public void setCapacity(int capacity) {
        if (capacity <= 0)
            throw new IllegalArgumentException("capacity must be greater than 0");
        this.capacity = capacity;
        if (capacity < lines.size()) {
            lines.subList(capacity, lines.size()).clear();
            updateYPositions();
        }
    }
    public void setUseSpeedCorrection(boolean useSpeedCorrection) {
        if (this.useSpeedCorrection != useSpeedCorrection) {
            this.useSpeedCorrection = useSpeedCorrection;
            updateYPositions();
        }
    }

    /**
     * The line dimensions depend on the width, so any change re-runs the Y layout.
     */
    public void setWidthPx(int widthPx) {
        if (this.widthPx != widthPx) {
            this.widthPx = widthPx;
            updateYPositions();
        }
    }

    public int getHeightPx() {
        return heightPx;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, as does getEndY.
     */
    public double getStartY() {
        return lines.get(0).getY();
    }

    public double getEndY() {
        return lines.get(lines.size() - 1).getY();
    }

    public int getSize() {
        return lines.size();
    }

    /**
     * Update the data and image processing parameters of all the lines in the list. May be slow.
     * @param dpp The new data processing parameters.
     * @param ipp The new image processing parameters.
     */
    public void updateParameters(SidescanLine.DataProcessingParameters dpp, SidescanLine.ImageProcessingParameters ipp) {
        for (SidescanLine line : lines) {
            line.setDataProcessingParameters(dpp);
            line.setImageProcessingParameters(ipp);
        }
    }

    /**
     * Inserts every line first and runs the Y layout once at the end, instead of once per line.
     */
    public boolean addAll(Collection<? extends SidescanLine> lines) {
        boolean modified = false;
        for (SidescanLine line : lines)
            modified |= add(line, false);
        if (modified)
            updateYPositions();
        return modified;
    }

    public boolean add(SidescanLineList lines) {
        return addAll(lines.lines);
    }

    public boolean add(SidescanLine line) {
        return add(line, true);
    }

    /**
     * A line with an existing timestamp replaces the stored one. When the list is full, a line
     * older than all stored lines is dropped. Otherwise the new line goes in and the oldest line
     * is evicted. Returns whether the list changed.
     */
    private boolean add(SidescanLine line, boolean updateYPositions) {
        boolean modified = false;
        int i = Collections.binarySearch(lines, line, SidescanLine.REVERSE_TIME_COMPARATOR);
        if (i >= 0) {
            lines.set(i, line);
            modified = true;
        }
        else {
            int insertionPoint = - i - 1;
            if (lines.size() == capacity) {
                if (insertionPoint != lines.size()) {
                    lines.add(insertionPoint, line);
                    lines.remove(lines.size() - 1);
                    modified = true;
                }
            } else {
                if (insertionPoint == lines.size())
                    modified = lines.add(line);
                else {
                    lines.add(insertionPoint, line);
                    modified = true;
                }
            }
        }
        if (modified && updateYPositions)
            updateYPositions();
        return modified;
    }

    /**
     * widthPx and capacity are kept. Only the lines and the total height are reset.
     */
    public void clear() {
        lines.clear();
        heightPx = 0;
    }

    public boolean contains(SidescanLine line) {
        return lines.contains(line);
    }

    /**
     * Find a SidescanLine near a specified timestamp. This method uses a binary search in the internal array that stores
     * the lines so it works fast.
     * @param timestampMillis The timestamp to search for.
     * @return The nearest SidescanLine to the queried timestamp, or null if the timestamp is not enclosed by the stored lines.
     */
    public SidescanLine findNearTimestamp(long timestampMillis) {
        int i = Collections.binarySearch(lines, new SidescanLine(timestampMillis), SidescanLine.REVERSE_TIME_COMPARATOR);
        if (i < 0) {
            int ip = - i - 1;
            if (ip > 0 && ip < lines.size()) {
                long dl = lines.get(ip - 1).getTimestampMillis() - timestampMillis;
                long dr = timestampMillis - lines.get(ip).getTimestampMillis();
                return dl < dr ? lines.get(ip - 1) : lines.get(ip);
            }
            return null;
        }
        else
            return lines.get(i);
    }

    /**
     * Find a SidescanLine with a timestamp matching exactly the queried timestamp. This method uses a binary search in the
     * internal structure that stores the lines so it works fast.
     * @param timestampMillis The timestamp to search for.
     * @return A SidescanLine with the specified timestamp if one was found or null.
     */
    public SidescanLine findByTimestamp(long timestampMillis) {
        int i = Collections.binarySearch(lines, new SidescanLine(timestampMillis), SidescanLine.REVERSE_TIME_COMPARATOR);
        return i >= 0 ? lines.get(i) : null;
    }

    /**
     * Find a sidescan line with a Y position matching the parameter exactly.
     * @param y The Y position to search for.
     * @return A SidescanLine with the specified Y position if one was found or null.
     */
    public SidescanLine findByY(double y) {
        int i = Collections.binarySearch(lines, new SidescanLine(y), SidescanLine.YPOS_COMPARATOR);
        return i >= 0 ? lines.get(i) : null;
    }

    public boolean isFull() {
        return capacity == getSize();
    }

    /**
     * Stacks the lines from the newest downwards. Each line's height depends on the timestamp of
     * the next, older line. The last line has no successor, so it is sized with 0 and without
     * speed correction. heightPx truncates the summed height.
     */
    private void updateYPositions() {
        double y = 0;
        for (int i = 0; i < lines.size(); i++) {
            SidescanLine line = lines.get(i);
            line.setY(y);
            if (i < lines.size() - 1)
                line.updateLineDimensions(lines.get(i + 1).getTimestampMillis(), useSpeedCorrection, widthPx);
            else
                line.updateLineDimensions(0, false, widthPx);
            y += line.getHeight();
        }
        heightPx = (int)y;
    }

    /**
     * Finds the thinnest line whose Y lies in [startY, endY] and returns how much it must be
     * stretched to reach about one pixel. For example, minHeight 0.25 at scale 1 gives 4. If no
     * line is in the range, minHeight stays huge, the result rounds to 0 and is raised to 1. The
     * break relies on Y growing along the list.
     */
    private double getOptimalYUpscalingFactor(int startY, int endY, double scale) {
        double minHeight = Double.MAX_VALUE;
        for (SidescanLine line : this) {
            if (line.getY() >= startY) {
                if (line.getY() <= endY) {
                    if (line.getHeight() < minHeight)
                        minHeight = line.getHeight();
                }
                else
                    break;
            }
        }
        return Math.max(Math.round(1 / (minHeight * scale)), 1);
    }

    public Image getImage(int startY, int endY, ImageGenerationParameters igp) {
        return getImage(startY, endY, widthPx, igp, null);
    }

    public Image getImage(int startY, int endY, ImageGenerationParameters igp, List<SidescanLocationMark> locationMarks) {
        return getImage(startY, endY, widthPx, igp, locationMarks);
    }

    /**
     * Always returns a desiredWidth x desiredHeight image, which is left blank when no line falls
     * in the interval. For example, desiredWidth 500 with widthPx 1000 gives scale 0.5, so
     * desiredHeight 300 covers 600 source rows below the first line. endY is clipped to that
     * limit.
     */
    public Image getImageFromTimeInterval(long startTimestampMillis, long endTimestampMillis, int desiredWidth, int desiredHeight, ImageGenerationParameters igp, List<SidescanLocationMark> locationMarks) {
        BufferedImage image = ImageUtils.createCompatibleImage(desiredWidth, desiredHeight, Transparency.OPAQUE);
        List<SidescanLine> visibleLines = getLines(startTimestampMillis, endTimestampMillis);
        if (visibleLines.isEmpty())
            return image;
        SidescanLine startLine = visibleLines.get(0);
        SidescanLine endLine = visibleLines.get(visibleLines.size() - 1);
        double scale = ((double)desiredWidth) / widthPx;
        int maxY = (int)(desiredHeight / scale) + startLine.getIntY();
        int endY = Math.min(maxY, endLine.getIntY());
        Graphics2D g = image.createGraphics();
        g.drawImage(getImage(startLine.getIntY(), endY, desiredWidth, igp, locationMarks), 0, 0, null);
        g.dispose();
        return image;
    }

    /**
     * Return the sidescan lines enclosed into this list. The returned container's state is NOT protected against changes.
     * @return The container of sidescan lines.
     */
    public List<SidescanLine> getLines() {
        return lines;
    }

    /**
     * Return the sidescan lines enclosed into this list filtered by timestamp. The returned container's state is NOT protected against changes.
     * @param startTimestampMillis The start timestamp of the filtering interval.
     * @param endTimestampMillis The end timestamp of the filtering interval.
     * @return The container of sidescan lines.
     */
    public List<SidescanLine> getLines(long startTimestampMillis, long endTimestampMillis) {
        ArrayList<SidescanLine> list = new ArrayList<>();
        for (SidescanLine line : lines) {
            if (line.getTimestampMillis() < startTimestampMillis)
                break;
            if (line.getTimestampMillis() <= endTimestampMillis)
                list.add(line);
        }
        return list;
    }

    /**
     * With speed correction, the lines are drawn onto a canvas stretched by
     * effectiveYUpscalingFactor so that thin lines keep at least a pixel. The canvas is then
     * scaled back to height * scale. Returns null when the list is empty.
     */
    public Image getImage(int startY, int endY, int desiredWidth, ImageGenerationParameters igp, List<SidescanLocationMark> locationMarks) {
        if (lines.size() == 0) return null;
        double scale = ((double)desiredWidth) / widthPx;
        int height = endY - startY + 1; /* endY is inclusive */
        double effectiveYUpscalingFactor = useSpeedCorrection ? Math.min(igp.maxYUpscalingFactor, getOptimalYUpscalingFactor(startY, endY, scale)) : 1;
        BufferedImage image = ImageUtils.createCompatibleImage(desiredWidth, (int)(height * effectiveYUpscalingFactor * scale), Transparency.OPAQUE);
        Graphics2D g = (Graphics2D) image.getGraphics();
        ArrayList<SidescanRuler> rulers = new ArrayList<>();
        double prevRange = 0;
        double topLineRange = 0;
        ArrayList<SidescanTimeMark> timeMarks = new ArrayList<>();
        double prevPingMillis = 0;
        int timeMarkHeight = SidescanTimeMark.getHeight(g);

        for (int i = 0; i < lines.size(); i++) {
            SidescanLine line = lines.get(i);
            int yPos = (int) ((line.getY() - startY) * effectiveYUpscalingFactor * scale);
            int ySize = (int)(line.getHeight() * effectiveYUpscalingFactor * scale);

            if (yPos < 0)
                continue;

            // The range of the first line below startY labels the shaded top ruler.
            if (topLineRange == 0)
                topLineRange = line.getRange();

            // Lines up to one time-mark height below the image are still visited, so a mark whose
            // text reaches into the image is recorded.
            if (yPos > image.getHeight() + timeMarkHeight)
                break;

            // Positions are divided by the upscaling factor so that marks land correctly on the
            // scaled-back result image. The same applies to the rulers.
            if (prevPingMillis != 0 && Math.abs(line.getTimestampMillis() - prevPingMillis) > SidescanTimeMark.MINIMUM_INTERVAL_FOR_TIME_MARK_MS) {
                timeMarks.add(new SidescanTimeMark(line.getDateTime(), (int) (yPos / effectiveYUpscalingFactor), image.getWidth(), igp.doDrawTimeInTimeMarks, igp.timeMarkColor));
            }
            prevPingMillis = line.getTimestampMillis();

            if (yPos > image.getHeight())
                continue;

            // A ruler is placed wherever the range changes between consecutive lines, but not at
            // the first visible line.
            if (line.getRange() != prevRange && prevRange != 0)
                rulers.add(new SidescanRuler(0, (int) (yPos / effectiveYUpscalingFactor), image.getWidth(), line.getRange(), false, igp.rulerColor));
            prevRange = line.getRange();

            if (ySize == 0)
                ySize = 1;
            // Truncating to int can leave a gap before the next line. The current line is
            // stretched to touch it.
            if (i != lines.size() - 1) {
                int yNext = (int) ((lines.get(i + 1).getY() - startY) * effectiveYUpscalingFactor * scale);
                if (yPos + ySize < yNext)
                    ySize = yNext - yPos;
            }
            g.drawImage(line.getImage(desiredWidth, ySize), 0, yPos, null);
        }
        g.dispose();
        rulers.add(new SidescanRuler(0, 0, image.getWidth(), topLineRange, true, igp.rulerColor));
        SidescanLine lastLine = lines.get(lines.size() - 1);
        if (lastLine.getIntY() - startY <= image.getHeight() + timeMarkHeight)
            timeMarks.add(new SidescanTimeMark(lastLine.getDateTime(), (int)((lastLine.getIntY() - startY) * scale), image.getWidth(), igp.doDrawTimeInTimeMarks, igp.timeMarkColor));

        Graphics2D resultGraphics;
        BufferedImage resultImage;
        if (effectiveYUpscalingFactor == 1) {
            resultImage = image;
            resultGraphics = resultImage.createGraphics();
        }
        else {
            resultImage = ImageUtils.createCompatibleImage(desiredWidth, (int)(height * scale), Transparency.OPAQUE);
            resultGraphics = resultImage.createGraphics();
            resultGraphics.drawImage(ImageUtils.getScaledImage(image, desiredWidth, (int)(height * scale), true),
                    0, 0, null);
        }

        if (igp.doDrawRulers) {
            for (SidescanRuler ruler : rulers)
                ruler.draw(resultGraphics);
        }
        if (igp.doDrawTimeMarks) {
            for (SidescanTimeMark timeMark : timeMarks)
                timeMark.draw(resultGraphics);
        }
        // A mark is drawn only on a line with exactly its timestamp. A 10 px margin keeps marks
        // near the edges that are partly visible.
        if (locationMarks != null) {
            for (SidescanLocationMark locationMark : locationMarks) {
                SidescanLine line = findByTimestamp(locationMark.timestampMillis);
                if (line != null) {
                    int yPos = (int)((line.getIntY() - startY) * scale);
                    if (yPos < -10 || yPos > resultImage.getHeight() + 10)
                        continue;
                    int mx = (int)(Math.round(line.horizontalDistanceToPixel(locationMark.distance)) * scale);
                    locationMark.draw(resultGraphics, mx, yPos, igp.locationMarkColor, resultImage.getWidth());
                }
            }
        }
        resultGraphics.dispose();
        return resultImage;
    }

    @Override
    public Iterator<SidescanLine> iterator() {
        return lines.iterator();
    }
}
