/*
 * Histogram chart settings backed directly by a HistogramWidget. The bound field, bin count, bins
 * start value and bin interval are read from and written to the widget on every call, and each
 * setter fires a property change carrying the previous value. The axis labels, y-axis range and
 * tick unit and the category field are instead copied from the widget into the inherited settings
 * by the constructor, and are written back only by toFormsModel. The widget stores fields as
 * references, which are turned into schema fields through the schema held here.
 */
package com.im.ijc.widgets.chart.histogram;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.HistogramWidget;
import com.google.common.base.Objects;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.ijc.widgets.chart.XYChartSettings;

import java.util.List;

public final class HistogramSettings extends XYChartSettings<HistogramSettings, HistogramWidget> {

    static final String PROP_BOUND_FIELD = "boundField";
    static final String PROP_NUMBER_OF_BINS = "numberOfBins";
    static final String PROP_START_VALUE = "startValue";
    static final String PROP_STEP = "step";

    private final DFSchema schema;

    public HistogramSettings(HistogramWidget widget, DFSchema schema) {
        super(widget, schema);
        this.schema = schema;

        setXAxisLabel(widget.getXAxisLabel());
        // A category reference that the schema does not resolve becomes a null category field.
        setCategoryField(DFFieldsUtils.getDFField(widget.getCategoryField(), schema).orNull());
        setYAxisLabel(widget.getYAxisLabel());
        setYAxisStart(widget.getYAxisStart());
        setYAxisEnd(widget.getYAxisEnd());
        setYTickUnit(widget.getYAxisInterval());
    }

    public void setBoundField(final DFField boundField) {
        final DFField oldValue = getBoundField();
        // The reference is built from the field's entity id and field id, so boundField must be
        // non-null. The old value has already been read at this point, but no event has fired yet.
        getW().setBoundField(new FieldReference(boundField.getEntity().getId(), boundField.getId()));
        firePropertyChange(PROP_BOUND_FIELD, oldValue, boundField);
    }

    public DFField getBoundField() {
        // Yields null when the stored reference does not resolve in the schema, which
        // isProperlyBound treats as unbound.
        return DFFieldsUtils.getDFField(getW().getBoundField(), schema).orNull();
    }

    public void setNumberOfBins(final Integer numberOfBins) {
        final Integer oldValue = getNumberOfBins();
        getW().setNumberOfBins(numberOfBins);
        firePropertyChange(PROP_NUMBER_OF_BINS, oldValue, numberOfBins);
    }

    public Integer getNumberOfBins() {
        return getW().getNumberOfBins();
    }

    public void setStartValue(final Double startValue) {
        final Double oldValue = getStartValue();
        getW().setBinsStartValue(startValue);
        firePropertyChange(PROP_START_VALUE, oldValue, startValue);
    }

    public Double getStartValue() {
        return getW().getBinsStartValue();
    }

    public void setStep(final Double step) {
        final Double oldValue = getStep();
        getW().setBinsInterval(step);
        firePropertyChange(PROP_STEP, oldValue, step);
    }

    public Double getStep() {
        return getW().getBinsInterval();
    }

    @Override
    protected boolean isProperlyBound() {
        return getBoundField() != null;
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add("boundFields", getBoundField())
                .add("numberOfBins", getNumberOfBins())
                .add("startValue", getStartValue())
                .add("step", getStep())
                .toString();
    }

    @Override
    protected boolean differsInAxesFields(HistogramSettings other) {
        return !Objects.equal(getBoundField(), other.getBoundField());
    }

    @Override
    protected boolean differsInDataFields(HistogramSettings other) {
        // Only the bound field counts as an axis field, while data fields also include the
        // category field. Changing the category alone therefore differs in data but not in axes.
        return differsInAxesFields(other) || !Objects.equal(getCategoryField(), other.getCategoryField());
    }

    @Override
    public HistogramWidget toFormsModel(List<? extends DFField> fields) {
        getW().setXAxisLabel(getXAxisLabel());
        final DFField categoryField = getCategoryField();
        getW().setCategoryField(categoryField != null ? new FieldReference(categoryField.getEntity().getId(), categoryField.getId()) : null);
        getW().setYAxisLabel(getYAxisLabel());
        getW().setYAxisStart(getYAxisStart());
        getW().setYAxisEnd(getYAxisEnd());
        getW().setYAxisInterval(getYTickUnit());
        return getW();
    }
}
