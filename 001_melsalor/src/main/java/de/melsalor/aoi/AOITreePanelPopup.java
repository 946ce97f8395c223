/*
 * Shows a right-click menu for a tree of AOI nodes, built in one of two modes fixed at
 * construction. WATERFALL offers remove, open in editor, open another detections dictionary and,
 * with a console parent, plugin settings. EDITOR_DICTIONARY offers reloading one AOI's image data
 * or all of them. Tree nodes are matched to AOIs by the `toString` of the last path component,
 * used as the key into the shared map. Callers must pass that map to `initItems` and the selection
 * to `setSelectedMarkers` before showing the menu or firing an action, because both are read
 * there.
 */
package de.melsalor.aoi;

import de.melsalor.aoi.AOIEditorWorkspace.TYPE;
import de.melsalor.aoi.AOITreePanel.MODE;
import de.melsalor.sidescan.imagegenerator.ImageGeneratorControlUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

import pt.lsts.neptus.console.ConsolePanel;

public class AOITreePanelPopup extends JPopupMenu {

	/**
	 * Selected tree paths, replaced on each `setSelectedMarkers` call and read by `show`, removal
	 * and the editor action.
	 */
	private TreePath[] marks = null;
	private JMenuItem remove = new JMenuItem("Remove selected");
	private JMenuItem otherDictionary = new JMenuItem("Open other detections dictionary");
	private JMenuItem openInEditor = new JMenuItem("Open in editor");

	private JMenuItem pluginSettings = new JMenuItem("Object detection settings");
	private JMenuItem reload_image_data = new JMenuItem("Reload image data");
	private JMenuItem load_all_images = new JMenuItem("Load all images");

	/**
	 * Map from node label to AOI tree object, shared with the caller; removal deletes entries from
	 * it directly.
	 */
	private HashMap<String, AOITreeObject> aoiHash;

	/**
	 * Editor window reused across "Open in editor" clicks for as long as it stays visible.
	 */
	private AOIEditorWorkspace editor = null;
	private ConsolePanel parent = null;

	private AOIEditorPanel editorPanel = null;
	private AOITreePanel.MODE mode = null;
	/**
	 * One-shot flag for WATERFALL mode: when set, the next `show` disables the AOI actions
	 * whatever the selection and then resets the flag.
	 */
	public boolean showDefault = false;

	/**
	 * The console parent is needed by plugin settings and by the dictionary chooser, which
	 * rebuilds its sub-panel; `editorPanel` stays null here.
	 */
	public AOITreePanelPopup(ConsolePanel parent, AOITreePanel.MODE mode) {
		super();

		this.parent = parent;
		this.mode = mode;

		initPopup();
	}

	/**
	 * `editorPanel` receives the EDITOR_DICTIONARY reload calls; `parent` stays null, so the
	 * plugin settings item is not added.
	 */
	public AOITreePanelPopup(AOIEditorPanel editorPanel, AOITreePanel.MODE mode) {
		super();

		this.editorPanel = editorPanel;
		this.mode = mode;

		initPopup();
	}

	@Override
	public void show(Component invoker, int x, int y) {

		// Enablement is recomputed on every show from the current selection, so stale states from
		// a previous show do not carry over.
		if(mode == MODE.WATERFALL){
			if(showDefault) {
				remove.setEnabled(false);
				openInEditor.setEnabled(false);
				otherDictionary.setEnabled(true);
				pluginSettings.setEnabled(true);
				showDefault = false;
			}
			else {
				remove.setEnabled(true);
				openInEditor.setEnabled(true);

				// "Remove" for a single path, "Remove selected" when more than one path is marked.
				remove.setText("Remove");
				if(marks != null && marks.length > 1) 
					remove.setText("Remove selected");

				if (!isAOITreePath()) {
					remove.setEnabled(false);
					openInEditor.setEnabled(false);
				}
			}
		}
		else if(mode == MODE.EDITOR_DICTIONARY){
			// Reload is enabled only while no load-all run is pending (`load_all_images` enabled)
			// and at least one selected node maps to an AOI.
			reload_image_data.setEnabled(false);		
			if(load_all_images.isEnabled() && isAOITreePath())
				reload_image_data.setEnabled(true);
		}

		super.show(invoker, x, y);
	}

	/**
	 * Counts selected paths whose label is a key in the map and returns true if any does.
	 */
	private boolean isAOITreePath(){
		int aoisSelected = 0;
		for (TreePath path : marks) {
			AOITreeObject aoi = aoiHash.get(path.getLastPathComponent().toString());
			if (aoi != null) 
				aoisSelected++;
		}

		if(aoisSelected > 0)
			return true;
		else
			return false;
	}

