/*
 * Pairs a forms-model SheetRow with a live table cell renderer for one sheet row. Field, title and
 * height are read and written straight through to the row, while the renderer is held separately.
 * The row's forms-model Renderer reflects setRenderer changes only after toFormsModel runs.
 */
package com.im.ijc.widgets.sheet;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.SheetRow;
import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.RenderersRegistry;

public final class WBSheetRowSettings {

    private final SheetRow row;
    private IJCWidgetTableCellRenderer renderer;

    /**
     * A null height leaves the SheetRow's default height in place.
     */
    public WBSheetRowSettings(DFField field, IJCWidgetTableCellRenderer renderer, String title, Integer height) {
        row = new SheetRow();
        row.setField(new FieldReference(field.getEntity().getId(), field.getId()));
        row.setTitle(title);
        if (height != null) {
            row.setRowHeight(height);
        }
        this.renderer = renderer;
    }

    public WBSheetRowSettings(SheetRow row, DFSchema schema, CFClassifier classifier) {
        this.row = row;
        // The live renderer is resolved through the default registry from the row's stored
        // renderer description, its field, the schema and the classifier.
        renderer = RenderersRegistry.getDefault().getTableCellRenderer(row.getRenderer(), row.getField(), schema, classifier);
    }

    public Integer getHeight() {
        // Heights below 10 are reported as null, so callers treat them as unset; for example a
        // stored 0 gives null and 24 gives 24.
        int rowHeight = row.getRowHeight();
        return rowHeight >= 10 ? rowHeight : null;
    }

    public void setHeight(Integer height) {
        // null is ignored, so a height once set cannot be cleared through this method.
        if (height != null) {
            row.setRowHeight(height);
        }
    }

    public String getTitle() {
        return row.getTitle();
    }

    public void setTitle(String title) {
        row.setTitle(title);
    }

    public IJCWidgetTableCellRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(IJCWidgetTableCellRenderer renderer) {
        this.renderer = renderer;
    }

    public String getFieldId() {
        FieldReference field = row.getField();
        // Returns null for a row without a field reference.
        return field != null ? field.getFieldId() : null;
    }

    public void setField(FieldReference field) {
        row.setField(field);
    }

    public SheetRow toFormsModel() {
        Renderer fmRenderer = renderer != null ? RenderersRegistry.getFormsModelRenderer(renderer) : null;
        row.setRenderer(fmRenderer);
        return row;
    }

    @Override
    public String toString() {
        return row.toString();
    }
}
