package de.melsalor.sidescan;

import de.melsalor.util.Util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.colormap.ColorMap;
import pt.lsts.neptus.colormap.ColorMapFactory;
import pt.lsts.neptus.mp.SystemPositionAndAttitude;
import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.util.ImageUtils;

/**
 * Represents a line of sidescan data, collected by a sidescan sonar 
 */
public class SidescanLine {
    
    public static final Comparator<SidescanLine> YPOS_COMPARATOR = 
            new Comparator<SidescanLine>() {
        @Override
        public int compare(SidescanLine o1, SidescanLine o2) {
            // Returns 0 when o2's y falls inside o1's span [y, y + height); otherwise lines are
            // ordered by y, ascending.
            if (o2.imageContext.y >= o1.imageContext.y && 
                    o2.imageContext.y < o1.imageContext.y + o1.imageContext.height) {
                return 0;
            }
            return Double.valueOf(
                    o1.imageContext.y).compareTo(o2.imageContext.y);
        }
    };
    
    public static final Comparator<SidescanLine> REVERSE_TIME_COMPARATOR = 
            new Comparator<SidescanLine>() {
        @Override
        public int compare(SidescanLine o1, SidescanLine o2) {
            // Newest timestamp first.
            return Long.compare(o2.timestampMillis, o1.timestampMillis);
        }
    };
    
    /**
     * TRANSPARENT_POINT marks samples in processedData that generateImage skips and makes
     * transparent. NO_RESPONSE_POINT fills the transducer gap otherwise. TIME_THRESHOLD is in
     * seconds.
     */
    private static final double TRANSPARENT_POINT = -1,
            NO_RESPONSE_POINT = 0,
            INVALID_ALTITUDE = -1,
            // Speed threshold in meters/second.
            SPEED_THRESHOLD = 0.2,
            TIME_THRESHOLD = 0.5;
    
    private ImageContext imageContext = new ImageContext();
    private ImageProcessingParameters imageProcessingParameters;
    private DataProcessingParameters dataProcessingParameters;
    private SystemPositionAndAttitude state;
    private SidescanDeviceType deviceType;
    private long timestampMillis;
    private double[] data = null, 
            processedData = null,
            imageData = null;
    private BufferedImage image = null;
    private double sampleTime; 
    
    /**
     * An object representing a point on a SidescanLine in terms of x coordinate 
     * in pixels, and location in WGS 84 (longitude, latitude, depth).
     * Since the point is related to a specific line, all properties return 
     * values relevant to the state of the line in question. 
     */
    public static class SidescanPoint {
        
        public static class TimeCoordinates {
            public long lineMillis,
                    microsFromCenter;
            
            public TimeCoordinates(TimeCoordinates another) {
                lineMillis = another.lineMillis;
                microsFromCenter = another.microsFromCenter;
            }
            
            public TimeCoordinates(long lineMillis,
                    long microsFromCenter) {
                this.lineMillis = lineMillis;
                this.microsFromCenter = microsFromCenter;
            }
        }
        
        public static class GeoCoordinates {
            public double latitude,
                    longitude;
            
            public GeoCoordinates(double latitude,
                    double longitude) {
                this.latitude = latitude;
                this.longitude = longitude;
            }
        }
        
        public static class TimeGeoCoordinates {
            public TimeCoordinates timeCoordinates;
            public GeoCoordinates geoCoordinates;
            
            public TimeGeoCoordinates(GeoCoordinates geoCoordinates,
                    TimeCoordinates timeCoordinates) {
                this.timeCoordinates = timeCoordinates;
                this.geoCoordinates = geoCoordinates;
            }
            
            /**
             * Shallow copy: both instances share the same inner coordinate objects.
             */
            public TimeGeoCoordinates(TimeGeoCoordinates another) {
                timeCoordinates = another.timeCoordinates;
                geoCoordinates = another.geoCoordinates;
            }
        }
        
        public static class TimeRectangle {
            private TimeCoordinates[] timeCorners;
            
            public TimeRectangle(TimeCoordinates corner,
                    TimeCoordinates anotherCorner) {
                timeCorners = new TimeCoordinates[] {
                    new TimeCoordinates(corner),
                    new TimeCoordinates(anotherCorner)
                };
            }
            
            public TimeRectangle(TimeCoordinates[] corner) {
                timeCorners = new TimeCoordinates[] {
                    new TimeCoordinates(corner[0]),
                    new TimeCoordinates(corner[1])
                };
            }
            
            /**
             * Returns the internal array itself, not a copy.
             */
            public TimeCoordinates[] getCorners() {
                return timeCorners;
            }
        }
        
        public static class GeoRectangle {
            private TimeGeoCoordinates[] geoCorners;
            
