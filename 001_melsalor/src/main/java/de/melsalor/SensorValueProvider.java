/*
 * Holds one numeric signal as a list of (timestamp, value) samples sorted by time, and answers
 * value queries at any time inside its range. Samples come from a whitespace-separated text file,
 * from one numeric field of a log message type, or from add calls. The binary searches in add,
 * remove, getValue and gc depend on the time ordering. getValue returns an exact match directly
 * and otherwise combines the two neighbouring samples by the chosen InterpolationStrategy. The
 * filters, gc, fill and extend rewrite or trim the list in place, and NaN marks "no value"
 * throughout.
 */
package de.melsalor;

import de.melsalor.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.IMCMessageType;
import pt.lsts.neptus.NeptusLog;
import pt.lsts.neptus.mra.importers.IMraLog;
import pt.lsts.neptus.mra.importers.IMraLogGroup;

public class SensorValueProvider implements Iterable<SensorValueProvider.SensorValue> {
    
    public static class SensorValue {
        
        /**
         * A single whitespace character per split, so two spaces in a row leave an empty field,
         * which fails to parse and drops the line.
         */
        public static String DEFAULT_SEPARATOR = "[\\s\\t]";
        
        public static final Comparator<SensorValue> VALUE_COMPARATOR = (o1, o2) -> Double.valueOf(o1.value).compareTo(Double.valueOf(o2.value));
        /**
         * Orders samples by time only and ignores value. This is the comparator every binary
         * search over the list uses.
         */
        public static final Comparator<SensorValue> TIMESTAMP_COMPARATOR = (o1, o2) -> Double.valueOf(o1.timestamp).compareTo(Double.valueOf(o2.timestamp));
        
        public double timestamp;
        public double value;
        
        /**
         * Timestamp-only sample that serves as the search key for the binary searches. Its value
         * stays 0.
         */
        public SensorValue(double timestamp) {
            this.timestamp = timestamp;
        }
        
        SensorValue(double timestamp, double value) {
            this.timestamp = timestamp;
            this.value = value;
        }
        
        SensorValue(String line) {
            this.init(line, SensorValue.DEFAULT_SEPARATOR, 1);
        }
        
        SensorValue(String line, String separator) {
            this.init(line, separator, 1);
        }
        
        SensorValue(String line, int fieldIndex) {
            this.init(line, SensorValue.DEFAULT_SEPARATOR, fieldIndex);
        }
         
        SensorValue(String line, String separator, int fieldIndex) {
            this.init(line, separator, fieldIndex);
        }
        
        private void init(String line, String separator, int fieldIndex) {
            String[] parts = line.split(separator);
            NumberFormat fmt = NumberFormat.getInstance(Locale.US);
            
            try {                
                this.timestamp = fmt.parse(parts[0]).doubleValue();
                // fieldIndex selects which column after the timestamp is read. For example, with
                // index 2 the line "1.5 7 9" gives value 9.
                this.value = fmt.parse(parts[fieldIndex]).doubleValue();
            } catch (ParseException | ArrayIndexOutOfBoundsException pe) {
                NeptusLog.pub().warn("Cannot parse line: " + line, pe);
                this.timestamp = Double.NaN; // no sample: load leaves it out
            }
        }
        
        @Override
        public String toString() {
            // Uses the same space-separated layout that load reads, so save then load reproduces
            // the series, with timestamps rounded to three decimals.
            return String.format(Locale.US, "%.3f %f", this.timestamp, this.value);
        }
    }
    
    public enum InterpolationStrategy { IS_INTERPOLATION, IS_AVERAGE, IS_NEAREST, IS_MIN, IS_MAX, IS_EARLIEST, IS_LATEST, IS_EXACT }
    
    private boolean isAngle = false;
    private InterpolationStrategy interpolationStrategy = InterpolationStrategy.IS_INTERPOLATION;
    /**
     * Must stay sorted by ascending timestamp. load and the log constructor append in input order,
     * so their sources have to be ordered in time.
     */
    private ArrayList<SensorValue> values = new ArrayList<>();
    
