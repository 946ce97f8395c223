// Stand-in for Neptus's IMC helpers (pt.lsts.neptus.comm).
package pt.lsts.neptus.comm;

import pt.lsts.imc.PlanSpecification;
import pt.lsts.neptus.types.mission.MissionType;
import pt.lsts.neptus.types.mission.plan.PlanType;

public class IMCUtils {

	/** The plan of a PlanSpecification, under its plan id. */
	public static PlanType parsePlanSpecification(MissionType mission, PlanSpecification spec) {
		return new PlanType(spec.getPlanId());
	}
}
