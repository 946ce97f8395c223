// Stand-in for Neptus's log visualization interface (pt.lsts.neptus.mra.visualizations).
package pt.lsts.neptus.mra.visualizations;

import java.awt.Component;

import javax.swing.ImageIcon;

import pt.lsts.neptus.mra.importers.IMraLogGroup;

public interface MRAVisualization {
	enum Type {
		VISUALIZATION
	}

	Component getComponent(IMraLogGroup source, double timestep);

	boolean canBeApplied(IMraLogGroup source);

	String getName();

	ImageIcon getIcon();

	Double getDefaultTimeStep();

	boolean supportsVariableTimeSteps();

	Type getType();

	void onHide();

	void onShow();

	void onCleanup();
}