    public SensorValueProvider() { }

    public SensorValueProvider(boolean isAngle) { this.isAngle = isAngle; }
    
    public SensorValueProvider(String fileName) throws IOException {
        this.load(new File(fileName));
    }
    
    public SensorValueProvider(File file) throws IOException {
        this.load(file);
    }
    
    public SensorValueProvider(IMraLogGroup source, String fileName) throws IOException {
        this.load(new File(source.getDir(), fileName));
    }
    
    public SensorValueProvider(IMraLogGroup source, String message, String fieldName, String entityName, boolean isAngle) {
        if (source == null || message == null || fieldName == null || entityName == null) {
          throw new IllegalArgumentException("The parameters must be not null");
        }
        
        this.isAngle = isAngle;
      
        IMraLog log = source.getLog(message);

        if (log == null) {
          throw new IllegalArgumentException("No messages of type '" + message + "' in the log");
        }

        IMCMessage msg = log.getEntryAtOrAfter(0L, entityName);

        if (msg == null) {
          throw new IllegalArgumentException("No data from entity '" + entityName + "' in the log");
        }

        String fieldType = msg.getTypeOf(fieldName);

        if (fieldType == null) {
          throw new IllegalArgumentException(String.format("'%s' does not contain field '%s'", message, fieldName));
        }

        // Type and presence are checked on the first message only, and every later message is read
        // as a number without further checks.
        if (!IMCMessageType.isNumericType(fieldType)) {
          throw new IllegalArgumentException(String.format("'%s' field of does not contain numbers", fieldName, message));
        }

        while (msg != null) {
          double value = msg.getAsNumber(fieldName).doubleValue();
          this.values.add(new SensorValue(msg.getTimestamp(), value));

          // The 2 ms step moves past the current entry so the loop advances, and it ends when the
          // log has no later entry.
          msg = log.getEntryAtOrAfter(msg.getTimestampMillis() + 2L, entityName);
        }
    }
    
