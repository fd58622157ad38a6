/*
 * Stand-in for a Gallagher TSi2 / TW scale on Wi-Fi: sends its UDP beacon to 127.0.0.1:15000
 * (the port WifiPlugin listens on) from one socket, and records and prints what the app answers
 * it ("*", "#", "X"). Nothing else is contacted. Not part of the product.
 */
package nz.co.garmeren.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tsi2Beacon extends Thread {
    public static final List<String> answers = new CopyOnWriteArrayList<>();
    private final byte[] beacon;

    public Tsi2Beacon(String beacon) {
        this.beacon = beacon.getBytes();
        answers.clear();
        setDaemon(true);
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(200);
            byte[] reply = new byte[255];
            while (!isInterrupted()) {
                socket.send(new DatagramPacket(beacon, beacon.length, InetAddress.getLoopbackAddress(), 15000));
                try {
                    DatagramPacket packet = new DatagramPacket(reply, reply.length);
                    socket.receive(packet);
                    String answer = new String(packet.getData(), 0, packet.getLength());
                    answers.add(answer);
                    System.out.println("  TSi2 stand-in was answered: " + answer);
                } catch (SocketTimeoutException quiet) {
                    // nothing answered this beacon
                }
            }
        } catch (Exception e) {
            System.out.println("  TSi2 stand-in stopped: " + e);
        }
    }
}
