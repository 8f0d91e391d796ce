/*
 * Tests the updater's main window end to end. open() makes a window with start(); each test reads
 * its private fields by reflection and clicks its buttons on the Swing event thread through onEdt.
 * Serial tests swap in a mock port and a byte stream with connectSerial, then click, then feed one
 * "Ok" per expected command with replies. Dialog results reach the test only through the dialogs
 * list, which the closer timer fills on the event thread and last() reads back. close() disposes
 * every window and deletes the saved configuration, so no test sees another's station.
 */
package ObriVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.sun.management.UnixOperatingSystemMXBean;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the main window through its own buttons, its serial event handler and its CS2 receive
 * thread. The serial port is stood in for by the program's own streams; the CS2 test answers the
 * frames on UDP port 15731 of this machine. Every dialog is closed by a timer that notes its title
 * and lines.
 */
public class UpdaterTest {

    private static final ResourceBundle TEXT = ResourceBundle.getBundle("ObriVex/InternationalUpdater");

    /** The commands of a transfer of update(13), without the repeat count. */
    private static final String[] TRANSFER = {
        "8705 2 35", "8448 769 0",
        "8287 116 105", "8291 361 101", "8306 608 13", "8192 770 35", "8193 3 3", "8196 257 16",
        "8448 785 16",
        "8228 19 32", "8230 357 101", "8294 616 104", "8297 875 107", "8300 110 110", "8303 257 16",
        "8448 785 32",
        "8304 114 114", "8307 373 117", "8310 632 120", "8313 891 123", "8316 126 126", "8319 257 16",
        "8704 166 0"};

    /** Title and lines of the dialog that ends a transfer. */
    private static final String FINISHED = TEXT.getString("TransFinish") + "|" + TEXT.getString("Blinking") + "|||";

    /** The 12 header bytes of update(13). */
    private static final int[] HEADER = {13, 0, 1, 0x23, 1, 2, 3, 4, 0x24, 0x12, 0x20, 0x26};

    /**
     * Each test gets a fresh folder for its HEX and text files, and the rule removes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A copy-on-write list, because the timer adds to it on the event thread while the test thread
     * reads it in last() and waitFor.
     */
    private final List<String> dialogs = new CopyOnWriteArrayList<>();
    /**
     * A click that opens a modal dialog blocks inside doClick until the dialog closes. The modal
     * dialog still pumps events, so this Swing timer fires every 50 ms on the event thread, closes
     * the dialog and lets the click, and invokeAndWait, return.
     */
    private final Timer closer = new Timer(50, e -> closeDialogs());
    private Updater u;
    private ByteArrayOutputStream sent;
    private SerialPortEventListener handler;

    @Before
    public void open() throws Exception {
        // Started before the window is built, so a dialog shown while the window starts is closed
        // as well.
        closer.start();
        u = start();
    }

    @After
    public void close() {
        closer.stop();
        for (Window w : Window.getWindows())
            w.dispose();
        // Deleting the saved station makes the next test's start() begin from the defaults instead
        // of restoring this test's choice.
        new File(Updater.gsConfigFilename).delete();
    }

    @Test
    public void connectSavesTheStationAndTheNextStartRestoresIt() throws Exception {
        // The configuration file and its folders exist before connecting.
        File config = new File(Updater.gsConfigFilename);
        config.getParentFile().mkdirs();
        config.createNewFile();
        connectSerial(2, 1);
        click("jConnect");

        Updater next = start();
        // The restored window shows combo index 2 and slider 25, while its Zentrale field holds 1.
        assertEquals(2, ((JComboBox) field(next, "jZentrale")).getSelectedIndex());
        assertEquals(25, ((JSlider) field(next, "jSpeedSlider")).getValue());
        assertEquals(1, next.Zentrale);

        // Rescan closes the port, so the link is gone and Connect opens a port again.
        SerialPort port = u.serialPort;
        click("jRescan");
        verify(port).close();
        click("jStartUpdateMode");
        assertEquals(error("ConnectFirst"), last());
        // After the ConnectFirst error nothing reaches the old stream, because the rescan dropped
        // the link.
        assertEquals("", sent.toString());
        JComboBox ports = (JComboBox) field(u, "jCOM_Port");
        // Leaving only the "nothingfound" entry in the port list makes Connect report that same
        // text as its error line.
        onEdt(() -> {
            ports.removeAllItems();
            ports.addItem(TEXT.getString("nothingfound"));
        });
        click("jConnect");
        assertEquals(error("nothingfound"), last());
    }

