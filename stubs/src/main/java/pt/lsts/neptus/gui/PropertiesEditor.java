// Stand-in for Neptus's properties editor (pt.lsts.neptus.gui): a modal l2fprod property sheet dialog.
package pt.lsts.neptus.gui;

import java.awt.BorderLayout;
import java.awt.Dialog.ModalityType;
import java.awt.FlowLayout;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertyEditorRegistry;
import com.l2fprod.common.propertysheet.PropertyRendererRegistry;
import com.l2fprod.common.propertysheet.PropertySheet;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import pt.lsts.neptus.i18n.I18n;
import pt.lsts.neptus.util.GuiUtils;

public class PropertiesEditor {

	private static final PropertyRendererRegistry RENDERERS = new PropertyRendererRegistry();

	public static PropertyEditorRegistry getPropertyEditorRegistry() {
		return PropertyEditorRegistry.INSTANCE;
	}

	public static PropertyRendererRegistry getPropertyRendererRegistry() {
		return RENDERERS;
	}

	public static boolean editProperties(PropertiesProvider provider, boolean editable) {
		return editProperties(provider, null, editable);
	}

	/**
	 * Shows the provider's properties in a modal dialog. OK hands them back through setProperties, unless
	 * getPropertiesErrors finds errors, which are shown instead. Swing's work is done on its event thread.
	 * @return true when the dialog was cancelled
	 */
	public static boolean editProperties(PropertiesProvider provider, Window parent, boolean editable) {
		if (!SwingUtilities.isEventDispatchThread()) {
			boolean[] cancelled = { true };
			try {
				SwingUtilities.invokeAndWait(() -> cancelled[0] = editProperties(provider, parent, editable));
			} catch (InterruptedException | InvocationTargetException e) {
				throw new IllegalStateException(e);
			}
			return cancelled[0];
		}
		JDialog dialog = new JDialog(parent, provider.getPropertiesDialogTitle(), ModalityType.APPLICATION_MODAL);
		PropertySheetPanel psp = new PropertySheetPanel();
		psp.setEditorFactory(getPropertyEditorRegistry());
		psp.setRendererFactory(getPropertyRendererRegistry());
		psp.setMode(PropertySheet.VIEW_AS_CATEGORIES);
		psp.setDescriptionVisible(true);
		psp.setProperties(provider.getProperties());
		psp.getTable().setEnabled(editable);

		boolean[] cancelled = { true };
		JButton ok = new JButton(I18n.text("OK"));
		ok.addActionListener(e -> {
			psp.getTable().commitEditing();
			Property[] properties = psp.getProperties();
			String[] errors = provider.getPropertiesErrors(properties);
			if (errors != null && errors.length > 0) {
				GuiUtils.errorMessage(dialog, provider.getPropertiesDialogTitle(), String.join("\n", errors));
				return;
			}
			provider.setProperties(properties);
			cancelled[0] = false;
			dialog.dispose();
		});
		JButton cancel = new JButton(I18n.text("Cancel"));
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		dialog.getContentPane().add(psp, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(500, 450);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		return cancelled[0];
	}
}
