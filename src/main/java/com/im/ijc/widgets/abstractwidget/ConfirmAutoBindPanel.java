/*
 * A small panel that shows a localized message built from a widget name and a field name, above a
 * checkbox for not being warned again. The constructor first builds the components through
 * initComponents, then replaces the placeholder message with the formatted one. Callers read the
 * checkbox state through isNeverWarnCheckboxChecked.
 */
package com.im.ijc.widgets.abstractwidget;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

import org.openide.util.NbBundle;

public class ConfirmAutoBindPanel extends JPanel {

    /** Creates a new ConfirmAutoBindPanel. Just the visual design of it.
     * @param widgetName The widget name (like Spinner, Combobox etc) to show. 
     * Just for informational purposes.
     * @param fieldName The field name to which the widgets bound value is to be 
     * bound. Just for informational purposes.
     */
    public ConfirmAutoBindPanel(String widgetName, String fieldName) {
        initComponents();
        // Must run after initComponents, which creates msgTextArea and sets the unformatted
        // message; this overwrites it with widgetName and fieldName filled in.
        msgTextArea.setText(NbBundle.getMessage(ConfirmAutoBindPanel.class, "MSG_OnlyOneOption", widgetName, fieldName));        
    }

    /**
     * Reads the live selection, so it returns false unless the user ticked the box, since it is
     * never preselected.
     */
    public boolean isNeverWarnCheckboxChecked() {
        return rememberUserDecisionCheckBox.isSelected();
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JScrollPane jScrollPane1;
    private JTextArea msgTextArea;
    private JCheckBox rememberUserDecisionCheckBox;
    // End of variables declaration//GEN-END:variables

    
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        msgTextArea = new JTextArea();
        rememberUserDecisionCheckBox = new JCheckBox();
        // A one-pixel empty border replaces the scroll pane's default frame, so the message reads
        // like plain label text.
        jScrollPane1.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        msgTextArea.setEditable(false);
        msgTextArea.setFont(new Font("Tahoma", 0, 12));
        msgTextArea.setLineWrap(true);
        msgTextArea.setRows(3);
        // Text without arguments, replaced by the constructor right after this method returns.
        msgTextArea.setText(NbBundle.getMessage(ConfirmAutoBindPanel.class, "MSG_OnlyOneOption"));
        msgTextArea.setWrapStyleWord(true);
        // Non-opaque so the panel background shows through the read-only text area.
        msgTextArea.setOpaque(false);
        jScrollPane1.setViewportView(msgTextArea);

        // Copies the panel's colors so the checkbox blends in with the panel.
        rememberUserDecisionCheckBox.setBackground(this.getBackground());
        rememberUserDecisionCheckBox.setForeground(this.getForeground());
        rememberUserDecisionCheckBox.setText(NbBundle.getMessage(ConfirmAutoBindPanel.class, "ConfirmAutoBindPanel.rememberUserDecisionCheckBox.text")); // NOI18N
        rememberUserDecisionCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The checkbox is indented 10 pixels inside the container gap, while the scroll pane spans
        // the full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(rememberUserDecisionCheckBox))
                    .addComponent(jScrollPane1))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rememberUserDecisionCheckBox)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }
    
    
}
