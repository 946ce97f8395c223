// Stand-in for Neptus's mission tree (pt.lsts.neptus.console.plugins.planning): lists the plans of the mission.
package pt.lsts.neptus.console.plugins.planning;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JScrollPane;

import pt.lsts.neptus.console.ConsoleLayout;
import pt.lsts.neptus.console.ConsolePanel;
import pt.lsts.neptus.types.mission.MissionType;

public class MissionTreePanel extends ConsolePanel {

	private static final long serialVersionUID = 1L;

	private final JList<String> plans = new JList<>();

	public MissionTreePanel(ConsoleLayout console) {
		super(console);
		setLayout(new BorderLayout());
		add(new JScrollPane(plans));
	}

	public void missionUpdated(MissionType mission) {
		plans.setListData(mission.getIndividualPlansList().keySet().toArray(new String[0]));
	}

	@Override
	public void initSubPanel() {
		missionUpdated(getConsole().getMission());
	}

	@Override
	public void cleanSubPanel() {
	}
}
