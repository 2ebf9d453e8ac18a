/* Stand-in for the NetBeans platform's dialog displayer, part of its window system (runs only inside the platform). */
package com.im.commons.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.lookup.ServiceProvider;

/**
 * Shows a descriptor in a dialog: its message above a row of its options. A standard option is
 * a button (OK or Yes, No, Cancel, and Close for {@link NotifyDescriptor#CLOSED_OPTION}), a
 * component is shown as it is, another value as a button with its text. Pressing an option makes
 * it the descriptor's value, tells the descriptor's button listener and closes the dialog when it
 * is a closing option; closing the dialog otherwise answers {@link NotifyDescriptor#CLOSED_OPTION}.
 * OK and Yes are enabled while the descriptor is valid. An input line opens with the focus in its text field.
 */
@ServiceProvider(service = DialogDisplayer.class, position = 1000)
public final class PlatformDialogDisplayer extends DialogDisplayer {

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        // The dialog is built and shown on whatever thread calls notify. The NetBeans dialog
        // displayer also accepts calls from other threads and moves the dialog onto the event
        // thread; this stub does not.
        create(descriptor, true, null, null).setVisible(true);
        return descriptor.getValue();
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        return create(descriptor, descriptor.isModal(), descriptor.getClosingOptions(), descriptor.getButtonListener());
    }

    private static JDialog create(final NotifyDescriptor descriptor, boolean modal, Object[] closingOptions,
            final ActionListener buttonListener) {
        boolean yesNo = descriptor.getOptionType() == NotifyDescriptor.YES_NO_OPTION
                || descriptor.getOptionType() == NotifyDescriptor.YES_NO_CANCEL_OPTION;
        // Only the descriptor's main options become buttons here, because its additional options
        // are never read. The NetBeans displayer shows the additional options as buttons too.
        Object[] options = descriptor.getOptions();
        if (options == null) {
            options = descriptor.getOptionType() == NotifyDescriptor.DEFAULT_OPTION
                    ? new Object[]{NotifyDescriptor.OK_OPTION}
                    : descriptor.getOptionType() == NotifyDescriptor.OK_CANCEL_OPTION
                    ? new Object[]{NotifyDescriptor.OK_OPTION, NotifyDescriptor.CANCEL_OPTION}
                    : descriptor.getOptionType() == NotifyDescriptor.YES_NO_OPTION
                    ? new Object[]{NotifyDescriptor.YES_OPTION, NotifyDescriptor.NO_OPTION}
                    : new Object[]{NotifyDescriptor.YES_OPTION, NotifyDescriptor.NO_OPTION, NotifyDescriptor.CANCEL_OPTION};
        }
        final JOptionPane pane = new JOptionPane(descriptor.getMessage(), descriptor.getMessageType());
        List<Component> buttons = new ArrayList<>();
        Component initial = null;
        for (final Object option : options) {
            Component button = option instanceof Component ? (Component) option : new JButton(label(option, yesNo));
            final boolean closes = closingOptions == null || Arrays.asList(closingOptions).contains(option);
            if (button instanceof AbstractButton) {
                ((AbstractButton) button).addActionListener(e -> {
                    descriptor.setValue(option);
                    if (buttonListener != null) {
                        buttonListener.actionPerformed(new ActionEvent(option, e.getID(), e.getActionCommand()));
                    }
                    if (closes) {
                        pane.setValue(option);
                    }
                });
            }
            if (option == NotifyDescriptor.OK_OPTION) {
                final Component ok = button;
                ok.setEnabled(descriptor.isValid());
                descriptor.addPropertyChangeListener(e -> {
                    if (NotifyDescriptor.PROP_VALID.equals(e.getPropertyName())) {
                        ok.setEnabled(descriptor.isValid());
                    }
                });
            }
            initial = option == descriptor.getValue() ? button : initial;
            buttons.add(button);
        }
        pane.setOptions(buttons.toArray());
        pane.setInitialValue(initial != null || buttons.isEmpty() ? initial : buttons.get(0));
        final JDialog dialog = pane.createDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                descriptor.getTitle());
        // the pane's value turns null when the dialog's window is closed, CLOSED_OPTION on Escape
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
            if (e.getNewValue() == null || NotifyDescriptor.CLOSED_OPTION.equals(e.getNewValue())) {
                descriptor.setValue(NotifyDescriptor.CLOSED_OPTION);
            }
            if (e.getNewValue() != JOptionPane.UNINITIALIZED_VALUE) {
                dialog.dispose();
            }
        });
        if (descriptor instanceof NotifyDescriptor.InputLine) {
            // the input line's text field, first in the dialog, has the focus once it opens (after the pane gave it to a button)
            dialog.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowGainedFocus(WindowEvent e) {
                    dialog.removeWindowFocusListener(this);
                    dialog.getFocusTraversalPolicy().getFirstComponent(dialog).requestFocusInWindow();
                }
            });
        }
        dialog.setModalityType(modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        dialog.setResizable(true);
        return dialog;
    }

    /** The text of the button of a standard option (OK_OPTION and YES_OPTION are the same value), else of the value. */
    private static String label(Object option, boolean yesNo) {
        return option == NotifyDescriptor.OK_OPTION ? (yesNo ? "Yes" : "OK")
                : option == NotifyDescriptor.NO_OPTION ? "No"
                : option == NotifyDescriptor.CANCEL_OPTION ? "Cancel"
                : option == NotifyDescriptor.CLOSED_OPTION ? "Close" : String.valueOf(option);
    }
}
