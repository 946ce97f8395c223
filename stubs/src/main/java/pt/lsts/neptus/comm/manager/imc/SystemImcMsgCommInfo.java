// Stand-in for Neptus's per-system communication record (pt.lsts.neptus.comm.manager.imc).
package pt.lsts.neptus.comm.manager.imc;

public class SystemImcMsgCommInfo {

	private final String systemIdName;
	long arrivalTimeMillisLastMsg;

	SystemImcMsgCommInfo(String systemIdName) {
		this.systemIdName = systemIdName;
	}

	public String getSystemIdName() {
		return systemIdName;
	}

	public long getArrivalTimeMillisLastMsg() {
		return arrivalTimeMillisLastMsg;
	}
}