            public GeoRectangle(TimeGeoCoordinates corner,
                    TimeGeoCoordinates anotherCorner) {
                geoCorners = new TimeGeoCoordinates[] {
                    new TimeGeoCoordinates(corner),
                    new TimeGeoCoordinates(anotherCorner)
                };
            }
            
            /**
             * Each list needs at least four entries, in the order top-left then bottom-right:
             * millis and micros in the first list, latitude and longitude in the second.
             */
            public GeoRectangle(ArrayList<Long> timeCoordinates, 
                    ArrayList<Double> geoCoordinates) {
                
                TimeCoordinates tlTime = new TimeCoordinates(
                        timeCoordinates.get(0),
                        timeCoordinates.get(1));
                TimeCoordinates brTime = new TimeCoordinates(
                        timeCoordinates.get(2),
                        timeCoordinates.get(3));
                GeoCoordinates tlGeo = new GeoCoordinates(
                        geoCoordinates.get(0),
                        geoCoordinates.get(1));
                GeoCoordinates brGeo = new GeoCoordinates(
                        geoCoordinates.get(2),
                        geoCoordinates.get(3));
                
                TimeGeoCoordinates tl = new TimeGeoCoordinates(
                        tlGeo,
                        tlTime);
                TimeGeoCoordinates br = new TimeGeoCoordinates(
                        brGeo,
                        brTime);
                geoCorners = new TimeGeoCoordinates[] {
                    new TimeGeoCoordinates(tl),
                    new TimeGeoCoordinates(br)
                };
            }
            
            public TimeGeoCoordinates[] getGeoCorners() {
                return geoCorners;
            }
            
            /**
             * Returns fresh copies, so callers can change them without touching this rectangle.
             */
            public TimeCoordinates[] getTimeCorners() {
                return new TimeCoordinates[] {
                    new TimeCoordinates(geoCorners[0].timeCoordinates),
                    new TimeCoordinates(geoCorners[1].timeCoordinates)
                };
            }
            
            public TimeRectangle getTimeRectangle() {
                return new TimeRectangle(
                        geoCorners[0].timeCoordinates,
                        geoCorners[1].timeCoordinates
                );
            }
        }
        
        private LocationType location;
        private SidescanLine line;
        private double horizontalDistanceFromCenter;
        private long microsFromCenter;
        
        private SidescanPoint(SidescanLine line, double x) {
            if (line == null) {
                throw new NullPointerException();
            }
            this.line = line; 
            horizontalDistanceFromCenter = line.pixelToHorizontalDistance(x);
            microsFromCenter = line.pixelToMicros(x);
            // A negative distance lies on the port side, so PI turns the direction around before
            // the absolute distance is applied. With yaw 0, a distance of 10 gives 10 m east and a
            // distance of -10 gives 10 m west.
            double angle = -line.state.getYaw() + (horizontalDistanceFromCenter < 0 ? Math.PI : 0),
                    offsetNorth = Math.abs(horizontalDistanceFromCenter) * Math.sin(angle),
                    offsetEast = Math.abs(horizontalDistanceFromCenter) * Math.cos(angle);
            location = new LocationType(line.state.getPosition());
            location.setOffsetNorth(offsetNorth);
            location.setOffsetEast(offsetEast);
            location.convertToAbsoluteLatLonDepth();
        }
        
        /**
         * microsFromCenter is recomputed from the resulting pixel, so it can differ from
         * pointMicros by rounding.
         */
        private SidescanPoint(SidescanLine line, long pointMicros) {
            this(line, line.microsToPixel(pointMicros));
        }
        
        public TimeCoordinates getTimeCoordinates() {
            return new TimeCoordinates(
                    line.getTimestampMillis(),
                    microsFromCenter
            );
        }
        
        public double getX() {
            // The pixel is rebuilt from whichever quantity matches the processed data: horizontal
            // distance under slant correction, travel time otherwise.
            if (line.dataProcessingParameters.correctSlantRange) {
                return line.horizontalDistanceToPixel(horizontalDistanceFromCenter);
            } else {
                return line.microsToPixel(microsFromCenter);
            }
        }
        
        public int getIntX() {
            return (int) getX();
        }
        
        public double getY() {
            return line.imageContext.y;
        }
        
        public int getIntY() {
            return (int) getY();
        }
        
        public LocationType getLocation() {
            return location;
        }
        
        /**
         * Approximate distance from this point to another point.
         * @param other Another point
         * @return Distance
         */
        public double distanceTo(SidescanPoint other) {
            return location.getDistanceInMeters(other.location);
        }
        
        public SidescanLine getLine() {
            return line;
        }
    }
    
    /**
     * Denotes either transducer or both;
     * used when obtaining the image for a sidescan line.
     */
    public enum Ducer {
        STARBOARD,
        PORT,
        BOTH
    }

