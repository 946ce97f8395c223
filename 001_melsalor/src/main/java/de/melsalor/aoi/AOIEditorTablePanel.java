/*
 * Shows the AOIs of one AOIMap in a JTable and writes edits to the Tag and Name cells back onto
 * the AOI objects. The columns depend on TableType. setSelected clears the rows and refills them,
 * user-selected AOIs first and detected AOIs after, recording each row index in allObjects. Table
 * edits, selectRow and updatePosition use that map to find the object behind a row. AOIS_INFO
 * tables also listen on the AOIBus and rebuild the Tag column's combo editor and renderer from
 * TAGDictionary when tags change.
 */
package de.melsalor.aoi;

import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import de.melsalor.aoi.AOIJSONUtil.AOIJSONObj;
import net.miginfocom.swing.MigLayout;

public class AOIEditorTablePanel extends JPanel implements TableModelListener {
	private AOIMap selectedAOIMap = null;
	private JLayeredPane layeredPane = null;
	
	protected JTable table = null;
	private JScrollPane scrollPane = null;
	
	/**
	 * Row model that also knows its table type; getChangedObject maps a row index back to its AOI
	 * through the outer panel's allObjects.
	 */
	public class AOITableModel extends DefaultTableModel {
		public TableType type = TableType.AOIS_INFO;
		
		public AOITableModel(TableType type) {
			this.type = type;
		}//AOITableModel()
		
		public AOIJSONObj getChangedObject(int row) {
			return allObjects.get(row);
		}//getChangedObject
	}//class AOITableModel
	
	public AOITableModel tableModel = null;
	/**
	 * Row index to AOI. Keys run 0..n-1 in insertion order, so a key equals the row holding that
	 * object; rows are only removed by setSelected, which rebuilds this map.
	 */
	private HashMap<Integer, AOIJSONObj> allObjects = new HashMap<Integer, AOIJSONObj>();
	
	public enum TableType {
		AOIS_INFO,
		AOIS_UPLOAD,
		UPLOAD_STATUS,
		MODEL_STATUS
	}
	
	public TableType type = TableType.AOIS_INFO;
	
	public AOIEditorTablePanel(MigLayout migLayout, TableType type) {
		super(migLayout);
		
		AOIBus.INSTANCE.getBus().register(this);
		this.type = type;
		ArrayList<String> columns = new ArrayList<String>();
		
		if(type == TableType.AOIS_INFO) {
			columns = new ArrayList<String>() {{
				add("Type");
				add("Tag");
				add("Name");
				add("Confidence");
				add("Position");
			}};
		}else if(type == TableType.AOIS_UPLOAD) {
			columns = new ArrayList<String>() {{
				add("Tag");
				add("Name");
			}};
		}else if(type == TableType.UPLOAD_STATUS) {
			columns = new ArrayList<String>() {{
				add("Area");
				add("Status");
			}};
		}else if(type == TableType.MODEL_STATUS) {
			columns = new ArrayList<String>() {{
				add("Available models");
				add("Status");
			}};
		}
		
		setBackground(Color.white);
		
		tableModel = new AOITableModel(type);
		// Only the Tag and Name columns (1 and 2) of an AOIS_INFO table can be edited; every cell
		// of the other table types is read-only.
		table = new JTable(tableModel) {
			@Override
			public boolean isCellEditable(int row, int column) {
				if(type == TableType.AOIS_INFO) {
					if (column == 0 || column == 3 || column == 4) {
						return false;
					}
					return super.isCellEditable(row, column);
				}
				
				return false;
			}//isCellEditable
		};
		
		table.setOpaque(false);
		table.setRowHeight(25);
		
		// Columns are added after the JTable exists; the table builds its TableColumns from the
		// model's structure events, so later lookups by column index or name work.
		for(int i = 0; i < columns.size();++i) {
			tableModel.addColumn(columns.get(i));
		}
		
		scrollPane = new JScrollPane(table);
		scrollPane.getViewport().setBackground(Color.white);
		
		add(scrollPane, "Center");
		// The listener is attached after the columns exist. The structure events from addColumn
		// arrive as UPDATE events for the header row, and tableChanged would otherwise try to read
		// a cell for them.
		tableModel.addTableModelListener(this);
	}//AOIEditorTablePanel()

