/*
 * Keeps a time series for each EstimatedState field, with one SensorValueProvider per field name,
 * and rebuilds whole EstimatedState messages for any time that all of the series cover. The log
 * constructor fills the series from one entity's EstimatedState entries, and add merges further
 * states in later. get asks each field's series for its value at the requested time and writes it
 * into a new message, and gc trims every series by the same interval. Every public method except
 * the constructors synchronizes on this object, so all of them lock the same monitor around the
 * shared map.
 */
package de.melsalor;

import java.util.HashMap;

import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.IMCMessage;
import pt.lsts.neptus.mra.importers.IMraLog;
import pt.lsts.neptus.mra.importers.IMraLogGroup;

public class EstimatedStateProvider {

    private HashMap<String, SensorValueProvider> providers = new HashMap<>();
    /**
     * Field names of an empty EstimatedState. The map keys and every per-field loop follow this
     * array, and getStartTime and getEndTime read only the series of its first name.
     */
    private final String[] ES_FIELDS = new EstimatedState().getFieldNames();

    public EstimatedStateProvider() {
        // Each field gets its own series, and fields whose units are radians get an angle provider
        // so that interpolation treats them as angles.
        for (String s: ES_FIELDS) { providers.put(s, new SensorValueProvider(isAngleField(s)));}
    }
    
    public EstimatedStateProvider(IMraLogGroup source, String entityName) {
        this();
        if (source == null || entityName == null) {
            throw new NullPointerException();
        }

        initialize(source, entityName);
    }
    
    public EstimatedStateProvider(IMraLogGroup source) {
        this(source, "*");
    }

    private boolean isAngleField(String field) {
        EstimatedState eState = new EstimatedState();
        return eState.getUnitsOf(field).equals("rad");
    }
    
    private void initialize(IMraLogGroup source, String entityName) {
        // initialize the providers
        IMraLog log = source.getLog("EstimatedState");
        if (log == null) {
            throw new IllegalArgumentException("No messages of type 'EstimatedState' in the log");
        }
        IMCMessage msg = log.getEntryAtOrAfter(0L, entityName);

        if (msg == null) {
            throw new IllegalArgumentException("No data from entity '" + entityName + "' in the log");
        }

        while (msg != null) {
            for (String s: ES_FIELDS) {
                providers.get(s).add(msg.getTimestamp(), msg.getAsNumber(s).doubleValue());
            }
            // Asks for the next entry at least 2 ms after the current one, so the loop always
            // moves forward and stops when the log returns null.
            msg = log.getEntryAtOrAfter(msg.getTimestampMillis() + 2L, entityName);
        }
    }

    synchronized public double getStartTime() {
        return providers.get(ES_FIELDS[0]).getStartTime();
    }

    synchronized public double getEndTime() {
        return providers.get(ES_FIELDS[0]).getEndTime();
    }

    synchronized public boolean hasDataAt(double timestamp) {
        // all providers must contain this timestamp for success
        for (String s: ES_FIELDS) {
            // Each series is checked with its own default strategy, and a NaN from any single
            // field makes the whole state unavailable.
            if (!providers.containsKey(s) || !providers.get(s).hasValueAt(timestamp)) {
                return false;
            }
        }

        return true;
    }
    
    synchronized public EstimatedState get(double timestamp) {
        return this.get(timestamp, null);
    }
    
    synchronized public EstimatedState get(double timestamp, SensorValueProvider.InterpolationStrategy is) {
        // Availability is checked with each provider's default strategy, not with is. A field read
        // with is, for instance IS_EXACT between two samples, can therefore still come back as
        // NaN.
        if (!hasDataAt(timestamp)) return null;

        EstimatedState es = new EstimatedState();
        es.setTimestamp(timestamp);
        Double val;
        for (String s: ES_FIELDS) {
            if (is != null) {
                val = providers.get(s).getValue(timestamp, is);
            } else {
                val = providers.get(s).getValue(timestamp);
            }
            es.setValue(s, val);
        }

        return es;
    }
    
    synchronized public EstimatedState getLast() {
        // At the last timestamp the search finds a stored sample exactly, so IS_EXACT returns it.
        // On an empty series getEndTime gives NaN and the result is null.
        return get(getEndTime(), SensorValueProvider.InterpolationStrategy.IS_EXACT);
    }

    synchronized public void add(EstimatedState eState) {
        for (String s: ES_FIELDS) {
            // Each field goes into its series in timestamp order, and a state whose timestamp is
            // already present overwrites the earlier values.
            providers.get(s).add(eState.getTimestamp(), eState.getAsNumber(s).doubleValue());
        }
    }
    
    synchronized public SensorValueProvider getProvider(String name) {
        if (!providers.containsKey(name)) {
            throw new IllegalArgumentException("No such provider: " + name);
        }
        return providers.get(name);
    }
    
    synchronized public void setProvider(String name, SensorValueProvider provider) {
        if (!providers.containsKey(name)) {
            throw new IllegalArgumentException("No such provider: " + name);
        }
        
        if (provider == null) {
            throw new IllegalArgumentException("No such provider: " + name);
        }
        
        // Only the series of an existing field is replaced, so the key set stays equal to
        // ES_FIELDS.
        providers.put(name, provider);
    }

    synchronized public void gc(double interval) {
        for (String s: ES_FIELDS) {
            providers.get(s).gc(interval);
        }
    }
}
