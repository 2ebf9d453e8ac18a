/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;

/** Dialogs shown through the NetBeans {@link DialogDisplayer}. */
public final class Dialogs {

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

    public static void showError(String message) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, NotifyDescriptor.ERROR_MESSAGE));
    }

    public static void showInfo(String message) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, NotifyDescriptor.INFORMATION_MESSAGE));
    }

    public static void showWarning(String message) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, JOptionPane.WARNING_MESSAGE));
    }
}
