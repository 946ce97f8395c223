package de.melsalor.sidescan.imagegenerator;

import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.SidescanLine.GeoLineCoordinates;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.GeoCoordinates;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.GeoRectangle;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.TimeCoordinates;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.TimeGeoCoordinates;
import de.melsalor.sidescan.SidescanLine.SidescanPoint.TimeRectangle;
import de.melsalor.sidescan.SidescanLineList;
import de.melsalor.sidescan.imagegenerator.message.DetectionEvent;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Future;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import pt.lsts.neptus.NeptusLog;
import pt.lsts.neptus.types.coord.LocationType;

/**
 * Collection of auxiliary static methods used in the image-generator, such as
 * data format conversions, JSON object manipulation, etc.
 */
public class Util {

    public static final String EMPTY_JSON = "{}";
    public static final String VEHICLE_KEY = "vehicle";
    public static final String START_TIME_KEY = "start_time";
    public static final String END_TIME_KEY = "end_time";
    public static final String RANGE_KEY = "range";
    /**
     * This formats to eight date digits, '_', and nine time digits. The ID and directory parsers
     * split on that underscore.
     */
    public static final String DATE_TIME_PAT = "yyyyMMdd_HHmmssSSS";

    /**
     * Represents relative time/geo offset info for the lines of one image and
     * provides translation methods to convert between these different types of
     * information. Build one and use it with {@link GlobalContext} in order
     * to specify exact first and last line time and geo positions for one image
     * identifier.
     *
     */
    public static class TimeGeoInfo {

        /**
         * These are parallel lists: index k of ys, times and geoCoordinates describes the same
         * sampled line. ys is ascending and times descending, as the searches require.
         * geoCoordinates is either empty or the same length as the other two.
         */
        private ArrayList<Double> ys;
        private ArrayList<Long> times;
        private ArrayList<SidescanLine.GeoLineCoordinates> geoCoordinates;

        public TimeGeoInfo() {
            ys = new ArrayList();
            times = new ArrayList();
            geoCoordinates = new ArrayList();
        }

        /**
         * @param y the 0-1 based Y position in the image corresponding to the
         * UTC time
         * @param time the time in UTC
         */
        public void add(double y, long time) {
            ys.add(y);
            times.add(time);
        }

        /**
         * @param y the 0-1 based Y position in the image corresponding to the
         * UTC time
         * @param line the side-scan line
         */
        public void add(double y, SidescanLine line) {
            // y, time and geo position are added together here, so all three lists stay
            // index-aligned.
            long time = line.getTimestampMillis();
            GeoLineCoordinates geoCoordinate = new GeoLineCoordinates(line);
            add(y, time);
            geoCoordinates.add(geoCoordinate);
        }

        /**
         * @param geoCoordinate the coordinate corresponding to the timestamp
         *
         */
        public void add(GeoLineCoordinates geoCoordinate) {
            // This appends only a geo entry. The caller must keep it aligned with the entries
            // already in ys and times.
            geoCoordinates.add(geoCoordinate);
        }

        /**
         * Determines the Y coordinate for the given UTC time
         *
         * @param timeMillis the time in milliseconds
         * @return the 0-1 Y coordinate in the image
         */
        public double getY(long timeMillis) {
            // The reversed comparator makes this search valid only while times is in descending
            // order, i.e. larger y means an earlier time. On a miss, the insertion point i is the
            // first entry with an earlier time, so times[i] < timeMillis < times[i-1], and the
            // result comes from those two neighbours.
            int i = Collections.<Long>binarySearch(times, timeMillis, new Comparator<Long>() {
                @Override
                public int compare(Long o1, Long o2) {
                    return Long.compare(o2, o1);
                }
            });
            if (i >= 0) {
                return ys.get(i);
            } else {
                i = -i - 1;
                if (i == 0) {
                    // before the first known entry, we cannot interpolate
                    return -1;
                }
                if (i == times.size()) {
                    // after the last known entry, we cannot interpolate
                    return -1;
                }
            }

            return de.melsalor.util.Util.interpolate(timeMillis, times.get(i), ys.get(i), times.get(i - 1), ys.get(i - 1));
        }

        /**
         * Determines the UTC time for a given Y coordinate
         *
         * @param y the 0-1 Y coordinate in the image
         * @return the time in milliseconds
         */
        public long getTime(double y) {
            // ys must be ascending, as extractTimeGeoInfo builds it from 0.0 to 1.0. On a miss,
            // ys[i-1] < y < ys[i]. An empty list gives insertion point 0 and therefore -1.
            int i = Collections.<Double>binarySearch(ys, y);
            if (i >= 0) {
                return times.get(i);
            } else {
                i = -i - 1;
                if (i == 0) {
                    // this is the earliest possible y, we cannot interpolate
                    return -1;
                }
                if (i == ys.size()) {
                    // this is the latest possible y, we cannot interpolate
                    return -1;
                }
            }

            return (long) de.melsalor.util.Util.interpolate(y, ys.get(i - 1), times.get(i - 1), ys.get(i), times.get(i));
        }

