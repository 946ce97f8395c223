package de.melsalor.mra.api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.melsalor.TestSupport;
import pt.lsts.imc.EntityInfo;
import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.SonarData;

/**
 * Writes a sidescan log in the stand-in's format: an altimeter named by EntityInfo, EstimatedState (alt 99 m) and
 * Distance (5 m) at 10 Hz, 60 sidescan pings at 10 Hz (range 30 m, then 40 m from ping 20, a 2 s gap before ping 40),
 * each followed 50 ms later by an echosounder ping.
 */
public class TestSidescanLog {
	/**
	 * Every time in the log is an offset in milliseconds from T0.
	 */
	public static final long T0 = 1_700_000_000_000L;
	/**
	 * EstimatedState carries alt 99, so an altitude of 5 shows it was taken from the Distance
	 * messages.
	 */
	public static final double ALTITUDE = 5;

	/**
	 * Pings are 100 ms apart, with 2000 ms added from ping 40. Ping 39 is at T0 + 4400, ping 40 at
	 * T0 + 6500 and ping 59 at T0 + 8400.
	 */
	public static long pingMillis(int i) {
		return T0 + 500 + i * 100 + (i >= 40 ? 2000 : 0);
	}

	public static File write(File dir) throws Exception {
		List<IMCMessage> log = new ArrayList<>();
		EntityInfo info = new EntityInfo();
		info.setValue("id", 5);
		info.setValue("label", "Altimeter");
		info.setSrc(1);
		info.setTimestampMillis(T0);
		log.add(info);
		// 86 samples every 100 ms cover T0 to T0 + 8500, just past the last ping. Ping times are
		// also whole 100 ms steps from T0, so every ping matches a sample time. p counts the pings
		// written.
		for (int i = 0, p = 0; i <= 85; i++) {
			long t = T0 + i * 100;
			EstimatedState es = new EstimatedState();
			es.setValue("lat", Math.toRadians(41.0));
			es.setValue("lon", Math.toRadians(-8.0));
			es.setValue("x", i * 0.15);
			es.setValue("u", 1.5);
			es.setValue("alt", 99);
			log.add(at(es, t));
			IMCMessage d = new IMCMessage("Distance");
			d.setValue("value", ALTITUDE);
			d.setSrcEnt(5);
			log.add(at(d, t));
			if (p < 60 && pingMillis(p) == t) {
				log.add(at(ping(SonarData.TYPE.SIDESCAN, p < 20 ? 30 : 40, 1000), t));
				// The echosounder ping falls 50 ms after the sidescan ping, between two samples.
				log.add(at(ping(SonarData.TYPE.ECHOSOUNDER, 10, 100), t + 50));
				p++;
			}
		}
		TestSupport.writeLog(dir, log.toArray(new IMCMessage[0]));
		return dir;
	}

	/** A ping of n 8-bit samples: water column 10 up to the altitude, then seabed 100..160 and a 250 target at 15 m starboard. */
	public static SonarData ping(SonarData.TYPE type, int range, int n) {
		SonarData ping = new SonarData();
		ping.setValue("type", type);
		ping.setValue("max_range", range);
		ping.setValue("bits_per_point", 8);
		byte[] data = new byte[n];
		// Metres per sample across both sides: 2 × 30 / 1000 = 0.06 at 30 m. Samples are filled
		// outward from the centre, port mirrored to the left. At 30 m, samples with s below 84 are
		// water column, and the target is at s 250, index 750.
		double res = 2.0 * range / n;
		for (int s = 0; s < n / 2; s++) {
			int v = s * res < ALTITUDE ? 10 : 100 + (s % 7) * 10;
			data[n / 2 - 1 - s] = (byte) v;
			data[n / 2 + s] = (byte) (Math.abs(s * res - 15) < res / 2 ? 250 : v);
		}
		ping.setValue("data", data);
		ping.setSrc(1);
		return ping;
	}

	/**
	 * Stamps the time and gives every message the same source system, 1.
	 */
	private static IMCMessage at(IMCMessage m, long millis) {
		m.setTimestampMillis(millis);
		m.setSrc(1);
		return m;
	}
}
