/*
 * Builds one SensorMessage with a sample, a GPS error window and an observation, writes it to a
 * file and parses it back to print it.
 */
package de.melsalor.examples;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.pritador.trex.Sensor.SensorMessage;
import org.pritador.trex.Trex;

/** Builds a TREX SensorMessage, writes it to a file, reads it back and prints it. */
public class TrexExample {

	public static void main(String[] args) throws Exception {
		File file = new File(args.length > 0 ? args[0] : "sensor.bin");
		// The sample time is wall-clock milliseconds times 1000, i.e. microseconds.
		SensorMessage msg = SensorMessage.newBuilder()
				.addSample(SensorMessage.Sample.newBuilder().setUtime(System.currentTimeMillis() * 1000)
						.setNorthing(4070123.5f).setEasting(590321.25f).setDepth(8.4f).setTemperature(12.1f)
						.setSalinity(35.2f).setSystemId("auv1"))
				.setGpsFix(SensorMessage.GpsError.newBuilder().setFromTime(0).setToTime(60).setNorthing(2.5f))
				.addObservations(Trex.Predicate.newBuilder().setObject("sampler").setPredicate("Sampling"))
				.build();
		try (OutputStream out = new FileOutputStream(file)) {
			msg.writeTo(out);
		}
		// parseFrom reads the stream to its end, so the file must hold just this message.
		try (InputStream in = new FileInputStream(file)) {
			System.out.println("Read back from " + file + ":\n" + SensorMessage.parseFrom(in));
		}
	}
}
