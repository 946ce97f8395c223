/*
 * Posts hand-made pings through a Guava EventBus to a Generator and records each
 * ImageGeneratedEvent it publishes. The test checks where the generator cuts images and how a
 * detection box maps back to a ping's time and position. ping builds one state and one sonar
 * message per ping. brightness lets the test find the one bright row in an image.
 */
package de.melsalor.sidescan.imagegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.imagegenerator.message.ImageGeneratedEvent;
import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.types.coord.LocationType;

public class GeneratorTest {

	static final long T0 = 1715680800000L; // 2024-05-14 10:00 UTC

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A state (1 m further north each ping, at rest in the water) and a sidescan ping of 100 samples. */
	static IMCMessage[] ping(long t, int i, int range, int value) {
		EstimatedState state = new EstimatedState();
		state.setTimestampMillis(t);
		state.setValue("lat", Math.toRadians(54.32));
		state.setValue("lon", Math.toRadians(10.14));
		// x is set to i, so ping i lies i metres north of the fixed latitude and longitude.
		state.setValue("x", i);
		SonarData ping = new SonarData();
		ping.setTimestampMillis(t);
		ping.setValue("type", SonarData.TYPE.SIDESCAN);
		ping.setValue("max_range", range);
		ping.setValue("bits_per_point", 8);
		byte[] data = new byte[100];
		// Every sample gets the same value, so each ping becomes a uniform row whose shade is set
		// by value.
		Arrays.fill(data, (byte) value);
		ping.setValue("data", data);
		return new IMCMessage[] { state, ping };
	}

	static void postPing(EventBus bus, long t, int i, int range, int value) {
		for (IMCMessage m : ping(t, i, range, value))
			bus.post(m);
	}

	static int brightness(int rgb) {
		// Sums the red, green and blue bytes, giving 0 to 765.
		return ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
	}

	@Test
	public void cutsImagesAndMapsBoxesToTheirPings() throws Exception {
		GlobalConfig.getInstance().outputDirectory = tmp.getRoot();
		EventBus bus = new EventBus();
		List<ImageGeneratedEvent> images = new ArrayList<>();
		bus.register(new Object() {
			@Subscribe
			public void image(ImageGeneratedEvent e) {
				images.add(e);
			}
		});
		Generator generator = new Generator(bus, 300);
		// The image settings are set on the fields directly; no settings file is read.
		generator.heightPx = 20;
		generator.widthPx = 100;
		generator.step = 10;
		generator.newImageTimeout = 1000;
		bus.register(generator);
		for (int i = 0; i < 30; i++) // ping 25 changes the range; ping 27 is bright
			postPing(bus, T0 + i * 100, i, i < 25 ? 30 : 20, i == 27 ? 250 : 60);
		for (int i = 30; i < 33; i++) // after a gap of 2 s
			postPing(bus, T0 + 2000 + i * 100, i, 20, 60);
		generator.run(); // ends when idle

		// full images once the lines fill the height, a partial one at a range change, a time gap and when idle
		long[][] expected = { { 2, 21, 20 }, { 5, 24, 20 }, { 25, 29, 5 }, { 50, 52, 3 } };
		assertEquals(expected.length, images.size());
		for (int k = 0; k < expected.length; k++) {
			HashMap<String, Object> id = Util.parseImageId(images.get(k).getImageId());
			assertEquals(T0 + expected[k][0] * 100, id.get(Util.START_TIME_KEY));
			assertEquals(T0 + expected[k][1] * 100, id.get(Util.END_TIME_KEY));
			assertEquals(expected[k][2], images.get(k).getImage().getHeight());
			assertTrue(images.get(k).getFile().exists());
		}

		// a detection box around the bright row of the partial image maps to ping 27, on its starboard edge
		ImageGeneratedEvent partial = images.get(2);
		BufferedImage image = partial.getImage();
		int row = 0;
		// Finds the first row more than 100 brighter than row 0, which is ping 27's row: value 250
		// against 60.
		while (brightness(image.getRGB(10, row)) < brightness(image.getRGB(10, 0)) + 100)
			row++;
		double h = image.getHeight();
		SidescanLine.SidescanPoint.GeoRectangle box = Util.relativeToTimeGeoRectangle(
				new Rectangle2D.Double(0.5, (row + 0.25) / h, 1.0, (row + 0.75) / h), partial.getImageId(), 1500);
		SidescanLine.SidescanPoint.TimeGeoCoordinates top = box.getGeoCorners()[0], bottom = box.getGeoCorners()[1];
		assertEquals(T0 + 2700, top.timeCoordinates.lineMillis);
		assertEquals(T0 + 2700, bottom.timeCoordinates.lineMillis);
		assertEquals(0, top.timeCoordinates.microsFromCenter);
		double range = (double) Util.parseImageId(partial.getImageId()).get(Util.RANGE_KEY);
		// The corner at the image edge lies range / 1500 × 10^6 microseconds from the centre.
		assertEquals(range / 1500 * 1e6, bottom.timeCoordinates.microsFromCenter, 1);
		double[] offset = new LocationType(bottom.geoCoordinates.latitude, bottom.geoCoordinates.longitude)
				.getOffsetFrom(new LocationType(54.32, 10.14));
		// Ping 27 lies 27 m north of the origin, and the edge corner lies one range to the east.
		assertEquals(27, offset[0], 0.5);
		assertEquals(range, offset[1], 0.5);
	}
}
