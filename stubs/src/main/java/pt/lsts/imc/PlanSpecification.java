// Stand-in for the IMC library's PlanSpecification message (pt.lsts.imc): typed access to its fields.
package pt.lsts.imc;

public class PlanSpecification extends IMCMessage {

	private static final long serialVersionUID = 1L;

	public PlanSpecification() {
		super("PlanSpecification");
	}

	public String getPlanId() {
		return getString("plan_id");
	}

	public void setPlanId(String planId) {
		setValue("plan_id", planId);
	}
}
