package de.melsalor.aoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.tree.TreeNode;

import org.junit.Test;

import com.google.common.eventbus.Subscribe;

/** The tag dictionary and the upload status dictionary, both kept in .cache/aoi/. */
public class AOIDictionariesTest {

	/**
	 * The suffix keeps this run's tags and files apart from those left in the shared .cache/aoi by
	 * earlier runs.
	 */
	final String run = Long.toHexString(System.nanoTime());

	@Test
	public void eachDictionaryHasItsTagsAndNewTagsAreKeptAndAnnounced() throws Exception {
		String a = "a" + run, b = "b" + run;
		TAGDictionary.tags();
		AOIRawImageTest.write(".cache/aoi/tags_" + a + ".ser", new HashMap<>(Map.of(a, TAGDictionary.TYPE.user)));
		AOIRawImageTest.write(".cache/aoi/tags_" + b + ".ser", new HashMap<>(Map.of(b, TAGDictionary.TYPE.detector)));
		// setFileName only names the file; open() then reads it in place of the current tags.
		TAGDictionary.setFileName("tags_" + a + ".ser");
		TAGDictionary.open();
		assertTrue(TAGDictionary.contains(a));
		assertFalse(TAGDictionary.contains(b));
		TAGDictionary.setFileName("tags_" + b + ".ser");
		TAGDictionary.open();
		// After the switch, only b's tags are present.
		assertEquals(Map.of(b, TAGDictionary.TYPE.detector), TAGDictionary.tags());

		List<Object> added = new ArrayList<>();
		Object listener = new Object() {
			@Subscribe
			public void tag(TAGEvent e) {
				synchronized (added) {
					added.add(e.getObject());
				}
			}
		};
		// The bus is shared with every open editor, so the listener is unregistered at the end.
		AOIBus.INSTANCE.getBus().register(listener);
		// Only this new tag is announced.
		TAGDictionary.add("c" + run, TAGDictionary.TYPE.user);
		// An existing tag keeps its first type (detector) and is not announced again.
		TAGDictionary.add(b, TAGDictionary.TYPE.user);
		assertEquals(TAGDictionary.TYPE.detector, TAGDictionary.tags().get(b));
		// add saves the file at once.
		assertEquals(TAGDictionary.TYPE.user, ((Map<?, ?>) TAGDictionary.deserialize(".cache/aoi/tags_" + b + ".ser")).get("c" + run));
		// Bus delivery can come later, so this waits for it.
		EditorHarness.waitFor(() -> {
			synchronized (added) {
				return added.equals(List.of("c" + run));
			}
		});
		AOIBus.INSTANCE.getBus().unregister(listener);
	}

	/** Removing a tag removes its node from the tag tree, not that of a tag that begins with it. */
	@Test
	public void removedTagLeavesTheTagTreeNodeOfALongerTag() throws Exception {
		TagTreePanel panel = new TagTreePanel(900, 500);
		Supplier<String> nodes = () -> Collections.list(((TreeNode) panel.getTree().getModel().getRoot()).children()).toString();
		TAGDictionary.add("wreck" + run + "age", TAGDictionary.TYPE.user);
		EditorHarness.waitFor(() -> nodes.get().equals("[wreck" + run + "age]"));
		TAGDictionary.add("wreck" + run, TAGDictionary.TYPE.user);
		EditorHarness.waitFor(() -> nodes.get().equals("[wreck" + run + "age, wreck" + run + "]"));
		// the removal as TAGDictionary.remove announces it, on the Swing thread where the tree takes it (then the tag
		// trees of other tests' editors, still taking the added tag, could add it to the dictionary again)
		EditorHarness.onEdt(() -> panel.handleAOISetEvent(new TAGEvent(TAGEvent.EVENT.TAG_REMOVED, "wreck" + run)));
		// Only the exact tag's node goes. The longer tag that begins with it stays.
		assertEquals("[wreck" + run + "age]", nodes.get());
	}

	/** At a new start (the dictionary not yet read) detections are kept in detections_<yyyy-MM-dd>.ser. */
	@Test
	public void detectionsAreKeptInTheDictionaryOfTheDay() throws Exception {
		// Clearing the private flag makes the next put act as at a new start and pick the file of
		// today's date.
		Field initialized = AOIDictionary.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
		AOIDictionary.put("d" + run, AOIRawImageTest.daoi("d" + run));
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(((Map<?, ?>) AOIDictionary.deserialize(".cache/aoi/detections_" + day + ".ser")).containsKey("d" + run));
		AOIDictionary.remove("d" + run);
	}

	@Test
	public void uploadStatusIsKeptForTheNextStart() {
		// Two separate instances, so the value must come back from what the first one stored.
		new AOIUploadStatusDictionary().put("area" + run, AOIEditorUploadStatusPanel.STATUS.Failed);
		assertEquals(AOIEditorUploadStatusPanel.STATUS.Failed, new AOIUploadStatusDictionary().get("area" + run));
		// A new panel lists the stored statuses, with the name in column 0 and the status text in
		// column 1.
		AOIEditorUploadStatusPanel panel = new AOIEditorUploadStatusPanel();
		boolean listed = false;
		for (int i = 0; i < panel.getTable().getRowCount(); i++)
			listed |= ("area" + run).equals(panel.getTable().getValueAt(i, 0))
					&& "Failed".equals(panel.getTable().getValueAt(i, 1));
		assertTrue(listed);
	}

	/** A dictionary is read when it is named; one that cannot be read is kept, not overwritten by the next save. */
	@Test
	public void namedDictionaryIsReadAndAnUnreadableOneKept() throws Exception {
		Files.createDirectories(Path.of(".cache/aoi")); // also when this class runs first
		AOIRawImageTest.write(".cache/aoi/tags_n" + run + ".ser", new HashMap<>(Map.of("n" + run, TAGDictionary.TYPE.user)));
		TAGDictionary.setFileName("tags_n" + run + ".ser");
		// The named file is read on naming, before add, so the save keeps the "n" tag beside the
		// new one.
		TAGDictionary.add("m" + run, TAGDictionary.TYPE.user);
		assertTrue(((Map<?, ?>) TAGDictionary.deserialize(".cache/aoi/tags_n" + run + ".ser")).containsKey("n" + run));

		AOIRawImageTest.write(".cache/aoi/detections_n" + run + ".ser", new Hashtable<>(Map.of("n" + run, AOIRawImageTest.daoi("n" + run))));
		AOIDictionary.setFileName("detections_n" + run + ".ser");
		assertTrue(AOIDictionary.getTable().containsKey("n" + run));
		Path broken = Path.of(".cache/aoi/detections_x" + run + ".ser");
		// Not a serialized dictionary, so opening it fails.
		Files.writeString(broken, "not a dictionary");
		AOIDictionary.setFileName(broken.getFileName().toString());
		AOIDictionary.open();
		AOIDictionary.put("d" + run, AOIRawImageTest.daoi("d" + run));
		// The unreadable file is moved aside under its name plus ".unreadable", its content
		// unchanged, before the put saves.
		assertEquals("not a dictionary", Files.readString(Path.of(broken + ".unreadable")));

		// back to the dictionary of the day
		Field initialized = AOIDictionary.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
		// These removals go to the dictionary of the day.
		AOIDictionary.remove("n" + run);
		AOIDictionary.remove("d" + run);
	}
}