	private void initPopup(){
		if(mode == MODE.WATERFALL) {
			remove.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					removeSelectedMarks();
				}
			});

			openInEditor.addActionListener(getIOEditor());
			otherDictionary.addActionListener(openAOIsFileChooser());

			add(remove);
			add(new JSeparator());
			add(otherDictionary);
			add(openInEditor);
			// Plugin settings is only added when the popup was constructed with a console parent.
			if(parent != null){
				pluginSettings.addActionListener(e -> ImageGeneratorControlUtil.openPluginSettings(parent));
				add(new JSeparator());
				add(pluginSettings);
			}
		}
		else if(mode == MODE.EDITOR_DICTIONARY) {
			reload_image_data.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only the alias parent of the first selected node that maps to an AOI is
					// reloaded.
					AOIObject aoi = getCurrentAOI();
					if (aoi != null)
						editorPanel.reloadMapData(aoi.getName());
				}
			});

			load_all_images.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					AOIObject aoi = getFirstAOI();
					if (aoi == null)
						return;
					// Both items stay disabled until the editor panel calls `enableButtons`; the
					// popup passes itself as the third argument for that callback.
					load_all_images.setEnabled(false);
					reload_image_data.setEnabled(false);
					editorPanel.reloadAllMapData(aoiHash, AOITreePanelPopup.this, aoi.getName());
				}
			});

			this.add(reload_image_data);
			this.add(new JSeparator());
			this.add(load_all_images);
		}
	}

	private AOIObject getFirstAOI(){
		// "First" means first in HashMap iteration order, not tree order; an empty map gives null
		// and the load-all action does nothing.
		Map.Entry<String, AOITreeObject> aoi = aoiHash.isEmpty() ? null : aoiHash.entrySet().iterator().next();
		if(aoi != null)
			return aoi.getValue().getAliasParent();
		else
			return null;
	}

	/**
	 * Returns the alias parent of the first marked path found in the map, or null if no marked
	 * node is an AOI.
	 */
	private AOIObject getCurrentAOI(){
		for (TreePath path : marks) {
			AOITreeObject aoi = aoiHash.get(path.getLastPathComponent().toString());
			if (aoi != null) 
				return aoi.getAliasParent();
		}

		return null;
	}

	/**
	 * False while a load-all run is pending, because the run disables the item until
	 * `enableButtons` is called.
	 */
	public boolean enabledButtons(){
		return load_all_images.isEnabled();
	}

	public void enableButtons(){
		load_all_images.setEnabled(true);
		reload_image_data.setEnabled(true);
	}

	private ActionListener openAOIsFileChooser() {
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				new Thread(new Runnable() {
					public void run() {
						final JFileChooser fileChooser = new JFileChooser();
						fileChooser.setCurrentDirectory(new File(AOIDictionary.dirName));
						fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
						// Only files whose names start with "detections" and end with ".ser" are
						// listed; the accept-all filter is switched off below.
						fileChooser.setFileFilter(new FileFilter() {

							@Override
							public boolean accept(File file) {
								String name = file.getName();
								return name.startsWith("detections") && name.endsWith(".ser");
							}

							@Override
							public String getDescription() {
								return "Detections";
							}
						});
						fileChooser.setAcceptAllFileFilterUsed(false);
						File selectedFile = null;
						int returnVal = fileChooser.showOpenDialog(AOITreePanelPopup.this);
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							selectedFile = fileChooser.getSelectedFile();
						}
						// Cancelling or closing the dialog leaves both dictionaries unchanged.
						if(selectedFile == null) return;

						// The matching tags file name is derived by substitution; for example,
						// "detections_a.ser" gives "tags_a.ser" (every occurrence is replaced).
						String tagsDictionaryName = selectedFile.getName().replace("detections", "tags");
						AOIDictionary.setFileName(selectedFile.getName());
						TAGDictionary.setFileName(tagsDictionaryName);

						AOIDictionary.open();
						TAGDictionary.open();

						// The sub-panel is rebuilt so that the tree shows the newly opened
						// dictionary.
						parent.cleanSubPanel();
						parent.initSubPanel();
					}
				}, "Open AOI Dictionary").run();
			}
		};
	}

	public void setSelectedMarkers(TreePath[] marks){
		this.marks = marks;
	}

	/**
	 * For each marked node that maps to an AOI, registers the removal with its alias parent and
	 * drops it from the map by name. Tag and other nodes are skipped.
	 */
	public void removeSelectedMarks() {
		if (this.marks == null) return;

		for (TreePath path : this.marks) {
			AOITreeObject aoi = aoiHash.get(path.getLastPathComponent().toString());
			if (aoi == null) continue; // not an AOI, e.g. a tag node

			aoi.getAliasParent().registerRemoveEvent(aoi);
			aoiHash.remove(aoi.getName());
		}
	}

	private ActionListener getIOEditor() {
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				new Thread(new Runnable() {
					public void run() {
						// A new editor is created when none exists or the last one is hidden;
						// `DISPOSE_ON_CLOSE` makes a closed window report not visible, so the next
						// click opens a fresh one.
						if (editor == null || !editor.isVisible()) {
							editor = new AOIEditorWorkspace(TYPE.CONSOLE);
							editor.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
							editor.setVisible(true);
						}

						// Only the first marked path is preselected in the editor; its map lookup
						// yields null if that node is not an AOI.
						if(marks.length > 0){
							editor.toFront();
							TreePath path = marks[0];
							AOITreeObject aoi = aoiHash.get(path.getLastPathComponent().toString());
							editor.getPanel().setInitSelected(aoi);
						}
					}
				}, "AOIEditor").run();
			}
		};
	}

	/**
	 * Must be called before the menu is shown or any action runs, since every selection lookup
	 * reads this map.
	 */
	public void initItems(HashMap<String, AOITreeObject> aoiHash){
		this.aoiHash = aoiHash;
	}
}
