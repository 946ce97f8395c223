/*
 * Frame of 1000 by 400 pixels, centred on screen, that holds a single AOIEditorPanel. Only GLOBAL
 * frames hook window closing so that the panel's sub-panel is cleaned up.
 */
package de.melsalor.aoi;

import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import pt.lsts.neptus.util.GuiUtils;
import pt.lsts.neptus.util.conf.ConfigFetch;

public class AOIEditorWorkspace extends JFrame {
	public enum TYPE {
		CONSOLE,
		GLOBAL
	}
	
	AOIEditorPanel aoiEditorPanel = null;
	public TYPE type = TYPE.GLOBAL;

	public AOIEditorWorkspace(TYPE type) {
		setSize(1000, 400);
		setIconImage(Toolkit.getDefaultToolkit().getImage(ConfigFetch.class.getResource("/images/neptus-icon.png")));
		GuiUtils.centerOnScreen(this);
		this.type = type;
		aoiEditorPanel = new AOIEditorPanel(this);
		add(aoiEditorPanel);
		setTitle("AOI Editor");
		
		if(type == TYPE.GLOBAL) {
			addWindowListener(new WindowAdapter() {
	    		@Override
	    		public void windowClosing(WindowEvent e) {
	    			aoiEditorPanel.cleanSubPanel();
	    		}
	    	});
		}
		
	}//AOIEditorWorkspace
	
	 /**
	  * Restores an iconified frame first, so bringing it to the front also makes it visible.
	  */
	 @Override
     public void toFront() {
          if (getExtendedState() == ICONIFIED) {
               setExtendedState(NORMAL);
          }
          super.toFront();
     }//toFront
	 
	 public AOIEditorPanel getPanel() {
		 return aoiEditorPanel;
	 }
}//class AOIEditorWorkspace
