// Stand-in for Neptus's file helpers (pt.lsts.neptus.util).
package pt.lsts.neptus.util;

import java.io.File;

public class FileUtil {

	/** The extension without the dot, or "" when the name has none. */
	public static String getFileExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot <= 0 ? "" : name.substring(dot + 1);
	}

	/** The file's path with its extension replaced (or added). */
	public static String replaceFileExtension(File file, String extension) {
		String path = file.getPath();
		String ext = getFileExtension(file);
		return (ext.isEmpty() ? path : path.substring(0, path.length() - ext.length() - 1)) + "." + extension;
	}
}
