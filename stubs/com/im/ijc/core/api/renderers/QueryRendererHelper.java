/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A {@link TextRendererHelper} that also marks, in the text, the values the last executed query
 * looked for in the field.
 */
public class QueryRendererHelper extends TextRendererHelper {

    private static final Color MATCH_BACKGROUND = new Color(255, 255, 128);

    private final DFTermExpression query;
    private final DFField field;
    private final boolean markMatches;

    public QueryRendererHelper(IJCWidgetTextRenderer.TextFormatInfo info, DFTermExpression query, DFField field,
            boolean markMatches) {
        super(info);
        this.query = query;
        this.field = field;
        this.markMatches = markMatches;
    }

    @Override
    protected void decorate(StyledDocument doc, String text) {
        if (!markMatches || query == null || field == null || text.isEmpty()) {
            return;
        }
        List<String> values = new ArrayList<>();
        collectValues(query, values);
        SimpleAttributeSet mark = new SimpleAttributeSet();
        StyleConstants.setBackground(mark, MATCH_BACKGROUND);
        String lower = text.toLowerCase(Locale.ROOT);
        for (String v : values) {
            String q = v.toLowerCase(Locale.ROOT);
            for (int i = lower.indexOf(q); i >= 0; i = lower.indexOf(q, i + q.length())) {
                doc.setCharacterAttributes(i, q.length(), mark, false);
            }
        }
    }

    /** The text values of the conditions on the field, in nested expressions too. */
    private void collectValues(DFTermExpression expr, List<String> values) {
        List<DFTerm> ops = expr.getOperands();
        boolean onField = !ops.isEmpty() && ops.get(0) instanceof DFTermField
                && field.equals(((DFTermField) ops.get(0)).getField());
        for (DFTerm t : ops) {
            if (t instanceof DFTermExpression) {
                collectValues((DFTermExpression) t, values);
            } else if (onField && t instanceof DFTermValue && ((DFTermValue) t).getValue() instanceof String
                    && !((String) ((DFTermValue) t).getValue()).isEmpty()) {
                values.add((String) ((DFTermValue) t).getValue());
            }
        }
    }
}
