// Stand-in for Neptus's MRA log group (pt.lsts.neptus.mra.importers): one log folder and its messages.
package pt.lsts.neptus.mra.importers;

import java.io.File;

import pt.lsts.imc.lsf.LsfIndex;

public interface IMraLogGroup {

	/** The log of one message type, or null when the log holds none. */
	IMraLog getLog(String name);

	File getDir();

	File getFile(String name);

	String[] listLogs();

	String name();

	LsfIndex getLsfIndex();

	String getEntityName(int src, int srcEnt);
}
