package de.melsalor.examples;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.SonarData;

/**
 * Plays the vehicle's part for the sidescan image generator: a straight survey line northwards at 1.5 m/s, 10 pings a
 * second over 30 m range, with a bright object and its shadow on the starboard side. Written as a log folder
 * ({@code log <dir> [pings]}, Data.lsf) or sent in real time as UDP datagrams, one message each
 * ({@code udp <host> <port> [pings]}).
 */
public class SidescanSurveyExample {

	static final int SAMPLES = 1000, RANGE = 30;

	/** EstimatedState and SonarData of each ping, in time order, from the given time. */
	static List<IMCMessage> survey(long startMillis, int pings) {
		Random random = new Random(7);
		List<IMCMessage> messages = new ArrayList<>();
		for (int i = 0; i < pings; i++) {
			long t = startMillis + i * 100L;
			EstimatedState state = new EstimatedState();
			state.setTimestampMillis(t);
			state.setSourceName("lauv-example");
			state.setValue("lat", Math.toRadians(54.32));
			state.setValue("lon", Math.toRadians(10.14));
			state.setValue("x", i * 0.15);
			state.setValue("u", 1.5);
			state.setValue("alt", 5);
			messages.add(state);

			byte[] data = new byte[SAMPLES];
			for (int s = 0; s < SAMPLES; s++) {
				double metres = Math.abs(s - SAMPLES / 2 + 0.5) * 2 * RANGE / SAMPLES;
				double value = metres < 5 ? 5 : 40 + 60 * Math.exp(-metres / 40) + random.nextInt(40);
				int fromObject = s - 760;
				if (i % 300 >= 200 && i % 300 < 220 && fromObject >= 0 && fromObject < 60)
					value = fromObject < 25 ? 250 : 10; // the object, then its shadow
				data[s] = (byte) value;
			}
			SonarData ping = new SonarData();
			ping.setTimestampMillis(t);
			ping.setSourceName("lauv-example");
			ping.setValue("type", SonarData.TYPE.SIDESCAN);
			ping.setValue("frequency", 900000);
			ping.setValue("max_range", RANGE);
			ping.setValue("bits_per_point", 8);
			ping.setValue("data", data);
			messages.add(ping);
		}
		return messages;
	}

	public static void main(String[] args) throws Exception {
		if (args.length >= 2 && args[0].equals("log")) {
			File dir = new File(args[1]);
			dir.mkdirs();
			int pings = args.length > 2 ? Integer.parseInt(args[2]) : 900;
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "Data.lsf")))) {
				for (IMCMessage m : survey(1715680800000L, pings)) // 2024-05-14 10:00 UTC
					out.writeObject(m);
			}
			System.out.println("Wrote " + pings + " pings to " + new File(dir, "Data.lsf"));
		} else if (args.length >= 3 && args[0].equals("udp")) {
			InetAddress host = InetAddress.getByName(args[1]);
			int port = Integer.parseInt(args[2]);
			int pings = args.length > 3 ? Integer.parseInt(args[3]) : 900;
			try (DatagramSocket socket = new DatagramSocket()) {
				for (IMCMessage m : survey(System.currentTimeMillis(), pings)) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
						out.writeObject(m);
					}
					socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), host, port));
					if (m instanceof SonarData)
						Thread.sleep(100);
				}
			}
			System.out.println("Sent " + pings + " pings to " + host.getHostAddress() + ":" + port);
		} else {
			System.err.println("usage: SidescanSurveyExample log <dir> [pings] | udp <host> <port> [pings]");
		}
	}
}
