/*
 * Stand-in for a P50X command station (MasterControl/OpenDCC, Intellibox) on a serial port, so the
 * program can be tried without the device. It opens one end of a socat pseudo-terminal pair, logs
 * every command the program sends, keeps the CVs written by programming on main, and answers each
 * XPD line with "Ok", written at once so it arrives as one read.
 * Start: java stubs/CommandStation.java /tmp/ttyV1
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CommandStation {

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : "/tmp/ttyV1";
        Map<String, Integer> cvs = new HashMap<>();
        try (InputStream in = new FileInputStream(port); OutputStream out = new FileOutputStream(port)) {
            System.out.println("P50X command station on " + port);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (line.length() == 0 && c == '`') {
                    System.out.println("track power on");
                } else if (line.length() == 0 && c == 'a') {
                    System.out.println("track power off");
                } else if (c != '\r') {
                    line.append((char) c);
                } else {
                    String[] word = line.toString().trim().split("\\s+");
                    line.setLength(0);
                    if (word.length < 4 || word.length > 5 || !word[0].equalsIgnoreCase("XPD")) {
                        System.out.println("unknown command: " + String.join(" ", word));
                        continue;
                    }
                    String cv = "address " + word[1] + " CV " + word[2];
                    Integer old = cvs.put(cv, Integer.valueOf(word[3]));
                    System.out.println("POM " + cv + " = " + word[3]
                            + (word.length == 5 ? ", repeat " + word[4] : "")
                            + (old != null ? " (was " + old + ")" : ""));
                    out.write("Ok".getBytes());
                    out.flush();
                }
            }
        }
    }
}
