// Stand-in for Neptus's registry of IMC systems (pt.lsts.neptus.comm.manager.imc): every named system is reachable,
// and is answered by the vehicle stand-in of ImcMsgManager.
package pt.lsts.neptus.comm.manager.imc;

import java.util.concurrent.ConcurrentHashMap;

public class ImcSystemsHolder {

	private static final ConcurrentHashMap<String, ImcSystem> SYSTEMS = new ConcurrentHashMap<>();

	public static ImcSystem getSystemWithName(String name) {
		// An unknown name gets a new system here, while Neptus gives null for a system it has not
		// discovered.
		return name == null ? null : SYSTEMS.computeIfAbsent(name, ImcSystem::new);
	}

	static ImcSystem getSystem(ImcId16 id) {
		return SYSTEMS.values().stream().filter(s -> s.getId().equals(id)).findFirst().orElse(null);
	}
}
