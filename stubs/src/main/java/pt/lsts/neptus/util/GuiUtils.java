// Stand-in for Neptus's GUI helpers (pt.lsts.neptus.util).
package pt.lsts.neptus.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class GuiUtils {

	/** Accepts folders and the files with the extension. */
	public static FileFilter getCustomFileFilter(String description, String extension) {
		return new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
			}

			@Override
			public String getDescription() {
				return description;
			}
		};
	}

	public static void errorMessage(Component parent, String title, String message) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void errorMessage(Component parent, String message) {
		errorMessage(parent, "Error", message);
	}

	public static void centerOnScreen(Window window) {
		window.setLocationRelativeTo(null);
	}

	public static void centerParent(JDialog dialog, Window parent) {
		dialog.setLocationRelativeTo(parent);
	}

	/** A format with a dot for decimals, no grouping and at most that many decimals. */
	public static NumberFormat getNeptusDecimalFormat(int fractionDigits) {
		DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
		format.setMaximumFractionDigits(fractionDigits);
		return format;
	}

	/** Shows the component in a new frame. */
	public static JFrame testFrame(JComponent component, String title) {
		JFrame frame = new JFrame(title);
		frame.getContentPane().add(component, BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}
}
