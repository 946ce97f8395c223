package de.melsalor.aoi;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import de.melsalor.sidescan.imagegenerator.ImageGeneratorControlUtil;

/** Opens the AOI editor through its console action, as Neptus does, and finds and drives its components. */
class EditorHarness {

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Writes conf/aoiEditor.properties: everything on this machine, on free ports, plus the given pairs. */
	static void writeConf(File outputDirectory, int imageGeneratorPort, String... more) throws IOException {
		Properties p = new Properties();
		p.setProperty("Image Generator Host", "localhost");
		p.setProperty("Image Generator Port", String.valueOf(imageGeneratorPort));
		p.setProperty("Local Server Port", String.valueOf(freePort()));
		p.setProperty("Output Directory", outputDirectory.getPath());
		p.setProperty("URL", "http://localhost:" + freePort());
		for (int i = 0; i < more.length; i += 2)
			p.setProperty(more[i], more[i + 1]);
		new File("conf").mkdirs();
		try (Writer w = new FileWriter("conf/aoiEditor.properties")) {
			p.store(w, null);
		}
	}

	static AOIEditorWorkspace openEditor() throws Exception {
		onEdt(() -> new AOIEditorConsoleAction().actionPerformed(null));
		return waitFor(() -> find(AOIEditorWorkspace.class, w -> w.isShowing()));
	}

	static void close(AOIEditorWorkspace editor) {
		if (editor != null)
			editor.dispose();
		ImageGeneratorStartUtil.stopImageGenerator();
		ImageGeneratorControlUtil.clean();
	}

	/** Clicks the menu item or button (on the EDT, without waiting: it may open a modal dialog). */
	static void click(String text) {
		AbstractButton b = waitFor(() -> find(AbstractButton.class, x -> text.equals(x.getText()) && x.isEnabled()
				&& (x.isShowing() || x instanceof JMenuItem)));
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Clicks the menu item, then picks the file in the file chooser it opens. */
	static void choose(String menuItem, File file) throws Exception {
		click(menuItem);
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class, JFileChooser::isShowing));
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	static void onEdt(Runnable r) throws InvocationTargetException, InterruptedException {
		SwingUtilities.invokeAndWait(r);
	}

	/** The first component of that class, in any window on screen, that the condition accepts. */
	static <T> T find(Class<T> type, Predicate<T> condition) {
		for (Window w : Window.getWindows()) {
			T t = w.isShowing() ? find(w, type, condition) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	static <T> T find(Component c, Class<T> type, Predicate<T> condition) {
		if (type.isInstance(c) && condition.test(type.cast(c)))
			return type.cast(c);
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			T t = find(child, type, condition);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Waits up to 15 s for a non-null, non-false value. */
	static <T> T waitFor(Supplier<T> s) {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			T t = s.get();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out");
		return null;
	}

	/** The editor's copy of an AOI's raw file of today. */
	static File raw(String name) {
		return new File(".cache/aoi/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/raw/" + name);
	}

	static String read(File f) {
		try {
			return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
		} catch (IOException e) {
			return null;
		}
	}
}
