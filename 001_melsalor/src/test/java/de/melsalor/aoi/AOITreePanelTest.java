package de.melsalor.aoi;

import static de.melsalor.aoi.EditorHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.l2fprod.common.propertysheet.PropertySheetPanel;

import de.melsalor.sidescan.SidescanDAOI;
import de.melsalor.sidescan.imagegenerator.ImageGeneratorControlUtil;
import de.melsalor.sidescan.imagegenerator.ImageGeneratorSettingsPanel;
import pt.lsts.neptus.console.ConsolePanel;
import pt.lsts.neptus.plugins.NeptusProperty;

/** The AOI tree of a waterfall console panel (a stand-in here) and its popup menu. */
public class AOITreePanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The waterfall panel: shows the tree of the AOIs in the dictionary. */
	public static class WaterfallPanel extends ConsolePanel {
		/**
		 * The settings sheet test expects this name as the first property.
		 */
		@NeptusProperty(name = "Show Detections")
		public boolean showDetections = true;
		AOITreePanel tree;

		public WaterfallPanel() {
			// There is no console behind this panel.
			super(null);
		}

		@Override
		public void initSubPanel() {
			tree = new AOITreePanel(this, AOITreePanel.MODE.WATERFALL);
			// One node is added for each AOI in the dictionary at the time the panel is set up.
			for (Object aoi : AOIDictionary.getTable().values())
				tree.addNode((AOIObject) aoi);
			add(tree);
			revalidate();
		}

		@Override
		public void cleanSubPanel() {
			// The tree is cleaned before it is removed. The popup test expects a tree replaced
			// this way to take no later AOIs.
			tree.clean();
			remove(tree);
		}
	}

	private JFrame frame;
	private AOIEditorWorkspace editor;

	@After
	public void close() throws Exception {
		onEdt(() -> {
			frame.dispose();
			// Settings windows are separate windows. find() searches every window, so one left
			// open would be found by later tests.
			for (Window w : Window.getWindows())
				if (w instanceof ImageGeneratorSettingsPanel)
					w.dispose();
		});
		EditorHarness.close(editor);
	}

	/** Right-clicks the row, selected as a left click leaves it, or (-1) the tree as it is; a menu still open closes. */
	static void rightClick(JTree tree, int row) throws Exception {
		onEdt(() -> {
			// Closes any popup still open, so the next click() does not hit one of its stale
			// items.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			// Row -1 clicks at (1, 1) of the tree and leaves the selection as it is.
			Rectangle r = row < 0 ? new Rectangle() : tree.getRowBounds(row);
			if (row >= 0)
				tree.setSelectionRow(row);
			// The event is marked as a popup trigger on release, which is enough to open the
			// tree's popup menu.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, r.x + 1, r.y + 1, 1, true, MouseEvent.BUTTON3));
		});
	}

	static int row(JTree tree, String path) {
		for (int i = 0; i < tree.getRowCount(); i++)
			if (tree.getPathForRow(i).toString().equals(path))
				return i;
		return -1;
	}

	static String text(JEditorPane pane) {
		try {
			return pane.getDocument().getText(0, pane.getDocument().getLength()).trim();
		} catch (BadLocationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void popupActionsSettingsAndDetectionsLogbook() throws Exception {
		// Nanotime keeps the file and AOI names of each run apart.
		String run = Long.toHexString(System.nanoTime());
		writeConf(tmp.newFolder(), freePort());
		WaterfallPanel panel = new WaterfallPanel();
		onEdt(() -> {
			frame = new JFrame("Waterfall");
			frame.add(panel);
			panel.initSubPanel();
			frame.setSize(400, 600);
			frame.setVisible(true);
		});

		// Open other dictionary: the panel is set up anew with its AOI
		SidescanDAOI a = AOIRawImageTest.daoi("a" + run);
		new File(".cache/aoi").mkdirs();
		AOIRawImageTest.write(".cache/aoi/tags_" + run + ".ser", new HashMap<>(Map.of("rock", TAGDictionary.TYPE.detector)));
		AOIRawImageTest.write(".cache/aoi/detections_" + run + ".ser", new Hashtable<>(Map.of(a.getName(), a)));
		AOITreePanel first = panel.tree;
		// Right-clicking with no row opens the menu without changing the selection.
		rightClick(first.getTree(), -1);
		choose("Open other detections dictionary", new File(".cache/aoi/detections_" + run + ".ser"));
		// Opening another dictionary replaces panel.tree, so the test waits for a different
		// instance.
		JTree tree = waitFor(() -> panel.tree != first ? panel.tree.getTree() : null);
		waitFor(() -> tree.getRowCount() == 4); // the new tree is filled after it is set
		int rowA = row(tree, "[Areas of Interest, auv1, rock, DAOI_rock_1]");
		assertTrue(rowA > 0);
		JEditorPane logbook = find(panel.tree, JEditorPane.class, p -> true);
		assertEquals("Waiting for detections ...", text(logbook));

		// a detection comes (named already: the editors of other tests name it too): in the tree and the logbook,
		// not in the tree cleaned before
		SidescanDAOI b = AOIRawImageTest.daoi("b" + run);
		// The AOI is named before it is put in the dictionary and announced, so every tree that
		// hears it shows the same name.
		b.getAOIRectangles().values().iterator().next().setName("DAOI_rock_b");
		AOIDictionary.put(b.getName(), b);
		// The row count of the replaced tree is taken before the event, so any row it wrongly
		// added would show up.
		int firstRows = first.getTree().getRowCount();
		b.registerAddEvent();
		waitFor(() -> row(tree, "[Areas of Interest, auv1, rock, DAOI_rock_b]") > 0);
		// Matches for example "3s ago", an em space, "Detector", an em space, "rock".
		waitFor(() -> text(logbook).matches("\\ds ago\u2003Detector\u2003rock"));
		assertEquals(firstRows, first.getTree().getRowCount());

		// Remove
		rightClick(tree, row(tree, "[Areas of Interest, auv1, rock, DAOI_rock_b]"));
		click("Remove");
		waitFor(() -> !AOIDictionary.getTable().containsKey(b.getName()));
		waitFor(() -> tree.getRowCount() == 4); // each tree on the AOI bus removes it in its own time
		assertTrue(AOIDictionary.getTable().containsKey(a.getName()));

		// Open in editor: the editor opens with the AOI
		rightClick(tree, rowA);
		click("Open in editor");
		editor = waitFor(() -> find(AOIEditorWorkspace.class, Component::isShowing));
		waitFor(() -> find(editor, JTree.class, t -> row(t, "[Areas of Interest, auv1, rock, DAOI_rock_1]") > 0));

		// Object detection settings: the settings window of the panel's and the generator's properties
		ImageGeneratorControlUtil.create("localhost", freePort());
		rightClick(tree, -1);
		click("Object detection settings");
		ImageGeneratorSettingsPanel settings = waitFor(() -> find(ImageGeneratorSettingsPanel.class, Component::isShowing));
		PropertySheetPanel sheet = find(settings, PropertySheetPanel.class, Component::isShowing);
		assertEquals("Show Detections", sheet.getProperties()[0].getName());
	}

	/** The node of that path in the tree's model, shown or collapsed. */
	static TreePath node(JTree tree, String path) {
		// The model is walked instead of the rows, so nodes under collapsed parents are found as
		// well.
		return Collections.list(((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration()).stream()
				.map(n -> new TreePath(((DefaultMutableTreeNode) n).getPath())).filter(p -> p.toString().equals(path))
				.findFirst().orElse(null);
	}

	/**
	 * An AOI of a second vehicle with the same tag goes under its own vehicle; removed, it leaves also a tree where
	 * its vehicle is collapsed.
	 */
	@Test
	public void aoiOfSecondVehicleIsAddedAndRemovedUnderItsVehicle() throws Exception {
		String run = Long.toHexString(System.nanoTime());
		WaterfallPanel panel = new WaterfallPanel(), other = new WaterfallPanel();
		onEdt(() -> {
			frame = new JFrame("Waterfalls");
			frame.setLayout(new GridLayout(1, 2));
			frame.add(panel);
			frame.add(other);
			panel.initSubPanel();
			other.initSubPanel();
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
		JTree tree = panel.tree.getTree(), otherTree = other.tree.getTree();
		SidescanDAOI d = AOIRawImageTest.daoi("d" + run), c = AOIRawImageTest.daoi("c" + run);
		// Names unique to this run keep these rows apart from AOIs that other tests leave in the
		// dictionary.
		d.getAOIRectangles().values().iterator().next().setName("DAOI_rock_d" + run);
		c.getAOIRectangles().values().iterator().next().setName("DAOI_rock_c" + run);
		// c moves under auv2 while d stays under auv1, both with the tag rock.
		c.setVehicleID("auv2");
		AOIDictionary.put(d.getName(), d);
		AOIDictionary.put(c.getName(), c);
		String pathD = "[Areas of Interest, auv1, rock, DAOI_rock_d" + run + "]";
		String pathC = "[Areas of Interest, auv2, rock, DAOI_rock_c" + run + "]";
		d.registerAddEvent();
		waitFor(() -> node(tree, pathD));
		c.registerAddEvent();
		TreePath c2 = waitFor(() -> node(tree, pathC));

		onEdt(() -> {
			// With auv2 collapsed in the other tree, the removal has to reach a node that has no
			// row there. Scrolling makes c's row clickable in the first tree.
			otherTree.collapsePath(node(otherTree, "[Areas of Interest, auv2]"));
			tree.scrollPathToVisible(c2);
		});
		rightClick(tree, row(tree, pathC));
		click("Remove");
		waitFor(() -> node(tree, pathC) == null);
		waitFor(() -> node(otherTree, pathC) == null);
		assertTrue(node(otherTree, pathD) != null);
		// d was never removed through the menu, so it is taken out of the shared dictionary here.
		AOIDictionary.remove(d.getName());
		onEdt(() -> {
			panel.cleanSubPanel();
			other.cleanSubPanel();
		});
	}
}