        /**
         * Computes the geocoordinate position on the surface where a sound
         * emitted at a given time hits the surface in a certain distance from
         * the vehicle.
         *
         * @param millis the time the sound was emitted
         * @param microsFromCenter the distance from the vehicle that the sound
         * hits the surface in microseconds of sound travel-time
         * @param soundSpeed the speed of sound in water
         * @return the geo coordinate
         */
        public GeoCoordinates getGeoCoordinate(long millis, long microsFromCenter, double soundSpeed) {
            GeoLineCoordinates geoLineCoordinates;
            // This is the same descending search as in getY. geoCoordinates needs an entry for
            // every time index, or get(i) throws IndexOutOfBoundsException. That happens for info
            // built only through add(double, long).
            int i = Collections.<Long>binarySearch(times, millis, new Comparator<Long>() {
                @Override
                public int compare(Long o1, Long o2) {
                    return Long.compare(o2, o1);
                }
            });
            if (i >= 0) {
                geoLineCoordinates = geoCoordinates.get(i);
            } else {
                i = -i - 1;
                if (i == 0) {
                    // before the first known entry, we cannot interpolate
                    return null;
                }
                if (i == times.size()) {
                    // after the last known entry, we cannot interpolate
                    return null;
                }
                double latitude = interpolate(millis, i, geoCoordinates.get(i - 1).latitude, geoCoordinates.get(i).latitude);
                double longitude = interpolate(millis, i, geoCoordinates.get(i - 1).longitude, geoCoordinates.get(i).longitude);
                double altitude = interpolate(millis, i, geoCoordinates.get(i - 1).altitude, geoCoordinates.get(i).altitude);
                double yaw = interpolate(millis, i, geoCoordinates.get(i - 1).yaw, geoCoordinates.get(i).yaw);
                geoLineCoordinates = new GeoLineCoordinates(latitude, longitude, altitude, yaw);
            }

            // This converts travel time to metres: 10000 us at 1500 m/s gives 15 m. The sign is
            // kept and selects the side of the vehicle.
            double horizontalDistanceFromCenter = microsFromCenter / 1000000.0 * soundSpeed;
            // project the slant range onto the ground using the altitude
            double slantRange = Math.abs(horizontalDistanceFromCenter);
            double altitude = geoLineCoordinates.altitude;
            // When the slant range is shorter than the altitude there is no ground point, so only
            // the side is kept as a 1 m offset (0 stays 0). Otherwise the ground distance is
            // sqrt(slant^2 - altitude^2): a slant of 15 m at altitude 9 m gives 12 m.
            if (slantRange < altitude) {
                horizontalDistanceFromCenter = Math.signum(horizontalDistanceFromCenter);
            } else {
                horizontalDistanceFromCenter = Math.signum(horizontalDistanceFromCenter) * Math.sqrt(slantRange * slantRange - altitude * altitude);
            }
            // Yaw is in radians, and negative distances are turned by pi to the opposite side.
            // With yaw 0 a positive distance points due east; with yaw pi/2 it points due south.
            double angle = - geoLineCoordinates.yaw + (horizontalDistanceFromCenter < 0 ? Math.PI : 0);
            double offsetNorth = Math.abs(horizontalDistanceFromCenter) * Math.sin(angle);
            double offsetEast = Math.abs(horizontalDistanceFromCenter) * Math.cos(angle);

            // The metre offsets are applied to the line position and then folded into absolute
            // latitude and longitude.
            LocationType location = new LocationType(geoLineCoordinates.latitude, geoLineCoordinates.longitude);
            location.setOffsetNorth(offsetNorth);
            location.setOffsetEast(offsetEast);
            location.convertToAbsoluteLatLonDepth();

            return new GeoCoordinates(location.getLatitudeDegs(), location.getLongitudeDegs());
        }

        /**
         * times[i-1] and times[i] form the time axis, so i must be the insertion point of a miss,
         * with 1 <= i < size.
         */
        private double interpolate(double millis, int i, double previousValue, double currentValue) {
            return de.melsalor.util.Util.interpolate(millis, times.get(i - 1), previousValue, times.get(i), currentValue);
        }

