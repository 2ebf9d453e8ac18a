/*
 * Single-line text widget whose editing and query component is a custom JTextPane with an etched
 * border, with a disabled JTextField as the build-mode placeholder. When the query text starts
 * with the display name of Operators.IN_LIST or NOT_IN_LIST, the pane rewrites the clipboard
 * before pasting and then restores the original contents. It also crops any text set on it to what
 * fits its visible area. Enter commits and ends editing, bound the first time getTextComponent is
 * called. Fields that use a pick list are edited through PickListSelector instead of inline.
 */
package com.im.ijc.widgets.text;

import com.google.common.base.Objects;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.dml.Operators;
import com.im.ijc.core.api.ui.PickListSelector;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;
import org.openide.util.NbBundle;

/**
 * presents field in row
 */
public class WBTextField extends WBTextComponent {

    /**
     * Width in columns of the build-mode placeholder text field.
     */
    public static final int DEFAULT_NUMBER_OF_COLUMNS = 13;
    private static final Logger LOG = Logger.getLogger(WBTextField.class
            .getName());
    /**
     * Set once the Enter binding is installed, so later getTextComponent calls do not install it
     * again.
     */
    private boolean isTCInited;

    public WBTextField(DesignerHandleDescriptor descriptor) {
        super(descriptor, createBuildModeRenderer(), createQueryComponent(), false);
        browseModeRendererChanged();
        getTextComponent().addMouseListener(createBrowsePopupListener(getTextComponent()));
    }

    @Override
    protected boolean keepFormSpaceWhenBorderChanges() {
        return false;
    }

    private static JTextComponent createQueryComponent() {
        JTextPane textField = new JTextPane() {

            @Override
            public void paste() {
                Clipboard systemClipboard = getToolkit().getSystemClipboard();
                Transferable contents = systemClipboard.getContents(null);
                if (contents != null && contents.
                        isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    try {
                        String originalClipContent = (String) contents.
                                getTransferData(DataFlavor.stringFlavor);
                        String current = getText();
                        // When the pane is blank, the clipboard text itself is tested for the
                        // operator prefix, so pasting a list that already starts with the operator
                        // into an empty field is also converted.
                        if (StringUtils.isBlank(current)) {
                            current = originalClipContent;
                        }
                        // Trimming lets a query typed as leading spaces followed by the operator
                        // still match the prefix test, which ignores case.
                        current = current.trim();
                        if (StringUtils.
                                startsWithIgnoreCase(current, Operators.IN_LIST.
                                        getDisplayName())
                                || StringUtils.
                                        startsWithIgnoreCase(current, Operators.NOT_IN_LIST.
                                                getDisplayName())) {
                            // Only the clipboard is rewritten; super.paste then inserts the
                            // converted text, and the finally block puts the original contents
                            // back, leaving the clipboard as it was before the paste.
                            String clip = UIUtilities
                                    .convertForPaste(originalClipContent);
                            systemClipboard.setContents(new StringSelection(clip),
                                    null);
                        }
                        super.paste();
                    } catch (UnsupportedFlavorException | IOException ex) {
                        LOG.log(Level.SEVERE, ex.getMessage(), ex);
                    } finally {
                        // Runs even after a failed read and restores the contents captured before
                        // any change; if the clipboard cannot be set, the IllegalStateException is
                        // logged instead of thrown.
                        chnageClipBoard(systemClipboard, contents);
                    }
                } else {
                    // A missing or non-text clipboard falls back to the default paste, with no
                    // rewriting.
                    super.paste();
                }
            }

            private void chnageClipBoard(Clipboard systemClipboard, Transferable contents) {
                try {
                    systemClipboard.setContents(contents, null);
                } catch (IllegalStateException exc) {
                    LOG.log(Level.INFO,
                            "Exception occurred setting content to clipboard.", exc);
                }
            }

            @Override
            public void setText(String t) {
                // Every setText goes through cropping, so a value longer than the visible area is
                // cut short.
                super.setText(cropText(t));
            }

            private String cropText(String text) {
                if (text == null) {
                    return null;
                }
                if (text.length() == 0) {
                    return text;
                }
                Dimension widgetSize = getSize();
                int widgetWidth = widgetSize.width;
                // A width of zero or less means there is no layout yet, so the full text is kept.
                if (widgetWidth <= 0) {
                    // JTextPane is not visible (maybe it is not layed out or maybe it isn't displayed)
                    return text;
                }
                int textIndex = 0;
                StringBuilder result = new StringBuilder();
                FontMetrics fontMetrics
                        = getFontMetrics(getFont());
                // Line count is height / line height + 1, so one extra partial line is allowed,
                // and the width budget is that many lines times the width. Example: 40 px high, 16
                // px line height and 100 px wide give 40/16+1 = 3 lines and a 300 px budget.
                int lineCount = widgetSize.height / fontMetrics.getHeight() + 1;
                int widgetLength = widgetWidth * lineCount;
                // Appends one character at a time and re-measures the whole prefix after each
                // append; the loop stops once the measured width reaches the budget or the text
                // runs out, so the result can go past the budget by the last character added.
                for (int textWidth = 0; textWidth < widgetLength && text.length() > textIndex; textWidth = fontMetrics.stringWidth(
                        result.toString())) {
                    result.append(text.charAt(textIndex++));
                }
                return result.toString();
            }

        };
        textField.setBorder(BorderFactory.createEtchedBorder());
        return textField;
    }

