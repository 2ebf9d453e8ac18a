/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.EditorKit;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

/** Builds a styled document showing a renderer's text with its font and colours. */
public class TextRendererHelper {

    /** The longest text that is edited in place; longer values open in a viewer. */
    public static final int MAX_EDITABLE_TEXT_LENGTH = 10000;

    private final IJCWidgetTextRenderer.TextFormatInfo info;
    private StyledDocument document;

    public TextRendererHelper(IJCWidgetTextRenderer.TextFormatInfo info) {
        this.info = info;
    }

    /** True when the value's text is short enough to be edited in place (null is). */
    public static boolean checkTextLength(Object value) {
        return value == null || value.toString().length() <= MAX_EDITABLE_TEXT_LENGTH;
    }

    public EditorKit getEditorKit() {
        return new StyledEditorKit();
    }

    /** A new document holding the text (built once). */
    public StyledDocument getDocument() {
        if (document == null) {
            document = new DefaultStyledDocument();
            String text = info.getValueAsText() == null ? "" : info.getValueAsText();
            try {
                document.insertString(0, text, baseAttributes());
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
            decorate(document, text);
        }
        return document;
    }

    /** Lets subclasses mark parts of the text; does nothing here. */
    protected void decorate(StyledDocument doc, String text) {
    }

    protected SimpleAttributeSet baseAttributes() {
        SimpleAttributeSet a = new SimpleAttributeSet();
        if (info.getFont() != null) {
            StyleConstants.setFontFamily(a, info.getFont().getFamily());
            StyleConstants.setFontSize(a, info.getFont().getSize());
            StyleConstants.setBold(a, info.getFont().isBold());
            StyleConstants.setItalic(a, info.getFont().isItalic());
        }
        if (info.getForeground() != null) {
            StyleConstants.setForeground(a, info.getForeground());
        }
        return a;
    }
}