    /**
     * This object is a container for those properties of a sidescan line
     * that can change over time. Used to transfer current values of such
     * properties to whoever may be interested in them.
     */
    public static class ImageContext {
        public double y; 
        public int width;
        public double height;
    }
    
    /** 
     * This object is a container for various image processing parameters 
     * used to determine the color values that will be stored 
     * in the image of a sidescan line
     */ 
    public static class ImageProcessingParameters {
        public final double contrast,
                brightness,
                gamma,
                transparency;
        public final ColorMap colorMap;
        
        private final String colorMapName;
        
        
        /**
         * Neutral defaults: contrast 1, brightness 0, gamma 1, fully opaque.
         */
        public ImageProcessingParameters() {
            this(1, 0, 1, 
                    ColorMapFactory.createBronzeColormap(),
                    0);
        }
        
        public ImageProcessingParameters(
                double contrast, 
                double brightness, 
                double gamma,
                ColorMap colorMap,
                double trasnparency) {
            if (colorMap == null) {
                throw new NullPointerException();
            }
            this.contrast = contrast;
            this.brightness = brightness;
            this.gamma = gamma;
            this.colorMap = colorMap;
            this.colorMapName = colorMap.toString();
            this.transparency = trasnparency;
        }
        
        /**
         * Uses the color map's name rather than the ColorMap object, matching equals, so two maps
         * with the same toString compare equal.
         */
        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + Util.numericFieldHash(contrast);
            result = 31 * result + Util.numericFieldHash(brightness);
            result = 31 * result + Util.numericFieldHash(gamma);
            result = 31 * result + colorMapName.hashCode();
            result = 31 * result + Util.numericFieldHash(transparency);
            return result;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ImageProcessingParameters)) {
                return false;
            }
            ImageProcessingParameters other = (ImageProcessingParameters) obj;
            return Double.compare(contrast, other.contrast) == 0 &&
                    Double.compare(brightness, other.brightness) == 0 &&
                    Double.compare(gamma, other.gamma) == 0 &&
                    colorMapName.equals(other.colorMapName) && 
                    Double.compare(transparency, other.transparency) == 0;
        }

        @Override
        public String toString() {
            return String.format("[%s=%.1f, %s=%.1f, %s=%.1f, %s=\"%s\", %s=%.1f]",
                    "contrast",      contrast,
                    "brightness",    brightness,
                    "gamma",         gamma,
                    "color map",     colorMapName,
                    "transparency",  transparency
            );
        }
    }
    
    
    /** 
     * This object is a container for various data processing parameters 
     * used to determine the values that will be stored in the data array
     * of a sidescan line 
     */ 
    public static class DataProcessingParameters {
        public static final double DEFAULT_SOUND_SPEED_IN_WATER = 1500;
        
        public final boolean correctSlantRange;
        public final boolean makeWaterColumnTransparent;
        public final double soundSpeedInWater,
                normalization,
                tvg;
        
        /**
         * Defaults: no slant correction, no transparency, normalization 100 (a scale factor of 1)
         * and tvg 0 (skipped).
         */
        public DataProcessingParameters() {
            this(false, false, DEFAULT_SOUND_SPEED_IN_WATER, 100, 0);
        }
        
        public DataProcessingParameters(
                boolean correctSlantRange, 
                boolean makeWaterColumnTransparent, 
                double soundSpeedInWater,
                double normalization,
                double tvg) {
            this.correctSlantRange = correctSlantRange;    
            this.makeWaterColumnTransparent = makeWaterColumnTransparent;  
            this.soundSpeedInWater = soundSpeedInWater;
            this.normalization = normalization;
            this.tvg = tvg;
        }
        
        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + (correctSlantRange?1:0);
            result = 31 * result + (makeWaterColumnTransparent?1:0);
            result = 31 * result + Util.numericFieldHash(soundSpeedInWater);
            result = 31 * result + Util.numericFieldHash(normalization);
            result = 31 * result + Util.numericFieldHash(tvg);
            return result;
        }
        
        
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof DataProcessingParameters)) {
                return false;
            }
            DataProcessingParameters other = (DataProcessingParameters) obj;
            return correctSlantRange == other.correctSlantRange &&
                    makeWaterColumnTransparent == other.makeWaterColumnTransparent &&
                    Double.compare(soundSpeedInWater, other.soundSpeedInWater) == 0 &&
                    Double.compare(normalization, other.normalization) == 0 &&
                    Double.compare(tvg, other.tvg) == 0;
        }

        @Override
        public String toString() {
            return String.format("[%s=%b, %s=%b, %s=%.1f %s=%f %s=%f]",
                        "slant range correction", correctSlantRange,
                        "make water column transparent", makeWaterColumnTransparent,
                        "sound speed in water", soundSpeedInWater,
                        "normalization", normalization,
                        "tvg", tvg
            );
        }
    }
    
    /**
     * Description of the line's position in time, namely
     * its y coordinate on the image.
     * @param y Y coordinate this line should assume.
     */
    public SidescanLine(double y) {
        this.imageContext.y = y;
    }

    
    /**
     * Only the timestamp is set, for use with REVERSE_TIME_COMPARATOR; everything else stays null
     * or 0.
     */
    public SidescanLine(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }
    
    /**
     * A simple SidescanLine contructor using the data from the SonarData message
     * from Neptus. A dummy SystemPositionAndAttitude is used, so the resulting
     * line won't be correctly processed if the attitude is ever needed.
     * @param ping The ping
     */
    public SidescanLine(SonarData ping) {
        this(ping, null, null, null, null);
    }
    
    /**
     * Construct a SidescanLine object from the data contained in the SonarData 
     * message from Neptus 
     * @param ping The ping to read data from
     * @param estimatedState Neptus system position and attitude for the ping.
     * @param deviceType Type of device that collected the data
     * @param imageProcessingParameters Parameters that define how imageData is reproduced from data
     * @param dataProcessingParameters Parameters that define how data is reproduced from ping
     */
    public SidescanLine(SonarData ping, 
            EstimatedState estimatedState,
            SidescanDeviceType deviceType, 
            ImageProcessingParameters imageProcessingParameters,
            DataProcessingParameters dataProcessingParameters) {
        this(ping, 
                estimatedState, 
                deviceType, 
                imageProcessingParameters, 
                dataProcessingParameters, 0);
    }
    
    public SidescanLine(SonarData ping,
            EstimatedState estimatedState,
            SidescanDeviceType deviceType,
            ImageProcessingParameters imageProcessingParameters,
            DataProcessingParameters dataProcessingParameters,
            int maxDataLength
    ) {
        if (ping == null) {
            throw new NullPointerException();
        }
        // Missing arguments fall back to defaults, so only ping must be non-null. A maxDataLength
        // of 0 means no downsampling.
        this.state = estimatedState == null ? new SystemPositionAndAttitude(new EstimatedState())
                : new SystemPositionAndAttitude(estimatedState);
        this.deviceType = deviceType == null ? SidescanDeviceType.GENERIC : deviceType;
        this.imageProcessingParameters = imageProcessingParameters == null ? new ImageProcessingParameters() : imageProcessingParameters;
        this.dataProcessingParameters = dataProcessingParameters == null ? new DataProcessingParameters() : dataProcessingParameters;
        timestampMillis = ping.getTimestampMillis();
        data = Util.readSonarData(ping, true);
        if (maxDataLength != 0 && maxDataLength < data.length) {
            data = Util.downSampleByAverage(data, maxDataLength);
        }
        // Seconds per sample for the two-way trip over maxRange, across both sides of the ping. It
        // always uses the default sound speed and is computed after downsampling. For example,
        // maxRange 50 m and 1000 samples give 66.7 µs, so 0.1 m per sample at 1500 m/s and 50 m
        // per side.
        sampleTime = ping.getMaxRange() * 2. / data.length / DataProcessingParameters.DEFAULT_SOUND_SPEED_IN_WATER;
        imageContext.y = 0;
        imageContext.width = data.length;
        imageContext.height = 1;
    }
    
    
    /**
     * An object representing SystemPositionAndAttitude of a sidescan line 
     * in a simpler form.
     */
    public static class GeoLineCoordinates {
        public double latitude, 
                longitude, 
                altitude,
                yaw;
        
        public GeoLineCoordinates(SidescanLine line) {
            latitude = line.state.getPosition().getLatitudeDegs();
            longitude = line.state.getPosition().getLongitudeDegs();
            altitude = line.state.getAltitude();
            yaw = line.state.getYaw();
        }
        
        public GeoLineCoordinates(double latitude,
                double longitude,
                double altitude,
                double yaw) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.yaw = yaw;
        }
    }
    
    /**
     * @return Estimated max range of this line based on its data
     */
    public double getRange() {
        // Processed data includes the inserted transducer gap, so this grows with it. For example,
        // 1002 samples at 0.1 m give 50.1 m.
        return samplesToMeters(getProcessedData().length) / 2;
    }
    
    /**
     * @return Date for this line obtained from ts field of the ping
     */
    public Date getDateTime() {
        return new Date(timestampMillis);
    }
    
    /**
     * @return Timestamp of this line obtained from ts field of the ping
     */
    public long getTimestampMillis() {
        return timestampMillis;
    }
    
    public int getIntY() {
        return (int) imageContext.y; 
    }
    
    public double getY() {
        return imageContext.y;
    }
    
    /**
     * Height of this line as an area on a rectangular image depicting time
     */
    public double getHeight() {
        return imageContext.height;
    }
    
    public void setY(double y) {
        imageContext.y = y;
    }
    
    public void setHeight(double height) {
        imageContext.height = height;
    }
    
    public double[] getData() {
        return data;
    }
    
    public double[] getProcessedData(){
        if (processedData == null) {
            processData();
        }
        return processedData;
    }
    
    public double[] getImageData() {
        updateImage();
        return imageData;
    }
    
    public SystemPositionAndAttitude getSystemPositionAndAttitude() {
        return state;
    }
    
    public void setImageProcessingParameters(ImageProcessingParameters ipp) {
        // Throws on a null ipp. Equal parameters keep the cached image. A change drops only the
        // image, because image parameters do not affect processedData.
        if (ipp.equals(imageProcessingParameters)) {
            return;
        }
        imageProcessingParameters = ipp;
        image = null;
    }
    
    public void setDataProcessingParameters(DataProcessingParameters dpp) {
        if (dpp.equals(dataProcessingParameters)) {
            return;
        }
        // Data parameters change processedData, so both caches are dropped.
        dataProcessingParameters = dpp;
        image = null;
        processedData = null;
    }
    
    public Image getImage(int width, int height) {
        return getImage(width, height, Ducer.BOTH);
    }
    
    /**
     * Produces rectangular subimage of this line by its respective transducer;
     * transparency and color are preserved
     * @param width Output image width
     * @param height Output image height
     * @param ducer Denotes the transducer who's information should be returned
     * @return A width x height image with pixel at (x,y) representing data 
     * obtained by the respective transducer at width * x so that data ends up
     * on the respective side of the image (port at left and vice versa) 
     */
    
    public Image getImage(int width, int height, Ducer ducer) {
        // updateImage guarantees processedData and image exist before the subimage widths below
        // use them.
        updateImage();
        if (ducer.equals(Ducer.BOTH)) {
            return ImageUtils.getScaledImage(image, width, height, true);
        }
        
        // Only one half of the ARGB result is drawn, so the other half stays fully transparent.
        Image result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) result.getGraphics();
        if (ducer.equals(Ducer.PORT)) {
            Image portImage = ImageUtils.getScaledImage(
                    image.getSubimage(
                            0,
                            0,
                            processedData.length / 2,
                            1),
                    width / 2,
                    height,
                    true);
            g.drawImage(portImage, 0, 0, null);
        }
        else if (ducer.equals(Ducer.STARBOARD)) {
            Image starboardImage = ImageUtils.getScaledImage(
                    image.getSubimage(
                            processedData.length / 2,
                            0,
                            processedData.length / 2,
                            1),
                    width / 2,
                    height,
                    true);
            g.drawImage(starboardImage, width / 2, 0, null);
        }
        return result;
    }
    
    
    public LocationType getLocation() {
        return state.getPosition();
    }
    
    public void updateLineDimensions(
            long prevPingTimestampMillis,
            boolean useSpeedCorrection,
            int width) {
        imageContext.width = width; 
        double secondsElapsed = 
                ((double)this.timestampMillis - (double)prevPingTimestampMillis) / 1000;
        double speed = state.getU();
        // Height in pixels is elapsed seconds × speed from state.getU() × pixels per meter. Width
        // 1000 and range 50 m give 10 px/m, so 0.1 s at 1.5 m/s gives 1.5 px. Long gaps or slow
        // speed fall back to 1 pixel.
        if (useSpeedCorrection && secondsElapsed < TIME_THRESHOLD && speed > SPEED_THRESHOLD ) { // Try to correct for speed.
            double scale = ((double) width) / (this.getRange() * 2);                    
            // abs keeps the height non-negative when the previous timestamp is the later one.
            imageContext.height = Math.abs(secondsElapsed * speed * scale); 
        } else { // Time between pings is too long or speed info unavailable.
            imageContext.height = 1;
        }
    }
    
    public double pixelToHorizontalDistance(double x) {
        return indexToHorizontalDistance(pixelToIndex(x));
    }
    
    public double horizontalDistanceToPixel(double r) {
        return indexToPixel(horizontalDistanceToIndex(r));
    }
    
    public SidescanPoint getPointAtPixel(double x) {
        return new SidescanPoint(this, x);
    }
    
    public SidescanPoint getPointAtMicros(long micros) {
        return new SidescanPoint(this, micros);
    }
    
    /**
     * Calculates processedData, imageData and the image if necessary
     */
    private void updateImage() {
        if (processedData == null) {
            processData();
        }
        if (image == null) {
            generateImage();
        }
    }
    
    /**
     * Calculates processedData from the data array and DataProcessingParameters
     */
    
    private void processData() {
        processedData = data.clone();
        normalizeData();
        applyTvg();
        // Slant correction runs before the transducer gap is inserted, because its center index
        // assumes both sides meet at length / 2. Water-column transparency runs last, once the gap
        // has been inserted, and only together with slant correction.
        if (dataProcessingParameters.correctSlantRange) {
            correctSlantRange();
        }
        correctDistanceBetweenTransducers();
        if (dataProcessingParameters.correctSlantRange && dataProcessingParameters.makeWaterColumnTransparent) {
            makeWaterColumnTransparent();
        }
    }
    
    private void generateImage() {
        image = new BufferedImage(processedData.length, 1, BufferedImage.TYPE_INT_ARGB);
        imageData = new double[processedData.length]; 
        for (int i = 0; i < processedData.length; i++) {
            int alpha = (int) (imageProcessingParameters.transparency * 255); // alpha is in range 0..255
            double val = processedData[i];
            
            // A TRANSPARENT_POINT sample skips contrast and gamma and is passed to the color map
            // as -1.
            if (val != TRANSPARENT_POINT) {
                val = applyImageProcessingParameters(val);
            }
            else {
                alpha = 255;
            }
            
            imageData[i] = val;
            // Color-map colors with alpha 0xFF come out with alpha 255 - alpha after this XOR, so
            // transparency 0 stays opaque and transparency 1 or a TRANSPARENT_POINT sample (alpha
            // 255) becomes fully transparent. Values outside 0..1 wrap through the 0xff mask, e.g.
            // 1.2 gives 306 & 0xff = 50.
            image.setRGB(i, 0, imageProcessingParameters.colorMap.getColor(val).getRGB() ^ ((alpha & 0xff) << 24));
        }
    }
    
    /**
     * Scales the values in the processed data by 100 / normalization,
     * or sets them all to 1 if normalization is 0.
     */
    private void normalizeData() {
        for (int i = 0; i < processedData.length; i++) {
            // Normalization 0 would divide by zero, so every sample becomes 1 instead. 100 leaves
            // values unchanged and 50 doubles them.
            if (dataProcessingParameters.normalization == 0) {
                processedData[i] = 1;
            }
            else {
                processedData[i] *= 100 / dataProcessingParameters.normalization;
            }
        }
    }

    
    /**
     * Applies time-varying gain to the data
     */
    private void applyTvg() {
        if (dataProcessingParameters.tvg == 0) {
            return;
        }
        for (int i = 0; i < processedData.length; i++) {
            // Gain grows with one-way distance from the center: tvg 20 at 50 m multiplies by 10,
            // and the center sample is left as is.
            double r = Math.abs(samplesToMeters(i - processedData.length / 2.));
            processedData[i] *= Math.pow(10, dataProcessingParameters.tvg * r / 1000);
        }
    }
    
    /**
     * This function expands the array processedData to fill the 
     * distance between transducers. It chooses the length of this distance in 
     * samples, rounded to the nearest even number. (Because the new array must 
     * have an even length, because there must be a natural center.) 
     */ 
    private void correctDistanceBetweenTransducers() {
        // The cast truncates before rounding, and samples must be even so each side gets samples /
        // 2. A distance of 0 leaves the array untouched.
        int samples = Util.roundToEven((int) metersToSamples(deviceType.getDistanceBetweenTransducers()));
        if (samples == 0) {
            return;
        }
        double[] correctedData = new double[processedData.length + samples];
        // The port half goes at the start and the starboard half starts samples further on,
        // leaving an even gap in the middle. With a length of 1000 and samples 2, port fills
        // 0..499, the gap is 500..501 and starboard fills 502..1001.
        System.arraycopy(processedData, 0, correctedData, 0, processedData.length / 2);
        System.arraycopy(processedData, processedData.length / 2, correctedData, correctedData.length / 2 + samples / 2, processedData.length / 2);
        
        double fillValue;
        // The gap is filled with TRANSPARENT_POINT whenever makeWaterColumnTransparent is set,
        // even when slant correction is off.
        if (dataProcessingParameters.makeWaterColumnTransparent) {
            fillValue = TRANSPARENT_POINT;
        } else {
            fillValue = NO_RESPONSE_POINT;
        }
        
        for (int i = processedData.length / 2; i < correctedData.length / 2 + samples/2; i++) {
            correctedData[i] = fillValue;
        }
        processedData = correctedData;
    }
    
    private double getNadirWidthInMeters() {
        double altitude = state.getAltitude();
        // Altitude of -1 or 0 counts as unknown and gives no nadir. Otherwise the width spans both
        // sides: 10 m altitude at 45° gives 20 m.
        if (altitude == INVALID_ALTITUDE || altitude == 0) { //No altitude info
            return 0;
        }
        else {
            return 2 * altitude * Math.tan(Math.toRadians(deviceType.getVerticalAngle()));
        }
    }
    
    private double getNadirWidthInSamples() {
        return metersToSamples(getNadirWidthInMeters());
    }
    

    /**
     * Corrects slant range by skewing the data around the horizontal
     * distance to the nadir point rather than the transducer.
     * For that it uses linear upsampling of subarrays.
     * It needs to know the altitude, without it the method does nothing.
     */
    private void correctSlantRange() {
        int upsamplingFactor = 50;
        double altitude = state.getAltitude();
        // Without altitude the data is left untouched, and the trailing cleanup below is skipped
        // too.
        if (altitude == INVALID_ALTITUDE || altitude == 0) { //No altitude info
            return;
        }
        // One-way meters per sample, for example 0.1 m.
        double res = sampleTime * dataProcessingParameters.soundSpeedInWater;     // Spatial resolution in meters / sample.

        double[] correctedData = new double[processedData.length];
            
        final int center = processedData.length / 2;

        // Each side is walked outward from the center in pairs of neighbouring samples, each pair
        // linearly interpolated into upsamplingFactor steps. Every step's slant range x is mapped
        // to horizontal index sqrt(x² - altitude²) / res. With res 0.1 m and altitude 10 m, slant
        // 10.5 m lands at index 32.
        for (int i = 0; i < processedData.length / 2 - 1; i++) {
            final double xs = i * res, 
                    xe = (i+1) * res, 
                    dx = (xe - xs) / upsamplingFactor,
                    yrs = processedData[center + i], 
                    yre = processedData[center + i + 1], 
                    yls = processedData[center - i], 
                    yle = processedData[center - i - 1], 
                    dyl = (yle - yls) / upsamplingFactor, 
                    dyr = (yre - yrs) / upsamplingFactor;

            for (int k = 0; k < upsamplingFactor; k++) {
                final double x = xs + k * dx;

                // Whole segments that start closer than the altitude are skipped, because their
                // echoes come from the water column and have no horizontal position.
                if (xs < altitude) 
                    continue;

                final int j = (int) (Math.sqrt(x * x - altitude * altitude) / res);
                
                if (j >= processedData.length / 2 || j < 0) {
                    continue;
                }
                
                // A cell already holding a nonzero value is averaged with the new step, so several
                // slant steps landing on one horizontal cell blend. A cell still at 0 is treated
                // as unset.
                if (correctedData[center + j] != 0) {
                    correctedData[center + j] = (yrs + k * dyr + correctedData[center + j]) / 2;
                } else {
                    correctedData[center + j] = yrs + k * dyr;
                }

                if (correctedData[center - j] != 0) {
                    correctedData[center - j] = (yls + k * dyl + correctedData[center - j]) / 2;
                } else {
                    correctedData[center - j] = yls + k * dyl;
                }
            }
        }
        processedData = correctedData;
        
        // Clean startup and trail artifacts of the given correction.
        for (int i = 0; i < processedData.length; i++) {
            if (processedData[i] == 0) {
                processedData[i] = TRANSPARENT_POINT;
            } else {
                break;
            }
        }
            
        for (int i = processedData.length - 1; i >= 0; i--) {
            if (processedData[i] == 0) {
                processedData[i] = TRANSPARENT_POINT;
            } else {
                break;
            }
        }
    }
    
    /**
     *  Fill the water column (the distance between the transducers and nadir)
     *  with transparency.
     */
    private void makeWaterColumnTransparent() {
        // Water column plus transducer gap, rounded to even and clamped to the whole array. With
        // 200 nadir samples, 2 gap samples and a length of 1002, indices 400..601 become
        // transparent.
        int waterColumnSamples = Util.roundToEven(
                (int)(this.getNadirWidthInSamples() + 
                                this.metersToSamples(
                                        this.deviceType.getDistanceBetweenTransducers())));
        final int center = processedData.length / 2;
        if (waterColumnSamples / 2 > center) {
            waterColumnSamples = 2 * center;
        }
            
        for (int i = center - waterColumnSamples / 2; i < center + waterColumnSamples / 2; i++) {
            processedData[i] = TRANSPARENT_POINT;
        }
    }
    
    /**
     * Applies the contrast, brightness and gamma from imageProcessingParameters to the value in the 0..1 range. 
     * @param val A value in the 0..1 range.
     * @return Brightness corrected value.
     */
    private double applyImageProcessingParameters(double val) {
        // Contrast pivots around 0.5. With contrast 2, 0.8 becomes 1.1 and is then clipped to 1.
        val = imageProcessingParameters.contrast * (val - 0.5) + 0.5;
        val += imageProcessingParameters.brightness;
        // The upper bound passed is val itself, so this call only guards the low end before pow.
        // Math.pow of a negative base with a fractional gamma gives NaN.
        val = Math.pow(Util.trimValue(val, 0, val), imageProcessingParameters.gamma);

        return Util.trimValue(val, 0, 1);
    }
    
    private double samplesToMeters(double samples) {
        return samples * sampleTime * dataProcessingParameters.soundSpeedInWater;
    }
    
    private double metersToSamples(double meters) {
        return meters / (sampleTime * dataProcessingParameters.soundSpeedInWater);
    }
   
    /**
     * It provides the conversion from pixels to processed
     * data indexes of a pixel. The procedure is to simply scale the x value,
     * which is a pixel, to have it in the frame of reference of an array holding
     * values of a sidescan ping.
     * @param x An x coordinate in pixels.
     * @return An index of a cell in the data array.
     */
    private double pixelToIndex(double x) {    
        // Scales by processed length over image width; the width is 0 only if it was never set.
        // For example, width 500 and length 1002 map pixel 250 to index 501.
        final double xScale = ((double) getProcessedData().length) /
                ((double) imageContext.width);
        return x * xScale;
    }

    /**
     * Transforms position represented in index of a data
     * array of the sidescan line into the x coordinate of the image. The procedure
     * is to scale the given index into the limits of the image, that is divide
     * it by the line width.
     * @param index Index in the data array of the line. 
     * @return The x coordinate of the image this point will have.
     */
    private double indexToPixel(double index) {
        final double xScale = ((double) imageContext.width)  /
                ((double) getProcessedData().length);
        return index * xScale;
    }

    
    /**
     * Converts an x coordinate in pixels into the signed echo travel time
     * from the center of the line, in microseconds.
     */
    private long pixelToMicros(double x) { 
        final double i = pixelToIndex(x);
        // Signed one-way meters from this side's own transducer, with the half gap removed. Under
        // slant correction the pixel is horizontal, so altitude is added back in quadrature. For
        // example, ri 15 m at 1500 m/s returns 10000 µs. The center pixel gives 0.
        final double ri =  samplesToMeters(i - getProcessedData().length / 2.)
                - Math.signum(i - getProcessedData().length / 2.) * (this.deviceType.getDistanceBetweenTransducers() / 2.);
        final double s = Math.signum(ri);
        // INVALID_ALTITUDE is treated as zero altitude here.
        final double a = (state.getAltitude() == INVALID_ALTITUDE ? 0 : state.getAltitude());
        final double r = dataProcessingParameters.correctSlantRange ? s * Math.sqrt(ri * ri + a * a) : ri;
        return Math.round(1E6 * r / dataProcessingParameters.soundSpeedInWater);
    }
    
    private double microsToPixel(long micros) {
        final double s = Math.signum(micros);
        final double r = ((double) micros / 1E6) * dataProcessingParameters.soundSpeedInWater;
        final double a = (state.getAltitude() == INVALID_ALTITUDE ? 0 : state.getAltitude());
        // Inverse of pixelToMicros. The sign of micros selects the side, and the half transducer
        // gap is added back before converting to an index.
        final double ri = dataProcessingParameters.correctSlantRange ? s * Math.sqrt(r * r - a * a) : r;
        final double d = ri + s * this.deviceType.getDistanceBetweenTransducers() / 2.;
        return indexToPixel(metersToSamples(d) + getProcessedData().length / 2.);
    }
    
    private double indexToHorizontalDistance(double index) {

        final double dbt = this.deviceType.getDistanceBetweenTransducers();
        final double a = this.state.getAltitude();
        final double rp = this.samplesToMeters(index - getProcessedData().length / 2.);
        final double r = Math.abs(rp) - dbt / 2.;
        double d;
        
        // If there is no correction already enabled,
        // and if the horizontal distance doesn't fall 
        // between the starboard and port transducers,
        // and altitude information is available.
        if (!(Math.abs(rp) < dbt / 2.)
                && a != INVALID_ALTITUDE
                && !dataProcessingParameters.correctSlantRange) {
            
            if (Math.abs(r) < a) {
                d = Math.signum(rp) * dbt / 2.;
            } else {
                d = Math.signum(rp) * (Math.sqrt(r * r - a * a) + dbt / 2.);
            }
        } else {
            d = rp;
        }

        return d;
    }
    

    private double horizontalDistanceToIndex(double distance) {
        
        final double dbt = this.deviceType.getDistanceBetweenTransducers();
        final double a = this.state.getAltitude();
        final double dp = Math.abs(distance) - dbt / 2.;
        double rp;
        
        if (!(Math.abs(distance) < dbt / 2.)
                && a != INVALID_ALTITUDE
                && !dataProcessingParameters.correctSlantRange) {
            
            // Inverse of indexToHorizontalDistance. 3.2 m horizontal with dbt 0.2 m and altitude
            // 10 m gives about 10.6 m of slant range from the center.
            rp = Math.signum(distance) * (Math.sqrt(dp * dp + a * a) + dbt / 2.);
        } else {
            rp = distance;
        }

        return metersToSamples(rp) + this.getProcessedData().length / 2.;
    }
    
}
