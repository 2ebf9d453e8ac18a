/*
 * Wraps a given panel and places an error-message label beneath it, shown in the error foreground
 * colour.
 */
package com.im.ijc.widgets.chart;

import com.im.commons.ui.Colors;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

/**
 * Invalid form message label panel.
 */
final class ErrorMessagePanel extends javax.swing.JPanel {

    ErrorMessagePanel(JPanel panel) {
        initComponents();
        // The hosting panel's GridLayout of one row and any number of columns lets the wrapped
        // panel fill the whole upper area.
        hostingPanel.add(panel);

        errorMessage.setForeground(Colors.NB_ERROR_FOREGROUND);
    }

    /**
     * Only the label text changes; the layout keeps the label's slot whether a message is shown or
     * not.
     */
    void setErrorMessage(String errMessage) {
        errorMessage.setText(errMessage);
    }

    private void initComponents() {

        hostingPanel = new javax.swing.JPanel();
        errorMessage = new javax.swing.JLabel();

        hostingPanel.setLayout(new java.awt.GridLayout(1, 0));

        errorMessage.setText(" ");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The label sits between container gaps while the hosting panel spans the full width, and
        // both stretch horizontally.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(errorMessage, GroupLayout.DEFAULT_SIZE, 388, Short.MAX_VALUE)
                        .addContainerGap())
                .addComponent(hostingPanel, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
        // Vertically, the hosting panel takes all extra height while the label stays fixed at 36
        // pixels at the bottom.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(hostingPanel, GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(errorMessage, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
                );
    }
    // Variables declaration - do not modify
    private javax.swing.JLabel errorMessage;
    private javax.swing.JPanel hostingPanel;
    // End of variables declaration
}
