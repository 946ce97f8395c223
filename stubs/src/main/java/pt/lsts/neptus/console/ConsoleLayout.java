// Stand-in for Neptus's console window (pt.lsts.neptus.console): a frame with a main system, a mission, the plan
// in use and the sub-panels added to it.
package pt.lsts.neptus.console;

import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

import javax.swing.JFrame;

import pt.lsts.neptus.types.mission.MissionType;
import pt.lsts.neptus.types.mission.plan.PlanType;

public class ConsoleLayout extends JFrame {

	private static final long serialVersionUID = 1L;

	private final String mainSystem;
	private final MissionType mission;
	private PlanType plan;

	public ConsoleLayout(String mainSystem, MissionType mission) {
		super("Neptus console - " + mainSystem);
		this.mainSystem = mainSystem;
		this.mission = mission;
	}

	public String getMainSystem() {
		return mainSystem;
	}

	public MissionType getMission() {
		return mission;
	}

	public PlanType getPlan() {
		return plan;
	}

	public void setPlan(PlanType plan) {
		this.plan = plan;
	}

	/** The components of that class anywhere in the window's content. */
	public <T> Vector<T> getSubPanelsOfClass(Class<T> clazz) {
		Vector<T> found = new Vector<>();
		collect(getContentPane(), clazz, found);
		return found;
	}

	private static <T> void collect(Container parent, Class<T> clazz, Vector<T> found) {
		for (Component c : parent.getComponents()) {
			if (clazz.isInstance(c))
				found.add(clazz.cast(c));
			if (c instanceof Container)
				collect((Container) c, clazz, found);
		}
	}
}