        /**
         * Write the timing and optionally the geo coordinate information to a
         * file.
         *
         * @param file the file to write such information to
         * @throws IOException
         */
        public void write(File file) throws IOException {
            // Each line is "y time lat lon alt yaw", or "y time" without geo data. Locale.US
            // forces '.' decimals, matching the locale read uses. y is rounded to five decimals
            // and the geo values to six.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                for (int i = 0; i < ys.size(); i++) {
                    String timeGeoInfoLine = "";
                    // Geo data are written only when present, and then they must have at least as
                    // many entries as ys.
                    if (geoCoordinates.size() > 0) {
                        GeoLineCoordinates coordinates = geoCoordinates.get(i);
                        double latitude = coordinates.latitude;
                        double longitude = coordinates.longitude;
                        double altitude = coordinates.altitude;
                        double yaw = coordinates.yaw;
                        timeGeoInfoLine = String.format(Locale.US, "%.5f %d %f %f %f %f\n", ys.get(i), times.get(i), latitude, longitude, altitude, yaw);
                    } else {
                        timeGeoInfoLine = String.format(Locale.US, "%.5f %d\n", ys.get(i), times.get(i));
                    }
                    bw.write(timeGeoInfoLine);
                }
            }
        }

        /**
         * Read timing and optional geo coordinate information (see
         * {@link #add(SidescanLine.GeoLineCoordinates)}) from a
         * file and stores the read coordinates.
         *
         * @param file the file to read from
         * @throws IOException
         */
        public void read(File file) throws IOException {
            // The file is parsed into temporary lists, which are swapped in only after the whole
            // file was read. A bad line therefore leaves the current contents untouched.
            ArrayList<Double> tempYs = new ArrayList();
            ArrayList<Long> tempTimes = new ArrayList();
            ArrayList<SidescanLine.GeoLineCoordinates> tempGeoCoordinates = new ArrayList();

            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;

                // An empty or malformed line makes the scanner throw, which aborts the whole read.
                // A line holding exactly two values adds no geo entry, and tokens after yaw are
                // ignored.
                while ((line = br.readLine()) != null) {
                    try {
                        try (Scanner scanner = new Scanner(line)) {
                            scanner.useLocale(Locale.US);
                            tempYs.add(scanner.nextDouble());
                            tempTimes.add(scanner.nextLong());

                            // Once anything follows the time, exactly four more numbers are
                            // expected.
                            if (scanner.hasNext()) {
                                double latitude = scanner.nextDouble();
                                double longitude = scanner.nextDouble();
                                double altitude = scanner.nextDouble();
                                double yaw = scanner.nextDouble();

                                GeoLineCoordinates tempGeoCoordinate = new GeoLineCoordinates(latitude, longitude, altitude, yaw);
                                tempGeoCoordinates.add(tempGeoCoordinate);
                            }
                        }
                    } catch (RuntimeException rte) {
                        NeptusLog.pub().warn("Could not read timing info, file format is invalid", rte);
                        return;
                    }
                }
            }
            // read something sensible, store
            ys = tempYs;
            times = tempTimes;
            geoCoordinates = tempGeoCoordinates;
        }
    }

    /**
     * This is the sampling step for extractTimeGeoInfo: roughly one sample per percent of image
     * height.
     */
    private static final double RELATIVE_Y_STEP = 0.01;

    /**
     * Extract the timing information from a side-scan line list section defined
     * by the first and last line. This is done by sampling a fixed number of
     * lines.
     *
     * @param lines the line list
     * @param startLine the first line of the section
     * @param endLine the last line of the section
     * @return a new {@link TimeGeoInfo} instance
     */
    public static TimeGeoInfo extractTimeGeoInfo(SidescanLineList lines, SidescanLine startLine, SidescanLine endLine) {
        double startY = startLine.getY();
        double endY = endLine.getY();
        // The +1 counts both end lines. With startY 1000 and endY 1199 the height is 200, so y 0.5
        // looks up the line at 1100.
        double height = endY - startY + 1;

        TimeGeoInfo timeGeoInfo = new TimeGeoInfo();
        // Exact lines are pinned at 0.0 and 1.0, so getTime can resolve every y in [0, 1].
        // Floating-point accumulation of the step decides whether a sample close to 1.0 still
        // falls inside the loop, giving about 99 interior samples.
        timeGeoInfo.add(0.0, startLine);
        for (double y = RELATIVE_Y_STEP; y < 1.0; y += RELATIVE_Y_STEP) {
            SidescanLine line = lines.findByY(startY + y * height);
            timeGeoInfo.add(y, line);
        }
        timeGeoInfo.add(1.0, endLine);

        return timeGeoInfo;
    }

    /**
     * Convert a relative rectangle (i.e., x and y between 0-1) to an absolute
     * time/geo rectangle according to the start and end time of an image and the
     * range, both taken from the image ID.
     *
     * @param relativeRectangle the relative rectangle
     * @param imageId the image ID
     * @param soundSpeed the speed of sound in meters per second
     * @return the time/geocoordinate rectangle
     */
    public static GeoRectangle relativeToTimeGeoRectangle(Rectangle2D.Double relativeRectangle, String imageId, double soundSpeed) {
        HashMap<String, Object> params = parseImageId(imageId);
        if (params == null) {
            return null;
        }

        // These casts unbox the Long and Double that parseImageId stores. Any other value types
        // fail with ClassCastException.
        long startTime = (long) params.get(START_TIME_KEY);
        long endTime = (long) params.get(END_TIME_KEY);
        double range = (double) params.get(RANGE_KEY);

        Point2D.Double leftTop = new Point2D.Double(relativeRectangle.x, relativeRectangle.y);
        // The width and height fields carry the right/bottom corner, not extents, matching the
        // rectangles built by timeToRelativeRectangle.
        Point2D.Double rightBottom = new Point2D.Double(relativeRectangle.width, relativeRectangle.height);

        // Without timing info for this ID, relativeToTimeGeo uses the linear mapping and geo
        // (0,0).
        TimeGeoInfo timeGeoInfo = GlobalContext.getInstance().lookupTimingInfo(imageId);

        return new GeoRectangle(relativeToTimeGeo(leftTop, startTime, endTime, range, soundSpeed, timeGeoInfo),
                relativeToTimeGeo(rightBottom, startTime, endTime, range, soundSpeed, timeGeoInfo));
    }

    /**
     * Convert one relative coordinate point (i.e., x and y between 0-1) to a
     * time-geo coordinate according to the start and end time of an image and
     * the currently set range.
     *
     * @param point the relative coordinate point
     * @param startTimeMillis timestamp of the first image line in milliseconds
     * (UTC)
     * @param endTimeMillis timestamp of the last image line in milliseconds
     * (UTC)
     * @param range the range to convert the X coordinates, i.e., the combined
     * width of the image = 2 * the range
     * @param soundSpeed the speed of sound in meters per second
     * @return the time/geocoordinate
     */
    public static TimeGeoCoordinates relativeToTimeGeo(Point2D.Double point,
            long startTimeMillis, long endTimeMillis, double range, double soundSpeed,
            TimeGeoInfo timeGeoInfo) {

        long millis = 0;
        if (timeGeoInfo != null) {
            millis = timeGeoInfo.getTime(point.y);
            if (millis == -1) {
                throw new IllegalArgumentException("Could not find time for the provided Y coordinate");
            }
        } else {
            // In the linear fallback, y 0 maps to endTimeMillis and y 1 to startTimeMillis. For
            // example, start 1000, end 2000 and y 0.25 give 1750.
            millis = (long) (endTimeMillis - (endTimeMillis - startTimeMillis) * point.y);
        }
        // x 0 maps to -range, 0.5 to 0 and 1 to +range. With range 50 at 1500 m/s, x 0.75 gives 25
        // m, which is 16666 us after truncation.
        long microsFromCenter = (long) ((range * 2.0 * point.x - range) / soundSpeed * 1000000);
        // (0,0) stays when there is no timing info. getGeoCoordinate may also return null for
        // times outside the sampled span.
        GeoCoordinates geoCoordinate = new GeoCoordinates(0, 0);
        if (timeGeoInfo != null) {
            geoCoordinate = timeGeoInfo.getGeoCoordinate(millis, microsFromCenter, soundSpeed);
        }
        TimeCoordinates timeCoordinate = new TimeCoordinates(millis, microsFromCenter);

        return new TimeGeoCoordinates(geoCoordinate, timeCoordinate);
    }

    /**
     * Converts a time coordinate to a relative coordinate point, using the
     * start and end timestamp of an image to construct a linear mapping in
     * addition to the currently set range.
     *
     * @param timeCoordinate the time coordinate
     * @param startTimestampMillis timestamp of the first image line in
     * milliseconds (GMT)
     * @param endTimestampMillis timestamp of the last image line in
     * milliseconds (GMT)
     * @param range the range used for generating the image, i.e., the combined
     * width of the image = 2 * the range.
     * @param soundSpeed the speed of sound in water in meters per second.
     * @return the relative coordinate point
     */
    public static Point2D.Double timeToRelative(TimeCoordinates timeCoordinate,
            long startTimestampMillis, long endTimestampMillis,
            double range, double soundSpeed,
            TimeGeoInfo timeGeoInfo) {

        double y;
        if (timeGeoInfo != null) {
            y = timeGeoInfo.getY(timeCoordinate.lineMillis);
            if (y == -1.0) {
                throw new IllegalArgumentException("Could not find pixel coordinates for the provided Y coordinate");
            }
        } else {
            // This inverts the linear fallback. Equal start and end times give Infinity or NaN,
            // not an exception.
            y = (double) (endTimestampMillis - timeCoordinate.lineMillis)
                    / (endTimestampMillis - startTimestampMillis);
        }

        // This inverts the x mapping: 16666 us at 1500 m/s with range 50 gives about 0.75. A range
        // of 0 gives NaN or Infinity.
        double x = ((double) timeCoordinate.microsFromCenter / 1000000 * soundSpeed + range) / (2 * range);

        return new Point2D.Double(x, y);
    }

    /**
     * Constructs a image ID based on vehicle name, timing information, etc.
     *
     * @param startTimestampMillis start timestamp in milliseconds UTC
     * @param endTimestampMillis end timestamp in milliseconds UTC
     * @param range the range the image was acquired, i.e., the combined width
     * of the image is 2 * range
     * @param hash the image hash
     * @return the image ID
     */
    public static String generateImageId(long startTimestampMillis, long endTimestampMillis, double range, int hash) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_TIME_PAT);
        // endTime is built from startTimestampMillis and startTime from endTimestampMillis, and
        // startTime is formatted first. The ID therefore reads
        // vehicle_<endTimestampMillis>_<startTimestampMillis>_<range*10>_<hash>, and parseImageId
        // returns that first timestamp under START_TIME_KEY.
        LocalDateTime endTime = Instant.ofEpochMilli(startTimestampMillis)
                .atZone(ZoneOffset.UTC).toLocalDateTime();
        LocalDateTime startTime = Instant.ofEpochMilli(endTimestampMillis)
                .atZone(ZoneOffset.UTC).toLocalDateTime();
        // The range is stored in tenths and truncated, so 37.56 becomes 375 and parses back as
        // 37.5. The hash is written as uppercase hex. The vehicle name must not contain '_',
        // because the parsers take everything up to the first underscore as the vehicle.
        return String.format("%s_%s_%s_%d_%X", GlobalConfig.getInstance().vehicleName,
                formatter.format(startTime),
                formatter.format(endTime),
                (int) (range * 10),
                hash);
    }

    /**
     * Parses the vehicle id, start/end time (in milliseconds UTC), and the
     * range of an image ID constructed with
     * {@link #generateImageId(long, long, double, int)}.
     *
     * @param imageId the image ID
     * @return a hash tag with keys {@link #VEHICLE_KEY},
     * {@link #START_TIME_KEY}, {@link #END_TIME_KEY}, and {@link #RANGE_KEY}
     */
    public static HashMap<String, Object> parseImageId(String imageId) {
        HashMap<String, Object> hashMap = new HashMap();

        try {
            Scanner s = new Scanner(imageId);
            // The pattern is vehicle_<digits_digits>_<digits_digits>_<range>_<rest>. The tail
            // absorbs the hash and any file extension, so PNG file names parse as well. Without a
            // match, match() throws IllegalStateException, which is caught below.
            s.findInLine("([^_]+)_(\\d+_\\d+)_(\\d+_\\d+)_(\\d+)_.+");
            MatchResult m = s.match();
            DateTimeFormatter formatter = DateTimeFormatter
                    .ofPattern(DATE_TIME_PAT);

            hashMap.put(VEHICLE_KEY, m.group(1));
            hashMap.put(START_TIME_KEY, LocalDateTime.parse(m.group(2), formatter)
                    .toInstant(ZoneOffset.UTC).toEpochMilli());
            hashMap.put(END_TIME_KEY, LocalDateTime.parse(m.group(3), formatter)
                    .toInstant(ZoneOffset.UTC).toEpochMilli());
            // Tenths are turned back into the range, so 375 becomes 37.5. Times are stored as
            // Long, the range as Double and the vehicle as String.
            hashMap.put(RANGE_KEY, Integer.parseInt(m.group(4)) / 10.0);
        } catch (Exception e) {
            NeptusLog.pub().error("Error parsing image ID: " + imageId, e);
            return null;
        }
        return hashMap;
    }

    /**
     * Convert a time rectangle to a relative rectangle (i.e., x and y
     * between 0-1) using the the start and end time of an image and the
     * range, both taken from the image ID.
     *
     * @param timeRectangle the time coordinate rectangle
     * @param imageId the image ID
     * @param soundSpeed the speed of sound in meters per second
     * @return the relative rectangle
     */
    public static Rectangle2D.Double timeToRelativeRectangle(
            SidescanLine.SidescanPoint.TimeRectangle timeRectangle,
            String imageId, double soundSpeed) {

        HashMap<String, Object> params = parseImageId(imageId);
        if (params == null) {
            return null;
        }

        long startTime = (long) params.get(START_TIME_KEY);
        long endTime = (long) params.get(END_TIME_KEY);
        double range = (double) params.get(RANGE_KEY);

        TimeGeoInfo timingInfo = GlobalContext.getInstance().lookupTimingInfo(imageId);
        
        Point2D.Double corner = timeToRelative(timeRectangle.getCorners()[0],
                startTime, endTime, range, soundSpeed, timingInfo);
        Point2D.Double anotherCorner = timeToRelative(timeRectangle.getCorners()[1],
                startTime, endTime, range, soundSpeed, timingInfo);
        // The corners are normalised so that (x, y) is the upper-left one, whichever corner came
        // first.
        double x = Math.min(corner.x, anotherCorner.x);
        double y = Math.min(corner.y, anotherCorner.y);
        double width = Math.abs(anotherCorner.x - corner.x);
        double height = Math.abs(anotherCorner.y - corner.y);
        
        // Again, width and height hold the right/bottom coordinates, the convention
        // relativeToTimeGeoRectangle reads.
        return new Rectangle2D.Double(x, y, x + width, y + height);
    }

    /**
     * Finds the right imageId for a timecoordinate. At first the day-directory
     * is identified. Then for this time all overlapping images are listed and
     * the image is selected for which the difference of the time offsets from
     * the AOI to the start and end time is minimum.
     *
     * @param corners the AOI to find the image for
     * @param directory the directory of where to look at
     * @return the image id
     */
    public static String findImage(TimeRectangle corners, File directory) {
        // This takes the earlier and later AOI time regardless of corner order.
        long aoiStartTime = Math.min(corners.getCorners()[0].lineMillis, corners.getCorners()[1].lineMillis);
        long aoiEndTime = Math.max(corners.getCorners()[0].lineMillis, corners.getCorners()[1].lineMillis);

        // first get the day-directory
        File imageDirectory = getDirectoryByMillis(directory, aoiStartTime);
        // Only the day directory of the AOI's earlier time is searched.
        if (imageDirectory == null) {
            return null;
        }

        // then find the correct image
        FilenameFilter pngFilter = (File dir, String name) -> name.toLowerCase().endsWith("png");
        String[] images = imageDirectory.list(pngFilter);

        // we sort the list from newest to oldest
        Arrays.sort(images, Comparator.reverseOrder());

        double bestIndex = 0;
        String bestFile = null;
        for (String imageName : images) {
            File json = new File(imageDirectory, imageName.replace(".png", ".json"));
            // skip files without json info file
            if (!json.exists()) {
                continue;
            }

            // parse image parameter
            HashMap<String, Object> params = parseImageId(imageName);
            if (params == null) {
                continue;
            }

            long startTime = (long) params.get(START_TIME_KEY);
            long endTime = (long) params.get(END_TIME_KEY);

            // The AOI must lie strictly inside the image's time span; touching an edge does not
            // count.
            if (aoiStartTime > startTime && aoiEndTime < endTime) {
                double aoiStartDistance = aoiStartTime - startTime;
                double endDistance = endTime - aoiEndTime;
                // The score is the smaller margin divided by the larger, in (0, 1], and 1 means
                // the AOI is centred. An image spanning 0-100 s with an AOI at 30-60 s has margins
                // 30 and 40, scoring 0.75.
                double index = Math.min(aoiStartDistance, endDistance)
                        / Math.max(aoiStartDistance, endDistance);

                // This equals index > bestIndex. Any contained image beats the initial 0, and on a
                // tie the earlier name in sort order is kept.
                if (1 - index < 1 - bestIndex) {
                    bestIndex = index;
                    bestFile = imageName;
                }
            }

            // The scan stops at the first image that ends before the AOI starts, relying on the
            // newest-first order.
            if (aoiStartTime > endTime) {
                // we passed the area of interest
                break;
            }
        }

        if (bestFile != null) {
            // The ID is the name up to the first '.', so IDs cannot contain '.'.
            return bestFile.substring(0, bestFile.indexOf('.'));
        } else {
            return null;
        }
    }

    /**
     * Determines the data directory for a given image id. The directory hierachy
     * is vehicle (folder) / day (folder) / image id (e.g., json, png, timeGeo).
     * The resulting path is constructed by inserting the vehicle and day folder
     * into the path.
     *
     * @param imageId the images id
     * @param mainDirPath the parent directory of the vehicle folder
     * @return the file to the data directory
     */
    public static File getDirectoryByImageId(String imageId, String mainDirPath) {
        Scanner s = new Scanner(imageId);
        // The regex splits both timestamps at their underscores, and group 2 is the eight-digit
        // date of the first timestamp. Without a match, IllegalStateException propagates to the
        // caller.
        s.findInLine("([^_]+)_(\\d+)_(\\d+)_(\\d+)_(\\d+)_(\\d+)_.+");
        MatchResult m = s.match();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_TIME_PAT);

        String vehicleName = m.group(1);
        String date = m.group(2);

        // Missing vehicle and day directories are created as a side effect, even for lookups such
        // as readTimeGeoInfo.
        File vehicleDir = Paths.get(mainDirPath, vehicleName).toFile();
        if (!vehicleDir.exists()) {
            vehicleDir.mkdirs();
        }

        File dateDir = Paths.get(vehicleDir.toString(), date).toFile();
        if (!dateDir.exists()) {
            dateDir.mkdir();
        }

        return dateDir;
    }
    
    /**
     * Determines the path relative to the directory to indicate where to find
     * the FTP data directory for a given image id. The directory hierachy
     * is vehicle (folder) / day (folder) / image id (e.g., json, png, timeGeo).
     * The resulting path is constructed by inserting the vehicle and day folder
     * into the path.
     *
     * @param imageId the images id
     * @param imageDirectory the parent directory of the vehicle folder
     * @return the file to the data directory
     */
    public static String getFTPDirectoryByImageId(String imageId, File imageDirectory) {
        String base = imageDirectory.toString();
        File foundPath = getDirectoryByImageId(imageId, imageDirectory.toString());
        // For imageDirectory /data/out the result is "out/<vehicle>/<day>", so the directory's own
        // name is included. The directories are created if missing.
        String relative = new File(base).toURI().relativize(foundPath.toURI()).getPath();
        
        return Paths.get(imageDirectory.getName(), relative).toString();
    }

    /**
     * Uses {@link #getDirectoryByImageId(java.lang.String, java.lang.String)}
     * where the parent directory is taken from the global configuration.
     *
     * @param imageId the images id
     * @return the file to the data directory
     */
    public static File getDirectoryByImageId(String imageId) {
        String mainDirPath = GlobalConfig.getInstance().outputDirectory.toString();
        
        return getDirectoryByImageId(imageId, mainDirPath);
    }
    
    /**
     * Determines the data directory for a given timestamp. The directory hierachy
     * is main (folder) / vehicle (folder) / day (folder).
     * The resulting path is constructed by appending the vehicle and day folder
     * to the dir argument. If this path does not yet exist null is returned.
     *
     * @param directory the main directory
     * @param millis time in milliseconds UTC
     * @return the file to the data directory
     */
    public static File getDirectoryByMillis(File directory, long millis) {
        String vehicleName = GlobalConfig.getInstance().vehicleName;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_TIME_PAT);
        LocalDateTime localDateTime = Instant.ofEpochMilli(millis)
                .atZone(ZoneOffset.UTC).toLocalDateTime();

        // make sure the local time format conforms to the expected date format,
        // which can be easily split
        Scanner s = new Scanner(formatter.format(localDateTime));
        // Group 1 is the eight-digit UTC date before the underscore of DATE_TIME_PAT.
        s.findInLine("(\\d+)_(\\d+)");
        MatchResult m = s.match();

        String date = m.group(1);
        File dateDir = Paths.get(directory.toString(), vehicleName, date).toFile();
        // Unlike getDirectoryByImageId, this never creates directories, and a missing day gives
        // null.
        if (!dateDir.exists()) {
            return null;
        }
        return dateDir;
    }

    /**
     * Stores the timing information of an image identifier by a sane
     * subdirectory structure. If information for that image ID was loaded
     * previously, it is overwritten.
     *
     * @param imageId the image ID
     * @param lines the available lines
     * @param startLine the start line of the area of interest
     * @param endLine the end line of the area of interest
     * @return success
     */
    public static boolean writeTimeGeoInfo(String imageId, SidescanLineList lines, SidescanLine startLine, SidescanLine endLine) {
        TimeGeoInfo timeGeoInfo = extractTimeGeoInfo(lines, startLine, endLine);
        // The cache is updated before the file is written, so the in-memory info holds even when
        // writing fails and false is returned.
        GlobalContext.getInstance().putTimingInfo(imageId, timeGeoInfo);

        File file = Paths.get(getDirectoryByImageId(imageId).toString(), imageId + ".timeGeo").toFile();

        try {
            timeGeoInfo.write(file);
            return true;
        } catch (IOException ioe) {
            NeptusLog.pub().warn("Could not write timing info", ioe);
            return false;
        }
    }

    /**
     * Reads a timecoordinate to geocoordinate translation table according to an
     * image ID.
     *
     * @param imageId the image ID
     * @return the timing information
     */
    public static TimeGeoInfo readTimeGeoInfo(String imageId) {
        try {

            File file = Paths.get(getDirectoryByImageId(imageId).toString(), imageId + ".timeGeo").toFile();

            TimeGeoInfo timingInfo = new TimeGeoInfo();
            // read swallows format errors and leaves the new instance empty. A malformed file
            // therefore yields an empty TimeGeoInfo, whose lookups all return -1, rather than
            // null. null comes only from an escaping exception, such as a missing file or an ID
            // that does not match the directory pattern.
            timingInfo.read(file);

            return timingInfo;
        } catch (Exception e) {
            NeptusLog.pub().warn("Could not read timing info", e);
            return null;
        }
    }

    /**
     * Reads the content of a JSON file.
     *
     * @param imageId the image ID
     * @param directory the directory where to read from, usually the same
     * location where the images are
     * @return the JSON object
     */
    public static JSONObject readJson(String imageId, File directory) {
        JSONObject json = new JSONObject();
        File file = new File(directory, imageId + ".json");
        // A missing file gives an empty object. A parse error does too, because json is replaced
        // only on success.
        if (!file.exists()) {
            return json;
        }

        try (FileReader reader = new FileReader(file)) {
            JSONParser parser = new JSONParser();
            json = (JSONObject) parser.parse(reader);
        } catch (IOException | ParseException e) {
            NeptusLog.pub().error("Could not parse JSON-file", e);
        }

        return json;
    }

    /**
     * Writes a JSON file for a given image ID.
     *
     * @param json the JSON object to write
     * @param imageId the image ID
     * @param directory the directory to write to
     */
    public static void writeJson(JSONObject json, String imageId, File directory) {
        File file = new File(directory, imageId + ".json");
        OutputStreamWriter writer = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            FileDescriptor fd = fos.getFD();
            writer = new OutputStreamWriter(fos);
            json.writeJSONString(writer);
            writer.flush();
            // Flushing and then syncing puts the content on disk before close. The text uses the
            // platform default charset.
            fd.sync();
        } catch (IOException e) {
            NeptusLog.pub().error("Could not write JSON-file", e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ioe) {
                NeptusLog.pub().error("Could not close JSON-file writer", ioe);
            }
        }
    }

    /**
     * Builds a JSON array of a timecoordinate rectangle
     *
     * @param timeCorners the timecoordinate rectangle
     * @return the JSON array
     */
    @SuppressWarnings("unchecked")
    public static JSONArray timeRectangleToJsonArray(TimeRectangle timeCorners) {
        JSONArray jsonArray = new JSONArray();
        // Order: lineMillis and micros of corner 0, then those of corner 1.
        jsonArray.add(timeCorners.getCorners()[0].lineMillis);
        jsonArray.add(timeCorners.getCorners()[0].microsFromCenter);
        jsonArray.add(timeCorners.getCorners()[1].lineMillis);
        jsonArray.add(timeCorners.getCorners()[1].microsFromCenter);
        return jsonArray;
    }

    /**
     * Builds a JSON array of a timegeocoordinate rectangle
     *
     * @param timeGeoCorners the timegeocoordinate rectangle
     * @return the JSON array
     */
    @SuppressWarnings("unchecked")
    public static JSONArray geoRectangleToJsonArray(GeoRectangle timeGeoCorners) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(timeGeoCorners.getGeoCorners()[0].geoCoordinates.latitude);
        jsonArray.add(timeGeoCorners.getGeoCorners()[0].geoCoordinates.longitude);
        jsonArray.add(timeGeoCorners.getGeoCorners()[1].geoCoordinates.latitude);
        jsonArray.add(timeGeoCorners.getGeoCorners()[1].geoCoordinates.longitude);
        return jsonArray;
    }

    /**
     * Builds a JSON array of a relative rectangle
     *
     * @param rectangle the relative rectangle
     * @return the JSON array
     */
    @SuppressWarnings("unchecked")
    public static JSONArray rectangleToJsonArray(Rectangle2D.Double rectangle) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(rectangle.x);
        jsonArray.add(rectangle.y);
        // With this class's rectangles, width and height are right/bottom, so the array holds x1,
        // y1, x2, y2.
        jsonArray.add(rectangle.width);
        jsonArray.add(rectangle.height);
        return jsonArray;
    }

    /**
     * Builds a JSON object (including label, corner coordinates, and confidence
     * score) of a detection.
     *
     * @param detection the detection
     * @return the JSON object
     */
    @SuppressWarnings("unchecked")
    public static JSONObject detectionToJson(DetectionEvent.Detection detection) {
        JSONObject json = new JSONObject();
        json.put("label", detection.getLabel());

        JSONArray occurrences = new JSONArray();
        // The single detection is wrapped as a one-element occurrences array.
        JSONObject occurrence = new JSONObject();

        occurrence.put("time_coordinates", timeRectangleToJsonArray(detection.getTimeCorners()));
        occurrence.put("geo_coordinates", geoRectangleToJsonArray(detection.getTimeGeoCorners()));
        occurrence.put("coordinates", rectangleToJsonArray(detection.getRelativeCorners()));
        occurrence.put("confidence", detection.getConfidenceLevel());

        occurrences.add(occurrence);
        json.put("occurrences", occurrences);
        
        return json;
    }

    /**
     * Builds a JSON object of an annotated AOI.
     *
     * @param label the label of the AOI
     * @param geoRectangle the time/geo corner coordinates of the AOI
     * @param relativeRectangle the relative corner coordinates of the AOI
     * @return the JSON object
     */
    @SuppressWarnings("unchecked")
    public static JSONObject aoiToJson(String label, GeoRectangle geoRectangle, Rectangle2D.Double relativeRectangle) {
        JSONObject json = new JSONObject();
        json.put("label", label);
        json.put("time_coordinates", timeRectangleToJsonArray(geoRectangle.getTimeRectangle()));
        json.put("geo_coordinates", geoRectangleToJsonArray(geoRectangle));
        json.put("coordinates", rectangleToJsonArray(relativeRectangle));

        return json;
    }

    /**
     * Builds the address of a REST endpoint
     *
     * @param host the host name or IP
     * @param port the API port
     * @param dstEndpoint the destination endpoint
     * @return the URI
     */
    public static String getRestUri(String host, int port, String dstEndpoint) {
        // dstEndpoint should have no leading slash, or the URI contains "//".
        return String.format("http://%s:%d/%s", host, port, dstEndpoint);
    }

    /**
     * Determines if all futures of a job queue are finished.
     *
     * @param jobs the list of futures
     * @return true if all jobs are done, false otherwise
     */
    public static boolean allDone(List<Future<?>> jobs) {
        // An empty list counts as all done, whereas allWorking returns false for it.
        if (jobs.size() == 0) {
            return true;
        }
        for (Future<?> job : jobs) {
            if (!job.isDone()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Determines if all futures of a non-empty job queue are still working.
     *
     * @param jobs the list of futures
     * @return true if every job is working, otherwise false
     */
    public static boolean allWorking(List<Future<?>> jobs) {
        if (jobs.size() == 0) {
            return false;
        }

        for (Future<?> job : jobs) {
            if (job.isDone()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Determines the available models.
     *
     * @return the list of available models in the local directory
     */
    public static List<String> getAvailableModels() {
        FileFilter modelFilesFilter = new WildcardFileFilter("*.pt");
        File[] modelFiles = GlobalConfig.getInstance().modelDirectory.listFiles(modelFilesFilter);
        ArrayList<String> models = new ArrayList();
        if (modelFiles != null) {
            for (File f : modelFiles) {
                models.add(f.getName());
            }
        }
        return models;
    }

    /**
     * Determines the active model set in the local object-detector
     * configuration.
     *
     * @return the model or null if it could not be read
     */
    public static String getActiveModel() {
        File config = new File(GlobalConfig.getInstance().modelDirectory, "config.ini");
        // matches() needs the whole line to match, so anything after ".pt", even trailing spaces,
        // defeats it. Names may hold only letters, digits, '-', '_' and '.', so paths with '/' are
        // not recognised. The first matching line wins.
        Pattern pat = Pattern.compile("^[ ]*weights_path:[ ]*([-a-z_A-Z.0-9]+\\.pt)");

        try (BufferedReader br = new BufferedReader(new FileReader(config))) {
            String line;

            while ((line = br.readLine()) != null) {
                Matcher m = pat.matcher(line);
                if (m.matches()) {
                    return m.group(1);
                }
            }

        } catch (IOException e) {
            NeptusLog.pub().error("Could not read Object Detector configuration file", e);
        }
        return null;
    }

    /**
     * Sets the name of the active model in the local object-detector
     * configuration.
     *
     * @param model the name of the model to set (needs to exist in the same
     * directory).
     * @return true if the configuration was updated, false otherwise
     */
    public static boolean setActiveModel(String model) {
        File config = new File(GlobalConfig.getInstance().modelDirectory, "config.ini");
        File temp;
        try {
            temp = File.createTempFile("temp", null);
        } catch (IOException ioe) {
            NeptusLog.pub().error("Could not create temporary file", ioe);
            return false;
        }

        // This is the same pattern getActiveModel uses, so the value written here is what it reads
        // back.
        Pattern pat = Pattern.compile("^[ ]*weights_path:[ ]*([-a-z_A-Z.0-9]+\\.pt)");
        boolean updated = false;

        BufferedWriter writer = null;
        try (BufferedReader br = new BufferedReader(new FileReader(config))) {
            String line;
            FileOutputStream fos = new FileOutputStream(temp);
            FileDescriptor fd = fos.getFD();
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            while ((line = br.readLine()) != null) {
                String out;
                Matcher m = pat.matcher(line);
                // Every matching line is rewritten, and other lines are copied unchanged with '\n'
                // endings. If no line matches, the file is rewritten unchanged and true is still
                // returned.
                if (m.matches()) {
                    out = String.format("weights_path: %s\n", model);
                } else {
                    out = String.format("%s\n", line);
                }
                writer.write(out);
            }
            writer.flush();
            fos.flush();
            // The temp file is synced before it is copied over the config, so its content is
            // complete on disk.
            fd.sync();
            // The previous config is kept as config.ini.bak, overwritten on every call.
            Files.copy(config.toPath(), Paths.get(config.toPath() + ".bak"), StandardCopyOption.REPLACE_EXISTING);

            // replace file with temp
            Files.copy(temp.toPath(), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The temp file is deleted only after the copy succeeded.
            Files.delete(temp.toPath());
            updated = true;
        } catch (IOException e) {
            NeptusLog.pub().error("Could not update Object Detector config file", e);
            return false;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ignored) {
            }
        }

        return updated;
    }

    /**
     * Runs an external command and logs stdout and stderr
     *
     * @param executable the command to run
     * @param arguments the arguments of the command
     * @return the exit value of the process
     */
    public static int runCommand(String executable, List<String> arguments) {
        ArrayList<String> command = new ArrayList();
        command.add(executable);
        command.addAll(arguments);
        int exitCode = 0;
        try {
            // stderr is merged into stdout so one loop drains both. Output is read to EOF before
            // waiting for the exit.
            Process scriptProcess = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();

            BufferedReader reader
                    = new BufferedReader(new InputStreamReader(scriptProcess.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                NeptusLog.pub().info(String.format("%s", line));
            }

            try {
                scriptProcess.waitFor();
                exitCode = scriptProcess.exitValue();
            } catch (InterruptedException ie) {
                // The interrupt flag is restored and -1 returned, the same value as a failure to
                // start.
                Thread.currentThread().interrupt();
                exitCode = -1;
            }
        } catch (IOException ioe) {
            exitCode = -1;
            NeptusLog.pub().error(String.format("Could not command: %s %s", executable, arguments), ioe);
        }
        return exitCode;
    }

    /**
     * Restarts the Object Detector
     *
     * @return true if restart was successful
     */
    public static boolean restartObjectDetector() {
        ArrayList<String> arguments = new ArrayList();
        arguments.add("restart");
        arguments.add("object-detector.service");

        NeptusLog.pub().info("Restarting Object Detector ...");
        int exitCode = runCommand("/bin/systemctl", arguments);
        NeptusLog.pub().info("Restarting Object Detector finished with exit code: " + exitCode);

        // Only exit code 0 counts as success.
        return exitCode == 0;
    }

    /**
     * Installs a new model. This invokes swupdate tool internally with a hard
     * encoded public key.
     *
     * @param file the model file to use for updating
     * @return true if model update was successful, false otherwise
     */
    public static boolean updateModel(File file) {
        ArrayList<String> arguments = new ArrayList();
        arguments.add("-k");
        arguments.add("/home/operator/keys/vendor-swupdate-public.pem");
        arguments.add("-i");
        arguments.add(file.getAbsolutePath());

        NeptusLog.pub().info("Updating model ...");
        int exitCode = runCommand("/usr/bin/swupdate", arguments);
        NeptusLog.pub().info("Model update finished with exit code: " + exitCode);

        return exitCode == 0;
    }
}
