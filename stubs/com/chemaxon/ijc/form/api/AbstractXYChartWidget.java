/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

/** What the histogram and the scatter plot share: the category field and the axes' labels and Y range (null: computed). */
abstract class AbstractXYChartWidget extends AbstractChartWidget {

    private FieldReference categoryField;
    private String xAxisLabel;
    private String yAxisLabel;
    private Double yAxisStart;
    private Double yAxisEnd;
    private Double yAxisInterval;

    public FieldReference getCategoryField() {
        return categoryField;
    }

    public void setCategoryField(FieldReference categoryField) {
        this.categoryField = categoryField;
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
}