    @Test
    public void addressListTakesEachValidNumberOnce() throws Exception {
        JComboBox addresses = (JComboBox) field(u, "jDecoderAdresses");
        // The list starts with "3". The second "5", the non-number "x1" and 10240 are rejected,
        // while 10239 is taken, so 10239 is the highest address accepted.
        for (String typed : new String[] {"5", "5", "x1", "10240", "10239"})
            onEdt(() -> addresses.setSelectedItem(typed));
        assertEquals(Arrays.asList("3", "5", "10239"), items(addresses));

        onEdt(() -> addresses.setSelectedItem("5"));
        click("jRemoveAdress");
        assertEquals(Arrays.asList("3", "10239"), items(addresses));
    }

    @Test
    public void updateModeWritesTheHeaderToEveryAddress() throws Exception {
        click("jStartUpdateMode");
        assertEquals(error("ConnectFirst"), last());

        // Station at combo index 1 with slider 4, which is the repeat count at the end of each XPD
        // below.
        connectSerial(1, 4);
        click("jStartUpdateMode");
        assertEquals(error("WrongFile"), last());
        // A file whose first 8 bytes are not "_sicher_" is refused with the same WrongFile error
        // as no file at all.
        choose(hexFile("nomarker.hex", update("_other__", 13)));
        click("jStartUpdateMode");
        assertEquals(error("WrongFile"), last());

        JComboBox addresses = (JComboBox) field(u, "jDecoderAdresses");
        onEdt(() -> addresses.setSelectedItem("5"));
        choose(hexFile("update.hex", update("_sicher_", 13)));
        sent.reset();
        click("jStartUpdateMode");
        // 30 answers cover the 24 header writes (12 CVs for each of the two addresses) with some
        // to spare.
        replies(30);
        // The leading "`" is the power-on byte, sent before the first write.
        StringBuilder expected = new StringBuilder("`");
        for (String address : new String[] {"3", "5"})
            for (int i = 0; i < 12; i++)
                expected.append("XPD " + address + " " + (800 + i) + " " + HEADER[i] + " 4\r");
        assertEquals(expected.toString(), sent.toString());

        // A forced update sends the version bytes, CV 804 to 807, as 255.
        onEdt(() -> ((AbstractButton) field(u, "jZwangsupdate")).setSelected(true));
        sent.reset();
        click("jStartUpdateMode");
        replies(30);
        // Only CV 804 to 807 change: the neighbours 803 and 808 still carry header bytes 0x23 and
        // 0x24, that is 35 and 36.
        assertTrue(sent.toString().contains("XPD 5 803 35 4\rXPD 5 804 255 4\rXPD 5 805 255 4\r"
                + "XPD 5 806 255 4\rXPD 5 807 255 4\rXPD 5 808 36 4\r"));
    }

