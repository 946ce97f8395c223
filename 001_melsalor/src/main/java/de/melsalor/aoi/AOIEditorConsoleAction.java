/*
 * Provides the console action labelled Object Detection; each invocation opens a separate editor
 * window in global mode, which is disposed when closed.
 */
package de.melsalor.aoi;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import pt.lsts.neptus.console.actions.ConsoleAction;
import pt.lsts.neptus.i18n.I18n;

public class AOIEditorConsoleAction extends ConsoleAction {
    public AOIEditorConsoleAction() {
        super(I18n.text("Object Detection"), null, I18n.text("Object Detection Editor"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFrame jaf = new AOIEditorWorkspace(AOIEditorWorkspace.TYPE.GLOBAL);
        jaf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        jaf.setVisible(true);
    }
}
