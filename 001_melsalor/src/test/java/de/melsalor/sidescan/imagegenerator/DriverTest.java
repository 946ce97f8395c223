/*
 * Runs Driver.main in export mode (-l with a log folder), both in this JVM and as a child process,
 * and checks the PNG, JSON and timeGeo files it writes under the log's
 * mra/image_generator/<vehicle>/<day> folder. saveConf and restoreConf, which the other driver
 * tests also use, keep the conf/ settings files unchanged across tests. Before each test the
 * Generator settings file is deleted, so each export starts from that class's defaults. With -s,
 * Driver opens settings dialogs, which the test answers through TestSupport.press.
 */
package de.melsalor.sidescan.imagegenerator;

import static de.melsalor.TestSupport.find;
import static de.melsalor.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import pt.lsts.imc.IMCMessage;

public class DriverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Map<File, byte[]> conf;

	/** The generator's settings files as they are, to be put back afterwards. */
	static Map<File, byte[]> saveConf() throws Exception {
		Map<File, byte[]> saved = new HashMap<>();
		for (Class<?> c : new Class<?>[] { Driver.class, Generator.class, GlobalConfig.class, SharedConfig.class }) {
			File f = new File("conf/" + c.getName() + ".default.properties");
			saved.put(f, f.exists() ? Files.readAllBytes(f.toPath()) : null);
		}
		return saved;
	}

	static void restoreConf(Map<File, byte[]> saved) throws Exception {
		for (Map.Entry<File, byte[]> e : saved.entrySet())
			if (e.getValue() == null)
				e.getKey().delete();
			else
				Files.write(e.getKey().toPath(), e.getValue());
	}

	@Before
	public void saveSettings() throws Exception {
		conf = saveConf();
		new File("conf/" + Generator.class.getName() + ".default.properties").delete();
	}

	@After
	public void restoreSettings() throws Exception {
		restoreConf(conf);
	}

	/** A log folder holding Data.lsf.gz: 40 pings, 100 ms apart, from 2024-05-14 10:00 UTC. */
	File writeLog() throws Exception {
		File dir = tmp.newFolder("log");
		// The messages are written as serialized Java objects into a gzip stream named
		// Data.lsf.gz.
		try (ObjectOutputStream out = new ObjectOutputStream(
				new GZIPOutputStream(new FileOutputStream(new File(dir, "Data.lsf.gz"))))) {
			for (int i = 0; i < 40; i++)
				for (IMCMessage m : GeneratorTest.ping(GeneratorTest.T0 + i * 100, i, 30, 60))
					out.writeObject(m);
		}
		return dir;
	}

	/** The one image exported from the log: its id, after checking that its JSON and timeGeo are there. */
	static String exportedImage(File log) throws Exception {
		File day = new File(log, "mra/image_generator/" + GlobalConfig.getInstance().vehicleName + "/20240514");
		String[] pngs = day.list((d, name) -> name.endsWith(".png"));
		assertEquals(1, pngs.length);
		String id = pngs[0].replace(".png", "");
		// An exported image's JSON holds only "{}".
		assertEquals("{}", new String(Files.readAllBytes(new File(day, id + ".json").toPath())));
		List<String> timeGeo = Files.readAllLines(new File(day, id + ".timeGeo").toPath());
		// The last timeGeo line must start with "1.00000 " followed by the image's start time.
		assertTrue(timeGeo.get(timeGeo.size() - 1).startsWith("1.00000 " + Util.parseImageId(id).get(Util.START_TIME_KEY)));
		return id;
	}

	static int exportedHeight(File log, String id) throws Exception {
		File day = new File(log, "mra/image_generator/" + GlobalConfig.getInstance().vehicleName + "/20240514");
		BufferedImage image = ImageIO.read(new File(day, id + ".png"));
		return image.getHeight();
	}

	@Test
	public void exportsALog() throws Exception {
		File log = writeLog();
		Driver.main(new String[] { "-l", log.getPath() });

		String id = exportedImage(log);
		assertEquals(GeneratorTest.T0, Util.parseImageId(id).get(Util.START_TIME_KEY));
		assertEquals(GeneratorTest.T0 + 3900, Util.parseImageId(id).get(Util.END_TIME_KEY));
		assertEquals(40, exportedHeight(log, id)); // a ping a row, as the vehicle did not move
	}

	@Test
	public void anExportOfAFolderWithoutALogEnds() throws Exception {
		// The child JVM gets the same class path and runs with the temporary folder as its working
		// directory. If the export hangs, waitFor gives up after 30 s and the process is killed,
		// so the test fails instead of blocking the run.
		Process driver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Driver.class.getName(), "-l", tmp.newFolder("nolog").getPath())
				.directory(tmp.getRoot()).inheritIO().start();
		boolean ended = driver.waitFor(30, TimeUnit.SECONDS);
		driver.destroyForcibly();
		assertTrue(ended);
	}

	@Test
	public void settingsSavedInTheDialogsAreUsedByTheNextStart() throws Exception {
		List<String> titles = new ArrayList<>();
		// A Vector is used because presser threads add to this list from other threads.
		List<Thread> hands = new Vector<>();
		// Each dialog is recorded by its title and has its image height set to 16 if it has that
		// property. For the first three dialogs, a presser for the following one is armed before
		// this one closes.
		Consumer<Container> user = new Consumer<>() {
			@Override
			public void accept(Container dialog) {
				titles.add(((JDialog) dialog).getTitle());
				for (Property p : find(dialog, PropertySheetPanel.class).getProperties())
					if (p.getName().equals("Image Height [px]"))
						p.setValue(16);
				if (titles.size() < 4)
					hands.add(press("OK", this)); // the next dialog, awaited before this one is closed
			}
		};
		hands.add(press("OK", user));
		File log = writeLog();
		Driver.main(new String[] { "-s", "-l", log.getPath() });
		// Waits for the last presser thread armed for the dialogs.
		hands.get(hands.size() - 1).join(5000);

		assertEquals(List.of("GlobalConfig properties", "SharedConfig properties", "Driver properties",
				"Generator properties"), titles);
		// The export must use the height saved in the dialog, 16 rather than 40 rows.
		assertEquals(16, exportedHeight(log, exportedImage(log)));
	}
}
