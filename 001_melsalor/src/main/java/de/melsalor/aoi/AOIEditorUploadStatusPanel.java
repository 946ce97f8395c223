/*
 * Shows one row per area name with its upload status, and colours the Status text by that status.
 * The constructor seeds the rows from an AOIUploadStatusDictionary. addRow either inserts a name
 * or updates its existing row. Rendering a Status cell writes that row's status back into the
 * dictionary. The empty tableChanged override stops the parent's tag and name handling from
 * running on this table.
 */
package de.melsalor.aoi;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class AOIEditorUploadStatusPanel extends AOIEditorTablePanel implements TableModelListener {
	private AOIUploadStatusDictionary uploadedDict = null;

	/**
	 * Status and row index for one area name.
	 */
	private class Info {
		STATUS status;
		int row;
		
		private Info(STATUS status, int row) {
			this.status = status;
			this.row = row;
		}
	}//class Info
	
	/**
	 * Name to Info, separate from the parent's private row map.
	 */
	private HashMap<String, Info> allObjects = new HashMap<String, Info>();

	
	public enum STATUS {
		None,
		Pending,
		Uploaded,
		Failed
	}//enum STATUS
	
	private DefaultTableCellRenderer cellRenderer = null;
	
	public AOIEditorUploadStatusPanel() {
		super(new MigLayout(), TableType.UPLOAD_STATUS);
		
		uploadedDict = new AOIUploadStatusDictionary();
		Set<String> keys = uploadedDict.keySet();
		
		for (String key: keys) {
			STATUS uploadedObj = (STATUS) uploadedDict.get(key);
			// Taking the size before the put numbers the rows 0, 1, 2… in the order they are added
			// to the model.
			int crow = allObjects.size();
			allObjects.put(key, new Info(uploadedObj, crow));
			tableModel.addRow(new Object[] { key, uploadedObj.toString() });
		}
		
		revalidate();
		repaint();
		
		// Looks up the row's name in column 0 and picks the colour from the recorded status. The
		// foreground is set only when the painted row is the row recorded for that name.
		cellRenderer = new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				
				Color color = Color.white;
				String name = (String) tableModel.getValueAt(row, 0);
				
				Info info = allObjects.get(name);
				
				switch (info.status) {
					case None:
						color = Color.white;
						break;
					case Pending:
						color = Color.orange;
						break;
					case Uploaded:
						color = new Color(2, 152, 0);
						break;
					case Failed:
						color = Color.red;
						break;
				}
				
				uploadedDict.put(name, info.status);
				
				if (row == info.row) {
					renderer.setForeground(color);
				}
				return renderer;
			}

		};
		
		table.getColumn("Status").setCellRenderer(cellRenderer);
		
	}//AOIEditorUploadStatusPanel() 
	
	/**
	 * Scans from the bottom comparing column 0 and returns the last matching row, or -1.
	 */
	private int getRow(TableModel model, Object value) {
		for (int i = model.getRowCount() - 1; i >= 0; --i) {
			if (model.getValueAt(i, 0).equals(value)) {
				return i;
			}
		}
		
		return -1;
	}//getRow
	
	public void addRow(String name, AOIMap aoiMap, STATUS status) {
		int row = getRow(tableModel, name);
		
		if (row == -1) {
			tableModel.addRow(new Object[] { name, status.toString() });
			int crow = allObjects.size();
			allObjects.put(name, new Info(status, crow));
		} else {
			Info info = allObjects.get(name);
			info.row = row;
			info.status = status;
			allObjects.put(name, info);
			
			tableModel.setValueAt(status.toString(), row, 1);
		}
	}//addRow

	@Override
	public void tableChanged(TableModelEvent tableModelEvent) {
	}//tableChanged
}//class AOIEditorUploadStatusPanel