    @Test
    public void serialTransferSendsTheWholeFileForOpenDccAndIntellibox() throws Exception {
        connectSerial(1, 3);
        click("jStartUpdate");
        // The transfer refuses to start before the header stage has run, and sends nothing.
        assertEquals(error("MustSartUpdate"), last());
        assertEquals("", sent.toString());

        headerStage();
        choose(file("text.txt", "no Intel HEX at all\r\n"));
        sent.reset();
        click("jStartUpdate");
        assertEquals(error("NoIntelHex"), last());
        assertEquals("", sent.toString());

        // OpenDCC appends the slider's repeat count, the Intellibox (combo index 2) none.
        for (int station = 1; station <= 2; station++) {
            String repeat = station == 1 ? " 3" : "";
            // Station 1 gets slider 3, so each command ends in " 3". Each pass also makes a new
            // output stream and handler, so the expected text below starts again from "`".
            connectSerial(station, station == 1 ? 3 : 1);
            choose(hexFile("update.hex", update("_sicher_", 13)));
            sent.reset();
            click("jStartUpdate");
            replies(40);
            StringBuilder expected = new StringBuilder("`");
            for (String command : TRANSFER)
                expected.append("XPD " + command + repeat + "\r");
            assertEquals(expected.toString(), sent.toString());
            JProgressBar progress = (JProgressBar) field(u, "jProgressBar1");
            // The bar ends at 4 of 4 once the last command is answered.
            assertEquals(4, progress.getValue());
            assertEquals(4, progress.getMaximum());
            assertEquals(FINISHED, last());
        }
    }

    @Test
    public void cs2TransferSendsTheWholeFileAsFrames() throws Exception {
        List<String> frames = new CopyOnWriteArrayList<>();
        // Binding UDP 15731 here lets this test play the CS2. Try-with-resources closes the socket
        // at the end, which makes receive() throw and ends the daemon thread.
        try (DatagramSocket cs2 = new DatagramSocket(15731)) {
            Thread station = new Thread(() -> answerFrames(cs2, frames));
            station.setDaemon(true);
            station.start();
            onEdt(() -> ((JComboBox) field(u, "jZentrale")).setSelectedIndex(3));
            click("jConnect");
            click("jRadioOn");
            click("jRadioOff");
            choose(hexFile("update.hex", update("_sicher_", 13)));
            click("jStartUpdateMode");
            // 15 frames are the three power frames (on, off, then on again when update mode
            // starts) plus 12 header writes, all for address 3, the only address in the list.
            waitFor(() -> frames.size() == 15);
            // The descriptor count is taken before the transfer, and after it the count may be at
            // most 4 higher.
            long sockets = openFiles();
            click("jStartUpdate");
            waitFor(() -> frames.size() == 15 + TRANSFER.length && dialogs.size() == 2);
            // The pause lets the last answers and dialog settle before descriptors are counted
            // again.
            Thread.sleep(200);
            assertTrue(openFiles() < sockets + 5);
        }
        List<String> expected = new ArrayList<>(Arrays.asList("power 1", "power 0", "power 1"));
        for (int i = 0; i < 12; i++)
            expected.add("3 " + (800 + i) + " " + HEADER[i]);
        expected.addAll(Arrays.asList(TRANSFER));
        assertEquals(expected, frames);
        assertEquals(FINISHED, last());
    }

    @Test
    public void fileInfoShowsTheHeader() throws Exception {
        choose(hexFile("update.hex", update("_sicher_", 13)));
        click("jInfo");
        // Both files differ only in the manufacturer byte, so this tail of the info text is the
        // same for both.
        String rest = "|" + TEXT.getString("Geraet") + "0123|Version: 1.2.3.4|" + TEXT.getString("Date") + "24.12.2026";
        assertEquals(TEXT.getString("Info") + TEXT.getString("LokDec") + "|" + TEXT.getString("ManID")
                + "13 [Public Domain & Do-It-Yourself Decoders]" + rest, last());

        // For manufacturer ID 250 the info shows the bare number, while 13 is shown with a
        // bracketed name.
        choose(hexFile("unknown.hex", update("_sicher_", 250)));
        click("jInfo");
        assertEquals(TEXT.getString("Info") + TEXT.getString("LokDec") + "|" + TEXT.getString("ManID") + "250" + rest, last());
    }

    @Test
    public void helpShowsTheHelpTextAndCopyrightItsFourLines() throws Exception {
        click("jHelpButton");
        String help = new String(Files.readAllBytes(Paths.get(getClass().getResource("/DecoderUpdater.hlp").toURI())),
                StandardCharsets.UTF_8);
        // The help window's text is checked against the bundled help resource read as UTF-8,
        // waiting until the window shows it.
        waitFor(() -> help.equals(helpText()));

        click("jCopyRight");
        assertEquals("Info|" + TEXT.getString("free") + "|" + TEXT.getString("copy") + "|"
                + TEXT.getString("warranty") + "|" + TEXT.getString("rights"), last());
    }

