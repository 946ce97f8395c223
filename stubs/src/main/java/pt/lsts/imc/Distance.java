// Stand-in for the IMC library's Distance message (pt.lsts.imc): a class of its own, as each IMC message type has.
package pt.lsts.imc;

public class Distance extends IMCMessage {

	private static final long serialVersionUID = 1L;

	public Distance() {
		super("Distance");
	}
}
