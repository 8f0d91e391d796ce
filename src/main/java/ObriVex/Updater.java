package ObriVex;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

/**
 * The Swing handlers run on the event thread while replies are processed on the serial
 * notification thread or the UDP receive thread, and all of them read and write the same instance
 * fields declared below, so any change to those fields affects every path.
 */
public class Updater extends javax.swing.JFrame {
//-------------------------------------------------
   public Updater itsMe;

   /**
    * Target of every UDP frame; it stays null until jConnectActionPerformed resolves the IP field,
    * and jStartUpdateModeActionPerformed refuses to start for Zentrale 3 while it is still null.
    */
   InetAddress CS2Address = null;
   /**
    * After each receive it points at the data array of the received packet; the receive thread
    * inspects its bytes at index 1 and 4 to decide whether the frame moves the update forward.
    */
   byte[] ReceiveBuffer = new byte[13];
   
   /**
    * Serial speed used when the port is opened: 57600 unless Zentrale is 1 at that moment, in
    * which case the field itself is changed to 19200 and keeps that value for any later open.
    */
   int BAUDRATE = 57600;
   /**
    * True while a record transfer is running; jStartUpdateActionPerformed sets it after its
    * opening commands, and both reply handlers clear it when they handle the end record. Both reply
    * handlers send record data only while it is set.
    */
   private boolean bKennungSent = false;
   
   /**
    * Header bytes 2 and 3 combined as high*256+low by the header stage; 0 means no header has been
    * read yet, and jStartUpdateActionPerformed shows an error instead of starting in that case.
    */
   private int DecTyp = 0;
   /**
    * Position in astrUpdateAdresses during the header stage; it is reset to 0 when the stage
    * starts and moves on once 12 header CVs have gone to the current address.
    */
   private int AdressIndex = 0;
   /**
    * While true, each reply continues the header stage rather than the record transfer; it drops
    * back to false once the last address in astrUpdateAdresses has been served.
    */
   private boolean bStartUpdateMode = false;

   /**
    * Only 0, 1 and 3 are ever assigned by jZentraleActionPerformed; the code tests below 3 for the
    * serial link and equal to 1 for the XPD variant that carries no repeat count.
    */
   int Zentrale = 0;  // 0=MasterControl/OpenDCC 1=Intellibox 3=CS2
   /**
    * Serial link objects are filled once, by jConnectActionPerformed or jRadioOnActionPerformed,
    * while serialPort is still null; outStream then carries every XPD line and the
    * single-character mode commands.
    */
   CommPortIdentifier portId;
   SerialPort serialPort = null;
   OutputStream outStream;
   InputStream inStream;
   String strHexDatei;
   /**
    * Shared buffer for reading the HEX file with a single read call; each parser uses only the
    * first i characters, the count that call returned, so leftover characters from a longer file
    * read earlier are ignored.
    */
   char[] cbuf = new char [1048575];
   /**
    * Either one row holding the 12 header bytes (header stage and info) or one row per HEX line,
    * with data bytes from column 0, the address high byte in column 17, the address low byte in
    * column 18 and the byte count in column 19.
    */
   int[][] baUpdate;
   /**
    * Shared counter with two meanings: during the header stage it is the offset from CV 800 of the
    * next header byte, during the record transfer it is a block counter masked to 0..3 and placed
    * in the high byte of the CV number.
    */
   private int Index = 0;
   /**
    * Set by jButton2ActionPerformed; while true the reply handlers send no further data triples,
    * and the start handlers clear it again.
    */
   private boolean bStop = false;
   /**
    * Cursor into baUpdate: SendRow is the record being sent and SendColumn the first column of the
    * next three-byte group; SendColumn grows by 3 per command, and a new row begins once it
    * exceeds the byte count in column 19 of the current row.
    */
   int SendRow = 0;
   int SendColumn;
   /**
    * Trailing number of every XPD line for stations other than Zentrale 1; it starts at 4 and
    * takes the speed slider value (1..60) when a record transfer starts, so a header stage run
    * before any transfer uses 4.
    */
   private int POM_Wiederholung = 4;
   /**
    * Base CV of the header bytes, set to 800 by the serial handler; header byte k goes to CV
    * 800+k, so the 12 bytes cover CVs 800 to 811.
    */
   int UpdateModeCV_Nr;

   /**
    * Snapshot of the address combo entries taken when the header stage starts, so editing the
    * combo while the stage runs does not change which addresses are served.
    */
   String[] astrUpdateAdresses;

   /**
    * Timing for the remaining-time estimate: startTime is taken when the transfer reaches row 1,
    * and totalTime sums the projected total duration computed at each later row change.
    */
   private long startTime;
   private long totalTime;


/**
 * Appended to the header label text by the constructor.
 */
static String Version = "1.0.0";
/**
 * The Properties file holds the keys Zentrale and DefDir inside a hidden folder of the user's home
 * directory; gsConfigComment is written as the comment line on every store.
 */
static String gsConfigDirectory = System.getProperty("user.home") + "/.Updater/";
static String gsConfigFilename = gsConfigDirectory + "LastFile";
static String gsConfigComment = "Updater last directory";

    /**
     * Loads the window icon from the classpath root before building the form, then appends Version
     * to the header label and hides the IP field, which sits on the same row as the COM combo and
     * is shown only for Zentrale 3.
     */
    public Updater() {
        itsMe = this;
        ImageIcon i = new ImageIcon(getClass().getResource("/main.gif"));
        setIconImage(i.getImage()); 
        initComponents(); 
        jHeader.setText(jHeader.getText() + Version);
        jIP_Field.setVisible(false);    // nur bei CS2
    }


