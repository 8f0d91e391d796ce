/*
 * Stand-in for a Maerklin CS2, so the program can be tried without the device. It listens on UDP
 * port 15731 for the 13-byte CAN frames the program sends, logs them in readable form, keeps the
 * CVs written, and answers every frame as the CS2 does: the same frame with the response bit set in
 * byte 1, sent back to the sender's address at UDP port 15730.
 * Start: java stubs/CS2.java
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Map;

public class CS2 {

    public static void main(String[] args) throws Exception {
        Map<String, Integer> cvs = new HashMap<>();
        byte[] b = new byte[13];
        try (DatagramSocket socket = new DatagramSocket(15731)) {
            System.out.println("CS2 listening on UDP port 15731");
            while (true) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                socket.receive(p);
                if (b[1] == 0x00) {
                    System.out.println(b[9] == 1 ? "track power on" : b[9] == 0 ? "track power off" : "system command " + b[9]);
                } else if (b[1] == 0x10) {
                    int address = ((b[7] & 0xFF) << 8 | (b[8] & 0xFF)) - 0xC000;
                    int cvNumber = (b[9] & 0xFF) << 8 | (b[10] & 0xFF);
                    int value = b[11] & 0xFF;
                    String cv = "address " + address + " CV " + cvNumber;
                    Integer old = cvs.put(cv, value);
                    System.out.println("POM " + cv + " = " + value + (old != null ? " (was " + old + ")" : ""));
                } else {
                    StringBuilder hex = new StringBuilder("unknown frame:");
                    for (byte x : b)
                        hex.append(String.format(" %02X", x & 0xFF));
                    System.out.println(hex);
                }
                b[1] |= 1;
                socket.send(new DatagramPacket(b, b.length, p.getAddress(), 15730));
            }
        }
    }
}
