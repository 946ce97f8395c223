// Stand-in for the IMC library's EntityInfo message (pt.lsts.imc): typed access to its fields.
package pt.lsts.imc;

public class EntityInfo extends IMCMessage {

	private static final long serialVersionUID = 1L;

	public EntityInfo() {
		super("EntityInfo");
	}

	public short getId() {
		return getAsNumber("id").shortValue();
	}

	public String getLabel() {
		return getString("label");
	}
}