	/**
	 * Removes rows from the last to the first so the remaining indices stay valid while deleting,
	 * then refills the table from aoiMap.
	 */
	public void setSelected(AOIMap aoiMap, JLayeredPane layeredPane) {
		selectedAOIMap = aoiMap;
		this.layeredPane = layeredPane;
		int rowCount = tableModel.getRowCount();
		
		for (int i = rowCount - 1; i >= 0; --i) {
			tableModel.removeRow(i);
		}
		
		tableModel.setRowCount(0);
		table.revalidate();
		initTreePanel(aoiMap);
	}//setSelected
	
	/**
	 * Sizes the scroll pane rather than the panel itself.
	 */
	public void setPreferredSize(int width, int height) {
		scrollPane.setPreferredSize(new Dimension(width, height));
	}//setPreferredSize
	
	public JTable getTable() {
		return table;
	}//getTable
	
	/**
	 * Draws each Tag cell as a combo box showing the cell's value, using the table's selection or
	 * normal colours.
	 */
	class MyComboBoxRenderer extends JComboBox implements TableCellRenderer {
		 
        public MyComboBoxRenderer(String[] items) {
            super(items);
        }//MyComboBoxRenderer()
 
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
            
        	if (isSelected) {
                setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
 
            setSelectedItem(value);
            return this;
        }//getTableCellRendererComponent
	}//class MyComboBoxRenderer
	
	/**
	 * Editor around an editable combo box, so a typed tag that is not in the list is committed as
	 * the cell value.
	 */
	class MyComboBoxEditor extends DefaultCellEditor {
		 
        public MyComboBoxEditor(JComboBox comboBox) {
        	super(comboBox);
        }
	}//MyComboBoxEditor
	
	/**
	 * Reacts only in AOIS_INFO tables, and only to tags being added or removed.
	 */
	@Subscribe
	public void handleAOISetEvent(TAGEvent e) {
		if (type != TableType.AOIS_INFO) {
			return;
		}
		
		if (!SwingUtilities.isEventDispatchThread()) { // the tags are read and the table changed on the Swing thread
			SwingUtilities.invokeLater(() -> handleAOISetEvent(e));
			return;
		}
		
		if (e.getCurrentEvent() == TAGEvent.EVENT.TAG_ADDED || e.getCurrentEvent() == TAGEvent.EVENT.TAG_REMOVED) {
			updateCellTags();
			table.repaint();
		}
	}//handleAOISetEvent
	
	/**
	 * Column 1 is Tag. A new editable combo box is built on each call, so tags added since the
	 * last call show up. The renderer gets its own array of the same dictionary keys.
	 */
	private void updateCellTags() {
		TableColumn col = table.getColumnModel().getColumn(1);
        JComboBox<String> comboBox = new JComboBox<String>();
        
        int size = TAGDictionary.tags().keySet().size();
        for (String tag : TAGDictionary.tags().keySet()) {
        	comboBox.addItem(tag);
        }
        
        comboBox.setEditable(true);
        col.setCellEditor(new MyComboBoxEditor(comboBox));
      
        String[] items = new String[size];
        int j = 0;
        for (String tag : TAGDictionary.tags().keySet()) {
        	items[j] = tag;
        	j++;
        }
        
        col.setCellRenderer(new MyComboBoxRenderer(items));
        table.repaint();
	}//updateCellTags()
	
	/**
	 * Row keys come out as user AOIs at 0..u-1 and detected AOIs at u..u+d-1; for 2 user and 3
	 * detected AOIs the keys are 0,1 and 2,3,4.
	 */
	private void initTreePanel(AOIMap aoiMap) {
		allObjects.clear();
		ArrayList<AOIJSONObj> dois = aoiMap.getDetectedAOI();
		ArrayList<AOIJSONObj> aois = aoiMap.getUserSelectedAOI();
		
		int lasti = 0;
		
		for(int i = 0; i < aois.size();++i) {
			AOIJSONObj aoi = aois.get(i);
			
			if(type == TableType.AOIS_INFO) {
				// User AOIs have no confidence, so that cell is left blank.
				tableModel.addRow(new Object[] {"User AOI", aoi.tag, aoi.label, "", coordinatesToString(aoi.getCoordinates())});
			}else {
				tableModel.addRow(new Object[] {aoi.tag, aoi.label});
			}
			
			allObjects.put(i, aoi);
			lasti = i;
		}
		
		// lasti is reset to the user AOI count, so detected AOIs start right after the user rows
		// even when there are no user AOIs.
		lasti = aois.size();
		
		for(int i = 0; i < dois.size(); ++i) {
			AOIJSONObj daoi = dois.get(i);
			
			if(type == TableType.AOIS_INFO) {
				tableModel.addRow(new Object[] {"Detected AOI", daoi.tag, daoi.label, daoi.confidence, coordinatesToString(daoi.getCoordinates())});
			}else {
				tableModel.addRow(new Object[] {daoi.tag, daoi.label});
			}
			
			allObjects.put(lasti+i, daoi);
		}
		
		if(type == TableType.AOIS_INFO) {
			updateCellTags();
		}
	}//initTreePanel
	
