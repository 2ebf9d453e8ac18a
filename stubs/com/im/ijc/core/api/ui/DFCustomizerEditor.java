/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.ui;

import com.im.commons.ui.beans.DFCustomizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/** Shows a customizer with Apply and Revert buttons. */
public class DFCustomizerEditor extends JPanel {

    private final DFCustomizer customizer;

    public DFCustomizerEditor(final DFCustomizer customizer) {
        super(new BorderLayout());
        this.customizer = customizer;
        add((Component) customizer, BorderLayout.CENTER);
        JButton apply = new JButton("Apply");
        apply.addActionListener(e -> applyChanges());
        JButton revert = new JButton("Revert");
        revert.addActionListener(e -> customizer.cancelChanges());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(apply);
        buttons.add(revert);
        add(buttons, BorderLayout.SOUTH);
    }

    /** Applies the changes when there are valid ones. */
    public boolean applyChanges() {
        if (customizer.isModified() && customizer.isDataValid()) {
            customizer.applyChanges();
            return true;
        }
        return false;
    }
}
