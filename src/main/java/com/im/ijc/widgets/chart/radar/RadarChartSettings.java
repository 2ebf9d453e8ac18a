/*
 * Stores radar chart settings directly in the wrapped RadarChartWidget form model: each getter
 * reads from it, and each setter writes to it and fires a property change carrying the old and new
 * value. Per-axis data, meaning the field reference, display name, origin and max value, lives in
 * one list of DataField entries. The setters for origins, max values and names rebuild that whole
 * list, replacing one component and copying the rest. Field references are resolved against the
 * schema on every read, and references that don't resolve are left out. toFormsModel returns the
 * same widget instance.
 */
package com.im.ijc.widgets.chart.radar;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.RadarChartWidget;
import com.chemaxon.ijc.form.api.RadarChartWidget.DataField;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.ijc.widgets.chart.ChartSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class RadarChartSettings
        extends ChartSettings<RadarChartSettings, RadarChartWidget> {

    /**
     * Property names used in change events; RadarChartSettingsBeanInfo exposes them as bean
     * properties.
     */
    static final String PROP_FIELDS = "fields";
    static final String PROP_ORIGINS = "origins";
    static final String PROP_MAX_VALUES = "maxValues";
    static final String PROP_FIELD_NAMES = "fieldNames";
    static final String PROP_LEGEND_FIELD = "legendField";
    static final String PROP_WEB_FILLED = "webFilled";
    static final String PROP_AXIS_TICK_VISIBLE = "axisTickVisible";
    static final String PROP_LINE_WIDTH = "lineWidth";
    /**
     * Used to resolve the widget's field references into DFField objects.
     */
    private final DFSchema schema;

    public RadarChartSettings(RadarChartWidget widget, DFSchema schema) {
        super(widget, schema);
        this.schema = schema;
    }

    @Override
    protected boolean differsInAxesFields(RadarChartSettings other) {
        // List.equals is used here, so the same fields in a different order also count as
        // different axes.
        return !getFields().equals(other.getFields());
    }

    @Override
    protected boolean differsInDataFields(RadarChartSettings other) {
        // Data fields are the axes plus the legend field.
        return differsInAxesFields(other)
                || !Objects.equals(getLegendField(), other.getLegendField());
    }

    public void setFields(List<? extends DFField> fields) {
        List<? extends DFField> oldValue = getFields();
        // Replacing the fields drops all existing entries, so origins and max values reset to null
        // and names are taken from each DFField.
        getW().clearDataFields();
        for (DFField field : fields) {
            FieldReference fieldReference = new FieldReference(field.getEntity().getId(), field.getId());
            DataField df = new DataField(field.getName(), fieldReference, null, null);
            getW().addDataField(df);
        }
        // The old value is captured before the list is cleared, so the event carries the previous
        // fields.
        firePropertyChange(PROP_FIELDS, oldValue, fields);
    }

    public List<? extends DFField> getFields() {
        List<? extends DataField> dataFields = getW().getDataFields();
        List<DFField> result = new ArrayList<>(dataFields.size());
        for (DataField df : dataFields) {
            FieldReference fieldReference = df.getField();
            Optional<DFField> dfField = DFFieldsUtils.getDFField(fieldReference, schema);
            if (dfField.isPresent()) {
                result.add(dfField.get());
            }
        }
        return result;
    }

    public void setOrigins(List<Double> origins) {
        List<Double> oldValue = getOrigins();
        List<? extends DataField> dataFields = getW().getDataFields();
        // Origins must match the data fields one to one; for example, four data fields with three
        // origins throws IllegalStateException.
        Preconditions.checkState(dataFields.size() == origins.size(), "Inconsistent data fields of radar chart widget");
        List<DataField> newDataFields = new ArrayList<>(dataFields.size());
        for (int i = 0; i < dataFields.size(); i++) {
            DataField df = dataFields.get(i);
            // Only the origin changes; name, reference and max value are copied.
            newDataFields.add(new DataField(df.getName(), df.getField(), origins.get(i), df.getMaxValue()));
        }
        setDataFields(newDataFields);
        firePropertyChange(PROP_ORIGINS, oldValue, origins);
    }

    public List<Double> getOrigins() {
        List<? extends DataField> dataFields = getW().getDataFields();
        List<Double> result = new ArrayList<>(dataFields.size());
        for (DataField df : dataFields) {
            result.add(df.getOriginValue());
        }
        return result;
    }

    public void setMaxValues(List<Double> maxValues) {
        List<Double> oldValue = getMaxValues();
        List<? extends DataField> dataFields = getW().getDataFields();
        Preconditions.checkState(dataFields.size() == maxValues.size(), "Inconsistent data fields of radar chart widget");
        List<DataField> newDataFields = new ArrayList<>(dataFields.size());
        for (int i = 0; i < dataFields.size(); i++) {
            DataField df = dataFields.get(i);
            // Only the max value changes; name, reference and origin are copied.
            newDataFields.add(new DataField(df.getName(), df.getField(), df.getOriginValue(), maxValues.get(i)));
        }
        setDataFields(newDataFields);
        firePropertyChange(PROP_MAX_VALUES, oldValue, maxValues);
    }

    public List<Double> getMaxValues() {
        List<? extends DataField> dataFields = getW().getDataFields();
        List<Double> result = new ArrayList<>(dataFields.size());
        for (DataField df : dataFields) {
            result.add(df.getMaxValue());
        }
        return result;
    }

    public void setFieldNames(List<? extends String> fieldsNames) {
        List<? extends String> oldValue = getFieldNames();
        List<? extends DataField> dataFields = getW().getDataFields();
        // Names must match the data fields one to one, or IllegalStateException is thrown.
        Preconditions.checkState(dataFields.size() == fieldsNames.size(), "Inconsistent data fields of radar chart widget");
        List<DataField> newDataFields = new ArrayList<>(dataFields.size());
        for (int i = 0; i < dataFields.size(); i++) {
            DataField df = dataFields.get(i);
            newDataFields.add(new DataField(fieldsNames.get(i), df.getField(), df.getOriginValue(), df.getMaxValue()));
        }
        setDataFields(newDataFields);
        firePropertyChange(PROP_FIELD_NAMES, oldValue, fieldsNames);
    }

    public List<? extends String> getFieldNames() {
        List<? extends DataField> dataFields = getW().getDataFields();
        List<String> result = new ArrayList<>(dataFields.size());
        for (DataField df : dataFields) {
            result.add(df.getName());
        }
        return result;
    }

    public void setLegendField(DFField legendField) {
        DFField oldValue = getLegendField();
        // legendField must not be null, since its entity and ID are read directly.
        getW().setLegendField(new FieldReference(legendField.getEntity().getId(), legendField.getId()));
        firePropertyChange(PROP_LEGEND_FIELD, oldValue, legendField);
    }

    public DFField getLegendField() {
        // Returns null when the stored reference does not resolve in the schema.
        return DFFieldsUtils.getDFField(getW().getLegendField(), schema).orNull();
    }

    public void setWebFilled(boolean webFilled) {
        boolean oldValue = getWebFilled();
        getW().setFillWeb(webFilled);
        firePropertyChange(PROP_WEB_FILLED, oldValue, webFilled);
    }

    public boolean getWebFilled() {
        return getW().isFillWeb();
    }

    public void setAxisTickVisible(boolean axisTickVisible) {
        boolean oldValue = isAxisTickVisible();
        getW().setShowAxisTicks(axisTickVisible);
        firePropertyChange(PROP_AXIS_TICK_VISIBLE, oldValue, axisTickVisible);
    }

    public boolean isAxisTickVisible() {
        return getW().isShowAxisTicks();
    }

    public void setLineWidth(float lineWidth) {
        double oldValue = getLineWidth();
        getW().setLineWidth(lineWidth);
        firePropertyChange(PROP_LINE_WIDTH, oldValue, lineWidth);
    }

    public float getLineWidth() {
        return getW().getLineWidth();
    }

    @Override
    protected boolean isProperlyBound() {
        // Needs at least three resolved fields; with only two, the chart counts as not properly
        // bound.
        return getFields().size() > 2;
    }

    @Override
    public String toString() {
        // Lists field IDs rather than whole DFField objects.
        return super.toStringHelper()
                .add("fields IDs", toIDs(getFields()))
                .add("fieldsNames", getFieldNames())
                .add("legendField", getLegendField())
                .add("origins", getOrigins())
                .add("maxValues", getMaxValues())
                .add("webFilled", getWebFilled())
                .add("axisTickVisible", isAxisTickVisible())
                .add("lineWidth", getLineWidth())
                .toString();
    }

    private static List<String> toIDs(List<? extends DFField> fields) {
        // Lists.transform returns a lazy view, so apply runs each time an element is read.
        return Lists.transform(fields, new Function<DFField, String>() {
            @Override
            public String apply(DFField input) {
                return input.getId();
            }
        });
    }

    /**
     * Replaces the widget's data fields with the given entries, in order.
     */
    private void setDataFields(List<? extends DataField> dataFields) {
        getW().clearDataFields();
        for (DataField df : dataFields) {
            getW().addDataField(df);
        }
    }

    @Override
    public RadarChartWidget toFormsModel(List<? extends DFField> fields) {
        // The argument is not used; the wrapped widget already holds every setting.
        return getW();
    }

}
