// Stand-in for Neptus's entity names (pt.lsts.neptus.comm.manager.imc): the entities of the systems that
// ImcMsgManager's vehicle stand-in holds.
package pt.lsts.neptus.comm.manager.imc;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntitiesResolver {

	/** Entity ids to names of a system, or null for a system not heard from. */
	public static Map<Integer, String> getEntities(String system) {
		synchronized (ImcMsgManager.getManager()) {
			LinkedHashMap<Integer, String> ents = ImcMsgManager.getManager().entities.get(system);
			return ents == null ? null : new LinkedHashMap<>(ents);
		}
	}

	public static String resolveName(String system, int entityId) {
		Map<Integer, String> ents = getEntities(system);
		return ents == null ? null : ents.get(entityId);
	}
}
