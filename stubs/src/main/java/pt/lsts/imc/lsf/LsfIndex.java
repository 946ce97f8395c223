// Stand-in for the IMC library's LSF index (pt.lsts.imc.lsf). The log format is this stand-in's own: Data.lsf is a
// Java object stream of IMCMessages in time order, read whole into memory.
package pt.lsts.imc.lsf;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import pt.lsts.imc.EntityInfo;
import pt.lsts.imc.IMCDefinition;
import pt.lsts.imc.IMCMessage;

public class LsfIndex {

	private final List<IMCMessage> messages = new ArrayList<>();
	private final HashMap<String, String> entityNames = new HashMap<>();

	public LsfIndex(File lsfFile, LsfIndexListener listener) throws IOException {
		listener.updateStatus("Indexing " + lsfFile);
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(lsfFile)))) {
			while (true)
				messages.add((IMCMessage) in.readObject());
		} catch (EOFException end) {
			// all messages read
		} catch (ClassNotFoundException e) {
			throw new IOException("Not an LSF log: " + lsfFile, e);
		}
		for (EntityInfo info : getIterator(EntityInfo.class))
			entityNames.putIfAbsent(info.getSrc() + "." + info.getId(), info.getLabel());
		listener.updateStatus("Indexed " + messages.size() + " messages");
	}

	public IMCDefinition getDefinitions() {
		return IMCDefinition.getInstance();
	}

	public double getStartTime() {
		return messages.isEmpty() ? 0 : messages.get(0).getTimestamp();
	}

	public double getEndTime() {
		return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).getTimestamp();
	}

	/** The messages of one type (by abbreviation), in time order. */
	public List<IMCMessage> getMessages(String abbrev) {
		return messages.stream().filter(m -> m.getAbbrev().equals(abbrev)).collect(Collectors.toList());
	}

	/** The abbreviations of the message types in the log, in order of first appearance. */
	public List<String> getMessageNames() {
		return messages.stream().map(IMCMessage::getAbbrev).distinct().collect(Collectors.toList());
	}

	/** Messages of exactly this class; IMCMessage.class selects the messages that have no class of their own. */
	public <T extends IMCMessage> LsfIterator<T> getIterator(Class<T> clazz) {
		return new LsfIterator<>(messages.stream().filter(m -> m.getClass() == clazz).map(clazz::cast)
				.collect(Collectors.toList()));
	}

	public LsfIterator<IMCMessage> getIterator(String abbrev) {
		return new LsfIterator<>(getMessages(abbrev));
	}

	/** The last message of the type at or before the time (seconds), or null. */
	public IMCMessage getMessageAt(String abbrev, double timestamp) {
		IMCMessage found = null;
		for (IMCMessage m : messages) {
			if (m.getTimestamp() > timestamp)
				break;
			if (m.getAbbrev().equals(abbrev))
				found = m;
		}
		return found;
	}

	/** The label that the log's EntityInfo messages give an entity of a system, or null. */
	public String getEntityName(int src, int srcEnt) {
		return entityNames.get(src + "." + srcEnt);
	}
}
