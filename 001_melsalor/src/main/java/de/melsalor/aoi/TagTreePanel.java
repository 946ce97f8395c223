/*
 * Shows the tag dictionary as a JTree with one "Tags" root and one child per tag, and lets the
 * user add tags from a text field and remove selected tags from a right-click popup. Both the
 * button and the popup write only to TAGDictionary and never touch the tree. Tree nodes are
 * inserted or removed in handleAOISetEvent when a TAG_ADDED or TAG_REMOVED event arrives on the
 * AOIBus. update() rebuilds every child from the dictionary, putting detector tags ahead of user
 * tags.
 */
package de.melsalor.aoi;

import com.google.common.eventbus.Subscribe;

import de.melsalor.aoi.TAGDictionary.TYPE;
import de.melsalor.aoi.TAGEvent.EVENT;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class TagTreePanel extends JPanel implements TreeSelectionListener {
	
	/**
	 * When non-null, the renderer shades any node whose text equals this object's text, as if that
	 * node were selected.
	 */
	private Object selectedNode = null;
	private JTree tree;
	private DefaultTreeModel treeModel;
	private DefaultMutableTreeNode top = new DefaultMutableTreeNode("Tags");
	/**
	 * Set in init to the model's root, which is the same node as top because JTree(top) wraps it
	 * in a DefaultTreeModel.
	 */
	private DefaultMutableTreeNode root = null;
	private TagTreeCellRenderer renderer;
	private TagTreePanelPopup treePopup = null;
	
	private int h_max_panel = 900;
	private int h_tree_panel = 500;

	/**
	 * A single menu item whose label and enabled state are worked out again from the current
	 * selection each time the popup is shown.
	 */
	private class TagTreePanelPopup extends JPopupMenu {

		private JMenuItem remove = new JMenuItem("Remove tag");		
		/**
		 * The mouse listener sets this before each show, and both show and removeSelectedTag read
		 * it.
		 */
		private TreePath[] tags = null;
			
		
		public TagTreePanelPopup(JTree tree) {
			initPopup();
		}

		@Override
		public void show(Component invoker, int x, int y) {
			
			// Resets the label and enabled state, because an earlier show may have disabled or
			// relabelled the item.
			remove.setText("Remove tag");
			remove.setEnabled(true);
			HashMap<String, TYPE> dictionaryTags = TAGDictionary.tags();
			for (TreePath path : tags) {
				String name = path.getLastPathComponent().toString();
				// Nodes are matched to dictionary entries by their display text.
				TYPE type = dictionaryTags.get(name);
				
				// detector tags cannot be removed
				if (type == TYPE.detector) {
					// One detector tag disables the item for the whole selection. A selection of
					// one detector tag and one user tag removes nothing.
					remove.setEnabled(false);
				}
				
				else if (name.compareTo("Tags") == 0) {
					// The label doubles as the mode flag that removeSelectedTag checks.
					remove.setText("Remove all tags");
				}
				
			}
			
			super.show(invoker, x, y);
		}
		
		public void initPopup() {
			remove.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					removeSelectedTag();
				}
			});
			
			add(remove);
		}
		
		public void setSelectedTags(TreePath[] tags) {
			this.tags = tags;
		}
		
		public void removeSelectedTag() {
			
			if (remove.getText().compareTo("Remove all tags") == 0) {
				// Copies the keys into a list first, so the loop does not iterate the dictionary's
				// key set while removing from it.
				for (String tag : new ArrayList<>(TAGDictionary.tags().keySet())) {
					TAGDictionary.remove(tag);
				}
			}
			
			else {
				// Removes each selected tag by its node text; the matching tree nodes go away only
				// through TAG_REMOVED events.
				for (TreePath path : tags) {
					TAGDictionary.remove(path.getLastPathComponent().toString());
				}			
			}
		}
	}
	
	/**
	 * Paints selected rows, and rows whose text matches selectedNode, light grey; all other rows
	 * are white.
	 */
	private class TagTreeCellRenderer extends DefaultTreeCellRenderer {
		   @Override
		   public Component getTreeCellRendererComponent(final JTree tree, 
			   final Object value, final boolean selected, final boolean expanded, final boolean leaf,
			   final int row, final boolean hasFocus) {
		      super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		      
		      boolean selectedAuto = false;
		      
		      if (selectedNode != null) {
		    	  selectedAuto = value.toString().compareTo(selectedNode.toString()) == 0;
		      }
		      
		      if (selected || selectedAuto) {
		         super.setBackground(Color.lightGray);
		         setForeground(getTextSelectionColor());
		      }
		      else {
		         super.setBackground(Color.white);
		         setForeground(getTextNonSelectionColor());
		      }
		      
		      // DefaultTreeCellRenderer is not opaque by default, so the background colours set
		      // above would not be painted without this.
		      setOpaque(true);
		      
		      return this;
		   }
		}

	public TagTreePanel(int h_max_panel, int h_tree_panel) {
		
		this.h_max_panel = h_max_panel;
		this.h_tree_panel = h_tree_panel;
		// Registers with the bus before init builds the tree that handleAOISetEvent changes.
		AOIBus.INSTANCE.getBus().register(this);
		init();
	}
	
	@Subscribe
	public void handleAOISetEvent(TAGEvent e) {
		
		if (!SwingUtilities.isEventDispatchThread()) { // the tree is changed on the Swing thread, which paints it
			SwingUtilities.invokeLater(() -> handleAOISetEvent(e));
			return;
		}
		
		if (e.getCurrentEvent() == EVENT.TAG_ADDED) {
			// The payload is cast to String, and a tag added this way always gets TYPE.user.
			addNode((String)e.getObject(), TYPE.user);
		}
		
		if (e.getCurrentEvent() == EVENT.TAG_REMOVED) {
			removeNode(root, ((String)e.getObject()));
		}
	}
	
	
	/**
	 * Searches only the direct children of the given node and takes the first whose text equals
	 * name. It removes that child through the model so the JTree is notified, then scrolls to the
	 * parent.
	 */
	private void removeNode(DefaultMutableTreeNode top, String name) {
		try {
			DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
	        MutableTreeNode rmNode = (MutableTreeNode)Collections.list(top.children()).stream().filter(n -> n.toString().equals(name)).findFirst().get();
	        
	        model.removeNodeFromParent(rmNode);
	        
	        tree.scrollPathToVisible(new TreePath(top.getPath()));
		}
		
		catch (IllegalArgumentException ex) {
    		
		}
	}	
	
	public JTree getTree() {
		
		return tree;
	}
	
	public void init() {

		// tags tree
		setLayout(new BorderLayout());
		tree = new JTree(top);
		// Discontiguous selection lets several tags be selected at once and passed to the popup
		// together.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		tree.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		
		treePopup = new TagTreePanelPopup(tree);
		tree.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				TreePath[] paths = tree.getSelectionPaths();
				
				if (paths == null)
					return;
				
				// The popup opens only when the right button is released while at least one path
				// is selected.
				if (SwingUtilities.isRightMouseButton(e)) {
					if (paths.length > 0) {
						treePopup.setSelectedTags(paths);
						treePopup.show(e.getComponent(), e.getX(), e.getY());					
					}
				}
			}
		});		
		
		tree.setShowsRootHandles(true);
		treeModel = (DefaultTreeModel)tree.getModel();
		root = (DefaultMutableTreeNode)treeModel.getRoot();
		treeModel.reload(root);
		renderer = new TagTreeCellRenderer();
		tree.setCellRenderer(renderer);
			
		JScrollPane treeView = new JScrollPane(tree);
		treeView.setBorder(BorderFactory.createEmptyBorder());
		
		JTextField newTagField = new JTextField(25);
		JButton addTagBtn = new JButton("Add TAG");
		addTagBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				
				String tag = newTagField.getText();
				
				// A tag already in the dictionary is not added again, but the field is cleared
				// either way.
				if (!TAGDictionary.contains(tag)) {
					TAGDictionary.add(tag, TYPE.user);
				}
				
				newTagField.setText("");
			}
		});
		
		// Replaces the BorderLayout set earlier; the constraints give the tree the full width and
		// half the height.
		setLayout(new MigLayout());
		
		treeView.setBorder(BorderFactory.createTitledBorder(""));
		add(treeView, "wrap, w 100%, h 50%");
		add(newTagField, "wrap, center, w 40%, h 2%");
		add(addTagBtn, "wrap, center, w 40%, h 2%");

		setBackground(Color.white);
	}
	
	private void addNode(String tag, TYPE type) {

		addNode(root, tag, type);
	}
	
	public void update() {
		
		// Clears the children and reloads the model so the JTree drops its old rows before they
		// are rebuilt.
		root.removeAllChildren();
		treeModel.reload(root);
		
		// Detector tags are added first, so they appear above user tags. Within one type the order
		// follows the HashMap's iteration order.
		addByType(TYPE.detector);
		addByType(TYPE.user);				
	}
	
	private void addByType(TYPE typeSorted) {
		
		for (Map.Entry<String, TYPE> tagInfo : TAGDictionary.tags().entrySet()) {
			TYPE type = tagInfo.getValue();
			
			if (type == typeSorted) {
				addNode(tagInfo.getKey(), tagInfo.getValue());
			}
		}
	}
	
	/**
	 * Records the tag in TAGDictionary, appends it as the last child through the model so the
	 * JTree repaints, and scrolls to show it.
	 */
	private void addNode(DefaultMutableTreeNode top, String tag, TYPE type) {

		TAGDictionary.add(tag, type);
		
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
		DefaultMutableTreeNode tagObj = new DefaultMutableTreeNode(tag);
		model.insertNodeInto(tagObj, top, top.getChildCount());
	    tree.scrollPathToVisible(new TreePath(tagObj.getPath()));
	}
	
	@Override
	public void valueChanged(TreeSelectionEvent e) {
	}

}
