// Stand-in for the IMC library's EntityParameters message (pt.lsts.imc): typed access to its fields.
package pt.lsts.imc;

import java.util.Collection;
import java.util.Vector;

public class EntityParameters extends IMCMessage {

	private static final long serialVersionUID = 1L;

	public EntityParameters() {
		super("EntityParameters");
	}

	public void setName(String name) {
		setValue("name", name);
	}

	@SuppressWarnings("unchecked")
	public Vector<EntityParameter> getParams() {
		return (Vector<EntityParameter>) getValue("params");
	}

	public void setParams(Collection<EntityParameter> params) {
		setValue("params", new Vector<>(params));
	}
}
