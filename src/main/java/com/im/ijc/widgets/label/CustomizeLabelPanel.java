/*
 * Editor panel for a label widget's text, link, image and size-adjust mode, with a live preview.
 * The constructor uses WikiLink to split the stored text into plain text and URL, and loads the
 * current image. It then wires document listeners so that each edit rebuilds the preview and
 * re-checks validity, which enables or disables the OK button. Image edits run later on the event
 * queue and mark the image as changed, so writeSettings replaces the image only when the path was
 * edited. writeSettings joins text and link again, stores them, and saves the size mode as a
 * module preference that the next panel starts from.
 */
package com.im.ijc.widgets.label;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.im.commons.ui.beans.DocumentAdapter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;

import org.apache.commons.text.StringEscapeUtils;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

class CustomizeLabelPanel extends JPanel {

    /**
     * Preference key shared by getPref and setPref; the stored value is a SizeAdjust constant
     * name.
     */
    private static final String WIDGET_SIZE_ADJUST = "widgetSizeAdjust";
    /**
     * Prefix that rbUrl puts into an empty image field. A link or image field holding only this
     * prefix counts as empty in hasLink, hasImage and writeSettings.
     */
    private static final String HTTP = "http://";

    /**
     * Size modes offered in cbSize. toString gives the localized text read from the bundle when
     * the enum loads, while name() is what the preferences store.
     */
    enum SizeAdjust {

        FIT("CustomizeLabelPanel.Size.fit"),
        FONT("CustomizeLabelPanel.Size.font"),
        NOTHING("CustomizeLabelPanel.Size.nothing");
        private final String name;

        private SizeAdjust(String resName) {
            this.name = NbBundle.getMessage(CustomizeLabelPanel.class, resName);
        }

        @Override
        public String toString() {
            return name;
        }
    }
    /**
     * Created by the panel, not the dialog, so updateUiComponents can disable it; the action
     * compares the dialog result with this exact instance.
     */
    private final JButton okButton;
    /**
     * Set only by image field edits that differ from the current resource name. writeSettings
     * pushes the image only when this is true, then resets it.
     */
    private boolean imageChanged = false;
    /**
     * Starts as the settings' image and is replaced by updateImage after each image field edit.
     */
    private WBLabelSettings.ImageWrapper image;
    /**
     * Empty means no read error. Any other value blocks OK and is shown in taErrorMessage.
     */
    private String imageErrorMsg = "";
    /**
     * Attached to cbSize in initComponents but filled only in the constructor, in FIT, FONT,
     * NOTHING order.
     */
    private final DefaultComboBoxModel sizeModel = new DefaultComboBoxModel();
    private JButton bBrowse;
    private JComboBox cbSize;
    private ButtonGroup grpImage;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JLabel jlLoad;
    private JLabel jlPreview;
    private JPanel jpImage;
    private JPanel jpLink;
    private JPanel jpSize;
    private JPanel jpText;
    private JPanel previewPanel;
    private JRadioButton rbFile;
    private JRadioButton rbUrl;
    private JTextArea taErrorMessage;
    private JTextArea taText;
    private JTextField tfImage;
    private JTextField tfLink;

