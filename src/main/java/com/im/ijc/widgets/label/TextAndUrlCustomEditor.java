/*
 * A panel that edits a label text and a URL together as a WikiLink. attachEditor fills both fields
 * from the TextAndUrlPropertyEditor's text. While the panel is displayed, any edit to either field
 * rebuilds the link from both fields and writes its string form back as the editor's value. The
 * listener is attached in addNotify and detached in removeNotify, so edits made while the panel is
 * not displayed are not written back.
 */
package com.im.ijc.widgets.label;

import com.im.commons.ui.beans.DocumentAdapter;

import javax.swing.event.DocumentEvent;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class TextAndUrlCustomEditor extends javax.swing.JPanel {

    /**
     * Assigned in attachEditor, which must run before any change reaches the listener, since the
     * listener writes to this editor without a null check.
     */
    private TextAndUrlPropertyEditor editor;

    /**
     * One listener serves both documents, so each change in either field writes the complete link,
     * combining the current contents of both.
     */
    private final DocumentAdapter listener;

    public TextAndUrlCustomEditor() {
        initComponents();
        // Example: typing in the text area builds a new WikiLink from the area's text, overrides
        // its URL with the URL field, and stores link.asString() as the editor's value.
        listener = new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                WikiLink link = new WikiLink(taText.getText());
                link.setUrl(jTextFieldUrl.getText());
                editor.setValue(link.asString());
            }
        };
    }

    /**
     * Registering here rather than in the constructor ties the listener's lifetime to the panel
     * being shown.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        taText.getDocument().addDocumentListener(listener);
        jTextFieldUrl.getDocument().addDocumentListener(listener);
    }

    @Override
    public void removeNotify() {
        // Removing the listener before super.removeNotify means a hidden panel no longer pushes
        // values to the editor.
        taText.getDocument().removeDocumentListener(listener);
        jTextFieldUrl.getDocument().removeDocumentListener(listener);
        super.removeNotify();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        jLabelText = new javax.swing.JLabel();
        jLabelUrl = new javax.swing.JLabel();
        jTextFieldUrl = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        taText = new javax.swing.JTextArea();

        Mnemonics.setLocalizedText(jLabelText, NbBundle.getMessage(TextAndUrlCustomEditor.class, "TextAndUrlCustomEditor.jLabelText.text")); // NOI18N

        Mnemonics.setLocalizedText(jLabelUrl, NbBundle.getMessage(TextAndUrlCustomEditor.class, "TextAndUrlCustomEditor.jLabelUrl.text")); // NOI18N

        taText.setColumns(20);
        taText.setRows(5);
        jScrollPane1.setViewportView(taText);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelText)
                    .addComponent(jLabelUrl))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 294, Short.MAX_VALUE)
                    .addComponent(jTextFieldUrl))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelText)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelUrl)
                    .addComponent(jTextFieldUrl, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
    }//GEN-END:initComponents

    /**
     * The editor is assigned before either field is set. If the listener is already attached, the
     * change events fired by these setText calls then reach a non-null editor.
     */
    void attachEditor(TextAndUrlPropertyEditor editor) {
        this.editor = editor;
        WikiLink link = new WikiLink(editor.getAsText());
        taText.setText(link.getText());
        jTextFieldUrl.setText(link.getUrl());
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabelText;
    private javax.swing.JLabel jLabelUrl;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextField jTextFieldUrl;
    private javax.swing.JTextArea taText;
    // End of variables declaration//GEN-END:variables
}
