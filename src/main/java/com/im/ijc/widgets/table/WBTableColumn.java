/*
 * Swing table column bound to one DFField, which is also its identifier, adding header styling,
 * tool tips, renderer binding and a hide/show scheme. Header title, background and font fall back
 * to the field name or table-level values when unset. Title, alignment and background setters
 * repaint the header and fire events to the column's own property change listeners, and a field
 * rename updates the header through a weak listener. Hiding records the width in realWidth and
 * collapses the column to zero; show restores it unless the column is fixed.
 */
package com.im.ijc.widgets.table;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.im.commons.ui.Fonts;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.renderers.TableRendererSettingsHelper;
import com.im.ijc.widgets.abstractwidget.WidgetToolTip;
import com.im.ijc.widgets.table.editors.DateTCEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

public class WBTableColumn extends TableColumn {

    /**
     * A column header alignment property key
     */
    public static final String PROP_HEADER_ALIGNMENT = "headerAlignment";
    /**
     * A column header title property key
     */
    public static final String PROP_HEADER_TITLE = "headerTitle";
    /**
     * A column header background color property key
     */
    public static final String PROP_HEADER_BACKGROUND_COLOR = "headerBackgroundColor";
    /**
     * A column width property key
     */
    public static final String PROP_COLUMN_WIDTH = "columnWidth";

    /**
     * Owning column model, used to reach the table for repaints, fallback values and the widget.
     */
    private final WBTableColumnModel tcm;
    private DFField field;

    static final int DEFAULT_HEADER_ALIGNMENT = SwingConstants.LEADING;
    private int headerAlignment = DEFAULT_HEADER_ALIGNMENT;
    
    private String headerTitle;
    private Font headerFont;
    private Color headerBackgroundColor;

    private WidgetToolTip toolTip;

    /**
     * Strong reference to the field listener; the field gets only a weak wrapper, so this keeps
     * the listener alive as long as the column.
     */
    private final PropertyChangeListener pcl;

    /**
     * Held so the weak listener registered on the renderer's settings stays reachable while this
     * column uses that renderer.
     */
    private ChangeListener rendererSettingsListener;

    /**
     * Positive only while the column is hidden, holding the width to restore; 0 means visible.
     */
    private volatile int realWidth = 0;
    /**
     * A fixed column is not restored by show.
     */
    private volatile boolean isFixed = false;
    
