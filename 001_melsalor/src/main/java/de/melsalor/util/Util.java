package de.melsalor.util;

import de.melsalor.SensorValueProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.apache.commons.io.FilenameUtils;

import pt.lsts.imc.EntityInfo;
import pt.lsts.imc.EulerAngles;
import pt.lsts.imc.GpsFix;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.PlanSpecification;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.NeptusLog;
import pt.lsts.neptus.comm.IMCUtils;
import pt.lsts.neptus.comm.manager.imc.EntitiesResolver;
import pt.lsts.neptus.comm.manager.imc.ImcId16;
import pt.lsts.neptus.comm.manager.imc.ImcMsgManager;
import pt.lsts.neptus.comm.manager.imc.SystemImcMsgCommInfo;
import pt.lsts.neptus.console.ConsoleLayout;
import pt.lsts.neptus.console.ConsolePanel;
import pt.lsts.neptus.console.plugins.planning.MissionTreePanel;
import pt.lsts.neptus.mra.importers.IMraLog;
import pt.lsts.neptus.mra.importers.IMraLogGroup;
import pt.lsts.neptus.types.coord.LocationType;
import pt.lsts.neptus.types.map.AbstractElement;
import pt.lsts.neptus.types.map.MapGroup;
import pt.lsts.neptus.types.map.MapType;
import pt.lsts.neptus.types.map.MarkElement;
import pt.lsts.neptus.types.mission.MissionType;
import pt.lsts.neptus.types.mission.plan.PlanType;
import pt.lsts.neptus.util.FileUtil;
import pt.lsts.neptus.util.GuiUtils;

/**
 * Various application-related utility methods for everyday tasks when working with the IMC protocol and objects
 *
 */
public class Util {
    /**
     * Grid corner that generateGrid starts from. NW and NE flip each transect, and NE and SE
     * reverse the transect order.
     */
    public static enum EntryPoint {
        NW, NE, SW, SE
    }
    /** Supported orientation sources enumeration.
     * NWU: Z axis up. NED: Z axis down.
     */
    public static enum OrientationSource {
        /**
         * Each constant builds its own keys from its name, for example "OS_XSENS.PHI",
         * "OS_XSENS.THETA" and "OS_XSENS.PSI".
         */
        OS_NONE, OS_MBES_NWU, OS_MBES_CORRECTED_TIMESTAMP_NWU, OS_MBES_NED, OS_MBES_CORRECTED_TIMESTAMP_NED, OS_XSENS;
        public String rollKey = String.format("%s.%s", this.toString(), "PHI");
        public String pitchKey = String.format("%s.%s", this.toString(), "THETA");
        public String yawKey = String.format("%s.%s", this.toString(), "PSI");

    }
    
    public static enum HeadingSource {
        HS_NONE, HS_YAW_XSENS, HS_YAW_MBES_NED, HS_YAW_MBES_NWU, HS_GPS_COG
    }
    
    /** 
     * Original sampling rate of the echosounder
     */
    public final static int S2C_ECHOSOUNDER_SAMPLING_RATE = 500000;
    
    /**
     * Decimation factor applied by the sonar firmware to the original 500 kHz signal
     */
    public final static int S2C_ECHOSOUNDER_DECIMATION_FACTOR = 16;
    
    /**
     * Effective sampling rate of the echosounder after decimation
     */
    public final static int S2C_ECHOSOUNDER_EFFECTIVE_SAMPLING_RATE = S2C_ECHOSOUNDER_SAMPLING_RATE / S2C_ECHOSOUNDER_DECIMATION_FACTOR;
    
    /**
     * Masking entity name by this value will accept any entity
     */
    public static final String ANY_ENTITY = "*";
    
    /**
     * Sample shift per sonar range. Only these range keys are accepted: any other range makes get
     * return null in fixEchosounderOffsets, and unboxing that null throws.
     */
    private static HashMap<Integer, Integer> echosounderOffsets = new HashMap<>();
    
    static {
        // sample offsets per range
        echosounderOffsets.put(2, -49);
        echosounderOffsets.put(15, -17);
        echosounderOffsets.put(30, 31);
        echosounderOffsets.put(60, 127);
        echosounderOffsets.put(250, 127);
    }
    
    /**
     * Parses the data inside the SonarData message and store it to double array that can be
     * later easily plotted. The values returned are not normalized.
     * @param msg The message
     * @return An array of doubles
     */
    public static double[] readSonarData(SonarData msg) {
        return readSonarData(msg, false);
    }
    
    /**
     * Parses the data inside the SonarData message and store it to double array that can be
     * later easily plotted. If the normalize parameter is set to true, the values returned are 
     * normalized to interval [0..1] using the 2^bitsPerPoint of the message.
     * @param msg The message
     * @param normalize Signalize if the returned values should be normalized
     * @return An array of doubles
     */
    public static double[] readSonarData(SonarData msg, boolean normalize) {
        // The default norm is 2^bitsPerPoint, i.e. 256 for 8-bit and 65536 for 16-bit data.
        return readSonarData(msg, Math.pow(2, msg.getBitsPerPoint()), normalize);
    }
    
    /**
     * Parses the data inside the SonarData message and store it to double array that can be
     * later easily plotted. The values returned are normalized to interval [0..1] using the 
     * provided norm.
     * @param msg The message
     * @param norm The norm to be used
     * @return An array of doubles
     */
    public static double[] readSonarData(SonarData msg, double norm) {
        return readSonarData(msg, norm, true);
    }
    
