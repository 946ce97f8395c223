// Stand-in for the IMC library's GpsFix message (pt.lsts.imc): typed access to its fields.
package pt.lsts.imc;

public class GpsFix extends IMCMessage {

	private static final long serialVersionUID = 1L;

	public enum TYPE {
		STANDALONE, DIFFERENTIAL, DEAD_RECKONING, MANUAL_INPUT, SIMULATION;

		public long value() {
			return ordinal();
		}
	}

	public GpsFix() {
		super("GpsFix");
	}

	public GpsFix(GpsFix other) {
		super(other);
	}

	public int getValidity() {
		return getAsNumber("validity").intValue();
	}

	public void setValidity(int validity) {
		setValue("validity", validity);
	}

	public TYPE getType() {
		return TYPE.values()[getAsNumber("type").intValue()];
	}

	public void setType(TYPE type) {
		setValue("type", type);
	}

	public double getLat() {
		return getDouble("lat");
	}

	public void setLat(double lat) {
		setValue("lat", lat);
	}

	public double getLon() {
		return getDouble("lon");
	}

	public void setLon(double lon) {
		setValue("lon", lon);
	}

	public float getHeight() {
		return (float) getDouble("height");
	}

	public void setHeight(double height) {
		setValue("height", height);
	}

	public float getCog() {
		return (float) getDouble("cog");
	}

	public void setCog(double cog) {
		setValue("cog", cog);
	}

	public float getSog() {
		return (float) getDouble("sog");
	}

	public void setSog(double sog) {
		setValue("sog", sog);
	}

	public float getHdop() {
		return (float) getDouble("hdop");
	}

	public void setHdop(double hdop) {
		setValue("hdop", hdop);
	}

	public float getVdop() {
		return (float) getDouble("vdop");
	}

	public void setVdop(double vdop) {
		setValue("vdop", vdop);
	}

	public float getHacc() {
		return (float) getDouble("hacc");
	}

	public void setHacc(double hacc) {
		setValue("hacc", hacc);
	}

	public float getVacc() {
		return (float) getDouble("vacc");
	}

	public void setVacc(double vacc) {
		setValue("vacc", vacc);
	}
}
