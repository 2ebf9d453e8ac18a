/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

/** A box plot: the values of a field, one box per category. */
public class BoxPlotWidget extends AbstractChartWidget {

    private FieldReference valueField;
    private FieldReference categoryField;
    private String valueAxisLabel;
    private String categoryAxisLabel;
    private Double valueAxisStart;
    private Double valueAxisEnd;
    private Double valueAxisInterval;

    public FieldReference getValueField() {
        return valueField;
    }

    public void setValueField(FieldReference valueField) {
        this.valueField = valueField;
    }

    public FieldReference getCategoryField() {
        return categoryField;
    }

    public void setCategoryField(FieldReference categoryField) {
        this.categoryField = categoryField;
    }

    public String getValueAxisLabel() {
        return valueAxisLabel;
    }

    public void setValueAxisLabel(String valueAxisLabel) {
        this.valueAxisLabel = valueAxisLabel;
    }

    public String getCategoryAxisLabel() {
        return categoryAxisLabel;
    }

    public void setCategoryAxisLabel(String categoryAxisLabel) {
        this.categoryAxisLabel = categoryAxisLabel;
    }

    public Double getValueAxisStart() {
        return valueAxisStart;
    }

    public void setValueAxisStart(Double valueAxisStart) {
        this.valueAxisStart = valueAxisStart;
    }

    public Double getValueAxisEnd() {
        return valueAxisEnd;
    }

    public void setValueAxisEnd(Double valueAxisEnd) {
        this.valueAxisEnd = valueAxisEnd;
    }

    public Double getValueAxisInterval() {
        return valueAxisInterval;
    }

    public void setValueAxisInterval(Double valueAxisInterval) {
        this.valueAxisInterval = valueAxisInterval;
    }

    @Override
    public Iterable<FieldReference> getFields() {
        return nonNull(valueField, categoryField);
    }
}
