// Stand-in for the IMC library's message (pt.lsts.imc): a header (time, source system and entity) and named,
// typed fields as the message's IMCMessageType declares them. It is Serializable: that is this stand-in's wire
// and log format.
package pt.lsts.imc;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * This stub travels over UDP and into Data.lsf by Java object serialization. The IMC library
 * instead encodes messages, on the wire and in LSF logs, in the IMC binary format with a sync
 * number, header and CRC.
 */
public class IMCMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String abbrev;
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
	private double timestamp = System.currentTimeMillis() / 1000.0;
	private int src;
	private short srcEnt;
	private String sourceName = "";

	public IMCMessage(String abbrev) {
		IMCMessageType type = IMCDefinition.getInstance().getType(abbrev);
		if (type == null)
			throw new IllegalArgumentException("Unknown message type: " + abbrev);
		this.abbrev = abbrev;
		for (String field : type.getFieldNames()) {
			String t = type.getFieldType(field);
			values.put(field, IMCMessageType.isNumericType(t) ? (Object) 0L
					: "rawdata".equals(t) ? new byte[0] : "message-list".equals(t) ? new Vector<>() : "");
			setValue(field, values.get(field));
		}
	}

	protected IMCMessage(IMCMessage other) {
		this(other.abbrev);
		values.putAll(other.values);
		timestamp = other.timestamp;
		src = other.src;
		srcEnt = other.srcEnt;
		sourceName = other.sourceName;
	}

	private IMCMessageType type() {
		return IMCDefinition.getInstance().getType(abbrev);
	}

	public String getAbbrev() {
		return abbrev;
	}

	public String getLongName() {
		return type().getFullName();
	}

	public double getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestampMillis() {
		return Math.round(timestamp * 1000);
	}

	public void setTimestampMillis(long millis) {
		timestamp = millis / 1000.0;
	}

	public int getSrc() {
		return src;
	}

	public void setSrc(int src) {
		this.src = src;
	}

	public short getSrcEnt() {
		return srcEnt;
	}

	public void setSrcEnt(int srcEnt) {
		this.srcEnt = (short) srcEnt;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String[] getFieldNames() {
		return type().getFieldNames().toArray(new String[0]);
	}

	public String getTypeOf(String field) {
		return type().getFieldType(field);
	}

	public String getUnitsOf(String field) {
		return type().getFieldUnits(field);
	}

	public Object getValue(String field) {
		return values.get(field);
	}

	/** Sets a field, converting numbers (and enumerations, by ordinal) to the field's declared type. */
	public void setValue(String field, Object value) {
		String t = getTypeOf(field);
		if (t == null)
			throw new IllegalArgumentException(abbrev + " has no field " + field);
		if (value instanceof Enum)
			value = ((Enum<?>) value).ordinal();
		if (value instanceof Number) {
			Number n = (Number) value;
			value = t.equals("fp32_t") ? (Object) n.floatValue() : t.equals("fp64_t") ? (Object) n.doubleValue()
					: (Object) n.longValue();
		}
		values.put(field, value);
	}

	public Number getAsNumber(String field) {
		Object v = values.get(field);
		return v instanceof Number ? (Number) v : null;
	}

	public double getDouble(String field) {
		Number n = getAsNumber(field);
		return n == null ? Double.NaN : n.doubleValue();
	}

	public String getString(String field) {
		Object v = values.get(field);
		return v == null ? null : String.valueOf(v);
	}

	public String getAsString(String field) {
		Object v = values.get(field);
		if (!(v instanceof byte[]))
			return getString(field);
		StringBuilder sb = new StringBuilder();
		for (byte b : (byte[]) v)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** A "key=value;key=value" field as a map. */
	public LinkedHashMap<String, String> getTupleList(String field) {
		LinkedHashMap<String, String> tuples = new LinkedHashMap<>();
		for (String tuple : getString(field).split(";")) {
			String[] kv = tuple.split("=", 2);
			if (kv.length == 2)
				tuples.put(kv[0].trim(), kv[1].trim());
		}
		return tuples;
	}

	@Override
	public String toString() {
		return abbrev + values;
	}
}
