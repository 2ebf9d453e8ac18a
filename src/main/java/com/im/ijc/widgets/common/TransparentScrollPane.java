package com.im.ijc.widgets.common;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Transparent scroll pane - just {@link javax.swing.JScrollPane}
 *  with transparent {@link javax.swing.JViewport} and row header.
 */
public class TransparentScrollPane extends JScrollPane {

    public TransparentScrollPane() {
    }

    public TransparentScrollPane(Component view) {
        super(view);
    }

    @Override
    public void addNotify() {
        // Done after super.addNotify, each time the pane is added to a hierarchy. The row header
        // is null when none is set. A viewport replaced after this call stays opaque.
        super.addNotify();
        // make row header transparent
        JViewport view = getRowHeader();
        if (view != null) {
            view.setOpaque(false);
        }
        // make viewport transparent
        view = getViewport();
        if (view != null) {
            view.setOpaque(false);
        }
    }
}