	/**
	 * label, tag and type are compared with ==, so object fields match only when they are the same
	 * instances. When several entries match, the selection ends on the last match the loop
	 * reaches.
	 */
	public void selectRow(AOIJSONObj aoi) {
		for(Map.Entry obj: allObjects.entrySet()) {
			AOIJSONObj objAOI = (AOIJSONObj) obj.getValue();
			
			if(objAOI.label == aoi.label && objAOI.tag == aoi.tag && objAOI.type == aoi.type) {
				table.setRowSelectionInterval((Integer) obj.getKey(), (Integer) obj.getKey());
				table.revalidate();
				table.repaint();
			}
		}
	}//selectRow()
	
	/**
	 * Copies the new coordinates into the stored object and rewrites the Position column. The
	 * resulting UPDATE event on column 4 only makes tableChanged repaint the layered pane.
	 */
	public void updatePosition(AOIJSONObj aoi) {
		if(type != TableType.AOIS_INFO) {
			return;
		}
		
		for(Map.Entry obj: allObjects.entrySet()) {
			AOIJSONObj objAOI = (AOIJSONObj) obj.getValue();
			
			if(objAOI.label == aoi.label && objAOI.tag == aoi.tag && objAOI.type == aoi.type) {
				objAOI.setCoordinates(aoi.getCoordinates());
				tableModel.setValueAt(coordinatesToString(aoi.getCoordinates()), (Integer) obj.getKey(), 4);
				table.revalidate();
				table.repaint();
			}
		}
	}//updatePosition
	
	public DefaultTableModel getTableModel() {
		return tableModel;
	}//getTableModel
	
	public void addRow(AOIJSONObj aoi) {
		if(type == TableType.AOIS_INFO) {
			tableModel.addRow(new Object[] {"User AOI", aoi.tag, aoi.label, "", coordinatesToString(aoi.getCoordinates())});
			// allObjects.size() is the new row's index only while the keys stay contiguous from 0;
			// the new last row is then selected.
			allObjects.put(allObjects.size(), aoi);
			int size = allObjects.entrySet().size() - 1;
			table.setRowSelectionInterval(size, size);
		}else if(type == TableType.AOIS_UPLOAD) {
			tableModel.addRow(new Object[] {aoi.tag, aoi.label});
			allObjects.put(allObjects.size(), aoi);
		}
	}//addRow
	
	/**
	 * Each value gets at most two decimals and a trailing space, so {1.234, 5.0} gives "1.23 5 "
	 * and an empty array gives "".
	 */
	private String coordinatesToString(double[] coordinates) {
		DecimalFormat df = new DecimalFormat("#.##");
		String strCoords = "";
		
		for(int i = 0; i < coordinates.length; ++i) {
			strCoords += df.format(coordinates[i]) + " ";
		}
		
		return strCoords;
	}//coordinatesToString
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		// Only a width difference triggers the resize; the new preferred size takes effect at the
		// next layout pass.
		if(scrollPane == null || getWidth() == scrollPane.getWidth()) {
			return;
		}
		
		scrollPane.setPreferredSize(new Dimension(getWidth(), getHeight()));
	}//paintComponent
	
	@Override
	public void tableChanged(TableModelEvent e) {
		// Only cell updates are handled; inserts and deletes from addRow or setSelected are
		// ignored, as are rows with no mapped object.
		if (e.getType() == TableModelEvent.UPDATE) { 
			Object obj = tableModel.getValueAt(e.getLastRow(), e.getColumn());
			AOIJSONObj aoiObj = allObjects.get(e.getLastRow());
			
			if (aoiObj == null) {
				return;
			}
			
			if (e.getColumn() == 1) {
				String tag = obj.toString();
				// Tags typed into an AOIS_INFO table that the dictionary does not know are added
				// to it as user tags before being set on the AOI.
				if (type == TableType.AOIS_INFO && !TAGDictionary.contains(tag)) {
					TAGDictionary.add(tag, TAGDictionary.TYPE.user);
				} 
				
				aoiObj.tag = tag;
			}else if (e.getColumn() == 2){
				aoiObj.label =  obj.toString();
			}
			
			layeredPane.repaint();
		}
	}//tableChanged()
}//class AOIEditorTablePanel
