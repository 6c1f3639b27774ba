/*
 * Stand-in for a NavPro device on the local network, which can't be had here: it listens on
 * 127.0.0.1:55999 and answers each NAVPRO_DISCOVER datagram with
 * "NAVPRO_RESPONSE#<language>[#<name>]", its own language and name.
 */
package portal;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Device extends Thread {
    private final DatagramSocket socket;
    private final String reply;

    public Device(String language, String name) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 55999));
        reply = "NAVPRO_RESPONSE#" + language + (name.isEmpty() ? "" : "#" + name);
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim().equals("NAVPRO_DISCOVER")) {
                    byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                // closed
            }
        }
    }

    public void close() {
        socket.close();
    }
}
