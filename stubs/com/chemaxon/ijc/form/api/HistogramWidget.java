/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

/** A histogram of a field's values, optionally split by a category field; null numbers mean "computed". */
public class HistogramWidget extends AbstractChartWidget {

    private FieldReference boundField;
    private FieldReference categoryField;
    private Integer numberOfBins;
    private Double binsStartValue;
    private Double binsInterval;
    private String xAxisLabel;
    private String yAxisLabel;
    private Double yAxisStart;
    private Double yAxisEnd;
    private Double yAxisInterval;

    public FieldReference getBoundField() {
        return boundField;
    }

    public void setBoundField(FieldReference boundField) {
        this.boundField = boundField;
    }

    public FieldReference getCategoryField() {
        return categoryField;
    }

    public void setCategoryField(FieldReference categoryField) {
        this.categoryField = categoryField;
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

    public String getXAxisLabel() {
        return xAxisLabel;
    }

    public void setXAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
    }

    public String getYAxisLabel() {
        return yAxisLabel;
    }

    public void setYAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }

    public Double getYAxisStart() {
        return yAxisStart;
    }

    public void setYAxisStart(Double yAxisStart) {
        this.yAxisStart = yAxisStart;
    }

    public Double getYAxisEnd() {
        return yAxisEnd;
    }

    public void setYAxisEnd(Double yAxisEnd) {
        this.yAxisEnd = yAxisEnd;
    }

    public Double getYAxisInterval() {
        return yAxisInterval;
    }

    public void setYAxisInterval(Double yAxisInterval) {
        this.yAxisInterval = yAxisInterval;
    }

    @Override
    public Iterable<FieldReference> getFields() {
        return nonNull(boundField, categoryField);
    }
}