    @Override
    final JTextPane getTextComponent() {
        JTextPane comp = super.getTextComponent();
        // The constructor's own call to getTextComponent triggers this first and only installation
        // of the Enter binding.
        if (!this.isTCInited) {
            // WHEN_FOCUSED map, so Enter commits only while the pane itself has focus.
            int condition = JComponent.WHEN_FOCUSED;
            InputMap iMap = comp.getInputMap(condition);
            ActionMap aMap = comp.getActionMap();

            final String enter = "enter";
            iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enter);
            aMap.put(enter, new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent arg0) {
                    /*
                     * note that within renderer's editor (we are here), commiting means also stopping edit mode.
                     */
                    stopEdit(true);
                }
            });
            this.isTCInited = true;

        }
        return comp;
    }

    private static JComponent createBuildModeRenderer() {
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        JTextField tf = new JTextField(NbBundle.getMessage(WBTextField.class,
                "LBL_textField"));
        tf.setColumns(DEFAULT_NUMBER_OF_COLUMNS);
        tf.setEditable(false);
        tf.setEnabled(false);
        tf.setBackground(DEFAULT_BACKGROUND);
        p.add(tf);
        return p;
    }

    @Override
    public void startEdit() {
        // Pick-list fields skip inline editing: when the widget is editable and handleBeforeEdit
        // returns false, the value is chosen through PickListSelector; otherwise the viewer opens.
        DFFieldPickListCapability pickList = DFFieldPickListCapability.getPickListIfUsed(getField());
        if (pickList != null) {
            if (isEditable() && !handleBeforeEdit()) {
                Object newValue = PickListSelector.openSelector(getField(), getStoredValue(), true);
                // A cancelled selection changes nothing and skips handleAfterEdit; an unchanged
                // value, compared null-safely, skips display and store but still calls
                // handleAfterEdit.
                if (newValue != PickListSelector.CANCELLED) {
                    if (!Objects.equal(newValue, getStoredValue())) {
                        displayValue(newValue);
                        storeValue(newValue);
                    }
                    handleAfterEdit();
                }
            } else {
                showViewer();
            }
        } else {
            // Fields without a pick list use the inherited inline editing.
            super.startEdit();
        }
    }

    @Override
    public boolean isSelectionEditable() {
        return isEditable();
    }

    @Override
    protected boolean preferMultiLineRenderer() {
        return false;
    }
}