    @Test
    public void powerAndStopSendTheirCommands() throws Exception {
        connectSerial(1, 3);
        click("jRadioOn");
        click("jRadioOff");
        // Power on sends the single byte "`" and power off "a", with no line end.
        assertEquals("`a", sent.toString());

        headerStage();
        click("jStartUpdate");
        // Two answers let the transfer get two commands in before Stop is pressed.
        replies(2);
        sent.reset();
        click("jButton2");
        replies(1);
        // After Stop, one more answer sends nothing, and the bar is reset to 0.
        assertEquals("", sent.toString());
        assertEquals(0, ((JProgressBar) field(u, "jProgressBar1")).getValue());
    }

    private static long openFiles() {
        // Counts this process's open file descriptors. The cast needs a Unix-like platform.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    /** Chooses the update file and runs the header stage for address 3. */
    private void headerStage() throws Exception {
        choose(hexFile("update.hex", update("_sicher_", 13)));
        click("jStartUpdateMode");
        // 12 answers, one for each header write to address 3.
        replies(12);
    }

    private Updater start() throws Exception {
        Updater window = onEdt(() -> {
            Updater w = new Updater();
            w.setVisible(true);
            return w;
        });
        // The port list fills after the window is shown, so this polls until it has an entry.
        waitFor(() -> ((JComboBox) field(window, "jCOM_Port")).getItemCount() > 0);
        // An empty call on the event thread returns only after events queued before it have run,
        // so the window is settled when start() returns.
        onEdt(() -> null);
        return window;
    }

    /** Chooses the station and slider, and stands in for the opened port with the program's streams. */
    private void connectSerial(int comboIndex, int slider) throws Exception {
        onEdt(() -> {
            ((JComboBox) field(u, "jZentrale")).setSelectedIndex(comboIndex);
            ((JSlider) field(u, "jSpeedSlider")).setValue(slider);
            return null;
        });
        // The mock lets a test verify close() on the port.
        u.serialPort = mock(SerialPort.class);
        u.outStream = sent = new ByteArrayOutputStream();
        // SerialEventHandler is an inner class, so its constructor takes the Updater as its outer
        // instance and is reached by reflection.
        Constructor<?> c = Class.forName("ObriVex.Updater$SerialEventHandler").getDeclaredConstructor(Updater.class);
        c.setAccessible(true);
        handler = (SerialPortEventListener) c.newInstance(u);
    }

    /** Answers the given number of commands as a P50X station does, each with "Ok" in one read. */
    private void replies(int count) {
        for (int i = 0; i < count; i++) {
            // A fresh stream before each event means every event finds exactly one "Ok" to read.
            u.inStream = new ByteArrayInputStream("Ok".getBytes());
            handler.serialEvent(new SerialPortEvent(u.serialPort, SerialPortEvent.DATA_AVAILABLE, false, true));
        }
    }

    /** Logs every frame in the form of the serial commands and answers it as a CS2 does. */
    private static void answerFrames(DatagramSocket cs2, List<String> frames) {
        byte[] b = new byte[13];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(b, 13);
                cs2.receive(p);
                // Byte 1 is 0 for a system frame, whose byte 9 is logged as the power state.
                if (b[1] == 0)
                    frames.add("power " + b[9]);
                else
                    frames.add((((b[7] & 0xFF) << 8 | (b[8] & 0xFF)) - 0xC000) + " "
                            + ((b[9] & 0xFF) << 8 | (b[10] & 0xFF)) + " " + (b[11] & 0xFF));
                // The answer is the same buffer with the low bit of byte 1 set, sent to port 15730
                // at the sender's address.
                b[1] |= 1;
                cs2.send(new DatagramPacket(b, 13, p.getAddress(), 15730));
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    /** An update file's data: the marker, the 12 header bytes with the manufacturer ID, 28 more bytes. */
    private static byte[] update(String marker, int manId) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The marker must be 8 bytes long. Together with the 12 header bytes and 28 more, the data
        // is 48 bytes, so it fills three 16-byte rows.
        data.write(marker.getBytes(), 0, 8);
        data.write(manId);
        for (int i = 1; i < 12; i++)
            data.write(HEADER[i]);
        for (int b = 100; b < 128; b++)
            data.write(b);
        return data.toByteArray();
    }

    /** Writes the data as Intel HEX rows of 16 bytes from address 0x1000, CR LF ended, with an end record. */
    private File hexFile(String name, byte[] data) throws IOException {
        StringBuilder hex = new StringBuilder();
        for (int off = 0; off < data.length; off += 16) {
            int n = Math.min(16, data.length - off);
            // The checksum starts from the byte count plus the two address bytes. The high byte is
            // 0x10, and the low byte equals off while off stays below 256. Record type 00 adds
            // nothing. For the first row, 16 + 16 + 0 = 32, plus the data bytes.
            int sum = n + 0x10 + off;
            hex.append(String.format(":%02X%04X00", n, 0x1000 + off));
            for (int i = off; i < off + n; i++) {
                hex.append(String.format("%02X", data[i] & 0xFF));
                sum += data[i] & 0xFF;
            }
            // The checksum is the two's complement of the sum's low byte, so the whole row adds up
            // to 0 modulo 256.
            hex.append(String.format("%02X\r\n", -sum & 0xFF));
        }
        // ":00000001FF" is the standard Intel HEX end-of-file record.
        return file(name, hex + ":00000001FF\r\n");
    }

    private File file(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private void choose(File file) throws Exception {
        onEdt(() -> ((JTextField) field(u, "jDatei")).setText(file.getPath()));
    }

    private void click(String button) throws Exception {
        onEdt(() -> {
            ((AbstractButton) field(u, button)).doClick();
            return null;
        });
    }

    private String error(String key) {
        // An error dialog's title is the Error text and its first line the key's text. The three
        // empty lines each add just "|".
        return TEXT.getString("Error") + "|" + TEXT.getString(key) + "|||";
    }

    private String last() {
        return dialogs.get(dialogs.size() - 1);
    }

    private String helpText() {
        for (Window w : Window.getWindows())
            if (w instanceof HelpText && w.isShowing())
                return ((JTextArea) field(w, "jHelpText")).getText();
        return null;
    }

    /**
     * Notes the title and lines of each open AttentionDialog, with "|cut" for a line or button that
     * the dialog shows cut off, then closes it as OK does.
     */
    private void closeDialogs() {
        for (Window w : Window.getWindows()) {
            if (w instanceof AttentionDialog && w.isShowing()) {
                StringBuilder text = new StringBuilder(((AttentionDialog) w).getTitle());
                Container pane = ((AttentionDialog) w).getContentPane();
                for (Component c : pane.getComponents()) {
                    // A component counts as cut when it is narrower than it wants to be or reaches
                    // past the pane's right edge. The button adds only such a "|cut" mark, never
                    // its text.
                    if (c.getWidth() < c.getPreferredSize().width || c.getX() + c.getWidth() > pane.getWidth())
                        text.append("|cut");
                    if (c instanceof JLabel)
                        text.append('|').append(((JLabel) c).getText());
                }
                dialogs.add(text.toString());
                // dispose() ends the modal wait, just as OK does.
                w.dispose();
            }
        }
    }

    private static List<Object> items(JComboBox combo) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++)
            items.add(combo.getItemAt(i));
        return items;
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class, not its superclasses. A missing
            // name fails the test through IllegalStateException.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T onEdt(Callable<T> action) throws Exception {
        // The list carries the result out of the lambda. A checked exception from the action is
        // rethrown wrapped, so invokeAndWait reports it to the test.
        List<T> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(action.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get(0);
    }

    /**
     * Overload for actions that return nothing, such as setText. Lambdas that end in "return null"
     * use the Callable form.
     */
    private static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 200 × 50 ms, that is 10 seconds, then asserts the condition one last
        // time, so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
