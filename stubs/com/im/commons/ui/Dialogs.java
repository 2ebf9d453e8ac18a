/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui;

import java.awt.Component;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;

/** Dialogs shown through the NetBeans {@link DialogDisplayer}. */
public final class Dialogs {

    /** The property a {@link ValidatingPane} fires when its validity changes. */
    public static final String VALID_PROPERTY = "valid";

    /**
     * A dialog content that can be valid or not; as a component it fires {@link #VALID_PROPERTY}
     * when that changes.
     */
    public interface ValidatingPane {

        boolean isDialogPaneValid();
    }

    private Dialogs() {
    }

    /**
     * Shows a modal dialog with the given approve button and a Cancel button.
     * @return the chosen option: {@code approve}, {@link NotifyDescriptor#CANCEL_OPTION} or
     *      {@link NotifyDescriptor#CLOSED_OPTION}
     */
    public static Object displayOkCancel(JComponent message, String title, JButton approve, int messageType, HelpCtx help) {
        DialogDescriptor dd = new DialogDescriptor(message, title, true,
                new Object[]{approve, NotifyDescriptor.CANCEL_OPTION}, approve,
                DialogDescriptor.DEFAULT_ALIGN, help, null);
        dd.setMessageType(messageType);
        return DialogDisplayer.getDefault().notify(dd);
    }

    /**
     * Shows a modal OK / Cancel dialog. When the message is a component implementing
     * {@link ValidatingPane}, the OK button is enabled only while the pane is valid: it follows
     * the pane's {@code "valid"} property changes.
     * @return {@link NotifyDescriptor#OK_OPTION}, {@link NotifyDescriptor#CANCEL_OPTION} or
     *      {@link NotifyDescriptor#CLOSED_OPTION}
     */
    public static Object displayOkCancel(Object message, String title) {
        final DialogDescriptor dd = new DialogDescriptor(message, title);
        if (message instanceof ValidatingPane && message instanceof Component) {
            final ValidatingPane pane = (ValidatingPane) message;
            dd.setValid(pane.isDialogPaneValid());
            PropertyChangeListener l = e -> dd.setValid(pane.isDialogPaneValid());
            ((Component) message).addPropertyChangeListener(VALID_PROPERTY, l);
            try {
                return DialogDisplayer.getDefault().notify(dd);
            } finally {
                ((Component) message).removePropertyChangeListener(VALID_PROPERTY, l);
            }
        }
        return DialogDisplayer.getDefault().notify(dd);
    }

    public static void showError(String message) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, NotifyDescriptor.ERROR_MESSAGE));
    }

    public static void showInfo(String message) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, NotifyDescriptor.INFORMATION_MESSAGE));
    }
}
