/*
 * Shows a modal message over the main window: the title, four text lines (an empty one stays
 * blank) and an OK button. The constructor builds the dialog and shows it, so it returns only once
 * OK is pressed or the dialog is closed, and both dispose it.
 */
package ObriVex;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

public class AttentionDialog extends JDialog {

    AttentionDialog(Frame parent, String title, String line1, String line2, String line3, String line4) {
        super(parent, title, true);
        initComponents();
        jLine1.setText(line1);
        jLine2.setText(line2);
        jLine3.setText(line3);
        jLine4.setText(line4);
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    private void initComponents() {

        jLine1 = new JLabel();
        jLine2 = new JLabel();
        jLine3 = new JLabel();
        jLine4 = new JLabel();
        jOK = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jOK.setText("OK");
        jOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jOKActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The lines stand one below the other, left-aligned, with the OK button centred below them.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLine1)
                    .addComponent(jLine2)
                    .addComponent(jLine3)
                    .addComponent(jLine4))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(jOK)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLine1)
                .addComponent(jLine2)
                .addComponent(jLine3)
                .addComponent(jLine4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jOK)
                .addContainerGap())
        );
    }

    private void jOKActionPerformed(ActionEvent evt) {
        dispose();
    }

    private JLabel jLine1;
    private JLabel jLine2;
    private JLabel jLine3;
    private JLabel jLine4;
    private JButton jOK;

}
