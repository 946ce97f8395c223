/*
 * Tests SensorValueProvider built from a log field of one entity, from a text file of time and
 * value lines, and by hand. It checks lookups under each interpolation strategy, angle wrapping,
 * the median and low-pass filters, and the gc, extend and fill edits. Samples are compared by
 * their text form, with the time to three decimals and the value to six.
 */
package de.melsalor;

import static de.melsalor.SensorValueProvider.InterpolationStrategy.*;
import static de.melsalor.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pt.lsts.imc.IMCMessage;
import pt.lsts.neptus.util.llf.LsfLogSource;

public class SensorValueProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the arguments as time, value pairs, so series(0, 0, 1, 10) holds two samples.
	 */
	private static SensorValueProvider series(double... timeValue) {
		SensorValueProvider p = new SensorValueProvider();
		for (int i = 0; i < timeValue.length; i += 2)
			p.add(timeValue[i], timeValue[i + 1]);
		return p;
	}

	private static List<String> list(SensorValueProvider p) {
		List<String> l = new ArrayList<>();
		p.forEach(v -> l.add(v.toString()));
		return l;
	}

	@Test
	public void seriesFromALogOfOneEntityAndFromItsTextFile() throws Exception {
		File dir = tmp.newFolder("log");
		writeLog(dir, entity(2, "Altimeter"), entity(3, "Echo Sounder"),
				msg(new IMCMessage("Distance"), 2, 10, "value", 4.5),
				msg(new IMCMessage("Distance"), 3, 10.5, "value", 99),
				msg(new IMCMessage("Distance"), 2, 11, "value", 5.5));
		LsfLogSource log = new LsfLogSource(dir, s -> { });
		// Only the Altimeter samples are kept; Echo Sounder's 99 at 10.5 is left out, so a lookup
		// at 10.5 gives (4.5 + 5.5) / 2 = 5.0.
		SensorValueProvider p = new SensorValueProvider(log, "Distance", "value", "Altimeter", false);
		assertEquals(List.of("10.000 4.500000", "11.000 5.500000"), list(p));
		assertEquals(5.0, p.getValue(10.5), 1e-9);

		p.save(new File(dir, "altitude.txt"));
		// The file saved in the log folder, read back by name, gives the same samples.
		assertEquals(list(p), list(new SensorValueProvider(log, "altitude.txt")));

		// The cases are a message the log lacks, an entity it lacks, a field the message lacks,
		// and the text field label of EntityInfo.
		for (String[] bad : new String[][] { { "Conductivity", "value", "*" }, { "Distance", "value", "GPS" },
				{ "Distance", "nothing", "*" }, { "EntityInfo", "label", "*" } })
			try {
				new SensorValueProvider(log, bad[0], bad[1], bad[2], false);
				fail(String.join(" ", bad));
			} catch (IllegalArgumentException expected) {
			}
	}

	@Test
	public void textFileLinesWithoutATimeAndValueAreLeftOut() throws Exception {
		File file = tmp.newFile("depth.txt");
		// "2 n/a", the empty line and "3" lack a numeric time and value, so only 1 and 4 remain; 3
		// then interpolates to 30.
		Files.write(file.toPath(), List.of("1 10", "2 n/a", "", "3", "4 40"));
		SensorValueProvider p = new SensorValueProvider(file);
		assertEquals(List.of("1.000 10.000000", "4.000 40.000000"), list(p));
		assertEquals(30, p.getValue(3), 1e-9);
	}

	@Test
	public void lookupsBetweenAtAndOutsideTheSamples() {
		SensorValueProvider p = series(0, 0, 1, 10, 3, 30);
		// At 2.2, between (1, 10) and (3, 30): interpolation gives 10 + 1.2 × 10 = 22, the average
		// is 20, and 3 is nearer (0.8 against 1.2). Min and earliest give 10, max and latest give
		// 30.
		double[] expected = { 22, 20, 30, 10, 30, 10, 30 };
		SensorValueProvider.InterpolationStrategy[] strategies = { IS_INTERPOLATION, IS_AVERAGE, IS_NEAREST, IS_MIN,
				IS_MAX, IS_EARLIEST, IS_LATEST };
		for (int i = 0; i < strategies.length; i++)
			assertEquals(strategies[i].toString(), expected[i], p.getValue(2.2, strategies[i]), 1e-9);
		assertEquals(10, p.getValue(1.4, IS_NEAREST), 0);
		// IS_EXACT gives NaN unless a sample sits at that very time.
		assertTrue(Double.isNaN(p.getValue(2.2, IS_EXACT)));
		assertEquals(10, p.getValue(1, IS_EXACT), 0);
		// Times outside the first and last samples, 0 and 3, have no value.
		assertFalse(p.hasValueAt(3.01) || p.hasValueAt(-0.01));
		assertTrue(Double.isNaN(new SensorValueProvider().getValue(1)));

		SensorValueProvider angle = new SensorValueProvider(true);
		angle.add(0, Math.PI - 0.1);
		angle.add(1, -Math.PI + 0.1);
		assertEquals(Math.PI, Math.abs(angle.getValue(0.5)), 1e-9);
		// The step from π − 0.1 to −π + 0.1 is +0.2 across π, so a quarter of the way gives π −
		// 0.05.
		assertEquals(Math.PI - 0.05, angle.getValue(0.25), 1e-3);
	}

	@Test
	public void filtersKeepTheSamplesTimes() {
		SensorValueProvider p = series(0, 0, 1, 9, 2, 0, 3, 0, 4, 0, 5, 0, 6, 10, 7, 10, 8, 10, 9, 10);
		// Window 5, clipped at the ends: index 1 takes 0, 9, 0, 0, whose median is 0. Index 6
		// takes 0, 0, 10, 10, 10, whose median is 10.
		p.medianFilter(5); // the spike goes, the step stays where it is
		assertEquals(List.of("0.000 0.000000", "1.000 0.000000", "2.000 0.000000", "3.000 0.000000",
				"4.000 0.000000", "5.000 0.000000", "6.000 10.000000", "7.000 10.000000", "8.000 10.000000",
				"9.000 10.000000"), list(p));
		p.add(5.5, 100);
		p.add(6, 40);
		// Samples added after filtering keep their raw values, in time order.
		assertEquals(List.of("5.000 0.000000", "5.500 100.000000", "6.000 40.000000"), list(p).subList(5, 8));
		assertEquals(100, p.getValue(5.5), 0);

		SensorValueProvider lp = series(0, 0, 1, 10, 2, 20);
		lp.lowPassFilter(0.5);
		// With 0.5, the series 0, 10, 20 becomes 0, 5, 15.
		assertEquals(List.of("0.000 0.000000", "1.000 5.000000", "2.000 15.000000"), list(lp));
		try {
			lp.medianFilter(0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void gcFillAndExtend() {
		SensorValueProvider p = series(0, 0, 1, 1, 2, 2, 3, 3);
		// gc(1.5) reports true and drops the samples at 0 and 1.
		assertTrue(p.gc(1.5));
		assertEquals(List.of("2.000 2.000000", "3.000 3.000000"), list(p));
		// The added ends at 1 and 5 carry the first and last values, 2 and 3.
		p.extend(1, 5);
		assertEquals(List.of("1.000 2.000000", "2.000 2.000000", "3.000 3.000000", "5.000 3.000000"), list(p));
		p.fill(0, 6, -1);
		assertEquals(-1, p.getValue(0), 0);
		assertEquals(-1, p.getLastValue(), 0);

		SensorValueProvider empty = new SensorValueProvider();
		// An empty series has nothing to drop, so it reports false.
		assertFalse(empty.gc(1));
		empty.fill(0, 2, 7);
		assertEquals(7, empty.getValue(1), 0);
		try {
			// An empty series has no end values to carry, so extend throws.
			new SensorValueProvider().extend(0, 1);
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