    /**
     * Order matters: initComponents creates every field, okButton must exist before updateLink
     * runs at the end, and field values are loaded before the listeners are attached.
     */
    CustomizeLabelPanel(WBLabelSettings settings) {
        initComponents();

        this.okButton = new JButton(NbBundle.getMessage(CustomizeLabelPanel.class, "LBL_OK"));

        // Text and URL go in while no document listener exists yet, so loading them triggers no
        // preview update; the updateLink call at the end does that once.
        WikiLink wl = new WikiLink(settings.getText());
        taText.setText(wl.getText());
        taText.setFont(settings.getFont());
        tfLink.setText(wl.getUrl());

        image = settings.getImage();
        // setImageUi fills tfImage before its listener is attached, so the loaded image never
        // counts as changed.
        setImageUi();
        // setSelected fires no action event, so rbFileActionPerformed does not run here.
        rbFile.setSelected(true);

        setPreferredSize(new Dimension(400, 550));
        jlPreview.setFont(settings.getFont());
        jlPreview.setForeground(settings.getTextColor());
        jlPreview.setBackground(settings.getBackColor());
        jlPreview.setHorizontalAlignment(settings.getHorizontalAlignment());
        jlPreview.setVerticalAlignment(settings.getVerticalAlignment());
        jlPreview.setMinimumSize(new Dimension(20, 20));

        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Keeps the error area 30 pixels narrower than the panel, matching the two
                // 15-pixel side gaps of the outer layout, so its line wrapping follows the panel
                // width.
                Dimension dim = new Dimension();
                dim.setSize(getSize().getWidth() - 30, getSize().getHeight());
                taErrorMessage.setSize(dim);
            }
        });

        taText.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                updateText();
            }
        });

        tfImage.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                // Equal text covers setImageUi writing the resource name back after an update, so
                // that write neither marks a change nor reloads the image.
                if (tfImage.getText().equals(image.getResourceName())) {
                    return;
                }
                imageChanged = true;
                // Deferred because a document may not be changed from inside its own listener, and
                // updateImage can call tfImage.setText through setImageUi.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateImage();
                    }
                });
            }
        });

        tfLink.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                updateLink();
            }
        });

        sizeModel.addElement(SizeAdjust.FIT);
        sizeModel.addElement(SizeAdjust.FONT);
        sizeModel.addElement(SizeAdjust.NOTHING);
        // With nothing stored, getPref gives NOTHING.
        cbSize.setSelectedItem(getPref());

        // Sets the cursor, preview text and OK state for the loaded values.
        updateLink();
    }

    /**
     * Shows the current image as the preview icon, or no icon when it has none. The resource name
     * is written into the field only when it differs, so an unchanged field fires no document
     * event; a null name shows as an empty field.
     */
    private void setImageUi() {
        Image imageContent = image.getImage();
        Icon icon = imageContent != null ? new ImageIcon(imageContent) : null;
        jlPreview.setIcon(icon);

        String imageName = Strings.nullToEmpty(image.getResourceName());
        if (!imageName.equals(tfImage.getText())) {
            tfImage.setText(imageName);
        }
    }

    /**
     * Read by the action after OK to choose how the widget resizes.
     */
    SizeAdjust getSizeAdjust() {
        return (SizeAdjust) cbSize.getSelectedItem();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        grpImage = new ButtonGroup();
        jpImage = new JPanel();
        rbFile = new JRadioButton();
        rbUrl = new JRadioButton();
        jlLoad = new JLabel();
        tfImage = new JTextField();
        bBrowse = new JButton();
        previewPanel = new JPanel();
        jScrollPane2 = new JScrollPane();
        jlPreview = new JLabel();
        jpLink = new JPanel();
        tfLink = new JTextField();
        jpText = new JPanel();
        jScrollPane1 = new JScrollPane();
        taText = new JTextArea();
        taErrorMessage = new JTextArea();
        jpSize = new JPanel();
        cbSize = new JComboBox<>();

        jpImage.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(CustomizeLabelPanel.class, "CustomizeLabelPanel.jpImage.border.title"))); // NOI18N

        grpImage.add(rbFile);
        Mnemonics.setLocalizedText(rbFile, NbBundle.getMessage(CustomizeLabelPanel.class, "CustomizeLabelPanel.rbFile.text")); // NOI18N
        rbFile.setActionCommand(NbBundle.getMessage(CustomizeLabelPanel.class, "CustomizeLabelPanel.rbFile.actionCommand")); // NOI18N
        rbFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                rbFileActionPerformed(evt);
            }
        });

        grpImage.add(rbUrl);
        Mnemonics.setLocalizedText(rbUrl, NbBundle.getMessage(CustomizeLabelPanel.class, "CustomizeLabelPanel.rbUrl.text")); // NOI18N
        rbUrl.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                rbUrlActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(jlLoad, NbBundle.getMessage(CustomizeLabelPanel.class, "CustomizeLabelPanel.jlLoad.text")); // NOI18N

        Mnemonics.setLocalizedText(bBrowse, NbBundle.getMessage(CustomizeLabelPanel.class, "CustomizeLabelPanel.bBrowse.text")); // NOI18N
        // Fixed 79x20 so the browse button keeps its width beside the stretching text field.
        bBrowse.setMinimumSize(new Dimension(79, 20));
        bBrowse.setPreferredSize(new Dimension(79, 20));
        bBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bBrowseActionPerformed(evt);
            }
        });

        GroupLayout jpImageLayout = new GroupLayout(jpImage);
        jpImage.setLayout(jpImageLayout);
        jpImageLayout.setHorizontalGroup(
            jpImageLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jpImageLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jpImageLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jpImageLayout.createSequentialGroup()
                        .addComponent(tfImage)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(bBrowse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpImageLayout.createSequentialGroup()
                        .addComponent(jlLoad)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(rbFile)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(rbUrl)))
                .addContainerGap())
        );
        jpImageLayout.setVerticalGroup(
            jpImageLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jpImageLayout.createSequentialGroup()
                .addGroup(jpImageLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(rbFile)
                    .addComponent(rbUrl)
                    .addComponent(jlLoad))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jpImageLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(tfImage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(bBrowse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        previewPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(CustomizeLabelPanel.class, "CustomizeLabelPanel.previewPanel.border.title"))); // NOI18N

        // The preview label sits in a scroll pane, so an image larger than the preview area can be
        // scrolled.
        jScrollPane2.setViewportView(jlPreview);

        GroupLayout previewPanelLayout = new GroupLayout(previewPanel);
        previewPanel.setLayout(previewPanelLayout);
        previewPanelLayout.setHorizontalGroup(
            previewPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(previewPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2)
                .addContainerGap())
        );
        previewPanelLayout.setVerticalGroup(
            previewPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, previewPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 86, Short.MAX_VALUE)
                .addContainerGap())
        );

        jpLink.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(CustomizeLabelPanel.class, "CustomizeLabelPanel.jpLink.border.title"))); // NOI18N

        GroupLayout jpLinkLayout = new GroupLayout(jpLink);
        jpLink.setLayout(jpLinkLayout);
        jpLinkLayout.setHorizontalGroup(
            jpLinkLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jpLinkLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tfLink)
                .addContainerGap())
        );
        jpLinkLayout.setVerticalGroup(
            jpLinkLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jpLinkLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tfLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jpText.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(CustomizeLabelPanel.class, "CustomizeLabelPanel.jpText.border.title"))); // NOI18N

        taText.setColumns(20);
        taText.setRows(3);
        jScrollPane1.setViewportView(taText);

        GroupLayout jpTextLayout = new GroupLayout(jpText);
        jpText.setLayout(jpTextLayout);
        jpTextLayout.setHorizontalGroup(
            jpTextLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jpTextLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1)
                .addContainerGap())
        );
        jpTextLayout.setVerticalGroup(
            jpTextLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jpTextLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Styled like a label: panel background, label font, red text, wrapping at word
        // boundaries.
        taErrorMessage.setBackground(UIManager.getColor("Panel.background"));
        taErrorMessage.setColumns(20);
        taErrorMessage.setFont(UIManager.getFont("Label.font"));
        taErrorMessage.setForeground(Color.red);
        taErrorMessage.setLineWrap(true);
        taErrorMessage.setRows(1);
        taErrorMessage.setWrapStyleWord(true);
        jpSize.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(CustomizeLabelPanel.class, "LBL_SizeAdjustment"))); // NOI18N

        cbSize.setModel(sizeModel);

        GroupLayout jpSizeLayout = new GroupLayout(jpSize);
        jpSize.setLayout(jpSizeLayout);
        jpSizeLayout.setHorizontalGroup(
            jpSizeLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jpSizeLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbSize, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jpSizeLayout.setVerticalGroup(
            jpSizeLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jpSizeLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Stacks text, image, link, preview, size and error sections top to bottom with 15-pixel
        // gaps; text and preview take the extra height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(15, 15, 15)
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jpSize, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(taErrorMessage, Alignment.LEADING)
                    .addComponent(jpImage, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jpLink, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jpText, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(previewPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(15, 15, 15))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(15, 15, 15)
                .addComponent(jpText, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(15, 15, 15)
                .addComponent(jpImage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(15, 15, 15)
                .addComponent(jpLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(15, 15, 15)
                .addComponent(previewPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(15, 15, 15)
                .addComponent(jpSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(taErrorMessage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * File mode shows Browse and clears a field holding only the URL prefix, so the prefix left by
     * rbUrl is not taken as a file path. Clearing the field runs the image listener.
     */
    private void rbFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_rbFileActionPerformed
        bBrowse.setVisible(true);
        if (HTTP.equals(tfImage.getText().trim())) {
            tfImage.setText("");
        }
    }//GEN-LAST:event_rbFileActionPerformed

    /**
     * URL mode hides Browse and seeds an empty field with the prefix; a field with text keeps it.
     * hasImage still treats the bare prefix as no image.
     */
    private void rbUrlActionPerformed(ActionEvent evt) {//GEN-FIRST:event_rbUrlActionPerformed
        bBrowse.setVisible(false);
        if (tfImage.getText().trim().isEmpty()) {
            tfImage.setText(HTTP);
        }
    }//GEN-LAST:event_rbUrlActionPerformed

    /**
     * The chooser opens at the current location only when the field holds one. Cancel or close
     * leaves the field alone; an approved file's absolute path goes into the field, and its
     * listener loads the image.
     */
    private void bBrowseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bBrowseActionPerformed
        final JFileChooser jfc = ImageCustomEditor.getFileChooser(hasImage() ? tfImage.getText() : null);
        final int retVal = jfc.showOpenDialog(getParent());
        if (retVal != JFileChooser.APPROVE_OPTION) {
            return;
        }
        final File imageFile = jfc.getSelectedFile();
        if (imageFile != null) {
            tfImage.setText(imageFile.getAbsolutePath());
        }
    }//GEN-LAST:event_bBrowseActionPerformed

    /**
     * Affects only the combo box; the selected value is still read and saved.
     */
    protected void setSizeAdjustEnabled(boolean enable) {
        cbSize.setEnabled(enable);
    }

    /**
     * A hand cursor on the preview shows that a link is set. updateText runs after it because the
     * anchor wrapping also depends on hasLink.
     */
    private void updateLink() {
        if (hasLink()) {
            jlPreview.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            jlPreview.setCursor(Cursor.getDefaultCursor());
        }
        updateText();
    }

    private boolean hasLink() {
        final String link = tfLink.getText().trim();
        return !link.isEmpty() && !link.equals(HTTP);
    }

    /**
     * Same rule as hasLink, applied to the image field; a blank field or the bare prefix means no
     * image.
     */
    private boolean hasImage() {
        final String location = tfImage.getText().trim();
        return !location.isEmpty() && !location.equals(HTTP);
    }

    /**
     * Text made only of whitespace counts as no text.
     */
    private boolean hasText() {
        return !taText.getText().trim().isEmpty();
    }

    private void updateText() {
        // Each line is HTML-escaped and followed by <br>, including the last. With a link set,
        // "a<b\nc" becomes <html><a href=''>a&lt;b<br>c<br></a></html>. An empty text area gives
        // <html><br></html>.
        final StringBuilder text = new StringBuilder("<html>");
        final boolean hasLink = hasLink();
        if (hasLink) {
            text.append("<a href=''>");
        }
        // A trailing newline yields an empty last piece, so "a\n" gives a<br><br>.
        for (String line : Splitter.on('\n').split(taText.getText())) {
            text.append(StringEscapeUtils.escapeHtml4(line)).append("<br>");
        }
        if (hasLink) {
            text.append("</a>");
        }
        text.append("</html>");
        jlPreview.setText(text.toString());

        // Clearing or entering text can change validity, so the OK state is checked again on every
        // text change.
        updateUiComponents();
    }

    /**
     * Clears the old error first, so fixing a bad path enables OK again. A blank or prefix-only
     * field becomes an empty image. Otherwise the image is loaded from the field text, and the
     * error is read right after the load through a static getter.
     */
    private void updateImage() {
        imageErrorMsg = "";
        if (!hasImage()) {
            image = WBLabelSettings.ImageWrapper.fromNull();
        } else {
            image = WBLabelSettings.ImageWrapper.fromLocation(tfImage.getText());
            imageErrorMsg = WBLabelSettings.ImageWrapper.getImageReadError();
        }
        setImageUi();
        updateUiComponents();
    }

    /**
     * The image error wins over the empty-label message. Example: a bad path with text present
     * shows the image error. No text and no image shows MSG_CouldntCreateLabel. Any other case
     * clears the message and enables OK.
     */
    private void updateUiComponents() {
        final boolean valid;
        final String errMsg;
        if (!imageErrorMsg.isEmpty()) {
            valid = false;
            errMsg = imageErrorMsg;
        } else
        if (!hasText() && !hasImage()) {
            valid = false;
            errMsg = NbBundle.getMessage(CustomizeLabelPanel.class, "MSG_CouldntCreateLabel");
        } else {
            valid = true;
            errMsg = "";
        }
        taErrorMessage.setText(errMsg);
        okButton.setEnabled(valid);
    }

    /**
     * Called by the action after OK. When the image field was never edited, the settings' image is
     * left as it was. Text and link are joined again through WikiLink. An empty link field, or one
     * equal to the bare prefix, sets no URL.
     */
    void writeSettings(WBLabelSettings settings) {
        if (imageChanged) {
            settings.setImage(image);
            imageChanged = false;
        }
        final WikiLink link = new WikiLink(taText.getText());
        if (!tfLink.getText().isEmpty() && !HTTP.equals(tfLink.getText())) {
            link.setUrl(tfLink.getText());
        }
        settings.setText(link.asString());
        // Saving here makes this mode the default for the next panel through getPref.
        setPref((SizeAdjust) cbSize.getSelectedItem());
    }

    /**
     * Stores the constant name, not the localized toString text, so the value reads back under any
     * locale.
     */
    private void setPref(SizeAdjust value) {
        NbPreferences.forModule(CustomizeLabelPanel.class)
                .put(WIDGET_SIZE_ADJUST, value.name());
    }

    /**
     * valueOf throws for a stored string that matches no SizeAdjust constant.
     */
    private SizeAdjust getPref() {
        String st = NbPreferences.forModule(CustomizeLabelPanel.class)
                .get(WIDGET_SIZE_ADJUST, SizeAdjust.NOTHING.name());
        return SizeAdjust.valueOf(st);
    }

    /**
     * Typed as Object because DialogDescriptor options and results are Objects; the action
     * compares identity with it.
     */
    Object getOkButton() {
        return okButton;
    }

    /**
     * The text area's document listener rebuilds the preview and OK state.
     */
    void setLabelText(String text) {
        this.taText.setText(text);
    }

    /**
     * The link field's listener updates the cursor, preview and OK state.
     */
    void setLabelUrl(String url) {
        this.tfLink.setText(url);
    }
}