    /**
     * Parses the data inside the SonarData message and store it to double array that can be
     * later easily plotted. If the normalize parameter is set to true, the values returned are 
     * normalized to interval [0..1] using the provided norm.
     * @param msg The message
     * @param norm The norm to be used
     * @param normalize If set to true, the values returned are normalized
     * @return An array of doubles
     */
    private static double[] readSonarData(SonarData msg, double norm, boolean normalize) {
        if (msg.getBitsPerPoint() != 8 && msg.getBitsPerPoint() != 16)
            throw new IllegalArgumentException("Unsupported bits per point in SonarData: " + msg.getBitsPerPoint());
        // bits per point converted to bytes per point
        int bytesPerPoint = msg.getBitsPerPoint()/8;
        // For 16-bit data an odd trailing byte is ignored by the integer division.
        double[] data = new double[msg.getData().length/bytesPerPoint];
        // we need to wrap it to buffer because we have more than one byte per value
        ByteBuffer bb = ByteBuffer.wrap(msg.getData());
        // 16-bit samples are little-endian: the bytes 0x34, 0x12 read as 0x1234 = 4660.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        
        for (int i = 0; i < data.length; i++) {
            if (bytesPerPoint == 1) {
                // values of the Byte type range from -128 to 127, but we need values from 0 to 255
                data[i] = bb.get() & 0xFF;
            }
            else {
                // same here as above
                data[i] = bb.getShort() & 0xFFFF;
            }
            // Normalize the value to fit range [0..1] if needed
            if (normalize) {
                // A zero norm maps every sample to 1.0 instead of dividing by zero.
                if (norm == 0)
                    data[i] = 1.0;
                else {
                    // Values above norm are clamped to 1. With the default norm of 2^bits, an
                    // 8-bit 255 becomes 255/256, just under 1.
                    data[i] = trimValue(data[i]/norm, 0.0, 1.0);
                }
            }
        }
        
        // At range 250 each sample is repeated 8 times: 100 samples become 800.
        if (msg.getMaxRange() == 250) {
            // for range 250 every sample is repeated 8 times
            double[] extData = new double[data.length * 8];
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < 8; j++)
                    extData[i*8 + j] = data[i];
            }
            return extData;
        }
        
        return data;
    }
    
    /**
     * Helper function to convert number of samples received from an underwater sonar to the real distance in meters
     * @param samples Number of samples received
     * @param frequency Frequency of the sonar
     * @param soundSpeed Speed of the sound (affected by water conditions)
     * @return Distance in meters
     */
    public static double samplesToMeters(int samples, int frequency, double soundSpeed) {
        // The 1.0 forces floating-point division. Example: 3125 samples at 31250 Hz and 1500 m/s
        // take 0.1 s, which gives 150 m.
        return samples*1.0/frequency * soundSpeed;
    }
    
    /**
     * Helper function to convert distance in meters to number of samples received from an underwater sonar
     * @param distance Distance in meters
     * @param frequency Frequency of the sonar
     * @param soundSpeed Speed of the sound (affected by water conditions)
     * @return Number of samples received
     */
    public static int metersToSamples(double distance, int frequency, double soundSpeed) {
        // Truncates toward zero. Example: 150 m at 31250 Hz and 1500 m/s gives 3125 samples.
        return (int)(distance*frequency/soundSpeed);
    }
    
    /**
     * Takes an array of echosignal values and, depending on the range,
     * offsets them by a fixed number of samples.
     * @param data data values
     * @param range range of the sonar
     * @return offset data values
     */
    public static double[] fixEchosounderOffsets(double[] data, int range) {
        // A missing range throws on unboxing. The input array is left untouched.
        int offset = echosounderOffsets.get(range);
        double[] fixed = new double[data.length];
        if (offset >= 0) {
            // A positive offset moves samples later. Example: offset 31 on 1000 samples puts
            // data[0..968] into fixed[31..999], and the first 31 stay 0. A negative offset moves
            // them earlier and zeroes the tail. |offset| must not exceed data.length.
            System.arraycopy(data, 0, fixed, offset, data.length - offset);
        }
        else {
            System.arraycopy(data, -offset, fixed, 0, data.length + offset);
        }
        return fixed;
    }
    
    /**
     * Fills the part corresponding to the dead zone with zeros
     * @param data the data in which the dead zone will be removed
     * @param range the range of the sonar
     * @param c the speed of sound
     * @return cleaned data
     */
    public static double[] removeDeadZone(double[] data, double range, double c) {
        double dz = range/c;
        // This works out to data.length / c. Example: 3000 samples with c = 1500 zeroes the first
        // 2 samples. The array is modified in place and the same array is returned.
        int i = (int)(dz/range*data.length);
        Arrays.fill(data, 0, i, 0);
        return data;
    }
    
    /**
     * Returns new color with applied new alpha
     * @param color base color
     * @param alpha alpha value of the new color, 0-255, 0 being transparent and 255 opaque
     * @return same color but with changed alpha value
     */
    public static Color applyAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }
    
    /**
     * Applies transparency to the provided color
     * @param color base color
     * @param transparency desired transparency expressed as number in [0, 1], 0 being opaque and 1 transparent
     * @return same color with new transparency
     */
    public static Color applyTransparency(Color color, double transparency) {
        // Example: transparency 0.5 gives alpha 255 - 127 = 128. Values outside [0, 1] are clamped
        // first.
        int alpha = 255 - (int)trimValue(transparency*255, 0, 255);
        return applyAlpha(color, alpha);
    }
    
    /**
     * Checks if the supplied IMC message comes from the supplied vehicle 
     * and entity. If no vehicle is provided, the IMC message sourceName
     * field is used, otherwise the two must match. The entity name
     * is checked by resolving the entity id in the msg and comparing
     * it to the supplied entity name.
     * @param vehicleId vehicle id to compare with
     * @param entity entity name to be preset in the msg
     * @param msg the message to be checked
     * @return true if the message matches the vehicle and entity, false otherwise
     */
    public static boolean checkEntity(String vehicleId, String entity, IMCMessage msg) {
        // With neither filter set, any message matches.
        if (vehicleId == null && entity == null)
            return true;
        if (vehicleId == null)
            vehicleId = msg.getSourceName();
        if (!vehicleId.equals(msg.getSourceName()))
            return false;
        if (entity == null)
            return true;
        String entityName = EntitiesResolver.resolveName(vehicleId, (int) msg.getSrcEnt());
        // An entity id that cannot be resolved never matches.
        return entityName != null && entityName.equals(entity);
    }

    /**
     * Wraps a value that exceeded limits to the other end of valid values,
     * e.g. 472 degrees to 112 degrees and 573 degrees to 213 degrees
     * @param x The value to wrap
     * @param mx The upper limit
     * @return Wrapped value
     */
    public static double wrapMax(double x, double mx) {
        // x is a value that is wrapping and mx is the maximum value of x.
        return ( mx + ( x % mx ) ) % mx;
    }

    /**
     * Wraps a value that exceeded limits to the other end of valid values,
     * e.g. -100 degrees to 260 degrees and 190 degrees to -170 degrees
     * @param x Value to wrap
     * @param mn The lower limit
     * @param mx The upper limit
     * @return Wrapped value
     */
    public static double wrapMinMax(double x, double mn, double mx) {
        // x is a value that is wrapping and mx is the maximum 
        // and mn is the minimum value of x.
        return mn + wrapMax(x-mn, mx-mn);
    }

    /**
     * Get a normalized angle that is in the interval [-PI, PI).
     * @param angle The raw angle
     * @return Normalized angle
     */
    public static double normalizeAngle(double angle) {
        // The interval is half-open: PI maps to -PI, and 3*PI also maps to -PI.
        return wrapMinMax(angle, -Math.PI, Math.PI);
    }
    
    /**
     * Returns northing and easting distances between two coordinates
     * @param loc1 coordinates of the first point
     * @param loc2 coordinates of the second point
     * @return array with two elements [north, east] in meters
     */
    public static double[] getNeDistances(LocationType loc1, LocationType loc2) {
        double[] distances = new double[2];
        
        double lat1 = loc1.getLatitudeRads();
        double lon1 = loc1.getLongitudeRads();
        double lat2 = loc2.getLatitudeRads();
        double lon2 = loc2.getLongitudeRads();
                
        // Both legs are measured from loc1. distance() returns a non-negative value, so these are
        // magnitudes and carry no north/south or east/west sign.
        distances[0] = distance(lat1, lon1, lat2, lon1); // delta north
        distances[1] = distance(lat1, lon1, lat1, lon2); // delta east
        
        return distances;
    }
    
    /**
     * Geocentric radius of the WGS84 ellipsoid at the given latitude in radians. It is 6378137 m
     * at the equator and 6356752.3142 m at the poles.
     */
    public static double earthRadius(double lat) {
        double WGS84_EQUATOR_RADIUS = 6378137; 
        double WGS84_POLE_RADIUS = 6356752.3142; 
        double r1=WGS84_EQUATOR_RADIUS, r2=WGS84_POLE_RADIUS; 
        double cb=Math.cos(lat), sb=Math.sin(lat); 
        double nom = r1*r1*cb*(r1*r1*cb) + r2*r2*sb*(r2*r2*sb); 
        double denom = r1*cb*(r1*cb)     + r2*sb*(r2*sb); 
        
        return Math.sqrt(nom/denom); 
    }
    
    /**
     * Haversine distance in metres between points given in radians, using the ellipsoid radius at
     * the mean latitude. The abs calls do not change the result, because sin^2 is even.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dphi    = Math.abs(lat2-lat1);                                
        double dlambda = Math.abs(lon2-lon1);
        
        double sphi2    = Math.sin(dphi/2);
        double slambda2 = Math.sin(dlambda/2);
        
        double a = sphi2*sphi2 + Math.cos(lat1)*Math.cos(lat2)*slambda2*slambda2;
        
        return earthRadius((lat1+lat2)/2) * (2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a)));
    }
    
    /**
     * Interpolates all inner gaps (consecutive 0s) using linear interpolation
     * @param data Array with gaps. Gap is determined as a consecutive sequence of 0s
     * @return Array with gaps filled in with linear interpolation between two nearest non-zero elements
     */
    public static double[] interpolateGaps(double[] data) {
        // With minimalGap equal to the array length, every inner gap qualifies. Zero is the gap
        // marker, so genuine zero readings between non-zero ones are replaced too.
        return interpolateGaps(data, data.length);
    }
    
    /**
     * Interpolates the gaps (consecutive 0s shorter than minimalGap elements) using linear interpolation
     * @param data Array with gaps. Gap is determined as a consecutive sequence of 0s
     * @param minimalGap Gaps must be shorter than this to be interpolated
     * @return Array with gaps filled in with linear interpolation between two nearest non-zero elements
     */
    public static double[] interpolateGaps(double[] data, int minimalGap) {
        double[] returnData = new double[data.length];
        System.arraycopy(data, 0, returnData, 0, data.length);
        // Starts as "in a gap with no left boundary", so a run of zeros at the start is never
        // interpolated.
        boolean in_gap = true;
        int gs = 0;
        
        for (int c = 0; c < returnData.length; c++) {
            // nothing changes while staying inside or outside of a gap
            if ((returnData[c] == 0 && in_gap) || (returnData[c] != 0 && !in_gap))
                continue;
            
            if (returnData[c] != 0) {
                if (in_gap) {
                    // we're out of the gap and we have a starting boundary
                    if (gs != 0 && c - gs < minimalGap) {
                        // Linear fill between the two boundaries. Example: [2, 0, 0, 8] gives gs =
                        // 1, c = 3, dv = 6/3 = 2, and the result is [2, 4, 6, 8].
                        double dv = ( returnData[c]-returnData[gs-1] ) / (c-gs+1); // dv = (max-min)/dt
                        for (int i = gs, j = 1; i < c; ++i, ++j)
                            returnData[i] = returnData[gs-1] + j*dv;
                    }
                    // and now we're no longer in the gap, because the gap has ended
                    in_gap = false;
                }
            }
            if (returnData[c] == 0) {
                if (!in_gap) {
                    // we're in the gap now and the previous element is the non-zero starting boundary
                    gs=c;
                    in_gap=true;
                }
            }
        }
        
        return returnData;
    }
    
    
    /**
     * Joins a list with a conjuction
     * @param <T> type of the list
     * @param list The list to be joined
     * @param conjunction The conjunction to be used
     * @return The string representation of the joined list
     */
    public static <T> String join(List<T> list, String conjunction) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (T item : list) {
            if (first)
                first = false;
            else
                sb.append(conjunction);
            // Items are appended with their string form, so null becomes "null". An empty list
            // gives "".
            sb.append(item);
        }
        return sb.toString();
    }
    
    /**
     * Finds max value in the array of doubles
     * @param array The array to be used
     * @return Max value in the array
     */
    public static double max(double[] array) {
        // An empty array throws ArrayIndexOutOfBoundsException. NaN elements are never chosen
        // unless one comes first, because comparisons with NaN are false.
        double max = array[0];
        for (double d : array)
            if (d > max)
                max = d;
        return max;
    }
    
    /**
     * Finds min value in the array of doubles
     * @param array The array to be used
     * @return Min value in the array
     */
    public static double min(double[] array) {
        double min = array[0];
        for (double d : array)
            if (d < min)
                min = d;
        return min;
    }
    
    public static double average(double[] array) {
        if (array.length == 0)
            throw new IllegalArgumentException("Array must have at least 1 element");
        double sum = 0;
        for (double d : array)
            sum += d;
        
        return sum/array.length;
    }
    
    public static double median(double[] array) {
        if (array.length == 0)
            throw new IllegalArgumentException("Array must have at least 1 element");
        // Sorts a copy, so the caller's array keeps its order. Example: [3, 1, 2, 4] gives (2 + 3)
        // / 2 = 2.5.
        double[] tmp = new double[array.length];
        System.arraycopy(array, 0, tmp, 0, array.length);
        Arrays.sort(tmp);
        
        if (array.length % 2 == 1)
            return tmp[array.length/2];
        else
            return (tmp[array.length/2] + tmp[array.length/2-1])/2.0;
    }

    /**
     * Trims val to make sure it is between min and max
     * @param val Value to be trimmed
     * @param min Minimum value that val can take
     * @param max Maximum value that val can take
     * @return val if val is between min and max, min if val is smaller than min, or max if val is bigger than max
     */
    public static double trimValue(double val, double min, double max) {
        // NaN fails both tests and is returned unchanged.
        if (val < min) 
            return min;
        if (val > max)
            return max;
        return val;
    }
    
    /**
     * Swaps two values in the array
     * @param array The array with the values to be swapped
     * @param i Index of the first element
     * @param j Index of the seccond element
     */
    public static void swap(double[] array, int i, int j) {
        double tmp = array[i];
        array[i] = array[j];
        array[j] = tmp;
    }

    /**
     * Reverses the array in place
     * @param array The array to be reversed
     */
    public static void reverse(double[] array) {
        // For an odd length the middle element stays in place.
        for (int i = 0, j = array.length-1; i < array.length/2; ++i, --j) {
            swap(array, i, j);
        }
    }
    
    /**
     * Draws an arrow head at the end point of the given line, pointing in the line's direction
     * @param g2d Graphic to draw to
     * @param line arrow as line
     * @param offset distance by which the arrow head is moved back along the line
     */
    public static void drawArrowHead(Graphics2D g2d, Line2D line, double offset) {
        // Draws on a copy so the caller's transform is untouched. setTransform replaces the copy's
        // transform instead of concatenating, so the line is read in device coordinates.
        Graphics2D g = (Graphics2D) g2d.create();

        // rotate
        AffineTransform tx = new AffineTransform();
        
        double angle = lineDirection(line);
        
        tx.translate(line.getX2(), line.getY2());
        // The triangle points along +y, so subtracting PI/2 turns it onto the line's direction.
        tx.rotate(angle-Math.PI/2);
        tx.translate(0, -offset);
        
        g.setTransform(tx);

        Polygon arrowHead = new Polygon();
        // A 10 x 10 triangle with its tip 5 px ahead of the (offset-shifted) end point.
        arrowHead.addPoint(0, 5);
        arrowHead.addPoint(-5, -5);
        arrowHead.addPoint(5, -5);
        g.fill(arrowHead);
        g.dispose();
    }
    
    public static String formatDistance(double meters) {
        double mInKm = 1000;
        double mInThousandKm = 1000000;
        
        // Uses the default locale's decimal separator. Examples: 999.9 gives "999.9 m", 1500 gives
        // "1.50 km" and 2500000 gives "2.500 thousand km".
        if (meters < mInKm)
            return String.format("%.1f m", meters);
        if (meters < mInThousandKm)
            return String.format("%.2f km", meters/1000);
        return String.format("%.3f thousand km", meters/1000000);
    }
    
    public static String formatTimeString(double seconds) {
        return formatTimeString(seconds, 0, true);
    }
    
    public static String formatTimeString(double seconds, int secondsPrecision, boolean full) {
        // "%%" yields a literal percent sign, so precision 2 builds the format "%.2fs".
        String secondsFormat = String.format("%%.%dfs", secondsPrecision);
        String minutesFormat = "%.0fm";
        String hoursFormat = "%.0fh";

        double minutes = seconds/60;
        double hours = minutes/60;
        
        // Full mode chains the formats and floors the larger units. Example: 3725 s gives
        // "1h2m5s".
        if (full) {
            minutesFormat = minutesFormat + secondsFormat;
            hoursFormat = hoursFormat + minutesFormat;
            minutes = Math.floor(minutes);
            hours = Math.floor(hours);
        }
        
        if (seconds < 60)
            return String.format(secondsFormat, seconds);
        
        // In non-full mode the extra arguments are ignored and the single unit is rounded half up.
        // Example: 90 s gives "2m" non-full and "1m30s" full.
        if (seconds < 3600)
            return String.format(minutesFormat, minutes, Math.floor(seconds)%60);
        
        return String.format(hoursFormat, hours, Math.floor(minutes)%60, Math.floor(seconds)%60);
    }
    
    public static String formatElapsedString(long elapsedMillis, int secondsPrecision) {
        return String.format("Δ%s", formatTimeString(elapsedMillis/1000.0, secondsPrecision, false));
    }
    
    public static String formatElapsedString(long elapsedMillis) {
        return formatElapsedString(elapsedMillis, 0);
    }

    public static String formatElapsedFrom(long pastMillis) {
        // Measured on the System.nanoTime clock, so pastMillis must come from that clock too. A
        // currentTimeMillis value gives a meaningless difference.
        long nowMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        return formatElapsedString(nowMillis-pastMillis);
    }
    
    public static <T> void swap(Vector<T> list, int i, int j) {
        T tmp = list.get(i);
        list.set(i, list.get(j));
        list.set(j, tmp);
    }
    
    public static <T> void swap(ArrayList<T> list, int i, int j) {
        T tmp = list.get(i);
        list.set(i, list.get(j));
        list.set(j, tmp);
    }
    
    /**
     * Cosine of the angle between the vector p1->p2 and the +x axis. Coincident points give 0/0 =
     * NaN.
     */
    private static double cosAngle(Point2D p1, Point2D p2) {
        double dx = p2.getX() - p1.getX();
        double dy = p2.getY() - p1.getY();
        return dx/Math.sqrt(dx*dx+dy*dy);
    }
    
    /*
    r > 0 means p3 is on the left side
    r < 0 means p3 is on the right side
    r = 0 means p1,p2,p3 are in line
    */
    private static double ccw(Point2D p1, Point2D p2, Point2D p3) {
        return (p2.getX() - p1.getX())*(p3.getY() - p1.getY()) - (p2.getY() - p1.getY())*(p3.getX() - p1.getX());
    }
    
    /**
     * Returns a convex polygon built from the points of the given polygon
     * @param poly The base polygon
     * @return Convex poly as indicated
     */
    public static List<Point2D> toConvexPoly(List<Point2D> poly) {
        ArrayList<Point2D> workPolygon = new ArrayList<>(poly);
        
        // first find the lowest Y polygon point, lowest X
        for (int i = 1; i < workPolygon.size(); i++) {
            if (workPolygon.get(i).getY() < workPolygon.get(0).getY())
                swap(workPolygon, i, 0);
            else if (workPolygon.get(i).getY() == workPolygon.get(0).getY() && workPolygon.get(i).getX() < workPolygon.get(0).getX())
                swap(workPolygon, i, 0);
        }
        
        // sort starting at polygon point at 0 (now having lowest y,x)
        for (int i = 1; i < workPolygon.size(); i++) {
            // Every other point has y >= the pivot's y, so acos of the direction cosine is the
            // polar angle in [0, PI]. Selection sort then orders the points by increasing angle
            // around the pivot.
            double ca = Math.acos(cosAngle(workPolygon.get(0), workPolygon.get(i)));
            for (int j = i+1; j < workPolygon.size(); j++) {
                double cca = Math.acos(cosAngle(workPolygon.get(0), workPolygon.get(j)));
                if (cca < ca) {
                    swap(workPolygon, i, j);
                    ca = cca;
                }
            }
        }
        
        // Prepends the last sorted point (the one with the largest angle) so index 0 can act as
        // the predecessor of the pivot. This shifts every original index up by one, so the pivot
        // is now at 1 and the loop below runs i from 2 to poly.size() inclusive. An empty input
        // throws here.
        workPolygon.add(0, workPolygon.get(workPolygon.size()-1));
        
        int convexCount = 1;
        for (int i = 2; i <= poly.size(); i++) {
            // A turn with ccw <= 0 pops the last hull point, so collinear points are dropped as
            // well as right turns. When only the pivot is left, the candidate is skipped instead,
            // and at the final point the scan stops.
            while (ccw(workPolygon.get(convexCount-1), workPolygon.get(convexCount), workPolygon.get(i)) <= 0) {
                if (convexCount > 1)
                    convexCount -= 1;
                else if (i == poly.size())
                    break;
                else
                    i += 1;
            }
            convexCount += 1;
            swap(workPolygon, convexCount, i);
        }
        
        // The hull is workPolygon[1..convexCount], returned as a subList view of this local list.
        // Callers that keep or modify it should copy it, as generateGrid does.
        return workPolygon.subList(1, convexCount+1);
    }
    
    /**
     * Folds a line direction into [-PI/2, PI/2]. Example: 3*PI/4 becomes -PI/4.
     */
    private static double clampGridAngle90(double angle) {
        if (angle > Math.PI/2) {
            return angle-Math.PI;
        }
        else if (angle < -Math.PI/2) {
            return angle+Math.PI;
        }
        else
            return angle;
    }
    
    /**
     * Counterclockwise rotation in y-up coordinates. On screen, where y points down, it appears
     * clockwise.
     */
    public static Point2D rotatePoint(Point2D p, Point2D origin, double angle) {
        double x = (p.getX()-origin.getX())*Math.cos(angle) - (p.getY()-origin.getY())*Math.sin(angle) + origin.getX();
        double y = (p.getX()-origin.getX())*Math.sin(angle) + (p.getY()-origin.getY())*Math.cos(angle) + origin.getY();
        return new Point2D.Double(x, y);
    }
    
    public static Point2D intersectLines(Line2D l1, Line2D l2) {
        // A segment test comes first, so the point computed below is the intersection of the two
        // infinite lines and lies on both segments.
        if (!l1.intersectsLine(l2)) {
            return null;
        }
        
        double x1 = l1.getX1();
        double y1 = l1.getY1();
        double x2 = l1.getX2();
        double y2 = l1.getY2();
        
        double x3 = l2.getX1();
        double y3 = l2.getY1();
        double x4 = l2.getX2();
        double y4 = l2.getY2();
        
        double det = (x1-x2)*(y3-y4) - (y1-y2)*(x3-x4);
        
        // close to parallel
        if (Math.abs(det) < 0.01) {
            return null;
        }
        
        double x = ((x1*y2-y1*x2)*(x3-x4) - (x1-x2)*(x3*y4-y3*x4)) / det;
        double y = ((x1*y2-y1*x2)*(y3-y4) - (y1-y2)*(x3*y4-y3*x4)) / det;
        
        return new Point2D.Double(x, y);
    }
    
    public static void intersectLinesWithPolygon(ArrayList<Line2D> lineList, ArrayList<Point2D> poly, ArrayList<Line2D> intersectLines) {
        // The output list is cleared. Each input line yields one segment when exactly two polygon
        // edges are hit, and nothing otherwise.
        intersectLines.clear();
        for (int i = 0; i < lineList.size(); i++) {
            int foundCount = 0;
            Line2D line = lineList.get(i);
            Point2D p1 = new Point2D.Double();
            Point2D p2 = new Point2D.Double();
            for (int j = 0; j < poly.size()-1; j++) {
                Line2D polygonLine = new Line2D.Double(poly.get(j), poly.get(j+1));
                Point2D intersectPoint = intersectLines(line, polygonLine);
                if (intersectPoint != null) {
                    if (foundCount == 0) {
                        ++foundCount;
                        p1.setLocation(intersectPoint);
                    }
                    else {
                        ++foundCount;
                        p2.setLocation(intersectPoint);
                        break;
                    }
                }
            }
            // The closing edge from the last vertex back to the first is tested only when one hit
            // is already found.
            if (poly.size() > 2 && foundCount == 1) {
                Line2D polygonLine = new Line2D.Double(poly.get(poly.size()-1), poly.get(0));
                Point2D intersectPoint = intersectLines(line, polygonLine);
                if (intersectPoint != null) {
                    ++foundCount;
                    p2.setLocation(intersectPoint);                    
                }
            }
            if (foundCount == 2) {
                intersectLines.add(new Line2D.Double(p1.getX(), p1.getY(), p2.getX(), p2.getY()));
            }
            else if (foundCount > 2) {
                NeptusLog.pub().warn(String.format("Found more than two (%d) intersections with a convex polygon (should be 0, 1 or 2)", foundCount));
            }
        }
    }
    
    public static double lineDirection(Line2D line) {
        double dx = line.getX2() - line.getX1();
        double dy = line.getY2() - line.getY1();
        
        return Math.atan2(dy, dx);
    }
    
    public static void adjustLineDirection(ArrayList<Line2D> lineList, ArrayList<Line2D> resultLines) {
        // fa is the reference direction taken from the first line. Later lines that differ from it
        // by more than 0.1 rad (about 5.7 deg) are reversed, so all segments point the same way.
        double fa = 0;
        for (int i = 0; i < lineList.size(); i++) {
            Line2D line = lineList.get(i);
            if (i == 0) {
                fa = lineDirection(line);
                if (fa > Math.PI/2 || fa < Math.PI/2) {
                    fa = clampGridAngle90(fa);
                    line = new Line2D.Double(line.getP2(), line.getP1());
                }
            }

            double a = lineDirection(line);
            double delta = Math.abs(normalizeAngle(a - fa));
            Line2D adjustedLine;
            if (delta > 0.1) {
                adjustedLine = new Line2D.Double(line.getP2(), line.getP1());
            }
            else {
                adjustedLine = line;
            }
            // Appends to resultLines without clearing it.
            resultLines.add(adjustedLine);
        }
    }
    
    /**
     * Generates a grid with specific bearing, spacing and entry point based on a poligon
     * @param poly The poligon to enclose
     * @param bearing Angle of the grid
     * @param gridSpacing Desired spacing of the transects
     * @param ep Corner of the poligon to start the drawing algorithm from
     * @return List of waypoints to follow to perform the grid
     */
    public static List<Point2D> generateGrid(ArrayList<Point2D> poly, double bearing, double gridSpacing, EntryPoint ep) {
        // A transect rotated by theta and one rotated by theta + PI are the same line, so the
        // bearing is folded into [-PI/2, PI/2].
        double gridAngle = clampGridAngle90(normalizeAngle(bearing));
        
        ArrayList<Point2D> convexPoly = new ArrayList<>(toConvexPoly(poly));
        
        Path2D polygon = new Path2D.Double();
        polygon.moveTo(convexPoly.get(0).getX(), convexPoly.get(0).getY()); 
        for (int i = 1; i < convexPoly.size(); i++) { 
          polygon.lineTo(convexPoly.get(i).getX(), convexPoly.get(i).getY()); 
        } 
        polygon.closePath();
        Rectangle2D boundingRect = polygon.getBounds2D();
        Point2D boundingCenter = new Point2D.Double(boundingRect.getCenterX(), boundingRect.getCenterY());
        
        ArrayList<Line2D> lineList = new ArrayList<>();
        
        double maxWidth;
        // Side of a square centred on the bounding box, padded by 1000 on each side. Transects
        // rotated by any angle about the centre therefore still span the whole polygon. Example: a
        // 100 x 60 box gives maxWidth 2100, and with gridSpacing 10 that makes 210 candidate
        // transects.
        maxWidth = Math.max(boundingRect.getWidth(), boundingRect.getHeight()) + 1000*2;
        double halfWidth = maxWidth / 2;
        double transectX = boundingCenter.getX() - halfWidth;
        double transectXMax = transectX + maxWidth;
        double transectYTop = boundingCenter.getY() - halfWidth;
        double transectYBottom = boundingCenter.getY() + halfWidth;
        // gridSpacing must be positive, otherwise transectX never reaches transectXMax and the
        // loop does not end.
        for (; transectX < transectXMax; transectX += gridSpacing) {
            Point2D s = new Point2D.Double(transectX, transectYTop);
            Point2D e = new Point2D.Double(transectX, transectYBottom);
            lineList.add(new Line2D.Double(rotatePoint(s, boundingCenter, gridAngle), rotatePoint(e, boundingCenter, gridAngle)));
        }
        
        ArrayList<Line2D> intersectLines = new ArrayList<>();
        // Transects that miss the polygon, or only touch one edge, produce no segment and are
        // dropped here.
        intersectLinesWithPolygon(lineList, convexPoly, intersectLines);
        
        ArrayList<Line2D> resultLines = new ArrayList<>();
        adjustLineDirection(intersectLines, resultLines);
        
        ArrayList<Point2D> path = new ArrayList<>();
        
        // NW and NE start from the other end of every transect, so each segment is flipped.
        if (ep.equals(EntryPoint.NW) || ep.equals(EntryPoint.NE)) {
            for (int i = 0; i < resultLines.size(); i++) {
                Line2D line = resultLines.get(i);
                resultLines.set(i, new Line2D.Double(line.getP2(), line.getP1()));
            }
        }
        
        // NE and SE start from the last transect, so the transect order is reversed.
        if (ep.equals(EntryPoint.NE) || ep.equals(EntryPoint.SE))
            Collections.reverse(resultLines);

        // Boustrophedon path: even transects are run P1->P2 and odd ones P2->P1, so consecutive
        // lines are traversed in opposite directions.
        for (int i = 0; i < resultLines.size(); i++) {
            if (i%2 == 0) {
                path.add(resultLines.get(i).getP1());
                path.add(resultLines.get(i).getP2());
            }
            else {
                path.add(resultLines.get(i).getP2());
                path.add(resultLines.get(i).getP1());
            }
                
        }
        
        return path;
    }
    
    /**
     * Returns all entities from a log. First try to use EntityList, then try EntityInfo messages.
     * @param log Log to search the entities in
     * @return Map where key is entity name and value in the entity id, or null if neither EntityList nor EntityInfo was found in the log
     */
    public static LinkedHashMap<String, String> getEntities(IMraLogGroup log) {
        // first try EntityList
        IMraLog messages = log.getLog("EntityList");
        
        if (messages != null) {
            // Only the first EntityList entry is used.
            return messages.nextLogEntry().getTupleList("list");
        }
        
        // try EntityInfo
        messages = log.getLog("EntityInfo");
        if (messages == null)
            return null;
        LinkedHashMap<String, String> entities = new LinkedHashMap<>();
        EntityInfo info;
        while ((info = (EntityInfo) messages.nextLogEntry()) != null) {
            // If a label appears several times, the first id wins.
            if (entities.containsKey(info.getString("label")))
                continue;
            entities.put(info.getString("label"), info.getString("id"));
        }
        
        return entities;
    }
    
    /**
     * Checks whether the supplied log group contains an entity with corresponding name
     * First EntityList is checked, then EntityInfo messages
     * @param log Log group
     * @param entityName Name of the entity to search for
     * @return True if log group has corresponding entity, false otherwise
     */
    public static boolean hasEntity(IMraLogGroup log, String entityName) {
        LinkedHashMap<String, String> entities = getEntities(log);
        return entities != null && entities.containsKey(entityName);
    }
    
    /**
     * This function stores a new plan to the currently loaded mission.
     * The mission is then loaded to the console into the mission tree panel.
     * The console switches to the new plan if no plan is selected or the selected one has the same id.
     * @param planSpecification Generated plan specification
     * @param console Current console
     * @param vehicle A vehicle to which the plan should be assigned
     * @param overwrite overwrite any existing plan with given id
     */
    public static void addPlanToMission(PlanSpecification planSpecification, ConsoleLayout console, String vehicle, boolean overwrite) {
        MissionType mission = console.getMission();
        // make sure the new plan's id is unique
        if (!overwrite) {
            Set<String> planIds = mission.getIndividualPlansList().keySet();
            String planId = planSpecification.getPlanId();
            // Makes the id unique by bumping a numeric suffix: "plan" becomes "plan_1", "plan_7"
            // becomes "plan_8", and "a_b_3" becomes "a_b_4".
            Pattern p = Pattern.compile("^(.*)_(\\d+)$");
            while (planIds.contains(planId)) {
                Matcher m = p.matcher(planId);
                if (m.matches())
                    planId = m.group(1) + "_" + (Integer.parseInt(m.group(2)) + 1);
                else
                    planId += "_1";
            }
            planSpecification.setPlanId(planId);
        }
        PlanType plan = IMCUtils.parsePlanSpecification(mission, planSpecification);
        plan.setVehicle(vehicle);
        mission.addPlan(plan);
        // The mission is saved before the panels are told about the change.
        mission.save(true);

        // Lets update all Mission panels (list of plans in mission)
        Vector<MissionTreePanel> missionTrees = console.getSubPanelsOfClass(MissionTreePanel.class);
        missionTrees.forEach((mtp) -> {
            mtp.missionUpdated(mission);
        });

        // switch to newly created plan if no plan is selected or the selected one was replaced
        if (console.getPlan() == null || console.getPlan().getId().equals(plan.getId()))
            console.setPlan(plan);
    }
    
    /**
     * Returns GpsFix from gpsFixes with timestamp equal or just after the supplied timestamp.
     * If exact GpsFix with supplied timestamp exists it is returned. In other cases, interpolated
     * GpsFix from provided gpsFixes is returned. If the provided timestamp is out of bounds
     * of gpsFixes, null is returned.
     * @param gpsFixes Source of GpsFix messages for interpolation
     * @param timestampMillis Timestamp in milliseconds for which the new GpsFix is returned
     * @return New GpsFix or null if interpolation is not possible
     */
    public static GpsFix getInterpolatedGpsFix(IMraLog gpsFixes, long timestampMillis) {
        GpsFix curFix = (GpsFix) gpsFixes.getEntryAtOrAfter(timestampMillis);
        
        if (curFix == null)
            return null;

        // An exact timestamp match returns a new GpsFix built from the logged one, without
        // interpolation.
        if (curFix.getTimestampMillis() == timestampMillis) {
            return new GpsFix(curFix);
        }
                
        // Relies on the log cursor left by getEntryAtOrAfter, so this is the entry just before
        // curFix. Returns null when the timestamp precedes the first fix.
        GpsFix prevFix = (GpsFix) gpsFixes.prevLogEntry();
        if (prevFix == null)
            return null;
        
        double ts = timestampMillis;
        double prev_ts = prevFix.getTimestampMillis();
        double cur_ts = curFix.getTimestampMillis();
        // Latitude, longitude and course are interpolated on the circle. Fixes at 179 deg and -179
        // deg therefore meet at 180 deg, not 0 deg. Height and speed below are interpolated
        // linearly.
        double lat = interpolateRadians(ts, prev_ts, prevFix.getLat(), cur_ts, curFix.getLat());
        double lon = interpolateRadians(ts, prev_ts, prevFix.getLon(), cur_ts, curFix.getLon());
        double height = interpolate(ts, prev_ts, prevFix.getHeight(), cur_ts, curFix.getHeight());
        
        double cog = interpolateRadians(ts, prev_ts, prevFix.getCog(), cur_ts, curFix.getCog());
        double sog = interpolate(ts, prev_ts, prevFix.getSog(), cur_ts, curFix.getSog());

        GpsFix fix = new GpsFix();
        fix.setTimestampMillis(timestampMillis);
        // we can only be as valid as the lower of two
        fix.setValidity(prevFix.getValidity() & curFix.getValidity() & 0x1fc);
        // we can only be as good as the lower quality fix
        int fixTypeValue = (int)Math.min(prevFix.getType().value(), curFix.getType().value());
        // Indexes the enum by the numeric value of the type, so this holds only while each TYPE's
        // value equals its position in values().
        fix.setType(GpsFix.TYPE.values()[fixTypeValue]);
        fix.setLat(lat);
        fix.setLon(lon);
        fix.setHeight(height);
        fix.setCog(cog);
        fix.setSog(sog);
        // use the worse of the two values for these quantities
        fix.setHdop(Math.max(prevFix.getHdop(), curFix.getHdop()));
        fix.setVdop(Math.max(prevFix.getVdop(), curFix.getVdop()));
        fix.setHacc(Math.max(prevFix.getHacc(), curFix.getHacc()));
        fix.setVacc(Math.max(prevFix.getVacc(), curFix.getVacc()));
        return fix;
    }
    
    /**
     * Interpolates left and right values which correspond to leftTimestamp and rightTimestamp
     * with value at {@code timestamp}, which lies between leftTimestamp and rightTimestamp.
     * @param timestamp Timestamp of interpolated value
     * @param leftTimestamp Timestamp of left value
     * @param left Left value
     * @param rightTimestamp Timestamp of right value
     * @param right Right value
     * @return Interpolated value
     */
    public static double interpolate(double timestamp, double leftTimestamp, double left, double rightTimestamp, double right) {
        double t = timestamp - leftTimestamp;
        double dt = rightTimestamp - leftTimestamp;
        double dv = right - left;
        
        // Linear in time. Timestamps outside [left, right] extrapolate, and equal timestamps
        // divide by zero. Example: t = 15 between (10, 2) and (20, 6) gives 4.
        return left + t*dv / dt;
    }
        
    /**
     * Interpolates left and right radian values which correspond to leftTimestamp and rightTimestamp
     * with value at {@code timestamp}, which lies between leftTimestamp and rightTimestamp.
     * @param timestamp Timestamp of interpolated value
     * @param leftTimestamp Timestamp of left value
     * @param left Left value
     * @param rightTimestamp Timestamp of right value
     * @param right Right value
     * @return Interpolated value
     */
    public static double interpolateRadians(double timestamp, double leftTimestamp, double left, double rightTimestamp, double right) {
        // Blends unit vectors instead of raw angles, so the result is in (-PI, PI] and wrap-around
        // is handled. Example: 170 deg and -170 deg at w = 0.5 give cs < 0, sn = 0, which is 180
        // deg. Equal timestamps divide by zero.
        double w = (timestamp - leftTimestamp) / (rightTimestamp - leftTimestamp);

        double cs = (1.0 - w)*Math.cos(left) + w*Math.cos(right);
        double sn = (1.0 - w)*Math.sin(left) + w*Math.sin(right);
        return Math.atan2(sn, cs);
    }
    
    /**
     * Creates roll, pitch and yaw value providers from the given log.
     * Providers without any data are set to null.
     * @param source Log from which the data is taken
     * @param orientationSource Where should we get the data
     * @return Map from the orientation source's roll, pitch and yaw keys to the providers
     */
    public static HashMap<String, SensorValueProvider> getOrientationProviders(IMraLogGroup source, OrientationSource orientationSource) {
        // The map always contains the three keys of the chosen source. A value is null for OS_NONE
        // or when there is no data.
        HashMap<String, SensorValueProvider> providers = new HashMap<>();
        
        switch (orientationSource) {
            case OS_NONE:
                providers.put(orientationSource.rollKey, null);
                providers.put(orientationSource.pitchKey, null);
                providers.put(orientationSource.yawKey, null);
                break;
            case OS_MBES_NWU:
            case OS_MBES_NED:
                providers.put(orientationSource.rollKey, new SensorValueProvider(source, "EulerAngles", "phi", "Multibeam", true));
                if (orientationSource.equals(OrientationSource.OS_MBES_NWU)) {
                    SensorValueProvider pp = new SensorValueProvider();
                    // Builds a copy of the logged series with pitch negated to convert NED to NWU.
                    // The same is done for yaw below.
                    for (SensorValueProvider.SensorValue sv : new SensorValueProvider(source, "EulerAngles", "theta", "Multibeam", true)) {
                        pp.add(sv.timestamp, -sv.value);
                    }
                    SensorValueProvider yp = new SensorValueProvider();
                    for (SensorValueProvider.SensorValue sv : new SensorValueProvider(source, "EulerAngles", "psi_magnetic", "Multibeam", true)) {
                        yp.add(sv.timestamp, -sv.value);
                    }
                    providers.put(orientationSource.pitchKey, pp);
                    providers.put(orientationSource.yawKey, yp);   
                }
                else {
                    providers.put(orientationSource.pitchKey, new SensorValueProvider(source, "EulerAngles", "theta", "Multibeam", true));
                    providers.put(orientationSource.yawKey, new SensorValueProvider(source, "EulerAngles", "psi_magnetic", "Multibeam", true));
                }
                break;
            case OS_MBES_CORRECTED_TIMESTAMP_NWU:
            case OS_MBES_CORRECTED_TIMESTAMP_NED:
                IMraLog sonarData = source.getLog("SonarData");
                IMraLog eulerAngles = source.getLog("EulerAngles");
                
                SensorValueProvider rp = new SensorValueProvider();
                SensorValueProvider pp = new SensorValueProvider();
                SensorValueProvider yp = new SensorValueProvider();
                
                if (sonarData != null && eulerAngles != null) {
                    IMCMessage message = eulerAngles.firstLogEntry();
                    while (message != null) {
                        EulerAngles ea = (EulerAngles)message;
                        // The cursor advances before any continue below, so a skipped message
                        // cannot make the loop repeat itself.
                        message = eulerAngles.nextLogEntry();
                        SonarData sd = (SonarData) sonarData.getEntryAtOrAfter(ea.getTimestampMillis(), "Multibeam");
                        if (sd == null)
                            continue;
                        // Each EulerAngles sample is paired with the Multibeam SonarData at or
                        // just after it. If that sonar message is strictly later, the previous one
                        // from the same entity is used. The value is stored under the sonar
                        // timestamp, not the attitude timestamp.
                        if (sd.getTimestamp() > ea.getTimestamp()) {
                            // the first message with a larger timestamp doesn't have to be the matching one,
                            // so go back to the previous message with the same source entity
                            int entityId = sd.getSrcEnt();
                            do {
                                sd = (SonarData) sonarData.prevLogEntry();
                            } while (sd != null && sd.getSrcEnt() != entityId);
                            if (sd == null)
                                continue;
                        }
                        rp.add(sd.getTimestamp(), ea.getPhi());
                        if (orientationSource.equals(OrientationSource.OS_MBES_CORRECTED_TIMESTAMP_NWU)) {
                            // NWU has Z up, so pitch and yaw change sign against NED. Roll is kept
                            // as is.
                            pp.add(sd.getTimestamp(), -ea.getTheta());
                            yp.add(sd.getTimestamp(), -ea.getPsiMagnetic());
                        }
                        else {
                            pp.add(sd.getTimestamp(), ea.getTheta());
                            yp.add(sd.getTimestamp(), ea.getPsiMagnetic());
                        }

                    }
                }
                
                providers.put(orientationSource.rollKey, rp);
                providers.put(orientationSource.pitchKey, pp);
                providers.put(orientationSource.yawKey, yp);

                break;
            case OS_XSENS:
                providers.put(orientationSource.rollKey, new SensorValueProvider(source, "EstimatedState", "phi", "Navigator", true));
                providers.put(orientationSource.pitchKey, new SensorValueProvider(source, "EstimatedState", "theta", "Navigator", true));
                providers.put(orientationSource.yawKey, new SensorValueProvider(source, "EstimatedState", "psi", "Navigator", true));
                break;
        }
        // Providers without data become null, so callers get null instead of an empty series.
        // Replacing the value of an existing key is not a structural change, so iterating keySet
        // while doing this is allowed.
        for (String k : providers.keySet()) {
            if (providers.get(k) != null && !providers.get(k).hasData())
                providers.put(k, null);
        }
        return providers;
    }
    
    /**
     * HS_NONE returns null. Unlike getOrientationProviders, a provider is returned even when it
     * holds no data.
     */
    public static SensorValueProvider getHeadingProvider(IMraLogGroup source, HeadingSource headingSource) {
        SensorValueProvider provider = null;
        
        switch (headingSource) {
            case HS_YAW_XSENS:
                provider = new SensorValueProvider(source, "EstimatedState", "psi", "Navigator", true);
                break;
            case HS_YAW_MBES_NED:
                provider = new SensorValueProvider(source, "EulerAngles", "psi_magnetic", "Multibeam", true);
                break;
            case HS_YAW_MBES_NWU:
                provider = new SensorValueProvider();
                for (SensorValueProvider.SensorValue sv : new SensorValueProvider(source, "EulerAngles", "psi_magnetic", "Multibeam", true)) {
                    provider.add(sv.timestamp, -sv.value);
                }
                break;
            case HS_GPS_COG:
                provider = new SensorValueProvider(source, "GpsFix", "cog", "GPS", true);
                break;
        }
        
        return provider;
    }

    /**
     * Returns list of active Sonobot payloads. Query this before performing actions 
     * which require communication with the payload and always check whether
     * the returned list is not empty.
     * @return List of IDs (names) of currently connected payloads
     */
    public static List<String> getActiveSonobotPayloadSystems() {
        ArrayList<String> payloadList = new ArrayList<>();

        LinkedHashMap<ImcId16, SystemImcMsgCommInfo> sysList = ImcMsgManager.getManager().getCommInfo();
        if (sysList != null) {
            ArrayList<SystemImcMsgCommInfo> simcis = new ArrayList<>(sysList.values());
            // Sorted with the most recent incoming message first.
            Collections.sort(simcis, (o1, o2) -> (int)(o2.getArrivalTimeMillisLastMsg() - o1.getArrivalTimeMillisLastMsg()));
            for (SystemImcMsgCommInfo simci : simcis) {
                String vehicleId = simci.getSystemIdName();
                // The whole id must match, for example "sonobot-3-payload".
                if (Pattern.matches("sonobot-[0-9]+-payload", vehicleId))
                    payloadList.add(vehicleId);
            }
        }

        return payloadList;
    }
    
    /**
     * Exports marks from opened mission into a GPX file
     * @param mission opened mission
     * @param file output GPX file
     * @return true when export was successful, false otherwise
     */
    public static boolean exportMarksToGpx(MissionType mission, File file) {
        Vector<MarkElement> marks = MapGroup.getMapGroupInstance(mission).getAllObjectsOfType(MarkElement.class);
        // Example: a mission file "survey.nmis" gives the name "survey".
        String name = FilenameUtils.removeExtension(mission.getMissionFile().getName());
        return exportMarksToGpx(marks, file, name);
    }
    
    
    /**
     * Exports all provided marks into a GPX file
     * @param marks input marks
     * @param file output GPX file
     * @param name name of the route in GPX that will be created
     * @return true when export was successful, false otherwise
     */
    public static boolean exportMarksToGpx(Vector<MarkElement> marks, File file, String name) {
        // With no marks, no file is created.
        if (marks.size() == 0) {
            NeptusLog.pub().error("The mission contains no marks");
            return false;
        }
        
        ArrayList<Waypoint> gpxWaypoints = new ArrayList<>();
        for (AbstractElement elem : marks) {
            Waypoint gpxWaypoint = new Waypoint();
            gpxWaypoint.setName(elem.getId());
            gpxWaypoint.setLatitude(elem.getCenterLocation().getLatitudeDegs());
            gpxWaypoint.setLongitude(elem.getCenterLocation().getLongitudeDegs());
            gpxWaypoint.setElevation(elem.getCenterLocation().getHeight());
            gpxWaypoints.add(gpxWaypoint);
        }

        return saveGpxWaypoints(name, file, gpxWaypoints);
    }
    
    /**
     * Saves list of waypoints into {@code file} to a GPX format.
     * This is not a simple export, because the resulting file is one large
     * track, consisting of all the waypoints.
     * @param trackName name of the track
     * @param file output file
     * @param gpxWaypoints list of waypoints to be saved
     * @return true on success, false otherwise
     */
    public static boolean saveGpxWaypoints(String trackName, File file, ArrayList<Waypoint> gpxWaypoints) {
        GPX gpx = new GPX();
        gpx.setCreator("Neptus");
        
        Track track = new Track();
        track.setName(trackName);
        // The marks become the points of one track, not separate GPX waypoints.
        track.setTrackPoints(gpxWaypoints);
        gpx.addTrack(track);
        
        // The output file is created or truncated before writing, so a failure can leave a partial
        // file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            new GPXParser().writeGPX(gpx, out);
            return true;
        }
        catch (IOException | ParserConfigurationException | TransformerException e) {
            NeptusLog.pub().error("Could not save to a GPX file", e);
            return false;
        }
    }
    
    /**
     * Opens file chooser and return selected filename for saving
     * @param parent The parent window
     * @param directoryPath start directory
     * @param title title of the dialog window
     * @param filterDesciption filter description
     * @param defaultExtension default extension
     * @return selected file, or null if the dialog was cancelled
     */
    public static File chooseFileForSaving(Component parent, String directoryPath, String title, String filterDesciption, String defaultExtension) {
        JFileChooser jfc = new JFileChooser(directoryPath);
        jfc.setDialogTitle(title);
        jfc.setFileFilter(GuiUtils.getCustomFileFilter(filterDesciption, defaultExtension));

        File file;
        while (true) {
            if (jfc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
                return null;
            file = jfc.getSelectedFile();
            // A name without an extension gets defaultExtension appended.
            if (FileUtil.getFileExtension(file).isEmpty())
                file = new File(FileUtil.replaceFileExtension(file, defaultExtension));
            if (!file.exists())
                break;
            int res = JOptionPane.showConfirmDialog(parent, "The file already exists. Overwrite?", "Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
            if (res == JOptionPane.YES_OPTION)
                return file;
            // NO and closing the confirmation dialog (CLOSED_OPTION) both show the save dialog
            // again.
            if (res == JOptionPane.CANCEL_OPTION)
                return null;
            // JOptionPane.NO_OPTION: ask again
        }
        
        return file;
    }

    /**
     * Exports all provided marks into a CSV file
     * @param marks input marks
     * @param file output CSV file
     * @return true when export was successful, false otherwise
     */
    public static boolean exportMarksToCsv(Vector<MarkElement> marks, File file) {
        if (marks.size() == 0) {
            NeptusLog.pub().error("The mission contains no marks");
            return false;
        }

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write("Name,Latitude [deg],Longitude [deg],Elevation (WGS-84) [m]\n");
            for (AbstractElement elem : marks) {
                // Locale.US keeps '.' as the decimal point so it cannot clash with the comma
                // separator.
                writer.write(String.format(Locale.US, "\"%s\",%.8f,%.8f,%.3f\n",
                        elem.getId(), elem.getCenterLocation().getLatitudeDegs(),
                        elem.getCenterLocation().getLongitudeDegs(),
                        elem.getCenterLocation().getHeight()));
            }
            return true;
        }
        catch (IOException e) {
            NeptusLog.pub().error("Could not export marks to a CSV file", e);
            return false;
        }
    }
    
    /**
     * Exports marks from opened mission into a CSV file
     * @param mission opened mission
     * @param file output CSV file
     * @return true when export was successful, false otherwise
     */
    public static boolean exportMarksToCsv(MissionType mission, File file) {
        return exportMarksToCsv(MapGroup.getMapGroupInstance(mission).getAllObjectsOfType(MarkElement.class), file);
    }
    
    /** 
     * Returns sound speed in water given by provided parameters.
     * @param salinity Salinity of the water in PSU
     * @param temperature Temperature of the water in degrees Celsius
     * @param pressure Pressure
     * @return Sound speed in m/s
     */
    public static double calculateSoundSpeedInWater(double salinity, double temperature, double pressure) {
        double s, sr, d, p, t, a0, a1, a2, a3, b0, b1, c0, c1, c2, c3, a, b, c;
        
        s = salinity;
        p = pressure;
        t = temperature;
        
        // abs keeps the square root defined for negative salinity.
        sr = Math.sqrt(Math.abs(s));

        d = 1.727E-3 - 7.9836E-6 * p;

        b1 = 7.3637E-5 + 1.7945E-7 * t;
        b0 = -1.922E-2 - 4.42E-5 * t;
        b = b0 + b1 * p;
        
        a3 = (-3.389E-13 * t + 6.649E-12) * t + 1.100E-10;
        a2 = ((7.988E-12 * t - 1.6002E-10) * t + 9.1041E-9) * t - 3.9064E-7;
        a1 = (((-2.0122E-10 * t + 1.0507E-8) * t - 6.4885E-8) * t - 1.2580E-5) * t + 9.4742E-5;
        a0 = (((-3.21E-8 * t + 2.006E-6) * t + 7.164E-5) * t - 1.262E-2) * t + 1.389;
        a = ((a3 * p + a2) * p + a1) * p + a0;

        c3 = (-2.3643E-12 * t + 3.8504E-10) * t - 9.7729E-9;
        c2 = (((1.0405E-12 * t - 2.5335E-10) * t + 2.5974E-8) * t - 1.7107E-6) * t + 3.1260E-5;
        c1 = (((-6.1185E-10 * t + 1.3621E-7) * t - 8.1788E-6) * t + 6.8982E-4) * t + 0.153563;
        c0 = ((((3.1464E-9 * t - 1.47800E-6) * t + 3.3420E-4) * t - 5.80852E-2) * t + 5.03711) * t + 1402.388;
        c = ((c3 * p + c2) * p + c1) * p + c0;

        // Example: salinity 0, temperature 0 and pressure 0 give c0 = 1402.388 m/s.
        return (a + b * sr + d * s) * s + c;
    }

    /**
     * Removes matching single or double quotes from around the string, if present
     * @param s input string
     * @return string without quotes
     */
    public static String stripQuotes(String s) {
        if (s == null || s.length() < 2)
            return s;
        // Both ends must carry the same quote character. A string of fewer than 2 characters is
        // returned unchanged.
        if ((s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') || (s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\''))
            return s.substring(1, s.length() - 1);
        return s;
    }

    /**
     * Imports marks from a CSV file to mission 
     * @param mission target mission
     * @param csvFile source CSV file
     * @return true on success, false otherwise
     */
    public static boolean importMarksFromCsv(MissionType mission, File csvFile) {
        if (!csvFile.exists())
            return false;

        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
            String line = reader.readLine();
            while (line != null) {
                lines.add(line);
                line = reader.readLine();
            }
        }
        catch (FileNotFoundException e) {
            NeptusLog.pub().error("Could not load the marks: " + e.getMessage());
            return false;
        }
        catch (IOException e) {
            NeptusLog.pub().error("Could not load the marks: " + e.getMessage());
            return false;
        }
        
        int successCount = 0;
        for (String line : lines) {
            // Spaces around commas are dropped. A header like the one exportMarksToCsv writes has
            // 4 fields but fails number parsing, so it is skipped below.
            String[] segments = line.split("[ ]*,[ ]*");
            if (segments.length < 3 || segments.length > 4)
                continue;

            try {
                String name = Util.stripQuotes(segments[0].trim());
                double lat = Double.parseDouble(segments[1]);
                double lon = Double.parseDouble(segments[2]);
                LocationType location = new LocationType(lat, lon);
                if (segments.length == 4)
                    location.setHeight(Double.parseDouble(segments[3]));

                // Marks are added without saving, and the mission is saved once after the loop,
                // only if at least one mark was imported.
                addMark(mission, location, name, false);
                ++successCount;
            }
            catch (NumberFormatException e) {
                continue;
            }
        }
        if (successCount > 0)
            mission.save(false);

        // The total counts every line, including headers and skipped lines.
        NeptusLog.pub().info(String.format("Imported %d marks out of %d", successCount, lines.size()));
        return successCount > 0;
    }
    
    public static void addMark(MissionType mission, LocationType location, String name, boolean updateMission) {
        MapGroup mg = MapGroup.getMapGroupInstance(mission);
        // Marks always go to the first map. A mission with no maps throws here.
        MapType mapType = mg.getMaps()[0];
        MarkElement contact = new MarkElement(mapType.getMapGroup(), mapType);
        contact.setId(name);
        contact.setCenterLocation(location);
        mapType.addObject(contact);
        if (updateMission)
            mission.save(false);
    }
    
    public static void hexDump (PrintStream stream, byte[] data) {
        int count = 0;
        for (byte b : data) {
            // %X prints a negative byte as its unsigned value without zero padding: -1 prints "FF"
            // and 10 prints "A".
            stream.printf("%X", b);
            count ++;
            // Sixteen bytes per line, with a wider gap after the eighth.
            if (count % 16 == 0)
                stream.printf("\n");
            else if (count % 8  == 0)
                stream.printf("   ");
            else
                stream.printf(" ");
        }
        if (count % 16 != 0)
            stream.printf("\n");
    }
    
    /**
     * Checks whether supplied log group contains messages from specific entity
     * @param source Source log group
     * @param message Message name
     * @param entityName Entity name, wildcard indicated by * accepts any entity
     * @return True if supplied message(s) was found, false otherwise
     */
    public static boolean hasMessages(IMraLogGroup source, String message, String entityName) {
        if (source == null || message == null || entityName == null)
            throw new IllegalArgumentException("All of the parameters must not be null");

        IMraLog log = source.getLog(message);
        
        if (log == null)
            return false;
        
        // The wildcard only needs the message log to exist.
        if (entityName.equals(ANY_ENTITY))
            return true;

        return log.getEntryAtOrAfter(0, entityName) != null;
    }
    
    /**
     * Checks whether supplied log group contains messages from any entity
     * @param source Source log group
     * @param message Message name
     * @return True if supplied message was found, false otherwise
     */
    public static boolean hasMessages(IMraLogGroup source, String message) {
        return Util.hasMessages(source, message, ANY_ENTITY);
    }
    
    /**
     * Gives the same value as hashCode of the boxed Double, Float, Long, Integer, Short or Byte.
     * Any other Number is reduced to its byteValue.
     */
    public static int numericFieldHash(Number number) {
        if (number instanceof Double) {
            long bits = Double.doubleToLongBits(number.doubleValue());
            return (int) (bits ^ (bits >>> 32));
        }
        if (number instanceof Float)
            return Float.floatToIntBits(number.floatValue());
        if (number instanceof Long)
            return (int) (number.longValue() ^ (number.longValue() >>> 32));
        if (number instanceof Integer)
            return number.intValue();
        if (number instanceof Short)
            return number.shortValue();
        return number.byteValue();
    }
    
    public static int roundToEven(int value) {
        // Rounds half up toward positive infinity: 3 gives 4, 5 gives 6 and -3 gives -2. The
        // result is exact only while value/2 fits a float's 24-bit mantissa.
        return Math.round(value/2f)*2;
    }
    
    public static String getMainVehicle(ConsolePanel panel) {
        if (panel == null)
            return null;
        // The panel's own main vehicle takes precedence over the console's main system.
        if (panel.getMainVehicleId()!= null)
            return panel.getMainVehicleId();
        else if (panel.getConsole() != null)
            return panel.getConsole().getMainSystem();
        return null;
    }
    
    public static double round(double val, int precision) {
        // precision counts significant digits, not decimal places: round(123.456, 4) gives 123.5.
        // A precision of 0 means no rounding.
        return new BigDecimal(val).round(new MathContext(precision)).doubleValue();
    }
    
    /**
     * Significant digits: 11 keeps 8 decimals for degree values up to 180.
     */
    private static int DEGREE_PRECISION = 11;
    private static int MINUTE_PRECISION = 9;
    private static int SECOND_PRECISION = 7;
    
    public static double getDegrees(double angle) {
        // Result is in [-180, 180): PI gives -180.
        return Util.round(Math.toDegrees(Util.normalizeAngle(angle)), DEGREE_PRECISION);
    }
    
    public static double getWholeDegrees(double angle) {
        // Rounds before flooring so 29.99999999999 counts as 30. The sign is then reapplied: -12.5
        // deg gives -12.
        return (long) (Math.signum(Util.normalizeAngle(angle))*Math.floor(Util.round(Math.abs(Math.toDegrees(Util.normalizeAngle(angle))), DEGREE_PRECISION)));
    }
    
    public static double getMinutes(double angle) {
        double wholeDegrees = getWholeDegrees(angle);
        // The sign goes on the minutes only when the whole degrees are 0: -0.5 deg gives -30
        // minutes, while -12.5 deg gives +30.
        double sig = wholeDegrees == 0 ? Math.signum(Util.normalizeAngle(angle)) : 1;
        return sig * Util.round(Math.abs(getDegrees(angle) % 1) * 60, MINUTE_PRECISION);
    }
    
    public static double getWholeMinutes(double angle) {
        return (long) round(getMinutes(angle), MINUTE_PRECISION);
    }
    
    public static double getSeconds(double angle) {
        double wholeDegrees = getWholeDegrees(angle);
        double wholeMinutes = getWholeMinutes(angle);
        double sig = wholeDegrees == 0 && wholeMinutes == 0 ? Math.signum(Util.normalizeAngle(angle)) :  1;
        // Example: 12.5125 deg gives 30.75 minutes and 45 seconds. The sign goes on the seconds
        // only when degrees and minutes are both 0.
        return sig * Util.round(Math.abs(getMinutes(angle)) % 1 * 60, SECOND_PRECISION);
    }
    
    /**
     * Create a standard text area for log outputs with automatic scrolling.
     * @return newly created {@code JTextArea}
     */
    public static JTextArea createLogTextArea() {
        JTextArea ta = new JTextArea();
        ta.setEditable(false);
        ta.setFont(new Font("monospaced", Font.PLAIN, 13));
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        DefaultCaret tempCaret = (DefaultCaret)ta.getCaret();
        // ALWAYS_UPDATE moves the caret to the end on every append, so the area keeps scrolling
        // even when text is appended off the event thread.
        tempCaret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        return ta;
    }
    
    /**
     * Creates standardized timestamp suffix of the log message.
     * @return {@code String} with the timestamp
     */
    public static String logSuffix() {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        return String.format("[%s]", new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()));
    }
    
    /**
     * Convert image given by the parameter to JSON BGR array
     * @param image The image to be converted
     * @return String containing JSON definition of the image
     */
    public static String imageToJsonArray(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();

        StringBuilder sb = new StringBuilder("[");
        for (int y = 0; y < h; y++) {
            sb.append("[");
            for (int x = 0; x < w; x++) {
                // getRGB returns default sRGB ARGB. Alpha is dropped, and the triple is written
                // blue first: 0xFF102030 gives [48, 32, 16].
                int pixel = image.getRGB(x, y);
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = (pixel >> 0) & 0xff;
                
                sb.append(String.format("[%d, %d, %d]", blue, green, red));
                if (x < w-1)
                    sb.append(",");
            }
            sb.append("]");
            if (y < h-1)
                sb.append(",");
        }
        sb.append("]");
        
        return sb.toString();
    }
    
    /**
     * Extracts a gzip-compressed file {@code file} to its current directory
     * @param file gzip file to extract
     * @return extracted file, or {@code null} if extraction failed for whatever reason
     */
    public static File extractGzip(File file) {
        if (!file.getName().endsWith(".gz"))
            return null;
        // Example: "log.gz" is extracted next to it as "log", overwriting any existing file.
        File outputFile = new File(file.getParent(), file.getName().replace(".gz", ""));

        try (GZIPInputStream inputStream = new GZIPInputStream(new FileInputStream(file));
                FileOutputStream outputStream = new FileOutputStream(outputFile, false)) {
            if(!outputFile.exists())
                outputFile.createNewFile();
            
            byte[] buf = new byte[2048];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }

            return outputFile;
        }
        catch (IOException e) {
            NeptusLog.pub().error("Error decompressing a log file", e);
            // If decompression fails partway, non-empty partial output is still returned.
            if (outputFile.exists() && outputFile.length() > 0)
                return outputFile;
            return null;
        }
    }
    
    /**
     * Simple lock RAII wrapper for use in the try-with-resources. Recommended usage in the following form:
     * <pre>{@code
     * try(LockWrapper l = new LockWrapper(lock)) {
     *     // do your stuff
     * }
     * }</pre>
     */
    public static class LockWrapper implements AutoCloseable {
        private Lock lock;

        /**
         * Creates a new wrapper for given lock and immediately locks the lock
         * @param lock lock to be wrapped
         */
        public LockWrapper(Lock lock) {
            this.lock = lock;
            // Locks in the constructor. If lock() throws, no wrapper exists and nothing is
            // unlocked.
            lock.lock();
        }
        
        /**
         * Unlocks the lock.
         */
        @Override
        public void close() {
            // Must run on the thread that took the lock for locks that check ownership.
            lock.unlock();
        }
    }
    
    public static boolean checkLatitude(double latitude) {
        // The argument is in radians. NaN fails the test.
        return Math.abs(Math.toDegrees(latitude)) <= 90;
    }
    
    public static boolean checkLongitude(double longitude) {
        return Math.abs(Math.toDegrees(longitude)) <= 180;
    }
    
    /**
     * Reduce array size by taking maximum value from subintervals of the
     * source array in a way that the output array is of given {@code newSize}.
     * Maximum value is taken to be a representative value of each subinterval.
     * @param data input array
     * @param newSize size of the output array
     * @return output array containing high quality samples of source array
     */
    public static double[] downSampleByMaximum(double[] data, int newSize) {
        if (data == null)
            throw new NullPointerException();
        if (data.length == 0 || newSize <= 0 || newSize > data.length)
            throw new IllegalArgumentException();
        
        double[] result = new double[newSize];
        
        int j = 0;
        double jd = 0;
        // newSize <= data.length makes step >= 1. Group boundaries fall at round(k * step), so
        // every group holds at least one sample. Example: 10 samples to 4 gives boundaries 3, 5,
        // 8, 10, which is groups of 3, 2, 3 and 2.
        double step = (double)data.length / newSize;
        
        for (int i = 0; i < result.length; i++) {
            jd += step;
            // Seeds the maximum with the group's first sample. The group is never empty, so this
            // is always a value from the group.
            double max = data[j];
            while (j < Math.round(jd) && j < data.length) {
                if (data[j] > max)
                    max = data[j];
                ++j;
            }
            result[i] = max;
        }
        
        return result;
    }
    
    /**
     * Reduce array size by calculating the average value from subintervals
     * of the source array in a way that the output array is of given {@code newSize}.
     * Average is taken to be a representative value of each subinterval.
     * @param data input array
     * @param newSize size of the output array
     * @return output array containing low quality samples of source array
     */
    public static double[] downSampleByAverage(double[] data, int newSize) {
        if (data == null)
            throw new NullPointerException();
        if (data.length == 0 || newSize <= 0 || newSize > data.length)
            throw new IllegalArgumentException();
        
        double[] result = new double[newSize];
        
        int j = 0;
        double jd = 0;
        double step = (double)data.length / newSize;
        
        for (int i = 0; i < result.length; i++) {
            jd += step;
            double sum = 0;
            int count = 0;
            while (j < Math.round(jd) && j < data.length) {
                sum += data[j];
                ++count;
                ++j;
            }
            // count is at least 1 because every group is non-empty, as in downSampleByMaximum.
            result[i] = sum / count;
        }
        
        return result;
    }
    
    public static void drawContrastString(Graphics2D g, String text, int x, int y) {
        Color c = g.getColor();
        
        g.setColor(Color.BLACK);
        // A black copy one pixel up and left gives the white text contrast on any background. The
        // caller's color is restored afterwards.
        g.drawString(text, x-1, y-1);
        g.setColor(Color.WHITE);
        g.drawString(text, x, y);
        
        g.setColor(c);
    }
}
