/*
 * Shows a help window whose text area is filled, when the window first opens, from the classpath
 * resource /DecoderUpdater.hlp read as UTF-8. Both constructors build the components and then show
 * the frame. The one taking an Updater places the frame offset from that window. Pressing OK or
 * closing the window disposes the frame. The main method tries the Nimbus look and feel, then
 * opens a frame on the event thread.
 */
package ObriVex;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class HelpText extends JFrame {
    
    /**
     * Builds the components and shows the frame without setting its position.
     */
    public HelpText() {
        initComponents();
        setVisible(true);
    }
    
    /**
     * Places the help one eighth of the parent's width and height in from the parent's top-left
     * corner. For a parent at (100, 200) sized 800 by 400, the help opens at (200, 250).
     */
    HelpText(Updater parent)  {
        initComponents();
        Dimension parentSize = parent.getSize();
        Point location = parent.getLocation();
        setLocation(location.x + parentSize.width/8, location.y + parentSize.height/8);
        setVisible(true);
    }
    
    private void initComponents() {

        jOK = new JButton();
        jScrollPane1 = new JScrollPane();
        jHelpText = new JTextArea();

        // Closing releases only this frame rather than exiting the application.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // The help text is loaded when the window opens, not while the components are built.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jOK.setText("OK");
        jOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jOKActionPerformed(evt);
            }
        });

        jHelpText.setColumns(20);
        jHelpText.setRows(5);
        jScrollPane1.setViewportView(jHelpText);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The text pane spans the width between container gaps, and the OK button sits 321 pixels
        // from the left with a stretchable gap on its right.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(321, 321, 321)
                .addComponent(jOK)
                .addContainerGap(355, Short.MAX_VALUE))
        );
        // The scroll pane takes the spare height, preferring 447 pixels, with the OK button below
        // it after an unrelated-component gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 447, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jOK))
        );

        pack();
    }

    private void jOKActionPerformed(ActionEvent evt) {                                  
        dispose();
    }                                 

    private void formWindowOpened(WindowEvent evt) {                                  
        // The extra slot leaves room for the zero written after a full 10000-char read.
        char[] buffer   = new char[10001];
        String resourcePath = "/DecoderUpdater.hlp";
        Class clazz = this.getClass();
        // The leading slash starts the lookup at the classpath root rather than this class's
        // package, and a missing resource leaves the text area empty.
        InputStream is  = clazz.getResourceAsStream(resourcePath);
        if (is != null) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF8"));
                // One read call fills at most 10000 chars, and only those are shown.
                int count = br.read(buffer, 0, 10000);
                // read() returns -1 for an empty help file
                if (count < 0) {
                    count = 0;
                }
                buffer[count] = 0;
                br.close();
                String text = new String(buffer);
                // Cutting at count keeps the zero and the untouched rest of the buffer out of the
                // text area.
                jHelpText.setText(text.substring(0, count));
                // Both ends at zero put the caret at the start with nothing selected.
                jHelpText.setSelectionStart(0);
                jHelpText.setSelectionEnd(0);
            } catch (UnsupportedEncodingException ex) {
                // On failure the error is logged and the window stays open with whatever text it
                // had.
                Logger.getLogger(HelpText.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(HelpText.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }                                 

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Nimbus is applied only if installed; otherwise the current look and feel stays.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(HelpText.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(HelpText.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(HelpText.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(HelpText.class.getName()).log(Level.SEVERE, null, ex);
        }
        
         /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
                public void run() {
                    new HelpText().setVisible(true);
                }
        });
    }
                   
    private JTextArea jHelpText;
    private JButton jOK;
    private JScrollPane jScrollPane1;
    
}
