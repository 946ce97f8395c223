package de.melsalor.examples;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import de.melsalor.export.BatchCsvExporter;
import pt.lsts.imc.EntityInfo;
import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.mra.exporters.MraSwingWorker;
import pt.lsts.neptus.util.llf.LsfLogSource;

/**
 * MRA's part for the batch CSV exporter: opens the log folder (a small one is written first if it has no Data.lsf),
 * builds the exporter, calls init (its properties dialog: press OK), then process with a worker that prints
 * progress, and prints the CSV files written under the folder.
 */
public class BatchCsvExportExample {

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "logs/demo-log");
		if (!new File(dir, "Data.lsf").exists())
			writeDemoLog(dir);
		LsfLogSource source = new LsfLogSource(dir, status -> System.out.println("index: " + status));

		BatchCsvExporter exporter = new BatchCsvExporter(source);
		exporter.startDirectory = dir.getAbsoluteFile().getParentFile();
		if (!exporter.init(source, null)) {
			System.out.println("Cancelled");
			System.exit(0);
		}
		exporter.process(source, new MraSwingWorker() {
			@Override
			public void setNote(String note) {
				System.out.println("note: " + note);
			}

			@Override
			public void setProgressPercentage(int percentage) {
				System.out.println("progress: " + percentage + " %");
			}
		});
		try (Stream<Path> csvs = Files.walk(exporter.startDirectory.toPath())) {
			for (Path csv : (Iterable<Path>) csvs.filter(p -> p.toString().endsWith(".csv")).sorted()::iterator)
				System.out.println("\n== " + csv + "\n" + String.join("\n", Files.readAllLines(csv)));
		}
		System.exit(0);
	}

	/** A vehicle's log: its entities, three navigation states and a sidescan ping. */
	private static void writeDemoLog(File dir) throws Exception {
		dir.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "Data.lsf")))) {
			EntityInfo nav = new EntityInfo();
			nav.setValue("id", 3);
			nav.setValue("label", "Navigation");
			EntityInfo sss = new EntityInfo();
			sss.setValue("id", 5);
			sss.setValue("label", "Sidescan");
			for (IMCMessage m : new IMCMessage[] { nav, sss })
				write(out, m, 0, 0);
			for (int i = 0; i < 3; i++) {
				EstimatedState es = new EstimatedState();
				es.setValue("lat", Math.toRadians(53.5 + i * 1e-5));
				es.setValue("lon", Math.toRadians(9.9));
				es.setValue("depth", 1.5 + i);
				write(out, es, 3, i);
			}
			SonarData sd = new SonarData();
			sd.setValue("max_range", 30);
			sd.setValue("bits_per_point", 8);
			sd.setValue("data", new byte[] { 1, 2, 3, 4 });
			write(out, sd, 5, 2);
		}
	}

	private static void write(ObjectOutputStream out, IMCMessage m, int entity, int second) throws Exception {
		m.setTimestampMillis(1_700_000_000_000L + second * 1000L);
		m.setSourceName("sonobot-1");
		m.setSrc(0x2001);
		m.setSrcEnt(entity);
		out.writeObject(m);
	}
}
