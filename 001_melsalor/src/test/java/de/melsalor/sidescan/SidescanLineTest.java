package de.melsalor.sidescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.SonarData;

public class SidescanLineTest {

	/** A ping of 1000 16-bit samples over 30 m whose value is the slant range in samples from the centre. */
	private static SidescanLine rampLine(boolean correctSlantRange) {
		SonarData ping = new SonarData();
		ping.setValue("type", SonarData.TYPE.SIDESCAN);
		ping.setValue("max_range", 30);
		ping.setValue("bits_per_point", 16);
		// 2000 bytes hold 1000 two-byte samples, 500 a side, so each sample spans 30 m / 500 =
		// 0.06 m.
		byte[] data = new byte[2000];
		for (int s = 0; s < 500; s++) {
			// Sample s goes at 499 - s on port and 500 + s on starboard, so both sides count
			// outwards from the centre. The low byte comes first.
			data[2 * (499 - s)] = (byte) s; data[2 * (499 - s) + 1] = (byte) (s >> 8);
			data[2 * (500 + s)] = (byte) s; data[2 * (500 + s) + 1] = (byte) (s >> 8);
		}
		ping.setValue("data", data);
		EstimatedState state = new EstimatedState();
		state.setValue("alt", 6);
		state.setValue("psi", Math.PI / 2);
		return new SidescanLine(ping, state, SidescanDeviceType.GENERIC, null,
				new SidescanLine.DataProcessingParameters(correctSlantRange, false, 1500, 100, 0));
	}

	@Test
	public void slantRangeCorrection() {
		// at 6 m altitude (100 samples of 0.06 m) the sample at horizontal distance j holds slant range sqrt(j^2 + 100^2)
		double[] d = rampLine(true).getProcessedData();
		double max = 0;
		for (int j = 2; j < 480; j++) // (no sample falls on j = 1)
			max = Math.max(max, Math.max(Math.abs(d[500 + j] * 65536 - Math.hypot(j, 100)), Math.abs(d[500 - j] * 65536 - Math.hypot(j, 100))));
		assertEquals(0, max, 1);
		assertEquals(-1, d[0], 0); // beyond the horizontal range: transparent
		assertEquals(-1, d[999], 0);
		// Without correction, pixel 800 is 300 samples from the centre, so it holds the value 300.
		assertEquals(300, rampLine(false).getProcessedData()[800] * 65536, 1e-6);
	}

	@Test
	public void pixelMicrosAndDistanceConversions() {
		for (boolean corrected : new boolean[] { false, true }) {
			SidescanLine line = rampLine(corrected);
			line.updateLineDimensions(0, false, 500); // 500 px wide: 0.12 m a pixel
			// pixel 400 is 300 samples (18 m) from the centre: slant range when uncorrected, horizontal when corrected
			double horizontal = corrected ? 18 : Math.sqrt(18 * 18 - 6 * 6), slant = corrected ? Math.hypot(18, 6) : 18;
			assertEquals(horizontal, line.pixelToHorizontalDistance(400), 1e-9);
			assertEquals(-horizontal, line.pixelToHorizontalDistance(100), 1e-9); // port
			assertEquals(400, line.horizontalDistanceToPixel(horizontal), 1e-9);
			SidescanLine.SidescanPoint starboard = line.getPointAtPixel(400), port = line.getPointAtPixel(100);
			// For example, 18 m of slant range at 1500 m/s is 12000 µs.
			long micros = Math.round(slant / 1500 * 1e6);
			assertEquals(micros, starboard.getTimeCoordinates().microsFromCenter);
			assertEquals(-micros, port.getTimeCoordinates().microsFromCenter);
			assertEquals(400, line.getPointAtMicros(micros).getX(), 0.01);
			// heading east: starboard lies south of the line, port north
			assertEquals(horizontal, starboard.getLocation().getDistanceInMeters(line.getLocation()), 0.01);
			assertEquals(2 * horizontal, starboard.distanceTo(port), 0.01);
			assertTrue(starboard.getLocation().getLatitudeDegs() < line.getLocation().getLatitudeDegs());
		}
	}

	@Test
	public void downsampledLineWithTransducerGap() {
		SonarData ping = new SonarData();
		ping.setValue("max_range", 60);
		ping.setValue("bits_per_point", 8);
		byte[] data = new byte[2000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		ping.setValue("data", data);
		SidescanLine line = new SidescanLine(ping, null, SidescanDeviceType.DV_340_KHZ, null, null, 1000);
		// 8-bit samples are divided by 256, and the 2000 bytes are halved to 1000 by averaging
		// pairs: (0 + 1) / 2 = 0.5.
		assertEquals(0.5 / 256, line.getData()[0], 1e-12); // the average of each pair
		assertEquals(2.5 / 256, line.getData()[1], 1e-12);
		// 0.9 m between the transducers at 0.12 m a sample: 7 samples, rounded to the even 8
		assertEquals(1008, line.getProcessedData().length);
	}
}
