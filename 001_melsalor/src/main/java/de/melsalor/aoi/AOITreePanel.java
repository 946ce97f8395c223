/*
 * Shows areas of interest in a Swing tree grouped as root, then vehicle, then tag, then AOI name,
 * and in waterfall mode adds a logbook of recent detections below it. Each AOI is tracked twice:
 * as a tree leaf and as an entry in aoiHash keyed by its name, and selection, removal and the
 * popup find AOIs through that name. Add and remove events arrive through the AOI event bus; tree
 * changes are queued onto the Swing thread, while logbook updates run on a new thread per event. A
 * timer redraws the logbook from that shared list every second, so clean must be called to stop
 * the timer and leave the bus.
 */
package de.melsalor.aoi;

import com.google.common.eventbus.Subscribe;

import de.melsalor.sidescan.SidescanDAOI;
import de.melsalor.sidescan.SidescanUAOI;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Position;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import pt.lsts.neptus.console.ConsolePanel;
import pt.lsts.neptus.mp.MapChangeEvent;
import pt.lsts.neptus.plugins.PluginUtils;
import pt.lsts.neptus.util.ImageUtils;

public class AOITreePanel extends JPanel implements TreeSelectionListener {

	private JTree tree;
	private DefaultTreeModel treeModel;
	private Icon markerIcon = ImageUtils.getIcon("images/menus/marker.png");
	private MapChangeEvent lastMapChangeEvent = null;
	private AOITreePanelPopup treePopup = null;

	// Actual data
	private DefaultMutableTreeNode root = null, top = new DefaultMutableTreeNode("Areas of Interest");
	private String vehicleID = "";

	/**
	 * User object of the last tree selection, which is the node's text; the renderer highlights
	 * every node whose text equals it, even when the tree's own selection has moved.
	 */
	private Object selectedNode = null;

	/**
	 * Keyed by AOI name, so two AOIs with one name share a single entry; init hands this map to
	 * the popup.
	 */
	public HashMap<String, AOITreeObject> aoiHash = new HashMap<String, AOITreeObject>();

	private JPanel infoPanel = new JPanel();
	private JPanel treePanel = new JPanel();
	private TitledBorder infoPanelBorder;
	private JEditorPane infoArea = new JEditorPane("text/html", "");

	private AOITreeCellRenderer renderer;

	private ConsolePanel parent = null;
	private AOIEditorPanel editorPanel = null;

	private JScrollPane treeScrollPane;

	/**
	 * Added to the counter in addUAOI so names handed out before their nodes exist do not repeat.
	 */
	private int additionalAOIs = 0;

	// Logbook
	private int addedNewEventCounter = 0;
	/**
	 * Upper bound that updateLogbook keeps the logbook list within.
	 */
	private int logbookEntries = 16;

	/**
	 * One logbook line: the time it was logged in epoch milliseconds, the source ("User" or
	 * "Detector") and the tag.
	 */
	class LogbookInfo {
		private String tag;
		private long time;
		private String type;

		public LogbookInfo(long time, String type, String tag) {
			this.tag = tag;
			this.time = time;
			this.type = type;
		}
	}

	private Timer updateTimer = new Timer();
	/**
	 * Runs on the timer's own thread, not the Swing thread, which is why updateLogBookInfo is
	 * synchronized with updateLogbook.
	 */
	private TimerTask updateLogBookInfoTask = new TimerTask() {
		@Override
		public void run() {
			updateLogBookInfo();
		}
	};

	private ArrayList<LogbookInfo> logbookInfoList = new ArrayList<LogbookInfo>();

	public enum MODE {
		WATERFALL, EDITOR_DICTIONARY, EDITOR_FOLDER
	}

	private MODE mode = MODE.EDITOR_DICTIONARY;

	// Necessary to make the first element in the tree "visible" by selecting it....
	private int retries = 0;

	/**
	 * Paints selected rows light gray and all others white, and also counts a row as selected when
	 * its text matches selectedNode.
	 */
	private class AOITreeCellRenderer extends DefaultTreeCellRenderer {

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

