/*
 * A table panel that lists model names with a status column whose text color depends on each
 * model's STATUS, and offers a right-click Download or Update menu. allObjects maps each name in
 * column 0 to an Info holding its status and recorded row, and the cell renderer looks every
 * rendered row up there. initStatusAll marks each listed model Downloaded when a
 * model-update_<name>.swu file exists in the download directory, else Available, through addRow. A
 * mouse press records the clicked name in modelSelected, and the release shows the popup only for
 * Downloaded or Available models. Callers attach actions through getDownloadMenu.
 */
package de.melsalor.aoi;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class AOIEditorModelStatusPanel extends AOIEditorTablePanel implements TableModelListener {

	private DefaultTableCellRenderer cellRenderer = null;

	private JMenuItem download = new JMenuItem("Download");
	private JPopupMenu availableModelsTreePopup = new JPopupMenu();
	private String modelSelected = "";

	private class Info {
		STATUS status;
		int row;

		private Info(STATUS status, int row) {
			this.status = status;
			this.row = row;
		}
	}

	/**
	 * The renderer looks up every rendered row here, so each table row needs an entry under its
	 * name.
	 */
	private HashMap<String, Info> allObjects = new HashMap<String, AOIEditorModelStatusPanel.Info>();
		
	public enum STATUS { None, Available, Downloaded, Installed, Updating};

	public AOIEditorModelStatusPanel() {
		super(new MigLayout(), TableType.MODEL_STATUS);

		cellRenderer = new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) super.getTableCellRendererComponent(
						table, value, isSelected, hasFocus, row, column);

				Color color = Color.white;
				
				// The name is read from the model with the row index the renderer was given.
				String name = (String) tableModel.getValueAt(row,  0);
				Info info = allObjects.get(name);

				switch (info.status) {
				case None:
					color = Color.white;
					break;
				case Available:
					color = new Color(255, 120, 0);
					break;
				case Downloaded:
					color = new Color(2, 152, 0);
					break;
				case Installed:
					color = new Color(2, 152, 255);
					break;
				case Updating:
					color = new Color(2, 152, 255);
					break;
				default:
					break;
				}

				// The status color is applied only on the row recorded for that name; other rows
				// keep the renderer's default foreground.
				if (row == info.row)
					renderer.setForeground(color);
				return renderer;
			}
		};
		
		availableModelsTreePopup.add(download);

		table.getColumn("Status").setCellRenderer(cellRenderer);

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				Point point = event.getPoint();
				int currentRow = table.rowAtPoint(point);
				modelSelected = table.getValueAt(currentRow, 0).toString();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// The popup needs a nonempty name from the last press; Downloaded models get the
				// item relabelled "Update".
				if (SwingUtilities.isRightMouseButton(e) && modelSelected.compareTo("") != 0) {
					 Info info = allObjects.get(modelSelected);

					 if(info.status == STATUS.Downloaded){
						 download.setText("Update");
						 availableModelsTreePopup.show(e.getComponent(), e.getX(), e.getY());
					 }
					 
					 if(info.status == STATUS.Available){
						 download.setText("Download");
						 availableModelsTreePopup.show(e.getComponent(), e.getX(), e.getY());
					 }
				}
			}
		});
		
	}
	
	public void initStatusAll(AOIMap aoiMap){
	    // Each existing name goes through addRow, which updates its row in place rather than
	    // adding one.
	    for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
			String nameNode = tableModel.getValueAt(i, 0).toString();
			String checkPath = AOIEditorProperties.model_swu_download_dir + "/model-update_" + nameNode + ".swu";
			File file = new File(checkPath);
			// A model named "x" counts as Downloaded when model-update_x.swu exists in the
			// download directory.
			STATUS status = file.exists() ? STATUS.Downloaded : STATUS.Available;
			addRow(nameNode, aoiMap, status);
		}
	}

	/**
	 * Returns the highest row whose column 0 equals value, or -1 if none does.
	 */
	private int getRow(TableModel model, Object value) {
		for (int i = model.getRowCount() - 1; i >= 0; i--) {
			if (model.getValueAt(i, 0).equals(value)) {
				return i;
			}
		}
		return -1;
	}
	
	public STATUS getRowStatus(String name){
		for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
			if (tableModel.getValueAt(i, 0).equals(name)){
				String status = tableModel.getValueAt(i, 1).toString();
				// Column 1 holds the enum name, so valueOf parses it back, throwing
				// IllegalArgumentException on other text.
				return STATUS.valueOf(status);
			}
		}
		return STATUS.None;
	}

	public void addRow(String name, AOIMap aoiMap, STATUS status) {
		int row = getRow(tableModel, name);
		if (row == -1) {
			tableModel.addRow(new Object[] { name, status.toString() });
			// The new row's index is taken as the map size, which matches the table row while rows
			// and entries are only added together.
			int crow = allObjects.size();
			allObjects.put(name, new Info(status, crow));
		} else {
			// An existing entry is updated in place with the found row and new status.
			Info info = allObjects.get(name);
			info.row = row;
			info.status = status;
			allObjects.put(name, info);
			tableModel.setValueAt(status.toString(), row, 1);
		}
	}

	@Override
	public void tableChanged(TableModelEvent tableModelEvent) {
	}

	public JMenuItem getDownloadMenu() {
		return download;
	}

	public String getModelSelected() {
		return modelSelected;
	}

	public void setModelSelected(String selected) {
		modelSelected = selected;
	}
	
	
}
