// Stand-in for Neptus's IMC communications (pt.lsts.neptus.comm.manager.imc). Each system it sends to is answered by
// a vehicle stand-in: the parameters of a SetEntityParameters are what that system's ImcSysState then holds, each
// entity named in it becomes one of the system's entities, and every message sent counts as a message heard back.
package pt.lsts.neptus.comm.manager.imc;

import java.util.LinkedHashMap;
import java.util.Vector;

import pt.lsts.imc.EntityParameter;
import pt.lsts.imc.EntityParameters;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.SetEntityParameters;
import pt.lsts.imc.state.ImcSysState;

public class ImcMsgManager {

	private static final ImcMsgManager MANAGER = new ImcMsgManager();

	private final LinkedHashMap<ImcId16, SystemImcMsgCommInfo> commInfo = new LinkedHashMap<>();
	private final LinkedHashMap<String, ImcSysState> states = new LinkedHashMap<>();
	final LinkedHashMap<String, LinkedHashMap<Integer, String>> entities = new LinkedHashMap<>();

	public static ImcMsgManager getManager() {
		return MANAGER;
	}

	public synchronized LinkedHashMap<ImcId16, SystemImcMsgCommInfo> getCommInfo() {
		return new LinkedHashMap<>(commInfo);
	}

	/** The state of a system heard from, or null. */
	public synchronized ImcSysState getState(String system) {
		return states.get(system);
	}

	/**
	 * The listener is never called here, whereas Neptus reports delivery or failure to it; nothing
	 * is sent over a network.
	 */
	public synchronized void sendReliablyNonBlocking(IMCMessage msg, ImcId16 destination, Object listener) {
		ImcSystem system = ImcSystemsHolder.getSystem(destination);
		if (system == null)
			return;
		String name = system.getName();
		commInfo.computeIfAbsent(destination, id -> new SystemImcMsgCommInfo(name)).arrivalTimeMillisLastMsg =
				System.currentTimeMillis();
		ImcSysState state = states.computeIfAbsent(name, n -> new ImcSysState());
		if (msg instanceof SetEntityParameters) {
			SetEntityParameters set = (SetEntityParameters) msg;
			LinkedHashMap<Integer, String> ents = entities.computeIfAbsent(name, n -> new LinkedHashMap<>());
			if (!ents.containsValue(set.getName()))
				ents.put(ents.size() + 1, set.getName());
			EntityParameters params = new EntityParameters();
			params.setName(set.getName());
			Vector<EntityParameter> merged = new Vector<>();
			if (state.lastEntityParameters(set.getName()) != null)
				merged.addAll(state.lastEntityParameters(set.getName()).getParams());
			for (EntityParameter p : set.getParams()) {
				merged.removeIf(old -> old.getName().equals(p.getName()));
				merged.add(p);
			}
			params.setParams(merged);
			state.setEntityParameters(set.getName(), params);
		}
	}
}