			boolean selectedAuto = false;

			// If an entry is saved we automatically mark it
			if (selectedNode != null) {
				// A node is matched by text alone, so with selectedNode "AOI_rock_2" every node
				// with exactly that text is drawn as selected.
				selectedAuto = value.toString().compareTo(selectedNode.toString()) == 0;
			}

			if (selected || selectedAuto) {
				super.setBackground(Color.lightGray);
				this.setForeground(getTextSelectionColor());
			} else {
				super.setBackground(Color.white);
				this.setForeground(getTextNonSelectionColor());
			}

			// Makes the label fill its own background so the gray or white set above shows.
			this.setOpaque(true);

			return this;
		}
	}

	public AOITreePanel(AOIEditorPanel editorPanel, MODE _mode) {
		this.editorPanel = editorPanel;
		mode = _mode;

		init();
	}

	public AOITreePanel(ConsolePanel parent, MODE _mode) {
		mode = _mode;
		this.parent = parent;

		init();
	}

	/**
	 * Registers with the bus first, while root is still null; handleAOIEvent ignores events until
	 * root is set further down.
	 */
	public void init() {

		AOIBus.INSTANCE.getBus().register(this);

		setLayout(new MigLayout("ins 0"));

		treePanel.setBackground(Color.WHITE);
		infoPanel.setBackground(Color.WHITE);

		// For the waterfall the treePanel only needs 80% of the panel
		if (mode == MODE.WATERFALL) {
			add(treePanel, "wrap, w 100%, h 80%");
			add(infoPanel, "w 100%, h 30%");
		}

		// Other panels will have a default fixed view
		else if ((mode == MODE.EDITOR_DICTIONARY) || (mode == MODE.EDITOR_FOLDER)) {
			add(treePanel, "wrap, w 100%, h 100%");
		}

		infoPanel.setLayout(new MigLayout("ins 10"));
		infoPanel.add(infoArea, "center, w 95%, h 95%, wrap");
		infoArea.setEditable(false);
		infoPanelBorder = BorderFactory.createTitledBorder("");
		infoPanel.setBorder(infoPanelBorder);
		infoPanelBorder.setTitle(PluginUtils.i18nTranslate("Detections logbook"));
		infoArea.setText(PluginUtils.i18nTranslate("Waiting for detections ..."));

		tree = new JTree(top);
		// Allows several separate nodes to be selected at once, which the popup receives as an
		// array of paths.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		tree.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

		if (this.parent != null)
			treePopup = new AOITreePanelPopup(parent, mode);
		else
			treePopup = new AOITreePanelPopup(editorPanel, mode);

		// The popup is given the same map this panel fills, not a snapshot taken now.
		treePopup.initItems(aoiHash);

		tree.addMouseListener(new MouseAdapter() {
			// In the editor modes a right press replaces the selection with the row under the
			// cursor; in waterfall mode the existing selection is kept for the popup.
			public void mousePressed(MouseEvent e) {

				// Select the right clicked node
				if (mode == MODE.EDITOR_DICTIONARY || mode == MODE.EDITOR_FOLDER) {
					if (SwingUtilities.isRightMouseButton(e)) {
						int selRow = tree.getRowForLocation(e.getX(), e.getY());
						TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
						tree.setSelectionPath(selPath);

						if (selRow != -1)
							tree.setSelectionRow(selRow);
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Runs after mousePressed, so in the editor modes the right-clicked row is already
				// part of the selection read here.
				TreePath[] paths = tree.getSelectionPaths();

				// If only nodes are selected show advanced popup
				if (SwingUtilities.isRightMouseButton(e) && paths != null && paths.length > 0) {
					treePopup.setSelectedMarkers(paths);
					treePopup.show(e.getComponent(), e.getX(), e.getY());
				}	
				// Show basic popup if right click is pressed
				else if (SwingUtilities.isRightMouseButton(e)) {
					treePopup.showDefault = true;
					treePopup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		tree.setShowsRootHandles(true);
		treeModel = (DefaultTreeModel) tree.getModel();
		// The model's root is the "Areas of Interest" node passed to the tree, so root and top are
		// the same node.
		root = (DefaultMutableTreeNode) treeModel.getRoot();
		treeModel.reload(root);

		renderer = new AOITreeCellRenderer();
		tree.setCellRenderer(renderer);
		renderer.setLeafIcon(markerIcon);

		treeScrollPane = new JScrollPane(tree);
		treePanel.setLayout(new MigLayout("ins 10"));
		treeScrollPane.setBorder(BorderFactory.createEmptyBorder());
		treePanel.add(treeScrollPane, "center, w 95%, h 95%, wrap");

		// First run after one second, then once per second until clean cancels the timer.
		updateTimer.schedule(updateLogBookInfoTask, 1000, 1000);
	}

	/**
	 * Call when the panel is discarded; otherwise the timer thread keeps redrawing and the bus
	 * keeps delivering events to this panel.
	 */
	public void clean() {
		updateTimer.cancel();
		AOIBus.INSTANCE.getBus().unregister(this);
	}

	private DefaultMutableTreeNode insertNodeInto(String nodeName, DefaultTreeModel model,
			DefaultMutableTreeNode toNode) {
		// The child of that name, collapsed or not (another vehicle's or a longer name's node is not it); the AOIs of
		// a folder, without vehicle and tag, go under the root
		DefaultMutableTreeNode node = nodeName.isEmpty() ? toNode : (DefaultMutableTreeNode) Collections.list(toNode.children())
				.stream().filter(n -> n.toString().equals(nodeName)).findFirst().orElse(null);
		// If the current tag name does not already exist create a new node
		if (node == null) {
			node = new DefaultMutableTreeNode(nodeName);
			// New vehicle and tag nodes go after their existing siblings, so groups appear in
			// order of first use.
			model.insertNodeInto(node, toNode, toNode.getChildCount());
		}

		return node;
	}

	public void addNode(AOIObject aoi) {
		aoiToTreeObjects(aoi, true);
	}

	/**
	 * Returns one more than the highest number found in the names of AOIs under tag nodes named
	 * tag, or 1 when there are none.
	 */
	public int getCounterInPath(String tag){

		// The AOIs under the tag nodes of that name of every vehicle: names stay unique in the tree
		Enumeration en = root.depthFirstEnumeration();

		int max = 0;

		while(en.hasMoreElements()){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
			// Level 3 is an AOI leaf below root, vehicle and tag, so the enumeration skips vehicle
			// and tag nodes and the root itself.
			if (node.getLevel() != 3 || !node.getParent().toString().equals(tag))
				continue;
			TreeNode[] treeNodes = node.getPath();

			String nameNode = treeNodes[treeNodes.length - 1].toString();
			String[] splitted = nameNode.split("_");

			try{
			// For "AOI_wreck_4" the third part is "4", so max becomes at least 4.
			int idx = Integer.parseInt(splitted[2]);
			max = Math.max(max, idx);
			}
			catch (Exception e){
				// A name whose third part is missing or not a number counts as its tag node's
				// child count; for example, "AOI+_7" under a tag with 3 children gives 3.
				int idx = node.getParent().getChildCount();
				max = Math.max(max, idx);  
			}
		}

		return max + 1;
	}

	/**
	 * Only waterfall mode takes the synchronized path; the editor modes insert without locking.
	 */
	public void addNode(AOITreeObject aoiTreeObject) {
		if (mode == MODE.WATERFALL){
			addSyncNode(aoiTreeObject);
		}
		else{
			aoiHash.put(aoiTreeObject.getName(), aoiTreeObject);
			addNode(root, aoiTreeObject);	
		}
	}

	public synchronized void addSyncNode(AOITreeObject aoiTreeObject) {
		aoiHash.put(aoiTreeObject.getName(), aoiTreeObject);
		addNode(root, aoiTreeObject);
	}

	/**
	 * Names the object but adds it neither to the tree nor to aoiHash. With a tag whose highest
	 * number is 3, the first call gives "AOI+_4", and a second call before any insertion gives
	 * "AOI+_5" because additionalAOIs has grown.
	 */
	public AOITreeObject addUAOI(AOIObject obj, String tag){
		
		int c = getCounterInPath(tag);
		// Generate default_name_path
		String name = "AOI+_" + (c + additionalAOIs);	
		additionalAOIs++;

		return new AOITreeObject(obj, null, name, tag);
	}

	/**
	 * A user AOI yields one tree object, and a detected AOI yields one per rectangle. With ifNew
	 * false nothing is inserted and the last object built is returned; with ifNew true a detected
	 * AOI returns null.
	 */
	public AOITreeObject aoiToTreeObjects(AOIObject obj, boolean ifNew) {
		AOITreeObject returnObject = null;

		if (obj.aoi_type == AOIObject.AOI_TYPE.USER) {
			SidescanUAOI uaoi = (SidescanUAOI) obj;
			AOIRectangle rect = uaoi.getAOIRectangle();

			int c = getCounterInPath(rect.getTag());
			// Generate default_name_path
			String name = rect.getName().compareTo("") == 0 ? "AOI_" + rect.getTag() + "_" + c : rect.getName();
			rect.setName(name);

			AOITreeObject aoiTreeObject = new AOITreeObject(uaoi, rect, name, rect.getTag());

			if (ifNew) {
				aoiHash.put(name, aoiTreeObject);
				addNode(root, aoiTreeObject);
				returnObject = aoiTreeObject;
			} else
				returnObject = aoiTreeObject;

		}

		else if (obj.aoi_type == AOIObject.AOI_TYPE.DETECTED_ALG) {
			SidescanDAOI daoi = (SidescanDAOI) obj;

			// With ifNew true, each rectangle is inserted before the next one is named, so the
			// counter found for the next one reflects the new leaf.
			for (AOIRectangle rect : daoi.getAOIRectangles().values()) {

				int c = getCounterInPath(rect.getTag());
				// Generate default_name_path
				String name = rect.getName().compareTo("") == 0 ? "DAOI_" + rect.getTag() + "_" + c : rect.getName();
				rect.setName(name);

				AOITreeObject aoiTreeObject = new AOITreeObject(daoi, rect, name, rect.getTag());

				if (ifNew) {
					aoiHash.put(name, aoiTreeObject);
					addNode(root, aoiTreeObject);
				} else
					returnObject = aoiTreeObject;
			}

		}
		
		// The dictionary is serialized on every call, including when ifNew is false and nothing
		// was inserted.
		AOIDictionary.serialize();
		
		return returnObject;
	}

	/**
	 * Creates the vehicle and tag nodes when needed, then always appends a new leaf, so a repeated
	 * name gets a second leaf.
	 */
	private void addNode(DefaultMutableTreeNode top, AOITreeObject obj) {
		String name = obj.getName();
		String tag = obj.getTag();
		String vehicleID = obj.getVehicleID();

		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

		// Auto generate nodes
		DefaultMutableTreeNode vehicleNode = insertNodeInto(vehicleID, model, top);
		DefaultMutableTreeNode tagNode = insertNodeInto(tag, model, vehicleNode);

		DefaultMutableTreeNode aoi = new DefaultMutableTreeNode(name);
		model.insertNodeInto(aoi, tagNode, tagNode.getChildCount());

		// With a saved selection, the path built here holds only the selection's text as a single
		// component, so the view follows that rather than the new leaf.
		if (selectedNode == null)
			tree.scrollPathToVisible(new TreePath(aoi.getPath()));
		else
			tree.scrollPathToVisible(new TreePath(selectedNode.toString()));

		treeScrollPane.getHorizontalScrollBar().setValue(0);
	}

	/**
	 * Matches the node by its full chain of user objects (root, vehicle, tag, name), so a leaf
	 * with the same name under another vehicle or tag is left alone.
	 */
	private void removeNode(DefaultMutableTreeNode top, AOITreeObject obj) {
		if(obj == null)
			return;
		
		String name = obj.getName();
		
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		// The node of the AOI's vehicle, tag and name, collapsed or not
		MutableTreeNode rmNode = (MutableTreeNode) Collections.list(top.depthFirstEnumeration()).stream()
				.filter(n -> Arrays.asList(((DefaultMutableTreeNode) n).getUserObjectPath()).equals(
						Arrays.asList(top.getUserObject(), obj.getVehicleID(), obj.getTag().toString(), name)))
				.findFirst().orElse(null);
		if (rmNode != null)
			model.removeNodeFromParent(rmNode);

		tree.scrollPathToVisible(new TreePath(top.getPath()));

		treeScrollPane.getHorizontalScrollBar().setValue(0);
		// The map entry is dropped even when no matching node was found.
		aoiHash.remove(obj.getName());
	}

	@Subscribe
	public void handleAOIEvent(AOIEvent e) {
		// Events that arrive during init, before the tree exists, are dropped.
		if (root == null)
			return;

		AOIEvent.EVENT ev = e.getCurrentEvent();

		if (ev == AOIEvent.EVENT.UAOI_ADDED || ev == AOIEvent.EVENT.DAOI_ADDED) {
			SwingUtilities.invokeLater(() -> {
				AOIObject obj = (AOIObject) e.getObject();
								
				addNode(obj);

				// Select the inserted object to show the correct image
				DefaultMutableTreeNode aoi = new DefaultMutableTreeNode(obj.getName());
				// The path holds only a detached node carrying the name; valueChanged reads its
				// user object to look the AOI up in aoiHash, and the renderer then highlights the
				// leaf whose text matches.
				tree.setSelectionPath(new TreePath(aoi.getPath()));
			});
		}

		else if (ev == AOIEvent.EVENT.UAOI_REMOVED || ev == AOIEvent.EVENT.DAOI_REMOVED) {
			SwingUtilities.invokeLater(() -> {
				// Parameters needed for removing path in case of several AOIs with the same name
				AOIObject.RemovedAOIObject removedAOIObject = (AOIObject.RemovedAOIObject) e.getObject();
				// Remove from tree
				removeNode(root, removedAOIObject.aoiTreeObject);
				// Remove from dictionary
				AOIObject obj = removedAOIObject.aoiObject;
				// The dictionary is keyed by the AOI object's name, while the tree and aoiHash
				// used the tree object's name.
				AOIDictionary.remove(obj.getName());
				
				repaint();
			});
		}
	}

	/**
	 * Selects by name the same way handleAOIEvent does, then scrolls to the first visible row,
	 * counting from row 0, whose text begins with that name.
	 */
	public void setSelected(AOITreeObject selected) {
		// Select the inserted object to show the correct image
		DefaultMutableTreeNode aoi = new DefaultMutableTreeNode(selected.getName());
		tree.setSelectionPath(new TreePath(aoi.getPath()));
		TreePath path = tree.getNextMatch(selected.getName(), 0, Position.Bias.Forward);

		tree.scrollPathToVisible(path);
		treeScrollPane.getHorizontalScrollBar().setValue(0);
	}

	/**
	 * Called off the Swing thread after a one-second wait. Starting from retries 0, a selection
	 * passes 1 and reselects, the reselection passes 2 and reselects again, and the next passes 3
	 * and stops. The field is never reset, so later calls only wait.
	 */
	private void setSelectedPath(int retries, AOITreeObject selectedObj) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (retries < 3)
			setSelected(selectedObj);

		this.retries = retries;
	}

	public JTree getTree() {
		return tree;
	}

	/**
	 * Guava's event bus calls every subscriber method for the event type, so this and
	 * handleAOIEvent both run for each AOIEvent posted.
	 */
	@Subscribe
	public void handleAOISetEvent(AOIEvent e) {

		Thread thread = new Thread() {
			public void run() {
				updateLogbook(e);
			}
		};

		thread.start();
	}

	class LogInfoTime {
		String type;
		Long time;

		public LogInfoTime(String type, long time) {
			this.type = type;
			this.time = time;
		}
	}

	/**
	 * Integer division truncates: 125000 ms gives 2 "m", and 7200000 ms gives 2 "h". There is no
	 * larger unit, so two days show as 48 "h".
	 */
	private LogInfoTime millisToTime(long millis) {
		long seconds = millis / 1000;

		if (seconds < 60)
			return new LogInfoTime("s", seconds);

		else {
			long minutes = seconds / 60;

			if (minutes < 60)
				return new LogInfoTime("m", minutes);

			else {
				long hours = minutes / 60;
				return new LogInfoTime("h", hours);
			}
		}
	}

	/**
	 * Rebuilds the whole HTML text from the list on each tick, newest entry first, so the ages
	 * advance even when no event arrives.
	 */
	private synchronized void updateLogBookInfo() {
		long current = System.currentTimeMillis();

		String info = "<font face=\"Times New Roman\" size=\"2\" align=\"center\" >";

		for (int i = logbookInfoList.size() - 1; i >= 0; i--) {
			LogbookInfo logbookInfo = logbookInfoList.get(i);

			long saved = logbookInfo.time;
			LogInfoTime diff = millisToTime(Math.abs(saved - current));

			// With 10 entries and addedNewEventCounter 3, indices 7 to 9 are the green ones.
			String str = "<b>" + diff.time + diff.type + " ago" + "</b>&#8195" + logbookInfo.type + "&#8195"
					+ logbookInfo.tag + "<br>";

			// Only the collected amount since the last event is green
			if (i >= logbookInfoList.size() - addedNewEventCounter)
				info += "<span style=\"color:#5BB043\">" + str + "</span>";
			// All other get black
			else
				info += str;
		}

		info += "</font>";

		if (logbookInfoList.size() == 0)
			infoArea.setText(PluginUtils.i18nTranslate("Waiting for detections ..."));
		else
			infoArea.setText(info);

		infoPanelBorder.setTitle("Detections logbook");
		this.repaint();
	}

	/**
	 * Trimming removes exactly as many oldest entries as were just added, and only when the list
	 * then exceeds logbookEntries. For example, 16 entries plus a detection with 3 rectangles
	 * gives 19, and removing 3 leaves 16. A list at or under the cap therefore never ends above
	 * it.
	 */
	private synchronized void updateLogbook(AOIEvent e) {
		// Reset on every event, removals included, so only entries from the latest event are shown
		// green, and after a removal none are.
		addedNewEventCounter = 0;
		AOIEvent.EVENT ev = e.getCurrentEvent();

		if (ev == AOIEvent.EVENT.UAOI_ADDED || ev == AOIEvent.EVENT.DAOI_ADDED) {
			AOIObject obj = (AOIObject) e.getObject();

			if (ev == AOIEvent.EVENT.UAOI_ADDED) {
				SidescanUAOI uobj = (SidescanUAOI) obj;

				logbookInfoList.add(new LogbookInfo(System.currentTimeMillis(), "User", uobj.getTag()));
				addedNewEventCounter++;
			}

			else if (ev == AOIEvent.EVENT.DAOI_ADDED) {
				SidescanDAOI dobj = (SidescanDAOI) obj;

				for (Map.Entry<Long, AOIRectangle> rect : dobj.getAOIRectangles().entrySet()) {
					logbookInfoList.add(new LogbookInfo(System.currentTimeMillis(), "Detector", rect.getValue().getTag()));
					addedNewEventCounter++;
				}
			}
		}

		// Remove the first values
		if (logbookInfoList.size() > logbookEntries)
			for (int i = 0; i < addedNewEventCounter; i++)
				logbookInfoList.remove(0);
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// For a vehicle or tag node, the lookup below normally finds no entry and the method stops
		// there.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
		selectedNode = node.getUserObject();

		if (selectedNode == null)
			return;

		AOITreeObject selectedObj = aoiHash.get(selectedNode.toString());
		if (selectedObj == null)
			return;

		// An empty thumbnail path starts a delayed reselection on a new thread so the AOI's image
		// gets another chance to show.
		if (selectedObj.getAliasParent().getThumbNailPath().compareTo("") == 0) {
			new Thread(() -> {
				setSelectedPath(retries + 1, selectedObj);
			}).start();
		}
	}
}
