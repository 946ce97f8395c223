/*
 * Property editor that offers the model names from SharedConfig in a combo box, preselecting the
 * configured active model. The list is read once in the constructor, and the selected item is the
 * editor's value.
 */
package de.melsalor.gui;

import com.l2fprod.common.beans.editor.AbstractPropertyEditor;
import com.l2fprod.common.swing.LookAndFeelTweaks;

import de.melsalor.sidescan.imagegenerator.SharedConfig;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ActiveModelEditor extends AbstractPropertyEditor {

    private JComboBox comboBox;

    public ActiveModelEditor() {

        // Models added to SharedConfig after construction do not appear until a new editor is
        // created.
        ArrayList<String> models = SharedConfig.getInstance().getAvailableModelList();

        this.comboBox = new JComboBox<>(models.toArray());
        this.comboBox.setSelectedItem(SharedConfig.getInstance().getActiveModel());
        this.comboBox.setBorder(LookAndFeelTweaks.EMPTY_BORDER);
        this.comboBox.setVisible(true);
        editor = new JPanel(new BorderLayout(0, 0));
        ((JPanel) this.editor).add(comboBox, BorderLayout.CENTER);
    }

    @Override
    public Object getValue() {
        return this.comboBox.getSelectedItem();
    }

    /**
     * Values that are not Strings are ignored and the current selection stays.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof String) {
            this.comboBox.setSelectedItem(value);
        }
    }
}
