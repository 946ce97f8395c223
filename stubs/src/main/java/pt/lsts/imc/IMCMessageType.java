// Stand-in for the IMC library's message type (pt.lsts.imc): a name, a long name and typed fields with units.
package pt.lsts.imc;

import java.util.Collection;
import java.util.LinkedHashMap;

public class IMCMessageType {

	private final String abbrev;
	private final String longName;
	private final LinkedHashMap<String, String[]> fields = new LinkedHashMap<>();

	/** @param fields triples of field name, IMC type and units (null for none) */
	IMCMessageType(String abbrev, String longName, String... fields) {
		this.abbrev = abbrev;
		this.longName = longName;
		for (int i = 0; i < fields.length; i += 3)
			this.fields.put(fields[i], new String[] { fields[i + 1], fields[i + 2] });
	}

	public String getShortName() {
		return abbrev;
	}

	public String getFullName() {
		return longName;
	}

	public Collection<String> getFieldNames() {
		return fields.keySet();
	}

	public String getFieldType(String field) {
		String[] f = fields.get(field);
		return f == null ? null : f[0];
	}

	public String getFieldUnits(String field) {
		String[] f = fields.get(field);
		return f == null ? null : f[1];
	}

	public static boolean isNumericType(String type) {
		return type != null && (type.startsWith("int") || type.startsWith("uint") || type.startsWith("fp"));
	}
}
