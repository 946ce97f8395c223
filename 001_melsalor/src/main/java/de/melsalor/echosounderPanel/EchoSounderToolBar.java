/*
 * Builds the echosounder panel's toolbar and turns its buttons into calls on that panel. Info,
 * Measure and Mark form an exclusive group that sets the interaction mode, Zoom toggles on its
 * own, and Config opens the panel's settings object in a properties editor. Every click on a mode
 * or zoom button recomputes both the mode and the zoom state from all the buttons.
 */
package de.melsalor.echosounderPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import pt.lsts.neptus.gui.PropertiesEditor;
import pt.lsts.neptus.i18n.I18n;

public class EchoSounderToolBar extends JToolBar {
    private static final long serialVersionUID = 1L;
    private EchoSounderPanel panel;

    private ButtonGroup bgroup = new ButtonGroup();
    private JToggleButton btnMeasure = new JToggleButton(I18n.text("Measure"));
    private JToggleButton btnInfo = new JToggleButton(I18n.text("Info"));
    private JToggleButton btnZoom = new JToggleButton(I18n.text("Zoom"));
    private JToggleButton btnMark = new JToggleButton(I18n.text("Mark"));

    JButton btnConfig = new JButton(new AbstractAction(I18n.textc("Config", "Configuration")) {
        private static final long serialVersionUID = -878895322319699542L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!PropertiesEditor.editProperties(panel.config, SwingUtilities.getWindowAncestor(panel), true)) {
                panel.config.saveProps();
            }     
        }
    });
    
    ActionListener alMode = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            // NONE remains only when no group button is selected. Because the three buttons share
            // a ButtonGroup, at most one of the checks below matches.
            EchoSounderPanel.InteractionMode imode = EchoSounderPanel.InteractionMode.NONE;
            if(btnInfo.isSelected())
                imode = EchoSounderPanel.InteractionMode.INFO;
            if(btnMark.isSelected())
                imode = EchoSounderPanel.InteractionMode.MARK;
            if(btnMeasure.isSelected())
                imode = EchoSounderPanel.InteractionMode.MEASURE;
            
            panel.setInteractionMode( imode );
            // Zoom is sent on every click, including group clicks, so the panel always receives
            // both states together.
            panel.setZoom(btnZoom.isSelected()); 
        }
    };
    
    public EchoSounderToolBar(EchoSounderPanel panel, boolean isMRA){
        this.panel = panel;
        buildToolbar(isMRA);
    }
    
    private void buildToolbar(boolean isMRA){
        // Info starts selected, but the panel receives no mode until the first click.
        btnInfo.setSelected(true);
        bgroup.add(btnInfo);
        bgroup.add(btnMeasure); 
        bgroup.add(btnMark); 

        add(btnInfo);
        add(btnMeasure);
        // Without MRA, the Mark button stays in the group and keeps its listener but is never
        // shown, so MARK cannot be chosen.
        if (isMRA)
            add(btnMark);
        add(btnZoom);
        addSeparator();
        addSeparator();        
        
        add(btnConfig);
        
        btnInfo.addActionListener(alMode);
        btnZoom.addActionListener(alMode);
        btnMeasure.addActionListener(alMode);  
        btnMark.addActionListener(alMode);
    }
}
