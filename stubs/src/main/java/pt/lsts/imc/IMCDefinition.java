// Stand-in for the IMC library's message definitions (pt.lsts.imc). The wire format is this stand-in's own:
// a message travels as its Java serialization.
package pt.lsts.imc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

public class IMCDefinition {

	private static final IMCDefinition INSTANCE = new IMCDefinition();
	private final HashMap<String, IMCMessageType> types = new HashMap<>();

	/**
	 * This stub defines only a few message types, each given as name, type and unit triples; the
	 * IMC library builds its full set from its XML definition.
	 */
	private IMCDefinition() {
		add("EstimatedState", "Estimated State", "lat", "fp64_t", "rad", "lon", "fp64_t", "rad", "height", "fp32_t", "m",
				"x", "fp32_t", "m", "y", "fp32_t", "m", "z", "fp32_t", "m", "phi", "fp32_t", "rad", "theta", "fp32_t", "rad",
				"psi", "fp32_t", "rad", "u", "fp32_t", "m/s", "v", "fp32_t", "m/s", "w", "fp32_t", "m/s", "vx", "fp32_t", "m/s",
				"vy", "fp32_t", "m/s", "vz", "fp32_t", "m/s", "p", "fp32_t", "rad/s", "q", "fp32_t", "rad/s", "r", "fp32_t",
				"rad/s", "depth", "fp32_t", "m", "alt", "fp32_t", "m");
		add("SonarData", "Sonar Data", "type", "uint8_t", "Enumerated", "frequency", "uint32_t", "Hz", "max_range",
				"uint16_t", "m", "bits_per_point", "uint8_t", "bit", "data", "rawdata", null);
		add("GpsFix", "GPS Fix", "validity", "uint16_t", "Bitfield", "type", "uint8_t", "Enumerated", "lat", "fp64_t",
				"rad", "lon", "fp64_t", "rad", "height", "fp32_t", "m", "cog", "fp32_t", "rad", "sog", "fp32_t", "m/s", "hdop",
				"fp32_t", null, "vdop", "fp32_t", null, "hacc", "fp32_t", "m", "vacc", "fp32_t", "m");
		add("EulerAngles", "Euler Angles", "phi", "fp64_t", "rad", "theta", "fp64_t", "rad", "psi_magnetic", "fp64_t",
				"rad");
		add("EntityInfo", "Entity Information", "id", "uint8_t", null, "label", "plaintext", null);
		add("EntityList", "Entity List", "list", "plaintext", "TupleList");
		add("Distance", "Distance", "value", "fp32_t", "m");
		add("Conductivity", "Conductivity", "value", "fp32_t", "S/m");
		add("EntityParameter", "Entity Parameter", "name", "plaintext", null, "value", "plaintext", null);
		add("EntityParameters", "Entity Parameters", "name", "plaintext", null, "params", "message-list", null);
		add("QueryEntityParameters", "Query Entity Parameters", "name", "plaintext", null);
		add("SetEntityParameters", "Set Entity Parameters", "name", "plaintext", null, "params", "message-list", null);
		add("PlanSpecification", "Plan Specification", "plan_id", "plaintext", null);
	}

	private void add(String abbrev, String longName, String... fields) {
		types.put(abbrev, new IMCMessageType(abbrev, longName, fields));
	}

	public static IMCDefinition getInstance() {
		return INSTANCE;
	}

	public String getVersion() {
		// This stub returns a fixed string, whereas the IMC library reports the version of the
		// definition it loaded.
		return "5.4.30";
	}

	public IMCMessageType getType(String abbrev) {
		return types.get(abbrev);
	}

	/** Reads back one message written as its Java serialization; trailing bytes are ignored. */
	public IMCMessage parseMessage(byte[] data) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return (IMCMessage) in.readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("Not an IMC message", e);
		}
	}
}
