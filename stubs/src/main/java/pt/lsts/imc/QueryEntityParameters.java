// Stand-in for the IMC library's QueryEntityParameters message (pt.lsts.imc): typed access to its fields.
package pt.lsts.imc;

public class QueryEntityParameters extends IMCMessage {

	private static final long serialVersionUID = 1L;

	public QueryEntityParameters() {
		super("QueryEntityParameters");
	}

	public String getName() {
		return getString("name");
	}

	public void setName(String name) {
		setValue("name", name);
	}
}
