// Stand-in for Neptus's vehicle parameter definitions (pt.lsts.neptus.params): an entity's parameters as the
// system's ImcSysState holds them, every one visible in every scope.
package pt.lsts.neptus.params;

import java.util.ArrayList;

import pt.lsts.imc.EntityParameter;
import pt.lsts.imc.EntityParameters;
import pt.lsts.imc.state.ImcSysState;
import pt.lsts.neptus.comm.manager.imc.ImcMsgManager;

public class ConfigurationManager {

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Visibility and scope are ignored here, whereas Neptus returns only the parameters matching
	 * both.
	 */
	public ArrayList<SystemProperty> getPropertiesByEntity(String system, String entity,
			SystemProperty.Visibility visibility, SystemProperty.Scope scope) {
		ArrayList<SystemProperty> props = new ArrayList<>();
		ImcSysState state = ImcMsgManager.getManager().getState(system);
		EntityParameters params = state == null ? null : state.lastEntityParameters(entity);
		if (params != null)
			for (EntityParameter p : params.getParams())
				props.add(new SystemProperty(p.getName(), entity, p.getValue()));
		return props;
	}
}
