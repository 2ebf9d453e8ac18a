/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class UIUtilities {

    private static final Logger LOG = Logger.getLogger(UIUtilities.class.getName());

    private UIUtilities() {
    }

    /** Runs at once when on the event dispatch thread, otherwise later on it. */
    public static void invokeInAwtOrLater(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /** Logs (does not throw) when not called on the event dispatch thread. */
    public static void checkEDT() {
        if (!SwingUtilities.isEventDispatchThread()) {
            LOG.log(Level.FINE, "Not in EDT", new IllegalStateException("Not in EDT"));
        }
    }

    /** Logs (does not throw) when called on the event dispatch thread. */
    public static void checkNotEDT() {
        if (SwingUtilities.isEventDispatchThread()) {
            LOG.log(Level.FINE, "In EDT", new IllegalStateException("In EDT"));
        }
    }

    public static void centerDialog(Dialog dialog) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Dimension size = dialog.getSize();
        dialog.setLocation(screen.x + (screen.width - size.width) / 2, screen.y + (screen.height - size.height) / 2);
    }

    /** Mixes two colours: {@code ratio} of the first and {@code 1 - ratio} of the second. */
    public static Color mixColors(Color c1, Color c2, float ratio) {
        float r2 = 1f - ratio;
        return new Color(
                Math.round(c1.getRed() * ratio + c2.getRed() * r2),
                Math.round(c1.getGreen() * ratio + c2.getGreen() * r2),
                Math.round(c1.getBlue() * ratio + c2.getBlue() * r2));
    }

    /** The number in the text, or null when the text is empty or not a number. */
    public static Double toDoubleOrNull(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer toIntegerOrNull(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Double getDoubleOrNull(JTextComponent comp) {
        return toDoubleOrNull(comp.getText());
    }

    public static Integer getIntegerOrNull(JTextComponent comp) {
        return toIntegerOrNull(comp.getText());
    }

    public static boolean isEmptyOrValidInteger(JTextComponent comp) {
        return comp.getText().trim().isEmpty() || toIntegerOrNull(comp.getText()) != null;
    }

    public static boolean isValidNumber(JTextComponent comp) {
        return getDoubleOrNull(comp) != null;
    }

    public static boolean isValidPositiveNumber(JTextComponent comp) {
        Double d = getDoubleOrNull(comp);
        return d != null && d > 0;
    }

    public static boolean isValidPositiveInteger(JTextComponent comp) {
        Integer i = getIntegerOrNull(comp);
        return i != null && i > 0;
    }

    /**
     * Draws the pane's whole text as a link: active is blue and underlined, inactive goes back to
     * {@code inactiveColor} without underline.
     * @return when made active, the foreground it had before (to pass back later); else null
     */
    public static Color decorateTextPaneAsHyperlink(JTextPane pane, Color inactiveColor, boolean active) {
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setUnderline(a, active);
        Color old = null;
        if (active) {
            old = pane.getForeground();
            StyleConstants.setForeground(a, Color.BLUE);
            pane.setForeground(Color.BLUE);
        } else if (inactiveColor != null) {
            StyleConstants.setForeground(a, inactiveColor);
            pane.setForeground(inactiveColor);
        }
        pane.getStyledDocument().setCharacterAttributes(0, pane.getDocument().getLength(), a, false);
        return old;
    }

    /** Pasted lines or tab-separated cells as one comma-separated list (the in-list query form). */
    public static String convertForPaste(String text) {
        StringBuilder b = new StringBuilder();
        for (String s : text.split("[\\r\\n\\t]+")) {
            if (!s.trim().isEmpty()) {
                b.append(b.length() == 0 ? "" : ", ").append(s.trim());
            }
        }
        return b.toString();
    }

    /** A colour from {@code #RRGGBB} (or {@code 0x...}) text. */
    public static Color colorFromHex(String hex) {
        return Color.decode(hex);
    }

    public static boolean hasAltModifier(MouseEvent e) {
        return (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0;
    }

    public static boolean hasCtrlModifier(MouseEvent e) {
        return (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
    }

    public static boolean hasMetaModifier(MouseEvent e) {
        return (e.getModifiersEx() & InputEvent.META_DOWN_MASK) != 0;
    }

    public static boolean hasShiftModifier(MouseEvent e) {
        return (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
    }

    public static void setVisible(boolean visible, JComponent[] comps) {
        for (JComponent c : comps) {
            c.setVisible(visible);
        }
    }

    public static void setEnabled(boolean enabled, JComponent... comps) {
        for (JComponent c : comps) {
            c.setEnabled(enabled);
        }
    }

    /** The integer in the component's text, or the default when it is empty or not an integer. */
    public static int getIntegerOrDefault(JTextComponent comp, int defaultValue) {
        Integer i = getIntegerOrNull(comp);
        return i != null ? i : defaultValue;
    }

    /** Sets the opacity where the platform supports it; otherwise does nothing. */
    public static void tryToSetOpacity(Window window, float opacity) {
        try {
            window.setOpacity(opacity);
        } catch (UnsupportedOperationException | IllegalComponentStateException e) {
            LOG.log(Level.FINE, "Opacity not supported", e);
        }
    }
}
