/*
 * Shows a caller's query widget panel in a search field popup, with a small resize icon placed in
 * the bottom-right corner below the widget.
 */
package com.im.ijc.widgets.common;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel used in search field popup.
 */
class SearchPopupPanel extends JPanel {

    /**
     * The caller's panel itself is placed in this layout, so it is moved here and its background
     * is turned white.
     */
    private final JPanel abstractQueryWidget;

    private JPanel abstractQueryWidgetPanel;
    private JLabel iconLabel;

    public SearchPopupPanel(JPanel abstractQueryWidget) {
        this.abstractQueryWidget = abstractQueryWidget;
        initComponents();
        // Set after initComponents, because iconLabel is only created there. A missing resource
        // gives a null URL, which makes the ImageIcon constructor throw.
        iconLabel.setIcon(new ImageIcon(getClass().getResource("/com/im/ijc/widgets/resources/resize.png")));
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        abstractQueryWidgetPanel = abstractQueryWidget;
        iconLabel = new javax.swing.JLabel();

        setBackground(java.awt.Color.white);

        abstractQueryWidgetPanel.setBackground(java.awt.Color.white);

        iconLabel.setBackground(java.awt.Color.white);
        iconLabel.setPreferredSize(new java.awt.Dimension(14, 14));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The stretchable leading gap (minimum 0, preferred 386) pushes the icon to the trailing
        // edge, while the widget panel spans the full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 386, Short.MAX_VALUE)
                .addComponent(iconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addComponent(abstractQueryWidgetPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // The widget panel takes all spare height and the icon sits directly beneath it, with a
        // zero gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(abstractQueryWidgetPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(iconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>//GEN-END:initComponents

}
