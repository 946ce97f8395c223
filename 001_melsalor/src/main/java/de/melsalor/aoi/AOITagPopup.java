package de.melsalor.aoi;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The popup that asks for the tag of a newly drawn area: it lists the tags of the {@link TAGDictionary},
 * and picking one adds the area with that tag to the editor.
 * */
@SuppressWarnings("serial")
public class AOITagPopup extends JPopupMenu {

	private AOIEditorPanel editor = null;

	public void setAOIEditor(AOIEditorPanel editor) {
		this.editor = editor;
	}

	public void prepare(AOIObject aoi) {
		removeAll();
		for (String tag : TAGDictionary.tags().keySet()) {
			JMenuItem item = new JMenuItem(tag);
			item.addActionListener(e -> editor.aoiAddEvent(tag));
			add(item);
		}
	}
}