    /**
     * search for all the serial ports
     * pre: none
     * post: return the array of serial ports, holding only the "nothingfound" text if no port is found
     */
    public static String[] listSerialPorts() {
        // Walks every port the RXTX library reports and keeps the names of serial ports only;
        // parallel and other port types are skipped.
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        ArrayList portList = new ArrayList();
        String[] portArray = null;

        while (ports.hasMoreElements()) {
            CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
            if (port.getPortType() == CommPortIdentifier.PORT_SERIAL)
                portList.add(port.getName());
        }

        // The result is never empty: with no serial port found it holds the single localized
        // nothingfound text, which then appears as the only choice in the COM combo.
        if (portList.isEmpty()){
            portList.add(
              ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("nothingfound"));
        }
        portArray = (String[]) portList.toArray(new String[0]);
        return portArray;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // The group holds the one binding created below, which mirrors the speed slider into the
        // jSpeed label; bindingGroup.bind() near the end of this method activates it.
        bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

        buttonGroup1 = new javax.swing.ButtonGroup();
        jOK = new javax.swing.JButton();
        jProgressBar1 = new javax.swing.JProgressBar();
        jHeader = new javax.swing.JLabel();
        jCOM_Label = new javax.swing.JLabel();
        jCOM_Port = new javax.swing.JComboBox();
        jLaden = new javax.swing.JButton();
        jRadioOn = new javax.swing.JRadioButton();
        jRadioOff = new javax.swing.JRadioButton();
        jRows = new javax.swing.JLabel();
        jConnect = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jMaxRow = new javax.swing.JLabel();
        jSpeedSlider = new javax.swing.JSlider();
        jSpeed = new javax.swing.JLabel();
        jButton2 = new javax.swing.JButton();
        jZentrale = new javax.swing.JComboBox();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jHelpButton = new javax.swing.JButton();
        jRescan = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        jStartUpdateMode = new javax.swing.JButton();
        jUpdateModeText = new javax.swing.JLabel();
        jDecoderAdresses = new javax.swing.JComboBox();
        jRemoveAdress = new javax.swing.JButton();
        jStartUpdate = new javax.swing.JButton();
        jLabel9 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jInfo = new javax.swing.JButton();
        jZwangsupdate = new javax.swing.JCheckBox();
        jDatei = new javax.swing.JTextField();
        jIP_Field = new javax.swing.JTextField();
        jDauer = new javax.swing.JLabel();
        jZeitdauer = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jCopyRight = new javax.swing.JButton();

        // Closing the window ends the whole JVM directly.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setBounds(new java.awt.Rectangle(50, 50, 400, 300));
        setMinimumSize(new java.awt.Dimension(410, 320));
        // formWindowOpened runs once the frame first becomes visible; it fills the port list and
        // restores the saved Zentrale.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        // AbsoluteLayout places each component at fixed pixel positions given by its
        // AbsoluteConstraints as x, y, width, height, where -1 means the preferred size.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // All visible texts come from the InternationalUpdater resource bundle, so labels follow
        // the default locale.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("ObriVex/InternationalUpdater"); // NOI18N
        jOK.setText(bundle.getString("Updater.jOK.text")); // NOI18N
        jOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jOKActionPerformed(evt);
            }
        });
        getContentPane().add(jOK, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 320, -1, -1));
        // The progress bar range is set per transfer by jStartUpdateActionPerformed to the number
        // of HEX lines.
        getContentPane().add(jProgressBar1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 80, 530, 40));

        jHeader.setText(bundle.getString("jLabel1")); // NOI18N
        getContentPane().add(jHeader, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 210, 20));

        jCOM_Label.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jCOM_Label.setText(bundle.getString("jCOM_Label.text")); // NOI18N
        getContentPane().add(jCOM_Label, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 280, 50, 20));

        getContentPane().add(jCOM_Port, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 280, 180, -1));

        jLaden.setText(bundle.getString("jLaden")); // NOI18N
        jLaden.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jLadenActionPerformed(evt);
            }
        });
        getContentPane().add(jLaden, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 40, -1, -1));

        buttonGroup1.add(jRadioOn);
        jRadioOn.setText(bundle.getString("Updater.jRadioOn.text")); // NOI18N
        jRadioOn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioOnActionPerformed(evt);
            }
        });
        getContentPane().add(jRadioOn, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 250, 60, -1));

        buttonGroup1.add(jRadioOff);
        // Off starts selected; both radio buttons belong to buttonGroup1, so selecting one
        // deselects the other, and the start handlers select On themselves after sending the
        // backquote.
        jRadioOff.setSelected(true);
        jRadioOff.setText(bundle.getString("Updater.jRadioOff.text")); // NOI18N
        jRadioOff.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioOffActionPerformed(evt);
            }
        });
        getContentPane().add(jRadioOff, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 250, 60, -1));

        jRows.setText(bundle.getString("Updater.jRows.text")); // NOI18N
        getContentPane().add(jRows, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 130, 60, -1));

        jConnect.setText(bundle.getString("Connect")); // NOI18N
        jConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jConnectActionPerformed(evt);
            }
        });
        getContentPane().add(jConnect, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 290, 110, -1));

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel3.setText(bundle.getString("jLabel3")); // NOI18N
        getContentPane().add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 130, 140, -1));

        jMaxRow.setText(bundle.getString("Updater.jMaxRow.text")); // NOI18N
        getContentPane().add(jMaxRow, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 130, 60, -1));

        // The range 1..60 serves two uses: the repeat count appended to XPD lines and, for
        // Zentrale 1, the delay before reading a reply, in tens of milliseconds.
        jSpeedSlider.setMaximum(60);
        jSpeedSlider.setMinimum(1);
        jSpeedSlider.setValue(5);
        getContentPane().add(jSpeedSlider, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 130, 220, 20));

        // READ_WRITE binding copies the slider value into the text of jSpeed, so the label always
        // shows the current setting.
        org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jSpeedSlider, org.jdesktop.beansbinding.ELProperty.create("${value}"), jSpeed, org.jdesktop.beansbinding.BeanProperty.create("text"));
        bindingGroup.addBinding(binding);

        getContentPane().add(jSpeed, new org.netbeans.lib.awtextra.AbsoluteConstraints(520, 130, 30, -1));

        jButton2.setText(bundle.getString("Updater.jButton2.text")); // NOI18N
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        getContentPane().add(jButton2, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 320, -1, -1));

        // The order of these entries matters: jZentraleActionPerformed maps index 2 to Zentrale 1,
        // index 3 to Zentrale 3, and indexes 0 and 1 to Zentrale 0.
        jZentrale.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "MasterControl", "OpenDCC", "Intellibox 1", "CS2" }));
        jZentrale.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jZentraleActionPerformed(evt);
            }
        });
        getContentPane().add(jZentrale, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 280, 140, -1));

        jLabel4.setText(bundle.getString("Zentrale")); // NOI18N
        getContentPane().add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 230, 120, -1));

        jLabel5.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jLabel5.setText(bundle.getString("jLabel5")); // NOI18N
        getContentPane().add(jLabel5, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 150, 90, -1));

        jLabel6.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jLabel6.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel6.setText(bundle.getString("jLabel6")); // NOI18N
        getContentPane().add(jLabel6, new org.netbeans.lib.awtextra.AbsoluteConstraints(420, 150, 100, -1));

        jHelpButton.setText(bundle.getString("jHelpButton")); // NOI18N
        jHelpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jHelpButtonActionPerformed(evt);
            }
        });
        getContentPane().add(jHelpButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 10, 70, -1));

        jRescan.setText(bundle.getString("Updater.jRescan.text")); // NOI18N
        jRescan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRescanActionPerformed(evt);
            }
        });
        getContentPane().add(jRescan, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 260, 110, -1));

        jLabel7.setText(bundle.getString("AdressToUpdate")); // NOI18N
        getContentPane().add(jLabel7, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 170, 230, -1));

        jStartUpdateMode.setText(bundle.getString("Updater.jStartUpdateMode.text")); // NOI18N
        jStartUpdateMode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jStartUpdateModeActionPerformed(evt);
            }
        });
        getContentPane().add(jStartUpdateMode, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 190, 110, -1));

        // Red marks that the header stage has not run since the file or station choice changed;
        // jStartUpdateModeActionPerformed turns it green when it finishes sending.
        jUpdateModeText.setForeground(new java.awt.Color(255, 0, 0));
        jUpdateModeText.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jUpdateModeText.setText(bundle.getString("UpdateStart")); // NOI18N
        getContentPane().add(jUpdateModeText, new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 195, 140, 20));

        // Editable so that addresses can be typed; jDecoderAdressesActionPerformed checks each
        // entry before adding it to the list, which starts with the single entry 3.
        jDecoderAdresses.setEditable(true);
        jDecoderAdresses.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "3" }));
        jDecoderAdresses.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jDecoderAdressesActionPerformed(evt);
            }
        });
        jDecoderAdresses.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jDecoderAdressesKeyPressed(evt);
            }
        });
        getContentPane().add(jDecoderAdresses, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 190, 100, -1));

        jRemoveAdress.setText(bundle.getString("RemoveAdress")); // NOI18N
        jRemoveAdress.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRemoveAdressActionPerformed(evt);
            }
        });
        getContentPane().add(jRemoveAdress, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 190, 110, -1));

        jStartUpdate.setText(bundle.getString("Updater.jStartUpdate.text")); // NOI18N
        jStartUpdate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jStartUpdateActionPerformed(evt);
            }
        });
        getContentPane().add(jStartUpdate, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 220, 110, -1));

        jLabel9.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel9.setText(bundle.getString("UpdateBegin")); // NOI18N
        getContentPane().add(jLabel9, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 220, 190, 20));

        jLabel1.setText(bundle.getString("Updater.jLabel1.text")); // NOI18N
        getContentPane().add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 330, -1, 30));

        jInfo.setText(bundle.getString("jInfo.text")); // NOI18N
        jInfo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jInfoActionPerformed(evt);
            }
        });
        getContentPane().add(jInfo, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 10, 120, -1));

        // The checkbox has no text and sits next to jUpdateModeText; when ticked, the header stage
        // sends 0xFF for all four version bytes instead of the values in the file.
        getContentPane().add(jZwangsupdate, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 190, 20, 30));

        jDatei.setEditable(false);
        jDatei.setFont(new java.awt.Font("Dialog", 1, 12)); // NOI18N
        jDatei.setText(bundle.getString("Updater.jDatei.text")); // NOI18N
        getContentPane().add(jDatei, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 40, 450, 30));

        // The IP field is placed over the COM combo on the same row; the handlers switch
        // visibility so only one of the two is shown.
        jIP_Field.setFont(new java.awt.Font("Dialog", 1, 12)); // NOI18N
        jIP_Field.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        jIP_Field.setText(bundle.getString("Updater.jIP_Field.text")); // NOI18N
        getContentPane().add(jIP_Field, new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 280, 140, 20));

        jDauer.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jDauer.setText(bundle.getString("Dauer.text")); // NOI18N
        getContentPane().add(jDauer, new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 170, 180, -1));

        jZeitdauer.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jZeitdauer.setText(bundle.getString("Updater.jZeitdauer.text")); // NOI18N
        getContentPane().add(jZeitdauer, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 170, 50, -1));

        jLabel2.setText(bundle.getString("Updater.jLabel2.text")); // NOI18N
        getContentPane().add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(500, 170, -1, -1));

        jCopyRight.setText(bundle.getString("Updater.jCopyRight.text")); // NOI18N
        jCopyRight.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCopyRightActionPerformed(evt);
            }
        });
        getContentPane().add(jCopyRight, new org.netbeans.lib.awtextra.AbsoluteConstraints(380, 10, -1, -1));

        // bind() must come after the binding is added to the group, otherwise the slider value
        // would not reach the label.
        bindingGroup.bind();

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Closes the serial port before exiting so the port is released; with no open port, as for
     * Zentrale 3, the program just exits.
     */
    private void jOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jOKActionPerformed
      if (serialPort != null) {
        serialPort.close();
      }
      System.exit(0);
    }//GEN-LAST:event_jOKActionPerformed

    private void formWindowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        // Fills the COM combo once at start; the red background marks that no port is open yet,
        // and jConnectActionPerformed turns it green.
        String[] portArray = listSerialPorts();
        for (String portArray1 : portArray) {
            jCOM_Port.addItem(portArray1);
        }
        jCOM_Port.setBackground(Color.red);

        // Restores the station combo index saved by jConnectActionPerformed; a missing config file raises
        // FileNotFoundException, which is caught as IOException, logged, and leaves all defaults
        // in place.
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(gsConfigFilename)) {
            prop.load(in);
            String str =prop.getProperty("Zentrale");
            if (str != null) {
                Zentrale = Integer.parseInt(str);
                // Adjusts the controls for the stored index: 3 shows the IP field and disables the
                // slider and rescan button, any other value shows the COM combo; case 2 (Intellibox 1)
                // also presets the slider to 25.
                switch (Zentrale) {
                    case 2:
                        jSpeedSlider.setEnabled(true);
                        jRescan.setEnabled(true);
                        jSpeedSlider.setValue(25);
                        jCOM_Label.setText("COM:");
                        jCOM_Port.setVisible(true);
                        jIP_Field.setVisible(false);
                        break;
                    case 3:                     // CS2
                        jSpeedSlider.setEnabled(false);
                        jRescan.setEnabled(false);
                        jCOM_Label.setText("IP:");
                        jCOM_Port.setVisible(false);
                        jIP_Field.setVisible(true);
                        break;
                    default:
                        jSpeedSlider.setEnabled(true);
                        jRescan.setEnabled(true);
                        jCOM_Port.setVisible(true);
                        jIP_Field.setVisible(false);
                        jCOM_Label.setText("COM:");
                        break;
                }
                // Selecting the stored combo index also fires the combo's
                // action listener, so jZentraleActionPerformed runs and recomputes Zentrale from
                // that index.
                jZentrale.setSelectedIndex(Zentrale);
            }
        } catch (IOException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_formWindowOpened

    private void jLadenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jLadenActionPerformed
      // Loads the config so the file chooser can start from the saved DefDir.
      Properties prop = new Properties();
      try (FileInputStream in = new FileInputStream(gsConfigFilename)) {
        prop.load(in);
      } catch (FileNotFoundException ex) {
        File f = new File(gsConfigDirectory);
        f.mkdir();
        try {
          f = new File(gsConfigFilename);
          f.createNewFile();
          try (FileOutputStream out = new FileOutputStream(gsConfigFilename)) {
            prop.store(out,gsConfigComment);
          }
          prop.setProperty("DefDir",System.getProperty("user.name"));
        } catch (FileNotFoundException ex1) {
          try {
            prop.setProperty("DefDir",System.getProperty("user.name"));
            try (FileOutputStream out = new FileOutputStream(gsConfigFilename)) {
              prop.store(out,gsConfigComment);
            }
          } catch (IOException ex2) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex2);
          }
        } catch (IOException ex1) {
          Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex1);
        }
      } catch (IOException ex) {
        Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
      }

      // zuletzt gewählte HEX-Datei als Startpunkt für die Dateiauswahl
      String str = prop.getProperty("DefDir");

      // Without a stored DefDir the chooser starts at a path named after the user.name property;
      // JFileChooser uses the parent folder when the given path is not a directory, so a stored
      // file path opens its folder.
      if (str == null) {
        str = System.getProperty("user.name");
      }
      JFileChooser fs = new JFileChooser();
      File curDir = new File(str);
      fs.setCurrentDirectory(curDir);
      int ret = fs.showOpenDialog(this);
        // Accepting a file turns the update-mode marker red again, shows the chosen path in
        // jDatei, and stores the full file path as DefDir for the next dialog.
        if (ret == JFileChooser.APPROVE_OPTION) {
            jUpdateModeText.setForeground(Color.red);
            File f = fs.getSelectedFile();
            String file_name = f.toString();
            jDatei.setText(file_name);
            try {
                prop.setProperty("DefDir",file_name);
                try (FileOutputStream out = new FileOutputStream(gsConfigFilename)) {
                  prop.store(out,gsConfigComment);
                }
            } catch (IOException ex) {
              Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }//GEN-LAST:event_jLadenActionPerformed

    private void jRadioOnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioOnActionPerformed
      // Stations below 3 share one serial port; if jConnectActionPerformed has not opened it yet,
      // it is opened here with the same settings, except that the COM combo keeps its color.
      if (Zentrale < 3) {
        if (serialPort == null) {
          String str = (String) jCOM_Port.getSelectedItem();
          try {
            portId = CommPortIdentifier.getPortIdentifier(str);
          } catch (NoSuchPortException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            new AttentionDialog( this,
            ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("Error"),
            ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("nothingfound"), "", "", "");
            return;
          }
          try {
            // Waits up to 5000 ms for ownership of the port; if another program holds it an error
            // dialog says so and serialPort stays null.
            serialPort = (SerialPort) portId.open("Updater", 5000);
          } catch (PortInUseException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            new AttentionDialog( this,
            ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("Error"),
            ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("PortInUse"), "", "", "");
            return;
          }
          try {
            // Uses 19200 baud for Zentrale 1 and otherwise the current BAUDRATE; frames are 8 data
            // bits, 2 stop bits and no parity, with RTS/CTS flow control in both directions.
            if (Zentrale == 1)
              BAUDRATE = 19200;
            serialPort.setSerialPortParams(BAUDRATE, 
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_2,
                    SerialPort.PARITY_NONE);
          } catch (UnsupportedCommOperationException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }
          try {
            serialPort.setFlowControlMode (SerialPort.FLOWCONTROL_RTSCTS_IN|SerialPort.FLOWCONTROL_RTSCTS_OUT);
          } catch (UnsupportedCommOperationException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }

          try {
            outStream = serialPort.getOutputStream();
          } catch (IOException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }
          try {
            inStream = serialPort.getInputStream();
          } catch (IOException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }
          try {
            // Registering the listener and then enabling data-available notification is what makes
            // SerialEventHandler.serialEvent run on incoming data, and that method drives every
            // later command.
            serialPort.addEventListener(new SerialEventHandler());
          } catch (TooManyListenersException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }
          serialPort.notifyOnDataAvailable(true);
        }
        try {
           // The backquote is written whether the port was just opened or already open, so
           // pressing On repeatedly resends it.
           outStream.write('`');                      // Start Updatemode
        } catch (IOException ex) {
           Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
      else {        // CS2
        // Builds a 13-byte UDP frame with fixed values in bytes 0 to 4 and zero everywhere else
        // except byte 9, which carries the on flag.
        byte[] b = new byte[13];
        b[0] = 0;
        b[1] = 0;
        b[2] = 0x2F;
        b[3] = 0x0B;
        b[4] = 5;

        b[5] = 0;
        b[6] = 0;
        b[7] = 0;
        b[8] = 0;
        b[9] = 1;        // 1=Power on

        b[10] = 0;
        b[11] = 0;
        b[12] = 0;

        // The frame goes to port 15731 of CS2Address, using a new DatagramSocket on a
        // system-chosen local port for each send.
        DatagramPacket p = new DatagramPacket(b,b.length,CS2Address,15731);
        try (DatagramSocket dataSocket = new DatagramSocket()) {
          dataSocket.send(p);
        } catch (SocketException ex) {
          Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
          Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }//GEN-LAST:event_jRadioOnActionPerformed

    private void jRadioOffActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioOffActionPerformed
      // Serial stations get the single character a; outStream must already exist, so a port must
      // have been opened before by jConnectActionPerformed or jRadioOnActionPerformed.
      if (Zentrale < 3) {
        try {
          outStream.write('a');                       // Stop Updatemode
        } catch (IOException ex) {
          Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
      else {          // CS2
        // Same 13-byte frame as in jRadioOnActionPerformed, differing only in byte 9, which is 0
        // here.
        byte[] b = new byte[13];
        b[0] = 0;
        b[1] = 0;
        b[2] = 0x2F;
        b[3] = 0x0B;
        b[4] = 5;

        b[5] = 0;
        b[6] = 0;
        b[7] = 0;
        b[8] = 0;
        b[9] = 0;        // 0=Power off

        b[10] = 0;
        b[11] = 0;
        b[12] = 0;

        DatagramPacket p = new DatagramPacket(b,b.length,CS2Address,15731);
        try (DatagramSocket dataSocket = new DatagramSocket()) {
          dataSocket.send(p);
        } catch (SocketException ex) {
          Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
          Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }//GEN-LAST:event_jRadioOffActionPerformed

    private void jConnectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jConnectActionPerformed
        // Saves the chosen station's combo index before connecting so formWindowOpened can restore it on the
        // next start; if the config file does not exist yet the load fails, the error is logged
        // and nothing is saved.
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(gsConfigFilename)) {
            prop.load(in);
            prop.setProperty("Zentrale",""+jZentrale.getSelectedIndex());
            try (FileOutputStream out = new FileOutputStream(gsConfigFilename)) {
              prop.store(out,gsConfigComment);
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        }

      if (Zentrale < 3) {
        // The port is opened only once; a further click while serialPort is set does nothing
        // beyond saving the config.
        if (serialPort == null) {
          String str = (String) jCOM_Port.getSelectedItem();
          try {
            portId = CommPortIdentifier.getPortIdentifier(str);
          } catch (NoSuchPortException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            new AttentionDialog( this,
            ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("Error"),
            ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("nothingfound"), "", "", "");
            return;
          }
          try {
            serialPort = (SerialPort) portId.open("Updater", 5000);
          } catch (PortInUseException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            new AttentionDialog( this,
            ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("Error"),
            ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("PortInUse"), "", "", "");
            return;
          }
          try {
            if (Zentrale == 1)
              BAUDRATE = 19200;
            serialPort.setSerialPortParams(BAUDRATE, 
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_2,
                    SerialPort.PARITY_NONE);
          } catch (UnsupportedCommOperationException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }
          try {
            serialPort.setFlowControlMode (SerialPort.FLOWCONTROL_RTSCTS_IN|SerialPort.FLOWCONTROL_RTSCTS_OUT);
          } catch (UnsupportedCommOperationException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }

          try {
            outStream = serialPort.getOutputStream();
          } catch (IOException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }
          try {
            inStream = serialPort.getInputStream();
          } catch (IOException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }
          try {
            serialPort.addEventListener(new SerialEventHandler());
          } catch (TooManyListenersException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }
          serialPort.notifyOnDataAvailable(true);
          // Green marks the open port; jRescanActionPerformed turns it red again.
          jCOM_Port.setBackground(Color.green);
        }
      }
      else {
        // For Zentrale 3 the IP field text is resolved with InetAddress.getByName, which accepts a
        // literal address or a host name and throws UnknownHostException otherwise, shown here as
        // the WrongIPFormat dialog.
        String str = jIP_Field.getText();
        try {
          CS2Address = InetAddress.getByName(str);

          // The receive thread is started once per successful connect, and jConnect is disabled
          // right after, so this button creates at most one listener on port 15730.
          Thread CS2Empfaenger = new Thread() {
            @Override public void run() {
            // Empfängt die Antworten der Zentrale und sendet darauf jeweils
            // den nächsten Befehl des Updates
            try {
              // Binds the fixed local port 15730 and then loops on receive; every receive
              // overwrites the 13-byte array b, the same array later filled to build the outgoing
              // frame.
              DatagramSocket CS2Socket = new DatagramSocket(15730);             // Listener
              byte[] b = new byte[13];
              DatagramPacket p = new DatagramPacket(b,13);
              int i;
              while (true) {
                CS2Socket.receive(p);
                ReceiveBuffer = p.getData();
                // Only frames with 0x11 at index 1 and 0x08 at index 4 advance the update, and
                // each such frame sends at most one command; all other frames are ignored.
                if ((ReceiveBuffer[1] ==  0x11) && (ReceiveBuffer[4] == 0x08)) {
                        // Header stage: sends header byte Index to CV 0x320 + Index, which is 800
                        // + Index, on the current address, the same sequence the serial handler
                        // follows.
                        if (bStartUpdateMode) {
                          i = Integer.parseInt(astrUpdateAdresses[AdressIndex]);
                          // The address gets 0xC000 added and is split into two bytes; address 3
                          // becomes 0xC003, so b[7] is 0xC0 and b[8] is 0x03.
                          i += 0xC000;
                          b[0] = 0;
                          b[1] = 0x10;
                          b[2] = 0x2F;
                          b[3] = 0x0B;
                          b[4] = 0x08;
                          b[5] = 0;
                          b[6] = 0;
                          b[7] = (byte) (i >> 8);              // Adresse MSB
                          b[8] = (byte) (i & 0xFF);            // Adresse LSB
                          i = 0x320+Index;
                          b[9] = (byte) (i >> 8);              // CV MSB
                          b[10] = (byte) (i & 0xFF);           // CV LSB
                          b[11] = (byte) (baUpdate[0][Index]); // CV-Daten
                          // Byte 12 is 0x80 on header, type and loader frames, while the
                          // record-transfer frames further down use 0xC0.
                          b[12] = (byte) 0x80;
                          // Index 0..11 covers the 12 header bytes, and for the first address
                          // Index starts at 1 because jStartUpdateModeActionPerformed already sent
                          // byte 0. When Index reaches 12, the next reply moves to the next
                          // address and sends its byte 0; after the last address the stage ends.
                          if (Index < 12) {
                            DatagramPacket pSend = new DatagramPacket(b,b.length,CS2Address,15731);
                            try (DatagramSocket dataSocket = new DatagramSocket()) {
                              dataSocket.send(pSend);
                            } catch (SocketException ex) {
                              Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (IOException ex) {
                              Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                            }
                          Index++;
                          }
                          else {
                            AdressIndex++;
                            if (AdressIndex < astrUpdateAdresses.length) {
                              Index = 0;
                              i = Integer.parseInt(astrUpdateAdresses[AdressIndex]);
                              i += 0xC000;
                              b[0] = 0;
                              b[1] = 0x10;
                              b[2] = 0x2F;
                              b[3] = 0x0B;
                              b[4] = 0x08;
                              b[5] = 0;
                              b[6] = 0;
                              b[7] = (byte) (i >> 8);              // Adresse MSB
                              b[8] = (byte) (i & 0xFF);            // Adresse LSB
                              i = 0x320+Index;
                              b[9] = (byte) (i >> 8);              // CV MSB
                              b[10] = (byte) (i & 0xFF);           // CV LSB
                              b[11] = (byte) (baUpdate[0][Index]); // CV-Daten
                              b[12] = (byte) 0x80;
                              p = new DatagramPacket(b,b.length,CS2Address,15731);
                              try (DatagramSocket dataSocket = new DatagramSocket()) {
                                dataSocket.send(p);
                              } catch (SocketException ex) {
                                Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                              } catch (IOException ex) {
                                Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                              }
                              Index++;
                            }
                            else {
                              bStartUpdateMode = false;
                            }
                          }
                        }
                        else {
                          // Record transfer runs only after jStartUpdateActionPerformed has set
                          // bKennungSent.
                          if (bKennungSent)
                          {
                            if (SendRow <= baUpdate.length)
                            {
                              // A row is finished once SendColumn exceeds its byte count: for a
                              // 16-byte row, triples start at columns 0, 3, 6, 9, 12 and 15,
                              // SendColumn then becomes 18, and the next reply switches rows.
                              if (SendColumn > baUpdate[SendRow][19]){
                                Index = 0;
                                if (SendRow == 1) {
                                  startTime = System.currentTimeMillis();
                                  totalTime = 0;
                                }
                                // Remaining-time estimate: s is the progress maximum divided by
                                // the rows done (integer division), and elapsed time times s
                                // projects the total. With 200 rows, 10 done and 20000 ms elapsed,
                                // s is 20 and the projection 400000 ms. Projections are summed,
                                // averaged from row 11 on, and shown as minutes:seconds, so 400000
                                // ms gives 400 s and the label 6:40, while 365 s would show 6:05.
                                if (SendRow > 1) {       // Abschätzung der Dauer
                                  long Dauer = System.currentTimeMillis() - startTime;
                                  int s = jProgressBar1.getMaximum()/(SendRow-1);
                                  Dauer *= s;
                                  totalTime += Dauer;
                                  if (SendRow > 10) {
                                    Dauer = totalTime/(SendRow-1);
                                    Dauer /= 1000;  // msec zu sec
                                    int Restdauer = (int) (Dauer % 60);
                                    Dauer /= 60;   // min
                                    if (Restdauer > 9)
                                      jZeitdauer.setText("" + Dauer + ":" + Restdauer);
                                    else
                                      jZeitdauer.setText("" + Dauer + ":0" + Restdauer);
                                  }
                                }
                                // Advances to the next row, resets SendColumn and updates the bar
                                // before reading the row's columns 17 to 19, so the following
                                // address command describes the row about to be sent.
                                SendRow++;
                                SendColumn = 0;
                                jProgressBar1.setValue(SendRow + 1);
                                // Reaching the row count leaves the while loop, which ends the
                                // receive thread.
                                if (SendRow >= baUpdate.length)
                                  break;

                                // Address command for the new row: XPD address 0x2100 plus 0xC000,
                                // CV from the address high byte plus 1 and the block count in the
                                // high byte, value from the address low byte. For address 0x1240
                                // with 16 bytes: nCV = 0x12 + 1 = 19 plus (16/4 - 1) << 8 = 768,
                                // giving 787, and nData is 0x40 = 64.
                                int nCV = baUpdate[SendRow][17]+1;    // +1 wegen CV-Start= 0 im Intelhex
                                nCV += ((baUpdate[SendRow][19]/4)-1)<<8 ;
                                int nData = baUpdate[SendRow][18];    // Adresse Low-Byte im Intelhex
                                i = 0x2100;
                                i += 0xC000;
                                b[0] = 0;
                                b[1] = 0x10;
                                b[2] = 0x2F;
                                b[3] = 0x0B;
                                b[4] = 0x08;
                                b[5] = 0;
                                b[6] = 0;
                                b[7] = (byte) (i >> 8);       // Adresse MSB
                                b[8] = (byte) (i & 0xFF);     // Adresse LSB
                                i = nCV;
                                b[9] = (byte) (i >> 8);       // CV MSB
                                b[10] = (byte) (i & 0xFF);    // CV LSB
                                b[11] = (byte) (nData & 0xFF);// CV-Daten
                                b[12] = (byte) 0xC0;

                                // A byte count of 0 marks the Intel HEX end-of-file record:
                                // instead of the address command, a frame writes 0 to CV 166 at
                                // address 0x2200 plus 0xC000, the bar is filled, bKennungSent is
                                // cleared, the finish dialog shown and the start buttons enabled
                                // again.
                                if (baUpdate[SendRow][19] == 0) {
                                                      // reset CV 8704 ... 166 mit Data= 0
                                  i = 0x2200;
                                  i += 0xC000;
                                  b[7] = (byte) (i >> 8);       // Adresse MSB
                                  b[8] = (byte) (i & 0xFF);     // Adresse LSB
                                  i = 166;
                                  b[9] = (byte) (i >> 8);       // CV MSB
                                  b[10] = (byte) (i & 0xFF);    // CV LSB
                                  b[11] = (byte) 0;
                                  p = new DatagramPacket(b,b.length,CS2Address,15731);
                                  jProgressBar1.setValue(baUpdate.length);
                                  try (DatagramSocket dataSocket = new DatagramSocket()) {
                                    dataSocket.send(p);
                                    bKennungSent = false;
                                  } catch (SocketException ex) {
                                    Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                                  } catch (IOException ex) {
                                    Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                                  }

                                  new AttentionDialog( itsMe,       // Dialog starten
                                     ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("TransFinish"),
                                     ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("Blinking"), "", "", "");
                                  jStartUpdate.setEnabled(true);
                                  jStartUpdateMode.setEnabled(true);
                                  jInfo.setEnabled(true);
                                }
                                else {
                                  p = new DatagramPacket(b,b.length,CS2Address,15731);
                                  try (DatagramSocket dataSocket = new DatagramSocket()) {
                                    dataSocket.send(p);
                                  } catch (SocketException ex) {
                                    Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                                  } catch (IOException ex) {
                                    Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                                  }
                                }
                              }
                              else if (!bStop) {
                                // Data command for the next three bytes of the row: address 0x2000
                                // + first byte, CV = second byte + 1 + (Index << 8), value = third
                                // byte. Masking keeps Index in 0..3, so four commands in a row use
                                // CV high bytes 0 to 3 and the fifth wraps to 0. Bytes 0x05, 0x10,
                                // 0xAB at Index 2 give address 0x2005, CV 16 + 1 + 512 = 529 and
                                // value 171.
                                Index &= 3;
                                i = 0x2000+(baUpdate[SendRow][SendColumn]&0xFF);
                                i += 0xC000;
                                b[0] = 0;
                                b[1] = 0x10;
                                b[2] = 0x2F;
                                b[3] = 0x0B;
                                b[4] = 0x08;
                                b[5] = 0;
                                b[6] = 0;
                                b[7] = (byte) (i >> 8);           // Adresse MSB
                                b[8] = (byte) (i & 0xFF);         // Adresse LSB
                                i = (baUpdate[SendRow][SendColumn+1]&0xFF)+1+(Index<<8);
                                b[9] = (byte) (i >> 8);           // CV MSB
                                b[10] = (byte) (i & 0xFF);        // CV LSB
                                b[11] = (byte) (baUpdate[SendRow][SendColumn+2]&0xFF);      // CV-Daten
                                b[12] = (byte) 0xC0;

                                p = new DatagramPacket(b,b.length,CS2Address,15731);
                                SendColumn += 3;
                                jRows.setText("" + SendRow);
                                Index++;
                                try (DatagramSocket dataSocket = new DatagramSocket()) {
                                  dataSocket.send(p);
                                } catch (SocketException ex) {
                                  Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (IOException ex) {
                                  Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                                }
                              }
                            }
                          }
                        }
                }
              }
            } catch (SocketException ex) {
              Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
              Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            }       
          }
          };                   // thread ende
          // The field turns green and jConnect is disabled only when the address resolved and the
          // receive thread is running.
          CS2Empfaenger.start();  // Empfänger für die CS2 starten
          jIP_Field.setBackground(Color.green);
          jConnect.setEnabled(false);
        } catch (UnknownHostException ex) {
          new AttentionDialog( this,
          ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("Error"),
          ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("WrongIPFormat"), "", "", "");
        }
      }
    }//GEN-LAST:event_jConnectActionPerformed

    /**
     * Stop and reset: enables the start buttons again, clears progress and counters, and sets
     * bStop so that the reply handlers send no more data triples; SendRow 0 means a later start
     * begins from the first record.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
      jStartUpdate.setEnabled(true);
      jStartUpdateMode.setEnabled(true);
      jInfo.setEnabled(true);

      jProgressBar1.setValue(0);
      jZeitdauer.setText("---");
      jRows.setText("0");
      SendRow = 0;
      SendColumn = 0;
      Index = 0;
      bStop = true;
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jZentraleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jZentraleActionPerformed
      // Maps the combo index to the station code: index 2 gives 1, index 3 gives 3, and indexes 0
      // and 1 give 0. Any change turns jUpdateModeText red; the new code is saved only when
      // jConnect is pressed.
      int i = jZentrale.getSelectedIndex();
      jUpdateModeText.setForeground(Color.red);
      switch (i) {
        case 2:
          Zentrale = 1;       // Intellibox
          jSpeedSlider.setEnabled(true);
          jRescan.setEnabled(true);
          // Choosing Zentrale 1 presets the slider to 25, which is a 250 ms delay before each
          // reply is read in serialEvent.
          jSpeedSlider.setValue(25);
          jCOM_Label.setText("COM:");
          jCOM_Port.setVisible(true);
          jIP_Field.setVisible(false);
          break;
        case 3:
          Zentrale = 3;       // CS2
          jSpeedSlider.setEnabled(false);
          jRescan.setEnabled(false);
          jCOM_Label.setText("IP:");
          jCOM_Port.setVisible(false);
          jIP_Field.setVisible(true);
          break;
        default:
          jSpeedSlider.setEnabled(true);
          jRescan.setEnabled(true);
          jCOM_Port.setVisible(true);
          jIP_Field.setVisible(false);
          jCOM_Label.setText("COM:");
          Zentrale = 0;
          break;
      }
    }//GEN-LAST:event_jZentraleActionPerformed

    private void jHelpButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jHelpButtonActionPerformed
      // Opens a HelpText with this frame as its owner.
      new HelpText ( this );
    }//GEN-LAST:event_jHelpButtonActionPerformed

    private void jRescanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRescanActionPerformed
      // Closes any open port before the list is rebuilt from scratch, so the next Connect opens it
      // again; the combo turns red again to mark that nothing is connected.
      if (serialPort != null) {
        serialPort.close();
        serialPort = null;
      }
      jCOM_Port.removeAllItems();
      String[] portArray = listSerialPorts();
      for (String portArray1 : portArray) {
        jCOM_Port.addItem(portArray1);
      }
      jCOM_Port.setBackground(Color.red);
    }//GEN-LAST:event_jRescanActionPerformed

    private void jDecoderAdressesKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jDecoderAdressesKeyPressed
    }//GEN-LAST:event_jDecoderAdressesKeyPressed

    private void jDecoderAdressesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jDecoderAdressesActionPerformed
      // Checks a typed address: text that is not an integer or is above 10239 is dropped by
      // reselecting entry 0, re-adding 3 first if the list is empty, and reopening the popup.
      jDecoderAdresses.hidePopup();
      String str = (String) jDecoderAdresses.getSelectedItem();

      if (str == null)        // nothing there?
        return;

      int i = 0;
      try {
        i = Integer.parseInt(str);
      } catch (java.lang.NumberFormatException numberFormatException) {
        if (jDecoderAdresses.getItemCount() == 0)
          jDecoderAdresses.addItem("3");
        jDecoderAdresses.setSelectedIndex(0);
        jDecoderAdresses.showPopup();
        return;
      }
      if (i > 10239) {
        if (jDecoderAdresses.getItemCount() == 0)
          jDecoderAdresses.addItem("3");
        jDecoderAdresses.setSelectedIndex(0);
        jDecoderAdresses.showPopup();
        return;
      }
      // An equal string already in the list just returns, so each text is added once; the
      // comparison is on text, so 3 and 03 count as different entries.
      for (i=0; i<jDecoderAdresses.getItemCount(); i++)
      { jDecoderAdresses.showPopup();
        if (jDecoderAdresses.getItemAt(i).equals(str))
          return;
      }
      // Accepted text is appended and left selected in the editor so the next address can be typed
      // over it.
      jDecoderAdresses.addItem(str);
      jDecoderAdresses.getEditor().selectAll();
      jDecoderAdresses.showPopup();
    }//GEN-LAST:event_jDecoderAdressesActionPerformed

    private void jRemoveAdressActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRemoveAdressActionPerformed
        // Removes the selected entry; with the list empty, the header stage still parses the file
        // and sets DecTyp but returns before sending anything.
        String str = (String) jDecoderAdresses.getSelectedItem();
        jDecoderAdresses.removeItem(str);
    }//GEN-LAST:event_jRemoveAdressActionPerformed

    private void jStartUpdateModeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jStartUpdateModeActionPerformed
        byte[] b = new byte[13];

        // Requires an open link: serial stations need serialPort, Zentrale 3 needs CS2Address, and
        // otherwise the ConnectFirst dialog ends the method before the file is read.
        if (Zentrale < 3) {
            if (serialPort == null) {      // Serielle Verbindung da ?
                new AttentionDialog(
                  this,
                  ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("Error"),
                  ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("ConnectFirst"),
                  "", "", "");
                return;
            }
            else {
              try {
                outStream.write('`');                      // Update-Modus starten
                jRadioOn.setSelected(true);
                jRadioOff.setSelected(false);
              } catch (IOException ex) {
                Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
              }
            }
        }
        else {        // CS2
          if (CS2Address == null) {
            new AttentionDialog( this,       // keine Verbindung
            ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("Error"),
            ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("ConnectFirst"), "", "", "");
            return;
          }
          // Zentrale 3 first gets the same power-on frame as jRadioOnActionPerformed, then the
          // header write further down.
          jRadioOn.setSelected(true);
          jRadioOff.setSelected(false);
          b[0] = 0;
          b[1] = 0;
          b[2] = 0x2F;
          b[3] = 0x0B;
          b[4] = 5;

          b[5] = 0;
          b[6] = 0;
          b[7] = 0;
          b[8] = 0;
          b[9] = 1;        // 1=Power on

          b[10] = 0;
          b[11] = 0;
          b[12] = 0;

          DatagramPacket p = new DatagramPacket(b,b.length,CS2Address,15731);
          try (DatagramSocket dataSocket = new DatagramSocket()) {
            dataSocket.send(p);
          } catch (SocketException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          } catch (IOException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }          
        }

        String file_name = jDatei.getText();        //  Datei-Name der HEX-Datei holen
        // A path text equal to File... aborts with the WrongFile dialog; any other text is opened
        // as a file.
        if (file_name.equals("File...")) {
          new AttentionDialog( this,             // Dateiname stimmt nicht
          ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "Error"),
          ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "WrongFile"),"","","");
          return;
        }
        int i = 0;
        try (FileReader inputStream = new FileReader(file_name)) {
          // A single read fills cbuf and returns the number of characters read, which bounds all
          // parsing below.
          i = inputStream.read(cbuf);       // Lese i Zeichen
        } catch (FileNotFoundException ex) {
          Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          new AttentionDialog( this,             // Datei nicht lesbar
          ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "Error"),
          ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "WrongFile"),"","","");
          return;
        } catch (IOException ex) {
          Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        }

        String str1 = new String (cbuf);
        String strSicher = null;
        // Splits the HEX text at each CR LF colon, so pieces after the first start at the byte
        // count; substring(8, length - 2) drops the 8 characters of count, address and type plus
        // the 2 checksum characters, and the data hex of all records is joined into strSicher.
        // Files must use CR LF line endings for this split.
        String[] strArr = str1.substring(0,i).split("\r\n:");
        for (int l=0; l < strArr.length; l++) {
          strSicher += strArr[l].substring(8, strArr[l].length()-2);
        }
        // Splits the joined data hex at a fixed marker sequence; fewer than two pieces means the
        // marker is absent and the file is rejected, and the 24 hex characters right after the
        // first marker are the 12 header bytes.
        strArr = strSicher.split("5F7369636865725F");

        if (strArr.length < 2) {                            // Test auf Güte von cbuf
          new AttentionDialog( this,                        // Dateiname stimmt nicht
          ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("Error"),
          ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("WrongFile"),"","","");
          return;
        }
        // A fresh one-row baUpdate receives the 12 header bytes, each parsed from a character pair
        // by hexval, and replaces any record table from an earlier transfer.
        baUpdate = new int [1][20];   // nur Linie0 enthält Daten
          byte[] b2 = strArr[1].getBytes();
            for (int l=0; l<12; l++) {
              baUpdate[0][l] = hexval(b2[2*l],b2[2*l+1]);
            }
        // Header bytes 0x01 and 0x23 give 291; jStartUpdateActionPerformed later splits it back
        // into CV (291 >> 8) + 1 = 2 and value 0x23 = 35.
        DecTyp = baUpdate[0][2]*256+baUpdate[0][3];
        if (jDecoderAdresses.getItemCount() == 0)
          return;

        if (jZwangsupdate.isSelected()) {
          baUpdate[0][4] = 0xFF;        // Major
          baUpdate[0][5] = 0xFF;        // Minor
          baUpdate[0][6] = 0xFF;        // Patch
          baUpdate[0][7] = 0xFF;        // Build
        }

        // The flag is set before the first header byte is sent, so the reply to that byte is
        // handled as part of the header stage.
        bStartUpdateMode = true;
        astrUpdateAdresses = new String[jDecoderAdresses.getItemCount()];
        for (i=0; i<jDecoderAdresses.getItemCount(); i++)
        { astrUpdateAdresses[i] = (String) jDecoderAdresses.getItemAt(i);
        }    // Decoderadressen eingelesen
        // Index becomes 1 because header byte 0 is sent right below, so the reply handlers continue
        // with byte 1 on AdressIndex 0; both are set before that byte goes out, so its reply finds them.
        bStop = false;
        Index = 1;
        AdressIndex = 0;
        // First header byte goes to CV 800 on the first address, with POM_Wiederholung appended
        // for Zentrale 0. For Zentrale 1 case 1 replaces the line with the variant that has no
        // repeat count and falls through into default, which writes it.
        String str = "XPD " + astrUpdateAdresses[0] + " " + 800 + " " + baUpdate[0][0] + " " + POM_Wiederholung + "\r";   // CV 800 update request
        switch (Zentrale) {
          case 1:
            str = "XPD " + astrUpdateAdresses[0] + " " + 800 + " " + baUpdate[0][0] + "\r";   // CV 800 update request
          default:
            try {
               outStream.write(str.getBytes());
            } catch (IOException ex) {
               Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            }
            break;
          // Zentrale 3 sends the same write as a UDP frame: address plus 0xC000, CV 800, header
          // byte 0, byte 12 set to 0x80.
          case 3:
// PoM Set CV-Message an CS2
          i = Integer.parseInt(astrUpdateAdresses[0]);
          i += 0xC000;
          b[0] = 0;
          b[1] = 0x10;
          b[2] = 0x2F;
          b[3] = 0x0B;
          b[4] = 0x08;
          b[5] = 0;
          b[6] = 0;
          b[7] = (byte) (i >> 8);       // Adresse MSB
          b[8] = (byte) (i & 0xFF);     // Adresse LSB
          i = 800;
          b[9] = (byte) (i >> 8);       // CV MSB
          b[10] = (byte) (i & 0xFF);    // CV LSB
          b[11] = (byte) baUpdate[0][0];// CV-Daten
          b[12] = (byte) 0x80;

          DatagramPacket p = new DatagramPacket(b,b.length,CS2Address,15731);
          try (DatagramSocket dataSocket = new DatagramSocket()) {
            dataSocket.send(p);
          } catch (SocketException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          } catch (IOException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }
         break;
        }
        jUpdateModeText.setForeground(Color.green);
    }//GEN-LAST:event_jStartUpdateModeActionPerformed

    private void jStartUpdateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jStartUpdateActionPerformed
      // Refuses to start until the header stage has set DecTyp; a file whose type bytes are both
      // zero therefore never passes this check.
      if (DecTyp == 0) {
        new AttentionDialog( this,
          ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("Error"),
          ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("MustSartUpdate"),"","","");
          return;
      }

      String file_name = jDatei.getText();        //  Datei-Name der HEX-Datei
      // The slider value becomes the repeat count for every XPD line of this transfer.
      POM_Wiederholung = jSpeedSlider.getValue();
      int i = 0;
      try (FileReader inputStream = new FileReader(file_name)) {
        i = inputStream.read(cbuf);       // Lese i Zeichen
      } catch (FileNotFoundException ex) {
        Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        new AttentionDialog( this,             // Datei nicht lesbar
        ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "Error"),
        ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "WrongFile"),"","","");
        return;
      } catch (IOException ex) {
        Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
      }

      // Fewer than 11 characters read end the method without any message; a file that could not be
      // opened has already ended it with the WrongFile dialog.
      if (i > 10) {

        String str1 = new String (cbuf);
        // Splits the file at LF; a CR left at the end of each line does not matter because only
        // fixed positions are read.
        String[] strArr = str1.substring(0,i).split("\n");
        baUpdate = new int [strArr.length][20];
        for (int n=0; n < strArr.length; n++) {
          byte[] b = strArr[n].getBytes();
          // Each line must start with a colon and hold at most the 17 data bytes that fit before
          // column 17, otherwise the NoIntelHex dialog ends the method before any command is sent.
          if (b[0] != ':' || hexval(b[1],b[2]) > 17) {
            new AttentionDialog( this,                                   // Kein Intel Hex
              ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("Error"),
              ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("NoIntelHex"),"","","");
            return;
          }
          // Standard Intel HEX positions: count at characters 1 and 2, address at 3 to 6, data
          // pairs from character 9. A line starting :10124000 gives count 16, column 17 = 0x12,
          // column 18 = 0x40, and data bytes in columns 0 to 15.
          int Zahl = hexval(b[1],b[2]);                       // Byteanzahl hexval
          for (int l=0; l<Zahl; l++) {
            baUpdate[n][l] = hexval(b[2*l+9],b[2*l+10]);      // Daten sind hexval
          }
          baUpdate[n][17] = hexval(b[3],b[4]);                // Adresse High-Byte
          baUpdate[n][18] = hexval(b[5],b[6]);                // Adresse Low-Byte
          baUpdate[n][19] = Zahl & 0xFF;                        // Byteanzahl
        }       // for alle Datensätze
        // bKennungSent stays false while the opening commands go out, so replies arriving
        // meanwhile skip the record branch; it is set to true further down.
        bKennungSent = false;

        byte[] b = new byte[13];
        String str;
        switch (Zentrale) {
          case 1:                     // Intellibox
            try {
              outStream.write('`');                      // Update-Modus starten
              jRadioOn.setSelected(true);
              jRadioOff.setSelected(false);
              // The decoder type goes to address 8705 (0x2201) as CV (DecTyp >> 8) + 1 with value
              // DecTyp & 0xFF; Zentrale 1 omits the repeat count, Zentrale 0 appends it.
              str = "XPD " + 8705 + " " + ((DecTyp>>8)+1) + " " + (DecTyp&0xFF) + "\r";
              outStream.write(str.getBytes());
            } catch (IOException ex) {
              Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            }
            break;
          case 3:                     // CS2
// PoM Set CV-Message an CS2
            i = 8705;
            i += 0xC000;
            b[0] = 0;
            b[1] = 0x10;
            b[2] = 0x2F;
            b[3] = 0x0B;
            b[4] = 0x08;
            b[5] = 0;
            b[6] = 0;
            b[7] = (byte) (i >> 8);       // Adresse MSB
            b[8] = (byte) (i & 0xFF);     // Adresse LSB
            i = (DecTyp >> 8)+1;
            b[9] = (byte) (i >> 8);       // CV MSB
            b[10] = (byte) (i & 0xFF);    // CV LSB
            b[11] = (byte) (DecTyp & 0xFF);// CV-Daten
            b[12] = (byte) 0x80;

            DatagramPacket p = new DatagramPacket(b,b.length,CS2Address,15731);
            try (DatagramSocket dataSocket = new DatagramSocket()) {
              dataSocket.send(p);
            } catch (SocketException ex) {
              Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
              Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            }
            break;
          default:                    // MasterControl, OpenDCC
            try {
              outStream.write('`');                      // Update-Modus starten
              jRadioOn.setSelected(true);
              jRadioOff.setSelected(false);
              str = "XPD " + 8705 + " " + ((DecTyp>>8)+1) + " " + (DecTyp&0xFF) + " " + POM_Wiederholung + "\r";
              outStream.write(str.getBytes());
            } catch (IOException ex) {
              Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            }
            break;
        }
           new AttentionDialog( this,                    // Dialog starten
              ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "TransStart"),
              ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "PressOK"),
              ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("BlinkStart"),
              ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("BlinkDauer"), "");
        // Start, header and info buttons stay disabled until the end record has been handled or
        // jButton2ActionPerformed resets the state.
        jStartUpdate.setEnabled(false);
        jStartUpdateMode.setEnabled(false);
        jInfo.setEnabled(false);

        // Resets the transfer cursor to row 0, column 0 and block 0; the progress bar runs from 0
        // to the number of HEX lines.
        bKennungSent = true;
        SendRow = 0;
        Index = 0;
        bStop = false;
        SendColumn = 0;
        jProgressBar1.setMinimum(0);
        jProgressBar1.setMaximum(strArr.length);
        jProgressBar1.setValue(0);
        jMaxRow.setText("/ " + strArr.length);

        switch (Zentrale) {
          case 1:                     // Intellibox
            // Loader-on command to 8448 (0x2100) built from row 0: subtraction binds tighter than
            // the shift, so the CV is ((count / 4) - 1) << 8 plus 1, and a 16-byte first row gives
            // (4 - 1) << 8 + 1 = 769, value 0.
            str = "XPD " + 8448 + " " + (((baUpdate[SendRow][19]/4)-1<<8) +1) + " 0" + "\r";   //    Loader On
            try {
            outStream.write(str.getBytes());
            } catch (IOException ex) {
              Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            }
            break;
          case 3:                     // CS2
// PoM Set CV-Message an CS2
          i = 8448;
          i += 0xC000;
          b[0] = 0;
          b[1] = 0x10;
          b[2] = 0x2F;
          b[3] = 0x0B;
          b[4] = 0x08;
          b[5] = 0;
          b[6] = 0;
          b[7] = (byte) (i >> 8);       // Adresse MSB
          b[8] = (byte) (i & 0xFF);     // Adresse LSB
          i = ((baUpdate[SendRow][19]/4)-1<<8) +1;
          b[9] = (byte) (i >> 8);                     // CV MSB
          b[10] = (byte) (i & 0xFF);                  // CV LSB
          b[11] = 0;                                  // Loader ON
          b[12] = (byte) 0x80;

          DatagramPacket p = new DatagramPacket(b,b.length,CS2Address,15731);
          try (DatagramSocket dataSocket = new DatagramSocket()) {
            dataSocket.send(p);
          } catch (SocketException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          } catch (IOException ex) {
            Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
          }
            break;
          // Zentrale 0 also sends the first data triple right away; for Zentrale 1 and 3 the first
          // triple waits for the reply to the loader command, when SendColumn 0 does not yet
          // exceed the row's count.
          default:     // MasterControl, OpenDCC
            str = "XPD " + 8448 + " " + (((baUpdate[SendRow][19]/4)-1<<8) +1) + " 0" + " " + POM_Wiederholung +"\r";   //    Loader On
            try {
            outStream.write(str.getBytes());
            str = "XPD " + (0x2000+(baUpdate[SendRow][SendColumn]&0xFF)) + " " + ((baUpdate[SendRow][SendColumn+1]&0xFF)+1+(Index<<8)) + " " + ((baUpdate[SendRow][SendColumn+2]) & 0xFF) + " " + POM_Wiederholung + "\r";
            SendColumn += 3;
            jRows.setText("" + SendRow);
              outStream.write(str.getBytes());
              Index++;
            } catch (IOException ex) {
              Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            }
            break;
        }
      }
    }//GEN-LAST:event_jStartUpdateActionPerformed

    private void jInfoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jInfoActionPerformed
      // Parses the header exactly as jStartUpdateModeActionPerformed does and shows its fields in
      // one dialog without sending anything, but it still replaces baUpdate with the one-row
      // header table.
      String file_name = jDatei.getText();        // Datei-Name der HEX-Datei holen
      if (file_name.equals("File...")) {
        new AttentionDialog( this,             // Dateiname stimmt nicht
        ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "Error"),
        ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "WrongFile"),"","","");
        return;
      }
      int i = 0;
      try (FileReader inputStream = new FileReader(file_name)) {
        i = inputStream.read(cbuf);       // Lese i Zeichen
      } catch (FileNotFoundException ex) {
        Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
        new AttentionDialog( this,             // Datei nicht lesbar
        ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "Error"),
        ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "WrongFile"),"","","");
        return;
      } catch (IOException ex) {
        Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
      }
      
      String str1 = new String (cbuf);
      String strSicher = null;
      String[] strArr = str1.substring(0,i).split("\r\n:");
      for (int l=0; l < strArr.length; l++) {
        strSicher += strArr[l].substring(8, strArr[l].length()-2);
      }
      strArr = strSicher.split("5F7369636865725F");

      if (strArr.length < 2) {                     // Test auf Güte von cbuf
        new AttentionDialog( this,                 // Dateiname stimmt nicht
        ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "Error"),
        ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "WrongFile"),"","","");
        return;
      }
      baUpdate = new int [1][20];   // nur Linie0 enthält Daten
      // The device text is hex characters 4 to 7 of the piece after the marker, that is header
      // bytes 2 and 3 as written, and the date is built from characters 16 to 23 as raw hex text.
      byte[] b = strArr[1].getBytes();
      for (int l=0; l<12; l++)
      {
        baUpdate[0][l] = hexval(b[2*l],b[2*l+1]);
      }

      String str = " ";
      // Header byte 1 picks the device label for values 0, 1 and 2; any other value leaves a
      // single space.
      switch (baUpdate[0][1]) {
        case 0:
          str = ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("LokDec");
          break;
        case 1:
          str = ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "FuncDec");
          break;
        case 2:
          str = ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "TrackDec");
          break;
      }

// Nun werden die Hersteller aus der Tabelle ManID.csv genommen
      int bytesRead = 0;
      // Reads at most 10000 characters of the ManID.csv classpath resource in one call; a missing
      // resource leaves bytesRead at 0, and the raw decimal ID is shown instead.
      char[] ac = new char[10001];
      String[] strArr1 = null;
      String file = "/ManID.csv";
      Class c = this.getClass();
      InputStream is = c.getResourceAsStream(file);
      if (is != null) {
        try {
            BufferedReader br = new BufferedReader(
                new InputStreamReader(is, "UTF8"));
            bytesRead = br.read(ac, 0, 10000);
            br.close();
            str1 = new String (ac);
            strArr1 = str1.substring(0,bytesRead).split("\n");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(HelpText.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(HelpText.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
      // die CSV-Datei ist eingelesen, ggfs. nutzbar!
      // Nun wird die ManID zugeschlagen, ->direkt, oder durch umbasteln
      String ManIDstr = "" + baUpdate[0][0];
      if (bytesRead == 0) ; // nothing to do
      else {
        for ( i=0; i < strArr1.length; i++) {
          if ( strArr1[i].startsWith(baUpdate[0][0] + ",")) { // wenn ID gefunden
            ManIDstr = strArr1[i];
            strArr1 = ManIDstr.split(",");
            ManIDstr = strArr1[0] + " [" + strArr1[1] + "]";
            break;    // Abbruch for Schleife
          }
        }
      }
      // fertig mit allen Infos

      new AttentionDialog( this,
        ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "Info") + str,
        ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "ManID") + ManIDstr,
        ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "Geraet") + strArr[1].substring(4, 8),
        "Version: " + baUpdate[0][4] + "." + baUpdate[0][5] + "." + baUpdate[0][6] + "." + baUpdate[0][7],
        ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString( "Date") + strArr[1].substring(16, 18) + "." + strArr[1].substring(18, 20)+"." + strArr[1].substring(20,24));
    }//GEN-LAST:event_jInfoActionPerformed

    private void jCopyRightActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCopyRightActionPerformed
      // Shows four localized texts in one AttentionDialog titled Info.
      new AttentionDialog ( this,
      "Info",
      ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("free"),
      ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("copy"),
      ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("warranty"),
      ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("rights"));
    }//GEN-LAST:event_jCopyRightActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Switches to the Nimbus look and feel when it is installed; any failure is logged and the
        // default look stays, and the frame is then built on the event dispatch thread.
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(Updater.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new Updater().setVisible(true);
            }
        });
    }

// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jCOM_Label;
    private javax.swing.JComboBox jCOM_Port;
    private javax.swing.JButton jConnect;
    private javax.swing.JButton jCopyRight;
    private javax.swing.JTextField jDatei;
    private javax.swing.JLabel jDauer;
    private javax.swing.JComboBox jDecoderAdresses;
    private javax.swing.JLabel jHeader;
    private javax.swing.JButton jHelpButton;
    private javax.swing.JTextField jIP_Field;
    private javax.swing.JButton jInfo;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JButton jLaden;
    private javax.swing.JLabel jMaxRow;
    private javax.swing.JButton jOK;
    private javax.swing.JProgressBar jProgressBar1;
    private javax.swing.JRadioButton jRadioOff;
    private javax.swing.JRadioButton jRadioOn;
    private javax.swing.JButton jRemoveAdress;
    private javax.swing.JButton jRescan;
    private javax.swing.JLabel jRows;
    private javax.swing.JLabel jSpeed;
    private javax.swing.JSlider jSpeedSlider;
    private javax.swing.JButton jStartUpdate;
    private javax.swing.JButton jStartUpdateMode;
    private javax.swing.JLabel jUpdateModeText;
    private javax.swing.JLabel jZeitdauer;
    private javax.swing.JComboBox jZentrale;
    private javax.swing.JCheckBox jZwangsupdate;
    private org.jdesktop.beansbinding.BindingGroup bindingGroup;
    // End of variables declaration//GEN-END:variables


//----------------------------------------------------------
    private class SerialEventHandler implements SerialPortEventListener{
      public void SerialEventHandler(SerialPortEvent event) {
      }
      /**
       * Called by RXTX for each port event; only DATA_AVAILABLE is handled, since
       * notifyOnDataAvailable is the only notification enabled on the port.
       */
      public void serialEvent(SerialPortEvent spe) {    // Datenempfang an der Seriell-Schnittstelle
        byte[] readBuf = new byte[64];
        String str = null;

        switch (spe.getEventType()){
          case SerialPortEvent.DATA_AVAILABLE:
            try {
              // For Zentrale 1 the handler waits slider × 10 ms before reading, for example 250 ms
              // at the preset 25.
              long l = jSpeedSlider.getValue()*10;
              if (Zentrale == 1)
                Thread.sleep(l);
              // Reads at most 64 bytes, and only the first of them decides what happens next.
              inStream.read(readBuf);
              // Replies starting with 79, 13 or ] trigger the next command; any other reply is
              // ignored.
              if (readBuf[0] == 79 || readBuf[0] == 13 || readBuf[0] == ']') {
                // The header stage is checked first and returns after at most one command, so a
                // single reply never advances both stages.
                if (bStartUpdateMode) {
                  UpdateModeCV_Nr = 800;
                  str = "XPD " + astrUpdateAdresses[AdressIndex] + " " + (UpdateModeCV_Nr+Index) + " " + baUpdate[0][Index] + " " + POM_Wiederholung + "\r";   // CV update request
                  if (Zentrale == 1)
                    str = "XPD " + astrUpdateAdresses[AdressIndex] + " " + (UpdateModeCV_Nr+Index) + " " + baUpdate[0][Index] + "\r";   // CV update request
                  // Index 11 is the last header byte; once Index reaches 12, the next reply starts
                  // the next address at CV 800, and after the last address bStartUpdateMode drops
                  // so later replies reach the transfer branch.
                  if (Index < 12) {
                    outStream.write(str.getBytes());
                    Index++;
                  }
                  else {
                    AdressIndex++;
                    if (AdressIndex < astrUpdateAdresses.length) {
                      Index = 0;
                      str = "XPD " + astrUpdateAdresses[AdressIndex] + " " + (UpdateModeCV_Nr+Index) + " " + baUpdate[0][Index] + " " + POM_Wiederholung + "\r";   // CV update request
                      if (Zentrale == 1)
                        str = "XPD " + astrUpdateAdresses[AdressIndex] + " " + (UpdateModeCV_Nr+Index) + " " + baUpdate[0][Index] + "\r";   // CV update request
                      outStream.write(str.getBytes());
                      Index++;
                    }
                    else {
                      bStartUpdateMode = false;
                    }
                  }
                  return;
                }

                // Transfer branch, with the same row logic as the UDP thread but sending XPD text
                // lines instead of frames.
                if (bKennungSent) {
                  if (SendRow > baUpdate.length)
                    break;
                  
                  if (SendColumn > baUpdate[SendRow][19]){
                    Index = 0;
                    if (SendRow == 1)
                    {
                      startTime = System.currentTimeMillis();
                      totalTime = 0;
                    }
                    // Multiplies before dividing: 20000 ms elapsed, 200 rows and 10 rows done give
                    // 20000 × 200 / 10 = 400000 ms, the same projection the UDP thread computes.
                    if (SendRow > 1){
                      long Dauer = System.currentTimeMillis() - startTime;
                      Dauer *= jProgressBar1.getMaximum();
                      Dauer /= SendRow - 1;
                      totalTime += Dauer;
                      if (SendRow > 10) {
                        Dauer = totalTime/(SendRow-1);
                        Dauer /= 1000;  // msec zu sec
                        int Restdauer = (int) (Dauer % 60);
                        Dauer /= 60;   // min
                        if (Restdauer > 9)
                          jZeitdauer.setText("" + Dauer + ":" + Restdauer);
                        else
                          jZeitdauer.setText("" + Dauer + ":0" + Restdauer);
                      }
                    }
                    SendRow++;
                    SendColumn = 0;
                    jProgressBar1.setValue(SendRow + 1);
                    // The row is advanced before columns 17 to 19 are read, so the address line
                    // describes the row about to be sent; 0x2100 is concatenated in decimal,
                    // giving XPD 8448.
                    int nCV = baUpdate[SendRow][17]+1;    // +1 wegen CV-Start= 0 im Intelhex
                    nCV += ((baUpdate[SendRow][19]/4)-1)<<8 ;
                    int nData = baUpdate[SendRow][18];    // Adresse Low-Byte im Intelhex
                    str = "XPD " + 0x2100+" " + nCV + " " + (nData&0xFF) + " " + POM_Wiederholung + "\r";
                    if (Zentrale == 1)
                      str = "XPD " + 0x2100+" " + nCV + " " + (nData&0xFF) + "\r";               // Intellibox
                    // A zero byte count marks the end record: 0 is written to CV 166 at 0x2200,
                    // which prints as 8704, the bar is filled, the finish dialog shown and the
                    // start buttons enabled again.
                    if (baUpdate[SendRow][19] == 0) {
                      str = "XPD " + 0x2200+" " + 166 + " " + 0 + " " + POM_Wiederholung + "\r";  // reset CV 8704 ... 166 mit Data= 0
                      if (Zentrale == 1)
                        str = "XPD " + 0x2200+" " + 166 + " " + 0 + "\r";                         // reset CV 8704 ... 166 mit Data= 0
                      jProgressBar1.setValue(baUpdate.length);
                      bKennungSent = false;
                      outStream.write(str.getBytes());
                      new AttentionDialog( itsMe,                                     //  Dialog starten
                      ResourceBundle.getBundle( "ObriVex/InternationalUpdater").getString("TransFinish"),
                      ResourceBundle.getBundle("ObriVex/InternationalUpdater").getString("Blinking"),"","","");
                      jStartUpdate.setEnabled(true);
                      jStartUpdateMode.setEnabled(true);
                      jInfo.setEnabled(true);
                    }
                    else {
                      outStream.write(str.getBytes());
                    }
                  }
                  else if (!bStop){
                    // Same triple rule as the UDP thread; bytes 0x05, 0x10, 0xAB at Index 2 with
                    // repeat count 4 produce the line XPD 8197 529 171 4.
                    Index &= 3;
                    str = "XPD " + (0x2000+(baUpdate[SendRow][SendColumn]&0xFF)) + " " + ((baUpdate[SendRow][SendColumn+1]&0xFF)+1+(Index<<8)) + " " + ((baUpdate[SendRow][SendColumn+2]) & 0xFF) + " " + POM_Wiederholung + "\r";
                    if (Zentrale == 1)
                      str = "XPD " + (0x2000+(baUpdate[SendRow][SendColumn]&0xFF)) + " " + ((baUpdate[SendRow][SendColumn+1]&0xFF)+1+(Index<<8)) + " " + ((baUpdate[SendRow][SendColumn+2]) & 0xFF) + "\r";
                    SendColumn += 3;
                    jRows.setText("" + SendRow);
                    outStream.write(str.getBytes());
                    Index++;
                  }
                }
              }
            } catch (IOException | InterruptedException ex) {
              Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
            }
            break;
          // Any other event type only writes break! into the rows label.
          default:
            jRows.setText("break!");
            break;
          }    // switch
      }    // event
    }    // SerialEventHandler

/**
 * Converts two ASCII hex digits, upper or lower case, into 0 to 255; a character that is not a hex
 * digit counts as 0. The pair 1 and A gives 1 × 16 + 10 = 26, and F and F give 255.
 */
private int hexval(byte c, byte c0)
{
  int val = 0;
  if (c >= '0' && c <= '9') val = c - '0';
  switch (c) {
    case 'a': case 'A': val = 10; break;
    case 'b': case 'B': val = 11; break;
    case 'c': case 'C': val = 12; break;
    case 'd': case 'D': val = 13; break;
    case 'e': case 'E': val = 14; break;
    case 'f': case 'F': val = 15; break;
    default : break;
  }
  val *= 16;
  // A low digit of 0 adds nothing, so returning here only skips the lookup below.
  if (c0 == '0') return val;
  if (c0 >= '0' && c0 <= '9') val += c0 - '0';
  switch (c0) {
    case 'a': case 'A': val += 10; break;
    case 'b': case 'B': val += 11; break;
    case 'c': case 'C': val += 12; break;
    case 'd': case 'D': val += 13; break;
    case 'e': case 'E': val += 14; break;
    case 'f': case 'F': val += 15; break;
    default : break;
  }
  return val;
}
}
