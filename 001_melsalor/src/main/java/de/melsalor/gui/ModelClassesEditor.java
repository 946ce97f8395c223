/*
 * Property editor for ModelClasses that shows the value as read-only text with a button beside it.
 * The button builds a new ModelClasses from the current one and edits it in a table inside a modal
 * dialog. Only when the dialog ends with OK are the edited values written back with set and the
 * text refreshed. ModelClassesTableModel maps each class to a row, and ModelClassesEditorPanel
 * records which button closed the dialog.
 */
package de.melsalor.gui;

import com.l2fprod.common.beans.editor.AbstractPropertyEditor;
import com.l2fprod.common.beans.editor.FixedButton;
import com.l2fprod.common.swing.LookAndFeelTweaks;

import de.melsalor.sidescan.imagegenerator.ModelClasses;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import pt.lsts.neptus.util.GuiUtils;

public class ModelClassesEditor extends AbstractPropertyEditor {

    /**
     * Table model with one row per model class and columns Enabled, Label and Threshold, reading
     * and writing the ModelClass fields directly.
     */
    public static class ModelClassesTableModel extends AbstractTableModel {

        private ModelClasses modelClasses;
        private String[] columnNames =
                new String[] { "Enabled", "Label", "Threshold" };
        /**
         * The column classes make JTable render Enabled as a checkbox and edit Threshold as a
         * number.
         */
        private Class[] columnClasses = new Class[] { Boolean.class, String.class, Double.class };

        public ModelClassesTableModel(ModelClasses modelClasses) {
            this.modelClasses = modelClasses;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        @SuppressWarnings("unchecked")
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columnClasses[columnIndex];
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only Enabled and Threshold are editable; labels are fixed in the table.
            return columnIndex == 0 ? true : columnIndex == 2 ? true : false;
        }

        @Override
        public int getRowCount() {
            return modelClasses.getSize();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            ModelClasses.ModelClass modelClass = modelClasses.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return modelClass.enabled;
                case 1:
                    return modelClass.label;
                case 2:
                    return modelClass.threshold;
                default:
                    return null;
            }
        }

        /**
         * Values are cast to the type given by getColumnClass, so the table must supply a Boolean
         * for column 0 and a Double for column 2.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            ModelClasses.ModelClass modelClass = modelClasses.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    modelClass.enabled = (Boolean) aValue;
                    break;
                case 1:
                    modelClass.label = (String) aValue;
                    break;
                case 2:
                    modelClass.threshold = (Double) aValue;
                default:
                    break;
            }
        }
    };

    /**
     * Dialog content holding the table plus OK and Cancel. Both buttons hide and dispose the
     * dialog set through setParent, so setParent must be called before it is shown.
     */
    private static class ModelClassesEditorPanel extends JPanel {
        private ModelClasses modelClasses;
        /**
         * Stays false unless OK is pressed, so closing the window with its close control counts as
         * cancel.
         */
        private boolean isOk;
        private Dialog parent;

        private JTable modelClassesTable = new JTable();

        private JButton okButton = new JButton("OK");
        private JButton cancelButton = new JButton("Cancel");

        public ModelClassesEditorPanel(ModelClasses modelClasses) {
            // The fixed 350 by 450 size becomes the preferred size that showDialog uses for the
            // dialog.
            super(new MigLayout("fill, w 350!, h 450px!"));
            this.modelClasses = modelClasses;

            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    isOk = true;
                    parent.setVisible(false);
                    parent.dispose();
                }
            });

            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    isOk = false;
                    parent.setVisible(false);
                    parent.dispose();
                }
            });

            add(new JScrollPane(modelClassesTable), "grow, sx 2, wrap");
            add(okButton, "sx 2, split 3, tag right");
            add(cancelButton, "tag right");

            modelClassesTable.setModel(new ModelClassesTableModel(modelClasses));
        }

        public void setParent(Dialog dialog) {
            parent = dialog;
        }

        public boolean isOk() {
            return isOk;
        }
    }

    /**
     * The instance passed to setValue; OK writes the edited values into this same object.
     */
    private ModelClasses modelClasses;

    protected JTextField textField;
    private JButton button;

    public ModelClassesEditor() {
        textField = new JTextField();
        button = new FixedButton();

        textField.setEditable(false);

        editor = new JPanel(new BorderLayout(0, 0));

        ((JPanel) editor).add(textField, BorderLayout.CENTER);
        ((JPanel) editor).add(button, BorderLayout.EAST);

        textField.setBorder(LookAndFeelTweaks.EMPTY_BORDER);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The table edits a new ModelClasses built from the current value, so Cancel
                // leaves the current value unchanged.
                ModelClassesEditorPanel panel =
                        new ModelClassesEditorPanel(new ModelClasses(modelClasses));
                Dialog dialog = showDialog("Model classes", editor, panel);
                panel.setParent(dialog);
                // The dialog is modal, so this call blocks until it closes and isOk is read
                // afterwards.
                dialog.setVisible(true);
                if (panel.isOk()) {
                    modelClasses.set(panel.modelClasses);
                    updateEditor();
                }
            }
        });
    }

    /**
     * Returns a new ModelClasses built from the held one rather than the held instance itself.
     */
    public Object getValue() {
        return new ModelClasses(modelClasses);
    }

    public void setValue(Object value) {
        // Values of any other type are ignored and the text is not updated.
        if (value instanceof ModelClasses) {
            this.modelClasses = (ModelClasses) value;
            updateEditor();
        }
    }

    public void updateEditor() {
        textField.setText(modelClasses.toString());
    }

    /**
     * Builds an undisposed dialog around the given contents, centred on the owning window. It is
     * document-modal when a window owns the parent component and application-modal when there is
     * none.
     */
    private JDialog showDialog(String title, Component parentComponent, JComponent contents) {
        Window window =
                parentComponent == null ? null : SwingUtilities.windowForComponent(parentComponent);

        final JDialog dialog = new JDialog(window);
        dialog.setTitle(title);
        dialog.setSize(contents.getPreferredSize());
        dialog.setLayout(new BorderLayout());
        dialog.getContentPane().add(contents, BorderLayout.CENTER);

        // Closing through the window frame hides and disposes the dialog like the buttons do, but
        // leaves isOk untouched.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });

        GuiUtils.centerParent(dialog, window);
        dialog.setModalityType((window != null) ? Dialog.ModalityType.DOCUMENT_MODAL
                : Dialog.ModalityType.APPLICATION_MODAL);

        return dialog;
    }
}
