// Stand-in for the IMC library's EulerAngles message (pt.lsts.imc): typed access to its fields.
package pt.lsts.imc;

public class EulerAngles extends IMCMessage {

	private static final long serialVersionUID = 1L;

	public EulerAngles() {
		super("EulerAngles");
	}

	public double getPhi() {
		return getDouble("phi");
	}

	public double getTheta() {
		return getDouble("theta");
	}

	public double getPsiMagnetic() {
		return getDouble("psi_magnetic");
	}
}
