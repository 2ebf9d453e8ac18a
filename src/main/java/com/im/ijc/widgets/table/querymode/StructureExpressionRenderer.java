/*
 * Renders a query-table cell that holds either a placeholder value or a structure term expression.
 * A placeholder is shown as wrapped text in one shared text area, with a grey background when the
 * cell is not editable and a focus border when focused. An expression is unpacked into a structure
 * and handed to a delegate renderer, which is looked up once from the renderers registry and then
 * cached for every later cell. The delegate's field comes from the constructor or, failing that,
 * from the table model at the first structure cell painted.
 */
package com.im.ijc.widgets.table.querymode;

import com.google.common.collect.Iterables;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;

import java.awt.Color;
import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;

public class StructureExpressionRenderer extends DefaultTableCellRenderer
    implements IJCWidgetTableCellRenderer {
    private static final Color DEFAULT_BACKGROUND = new JTextField().getBackground();
    private static final Color DISABLED_BACKGROUND = new JPanel().getBackground();
    /**
     * Delegate renderer, created lazily on the first non-placeholder render and then reused for
     * all cells this instance paints.
     */
    private TableCellRenderer structureRenderer;
    private static final Logger LOG = Logger.getLogger(StructureExpressionRenderer.class.getName());
    private DFField field;

    public StructureExpressionRenderer() {
    }
    
    public StructureExpressionRenderer(DFField field) {
        this.field = field;
    }
    
    /**
     * One text area is reused for every placeholder cell; the initializer block turns on line
     * wrapping at word boundaries.
     */
    private final JTextArea area = new JTextArea() {
        {
            setLineWrap(true);
            setWrapStyleWord(true);
        }
    };
    
    /**
     * The registry's iteration order decides which renderer is used, and getFirst gives null when
     * the registry returns none.
     */
    private static TableCellRenderer createStructureRenderer(DFField field) {
        //takes the first renderer registered for the field
        TableCellRenderer r = (TableCellRenderer) Iterables.getFirst(
                RenderersRegistry.getDefault().findTableCellRenderers(field),
                null);
        CommonWidgetsUtils.tryToCustomizeStructureRenderer(r);
        return r;
    }
    
    /**
     * Synchronized so the delegate is built once; when no field was given, the model must be a
     * QueryTableModelExt, and the field at the first rendered row and column serves all later
     * cells.
     */
    private synchronized TableCellRenderer getStructureRenderer(JTable table, int row, int column) {
        DFField structField = field;
        if (structureRenderer == null) {
            if (structField==null) {
                structField = ((QueryTableModelExt)table.getModel()).getField(row, column);
            }
            structureRenderer = createStructureRenderer(structField);
        }
        return structureRenderer;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value instanceof SpecialWidgetValue) {
            SpecialWidgetValue specVal = (SpecialWidgetValue) value;
            // NOT_PART_OF_QUERY shows the double-click hint, and every other special value shows
            // its own display name.
            String text = specVal==SpecialWidgetValue.NOT_PART_OF_QUERY ?
                NbBundle.getMessage(StructureExpressionRenderer.class, "MSG_DoubleClickToEdit") :
                specVal.getDisplayName();
            area.setText(text);
            area.setToolTipText(NbBundle.getMessage(ExpressionRenderer.class, "MSG_ClickToSketchOrRightClick"));
            // A null table counts as editable here, so it gets the normal text-field background.
            area.setBackground(table!=null && !table.isCellEditable(row, column) ?
                DISABLED_BACKGROUND : DEFAULT_BACKGROUND);
            if (hasFocus) {
                area.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            } else {
                area.setBorder(new EmptyBorder(1, 1, 1, 1));
            }
            return area;
        } else {
            DFTermExpression expr = (DFTermExpression) value;
            // Stays an empty structure when the expression is null, so the delegate still paints a
            // blank cell.
            MarvinStructure struct = new MarvinStructure();
            TableCellRenderer r = getStructureRenderer(table, row, column);
            if (expr!=null) { //otherwise an empty structure is passed to the renderer
                struct = IJCCoreUtils.tryToGetStructureOperand(expr, false);
                // The operator is pushed to the shared delegate on every call, because the
                // delegate carries it over from whichever cell it painted before.
                CommonWidgetsUtils.tryToSetOperatorToStructureRenderer(r, expr);
            } else {
                LOG.log(Level.INFO, "Value at cell {0},{1} is null!", new Object[]{row, column});
            }
            return r.getTableCellRendererComponent(table, struct, isSelected, hasFocus, row, column);
        }
    }

    @Override
    public int getVerticalWeight() {
        // Reports a vertical weight of 2 to the table's layout.
        return 2;
    }

    @Override
    public Lookup getLookup() {
        return Lookups.singleton(this);
    }
}
