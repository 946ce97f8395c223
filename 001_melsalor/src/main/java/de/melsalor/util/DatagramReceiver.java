/*
 * Receives UDP datagrams on its own thread and offers each to the queue until the thread is
 * interrupted or a receive fails, then closes the socket it was given.
 */
package de.melsalor.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;

import pt.lsts.neptus.NeptusLog;

public class DatagramReceiver extends Thread {

	private static final int MAX_DATAGRAM_SIZE = 65507;

	private DatagramSocket socket;
	private BlockingQueue<DatagramPacket> packetQueue;

	public DatagramReceiver(DatagramSocket socket, BlockingQueue<DatagramPacket> packetQueue) {

		if (socket == null || packetQueue == null) {
			throw new IllegalArgumentException();
		}

		this.socket = socket;
		this.packetQueue = packetQueue;
	}

	@Override
	public void run() {

		while (!isInterrupted()) {

			// A fresh buffer per packet, since each queued packet keeps referring to its own
			// array.
			DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM_SIZE], MAX_DATAGRAM_SIZE);
			try {
				socket.receive(packet);
				packetQueue.offer(packet);

			} catch (SocketTimeoutException ste) {
				// A receive timeout only brings the loop back to check the interrupt flag.
				continue;

			} catch (IOException ioe) {
				NeptusLog.pub().error("error receiving datagram", ioe);
				break;
			}
		}
		socket.close();
	}
}
