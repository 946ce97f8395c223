// Stand-in for Neptus's log exporter interface (pt.lsts.neptus.mra.exporters).
package pt.lsts.neptus.mra.exporters;

import java.awt.Component;

import javax.swing.ProgressMonitor;

import pt.lsts.neptus.mra.importers.IMraLogGroup;

public interface EvoMRAExporter {
	boolean canBeApplied(IMraLogGroup source);

	String process(IMraLogGroup source, ProgressMonitor pmonitor);

	String getName();

	/** @return false when cancelled */
	boolean init(IMraLogGroup source, Component parent);

	void process(IMraLogGroup source, MraSwingWorker worker);
}