    public void load(File file) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                SensorValue sv = new SensorValue(line);
                // Lines that failed to parse carry a NaN timestamp and are skipped, so a bad line
                // never breaks the time ordering.
                if (!Double.isNaN(sv.timestamp))
                    this.values.add(sv);
            }
        }
    }
    
    public void save(File file) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            for (SensorValue sv : values) {
                bw.write(sv.toString());
                bw.newLine();
            }
        }
    }
    
    public void add(double timestamp, double value) {
        // A miss returns -(insertion point + 1). For times [1, 3], add(2, v) gets -2 and inserts
        // at index 1. A timestamp that is already present only overwrites its value.
        int i = Collections.binarySearch(values, new SensorValue(timestamp), SensorValue.TIMESTAMP_COMPARATOR);
        if (i >= 0) {
            values.get(i).value = value;
        } else {
            values.add(- (i + 1), new SensorValue(timestamp, value));
        }
    }
    
    public void remove(double timestamp) {
        int i = Collections.binarySearch(values, new SensorValue(timestamp), SensorValue.TIMESTAMP_COMPARATOR);
        if (i >= 0) {
            values.remove(i);
        }
    }
    
    public void medianFilter(int windowSize) {
        if (windowSize <= 0) {
            throw new IllegalArgumentException("Window size for median filtering must be greater than 0");
        }
        
        ArrayList<SensorValue> filtered = new ArrayList<>();
        
        for (int i = 0; i < values.size(); i++) {
            int first = Math.max(0, i - windowSize / 2); // the window centred on the sample, clipped at the ends
            // The window starts windowSize/2 samples before i. With windowSize 3 and i 5 it covers
            // 4..6, and at i 0 it is clipped to 0..1. An even size such as 4 takes one more sample
            // before i than after it.
            ArrayList<SensorValue> window = new ArrayList<>(values.subList(first, Math.min(values.size(), i - windowSize / 2 + windowSize)));
            // Results go into a new list, so every median is computed from the unfiltered
            // neighbours.
            filtered.add(new SensorValue(values.get(i).timestamp, this.median(window)));
        }
        
        values = filtered;
    }
    
    private double median(ArrayList<SensorValue> values) {
        // Sorting a copy leaves the caller's window and the stored order untouched.
        ArrayList<SensorValue> copy = new ArrayList<>(values);
        int n = copy.size();
        
        if (n == 1) {
            return copy.get(0).value;
        }
        
        if (n == 2) {
            // The n == 2 case gives the same result as the even branch below, without sorting.
            return (copy.get(0).value + copy.get(1).value) / 2.0;
        }
        
        Collections.sort(copy, SensorValue.VALUE_COMPARATOR);
        if (n % 2 == 1) {
            return copy.get(n / 2).value;
        } else {
            return (copy.get(n / 2 - 1).value + copy.get(n / 2).value) / 2.0;
        }
    }
    
    public void lowPassFilter(double coefficient) {
        ArrayList<SensorValue> filtered = new ArrayList<>();
        double prevValue = Double.NaN;
        
        for (SensorValue sv : values) { 
            // Mixes each sample with the previous raw value, not the previous filtered one. With
            // coefficient 0.5, the values 0, 10, 20 become 0, 5, 15. A NaN raw value lets the next
            // sample through unchanged.
            if (!Double.isNaN(prevValue)) {
                filtered.add(new SensorValue(
                    sv.timestamp,
                    sv.value * coefficient + (1.0 - coefficient) * prevValue
                ));   
            } else {
                // The first sample keeps its original object and value.
                filtered.add(sv);
            }
            prevValue = sv.value;
        }
        
        values = filtered;
    }
    
    public void clear() {
        this.values.clear();
    }
    
    public boolean hasData() {
        return this.values.size() > 0;
    }
    
    public boolean hasValueAt(double timestamp) {
        return this.hasValueAt(timestamp, this.interpolationStrategy);
    }

    public boolean hasValueAt(double timestamp, InterpolationStrategy interpolationStrategy) {
        // A stored NaN value is reported as "no value" as well.
        return !Double.isNaN(this.getValue(timestamp, interpolationStrategy));
    }
    
    public double getValue(double timestamp) {
        return this.getValue(timestamp, this.interpolationStrategy);
    }

    public double getValue(double timestamp, InterpolationStrategy interpolationStrategy) {
        if (this.values.size() == 0) {
            return Double.NaN;
        }

        // Times outside [first, last] give NaN, so callers such as hasValueAt treat them as
        // uncovered instead of extrapolating.
        if (timestamp < this.values.get(0).timestamp || timestamp > this.values.get(this.values.size() - 1).timestamp) {
            return Double.NaN;
        } else {
            int i = Collections.binarySearch(this.values, new SensorValue(timestamp), SensorValue.TIMESTAMP_COMPARATOR);
            // i >= 0 if the element is found, - (insertionPoint + 1) otherwise
            if (i >= 0) {
                // An exact time match returns the stored sample whatever the strategy is.
                return this.values.get(i).value;
            } else {
                int insertIndex = -(i + 1);

                if (insertIndex >= this.values.size()) {
                    return this.values.get(this.values.size() - 1).value;
                } else if (insertIndex == 0) {
                    return this.values.get(0).value;
                } else {
                    // Here insertIndex is the first sample later than timestamp, so the two
                    // arguments are the samples that enclose it.
                    return this.interpolateValue(interpolationStrategy, timestamp,
                        this.values.get(insertIndex - 1),
                        this.values.get(insertIndex)
                    );
                }
            }
        }
    }
    
    public boolean gc(double interval) {
        if (interval < 0.0) {
            throw new IllegalArgumentException();
        }
        
        if (this.values.size() == 0) {
            return false;
        }

        // Samples before the cutoff are dropped. For times 1..10 and interval 3, the cutoff is 7,
        // which is found at index 6, so indices 0..5 go and 7..10 stay. Interval 0 keeps only the
        // last sample.
        double timestamp = this.getEndTime() - interval;
        int i = Collections.binarySearch(this.values, new SensorValue(timestamp), SensorValue.TIMESTAMP_COMPARATOR);
        int end = i >= 0 ? i : - (i + 1);
        if (end > this.values.size()) {
            return false;
        }
        
        // Clearing the subList view removes the range from the backing list itself. The method
        // returns true even when nothing was removed.
        this.values.subList(0, end).clear();
        return true;
    }
    
    public void fill(double startTime, double endTime, double fillValue) {
        if (this.values.isEmpty()) {
            // An empty series becomes two samples. The checks below then find both bounds already
            // covered and add nothing more.
            this.values.add(new SensorValue(startTime, fillValue));
            this.values.add(new SensorValue(endTime, fillValue));
        }
        
        // Only the ends are padded. Gaps inside the existing range are left as they are.
        if (startTime < this.values.get(0).timestamp) {
            this.values.add(0, new SensorValue(startTime, fillValue));
        }
        
        if (endTime > this.values.get(this.values.size() - 1).timestamp) {
            this.values.add(new SensorValue(endTime, fillValue));
        }
    }
    
    public void extend(double startTime, double endTime) {
        if (this.values.isEmpty()) {
            throw new IllegalStateException("Cannot extend empty provider");
        }
        
        if (startTime < this.values.get(0).timestamp) {
            // Repeats the first and last stored values outward, so getValue returns those edge
            // values across the widened range.
            this.values.add(0, new SensorValue(startTime, this.values.get(0).value));
        }
        
        if (endTime > this.values.get(this.values.size() - 1).timestamp) {
            this.values.add(new SensorValue(endTime, this.values.get(this.values.size() - 1).value));
        }
    }
    
    public double getLastValue() {
        if (this.values.size() == 0) {
            return Double.NaN;
        }
        return this.values.get(this.values.size() - 1).value;
    }
    
    public double getStartTime() {
        if (this.values.size() == 0) {
            return Double.NaN;
        }
        return this.values.get(0).timestamp;
    }
    
    public double getEndTime() {
        if (this.values.size() == 0) {
            return Double.NaN;
        }
        return this.values.get(this.values.size() - 1).timestamp;
    }
    
    private double interpolateValue(InterpolationStrategy interpolationStrategy, double timestamp, SensorValue left, SensorValue right) {
        switch (interpolationStrategy) {
            case IS_INTERPOLATION:
                if (this.isAngle) {
                    return Util.interpolateRadians(timestamp, left.timestamp, left.value, right.timestamp, right.value);
                } else {
                    return Util.interpolate(timestamp, left.timestamp, left.value, right.timestamp, right.value);
                }
            case IS_AVERAGE:
                return (left.value + right.value) / 2.0;
            case IS_NEAREST:
                // A time exactly halfway between the two samples takes the left one.
                if (timestamp - left.timestamp > right.timestamp - timestamp) {
                    return right.value;
                } else {
                    return left.value;
                }
            case IS_MIN:
                return Math.min(left.value, right.value);
            case IS_MAX:
                return Math.max(left.value, right.value);
            case IS_EARLIEST:
                return left.value;
            case IS_LATEST:
                return right.value;
            case IS_EXACT:
                // getValue calls this only when no sample matches the time exactly, so IS_EXACT
                // gives NaN unless both neighbours carry the same time and value.
                if (left.timestamp == right.timestamp && left.value == right.value) {
                    return left.value;
                } else {
                    return Double.NaN;
                }
            default:
                return Double.NaN;
        }
    }

    @Override
    public Iterator<SensorValue> iterator() {
        // Returns the live list's iterator, so removing through it changes the provider, and
        // adding during iteration makes the next step throw ConcurrentModificationException.
        return this.values.iterator();
    }
}
