/*
 * Connects a socket to two queues by alternating between reading one text line into the receive
 * queue and writing every queued outgoing line to the socket. The loop ends when requestStop is
 * called or when the connection is marked lost by end of stream or a read error. Both flags are
 * volatile, so another thread can stop the loop or poll the connection state.
 */
package de.melsalor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;

import pt.lsts.neptus.NeptusLog;

public class TextConnectionThread extends Thread {

	private BlockingQueue<String> sendQueue;
	private BlockingQueue<String> recvQueue;
	private volatile boolean stopRequested = false;
	private volatile boolean isConnected = false;
	private BufferedReader reader;
	private PrintStream writer;
	
	/**
	 * Any null argument throws IllegalArgumentException. If opening either stream fails,
	 * isConnected stays false, so run exits at once and never uses a reader or writer left null.
	 */
	TextConnectionThread(Socket socket, BlockingQueue<String> sendQueue, BlockingQueue<String> recvQueue) {
		
		if (socket == null || sendQueue == null || recvQueue == null) {
			throw new IllegalArgumentException();
		}

		this.sendQueue = sendQueue;
		this.recvQueue = recvQueue;
		this.isConnected = socket.isConnected();
		
		try {
			this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			this.writer = new PrintStream(socket.getOutputStream());
		} catch (IOException e) {
			this.isConnected = false;
		}
	}
	
	public void requestStop() {
		this.stopRequested = true;
	}
	
	public boolean isConnected() {
		return this.isConnected;
	}
	
	@Override
	public void run() {

		// Queued lines are written only after readLine returns or times out, so sending waits on
		// incoming lines unless the socket has a read timeout.
		while (!stopRequested && isConnected) {

			try {
				String received = reader.readLine();
				// end of stream: the peer closed the connection
				if (received == null) {
					isConnected = false;
				} else {
					// offer never blocks, and on a full bounded queue it returns false and the
					// received line is dropped.
					recvQueue.offer(received);
				}
				
			} catch(SocketTimeoutException ste) {
				// nothing received: go on to send
			
			} catch(IOException ioe) {
				NeptusLog.pub().error("error receiving data", ioe);
				isConnected = false;
			}

			// poll does not block, so this drains everything queued now and returns to reading
			// once the queue is empty.
			String line = sendQueue.poll();
			
			while (line != null) {
				writer.println(line);
				line = sendQueue.poll();
			}
		}
	}		
}
