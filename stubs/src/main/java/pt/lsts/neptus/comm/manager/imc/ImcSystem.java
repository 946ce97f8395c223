// Stand-in for Neptus's known IMC system (pt.lsts.neptus.comm.manager.imc): a named system and its address.
package pt.lsts.neptus.comm.manager.imc;

public class ImcSystem {

	private final String name;
	private final ImcId16 id;

	ImcSystem(String name) {
		this.name = name;
		this.id = new ImcId16(name.hashCode());
	}

	public String getName() {
		return name;
	}

	public ImcId16 getId() {
		return id;
	}
}
