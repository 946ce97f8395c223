// Stand-in for the IMC library's LSF index listener (pt.lsts.imc.lsf): told of the index's progress.
package pt.lsts.imc.lsf;

public interface LsfIndexListener {
	void updateStatus(String messageToDisplay);
}
