/*
 * Holds the settings of one table column as a forms-model TableColumn plus two live-only values: a
 * Swing cell renderer and a tooltip wrapper. One constructor copies width, field reference,
 * renderer, header look and tooltip from a live WBTableColumn. The other wraps a stored
 * TableColumn and rebuilds the renderer and tooltip from it against a schema and classifier.
 * Header colour and font pass through Colors and Fonts conversions on every get and set, so the
 * stored column keeps only their converted forms. The renderer reaches the stored column only when
 * toFormsModel is called, so that call has to come after the last setRenderer.
 */
package com.im.ijc.widgets.table.settings;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.TableColumn;
import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.im.commons.ui.Colors;
import com.im.commons.ui.Fonts;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.widgets.abstractwidget.WidgetToolTip;
import com.im.ijc.widgets.table.CalculableCellRenderer;
import com.im.ijc.widgets.table.WBTableColumn;

import java.awt.Color;
import java.awt.Font;

import javax.swing.table.TableCellRenderer;

public final class WBTableColumnSettings {

    /**
     * Backing forms-model column; each getter except getRenderer and getToolTip reads from it, and
     * toFormsModel hands back this same instance.
     */
    private final TableColumn faColumn;
    private TableCellRenderer renderer;
    private WidgetToolTip toolTip;

    /**
     * The field reference is built from the bound field's entity id and field id, so the column's
     * field and its entity have to be non-null here; the tooltip is set with sync true, so it is
     * written into faColumn at once.
     */
    public WBTableColumnSettings(WBTableColumn col) {
        faColumn = new TableColumn();
        setColumnWidth(col.getRealWidth());
        DFField dfField = col.getField();
        setField(new FieldReference(dfField.getEntity().getId(), dfField.getId()));
        setRenderer(col.getCellRenderer());
        setHeaderAlignment(col.getHeaderAlignment());
        setHeaderBackgroundColor(col.getHeaderBackgroundColor());
        setHeaderFont(col.getHeaderFont());
        setHeaderTitle(col.getHeaderTitle());
        setToolTip(col.getToolTip(), true);
    }

    public WBTableColumnSettings(TableColumn col, DFSchema schema, CFClassifier classifier) {
        this.faColumn = col;
        // Sync is false here: the wrapper is built from the column's own stored tooltip, and
        // faColumn keeps that stored value untouched.
        setToolTip(new WidgetToolTip(col.getTooltip(), schema), false);
        // The registry turns the stored renderer description and field into a Swing renderer;
        // setRenderer still unwraps the result if it is a CalculableCellRenderer.
        setRenderer(RenderersRegistry.getDefault().getTableCellRenderer(col.getRenderer(), col.getField(), schema, classifier));
    }

    /**
     * @return the renderer
     */
    public TableCellRenderer getRenderer() {
        return renderer;
    }

    /**
     * Sets renderer. Removes {@link CalculableCellRenderer} wrapper.
     *
     * @param renderer to be set to column
     */
    public void setRenderer(TableCellRenderer renderer) {
        // Only the extra renderer inside a CalculableCellRenderer is kept, so toFormsModel later
        // converts the inner renderer; null is stored as null because instanceof is false for it.
        this.renderer = (renderer instanceof CalculableCellRenderer)
                ? ((CalculableCellRenderer) renderer).getExtraRenderer()
                : renderer;
    }

    public FieldReference getField() {
        return faColumn.getField();
    }

    public void setField(FieldReference field) {
        faColumn.setField(field);
    }

    public int getColumnWidth() {
        return faColumn.getColumnWidth();
    }

    private void setColumnWidth(int columnWidth) {
        faColumn.setColumnWidth(columnWidth);
    }

    public int getHeaderAlignment() {
        return faColumn.getHeaderAlignment();
    }

    private void setHeaderAlignment(int headerAlignment) {
        faColumn.setHeaderAlignment(headerAlignment);
    }

    public Color getHeaderBackgroundColor() {
        // The colour is stored as a hex string and converted back to an AWT Color on each call.
        return Colors.toAwtColor(faColumn.getHeaderBackgroundColor());
    }

    private void setHeaderBackgroundColor(Color headerBackgroundColor) {
        faColumn.setHeaderBackgroundColor(Colors.toHexString(headerBackgroundColor));
    }

    public Font getHeaderFont() {
        return Fonts.toAwtFont(faColumn.getHeaderFont());
    }

    private void setHeaderFont(Font headerFont) {
        faColumn.setHeaderFont(Fonts.toFormsModelFont(headerFont));
    }

    public String getHeaderTitle() {
        return faColumn.getHeaderTitle();
    }

    private void setHeaderTitle(String headerTitle) {
        faColumn.setHeaderTitle(headerTitle);
    }

    public void setToolTip(WidgetToolTip toolTip) {
        setToolTip(toolTip, true);
    }

    /**
     * Sets tooltip to column settings
     *
     * @param toolTip tooltip to set
     * @param syncWithFm set column settings to Model Settings
     */
    private void setToolTip(WidgetToolTip toolTip, boolean syncWithFm) {
        // With syncWithFm false only the local field changes and faColumn keeps its previous
        // tooltip; when syncing, a null tooltip clears the stored one.
        this.toolTip = toolTip;
        if (syncWithFm) {
            faColumn.setTooltip(toolTip == null ? null : toolTip.toFormsModel());
        }
    }

    public WidgetToolTip getToolTip() {
        return this.toolTip;
    }

    /**
     * Adapt TableCellRenderer to Renderer in FormsModel and assign it to column
     *
     * @return {@link TableColumn} for FormsModel
     */
    public TableColumn toFormsModel() {
        // The renderer is converted and written only here, replacing whatever renderer faColumn
        // held; callers get the shared backing column, so later changes made through this object
        // show up in it.
        Renderer fmRenderer = RenderersRegistry.getFormsModelRenderer(renderer);
        faColumn.setRenderer(fmRenderer);
        return faColumn;
    }
}
