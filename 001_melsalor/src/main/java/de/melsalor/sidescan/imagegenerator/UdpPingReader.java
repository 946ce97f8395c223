/*
 * Runs as a thread that listens on a local UDP port and turns incoming IMC datagrams into events
 * on a Guava EventBus. A DatagramReceiver thread is started with the socket and a blocking queue,
 * and the loop here takes packets from that queue, parses each one and posts only sidescan
 * SonarData and EstimatedState messages. The loop ends on interrupt or an I/O error, after which
 * the receiver is interrupted and joined before this thread exits.
 */
package de.melsalor.sidescan.imagegenerator;

import com.google.common.eventbus.EventBus;

import de.melsalor.util.DatagramReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pt.lsts.imc.EstimatedState;
import pt.lsts.imc.IMCDefinition;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.SonarData;
import pt.lsts.neptus.NeptusLog;

public class UdpPingReader extends Thread {

    private int localUdpPort;
    private final EventBus bus;

    /**
     * Rejects a null bus at construction rather than at the first post. The port is bound only
     * when run starts.
     */
    public UdpPingReader(int localUdpPort, EventBus bus) {
        if (bus == null)
            throw new NullPointerException();
        this.localUdpPort = localUdpPort;
        this.bus = bus;
    }

    @Override
    public void run() {
        NeptusLog.pub().info("Starting UDP ping reader thread ...");
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(localUdpPort);
            socket.setSoTimeout(1000);
        } catch (SocketException se) {
            // If the socket cannot be created, run returns before any receiver thread is started.
            NeptusLog.pub().error("Could not create socket", se);
            return;
        }

        BlockingQueue<DatagramPacket> packetQueue = new LinkedBlockingQueue<DatagramPacket>();
        DatagramReceiver datagramReceiver = new DatagramReceiver(socket, packetQueue);
        datagramReceiver.start();

        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Waits at most 3 s, so with no traffic the interrupt flag is still checked about
                // every 3 s. A null result just loops.
                DatagramPacket packet = packetQueue.poll(3, TimeUnit.SECONDS);
                // While paused, packets are still taken from the queue and dropped, so the queue
                // does not grow and nothing received during the pause is posted later.
                if (GlobalContext.getInstance().isPaused())
                    continue;
                if (packet != null) {
                    IMCMessage message = IMCDefinition.getInstance().parseMessage(packet.getData());
                    if (message != null) {
                        if (message.getAbbrev().equals("SonarData")) {
                            SonarData ping = (SonarData) message;
                            // Sonar types other than SIDESCAN are parsed but not posted.
                            if (ping.getType().equals(SonarData.TYPE.SIDESCAN)) {
                                bus.post(ping);
                            }
                        } else if (message.getAbbrev().equals("EstimatedState")) {
                            EstimatedState state = (EstimatedState) message;
                            bus.post(state);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Restore the interrupt flag so the loop ends.
                Thread.currentThread().interrupt();
            } catch (IOException ioe) {
                NeptusLog.pub().error("I/O error", ioe);
                break;
            }
        }

        // Stops the receiver and waits for it, so that thread does not outlive this one.
        datagramReceiver.interrupt();
        boolean interrupted = Thread.interrupted(); // else the join throws at once
        try {
            datagramReceiver.join();
        } catch (InterruptedException e) {
            // Ignore
        }
        // Restores the interrupt cleared above, so code that checks the flag after run still sees
        // it.
        if (interrupted)
            Thread.currentThread().interrupt();
        NeptusLog.pub().info("Stopping UDP ping reader thread ...");
    }
}
