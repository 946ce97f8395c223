// Stand-in for the IMC library's system state (pt.lsts.imc.state): the last EntityParameters a vehicle holds per entity.
package pt.lsts.imc.state;

import java.util.LinkedHashMap;

import pt.lsts.imc.EntityParameters;

public class ImcSysState {

	private final LinkedHashMap<String, EntityParameters> parameters = new LinkedHashMap<>();

	public EntityParameters lastEntityParameters(String entity) {
		return parameters.get(entity);
	}

	public void setEntityParameters(String entity, EntityParameters params) {
		parameters.put(entity, params);
	}

	public boolean isActive() {
		return true;
	}
}
