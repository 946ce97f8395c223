/*
 * Keeps the timestamp, range, state, frequency and data of a pt.lsts.neptus.mra.api.SidescanLine
 * in Serializable fields, and getLine builds a new line from them.
 */
package de.melsalor.sidescan;

import java.io.Serializable;

import pt.lsts.neptus.mp.SystemPositionAndAttitude;

public class SidescanLineSerializable implements Serializable {
    private static final long serialVersionUID = 8061417767932501427L;

    private long timestamp;
    private float range = .0f;
    private SystemPositionAndAttitude state;
    private float frequency;
    private double data[];

    public SidescanLineSerializable(pt.lsts.neptus.mra.api.SidescanLine line) {
        timestamp = line.timestampMillis;
        range = line.range;
        state = line.state;
        frequency = line.frequency;
        // Only the array reference is stored, so this object and the source line share the same
        // data array.
        data = line.data;
    }

    public pt.lsts.neptus.mra.api.SidescanLine getLine() {
        return new pt.lsts.neptus.mra.api.SidescanLine(timestamp, range, state, frequency, data);
    }
}
