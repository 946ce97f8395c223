package de.melsalor.export;

import static de.melsalor.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.mra.exporters.MraSwingWorker;
import pt.lsts.neptus.util.llf.LsfLogSource;

/**
 * Exports a temporary root holding two log folders. One has a plain Data.lsf; the other has only
 * Data.lsf.gz.
 */
public class BatchCsvExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The exporter saves its settings to this file. It is deleted before each test so saved
	 * settings never carry over, and so a cancelled dialog can be shown to write none.
	 */
	private final File conf = new File("conf/" + BatchCsvExporter.class.getName() + ".default.properties");
	private File logA, logB;

	/**
	 * Records every progress value. With cancelAtProgress it reports cancelled once the first
	 * progress value has arrived, so the exporter stops after one step.
	 */
	private static class Worker extends MraSwingWorker {
		final List<Integer> progress = new ArrayList<>();
		boolean cancelAtProgress;

		@Override
		public boolean isCancelled() {
			return cancelAtProgress && !progress.isEmpty();
		}

		@Override
		public void setProgressPercentage(int percentage) {
			progress.add(percentage);
		}
	}

	@Before
	public void setUp() throws Exception {
		conf.delete();
		logA = new File(tmp.getRoot(), "2024/a");
		writeLog(logA, entity(3, "Navigation"), entity(5, "Sidescan"),
				msg(new EstimatedState(), 3, 100.25, "depth", 1.5, "lat", 0.9),
				msg(new EstimatedState(), 3, 101.5, "depth", 2.5, "lat", 0.9),
				msg(new SonarData(), 5, 102, "bits_per_point", 8, "data", new byte[] { 1, 2 }),
				msg(new IMCMessage("Distance"), 9, 103, "value", 4.5));
		// the second log folder holds its log gzipped only
		logB = new File(tmp.getRoot(), "2024/b");
		File lsf = writeLog(logB, msg(new IMCMessage("Distance"), 1, 200, "value", 7));
		try (FileInputStream in = new FileInputStream(lsf);
				GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(logB, "Data.lsf.gz")))) {
			in.transferTo(out);
		}
		lsf.delete();
	}

	/**
	 * Answers the init dialog by pressing the given button. init returns true only for OK. The
	 * press runs on a thread started before init and joined after it, so it has finished before
	 * the exporter is used.
	 */
	private BatchCsvExporter initialized(String button) throws Exception {
		BatchCsvExporter exporter = new BatchCsvExporter(new LsfLogSource(logA, s -> { }));
		exporter.startDirectory = tmp.getRoot();
		exporter.exportSonarData = false;
		Thread hand = press(button, dialog -> { });
		assertEquals(button.equals("OK"), exporter.init(new LsfLogSource(logA, s -> { }), null));
		hand.join();
		return exporter;
	}

	private static List<String> csv(File log, String message) throws Exception {
		return Files.readAllLines(new File(log, "mra/csv/" + message + ".csv").toPath());
	}

	@Test
	public void exportsEveryLogFolderSkipsExportedOnesAndExportsAgainWhenForced() throws Exception {
		BatchCsvExporter exporter = initialized("OK");
		// Properties files escape spaces in keys, hence the backslashes.
		assertTrue(Files.readString(conf.toPath()).contains("Export\\ Sonar\\ Data=false"));

		Worker worker = new Worker();
		exporter.process(null, worker);
		assertTrue(csv(logA, "EstimatedState").get(0)
				.startsWith("timestamp (seconds since 01/01/1970), system, entity , lat (rad), lon (rad), height (m),"));
		// Entities 3 and 5 are written by their EntityInfo labels. Entity 9 has none, so its
		// number is written. Fields left unset come out as 0.
		assertTrue(csv(logA, "EstimatedState").get(1).startsWith("100.25, sonobot-1, Navigation, 0.9, 0, 0, "));
		assertTrue(csv(logA, "EstimatedState").get(2).endsWith(", 2.5, 0"));
		assertEquals(3, csv(logA, "EstimatedState").size());
		// With sonar data off, the data column reads 00. With it on, as below, the bytes 1 and 2
		// are written as 0102.
		assertEquals("102, sonobot-1, Sidescan, 0, 0, 0, 8, 00", csv(logA, "SonarData").get(1));
		assertEquals(List.of("timestamp (seconds since 01/01/1970), system, entity , value (m)", "103, sonobot-1, 9, 4.5"),
				csv(logA, "Distance"));
		assertEquals(List.of("timestamp (seconds since 01/01/1970), system, entity , value (m)", "200, sonobot-1, 1, 7"),
				csv(logB, "Distance"));
		// Exporting the second folder leaves a decompressed Data.lsf next to the gzipped one.
		assertTrue(new File(logB, "Data.lsf").exists());
		// containsAll, so extra or repeated progress values don't fail.
		assertTrue(worker.progress.containsAll(List.of(25, 50, 75, 100)));

		// a second run leaves exported folders alone; a forced one exports them again, here with the sonar data
		Files.writeString(new File(logA, "mra/csv/Distance.csv").toPath(), "old");
		// A new exporter reads back the settings init saved, including exportSonarData false.
		exporter = new BatchCsvExporter(null);
		assertFalse(exporter.exportSonarData);
		exporter.process(null, new Worker());
		// logA already has its CSV output, so it is skipped and the overwritten file stays.
		assertEquals(List.of("old"), csv(logA, "Distance"));
		exporter.forceLogExport = true;
		exporter.exportSonarData = true;
		exporter.process(null, new Worker());
		assertEquals("103, sonobot-1, 9, 4.5", csv(logA, "Distance").get(1));
		assertEquals("102, sonobot-1, Sidescan, 0, 0, 0, 8, 0102", csv(logA, "SonarData").get(1));
	}

	@Test
	public void cancelledDialogSavesNothingAndCancelledWorkerStops() throws Exception {
		BatchCsvExporter exporter = initialized("Cancel");
		assertFalse(conf.exists());

		Worker worker = new Worker();
		worker.cancelAtProgress = true;
		// The worker cancels after the first progress report. Only one CSV file is left, holding a
		// single line.
		exporter.process(null, worker);
		try (Stream<Path> files = Files.walk(tmp.getRoot().toPath())) {
			List<Path> csvs = files.filter(p -> p.toString().endsWith(".csv")).collect(Collectors.toList());
			assertEquals(1, csvs.size());
			assertEquals(1, Files.readAllLines(csvs.get(0)).size());
		}
	}
}
