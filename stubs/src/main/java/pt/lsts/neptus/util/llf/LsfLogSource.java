// Stand-in for Neptus's LSF log source (pt.lsts.neptus.util.llf): a log folder whose Data.lsf is read through LsfIndex.
package pt.lsts.neptus.util.llf;

import java.io.File;
import java.util.List;

import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.lsf.LsfIndex;
import pt.lsts.imc.lsf.LsfIndexListener;
import pt.lsts.neptus.mra.importers.IMraLog;
import pt.lsts.neptus.mra.importers.IMraLogGroup;

public class LsfLogSource implements IMraLogGroup {

	private final File dir;
	private final LsfIndex index;

	/** @param lsf the Data.lsf file, or the folder that holds it */
	public LsfLogSource(File lsf, LsfIndexListener listener) throws Exception {
		if (lsf.isDirectory())
			lsf = new File(lsf, "Data.lsf");
		dir = lsf.getAbsoluteFile().getParentFile();
		index = new LsfIndex(lsf, listener);
	}

	public LsfLogSource(String lsf, LsfIndexListener listener) throws Exception {
		this(new File(lsf), listener);
	}

	@Override
	public IMraLog getLog(String name) {
		List<IMCMessage> messages = index.getMessages(name);
		return messages.isEmpty() ? null : new Log(messages);
	}

	@Override
	public File getDir() {
		return dir;
	}

	@Override
	public File getFile(String name) {
		return new File(dir, name);
	}

	@Override
	public String[] listLogs() {
		return index.getMessageNames().toArray(new String[0]);
	}

	@Override
	public String name() {
		return dir.getName();
	}

	@Override
	public LsfIndex getLsfIndex() {
		return index;
	}

	@Override
	public String getEntityName(int src, int srcEnt) {
		return index.getEntityName(src, srcEnt);
	}

	private class Log implements IMraLog {
		private final List<IMCMessage> messages;
		private int cur = -1;

		Log(List<IMCMessage> messages) {
			this.messages = messages;
		}

		private IMCMessage at(int i) {
			cur = Math.max(-1, Math.min(i, messages.size()));
			return cur >= 0 && cur < messages.size() ? messages.get(cur) : null;
		}

		@Override
		public IMCMessage nextLogEntry() {
			return at(cur + 1);
		}

		@Override
		public IMCMessage prevLogEntry() {
			return at(cur - 1);
		}

		@Override
		public IMCMessage firstLogEntry() {
			return at(0);
		}

		@Override
		public IMCMessage getEntryAtOrAfter(long timestampMillis) {
			return getEntryAtOrAfter(timestampMillis, "*");
		}

		@Override
		public IMCMessage getEntryAtOrAfter(long timestampMillis, String entityName) {
			int lo = 0, hi = messages.size();
			while (lo < hi) {
				int mid = (lo + hi) >>> 1;
				if (messages.get(mid).getTimestampMillis() < timestampMillis)
					lo = mid + 1;
				else
					hi = mid;
			}
			for (int i = lo; i < messages.size(); i++) {
				IMCMessage m = messages.get(i);
				if ("*".equals(entityName) || entityName.equals(getEntityName(m.getSrc(), m.getSrcEnt())))
					return at(i);
			}
			return at(messages.size());
		}
	}
}