    public WBTableColumn(WBTableColumnModel tcm, int modelIndex, DFField field) {
        super(modelIndex);
        this.tcm = tcm;
        this.field = field;
        this.setIdentifier(field);
        this.pcl = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String propName = evt.getPropertyName();
                if ("name".equals(propName)) {
                    updateHeaderValue();
                }
            }
        };
        // The weak wrapper means the field's listener list does not keep the column alive.
        field.addPropertyChangeListener(WeakListeners.propertyChange(pcl, field));

    }

    public void setField(DFField field) {
        this.field = field;
    }

    public DFField getField() {
        return field;
    }
    
    /**
     * Sends the event directly to the listeners registered on this column through TableColumn.
     */
    private void firePropertyChange(String propName, Object oldValue, Object newValue) {
        PropertyChangeEvent evt = new PropertyChangeEvent(this, propName, oldValue, newValue);
        PropertyChangeListener[] listeners = this.getPropertyChangeListeners();
        for (PropertyChangeListener l : listeners) {
            l.propertyChange(evt);
        }
    }

    /**
     * The header value becomes the custom title or the field name; the header is resized and
     * repainted only when the table has one.
     */
    void updateHeaderValue() {
        setHeaderValue(getTitle());
        if (tcm.getTable().getTableHeader() != null) {
            tcm.getTable().getTableHeader().resizeAndRepaint();
        }
    }

    String getTitle() {
        return headerTitle == null ? field.getName() : headerTitle;
    }

    public int getHeaderAlignment() {
        return headerAlignment;
    }

    public void setHeaderAlignment(int headerAlignment) {
        // -1 stands for the default alignment, LEADING.
        if(headerAlignment == -1) {
            headerAlignment = DEFAULT_HEADER_ALIGNMENT;
        }
        int old = this.headerAlignment;
        this.headerAlignment = headerAlignment;
        this.tcm.repaintTableHeader();
        firePropertyChange(PROP_HEADER_ALIGNMENT, old, headerAlignment);
    }

    void setColumnWidth(int width) {
        int originalWidth = getWidth();
        setPreferredWidth(width);
        setWidth(width);
        firePropertyChange(PROP_COLUMN_WIDTH, originalWidth, width);
    }

    public Color getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public Color getHeaderBackgroundColorOrDefault() {
        // Falls back to the table's header background when the column has none.
        return headerBackgroundColor != null ? headerBackgroundColor : tcm.getTable().getHeaderBackgroundColor();
    }

    public void setHeaderBackgroundColor(Color headerBackgroundColor) {
        Color old = this.headerBackgroundColor;
        this.headerBackgroundColor = headerBackgroundColor;
        this.tcm.repaintTableHeader();
        firePropertyChange(PROP_HEADER_BACKGROUND_COLOR, old, headerBackgroundColor);
    }

    public Font getHeaderFont() {
        return headerFont != null ? headerFont : tcm.getTable().getHeaderFont();
    }

    public void setHeaderFont(Font headerFont) {
        // The default font is stored as null so getHeaderFont keeps following the table's header
        // font; no property change event is fired here.
        if (Fonts.getDefaultFont().equals(headerFont)) {
            headerFont = null;
        }
        this.headerFont = headerFont;
        this.tcm.repaintTableHeader();
    }
    
    public void setHeaderTitle(String headerTitle) {
        String old = this.headerTitle;
        this.headerTitle = headerTitle;
        updateHeaderValue();
        this.tcm.repaintTableHeader();
        firePropertyChange(PROP_HEADER_TITLE, old, headerTitle);
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setToolTip(WidgetToolTip toolTip) {
        this.toolTip = toolTip;
    }

    public WidgetToolTip getToolTip() {
        return toolTip;
    }

    @Override
    public TableCellRenderer getCellRenderer() {
        TableCellRenderer renderer = super.getCellRenderer();
        // With no renderer set, a placeholder showing a localized label is returned.
        if (renderer == null) {
            renderer = new TableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    return new JLabel(NbBundle.getMessage(WBTableColumn.class, "WBTableColumn.lbl.nullRenderer"));
                }
            };
        }
        return renderer;
    }
    
    /**
     * Unwraps a calculated-field wrapper to give the renderer that was actually set.
     */
    public TableCellRenderer getCellRendererHack() {
        TableCellRenderer renderer = getCellRenderer();
        return renderer instanceof CalculableCellRenderer ? ((CalculableCellRenderer)renderer).getExtraRenderer() : renderer;
    }

    @Override
    public void setCellRenderer(TableCellRenderer cellRend) {
        // null is ignored, keeping the current renderer.
        if (cellRend == null) {
            return;
        }
        TableCellEditor editor = getCellEditor();
        // A date editor takes its picker format from the new renderer.
        if (editor instanceof DateTCEditor && cellRend instanceof IJCWidgetTableCellRenderer) {
            ((DateTCEditor) editor).setDatePickerFormat((IJCWidgetTableCellRenderer) cellRend);
        }
        DFFieldCalculatedCapability calcCap = DIFUtilities.findCapability(getField(), DFFieldCalculatedCapability.class);
        // For calculated fields the renderer is wrapped in CalculableCellRenderer before being
        // installed; the unwrapped one is still what gets bound below.
        if (calcCap != null) {
            CalculableCellRenderer calcRenderer = new CalculableCellRenderer(cellRend);
            super.setCellRenderer(calcRenderer);

        } else {
            super.setCellRenderer(cellRend);
        }
        WBTable table = tcm.getTable();
        DFResultSet.VertexState vs = table.getModel().getMasterVertexState();
        // Binds the renderer to the field, its entity, the master vertex's result set and size,
        // and the table's classifier.
        RenderersRegistry.bindRenderer(cellRend, field, field.getEntity(), vs.getResultSet(), table.findClassifier(), vs.getSize());
        // Cleared first so a listener kept for a previous renderer is no longer referenced.
        rendererSettingsListener = null;
        if (cellRend instanceof TableRendererSettingsHelper) {
            final TableRendererSettingsHelper settingsHelper = (TableRendererSettingsHelper) cellRend;
            // Repaints the whole table whenever the renderer's settings change.
            rendererSettingsListener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    tcm.getTable().repaint();
                }
            };
            ChangeListener weakListener = WeakListeners.change(rendererSettingsListener, settingsHelper);
            settingsHelper.addChangeListener(weakListener);
        }
        updateHeaderValue();
    }

    public WBTableColumnModel getModel() {
        return tcm;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("field", field)
                .add("headerTitle", headerTitle)
                .toString();
    }

    /**
     * Changes the remembered width of a hidden column only: rWidth must be positive and realWidth
     * already positive, otherwise IllegalArgumentException or IllegalStateException is thrown.
     */
    void setRealWidth(int rWidth) {
        Preconditions.checkArgument(rWidth > 0, "Real width cannot be zero or less!");
        Preconditions.checkState(realWidth > 0, "Use setPreferredWidth() instead!");
        realWidth = rWidth;
    }
    
    /**
     * Hidden columns report the stored width, visible ones the preferred width.
     */
    public int getRealWidth() {
        if(realWidth > 0) {
            return realWidth;
        }
        return getPreferredWidth();
    }
    
    @Override
    public int getMaxWidth() {
        // While hidden, reports the stored width instead of the zero maximum set by hide.
        return realWidth > 0 ? realWidth : super.getMaxWidth();
    }

    int getVisibleWidth() {
        // A hidden column's width is 0, so this falls back to the real width.
        int w = getWidth();
        return w > 0 ? w : getRealWidth();
    }

    void hide() {
        // Does nothing when the preferred width is 0, which is the case for a column already
        // collapsed. realWidth is stored before the limits change because setMaxWidth(0) also
        // drops the preferred width to 0. Settings storage is suppressed meanwhile and re-enabled
        // only if this call disabled it.
        int cWidth = getPreferredWidth();
        if(cWidth > 0) {
            WBTableWidget widget = tcm.getTable().getWidget();
            final boolean suppressHere = !widget.isSuppressStoreSettings();
            try {
                realWidth = cWidth;
                if (suppressHere) {
                    widget.setSuppressStoreSettings(true);
                }
                setMinWidth(0);
                setMaxWidth(0);
            }
            finally {
                if (suppressHere) {
                    widget.setSuppressStoreSettings(false);
                }
            }
        }
    }
    
    void show() {
        // Restores only an unfixed hidden column: lifts the maximum, sets a 15-pixel minimum,
        // restores the preferred width from realWidth and clears it, with storage suppression
        // handled as in hide.
        if(!isFixed && realWidth > 0) {
            WBTableWidget widget = tcm.getTable().getWidget();
            final boolean suppressHere = !widget.isSuppressStoreSettings();
            try {
                if (suppressHere) {
                    widget.setSuppressStoreSettings(true);
                }
                // The maximum is lifted before the minimum is raised, so widths set to the new
                // minimum are not clamped back to the zero maximum.
                setMaxWidth(Integer.MAX_VALUE);
                setMinWidth(15);
                setPreferredWidth(realWidth);
                realWidth = 0;
            }
            finally {
                if (suppressHere) {
                    widget.setSuppressStoreSettings(false);
                }
            }
        }
    }
    
    void setFixed(boolean fixed){
        isFixed= fixed;
    }
    
    boolean isFixed() {
        return isFixed;
    }
}
