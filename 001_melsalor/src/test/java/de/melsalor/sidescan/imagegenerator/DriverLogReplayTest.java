/*
 * Runs the live generator against a recorded log of 25 pings, 100 ms apart. It checks that the log
 * is replayed no faster than it was recorded, that the driver stops by itself when the log ends,
 * and that exactly one image is written. The Driver and Generator settings files are written
 * before the start and put back after each test, when the web server that Driver started is also
 * stopped.
 */
package de.melsalor.sidescan.imagegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.melsalor.TestSupport;
import pt.lsts.imc.IMCMessage;
import spark.Spark;

public class DriverLogReplayTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Map<File, byte[]> conf;

	/**
	 * Spark.awaitStop blocks until the server is down, so a later test can bind a port again
	 * before the settings files saved at test start are written back.
	 */
	@After
	public void restore() throws Exception {
		Spark.stop();
		Spark.awaitStop();
		DriverTest.restoreConf(conf);
	}

	@Test
	public void replaysTheLogInRealTimeAndEndsWithIt() throws Exception {
		conf = DriverTest.saveConf();
		List<IMCMessage> pings = new ArrayList<>();
		for (int i = 0; i < 25; i++) // 2.5 s
			pings.addAll(List.of(GeneratorTest.ping(GeneratorTest.T0 + i * 100, i, 30, 60)));
		File log = TestSupport.writeLog(tmp.getRoot(), pings.toArray(new IMCMessage[0]));
		// Both sockets bind to free ports and are closed again before Driver starts, so Driver can
		// bind the first one itself; nothing listens on the second, which serves only as the
		// detector port.
		try (ServerSocket s = new ServerSocket(0); ServerSocket free = new ServerSocket(0)) {
			DriverServerTest.store(Driver.class, "Local Server Port", "" + s.getLocalPort(), "Object Detector Port",
					"" + free.getLocalPort(), "Side-scan Data Source", "SDS_LOG", "Log File", log.getPath());
		}
		// The expected image covers pings 2 to 21: 20 rows, matching the height of 20 set here.
		DriverServerTest.store(Generator.class, "Image Height [px]", "20", "Generation Step [number of lines]", "10");
		GlobalConfig.getInstance().outputDirectory = tmp.newFolder("images");
		GlobalContext.getInstance().setPaused(false);

		long start = System.currentTimeMillis();
		Thread driver = new Thread(() -> Driver.main(new String[0]));
		driver.start();
		// The join is bounded to 15 s; if the thread is still alive after that, Driver did not end
		// when the log did.
		driver.join(15000);
		assertFalse(driver.isAlive());
		// The first and last of the 25 pings are 24 × 100 = 2400 ms apart, so a replay in real
		// time cannot finish sooner than that.
		assertTrue(System.currentTimeMillis() - start >= 2400); // not faster than the log

		// one image, cut after 21 pings: the rest ended with the log
		File dayDir = new File(GlobalConfig.getInstance().outputDirectory,
				GlobalConfig.getInstance().vehicleName + "/20240514");
		String[] pngs = dayDir.list((d, name) -> name.endsWith(".png"));
		assertEquals(1, pngs.length);
		Map<String, Object> id = Util.parseImageId(pngs[0]);
		assertEquals(GeneratorTest.T0 + 200, id.get(Util.START_TIME_KEY));
		assertEquals(GeneratorTest.T0 + 2100, id.get(Util.END_TIME_KEY));
	}
}
