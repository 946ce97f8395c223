// Stand-in for the IMC library's SonarData message (pt.lsts.imc): typed access to its fields.
package pt.lsts.imc;

public class SonarData extends IMCMessage {

	private static final long serialVersionUID = 1L;

	public enum TYPE {
		SIDESCAN, ECHOSOUNDER, MULTIBEAM
	}

	public SonarData() {
		super("SonarData");
	}

	public TYPE getType() {
		return TYPE.values()[getAsNumber("type").intValue()];
	}

	public short getBitsPerPoint() {
		return getAsNumber("bits_per_point").shortValue();
	}

	public byte[] getData() {
		return (byte[]) getValue("data");
	}

	public int getMaxRange() {
		return getAsNumber("max_range").intValue();
	}
}
