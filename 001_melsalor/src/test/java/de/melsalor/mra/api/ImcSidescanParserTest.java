/*
 * Builds a sidescan parser from the generated log and checks that the factory picks the IMC
 * variant. It also checks that the first and last ping times and the full line list cover all 60
 * pings newest first, each with its range and the altimeter's altitude. Finally it checks that
 * cutting a time window keeps only the sidescan pings inside it, in either direction.
 */
package de.melsalor.mra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.melsalor.sidescan.SidescanDeviceType;
import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.SidescanLineList;
import pt.lsts.neptus.util.llf.LsfLogSource;

public class ImcSidescanParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the generated log into a fresh subfolder of the rule's temporary folder and lets the
	 * factory choose the parser; the progress callback is ignored.
	 */
	static SidescanParser parse(TemporaryFolder tmp) throws Exception {
		return SidescanParserFactory.build(new LsfLogSource(TestSidescanLog.write(tmp.newFolder("log")), s -> { }));
	}

	@Test
	public void lineListCoversTheLog() throws Exception {
		SidescanParser parser = parse(tmp);
		assertTrue(parser instanceof ImcSidescanParser);
		assertEquals(TestSidescanLog.pingMillis(0), parser.getFirstPingTimestampMillis());
		assertEquals(TestSidescanLog.pingMillis(59), parser.getLastPingTimestampMillis());
		SidescanLineList list = parser.getAllLines(SidescanDeviceType.GENERIC, false, null, null);
		List<SidescanLine> lines = list.getLines();
		assertEquals(60, lines.size());
		for (int i = 0; i < 60; i++) {
			SidescanLine line = lines.get(59 - i); // newest first
			assertEquals(TestSidescanLog.pingMillis(i), line.getTimestampMillis());
			// Pings 0 to 19 are written with 30 m range and the rest with 40 m, so the switch must
			// show exactly at index 20.
			assertEquals(i < 20 ? 30 : 40, line.getRange(), 1e-9);
			// altitude from the altimeter's Distance messages, not EstimatedState's alt
			assertEquals(TestSidescanLog.ALTITUDE, line.getSystemPositionAndAttitude().getAltitude(), 1e-6);
		}
	}

	@Test
	public void cutToTimeWindow() throws Exception {
		SidescanParser parser = parse(tmp);
		SidescanLineList later = parser.getLines(TestSidescanLog.pingMillis(30), TestSidescanLog.pingMillis(45), null, false, null, null);
		// backwards in time, starting between ping 10 and its echosounder ping
		SidescanLineList earlier = parser.getLines(TestSidescanLog.pingMillis(10) + 30, TestSidescanLog.pingMillis(15), null, false, null, null);
		// From ping 30 to ping 45 inclusive is 45 - 30 + 1 = 16 lines, newest first, so index 0 is
		// ping 45 and index 15 is ping 30.
		assertEquals(16, later.getSize());
		assertEquals(TestSidescanLog.pingMillis(45), later.getLines().get(0).getTimestampMillis());
		assertEquals(TestSidescanLog.pingMillis(30), later.getLines().get(15).getTimestampMillis());
		assertEquals(5, earlier.getSize()); // pings 11 to 15, no echosounder ping
		// Ping 10 lies before the window's start, so counting from index 0 gives pings 15, 14, 13,
		// 12, 11.
		for (int i = 0; i < 5; i++)
			assertEquals(TestSidescanLog.pingMillis(15 - i), earlier.getLines().get(i).getTimestampMillis());
	}
}
