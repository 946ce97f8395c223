// Stand-in for Neptus's MRA log of one message type (pt.lsts.neptus.mra.importers): a cursor over its messages.
package pt.lsts.neptus.mra.importers;

import pt.lsts.imc.IMCMessage;

public interface IMraLog {

	/** Moves to the next message and returns it, or null past the end. */
	IMCMessage nextLogEntry();

	/** Moves to the previous message and returns it, or null before the start. */
	IMCMessage prevLogEntry();

	/** Moves to the first message and returns it. */
	IMCMessage firstLogEntry();

	/** Moves to the first message at or after the time (milliseconds) and returns it, or null. */
	IMCMessage getEntryAtOrAfter(long timestampMillis);

	/** As {@link #getEntryAtOrAfter(long)}, among the messages of the named entity ("*" for all). */
	IMCMessage getEntryAtOrAfter(long timestampMillis, String entityName);
}
