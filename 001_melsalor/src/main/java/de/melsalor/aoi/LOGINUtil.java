/*
 * Keeps a user name and password between runs in a properties file under conf, relative to the
 * working directory. login writes both keys, checkSaved reads them back and remove deletes the
 * file.
 */
package de.melsalor.aoi;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import pt.lsts.neptus.NeptusLog;

/**
 * Remembers the Seafloor Portal login for the next start, in conf/aoiLogin.properties.
 * */
public class LOGINUtil {

	private static final String FILE = "conf/aoiLogin.properties";

	/**
	 * Holder for a read-back login; both fields start as empty strings, so callers test for ""
	 * rather than null.
	 */
	public static class LOGIN {
		public String user = "";
		public String pw = "";
	}

	public static void login(String user, String pw) {
		Properties props = new Properties();
		props.setProperty("user", user);
		props.setProperty("pw", pw);
		// The conf directory may not exist yet, and the file could not be created without it.
		new File(FILE).getAbsoluteFile().getParentFile().mkdirs();
		Path path = Paths.get(FILE);
		try {
			// it holds the password: made anew, readable and writable by its owner only, before it is written
			if (path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
				Files.deleteIfExists(path);
				Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
			}
			// FileWriter opens the file made above and truncates it, so its owner-only permissions
			// stay.
			try (Writer out = new FileWriter(FILE)) {
				props.store(out, "Seafloor Portal login");
			}
		} catch (IOException e) {
			// Failures are only logged, so the caller is not told the login was not kept.
			NeptusLog.pub().error("Could not save the login: " + e.getMessage());
		}
	}

	public static void remove() {
		// The result of delete is ignored, so a missing file is no error.
		new File(FILE).delete();
	}

	public static LOGIN checkSaved() {
		LOGIN login = new LOGIN();
		// A missing or unreadable file gives a LOGIN with both fields empty, never null.
		if (!new File(FILE).canRead())
			return login;
		Properties props = new Properties();
		try (Reader in = new FileReader(FILE)) {
			props.load(in);
			login.user = props.getProperty("user", "");
			login.pw = props.getProperty("pw", "");
		} catch (IOException e) {
			NeptusLog.pub().error("Could not read the saved login: " + e.getMessage());
		}
		return login;
	}
}
