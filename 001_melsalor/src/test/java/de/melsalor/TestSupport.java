package de.melsalor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import pt.lsts.imc.EntityInfo;
import pt.lsts.imc.IMCMessage;

/** Logs in the stand-in's format, and a hand for modal dialogs. */
public class TestSupport {

	/** Writes dir/Data.lsf with the messages. */
	public static File writeLog(File dir, IMCMessage... messages) throws IOException {
		// The messages go into Data.lsf in argument order, each one a serialized Java object.
		dir.mkdirs();
		File lsf = new File(dir, "Data.lsf");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(lsf))) {
			for (IMCMessage m : messages)
				out.writeObject(m);
		}
		return lsf;
	}

	/** The message, from entity of system 7 ("sonobot-1") at the time (s), with the fields (name, value, ...). */
	public static <T extends IMCMessage> T msg(T m, int entity, double time, Object... fields) {
		m.setTimestamp(time);
		m.setSrc(7);
		m.setSrcEnt(entity);
		m.setSourceName("sonobot-1");
		// The fields alternate name and value. Names must be Strings, and an odd count throws.
		for (int i = 0; i < fields.length; i += 2)
			m.setValue((String) fields[i], fields[i + 1]);
		return m;
	}

	/**
	 * EntityInfo is sent from entity 0 at time 0 and maps the id to the label.
	 */
	public static EntityInfo entity(int id, String label) {
		return msg(new EntityInfo(), 0, 0, "id", id, "label", label);
	}

	/** On the next dialog shown: hands it to edit, then presses the button with that text. */
	public static Thread press(String button, Consumer<Container> edit) {
		return onDialog(dialog -> {
			edit.accept(dialog);
			find(dialog, button).doClick();
		});
	}

	/**
	 * Hands the next dialog shown to the action, on Swing's event thread. Dialogs already showing now (such as an
	 * error that an earlier test's background work raised) are not taken.
	 */
	public static Thread onDialog(Consumer<JDialog> action) {
		// The windows already showing are noted before the thread starts, so a dialog opened right
		// after this call is still taken.
		List<Window> before = new ArrayList<>();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				before.add(w);
		Thread t = new Thread(() -> {
			// It polls 200 times at 50 ms, about 10 s, then ends without acting. Callers can join
			// the returned thread.
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && !before.contains(w)) {
						try {
							// invokeAndWait runs the action on Swing's event thread and keeps this
							// thread alive until the action is done. An exception from the action
							// ends the thread.
							SwingUtilities.invokeAndWait(() -> action.accept((JDialog) w));
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
						return;
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt ends the wait without acting.
					return;
				}
			}
		});
		t.start();
		return t;
	}

	/**
	 * Depth-first search in component order. A matching container is returned before its children
	 * are searched, and null is returned when nothing matches.
	 */
	public static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			Object found = type.isInstance(k) ? k : k instanceof Container ? find((Container) k, type) : null;
			if (found != null)
				return type.cast(found);
		}
		return null;
	}

	/** The first button with that text. */
	public static AbstractButton find(Container c, String text) {
		// Returns null when no button has that text.
		for (Component k : c.getComponents()) {
			AbstractButton found = k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())
					? (AbstractButton) k : k instanceof Container ? find((Container) k, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
