/*
 * Renders a query-table cell as a word-wrapping text area whose text, background, border, colour
 * and tooltip reflect the cell value, whether the cell is editable and whether the column's query
 * expression is valid. Each call reuses one text area and resets its visible state. It then
 * validates the column expression against the result set's data tree: invalid expressions are
 * painted red, and their errors feed the tooltip. The table model is always cast to
 * QueryTableModelExt, and the table is cast to QueryTableExt whenever an expression exists.
 */
package com.im.ijc.widgets.table.querymode;

import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.TermErrors;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;

public class ExpressionRenderer extends DefaultTableCellRenderer
    implements IJCWidgetTableCellRenderer {

    /**
     * Both colours are read once, at class load, from fresh default components, so editable cells
     * look like text fields and read-only cells look like panels.
     */
    private static final Color DEFAULT_BACKGROUND = new JTextField().getBackground();
    private static final Color DISABLED_BACKGROUND = new JPanel().getBackground();
    /**
     * One text area is shared by every cell, so each call must set every visible property to keep
     * one cell's look from leaking into the next.
     */
    private final JTextArea area = new JTextArea() {
        {
            setLineWrap(true);
            setWrapStyleWord(true);
        }
    };

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
        // Boolean columns get a tooltip about selecting a value rather than editing a query; a
        // non-queryable field gets its own message whatever its type.
        final boolean isBoolean = table.getModel().getColumnClass(column) == DFFieldBooleanCapability.class;
        final String defaultToolTip = ((QueryTableModelExt) table.getModel()).getField(row, column).
            isQueryable() ? NbBundle.getMessage(ExpressionRenderer.class, //NOI18N
                isBoolean ? "MSG_ClickToSelectValueOrRightClick" : //NOI18N
                "MSG_ClickToEditQueryOrRightClick") : //NOI18N
            NbBundle.getMessage(ExpressionRenderer.class, //NOI18N
                "MSG_FieldNotQueryable"); //NOI18N
        if (value != null) {
            area.setText(value.toString());
        } else {
            area.setText("");
        }
        // A special value replaces the plain toString text with its display name.
        if (value instanceof SpecialWidgetValue) {
            area.setText(((SpecialWidgetValue) value).getDisplayName());
        }
        final boolean isEditable = table.isCellEditable(row, column);
        area.setBackground(isEditable ? DEFAULT_BACKGROUND : DISABLED_BACKGROUND);
        if (hasFocus) {
            area.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder")); //NOI18N
        } else {
            area.setBorder(new EmptyBorder(1, 1, 1, 1));
        }
        final DFTermExpression expr = ((QueryTableModelExt) table.getModel()).getExpressionIfExists(column);
        TermErrors errors = null;
        // Resetting to black first keeps a column without an expression from inheriting red from
        // an earlier invalid cell.
        area.setForeground(Color.BLACK);
        if (expr != null) {
            errors = expr.validate(((QueryTableExt) table).getResultSet().getDataTree());
            area.setForeground(errors.hasErrors() ? Color.RED : Color.BLACK);
        }
        // When the column has no expression, errors is still null here and is passed on together
        // with the default tooltip.
        CommonWidgetsUtils.setToolTipError(errors, defaultToolTip, area);
        return area;
    }

    @Override
    public int getVerticalWeight() {
        return 1;
    }

    @Override
    public Lookup getLookup() {
        // Exposes the renderer itself through a single-item lookup.
        return Lookups.singleton(this);
    }
}
