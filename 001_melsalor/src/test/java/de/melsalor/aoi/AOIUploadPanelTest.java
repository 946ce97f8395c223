package de.melsalor.aoi;

import static de.melsalor.aoi.EditorHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.xmlrpc.webserver.WebServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.eventbus.Subscribe;

import standins.SeafloorPortal;

/** The Seafloor Portal jobs of the editor, against the portal stand-in. */
public class AOIUploadPanelTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** Unique per run: the upload status outlives the run. */
	static final String ID = "auv1_20240103_120000000_20240103_120010000_300_" + System.currentTimeMillis();
	static WebServer portal;
	static File portalDir, swuDir;
	static AOIEditorWorkspace editor;
	/**
	 * Set by the bus subscriber and read by the polling in waitFor, so the field is volatile.
	 */
	static volatile UpdateModelEvent update;

	@BeforeClass
	public static void start() throws Exception {
		portalDir = tmp.newFolder("portal");
		File models = new File(portalDir, "models/Public");
		models.mkdirs();
		Files.writeString(new File(models, "v7.pt").toPath(), "weights");
		Files.writeString(new File(models, "v7.swu").toPath(), "update image");
		int port = freePort();
		// These credentials are the ones login() types.
		portal = SeafloorPortal.start(port, portalDir, "diver", "pw7");
		// Any saved login is removed, so the panel asks for a login.
		LOGINUtil.remove();
		swuDir = tmp.newFolder("swu");
		writeConf(tmp.newFolder("out"), freePort(), "URL", "http://localhost:" + port,
				"Model SWU Download directory", swuDir.getPath());
		editor = openEditor();
		// Keeps the last UpdateModelEvent so the test can check the file it names.
		AOIBus.INSTANCE.getBus().register(new Object() {
			@Subscribe
			public void updateModel(UpdateModelEvent e) {
				update = e;
			}
		});
	}

	@AfterClass
	public static void stop() {
		close(editor);
		portal.shutdown();
		// The saved login is removed again, so later classes start logged out.
		LOGINUtil.remove();
	}

	/** The model list on screen once it shows the one model with that status. */
	static AOIEditorModelStatusPanel models(String status) {
		// The value is settled so that a list about to be swapped by the panel's re-init is not
		// returned.
		return settled(() -> find(AOIEditorModelStatusPanel.class, p -> p.isShowing()
				&& p.getTable().getRowCount() == 1 && status.equals(p.getTable().getValueAt(0, 1))));
	}

	static AbstractButton updateButton() {
		return find(AbstractButton.class, b -> "Update".equals(b.getText()) && b.isShowing());
	}

	/** Logs in to the portal as diver on the login panel shown. */
	static void login() throws Exception {
		JTextField user = waitFor(() -> find(JTextField.class, f -> f.isShowing() && !(f instanceof JPasswordField)));
		onEdt(() -> {
			user.setText("diver");
			find(JPasswordField.class, Component::isShowing).setText("pw7");
		});
		click("Login");
	}

	/** Login (remembered), the model list, download and update of a model, upload of the selected areas. */
	@Test
	public void portalJobs() throws Exception {
		click("Open Model Update Panel");
		login();
		AOIEditorModelStatusPanel list = models("Available");
		assertEquals("v7", list.getTable().getValueAt(0, 0));
		assertEquals("diver", LOGINUtil.checkSaved().user);

		// the next start of the panel logs in by itself
		File dir = openFolder(tmp.newFolder(), ID);
		selectTool("Select for upload");
		// The restarted panel must show a different list instance than the first one.
		AOIEditorModelStatusPanel next = waitFor(() -> models("Available") != list ? models("Available") : null);

		// the panel's second init may swap the model list just clicked: select and download until asked to update
		JTable table = next.getTable();
		// Up to 3 attempts, each waiting up to 50 × 100 ms = 5 s for the Update button.
		for (int attempt = 0; attempt < 3 && updateButton() == null; attempt++) {
			AOIEditorModelStatusPanel shown = models("Available");
			table = shown.getTable();
			Rectangle cell = table.getCellRect(0, 0, true);
			// The press selects row 0 before Download is clicked.
			mouse(table, MouseEvent.MOUSE_PRESSED, cell.x + 2, cell.y + 2);
			onEdt(() -> shown.getDownloadMenu().doClick());
			for (int i = 0; i < 50 && updateButton() == null; i++)
				Thread.sleep(100);
		}
		click("Update");
		waitFor(() -> update);
		assertEquals("update image", Files.readString(update.getFilePath().toPath()));
		assertEquals(new File(swuDir, "model-update_v7.swu"), update.getFilePath());
		assertEquals("weights", Files.readString(new File(swuDir, "v7.pt").toPath()));
		assertEquals("Downloaded", table.getValueAt(0, 1));

		click("Select all areas");
		click("Upload");
		File uploaded = new File(portalDir, "uploads/1");
		// The upload lands in uploads/1 of the portal folder once it holds three files.
		waitFor(() -> uploaded.list() != null && uploaded.list().length == 3);
		String json = read(new File(uploaded, ID + ".json"));
		assertTrue(json, json.contains("\"label\":\"rock\""));
		waitFor(() -> uploadStatus("Uploaded"));

		// an area whose image cannot be read is not uploaded
		assertTrue(new File(dir, ID + ".png").delete());
		click("Upload");
		waitFor(() -> uploadStatus("Failed"));

		// logged out and in again, with a model whose name has a comma: the list shows the others, and one Download
		// is one download, which fails when the model cannot be saved
		new File(portalDir, "models/Old, archived").mkdirs();
		Files.writeString(new File(portalDir, "models/Old, archived/v1.pt").toPath(), "old weights");
		Files.delete(new File(swuDir, "model-update_v7.swu").toPath());
		Files.delete(new File(swuDir, "v7.pt").toPath());
		// A directory in place of v7.pt makes saving the download fail.
		new File(swuDir, "v7.pt").mkdir();
		click("Logout");
		login();
		AOIEditorModelStatusPanel relisted = models("Available");
		// No progress bar means the list has finished loading before a row is clicked.
		waitFor(() -> find(JProgressBar.class, Component::isShowing) == null);
		Rectangle cell = relisted.getTable().getCellRect(0, 0, true);
		mouse(relisted.getTable(), MouseEvent.MOUSE_PRESSED, cell.x + 2, cell.y + 2);
		onEdt(() -> relisted.getDownloadMenu().doClick());
		Predicate<JOptionPane> saveError = o -> String.valueOf(o.getMessage()).startsWith("Could not save");
		waitFor(() -> find(JOptionPane.class, saveError));
		// Time for a second error dialog to appear if one Download started two downloads.
		Thread.sleep(1000);
		List<Window> errors = Arrays.stream(Window.getWindows())
				.filter(w -> w.isShowing() && find(w, JOptionPane.class, saveError) != null).collect(Collectors.toList());
		assertEquals(1, errors.size());
		// A failed download leaves the model as Available.
		assertEquals("Available", relisted.getTable().getValueAt(0, 1));
		onEdt(() -> errors.forEach(Window::dispose));
	}

	static boolean uploadStatus(String status) {
		return find(AOIEditorUploadStatusPanel.class, p -> {
			for (int row = 0; row < p.getTable().getRowCount(); row++)
				if (ID.equals(p.getTable().getValueAt(row, 0)) && status.equals(p.getTable().getValueAt(row, 1)))
					return true;
			return false;
		}) != null;
	}
}
