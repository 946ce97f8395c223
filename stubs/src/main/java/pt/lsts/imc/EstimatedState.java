// Stand-in for the IMC library's EstimatedState message (pt.lsts.imc): typed access to its fields.
package pt.lsts.imc;

public class EstimatedState extends IMCMessage {

	private static final long serialVersionUID = 1L;

	public EstimatedState() {
		super("EstimatedState");
	}

	public double getLat() {
		return getDouble("lat");
	}

	public double getLon() {
		return getDouble("lon");
	}

	public float getX() {
		return (float) getDouble("x");
	}

	public float getY() {
		return (float) getDouble("y");
	}
}
