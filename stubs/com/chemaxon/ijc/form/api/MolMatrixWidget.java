/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.renderers.Renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of structures: the structure field with its renderer, extra fields each with its
 * renderer (two lists paired by index), the grid's columns, the cells' height and the rows shown.
 */
public class MolMatrixWidget extends AbstractWidget {

    private List<FieldReference> extraFields = new ArrayList<>();
    private List<Renderer> extraFieldsRenderers = new ArrayList<>();
    private FieldReference field;
    private Renderer renderer;
    private int columnsCount = 4;
    private int cellHeight = 80;
    private DatasetType datasetType = DatasetType.CURRENT_RESULTS;

    public FieldReference getField() {
        return field;
    }

    public void setField(FieldReference field) {
        this.field = field;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public int getColumnsCount() {
        return columnsCount;
    }

    public void setColumnsCount(int columnsCount) {
        this.columnsCount = columnsCount;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    public DatasetType getDatasetType() {
        return datasetType;
    }

    public void setDatasetType(DatasetType datasetType) {
        this.datasetType = datasetType;
    }

    /** A copy; change the extra fields with {@link #clearExtraFields()} and {@link #addExtraField}. */
    public List<FieldReference> getExtraFields() {
        return new ArrayList<>(extraFields);
    }

    public void setExtraFields(List<FieldReference> extraFields) {
        this.extraFields = new ArrayList<>(extraFields);
    }

    /** A copy; the renderer of each extra field, by index. */
    public List<Renderer> getExtraFieldsRenderers() {
        return new ArrayList<>(extraFieldsRenderers);
    }

    public void setExtraFieldsRenderers(List<Renderer> extraFieldsRenderers) {
        this.extraFieldsRenderers = new ArrayList<>(extraFieldsRenderers);
    }

    public void clearExtraFields() {
        extraFields.clear();
        extraFieldsRenderers.clear();
    }

    public void addExtraField(FieldReference field, Renderer renderer) {
        extraFields.add(field);
        extraFieldsRenderers.add(renderer);
    }

    /** The structure field, then the extra fields. */
    @Override
    public Iterable<FieldReference> getFields() {
        List<FieldReference> fields = new ArrayList<>();
        if (field != null) {
            fields.add(field);
        }
        fields.addAll(extraFields);
        return fields;
    }
}
