package com.im.ijc.widgets.molpane;

import java.awt.Dimension;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Specialized JPanel for the generic WBMoleculePane molecule view panel. Used
 * as a default background color panel.
 */
public final class SpecValuePanel extends JPanel {

    private MouseListener listener;
    private boolean listenerWorking;
    private JLabel label;
    
    /**
     * Creates an unused instance. (useful when a panel is needed but no
     * listeners for it are needed)
     */
    public SpecValuePanel() {
        this(null);
    }
    
    public SpecValuePanel(MouseListener mouseListener) {
        listener = mouseListener;
        // Starting at false is what lets the setListenerWorking(true) call at the end of the
        // constructor attach the listener.
        listenerWorking = false;
        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setPreferredSize(new Dimension(250, 250));
        label.setBackground(WBMoleculePane.DEFAULT_BACKGROUND);
        label.setOpaque(true);
        WBMoleculePane.makeLoweredPanelBorderFor(this, label, null);
        setListenerWorking(true);
    }
    
    public boolean isListenerWorking() {
        return listenerWorking;
    }
    
    /**
     * Does nothing when there is no listener, so the flag stays false. The listener is only added
     * or removed when the flag actually changes, so it is never attached twice.
     */
    public void setListenerWorking(boolean listenerWorking) {
        if (this.listener == null) {
            return;
        }
        if (this.listenerWorking != listenerWorking) {
            this.listenerWorking = listenerWorking;
            if (listenerWorking) {
                label.addMouseListener(listener);
            } else {
                label.removeMouseListener(listener);
            }
        }
    }

    public void setText(String string) {
        label.setText(string);
    }
}
