/* Stand-in for the host application's structure sketcher (not available): written from this project's callers. */
package com.im.ijc.sketchreg;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;

/**
 * The structure sketcher: a modal dialog (through {@link DialogDisplayer}) that edits the
 * structure text (SMILES or molfile) and shows the buttons set with {@link #setButtons}. A text
 * that does not read is shown in red with its error, and only the cancel button (or closing the
 * dialog) gets past it. Each press is passed to the {@link SketchFeedback}; the dialog is shown
 * again while it answers false.
 */
public class Sketch {

    public static final String BUTTON_SAVE = "Save";
    public static final String BUTTON_CANCEL = "Cancel";
    public static final String BUTTON_SET_QUERY = "Set Query";

    /** Which implicit hydrogens a drawing shows. */
    public enum ImplicitHType {
        IMPLICITH_OFF_S, IMPLICITH_HETEROTERM_S
    }

    /** The kind of structure drawn. */
    public enum MolType {
        STANDARD, REACTION;

        /** The structure table type holding reactions. */
        public static final int REACTION_TABLE_TYPE = 2;

        /** REACTION for reaction tables, STANDARD for the others. */
        public static MolType resolveFromTableType(int tableType) {
            return tableType == REACTION_TABLE_TYPE ? REACTION : STANDARD;
        }
    }

    private Molecule molecule = new Molecule();
    private ImplicitHType implicitH = ImplicitHType.IMPLICITH_HETEROTERM_S;
    private MolType molType = MolType.STANDARD;
    private boolean readOnly;
    private String dialogTitle = "";
    private String[] buttons = {BUTTON_SAVE, BUTTON_CANCEL};
    private String defaultButton = BUTTON_SAVE;
    private String cancelButton = BUTTON_CANCEL;
    private SketchFeedback feedback;

    public void setImplicitH(ImplicitHType implicitH) {
        this.implicitH = implicitH;
    }

    /** Each opening starts a new text editor, so there is no undo history to clear. */
    public void cleanUndoQueue() {
    }

    public void setMolType(MolType molType) {
        this.molType = molType;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule == null ? new Molecule() : molecule;
    }

    /** The structure last read from the editor (or last set). */
    public Molecule getMolecule() {
        return molecule;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    /** The buttons shown, in order, the one pressed by Enter and the one closing the dialog stands for. */
    public void setButtons(String[] buttons, String defaultButton, String cancelButton) {
        this.buttons = buttons.clone();
        this.defaultButton = defaultButton;
        this.cancelButton = cancelButton;
    }

    public void setSketchFeedback(SketchFeedback feedback) {
        this.feedback = feedback;
    }

    /** Shows the dialog and returns once it is closed. */
    public void openSketcher() {
        final JTextArea area = new JTextArea(molecule.getText(), 16, 50);
        area.setEditable(!readOnly);
        final JLabel error = new JLabel(" ");
        error.setForeground(Color.RED);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(area), BorderLayout.CENTER);
        panel.add(error, BorderLayout.SOUTH);

        JButton[] options = new JButton[buttons.length];
        JButton initial = null;
        for (int i = 0; i < buttons.length; i++) {
            options[i] = new JButton(buttons[i]);
            options[i].setName(buttons[i]);
            initial = buttons[i].equals(defaultButton) ? options[i] : initial;
        }
        DialogDescriptor dd = new DialogDescriptor(panel, dialogTitle, true, options, initial,
                DialogDescriptor.DEFAULT_ALIGN, null, null);

        area.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                read(area, error);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                read(area, error);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        while (true) {
            Object pressed = DialogDisplayer.getDefault().notify(dd);
            String name = pressed instanceof JButton && Arrays.asList(options).contains(pressed)
                          ? ((JButton) pressed).getName() : cancelButton;
            if (!name.equals(cancelButton) && !read(area, error)) {
                continue;
            }
            if (feedback == null || feedback.buttonPressed(this, name)) {
                return;
            }
        }
    }

    /** Reads the editor's text into the molecule; false (and the error shown) when it does not read. */
    private boolean read(JTextArea area, JLabel error) {
        try {
            Molecule[] mols = MolImporter.importMols(area.getText());
            if (mols.length > 1) {
                throw new IOException("The text holds " + mols.length + " structures; the sketcher edits one.");
            }
            molecule = mols.length == 0 ? new Molecule() : mols[0];
            area.setForeground(Color.BLACK);
            error.setText(" ");
        } catch (IOException e) {
            area.setForeground(Color.RED);
            error.setText(e.getMessage());
            return false;
        }
        if (feedback != null) {
            feedback.moleculeChanged(this);
        }
        return true;
    }
}
