/*
 * Keeps the box plot's configuration inside the wrapped BoxPlotWidget and exposes it as bean
 * properties named by the PROP constants. Fields are stored as entity and field id references and
 * resolved back through the schema on every read. Each setter reads the old value, writes the
 * widget, then fires a property change with the old and new values. isProperlyBound and
 * differsInAxesFields both work on those resolved fields.
 */
package com.im.ijc.widgets.chart.boxplot;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.BoxPlotWidget;
import com.google.common.base.Objects;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.ijc.widgets.chart.ChartSettings;
import com.im.ijc.widgets.chart.NumberAxisSettings;

import java.util.List;

public final class BoxPlotSettings
        extends ChartSettings<BoxPlotSettings, BoxPlotWidget> {

    static final String PROP_VALUE_FIELD = "valueField";
    static final String PROP_CATEGORY_FIELD = "categoryField";
    static final String PROP_VALUE_AXIS_SETTINGS = "valueAxisSettings";
    static final String PROP_CATEGORY_AXIS_LABEL = "categoryAxisLabel";

    /**
     * Needed to resolve the stored field references back to DFField on each getter call.
     */
    private final DFSchema schema;

    public BoxPlotSettings(BoxPlotWidget widget, DFSchema schema) {
        super(widget, schema);
        this.schema = schema;
    }

    @Override
    protected boolean differsInAxesFields(BoxPlotSettings other) {
        return !Objects.equal(getValueField(), other.getValueField())
                || !Objects.equal(getCategoryField(), other.getCategoryField());
    }

    /**
     * Expects a non-null field that belongs to an entity, since both ids are read from it to build
     * the stored reference.
     */
    public void setValueField(DFField valueField) {
        DFField oldValue = getValueField();
        getW().setValueField(new FieldReference(valueField.getEntity().getId(), valueField.getId()));
        firePropertyChange(PROP_VALUE_FIELD, oldValue, valueField);
    }

    /**
     * Returns null when the stored reference does not resolve to a field in the schema.
     */
    public DFField getValueField() {
        return DFFieldsUtils.getDFField(getW().getValueField(), schema).orNull();
    }

    public void setCategoryField(DFField categoryField) {
        DFField oldValue = getCategoryField();
        getW().setCategoryField(new FieldReference(categoryField.getEntity().getId(), categoryField.getId()));
        firePropertyChange(PROP_CATEGORY_FIELD, oldValue, categoryField);
    }

    public DFField getCategoryField() {
        return DFFieldsUtils.getDFField(getW().getCategoryField(), schema).orNull();
    }

    public String getValueAxisLabel() {
        return getW().getValueAxisLabel();
    }

    public void setCategoryAxisLabel(String categoryAxisLabel) {
        String oldValue = getCategoryAxisLabel();
        getW().setCategoryAxisLabel(categoryAxisLabel);
        firePropertyChange(PROP_CATEGORY_AXIS_LABEL, oldValue, categoryAxisLabel);
    }

    public String getCategoryAxisLabel() {
        return getW().getCategoryAxisLabel();
    }

    /**
     * Builds a fresh object from the four widget values on each call. Changing the returned object
     * alters nothing until it is passed to setValueAxisSettings.
     */
    public NumberAxisSettings getValueAxisSettings() {
        NumberAxisSettings valueAxisSettings = new NumberAxisSettings();
        valueAxisSettings.setEnd(getW().getValueAxisEnd());
        valueAxisSettings.setLabel(getW().getValueAxisLabel());
        valueAxisSettings.setStart(getW().getValueAxisStart());
        valueAxisSettings.setTickUnit(getW().getValueAxisInterval());
        return valueAxisSettings;
    }

    /**
     * This is the only setter here that writes the value axis label, and one change event covers
     * all four writes.
     */
    public void setValueAxisSettings(NumberAxisSettings valueAxisSettings) {
        NumberAxisSettings oldValue = getValueAxisSettings();
        getW().setValueAxisEnd(valueAxisSettings.getEnd());
        getW().setValueAxisLabel(valueAxisSettings.getLabel());
        getW().setValueAxisStart(valueAxisSettings.getStart());
        getW().setValueAxisInterval(valueAxisSettings.getTickUnit());
        firePropertyChange(PROP_VALUE_AXIS_SETTINGS, oldValue, valueAxisSettings);
    }

    /**
     * The model reads both fields for every row, so the chart counts as bound only when both
     * resolve.
     */
    @Override
    protected boolean isProperlyBound() {
        return getValueField() != null
                && getCategoryField() != null;
    }

    @Override
    public String toString() {
        return super.toStringHelper().add("valueField", getValueField())
                .add("categoryField", getCategoryField())
                .add("valueAxisSettings", getValueAxisSettings())
                .add("categoryAxisLabel", getCategoryAxisLabel())
                .toString();
    }

    /**
     * Ignores the field list and returns the wrapped widget itself, which already holds every
     * setting.
     */
    @Override
    public BoxPlotWidget toFormsModel(List<? extends DFField> fields) {
        return getW();
    }
}
