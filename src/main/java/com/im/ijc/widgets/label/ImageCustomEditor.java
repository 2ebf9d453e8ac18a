/*
 * A Swing panel for choosing an image location for an ImageEditor, either by typing a path or by
 * picking a file in a shared chooser. Each edit of the text field is passed to the editor's
 * setAsText. When the editor rejects the text, its localized message appears in red under the row;
 * the message is cleared once a value is accepted. The browse button writes the chosen file's
 * absolute path into the field and pushes it to the editor the same way.
 */
package com.im.ijc.widgets.label;

import com.im.commons.ui.beans.DocumentAdapter;

import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.event.DocumentEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

final class ImageCustomEditor extends javax.swing.JPanel {

    /**
     * Created on first use and shared by every panel and by static callers of getFileChooser. The
     * filter is therefore built only once, and the chooser keeps its state between dialogs.
     */
    private static JFileChooser chooser;

    /**
     * The property editor whose text this panel shows and sets.
     */
    private final ImageEditor editor;

    /**
     * The field is filled from the editor before the listener is attached, so showing the current
     * value does not call setAsText again.
     */
    ImageCustomEditor(ImageEditor editor) {
        this.editor = editor;
        initComponents();
        jTextFieldLocation.setText(editor.getAsText());
        // Every change to the field's document, typed or set in code, runs updateEditedValue.
        jTextFieldLocation.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                updateEditedValue();
            }
        });
    }

    /**
     * Pushes the field text to the editor and reports the outcome in the error area, so the area
     * always reflects the last attempt.
     */
    private void updateEditedValue() {
        String text = jTextFieldLocation.getText();
        try {
            editor.setAsText(text);
            // Clearing on success removes a message left by an earlier rejected value.
            taErrorMessage.setText("");
        } catch (IllegalArgumentException ex) {
            // Reads the message that ImageEditor.setAsText attaches to the
            // IllegalArgumentException it throws.
            String errMsg = Exceptions.findLocalizedMessage(ex);
            taErrorMessage.setText(errMsg);
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        jLabelLocation = new javax.swing.JLabel();
        jTextFieldLocation = new javax.swing.JTextField();
        jButtonBrowse = new javax.swing.JButton();
        taErrorMessage = new javax.swing.JTextArea();

        jLabelLocation.setText(org.openide.util.NbBundle.getMessage(ImageCustomEditor.class, "ImageCustomEditor.jLabelLocation.text")); // NOI18N

        jTextFieldLocation.setText(org.openide.util.NbBundle.getMessage(ImageCustomEditor.class, "ImageCustomEditor.jTextFieldLocation.text")); // NOI18N

        jButtonBrowse.setText(org.openide.util.NbBundle.getMessage(ImageCustomEditor.class, "ImageCustomEditor.jButtonBrowse.text")); // NOI18N
        jButtonBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonBrowseActionPerformed(evt);
            }
        });

        // Styles the text area to look like a label: panel background, label font, red text,
        // wrapping at word boundaries, starting at one row.
        taErrorMessage.setBackground(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
        taErrorMessage.setColumns(20);
        taErrorMessage.setFont(javax.swing.UIManager.getDefaults().getFont("Label.font"));
        taErrorMessage.setForeground(java.awt.Color.red);
        taErrorMessage.setLineWrap(true);
        taErrorMessage.setRows(1);
        taErrorMessage.setWrapStyleWord(true);

        // Horizontally, the label, the field (fixed preferred width 226) and the button share one
        // row, and a stretchable gap pushes the button to the right edge. The error area spans the
        // full width underneath. Vertically, the row is baseline-aligned and a trailing gap
        // absorbs extra height.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(taErrorMessage)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelLocation)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFieldLocation, javax.swing.GroupLayout.PREFERRED_SIZE, 226, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonBrowse)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelLocation)
                    .addComponent(jTextFieldLocation, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonBrowse))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(taErrorMessage, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents

    /**
     * Opens the shared chooser preselected on the editor's current location. The field and the
     * editor change only when the dialog is approved and a file is returned.
     */
    private void jButtonBrowseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonBrowseActionPerformed
        JFileChooser jfc = getFileChooser(editor.getAsText());
        int retVal = jfc.showOpenDialog(getParent());
        if (retVal != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File imageFile = jfc.getSelectedFile();
        if (imageFile != null) {
            // Setting the text also fires the document listener; the value ends up in the editor
            // and the error area is refreshed.
            jTextFieldLocation.setText(imageFile.getAbsolutePath());
            updateEditedValue();
        }
    }//GEN-LAST:event_jButtonBrowseActionPerformed

    /**
     * Builds the chooser lazily, then preselects the given location on every call when it is
     * non-null. Only single files can be chosen, and there is no accept-all filter.
     */
    static JFileChooser getFileChooser(String selected) {
        if (chooser == null) {
            chooser = new JFileChooser();
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            // The filter offers every suffix ImageIO has readers for, plus "svg", which is added
            // as the last entry of a copy one element longer.
            String[] imageExts = ImageIO.getReaderFileSuffixes();
            String[] exts = new String[imageExts.length + 1];
            System.arraycopy(imageExts, 0, exts, 0, imageExts.length);
            exts[exts.length - 1] = "svg";
            chooser.setFileFilter(new FileNameExtensionFilter(
                    NbBundle.getMessage(ImageCustomEditor.class, "ImageCustomEditor.LBL_ImageFilesFilterName"),
                    exts));
        }
        if (selected != null) {
            chooser.setSelectedFile(new File(selected));
        }
        return chooser;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonBrowse;
    private javax.swing.JLabel jLabelLocation;
    private javax.swing.JTextField jTextFieldLocation;
    private javax.swing.JTextArea taErrorMessage;
    // End of variables declaration//GEN-END:variables
}
