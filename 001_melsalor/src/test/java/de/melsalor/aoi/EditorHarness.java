package de.melsalor.aoi;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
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

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import de.melsalor.sidescan.imagegenerator.ImageGeneratorControlUtil;

/** Opens the AOI editor through its console action, as Neptus does, and finds and drives its components. */
class EditorHarness {

	static int freePort() throws IOException {
		// Port 0 lets the system choose. The socket is closed so the caller can bind that port.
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
		// more holds key and value pairs. An odd count throws on its last key.
		for (int i = 0; i < more.length; i += 2)
			p.setProperty(more[i], more[i + 1]);
		new File("conf").mkdirs();
		// The file is relative to the working directory and is overwritten on each call.
		try (Writer w = new FileWriter("conf/aoiEditor.properties")) {
			p.store(w, null);
		}
	}

	static AOIEditorWorkspace openEditor() throws Exception {
		// The console action is run on the EDT with no event, as a menu would run it.
		onEdt(() -> new AOIEditorConsoleAction().actionPerformed(null));
		return waitFor(() -> find(AOIEditorWorkspace.class, w -> w.isShowing()));
	}

	static void close(AOIEditorWorkspace editor) {
		if (editor != null)
			editor.dispose();
		// The image generator and its control are stopped, so the next editor starts without them.
		ImageGeneratorStartUtil.stopImageGenerator();
		ImageGeneratorControlUtil.clean();
	}

	/**
	 * Clicks the menu item or button (on the EDT, without waiting: it may open a modal dialog), once its window has
	 * had time to be shown (a JOptionPane clears its value when shown).
	 */
	static void click(String text) throws InterruptedException {
		// A menu item is accepted while its menu is closed, because doClick still fires it.
		AbstractButton b = waitFor(() -> find(AbstractButton.class, x -> text.equals(x.getText()) && x.isEnabled()
				&& (x.isShowing() || x instanceof JMenuItem)));
		Thread.sleep(200);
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
		// Only windows on screen are searched.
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
		// A JMenu keeps its items in its popup, which getComponents does not return.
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
		// Polls every 50 ms until 15000 ms have passed.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			T t = s.get();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait, which then fails as a timeout.
				break;
			}
		}
		fail("timed out");
		return null;
	}

	/** The editor's copy of an AOI's raw file of today. */
	static File raw(String name) {
		// The folder carries today's date, for example 20240102.
		return new File(".cache/aoi/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/raw/" + name);
	}

	static String read(File f) {
		try {
			return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** Opens a folder with id.png and its JSON (one detected rock) and plain.png, and selects id.png. */
	static File openFolder(File dir, String id) throws Exception {
		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "png", new File(dir, id + ".png"));
		ImageIO.write(image, "png", new File(dir, "plain.png"));
		Files.writeString(new File(dir, id + ".json").toPath(), "{\"detected_objects\":[{\"label\":\"rock\","
				+ "\"occurrences\":[{\"coordinates\":[0.2,0.3,0.4,0.6],\"confidence\":0.87}]}]}");
		// The current tree and pane are captured first, so the waits below accept only the ones
		// for the new folder.
		JTree oldTree = find(JTree.class, Component::isShowing);
		NavigableLayeredPane oldPane = find(NavigableLayeredPane.class, Component::isShowing);
		choose("Open Detections Folder", dir);
		// Three rows are expected for the opened folder.
		JTree tree = waitFor(() -> find(JTree.class, t -> t != oldTree && t.isShowing() && t.getRowCount() == 3));
		waitFor(() -> find(NavigableLayeredPane.class, p -> p != oldPane && p.isShowing() && p.getWidth() > 0));
		waitFor(() -> { // selected again until the editor, still opening the folder, draws it
			try {
				onEdt(() -> {
					tree.clearSelection();
					for (int i = 0; i < tree.getRowCount(); i++)
						if (tree.getPathForRow(i).getLastPathComponent().toString().equals(id + ".png"))
							tree.setSelectionRow(i);
				});
				Thread.sleep(200);
			} catch (Exception e) {
				return null;
			}
			return marker("rock");
		});
		settledMarker("rock");
		return dir;
	}

	static AOIEditorMarker marker(String tag) {
		return find(AOIEditorMarker.class, m -> m.isShowing() && tag.equals(m.aoi.tag));
	}

	/** The marker once the editor's layout has settled (a resize draws the markers anew). */
	static AOIEditorMarker settledMarker(String tag) {
		return settled(() -> marker(tag));
	}

	/** The value once it stays the same for 300 ms. */
	static <T> T settled(Supplier<T> s) {
		return waitFor(() -> {
			T t = s.get();
			try {
				Thread.sleep(300);
				// The empty EDT task lets queued layout and paint events run before the second
				// read.
				onEdt(() -> {});
			} catch (Exception e) {
				return null;
			}
			// Compared by identity, so a component replaced by an equal-looking one counts as a
			// change.
			return t == s.get() ? t : null;
		});
	}

	static void mouse(Component c, int id, int x, int y) throws Exception {
		onEdt(() -> {
			Point s = c.getLocationOnScreen();
			// Screen coordinates are derived from the component's location so that listeners
			// reading them agree with x and y.
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y,
					s.x + x, s.y + y, 1, false, MouseEvent.BUTTON1));
		});
	}

	static void selectTool(String name) throws Exception {
		JToggleButton b = find(JToggleButton.class, t -> name.equals(t.getText()));
		// Clicking a toggle that is already selected would deselect it.
		if (!b.isSelected())
			onEdt(b::doClick);
	}
}
