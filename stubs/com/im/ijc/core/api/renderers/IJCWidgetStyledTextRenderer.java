/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import com.im.df.api.dml.DFTermExpression;

import javax.swing.JTextPane;

/** A text renderer that fills a text pane itself, styling the text as it likes. */
public interface IJCWidgetStyledTextRenderer extends IJCWidgetTextRenderer {

    /**
     * Puts the formatted text into the pane.
     * @param lastQuery the last executed query of the result set, whose matches may be marked
     */
    void updateTextComponent(JTextPane pane, DFTermExpression lastQuery, TextFormatInfo info);
}
