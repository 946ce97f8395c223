// Stand-in for the IMC library's EntityParameter message (pt.lsts.imc): typed access to its fields.
package pt.lsts.imc;

public class EntityParameter extends IMCMessage {

	private static final long serialVersionUID = 1L;

	public EntityParameter() {
		super("EntityParameter");
	}

	public String getName() {
		return getString("name");
	}

	public void setName(String name) {
		setValue("name", name);
	}

	public String getValue() {
		return getString("value");
	}

	public void setValue(String value) {
		setValue("value", value);
	}
}
