// Stand-in for Neptus's folder property editor (pt.lsts.neptus.gui.editor): l2fprod's directory chooser.
package pt.lsts.neptus.gui.editor;

import com.l2fprod.common.beans.editor.DirectoryPropertyEditor;

public class FolderPropertyEditor extends DirectoryPropertyEditor {
}
