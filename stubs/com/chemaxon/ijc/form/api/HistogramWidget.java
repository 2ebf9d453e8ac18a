/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

/** A histogram of a field's values, optionally split by a category field; null numbers mean "computed". */
public class HistogramWidget extends AbstractXYChartWidget {

    private FieldReference boundField;
    private Integer numberOfBins;
    private Double binsStartValue;
    private Double binsInterval;

    public FieldReference getBoundField() {
        return boundField;
    }

    public void setBoundField(FieldReference boundField) {
        this.boundField = boundField;
    }

    public Integer getNumberOfBins() {
        return numberOfBins;
    }

    public void setNumberOfBins(Integer numberOfBins) {
        this.numberOfBins = numberOfBins;
    }

    public Double getBinsStartValue() {
        return binsStartValue;
    }

    public void setBinsStartValue(Double binsStartValue) {
        this.binsStartValue = binsStartValue;
    }

    public Double getBinsInterval() {
        return binsInterval;
    }

    public void setBinsInterval(Double binsInterval) {
        this.binsInterval = binsInterval;
    }

    @Override
    public Iterable<FieldReference> getFields() {
        return nonNull(boundField, getCategoryField());
    }
}
