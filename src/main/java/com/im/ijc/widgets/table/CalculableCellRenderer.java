/*
 * Renders cells whose values may be calculated later. A ready DFWrappedValue is unwrapped and
 * painted by the wrapped renderer; one that is not ready shows a localized waiting text and is
 * given to the default CalculatedValueProcessors, together with a ValueProcessor for that cell.
 * The processor answers isNeeded by checking on the event thread whether its cell is visible, and
 * repaints the whole table when a value arrives, so the next paint shows it. Classifier,
 * conditional-formatting and layout calls go to the wrapped renderer when it supports them, and
 * otherwise return fixed defaults.
 */
package com.im.ijc.widgets.table;

import com.google.common.base.Preconditions;
import com.im.commons.ui.util.JTableUtils;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.calculated.CalculatedValueProcessor;
import com.im.df.api.dml.calculated.CalculatedValueProcessors;
import com.im.df.api.dml.calculated.DFWrappedValue;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.RenderersBinding;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * A renderer for calculable values, which wraps another renderer. For non calculable values it delegates 
 * all methods to wrapped renderer.
 * Calculable value renderer writes calculating... message until the value is ready and display value in extra
 * Renderer if value is ready.
 */
public class CalculableCellRenderer extends DefaultTableCellRenderer
        implements IJCWidgetTableCellRenderer, RenderersBinding.Classifier
{
    private static final Logger LOG = Logger.getLogger(CalculableCellRenderer.class.getName());

    private final TableCellRenderer extraRenderer;

    public CalculableCellRenderer(TableCellRenderer extraRenderer)
    {
        // The constructor rejects a null renderer, so every non-waiting case is painted by it.
        this.extraRenderer = Preconditions.checkNotNull(extraRenderer, "extraRenderer");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Stays empty unless the waiting message applies; this label is used only for values that
        // are not ready.
        String txtVal = "";
        if (value instanceof DFWrappedValue)
        {
            DFWrappedValue valueWrapper = (DFWrappedValue) value;
            if (valueWrapper.isValueReady())
            {
                //if value is ready obtain the unwrappedvalue and display it.
                Object val = null;
                try
                {
                    // If unwrapping throws ScriptException, the error is logged at INFO and null
                    // is passed to the wrapped renderer, so the cell shows whatever that renderer
                    // paints for null.
                    val = valueWrapper.getUnwrappedValue();
                }
                catch (ScriptException ex)
                {
                    LOG.log(Level.INFO, ex.getMessage(), ex);
                }
                if (extraRenderer != null)
                {
                    return extraRenderer.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);
                }
                else if (val != null)
                {
                    txtVal = val.toString();
                }
            }
            else
            {
                //if value is not ready display calculating... and register at engine value processor.
                txtVal = NbBundle.getMessage(CalculableCellRenderer.class, "CalculableCellRenderer.msg.waiting");
                // Each paint of a cell that is not ready registers a processor for that cell's
                // table position with the same wrapped value.
                CalculatedValueProcessors.getDefault().putValue(new ValueProcessor(table, row, column), valueWrapper);
            }
        }
        else if (extraRenderer != null)
        {
            // Plain values, not wrapped, go straight to the wrapped renderer.
            return extraRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
        super.getTableCellRendererComponent(table, txtVal, isSelected, hasFocus, row, column);
        // Returns this label itself, configured by DefaultTableCellRenderer with the text and the
        // selection and focus colors.
        return this;
    }

    public TableCellRenderer getExtraRenderer()
    {
        return extraRenderer;
    }

    @Override
    public CFClassifier getClassifier()
    {
        if (extraRenderer instanceof RenderersBinding.Classifier)
        {
            return ((RenderersBinding.Classifier) extraRenderer).getClassifier();
        }
        return null;
    }

    @Override
    public void setClassifier(CFClassifier classifier)
    {
        if (extraRenderer instanceof RenderersBinding.Classifier)
        {
            ((RenderersBinding.Classifier) extraRenderer).setClassifier(classifier);
        }
    }

    @Override
    public CFExpressionSetFieldBinding getConditionalFormatting()
    {
        if (extraRenderer instanceof RenderersBinding.Classifier)
        {
            return ((RenderersBinding.Classifier) extraRenderer).getConditionalFormatting();
        }
        return null;
    }

    @Override
    public void setConditionalFormatting(CFExpressionSetFieldBinding exprSetWithDataField)
    {
        if (extraRenderer instanceof RenderersBinding.Classifier)
        {
            ((RenderersBinding.Classifier) extraRenderer).setConditionalFormatting(exprSetWithDataField);
        }
    }

    @Override
    public List<? extends DFField> getFieldsRequiredForCF()
    {
        if (extraRenderer instanceof RenderersBinding.Classifier)
        {
            return ((RenderersBinding.Classifier) extraRenderer).getFieldsRequiredForCF();
        }
        return Collections.emptyList();
    }

    @Override
    public void setCFFieldsValues(Map<String, Object> row)
    {
        if (extraRenderer instanceof RenderersBinding.Classifier)
        {
            ((RenderersBinding.Classifier) extraRenderer).setCFFieldsValues(row);
        }
    }

    @Override
    public void useCF(boolean useCF)
    {
        if (extraRenderer instanceof RenderersBinding.Classifier)
        {
            ((RenderersBinding.Classifier) extraRenderer).useCF(useCF);
        }
    }

    @Override
    public int getLayoutHeight()
    {
        // Defaults of 16 and 1 apply when the wrapped renderer is not an IJC widget renderer.
        return extraRenderer instanceof IJCWidgetTableCellRenderer
                ? ((IJCWidgetTableCellRenderer) extraRenderer).getLayoutHeight() : 16;
    }

    @Override
    public int getVerticalWeight()
    {
        return extraRenderer instanceof IJCWidgetTableCellRenderer
                ? ((IJCWidgetTableCellRenderer) extraRenderer).getVerticalWeight() : 1;
    }

    @Override
    public Lookup getLookup()
    {
        return extraRenderer instanceof IJCWidgetTableCellRenderer
                ? ((IJCWidgetTableCellRenderer) extraRenderer).getLookup() : Lookup.EMPTY;
    }

    /** Contract for engine that processes the value that culd not be calculated immediately.*/
    public static class ValueProcessor implements CalculatedValueProcessor
    {
        /**
         * The cell position is the view row and column given when painting, kept for the
         * visibility check.
         */
        private JTable table;
        private int row;
        private int column;
        private ScriptException exception;

        public ValueProcessor(JTable table, int row, int column)
        {
            this.table = table;
            this.row = row;
            this.column = column;
        }

        @Override
        public void setValue(Object value)
        {
            // The value itself is ignored; the repaint is posted to the event thread, and the
            // renderer reads the value from the model again when painting.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    table.repaint();
                }
            });
        }

        @Override
        public boolean isNeeded()
        {
            // Blocks the calling thread until the check has run on the event thread; the
            // one-element array carries the result out of the runnable. If interrupted or if the
            // check fails, the error is logged and false is returned.
            final boolean[] visible = new boolean[1];
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        visible[0] = JTableUtils.isCellVisible(table, row, column);
                    }
                });
            }
            catch (InterruptedException | InvocationTargetException ex)
            {
                LOG.log(Level.INFO, null, ex);
            }
            return visible[0];
        }

        @Override
        public void setException(ScriptException ex)
        {
            // Stored only; nothing in this class reads it.
            this.exception = ex;
        }
    }
}
