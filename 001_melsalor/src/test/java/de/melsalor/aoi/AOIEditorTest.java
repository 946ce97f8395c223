/*
 * Opens one AOI editor for the whole class and drives it the way a user would: a test opens a new
 * temporary folder under ID, selects tabs and tools, sends synthetic mouse and key events, and
 * clicks buttons and menu items. It then checks the result on disk (the folder's <ID>.json layer,
 * conf/aoiEditor.properties, conf/aoiLogin.properties) or in the showing components. The editor,
 * the tag dictionary and the conf files are shared by every test, so tests that add or remove tags
 * give them unique names or put the old set back.
 */
package de.melsalor.aoi;

import static de.melsalor.aoi.EditorHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

/** The editing jobs of the AOI editor, on a folder of image generator output. */
public class AOIEditorTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every folder is opened under this id, and json() reads dir/<ID>.json, so all layer checks
	 * look at the file named after it.
	 */
	static final String ID = "auv1_20240101_120000000_20240101_120010000_300_7";
	/**
	 * Shared by every test: opened once in openEditor and closed once in closeEditor, so each test
	 * opens a fresh folder rather than a fresh editor.
	 */
	static AOIEditorWorkspace editor;

	@BeforeClass
	public static void openEditor() throws Exception {
		// The configuration is written, with a free port, before openEditor runs, so the editor
		// starts with it.
		writeConf(tmp.newFolder(), freePort());
		editor = EditorHarness.openEditor();
	}

	@AfterClass
	public static void closeEditor() {
		close(editor);
	}

	/**
	 * Parses the file again on each call, so an assertion sees what the editor last wrote to disk
	 * and not an object held in memory.
	 */
	static JSONObject json(File dir) throws Exception {
		return (JSONObject) new JSONParser().parse(read(new File(dir, ID + ".json")));
	}

	/**
	 * Takes the label of the first detected_objects entry; if that array is empty, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	static String detectedLabel(JSONObject json) {
		return (String) ((JSONObject) ((JSONArray) json.get("detected_objects")).get(0)).get("label");
	}

	@Test
	public void consoleActionOpensTheEditor() {
		assertEquals("AOI Editor", editor.getTitle());
		assertTrue(find(editor, JMenuItem.class, m -> "Open Detections Dictionary".equals(m.getText())) != null);
	}

	@Test
	public void folderOfGeneratorOutputOpensWithItsDetections() throws Exception {
		File dir = openFolder(tmp.newFolder(), ID);
		// After the folder opens, its plain.json holds an empty aois list.
		assertEquals("{\"aois\":[]}", Files.readString(new File(dir, "plain.json").toPath()));
		// The AOIS_INFO table with exactly one row is the one for this folder's single detection:
		// column 0 gives its kind and column 1 its tag.
		AOIEditorTablePanel table = find(AOIEditorTablePanel.class,
				t -> t.type == AOIEditorTablePanel.TableType.AOIS_INFO && t.getTable().getRowCount() == 1);
		assertEquals("rock", table.getTable().getValueAt(0, 1));
		assertEquals("Detected AOI", table.getTable().getValueAt(0, 0));
	}

	@Test
	public void preferencesAreEditedAndSaved() throws Exception {
		click("Preferences");
		// waitFor is used here for its result, which is the property sheet once it is showing.
		PropertySheetPanel sheet = waitFor(() -> find(PropertySheetPanel.class, Component::isShowing));
		for (Property p : sheet.getProperties())
			if (p.getName().equals("Database name"))
				p.setValue("survey_db");
		click("OK");
		// java.util.Properties escapes a space in a key with a backslash when it stores a file, so
		// the saved key reads "Database\ name".
		waitFor(() -> read(new File("conf/aoiEditor.properties")).contains("Database\\ name=survey_db"));
		assertEquals("survey_db", AOIEditorProperties.db);
	}

	/** TAG Editor, Add new area with the tag popup, then Delete: each change rewrites the JSON layer. */
	@Test
	public void areaIsAddedWithItsTagAndDeleted() throws Exception {
		File dir = openFolder(tmp.newFolder(), ID);
		// The nanoTime suffix keeps the tag unique, because the tag dictionary is shared with
		// other tests and is kept between runs.
		String tag = "wreck" + System.nanoTime();
		JTabbedPane tabs = find(JTabbedPane.class, t -> t.isShowing() && t.indexOfTab("TAG Editor") >= 0);
		onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("TAG Editor")));
		// The text field is searched for only inside the showing TagTreePanel, not anywhere in the
		// editor.
		JTextField field = waitFor(() -> find(find(TagTreePanel.class, Component::isShowing), JTextField.class, f -> true));
		onEdt(() -> field.setText(tag));
		click("Add TAG");
		waitFor(() -> TAGDictionary.contains(tag));

		selectTool("Add new area");
		NavigableLayeredPane pane = find(NavigableLayeredPane.class, Component::isShowing);
		// Press at (200,150), drag and release at (230,170): this draws an area 30 by 20 pixels in
		// pane coordinates.
		mouse(pane, MouseEvent.MOUSE_PRESSED, 200, 150);
		mouse(pane, MouseEvent.MOUSE_DRAGGED, 230, 170);
		mouse(pane, MouseEvent.MOUSE_RELEASED, 230, 170);
		AOITagPopup popup = waitFor(() -> find(AOITagPopup.class, Component::isShowing));
		onEdt(() -> find(popup, JMenuItem.class, m -> tag.equals(m.getText())).doClick());
		// The popup click rewrites the layer; polling the file waits until that write has
		// happened.
		waitFor(() -> read(new File(dir, ID + ".json")).contains(tag));
		JSONObject first = (JSONObject) ((JSONArray) json(dir).get("aois")).get(0);
		assertEquals(tag, first.get("label"));
		assertEquals("rock", detectedLabel(json(dir)));
		// the new row of the "Edit tag" table brings back the transform tool
		assertTrue(find(JToggleButton.class, t -> "Transform area".equals(t.getText())).isSelected());

		// A press at (5,5) inside the marker selects it, so the Delete key sent through the panel
		// acts on that area.
		mouse(settledMarker(tag), MouseEvent.MOUSE_PRESSED, 5, 5);
		onEdt(() -> editor.getPanel().dispatchKeyEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
		// Deletion empties the file's aois list and removes the marker.
		assertEquals(0, ((JSONArray) json(dir).get("aois")).size());
		assertEquals(null, marker(tag));

		// the next new area is drawn and saved as an area of its own, not the first one again
		selectTool("Add new area");
		mouse(pane, MouseEvent.MOUSE_PRESSED, 100, 50);
		mouse(pane, MouseEvent.MOUSE_DRAGGED, 130, 70);
		mouse(pane, MouseEvent.MOUSE_RELEASED, 130, 70);
		// The popup found earlier is used again for the second area.
		onEdt(() -> find(popup, JMenuItem.class, m -> tag.equals(m.getText())).doClick());
		// The second area was drawn from (100,50), so its entry must differ from the first one's.
		assertNotEquals(first, ((JSONArray) json(dir).get("aois")).get(0));
	}

	/** Transform area, the "Edit tag" table, zoom and pan. */
	@Test
	public void areaIsMovedRetaggedAndTheImageZoomed() throws Exception {
		File dir = openFolder(tmp.newFolder(), ID);
		// The rock marker is moved right by 40 pixels, from (20,20) to (60,20).
		selectTool("Transform area");
		AOIEditorMarker rock = settledMarker("rock");
		mouse(rock, MouseEvent.MOUSE_MOVED, 20, 20);
		mouse(rock, MouseEvent.MOUSE_PRESSED, 20, 20);
		mouse(rock, MouseEvent.MOUSE_DRAGGED, 60, 20);
		mouse(rock, MouseEvent.MOUSE_RELEASED, 60, 20);
		JSONArray corners = (JSONArray) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONArray) json(dir)
				.get("detected_objects")).get(0)).get("occurrences")).get(0)).get("coordinates");
		// Coordinates are written as strings, hence parseDouble; after the drag the left edge must
		// lie beyond 0.21.
		assertTrue(Double.parseDouble((String) corners.get(0)) > 0.21);

		AOIEditorTablePanel table = find(AOIEditorTablePanel.class,
				t -> t.type == AOIEditorTablePanel.TableType.AOIS_INFO && t.isShowing());
		// Writing into column 1 of the table model retags the detection, and the layer file
		// follows.
		onEdt(() -> table.getTableModel().setValueAt("boulder", 0, 1));
		assertEquals("boulder", detectedLabel(json(dir)));

		NavigableLayeredPane pane = find(NavigableLayeredPane.class, Component::isShowing);
		mouse(pane, MouseEvent.MOUSE_MOVED, 100, 100);
		JButton zoomIn = find(JButton.class, b -> b.isShowing() && b.getIcon() != null);
		onEdt(zoomIn::doClick);
		onEdt(zoomIn::doClick);
		// After two zoom-in clicks the label reads 120%.
		assertTrue(find(JLabel.class, l -> "120%".equals(l.getText())) != null);
		int originX = pane.originX;
		mouse(pane, MouseEvent.MOUSE_DRAGGED, 100, 100);
		// A drag from x=100 to x=90 pans the image, so originX must change.
		mouse(pane, MouseEvent.MOUSE_DRAGGED, 90, 100);
		assertNotEquals(originX, pane.originX);
	}

	/** Zoomed in, an area dragged with Transform area moves as far as the pointer. */
	@Test
	public void areaDraggedWhileZoomedFollowsThePointer() throws Exception {
		openFolder(tmp.newFolder(), ID);
		selectTool("Transform area");
		NavigableLayeredPane pane = find(NavigableLayeredPane.class, Component::isShowing);
		mouse(pane, MouseEvent.MOUSE_MOVED, 100, 100);
		JButton zoomIn = find(JButton.class, b -> b.isShowing() && b.getIcon() != null);
		onEdt(zoomIn::doClick);
		onEdt(zoomIn::doClick);
		AOIEditorMarker rock = settledMarker("rock");
		int x = rock.getX();
		mouse(rock, MouseEvent.MOUSE_MOVED, 20, 20);
		mouse(rock, MouseEvent.MOUSE_PRESSED, 20, 20);
		mouse(rock, MouseEvent.MOUSE_DRAGGED, 80, 20);
		// The pointer moves 60 pixels after two zoom steps, and the marker must move 60 pixels as
		// well (within 1), not 60 times the zoom factor.
		assertEquals(x + 60, rock.getX(), 1);
		mouse(rock, MouseEvent.MOUSE_RELEASED, 80, 20);
	}

	/** The TAG Editor's tree shows each tag once however often it is filled; Remove all tags on its root removes them all. */
	@Test
	public void tagTreeShowsEachTagOnceAndRemovesAll() throws Exception {
		openFolder(tmp.newFolder(), ID);
		JTabbedPane tabs = find(JTabbedPane.class, t -> t.isShowing() && t.indexOfTab("TAG Editor") >= 0);
		onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("TAG Editor")));
		TagTreePanel panel = waitFor(() -> find(TagTreePanel.class, Component::isShowing));
		// A copy of the tags is kept so they can be put back once Remove all tags has run.
		HashMap<String, TAGDictionary.TYPE> before = new HashMap<>(TAGDictionary.tags());
		JTree tree = panel.getTree();
		TAGDictionary.add("sand" + System.nanoTime(), TAGDictionary.TYPE.user);
		TAGDictionary.add("wreck" + System.nanoTime(), TAGDictionary.TYPE.user);
		waitFor(() -> tree.getModel().getChildCount(tree.getModel().getRoot()) == TAGDictionary.size()); // the bus adds them
		// Refilling the tree after the bus has already added the tags must not create duplicates:
		// the child count must still equal the dictionary size.
		onEdt(panel::update);
		assertEquals(TAGDictionary.size(), tree.getModel().getChildCount(tree.getModel().getRoot()));

		// Row 0 is the tree's root, where Remove all tags is offered.
		AOITreePanelTest.rightClick(tree, 0);
		click("Remove all tags");
		waitFor(() -> TAGDictionary.size() == 0);
		waitFor(() -> tree.getModel().getChildCount(tree.getModel().getRoot()) == 0); // the bus removes them
		// Each tag is added back with its own TYPE, since the map's forEach passes both key and
		// value to add.
		before.forEach(TAGDictionary::add);
		waitFor(() -> tree.getModel().getChildCount(tree.getModel().getRoot()) == TAGDictionary.size()); // restored before the next test
	}

	/** The remembered portal login holds the password: its file is readable and writable by its owner only. */
	@Test
	public void rememberedLoginIsReadableByItsOwnerOnly() throws Exception {
		LOGINUtil.login("diver", "pw7");
		// Files.getPosixFilePermissions throws UnsupportedOperationException on a file system
		// without POSIX attributes.
		assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(Path.of("conf/aoiLogin.properties")));
		assertEquals("pw7", LOGINUtil.checkSaved().pw);
		// Removes the saved login, so the password does not stay in conf/ after the test.
		LOGINUtil.remove();
	}
}
